/*
 * Sign-up screen: the action-bar done button validates the form, then POSTs the fields to
 * /registrations as a JSON "user" object. While the request runs, the done button is hidden and a
 * progress bar and dialog are shown; all three are restored when it completes. Success shows a
 * confirmation toast and closes the screen. Failure text is shown in an ErrorDialog, and
 * onStatusUnprocessableEntity turns a 422 reply's error list into one message.
 */
package com.eldelio.limopedia;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.base.LimopediaBaseAsyncTask;
import com.eldelio.limopedia.fragments.ErrorDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Registration extends LimopediaBaseActivity{

	EditText firstNameET, lastNameET, addressET, cityET, zipcodeET, countryET, phoneET, emailET, passwordET, confirmPasswordET;
	
	Button doneButton;
	
	RegistrationAsyncTask registrationAsyncTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar.setCustomView(R.layout.action_bar_activity_registration);
		setContentView(R.layout.activity_registration);
		// The progress bar comes from the custom action bar view, so it can only be looked up
		// after setCustomView.
		actionBarPB = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progressBar);
		
		initView();
	}
	
	/**
	 * Checks fields in a fixed order and toasts only the first problem found, so the user fixes
	 * one at a time; city and country are not checked and may be sent empty. The password must
	 * match the confirmation exactly, case and spaces included.
	 */
	public void done(View v){
		if(firstNameET.getText().toString().length() == 0){
			Toast.makeText(mContext, "First name can't be blank!", Toast.LENGTH_LONG).show();
			return;
		}else if(lastNameET.getText().toString().length() == 0){
			Toast.makeText(mContext, "Last name can't be blank!", Toast.LENGTH_LONG).show();
			return;
		}else if(addressET.getText().toString().length() == 0){
			Toast.makeText(mContext, "Address can't be blank!", Toast.LENGTH_LONG).show();
			return;
		}else if(zipcodeET.getText().toString().length() == 0){
			Toast.makeText(mContext, "Zip code can't be blank!", Toast.LENGTH_LONG).show();
			return;
		}else if(phoneET.getText().toString().length() == 0){
			Toast.makeText(mContext, "Mobile number can't be blank!", Toast.LENGTH_LONG).show();
			return;
		}else if(emailET.getText().toString().length() == 0){
			Toast.makeText(mContext, "Email can't be blank!", Toast.LENGTH_LONG).show();
			return;
		}else if(passwordET.getText().toString().length() == 0){
			Toast.makeText(mContext, "Password can't be blank!", Toast.LENGTH_LONG).show();
			return;
		}else if(!passwordET.getText().toString().equals(confirmPasswordET.getText().toString())){
			Toast.makeText(mContext, "Password does not match!", Toast.LENGTH_LONG).show();
			return;
		}else{
			// A new task is created on every valid tap; the field keeps only the latest one, which
			// is the one onDestroy cancels.
			registrationAsyncTask = new RegistrationAsyncTask(mContext);
			registrationAsyncTask.execute();
		}
	}
	
	/**
	 * Cancels any running sign-up so its callbacks do not touch views of a destroyed activity, and
	 * closes its progress dialog, which the cancelled task no longer dismisses.
	 */
	protected void onDestroy() {
		if(registrationAsyncTask != null){
			registrationAsyncTask.cancel(true);
			registrationAsyncTask.dialog.dismiss();
		}
		super.onDestroy();
	}
	
	private void initView(){
		firstNameET = (EditText) findViewById(R.id.registration_first_name_et);
		lastNameET = (EditText) findViewById(R.id.registration_last_name_et);
		addressET = (EditText) findViewById(R.id.registration_address_et);
		cityET = (EditText) findViewById(R.id.registration_city_et);
		zipcodeET = (EditText) findViewById(R.id.registration_zip_code_et);
		countryET = (EditText) findViewById(R.id.registration_country_et);
		phoneET = (EditText) findViewById(R.id.registration_phone_et);
		emailET = (EditText) findViewById(R.id.registration_email_et);
		passwordET = (EditText) findViewById(R.id.registration_password_et);
		confirmPasswordET = (EditText) findViewById(R.id.registration_confirm_password_et);
		
		// The done button lives in the action bar's custom view, not the content layout, hence the
		// lookup through actionBar.
		doneButton = (Button) actionBar.getCustomView().findViewById(R.id.action_bar_activity_reservation_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				done(v);
			}
		});
	}
	
	private class RegistrationAsyncTask extends LimopediaBaseAsyncTask{

		ProgressDialog dialog;
		
		public RegistrationAsyncTask(Context con) {
			super(con, null, false, RequestType.POST);
			requestURL = "/registrations";
		}

		/**
		 * Builds {"user": {...}} from the text fields as they read when this runs, and hands it to
		 * the base task through extras before calling the base hook.
		 */
		@Override
		protected void doInBackgroundPreExecute() {
			try {
				JSONObject body = new JSONObject();
				JSONObject user = new JSONObject();
				
				user.put("first_name", firstNameET.getText().toString());
				user.put("last_name", lastNameET.getText().toString());
				user.put("email", emailET.getText().toString());
				user.put("password", passwordET.getText().toString());
				user.put("address", addressET.getText().toString());
				user.put("city", cityET.getText().toString());
				user.put("country", countryET.getText().toString());
				user.put("zip_code", zipcodeET.getText().toString());
				user.put("phone", phoneET.getText().toString());
				
				body.put("user", user);
				
				extras = body;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.doInBackgroundPreExecute();
		}

		/**
		 * Hiding done blocks a second submission while this task runs; onPostExecuteGeneral shows
		 * it again.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			doneButton.setVisibility(View.GONE);
			showLoading();
			
			dialog = ProgressDialog.show(mContext, "", "Signing Up", true);
		}

		@Override
		public void onPostExecuteGeneral(String result) {
			super.onPostExecuteGeneral(result);
			hideLoading();
			dialog.dismiss();
			doneButton.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Expects a JSON array of strings and joins them one per line, trimming the final newline:
		 * ["Email taken","Phone invalid"] becomes "Email taken\nPhone invalid". An empty array
		 * yields "", and a body that is not an array is returned as it stands.
		 */
		@Override
		public String onStatusUnprocessableEntity() {
			String errorMessage = "";
			try {
				JSONArray arrayOfErrors = new JSONArray(responseString);
				for(int i = 0; i < arrayOfErrors.length(); i++){
					errorMessage += arrayOfErrors.getString(i) + "\n";
				}
				if(errorMessage.length() != 0){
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
			Toast.makeText(mContext, "A confirmation email will be sent to the address you've entered shortly!", Toast.LENGTH_LONG).show();
			Registration.this.finish();
		}

		/**
		 * Shows the result under a fixed title; unlike the other callbacks here, it does not call
		 * the base method.
		 */
		@Override
		public void onPostExecuteFailUI(String result) {
			DialogFragment newFragment = ErrorDialog.newInstance("Please fix the following errors!",
					result);
			newFragment.show(getSupportFragmentManager(), "dialog");
		}
		
	}
}
