/*
 * Lists the user's saved addresses and lets one be chosen or edited, depending on the extras the
 * screen was started with. initView loads the stored locations into an ArrayAdapter and installs a
 * click handler. That handler either passes the chosen address on to the next booking screen,
 * returns it to the caller as a result, or opens it for editing. onActivityResult keeps the
 * adapter and the state label in step with addresses created or edited in child screens. The inner
 * task fetches the same list from a server.
 */
package com.eldelio.limopedia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.base.LimopediaBaseAsyncTask;
import com.eldelio.limopedia.objects.Location;
import com.eldelio.limopedia.objects.Reservation;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExistingAddresses extends LimopediaBaseActivity {


	TextView activityTitleTV;

	/**
	 * Backing list of the adapter built in initView; an ArrayAdapter stores into the list it is
	 * given, so adapter.add and adapter.clear change this list too.
	 */
	List<Location> existingAddresses;
	ArrayAdapter<Location> adapter;

	/**
	 * Request codes tell apart the results coming back in onActivityResult: 7 is for creating an
	 * address and 8 is for editing one.
	 */
	public static final int REQUEST_CREATE_NEW_ADDRESS = 7;
	public static final int REQUEST_EDIT_ADDRESS = 8;

	/**
	 * Shows the state of the first listed address and is hidden when there is no address.
	 */
	TextView state_name;

	ListView addressesList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom view must be set before its title TextView can be looked up below.
		actionBar.setCustomView(R.layout.action_bar_activity_existing_addresses);

		activityTitleTV = (TextView) actionBar.getCustomView().findViewById(
				R.id.action_bar_activity_existing_addresses_title);
		
		
		// With no "request_type" extra the screen is the plain saved-address list; any value,
		// including the pick-from and pick-to codes, shows the pick title.
		if (getIntent().getIntExtra("request_type", -1) == -1)
		{
			activityTitleTV.setText(R.string.saved_addresses);
		}
		else
		{
			activityTitleTV.setText(R.string.existing_addresses);
		}
		
		setContentView(R.layout.activity_existing_address);

		// The progress bar lives in the action bar's custom layout, so it is looked up there
		// rather than in the content view.
		actionBarPB = (ProgressBar) getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_progressBar);

		initView();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CREATE_NEW_ADDRESS) {
			if (resultCode == RESULT_OK) {

				// A new address returned by the create screen is appended, which also grows the
				// shared backing list.
				adapter.add((Location) data.getSerializableExtra("location"));

				if (adapter.getCount() != 0) {
					state_name.setVisibility(View.VISIBLE);
					state_name.setText(adapter.getItem(0).getState());
				} else
					state_name.setVisibility(View.GONE);
			}
		}

		if (requestCode == REQUEST_EDIT_ADDRESS) {
			if (resultCode == RESULT_OK) {
				// After an edit the list is rebuilt from storage rather than patched, so changed
				// or removed entries all show up.
				adapter.clear();
				for (Location l : Location.getSavedLocations(mContext)) {
					adapter.add(l);
				}

				if (adapter.getCount() != 0) {
					state_name.setVisibility(View.VISIBLE);
					state_name.setText(adapter.getItem(0).getState());
				} else
					state_name.setVisibility(View.GONE);
			}
		}
	}

	private void initView() {

		state_name = (TextView) findViewById(R.id.state_name);

		addressesList = (ListView) findViewById(R.id.past_reservations_list);

		// The ListView shows this empty view itself whenever the adapter has no rows.
		addressesList.setEmptyView(findViewById(R.id.existing_addresses_empty));

		existingAddresses = Location.getSavedLocations(mContext);

		if (existingAddresses.size() != 0) {
			state_name.setVisibility(View.VISIBLE);
			state_name.setText(existingAddresses.get(0).getState());
		} else
			state_name.setVisibility(View.GONE);

		adapter = new ArrayAdapter<Location>(mContext,
				R.layout.pick_address_item_view, existingAddresses);
		addressesList.setAdapter(adapter);

		addressesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,
					long l) {

				// The shortcut into the booking flow applies only when no passenger count was
				// passed in. The reservation type is matched by enum ordinal, so a missing extra
				// reads as -1 and never matches, because ordinals start at 0.
				if (!getIntent().hasExtra("num_passengers")) {
					if (getIntent().getIntExtra("reservation_type", -1) == Reservation.ReservationType.FROM_PRIVATE_JET_AIRPORT
							.ordinal()) {
						Intent intent = new Intent(mContext, PickUpInfo.class);
						// All incoming extras are forwarded so the next screen keeps the booking
						// details gathered so far; this screen is not finished, so back returns
						// here.
						intent.putExtras(getIntent());
						intent.putExtra("location_to", adapter.getItem(i));
						startActivity(intent);
						return;
					}

					if (getIntent().getIntExtra("reservation_type", -1) == Reservation.ReservationType.TO_PRIVATE_JET_AIRPORT
							.ordinal()) {
						Intent intent = new Intent(mContext, PickAirport.class);
						intent.putExtras(getIntent());
						intent.putExtra("location_from", adapter.getItem(i));
						startActivity(intent);
						return;
					}
				}

				Intent intent = new Intent();

				// The result carries the caller's extras back along with the picked address.
				intent.putExtras(getIntent());

				// A pick request returns the "from" or "to" address; otherwise edit it
				switch (getIntent().getIntExtra("request_type", -1)) {
				case FromToAirport.REQUEST_PICK_LOCATION_FROM:
					intent.putExtra("location_from", adapter.getItem(i));
					break;
				case FromToAirport.REQUEST_PICK_LOCATION_TO:
					intent.putExtra("location_to", adapter.getItem(i));
					break;
				default:
					// The edit path replaces the intent, dropping the copied extras, and waits for
					// REQUEST_EDIT_ADDRESS so the list is reloaded on return.
					intent = new Intent(mContext, EditAddress.class);
					intent.putExtra("location", adapter.getItem(i));
					startActivityForResult(intent, REQUEST_EDIT_ADDRESS);
					return;

				}
				setResult(RESULT_OK, intent);
				finish();

			}
		});

	}

	public void createNewAddress(View v) {
		Intent intent = new Intent(mContext, NewAddressLocation.class);
		// Extras are forwarded so the new-address screen sees the same booking context; its result
		// is appended in onActivityResult.
		intent.putExtras(getIntent());
		startActivityForResult(intent, REQUEST_CREATE_NEW_ADDRESS);
	}

	/**
	 * Fetches the address list from "/locations" with a GET, showing the activity's loading
	 * indicator from pre-execute until the general post-execute step.
	 */
	private class GetLocationsAsyncTask extends LimopediaBaseAsyncTask {

		public GetLocationsAsyncTask(Context con) {
			super(con, null, true, RequestType.GET);
			requestURL = "/locations";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			ExistingAddresses.this.showLoading();
		}

		@Override
		public void onPostExecuteGeneral(String result) {
			super.onPostExecuteGeneral(result);

			ExistingAddresses.this.hideLoading();
		}

		@Override
		public String onStatusOK() {

			try {
				JSONObject locationsObject = new JSONObject(responseString);
				existingAddresses = Location
						.getListOfLocations(locationsObject);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return super.onStatusOK();
		}

		@Override
		public void onPostExecuteSuccessUI(String result) {
			super.onPostExecuteSuccessUI(result);

			// A new adapter over the parsed list replaces the old one, so the adapter field and
			// the list on screen switch together.
			adapter = new ArrayAdapter<Location>(mContext,
					R.layout.pick_address_item_view, existingAddresses);

			addressesList.setAdapter(adapter);

			// This listener copies no incoming extras and has no reservation-type shortcut; it
			// only returns a picked address or opens the edit screen.
			addressesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i,
						long l) {

					Intent intent = new Intent();

					switch (getIntent().getIntExtra("request_type", -1)) {
					case FromToAirport.REQUEST_PICK_LOCATION_FROM:
						intent.putExtra("location_from", adapter.getItem(i));
						break;
					case FromToAirport.REQUEST_PICK_LOCATION_TO:
						intent.putExtra("location_to", adapter.getItem(i));
						break;
					default:
						intent = new Intent(mContext, EditAddress.class);
						startActivity(intent);
						return;

					}
					setResult(RESULT_OK, intent);
					finish();

				}
			});

		}

		@Override
		public void onPostExecuteFailUI(String result) {

		}

	}

}
