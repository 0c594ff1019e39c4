/*
 * Collects a group-travel request (company, contact person, phone, email and optional
 * instructions) and posts it as a reservation. confirmReservation checks the four required fields
 * and, if all are filled, starts GroupTravelAsyncTask. That task serialises the fields into JSON
 * and shows a progress dialog while the request runs. It then reports the outcome in a success or
 * error dialog.
 */
package com.eldelio.limopedia;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.base.LimopediaBaseAsyncTask;
import com.eldelio.limopedia.fragments.ErrorDialog;
import com.eldelio.limopedia.fragments.SuccessDialog;
import com.eldelio.limopedia.objects.Reservation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupTravel extends LimopediaBaseActivity {

	EditText companyNameET;
	EditText contactPersonET;
	EditText phoneNumberET;
	EditText emailAddressET;
	EditText specialInstructionET;

	GroupTravelAsyncTask groupTravelAsyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar.setCustomView(R.layout.action_bar_activity_group_travel);

		setContentView(R.layout.activity_group_travel);

		actionBarPB = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progressBar);

		initView();

	}	

	private void initView() {
		companyNameET = (EditText) findViewById(R.id.group_travel_company_name_et);
		contactPersonET = (EditText) findViewById(R.id.group_travel_contact_person_et);
		phoneNumberET = (EditText) findViewById(R.id.group_travel_phone_number_et);
		emailAddressET = (EditText) findViewById(R.id.group_travel_email_address_et);
		specialInstructionET = (EditText) findViewById(R.id.group_travel_special_instructions_et);
	}
	
	/**
	 * Fields are checked in order and only the first empty one is reported; special instructions
	 * may be left blank. Only the length is tested, so a field holding just spaces passes.
	 */
	public void confirmReservation(View v) {
		if (companyNameET.getText().toString().length() == 0) {
			Toast.makeText(mContext, "Company name can't be blank!", Toast.LENGTH_LONG).show();
		} else if (contactPersonET.getText().toString().length() == 0) {
			Toast.makeText(mContext, "Contact person can't be blank!", Toast.LENGTH_LONG).show();
		} else if (phoneNumberET.getText().toString().length() == 0) {
			Toast.makeText(mContext, "Phone number can't be blank!", Toast.LENGTH_LONG).show();
		} else if (emailAddressET.getText().toString().length() == 0) {
			Toast.makeText(mContext, "Email Address can't be blank!", Toast.LENGTH_LONG).show();
		} else {
			groupTravelAsyncTask = new GroupTravelAsyncTask(mContext);
			groupTravelAsyncTask.execute();
		}

	}

	/**
	 * POSTs to "/reservations". The request body is not passed in; it is built in
	 * doInBackgroundPreExecute and stored in the inherited extras field.
	 */
	private class GroupTravelAsyncTask extends LimopediaBaseAsyncTask {

		public GroupTravelAsyncTask(Context con) {
			super(con, null, false, LimopediaBaseAsyncTask.RequestType.POST);
			requestURL = "/reservations";
		}

		@Override
		protected void doInBackgroundPreExecute() {
			try {
				// The body is nested as {"reservation": {...}}, with the type sent in its string
				// form. extras is assigned before the super call runs.
				JSONObject reservationObject = new JSONObject();
				JSONObject body = new JSONObject();
				body.put("reservation_type", Reservation.reservationTypeToString(Reservation.ReservationType.GROUP_TRAVEL));
				body.put("personal_info_phone", phoneNumberET.getText().toString());
				body.put("personal_info_email", emailAddressET.getText().toString());
				body.put("company_name", companyNameET.getText().toString());
				body.put("contact_person", contactPersonET.getText().toString());
				body.put("special_instructions", specialInstructionET.getText().toString());
				reservationObject.put("reservation", body);
				extras = reservationObject;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.doInBackgroundPreExecute();
		}

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// An indeterminate dialog shown while the request runs; onPostExecuteGeneral dismisses
			// it together with the activity's loading indicator.
			dialog = ProgressDialog.show(mContext,	"", "Sending Request", true);
		}

		@Override
		public void onPostExecuteGeneral(String result) {
			super.onPostExecuteGeneral(result);
			GroupTravel.this.hideLoading();
			dialog.dismiss();
		}

		@Override
		public String onStatusUnprocessableEntity() {
			// Reads the response as a JSON array of messages and joins them with newlines,
			// trimming the final newline. For example, ["a","b"] gives "a\nb", and an empty array
			// gives "". A body that is not a JSON array is returned unchanged.
			String errorMessage = "";

			try {
				JSONArray arrayOfErrors = new JSONArray(responseString);
				for (int i=0;i<arrayOfErrors.length();i++) {
					errorMessage += arrayOfErrors.getString(i) + "\n";
				}
				if (errorMessage.length() != 0) {
					errorMessage = errorMessage.substring(0, errorMessage.length() - 1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				errorMessage = responseString;
			}

			return errorMessage;
		}

		@Override
		public void onPostExecuteSuccessUI(String result) {
			super.onPostExecuteSuccessUI(result);
			DialogFragment newFragment = SuccessDialog.newInstance(mContext);
			newFragment.show(getSupportFragmentManager(), "dialog");

		}

		@Override
		public void onPostExecuteFailUI(String result) {
			// result is shown as the body of the error dialog under a fixed heading.
			DialogFragment newFragment = ErrorDialog.newInstance("Please fix the following errors!", result);
			newFragment.show(getSupportFragmentManager(), "dialog");
		}

	}
}
