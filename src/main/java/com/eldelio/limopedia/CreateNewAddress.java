/*
 * Lets the user name an address that arrived as a serialized Location in the "location" extra,
 * then saves it to the server. onCreate shows the address parts read-only and reveals the optional
 * rows only when they have text. createAddress stores the typed name on the Location and starts a
 * POST to /locations. When the server reports creation, the returned id is copied onto the same
 * Location, which is saved locally and returned to the caller as the "location" result extra with
 * RESULT_OK.
 */
package com.eldelio.limopedia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.base.LimopediaBaseAsyncTask;
import com.eldelio.limopedia.objects.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewAddress extends LimopediaBaseActivity {
	EditText addressName;
	TextView addressLine1TV;
	TextView cityTV;
	TextView neighborhoodTV;
	TextView sublocalityTV;
	TextView establishmentTV;
	TextView stateTV;
	TextView zipCodeTV;
	TextView countryTV;
	TextView activityTitleTV;
	Location newAddress;
	CreateAddressAsyncTask createAddressAsyncTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setCustomView(R.layout.action_bar_activity_pick_up);
		actionBarPB = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progressBar);
		activityTitleTV = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_activity_reservation_title);
		// The title depends on the request_type extra. A missing extra yields -1, which matches
		// neither case, so the title in the custom view stays as laid out.
		switch(getIntent().getIntExtra("request_type", -1)) {
			case FromToAirport.REQUEST_PICK_LOCATION_FROM:
				activityTitleTV.setText(R.string.Pick_up);
				break;
			case FromToAirport.REQUEST_PICK_LOCATION_TO:
				activityTitleTV.setText(R.string.drop_off);
				break;
		}
		setContentView(R.layout.activity_pick_up);
		
		// The extra must be present, because every field below is read from it without a null
		// check.
		newAddress = (Location) getIntent().getSerializableExtra("location");
		
		addressName = (EditText) findViewById(R.id.pick_up_address_name);
		addressLine1TV = (TextView) findViewById(R.id.pick_up_address_line_1);
		cityTV = (TextView) findViewById(R.id.pick_up_address_city);
		neighborhoodTV = (TextView) findViewById(R.id.pick_up_address_neighborhood);
		sublocalityTV = (TextView) findViewById(R.id.pick_up_address_sublocality);
		establishmentTV = (TextView) findViewById(R.id.pick_up_address_establishment);
		stateTV = (TextView) findViewById(R.id.pick_up_address_state);
		zipCodeTV = (TextView) findViewById(R.id.pick_up_address_zip_code);
		countryTV = (TextView) findViewById(R.id.pick_up_address_country);
		
		addressLine1TV.setText(newAddress.getAddressLine1());
		cityTV.setText(newAddress.getCity());
		stateTV.setText(newAddress.getState());
		zipCodeTV.setText(newAddress.getZipCode());
		countryTV.setText(newAddress.getCountry());
		Log.v("ESTABLISHMENT", newAddress.getEstablishment() +  " ");
		Log.v("SUBLOCALITY", newAddress.getSublocality() + " ");
		Log.v("NEIGHBORHOOD", newAddress.getNeighborhood() + " ");
		// These three rows are only ever shown here, never hidden, so their starting visibility
		// comes from the layout.
		if(!TextUtils.isEmpty(newAddress.getEstablishment())) {
			findViewById(R.id.pick_up_address_establishment_row).setVisibility(View.VISIBLE);
			establishmentTV.setText(newAddress.getEstablishment());
		}
		if(!TextUtils.isEmpty(newAddress.getSublocality())) {
			findViewById(R.id.pick_up_address_sublocality_row).setVisibility(View.VISIBLE);
			sublocalityTV.setText(newAddress.getSublocality());
		}
		if(!TextUtils.isEmpty(newAddress.getNeighborhood())) {
			findViewById(R.id.pick_up_address_neighborhood_row).setVisibility(View.VISIBLE);
			neighborhoodTV.setText(newAddress.getNeighborhood());
		}
		
	}
	
	public void createAddress(View v) {
		// An empty name stops here silently, with no message to the user.
		if(addressName.getText().toString().length() == 0)
			return;
		
		// Only one create request runs at a time: a tap while the task is RUNNING is ignored,
		// which prevents duplicate POSTs. A finished task is replaced by a new one, since an
		// AsyncTask can execute only once.
		if(createAddressAsyncTask == null || createAddressAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
			newAddress.setName(addressName.getText().toString());
			createAddressAsyncTask = new CreateAddressAsyncTask(mContext);
			createAddressAsyncTask.execute();
		}
	}
	private class CreateAddressAsyncTask extends LimopediaBaseAsyncTask {
		ProgressDialog dialog;
		public CreateAddressAsyncTask(Context con) {
			super(con, null, true, RequestType.POST);
			requestURL = "/locations";
		}
		/**
		 * Wraps the address fields in a {"location": {...}} object and passes it to the base task
		 * through the inherited extras field. Sublocality is sent under the key "area". If a put
		 * fails, extras is left as it was and only a stack trace is printed.
		 */
		@Override
		protected void doInBackgroundPreExecute() {
			try {
				JSONObject address = new JSONObject();
				JSONObject body = new JSONObject();
				body.put("name", newAddress.getName());
				body.put("state", newAddress.getState());
				body.put("country", newAddress.getCountry());
				body.put("city", newAddress.getCity());
				body.put("address_line_2", newAddress.getAddressLine2());
				body.put("address_line_1", newAddress.getAddressLine1());
				body.put("zip_code", newAddress.getZipCode());
				body.put("latitude",newAddress.getLatitude());
				body.put("longitude", newAddress.getLongitude());
				body.put("establishment", newAddress.getEstablishment());
				body.put("area", newAddress.getSublocality());
				body.put("neighborhood", newAddress.getNeighborhood());
				
				address.put("location", body);
				extras = address;
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		    showLoading();
		    // The indeterminate dialog stays up until onPostExecuteGeneral dismisses it, alongside
		    // hideLoading.
		    dialog = ProgressDialog.show(mContext, "", "Creating Address", true);
		}
		@Override
		public void onPostExecuteGeneral(String result) {
			super.onPostExecuteGeneral(result);
			hideLoading();
			dialog.dismiss();
		}
		@Override
		public String onStatusCreated() {
			try {
				// Only the id is taken from the server's copy. The values already on newAddress
				// are what get stored locally, after being converted back to JSON.
				JSONObject object  = new JSONObject(responseString).getJSONObject("location");
				Location loc = Location.fromJSON(object);
				newAddress.setId(loc.getId());
				Location.addLocation(mContext, Location.locationToJSON(newAddress));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The raw response is returned whether or not parsing succeeded.
			return responseString;
		}
		@Override
		public void onPostExecuteSuccessUI(String result) {
			super.onPostExecuteSuccessUI(result);
			// The caller receives the Location, now carrying its server id, through
			// onActivityResult.
			Intent data = new Intent();
			data.putExtra("location", newAddress);
			setResult(RESULT_OK,data);
			finish();
		}
	}
}
