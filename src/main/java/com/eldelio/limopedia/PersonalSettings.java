/*
 * Lets the user edit their stored profile and sends only the changed fields to the server.
 * onCreate loads the stored User into currentUser and prefills eight text fields from it.
 * editPersonalInformation then either closes the screen when nothing differs or starts
 * UpdateProfileAsyncTask. The task diffs the fields against currentUser twice: before the request,
 * to build a PATCH body for /registrations, and after success, to merge the same changes into the
 * locally saved user JSON. currentUser is reassigned after loading only when no user was stored,
 * so both diffs see the same baseline.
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
import com.eldelio.limopedia.objects.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalSettings extends LimopediaBaseActivity{
	/**
	 * Baseline profile that every diff compares against. It stays null when no user is stored,
	 * until editPersonalInformation substitutes one built from an empty JSON object.
	 */
	User currentUser ;
	EditText firstNameET;
	EditText lastNameET;
	EditText countryET;
	EditText phoneET;
	EditText emailET;
	EditText cityET;
	EditText zipCodeET;
	EditText addressET;
    /**
     * Holds the most recently started update; each save press that finds a change replaces it with
     * a new task.
     */
    UpdateProfileAsyncTask updateProfileAsyncTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        actionBar.setCustomView(R.layout.action_bar_activity_account_settings);
        // The custom action bar view must be set on the line above before its progress bar can be
        // looked up through getCustomView().
        actionBarPB = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progressBar);
        setContentView(R.layout.activity_personal_settings);
        // Loaded before initView because initView prefills the fields from it.
        currentUser=User.getCurrentUser(mContext);
        initView();
	}

	/**
	 * Binds the eight fields. When a stored user exists, each field is prefilled with its value,
	 * so untouched fields compare equal later; otherwise they start empty.
	 */
	public void initView(){
		firstNameET = (EditText) findViewById(R.id.personal_info_first_name_et);
		lastNameET  = (EditText) findViewById(R.id.personal_info_last_name_et);
		countryET   = (EditText) findViewById(R.id.personal_info_country_et);
		phoneET	    = (EditText) findViewById(R.id.personal_info_phone_et);
		emailET     = (EditText) findViewById(R.id.personal_info_email_et);
		addressET   = (EditText) findViewById(R.id.personal_info_address_et);
		zipCodeET   = (EditText) findViewById(R.id.personal_info_zip_code_et);
		cityET      = (EditText) findViewById(R.id.personal_info_city_et);
		if (currentUser !=null){
			firstNameET.setText(currentUser.getFirst_name());
			lastNameET.setText(currentUser.getLast_name());
			countryET.setText(currentUser.getCountry());
			phoneET.setText(currentUser.getMobileNumber());
			emailET.setText(currentUser.getEmail());
			cityET.setText(currentUser.getCity());
			zipCodeET.setText(currentUser.getZipCode());
			addressET.setText(currentUser.getAddress());
		}
	}


	/**
	 * Save handler: compares all eight fields with currentUser and contacts the server only if at
	 * least one differs.
	 */
	public void editPersonalInformation(View v){
		if (currentUser!=null) {
			// Nothing changed: just close the screen
			if (currentUser.getFirst_name().equals(firstNameET.getText().toString()) &&
					currentUser.getLast_name().equals(lastNameET.getText().toString()) &&
					currentUser.getEmail().equals(emailET.getText().toString()) &&
					currentUser.getCountry().equals(countryET.getText().toString()) &&
					currentUser.getMobileNumber().equals(phoneET.getText().toString()) &&
					currentUser.getCity().equals(cityET.getText().toString()) &&
					currentUser.getZipCode().equals(zipCodeET.getText().toString()) &&
					currentUser.getAddress().equals(addressET.getText().toString())) {
				finish();
			} else {
                updateProfileAsyncTask = new UpdateProfileAsyncTask(mContext);
                updateProfileAsyncTask.execute();
			}
		} else{
            // When there is no stored user, the update is always sent, and the fields are compared
            // with an empty user, so it holds every filled field.
            currentUser = User.fromJSON(new JSONObject());
            updateProfileAsyncTask = new UpdateProfileAsyncTask(mContext);
            updateProfileAsyncTask.execute();
		}
	}

    /**
     * Sends a PATCH to /registrations with the changed fields and, on success, writes the same
     * changes into the stored user before closing the screen. Its callbacks read the activity's
     * fields and call its methods directly.
     */
    private class UpdateProfileAsyncTask extends LimopediaBaseAsyncTask{
        ProgressDialog dialog;

        public UpdateProfileAsyncTask(Context con) {
            super(con, null, true, RequestType.PATCH);
            requestURL = "/registrations";
        }

        @Override
        protected void doInBackgroundPreExecute() {
            try {
                // The changes are nested under a "user" key, so a changed city alone gives
                // {"user":{"city":"Berlin"}}.
                JSONObject user = new JSONObject();
                JSONObject body = new JSONObject();

                // Only the fields that differ from the stored user are sent
                if (!currentUser.getFirst_name().equals(firstNameET.getText().toString())) {
                    body.put("first_name", firstNameET.getText().toString());
                }
                if (!currentUser.getLast_name().equals(lastNameET.getText().toString())) {
                    body.put("last_name", lastNameET.getText().toString());
                }
                if (!currentUser.getEmail().equals(emailET.getText().toString())) {
                    body.put("email", emailET.getText().toString());
                }
                if (!currentUser.getCountry().equals(countryET.getText().toString())) {
                    body.put("country", countryET.getText().toString());
                }
                if (!currentUser.getMobileNumber().equals(phoneET.getText().toString())) {
                    // The mobile number is sent under the key "phone".
                    body.put("phone", phoneET.getText().toString());
                }
                if (!currentUser.getAddress().equals(addressET.getText().toString())) {
                    body.put("address", addressET.getText().toString());
                }
                if (!currentUser.getCity().equals(cityET.getText().toString())) {
                    body.put("city", cityET.getText().toString());
                }
                if (!currentUser.getZipCode().equals(zipCodeET.getText().toString())) {
                    body.put("zip_code", zipCodeET.getText().toString());
                }
                user.put("user", body);

                // Hands the body to the parent class through extras before
                // super.doInBackgroundPreExecute() runs. A JSONException skips this assignment,
                // leaving extras as it was.
                extras = user;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            super.doInBackgroundPreExecute();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
            // Shows a modal, indeterminate dialog that stays up until onPostExecuteGeneral
            // dismisses it.
            dialog = ProgressDialog.show(mContext, "", "Updating Profile", true);
        }

        @Override
        public void onPostExecuteGeneral(String result) {
            super.onPostExecuteGeneral(result);
            // Undoes both loading indicators started in onPreExecute.
            hideLoading();
            dialog.dismiss();
        }

        @Override
        public String onStatusUnprocessableEntity() {
            String errorMessage="";
            JSONArray arrayOfErrors;
            try {
                arrayOfErrors = new JSONArray(responseString);
                for (int i = 0; i < arrayOfErrors.length(); i++) {
                    errorMessage += arrayOfErrors.getString(i) + "\n";
                }
                if (errorMessage.length()!=0)
                    errorMessage=errorMessage.substring(0,errorMessage.length()-1);
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage=responseString;
            }
            return errorMessage;
        }

        @Override
        public void onPostExecuteSuccessUI(String result) {
            // Starts from whatever getCurrentUserJSON returns, so keys this screen does not edit
            // are kept. An empty object is used when that is null.
            JSONObject userJson = User.getCurrentUserJSON(mContext);
            if (userJson == null)
                userJson = new JSONObject();
            try {
                // currentUser still holds the pre-edit values, so this repeats the request's diff
                // and stores the same keys and values that were sent, including "phone" for the
                // mobile number.
                if (!currentUser.getFirst_name().equals(firstNameET.getText().toString())) {
                    userJson.put("first_name", firstNameET.getText().toString());
                }
                if (!currentUser.getLast_name().equals(lastNameET.getText().toString())) {
                    userJson.put("last_name", lastNameET.getText().toString());
                }
                if (!currentUser.getEmail().equals(emailET.getText().toString())) {
                    userJson.put("email", emailET.getText().toString());
                }
                if (!currentUser.getCountry().equals(countryET.getText().toString())) {
                    userJson.put("country", countryET.getText().toString());
                }
                if (!currentUser.getMobileNumber().equals(phoneET.getText().toString())) {
                    userJson.put("phone", phoneET.getText().toString());
                }
                if (!currentUser.getAddress().equals(addressET.getText().toString())) {
                    userJson.put("address", addressET.getText().toString());
                }
                if (!currentUser.getCity().equals(cityET.getText().toString())) {
                    userJson.put("city", cityET.getText().toString());
                }
                if (!currentUser.getZipCode().equals(zipCodeET.getText().toString())) {
                    userJson.put("zip_code", zipCodeET.getText().toString());
                }
                User.saveCurrentUser(mContext,userJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The toast and finish run even if merging threw. In that case saveCurrentUser was
            // never reached and the stored user is left unchanged.
            Toast.makeText(mContext,"Profile updated successfully!",Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void onPostExecuteFailUI(String result) {
            // The result passed in here is the message the base class produced on failure, such as
            // the joined list from onStatusUnprocessableEntity.
            DialogFragment newFragment = ErrorDialog.newInstance("Please fix the following errors!", result);
            newFragment.show(getSupportFragmentManager(), "dialog");
        }
    }
}
