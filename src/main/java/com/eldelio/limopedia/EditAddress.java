/*
 * Edits or deletes one saved address passed as a serialized Location in the "location" extra.
 * saveAddress compares six text boxes with the Location. If nothing differs, the screen closes
 * with RESULT_CANCELED; otherwise a PATCH to /locations/{id} sends only the changed fields, and on
 * the no-content reply the same fields are written onto the Location and into local storage.
 * deleteAddress sends a DELETE to the same path and removes the local copy only after success.
 * Both tasks show a progress dialog from onPreExecute until onPostExecuteGeneral and close the
 * screen with RESULT_OK on success.
 */
package com.eldelio.limopedia;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.base.LimopediaBaseAsyncTask;
import com.eldelio.limopedia.fragments.ErrorDialog;
import com.eldelio.limopedia.objects.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAddress extends LimopediaBaseActivity {

	EditText name;
	EditText country;
	EditText state;
	EditText city;
	EditText addressLine1;
	EditText neighborhood;
	EditText sublocality;
	EditText establishment;
	EditText floor;
	EditText zipCode;
	Location location;
	EditAddressAsyncTask editAddressAsyncTask;
	DeleteAddressAsyncTask deleteAddressAsyncTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setCustomView(R.layout.action_bar_activity_edit_address);
		actionBarPB = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progressBar);
		setContentView(R.layout.activity_edit_addres);
		initView();
	}
	
	private void initView() {
		name = (EditText) findViewById(R.id.address_location_name_et);
		country = (EditText) findViewById(R.id.address_country_et);
		state = (EditText) findViewById(R.id.address_state_et);
		city = (EditText) findViewById(R.id.address_city_et);
		addressLine1 = (EditText) findViewById(R.id.address_line_1_et);
		neighborhood = (EditText) findViewById(R.id.address_neighborhood_et);
		sublocality = (EditText) findViewById(R.id.address_sublocality_et);
		establishment = (EditText) findViewById(R.id.address_establishment_et);
		floor = (EditText) findViewById(R.id.address_apt_suite_bldg_floor_et);
		zipCode = (EditText) findViewById(R.id.address_zip_code_et);
		
		// The Location must be present. Its fields fill the boxes, and it stays the baseline for
		// every later comparison until the server confirms an edit.
		location = (Location) getIntent().getSerializableExtra("location");
		
		city.setText(location.getCity());
		country.setText(location.getCountry());
		name.setText(location.getName());
		state.setText(location.getState());
		addressLine1.setText(location.getAddressLine1());
		zipCode.setText(location.getZipCode());
		
		// The three optional boxes are shown only when their value is non-empty. None of them, nor
		// the floor box, is compared or sent when saving.
		if(!TextUtils.isEmpty(location.getEstablishment())) {
			establishment.setVisibility(View.VISIBLE);
			establishment.setText(location.getEstablishment());
		}
		if(!TextUtils.isEmpty(location.getNeighborhood())) {
			neighborhood.setVisibility(View.VISIBLE);
			neighborhood.setText(location.getNeighborhood());
		}
		if(!TextUtils.isEmpty(location.getSublocality())) {
			sublocality.setVisibility(View.VISIBLE);
			sublocality.setText(location.getSublocality());
		}
	}
	
	public void saveAddress(View v) {
		// Six fields decide whether anything changed. A null value on the Location never equals
		// the box's text, so it always counts as a change; for example, a null zip code with an
		// empty box still triggers the PATCH.
		if(name.getText().toString().equals(location.getName()) &&
				state.getText().toString().equals(location.getState()) &&
				city.getText().toString().equals(location.getCity()) &&
				country.getText().toString().equals(location.getCountry()) &&
				addressLine1.getText().toString().equals(location.getAddressLine1()) &&
				zipCode.getText().toString().equals(location.getZipCode())) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			// Each tap starts a new task, with no check for one already in progress.
			editAddressAsyncTask = new EditAddressAsyncTask(mContext);
			editAddressAsyncTask.execute();
		}
	}
	
	public void deleteAddress(View v) {
		deleteAddressAsyncTask = new DeleteAddressAsyncTask(mContext);
		deleteAddressAsyncTask.execute();
	}
	
	private class DeleteAddressAsyncTask extends LimopediaBaseAsyncTask {
		ProgressDialog dialog;
		public DeleteAddressAsyncTask(Context con) {
			super(con, null, true, RequestType.DELETE);
			// Building the path in the constructor ties the request to the id of the Location this
			// screen received.
			requestURL = "/locations/" + location.getId();
		}
		
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		    showLoading();
		    dialog = ProgressDialog.show(mContext, "", "Deleting Address", true);
		}
		@Override
		public void onPostExecuteGeneral(String result) {
			super.onPostExecuteGeneral(result);
			hideLoading();
			// The local copy is deleted only in onPostExecuteSuccessUI, once the server has deleted it.
			dialog.dismiss();
		}
		@Override
		public void onPostExecuteSuccessUI(String result) {
			super.onPostExecuteSuccessUI(result);
			Location.deleteLocation(mContext, location);
			Toast.makeText(mContext, "Address deleted Successfully!",Toast.LENGTH_LONG).show();
			// RESULT_OK lets the caller tell a deletion apart from a back press, which leaves the
			// default RESULT_CANCELED.
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private class EditAddressAsyncTask extends LimopediaBaseAsyncTask {
		ProgressDialog dialog;
		public EditAddressAsyncTask(Context con) {
			super(con, null, true, RequestType.PATCH);
			requestURL = "/locations/" + location.getId();
		}
		@Override
		protected void doInBackgroundPreExecute() {
			try {
				JSONObject address = new JSONObject();
				JSONObject body = new JSONObject();
				// Each key is added only when its box differs from the Location, so the PATCH body
				// carries just the edits, for example {"location":{"city":"X"}} when only the city
				// changed. The body reaches the base task through the inherited extras field.
				if(!name.getText().toString().equals(location.getName()))
					body.put("name", name.getText().toString());
				if(!country.getText().toString().equals(location.getCountry()))
					body.put("country", country.getText().toString());
				if(!state.getText().toString().equals(location.getState()))
					body.put("state", state.getText().toString());
				if(!city.getText().toString().equals(location.getCity()))
					body.put("city", city.getText().toString());
				if(!addressLine1.getText().toString().equals(location.getAddressLine1()))
					body.put("address_line_1", addressLine1.getText().toString());
				if(!zipCode.getText().toString().equals(location.getZipCode()))
					body.put("zip_code", zipCode.getText().toString());
				
				address.put("location", body);
				extras = address;
				Log.v("location", extras.toString());
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		    showLoading();
		    dialog = ProgressDialog.show(mContext, "", "Saving Address", true);
		}
		@Override
		public void onPostExecuteGeneral(String result) {
			super.onPostExecuteGeneral(result);
			hideLoading();
			dialog.dismiss();
		}
		@Override
		public String onStatusNoContent() {
			// The edited values reach the Location and local storage through editLocation only
			// after the server has accepted them, using the same six comparisons that built the
			// PATCH body.
			if(!name.getText().toString().equals(location.getName()))
				location.setName(name.getText().toString());
			if(!country.getText().toString().equals(location.getCountry()))
				location.setCountry(country.getText().toString());
			if(!state.getText().toString().equals(location.getState()))
				location.setState(state.getText().toString());
			if(!city.getText().toString().equals(location.getCity()))
				location.setCity(city.getText().toString());
			if(!addressLine1.getText().toString().equals(location.getAddressLine1()))
				location.setAddressLine1(addressLine1.getText().toString());
			if(!zipCode.getText().toString().equals(location.getZipCode()))
				location.setZipCode(zipCode.getText().toString());
				
			Location.editLocation(mContext, location);
			return responseString;
		}
		@Override
		public String onStatusUnprocessableEntity() {
			// Turns a JSON array of messages into one newline-separated string for the error
			// dialog. For example, ["a","b"] gives "a\nb" once the trailing newline is cut, and an
			// empty array gives "". A body that isn't an array is returned unchanged.
			String errorMessage = "";
			try {
				JSONArray arrayOfErrors = new JSONArray(responseString);
				for(int i = 0; i < arrayOfErrors.length(); i++)
					errorMessage += arrayOfErrors.getString(i) + "\n";
				if(errorMessage.length() != 0)
					errorMessage = errorMessage.substring(0,errorMessage.length() - 1);
			} catch (JSONException e) {
				e.printStackTrace();
				errorMessage = responseString;
			}
			return errorMessage;
		}
		@Override
		public void onPostExecuteSuccessUI(String result) {
			super.onPostExecuteSuccessUI(result);
			Toast.makeText(mContext, "Address edited Successfully!",Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
		}
		@Override
		public void onPostExecuteFailUI(String result) {
			// The error text returned by onStatusUnprocessableEntity is shown in a dialog, and
			// the activity stays open so the user can fix the fields.
			DialogFragment newFragment = ErrorDialog.newInstance("Please fix the following errors!",result);
			newFragment.show(getSupportFragmentManager(), "dialog");
		}
	}
}
