/*
 * Shows a summary of a ride reservation, lets the user edit parts of it in other screens, and then
 * posts it to the server. All of the draft's values travel as extras on the activity's Intent.
 * Each edit screen is opened with a copy of those extras, and onActivityResult replaces the
 * activity's Intent with the returned one, so getIntent() always holds the current draft. The
 * action-bar Edit button toggles enableEdit, and every change* handler does nothing while it is
 * off. Confirming runs ReservationAsyncTask, possibly after a password prompt for guests. On
 * success it can schedule a follow-up broadcast alarm and sets a shared-preference flag; a
 * preference listener or onResume turns that flag into the success dialog.
 */
package com.eldelio.limopedia;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.base.LimopediaBaseAsyncTask;
import com.eldelio.limopedia.fragments.AddPasswordDialog;
import com.eldelio.limopedia.fragments.ErrorDialog;
import com.eldelio.limopedia.fragments.SuccessDialog;
import com.eldelio.limopedia.objects.Airport;
import com.eldelio.limopedia.objects.Location;
import com.eldelio.limopedia.objects.Reservation;
import com.eldelio.limopedia.objects.User;
import com.eldelio.limopedia.objects.Vehicle;
import com.eldelio.limopedia.utils.SharedPrefUtils;
import com.eldelio.limopedia.utils.TimeUtils;
import com.eldelio.limopedia.utils.Token;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Overview extends LimopediaBaseActivity implements
		AddPasswordDialog.addPasswordCallBack {

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, added to the pickup time so the rating alarm fires one
	 * day after pickup.
	 */
	final static long MILLISECONDS_IN_24_HOURS = 24 * 60 * 60 * 1000;

	/**
	 * A fresh task is created and assigned here on every confirmation, whether it starts directly
	 * or through the password callback.
	 */
	ReservationAsyncTask reservationAsyncTask;
	/**
	 * Assigned only when no user is signed in; it stays null otherwise, and confirmReservation
	 * relies on that null to skip the password prompt.
	 */
	CheckBox checkBox;
	TextView date;
	TextView time;
	TextView passengers;
	TextView bags;
	TextView card;
	TextView sourceName;
	TextView sourceAddress;
	TextView destinationName;
	TextView destinationAddress;
	TextView tailNumber;
	TextView airline;
	TextView flightNumber;
	TextView vehicle;
	TextView numberOfHours;
	ImageView sourceImage;
	ImageView destinationImage;
	TextView edit;
	View sourceRow;
	View airlineRow;
	View flightNumberRow;
	View tailNumberRow;
	View destinationRow;
	View vehicleRow;
	View priceRow;
	View dateRow;
	View timeRow;
	View countsRow;
	View cardRow;
	View hoursRow;
	TextView totalPrice;
	/**
	 * Which of these four endpoints are set depends on reservationType. Airport types use an
	 * Airport for one end and a Location for the other, while BY_THE_HOUR and POINT_TO_POINT use
	 * both Locations. Fields not set for the current type stay null and are never read for it.
	 */
	Airport airportFrom;
	Airport airportTo;
	Location addressFrom;
	Location addressTo;
	/**
	 * Fixed in onCreate from the launching Intent; no edit path changes it, so every later switch
	 * on it follows the original trip type.
	 */
	Reservation.ReservationType reservationType;
	/**
	 * Flipped only by the action-bar Edit button; while false, every change* click handler returns
	 * at once.
	 */
	boolean enableEdit = false;
	/**
	 * Set only by the addPassword callback; the password goes into the request body only when this
	 * is true.
	 */
	boolean addPassword = false;
	String password;
	/**
	 * Built once in initView and reused; shown after every successful source or destination edit.
	 */
	AlertDialog changeVehicleDialog;
	/**
	 * Stays null until the first onResume registers it, which is why removal checks for null.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom action bar is set before the content view because the progress bar and the
		// Edit button are looked up inside it.
		actionBar.setCustomView(R.layout.action_bar_activity_overview);
		actionBarPB = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progressBar);
		setContentView(R.layout.activity_overview);

		// The extra holds the enum ordinal, and a missing extra falls back to 0, the first
		// constant. An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException
		// here.
		reservationType = Reservation.ReservationType.values()[getIntent().getIntExtra("reservation_type", 0)];
		// Must run before the switch below, since it assigns every TextView and ImageView the
		// switch writes to.
		initView();
		cardRow.setVisibility(View.GONE);

		// Each case reads the airport/location pair its type needs and dereferences it at once, so
		// the sender must supply exactly those extras for the chosen type.
		switch (reservationType) {
		case FROM_AIRPORT:
			airportFrom = (Airport) getIntent().getSerializableExtra("airport_from");

			addressTo = (Location) getIntent().getSerializableExtra("location_to");

			sourceName.setText(airportFrom.toString());
			sourceAddress.setText(airportFrom.getFormattedAddress());
			destinationName.setText(addressTo.toString());
			destinationAddress.setText(addressTo.getAddressLine1());
			airline.setText("Airline: " + getIntent().getStringExtra("airline"));
			flightNumber.setText("Flight Number: " + getIntent().getStringExtra("flight_number"));
			// The airline and flight-number rows are looked up only here, not in initView, and
			// become visible only for the types that show flight details.
			airlineRow = findViewById(R.id.overview_airline_row);
			airlineRow.setVisibility(View.VISIBLE);
			flightNumberRow = findViewById(R.id.overview_flight_number_row);
			flightNumberRow.setVisibility(View.VISIBLE);
			destinationImage.setImageResource(R.drawable.ic_overview_address);
			sourceImage.setImageResource(R.drawable.ic_overview_airport);
			break;
		case FROM_PRIVATE_JET_AIRPORT:
			airportFrom = (Airport) getIntent().getSerializableExtra("airport_from");

			addressTo = (Location) getIntent().getSerializableExtra("location_to");

			sourceName.setText(airportFrom.toString());
			sourceAddress.setText(airportFrom.getFormattedAddress());
			destinationName.setText(addressTo.toString());
			destinationAddress.setText(addressTo.getAddressLine1());

			tailNumber.setText("Tail Number: " + getIntent().getStringExtra("tail_number"));
			tailNumberRow = findViewById(R.id.overview_tail_number_row);
			tailNumberRow.setVisibility(View.VISIBLE);
			destinationImage.setImageResource(R.drawable.ic_overview_address);
			sourceImage.setImageResource(R.drawable.ic_overview_airport);
			break;
		case TO_AIRPORT:
			airportTo = (Airport) getIntent().getSerializableExtra("airport_to");

			addressFrom = (Location) getIntent().getSerializableExtra("location_from");

			sourceName.setText(addressFrom.toString());
			sourceAddress.setText(addressFrom.getAddressLine1());
			destinationName.setText(airportTo.toString());
			destinationAddress.setText(airportTo.getFormattedAddress());

			// For TO_AIRPORT, flight details are shown only in the two build flavors listed. Every
			// other flavor shows just the two endpoints.
			switch (BuildConfig.FLAVOR) {
			case "hudsonvalleylimos":
			case "velocitytransportation":
				airline.setText("Airline: " + getIntent().getStringExtra("airline"));
				flightNumber.setText("Flight Number: " + getIntent().getStringExtra("flight_number"));
				airlineRow = findViewById(R.id.overview_airline_row);
				airlineRow.setVisibility(View.VISIBLE);
				flightNumberRow = findViewById(R.id.overview_flight_number_row);
				flightNumberRow.setVisibility(View.VISIBLE);
				break;
			}
			break;
		case TO_PRIVATE_JET_AIRPORT:
			addressFrom = (Location) getIntent().getSerializableExtra("location_from");

			airportTo = (Airport) getIntent().getSerializableExtra("airport_to");

			sourceName.setText(addressFrom.toString());
			sourceAddress.setText(addressFrom.getAddressLine1());
			destinationName.setText(airportTo.toString());
			destinationAddress.setText(airportTo.getFormattedAddress());
			break;
		// Only BY_THE_HOUR shows the hours row; when the num_hours extra is missing, the text
		// defaults to "3 hours".
		case BY_THE_HOUR:
			addressFrom = (Location) getIntent().getSerializableExtra("location_from");
			addressTo = (Location) getIntent().getSerializableExtra("location_to");

			sourceName.setText(addressFrom.toString());
			sourceAddress.setText(addressFrom.getAddressLine1());
			destinationName.setText(addressTo.toString());
			destinationAddress.setText(addressTo.getAddressLine1());
			destinationImage.setImageResource(R.drawable.ic_overview_address);
			hoursRow = findViewById(R.id.overview_number_of_hours_row);
			hoursRow.setVisibility(View.VISIBLE);
			numberOfHours.setText(getIntent().getIntExtra("num_hours", 3) + " hours");
			break;
		case POINT_TO_POINT:
			addressFrom = (Location) getIntent().getSerializableExtra("location_from");
			addressTo = (Location) getIntent().getSerializableExtra("location_to");

			sourceName.setText(addressFrom.toString());
			sourceAddress.setText(addressFrom.getAddressLine1());
			destinationName.setText(addressTo.toString());
			destinationAddress.setText(addressTo.getAddressLine1());
			destinationImage.setImageResource(R.drawable.ic_overview_address);
			break;
		}
		// The Edit label in the action bar switches the whole screen between viewing and editing.
		// The pencil icons are looked up again on each click rather than cached.
		edit = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_edit);
		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View icEditSource = findViewById(R.id.ic_overview_address_edit_image);
				View icEditDestination = findViewById(R.id.ic_overview_destination_edit_image);
				View icEditDate = findViewById(R.id.ic_overview_date_edit_image);
				View icEditCounts = findViewById(R.id.ic_overview_counts_edit_image);
				View icEditTime = findViewById(R.id.ic_overview_time_edit_image);
				View icEditCard = findViewById(R.id.ic_overview_card_edit_image);
				View icEditVehicle = findViewById(R.id.ic_overview_vehicle_edit_image);
				View icEditHours = findViewById(R.id.ic_overview_number_of_hours_edit_image);
				View icEditTailNumber = findViewById(R.id.ic_overview_tail_number_edit_image);
				View icEditAirline = findViewById(R.id.ic_overview_airline_edit_image);
				View icEditFlightNumber = findViewById(R.id.ic_overview_flight_number_edit_image);

				// The branch reads the state before this click: entering edit mode shows the
				// pencil icons and relabels the button Done, and leaving hides them and restores
				// Edit.
				if (!enableEdit) {

					icEditSource.setVisibility(View.VISIBLE);
					icEditDestination.setVisibility(View.VISIBLE);
					icEditDate.setVisibility(View.VISIBLE);
					icEditCounts.setVisibility(View.VISIBLE);
					icEditTime.setVisibility(View.VISIBLE);
					icEditVehicle.setVisibility(View.VISIBLE);
					icEditHours.setVisibility(View.VISIBLE);
					icEditTailNumber.setVisibility(View.VISIBLE);
					icEditAirline.setVisibility(View.VISIBLE);
					icEditFlightNumber.setVisibility(View.VISIBLE);
					edit.setText(R.string.Done);
				} else {
					icEditSource.setVisibility(View.INVISIBLE);
					icEditDestination.setVisibility(View.INVISIBLE);
					icEditDate.setVisibility(View.INVISIBLE);
					icEditCounts.setVisibility(View.INVISIBLE);
					icEditTime.setVisibility(View.INVISIBLE);
					icEditCard.setVisibility(View.INVISIBLE);
					icEditHours.setVisibility(View.INVISIBLE);
					icEditVehicle.setVisibility(View.INVISIBLE);
					icEditTailNumber.setVisibility(View.INVISIBLE);
					icEditAirline.setVisibility(View.INVISIBLE);
					icEditFlightNumber.setVisibility(View.INVISIBLE);
					edit.setText(R.string.Edit);
				}
				// Flipped last so that the branch above saw the old state.
				enableEdit = !enableEdit;
			}
		});
		// Writes each extra's key and value class to the verbose log.
		Set<String> intentKeys = getIntent().getExtras().keySet();
		Iterator<String> iterator = intentKeys.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = getIntent().getExtras().get(key);
			// values may hold personal or payment data, so only keys and types are logged
			Log.v(TAG, String.format("%s (%s)", key, value != null ? value.getClass().getName() : null));
		}
	}

	/**
	 * Binds the views, fills the date, time, counts and vehicle from the extras, offers the
	 * password checkbox to guests, and builds the change-vehicle dialog.
	 */
	private void initView() {
		sourceRow = findViewById(R.id.overview_source_row);
		destinationRow = findViewById(R.id.overview_destination_row);
		vehicleRow = findViewById(R.id.overview_vehicle_row);
		dateRow = findViewById(R.id.overview_date_row);
		timeRow = findViewById(R.id.overview_time_row);
		countsRow = findViewById(R.id.overview_counts_row);
		cardRow = findViewById(R.id.overview_card_row);
		priceRow = findViewById(R.id.overview_price_row);

		date = (TextView) findViewById(R.id.overview_date);
		time = (TextView) findViewById(R.id.overview_time);
		bags = (TextView) findViewById(R.id.overview_bags_count);
		passengers = (TextView) findViewById(R.id.overview_passengers_count);
		card = (TextView) findViewById(R.id.overview_card);
		sourceName = (TextView) findViewById(R.id.overview_pick_up_name);
		sourceAddress = (TextView) findViewById(R.id.overview_pick_up_address);
		destinationName = (TextView) findViewById(R.id.overview_drop_off_name);
		destinationAddress = (TextView) findViewById(R.id.overview_drop_off_address);
		vehicle = (TextView) findViewById(R.id.overview_car);
		tailNumber = (TextView) findViewById(R.id.overview_tail_number);
		airline = (TextView) findViewById(R.id.overview_airline);
		flightNumber = (TextView) findViewById(R.id.overview_flight_number);
		sourceImage = (ImageView) findViewById(R.id.source_image);
		destinationImage = (ImageView) findViewById(R.id.destination_image);
		numberOfHours = (TextView) findViewById(R.id.overview_number_of_hours);

		card.setVisibility(View.GONE);
		priceRow.setVisibility(View.GONE);
		// The date extras use (1i) for year, (2i) for month and (3i) for day, the same keys the
		// request body uses. They are shown day-month-year without zero padding, so day 7 and
		// month 3 give "7-3-" followed by the year.
		String dateText = "";
		dateText += getIntent().getIntExtra("reservation_time(3i)", 0);
		dateText += "-" + getIntent().getIntExtra("reservation_time(2i)", 0);
		dateText += "-" + getIntent().getIntExtra("reservation_time(1i)", 0);

		date.setText(dateText);
		String timeText;
		// The 24-hour hour extra is shown on a 12-hour clock with a two-digit hour. For example,
		// 14:05 gives "02:05 PM", 9:30 gives "09:30 AM", and hour 0 and hour 12 show as "12".
		int hour12 = (getIntent().getIntExtra("reservation_time(4i)", 0) + 11) % 12 + 1;
		if (hour12 < 10)
			timeText = "0" + hour12;
		else
			timeText = "" + hour12;
		// Minutes are zero-padded to two digits, so 5 shows as ":05" and 45 as ":45".
		if (getIntent().getIntExtra("reservation_time(5i)", 0) < 10)
			timeText += ":0" + getIntent().getIntExtra("reservation_time(5i)", 0);
		else
			timeText += ":" + getIntent().getIntExtra("reservation_time(5i)", 0);

		// The AM/PM suffix comes from the raw 24-hour value: 0–11 gives AM and 12–23 gives PM.
		if (getIntent().getIntExtra("reservation_time(4i)", 0) < 12) {
			timeText += " AM";
		} else {
			timeText += " PM";
		}
		time.setText(timeText);
		bags.setText("" + getIntent().getIntExtra("num_bags", 0));
		passengers.setText("" + getIntent().getIntExtra("num_passengers", 0));

		// The vehicle extra is required; only its kind is displayed here, while the request uses
		// its id.
		Vehicle v = (Vehicle) getIntent().getSerializableExtra("vehicle");
		vehicle.setText(v.getKind());

		// Guests get a checkbox; if it is ticked at confirmation, a password is asked for and sent
		// with the reservation.
		if (User.getCurrentUser(mContext) == null) {
			checkBox = (CheckBox) findViewById(R.id.checkBox);
			checkBox.setVisibility(View.VISIBLE);
		}

		// Created once per activity instance, after the views are bound.
		initChangeVehicleDialog();

	}

	/**
	 * Builds the dialog shown after an endpoint edit. YES opens the vehicle picker through
	 * changeVehicle, which ignores its view argument, so null is passed. That picker still opens
	 * only while edit mode is on.
	 */
	private void initChangeVehicleDialog() {
		// set dialog message
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setTitle("Change Car");
		// setCancelable(false) means back presses and outside touches do not dismiss it; the user
		// must pick YES or Ignore.
		alertDialogBuilder.setMessage("Source or Destination has been changed, It is recommended to reselect the Car!")
				.setCancelable(false).setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						changeVehicle(null);
					}
				}).setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.cancel();
					}
				});

		// create alert dialog
		changeVehicleDialog = alertDialogBuilder.create();
	}

	private void initShowConfirmationDialogListener() {
		// The key is cleared before the dialog is shown, so the same flag never produces a second
		// dialog through onResume. The clear fires the listener again, with the key gone.
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				if (key.equals("confirmation_dialog") && prefs.contains(key)) {
					SharedPrefUtils.clearString(Overview.this, "confirmation_dialog");
					showConfirmationDialog();
				}
			}
		};

		// Registered on every onResume and removed in onPause and onSaveInstanceState, so at most
		// one registration is live. The field keeps a strong reference because SharedPreferences
		// holds registered listeners only weakly.
		SharedPrefUtils.getSharedPreferences(this).registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Safe to call before any registration has happened; the null check covers a pause before the
	 * first resume.
	 */
	private void removeShowConfirmationDialogListener() {
		if (listener != null) {
			SharedPrefUtils.getSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listener);
		}
	}

	/**
	 * Uses the same "dialog" tag as the error and password dialogs.
	 */
	private void showConfirmationDialog() {
		// create an instance of the dialog fragment and show it
		DialogFragment newFragment = SuccessDialog.newInstance(mContext);
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * The flag is the only link between a finished request and the success dialog. If the listener
	 * is registered, the save fires it at once; otherwise the flag waits for the next onResume.
	 */
	private void addShowConfirmationDialogTask() {
		SharedPrefUtils.saveString(this, "confirmation_dialog", "show");
	}

	/**
	 * Only the key's presence matters; the stored value is never read.
	 */
	private boolean checkShowConfirmationDialogTask() {
		return SharedPrefUtils.containsKey(this, "confirmation_dialog");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Covers a request that finished while this screen was paused or had saved its state. The
		// flag is cleared before showing so it is consumed exactly once.
		if (checkShowConfirmationDialogTask()) {
			SharedPrefUtils.clearString(this, "confirmation_dialog");
			showConfirmationDialog();
		}
		// Registered after the check so that the clear above does not reach the new listener.
		initShowConfirmationDialogListener();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A fragment transaction committed after onSaveInstanceState throws IllegalStateException.
		// Removing the listener here defers any pending flag to onResume instead of showing the
		// dialog now.
		removeShowConfirmationDialogListener();
	}

	/**
	 * A screen left without saving state (back) drops the listener too; onResume registers it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		removeShowConfirmationDialogListener();
	}

	/**
	 * Every handled request with RESULT_OK replaces the activity's Intent with the returned data.
	 * The editor must therefore return all the extras it was given, or later reads through
	 * getIntent(), including the request body, lose them. The matching view is then redrawn.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FromToAirport.REQUEST_PICK_AIRPORT_FROM) {
			if (resultCode == RESULT_OK) {
				// From here on, getIntent() returns the editor's result rather than the original
				// launching Intent.
				setIntent(data);
				airportFrom = (Airport) data.getSerializableExtra("airport_from");
				sourceName.setText(airportFrom.toString());
				sourceAddress.setText(airportFrom.getFormattedAddress());
				// Any endpoint change raises the prompt to reselect the car, whichever of the four
				// endpoints changed.
				changeVehicleDialog.show();

			}
		}

		if (requestCode == FromToAirport.REQUEST_PICK_AIRPORT_TO) {
			if (resultCode == RESULT_OK) {
				setIntent(data);
				airportTo = (Airport) data.getSerializableExtra("airport_to");
				destinationName.setText(airportTo.toString());
				destinationAddress.setText(airportTo.getFormattedAddress());
				changeVehicleDialog.show();

			}
		}

		if (requestCode == FromToAirport.REQUEST_PICK_LOCATION_FROM) {
			if (resultCode == RESULT_OK) {
				setIntent(data);
				addressFrom = (Location) data.getSerializableExtra("location_from");
				sourceName.setText(addressFrom.toString());
				sourceAddress.setText(addressFrom.getAddressLine1());
				changeVehicleDialog.show();

			}
		}

		if (requestCode == FromToAirport.REQUEST_PICK_LOCATION_TO) {
			if (resultCode == RESULT_OK) {
				setIntent(data);
				addressTo = (Location) data.getSerializableExtra("location_to");
				destinationName.setText(addressTo.toString());
				destinationAddress.setText(addressTo.getAddressLine1());
				changeVehicleDialog.show();

			}
		}

		// This request comes from the date, time and counts editors alike, so all of those fields
		// are redrawn together.
		if (requestCode == PickUpInfo.REQUEST_EDIT_PICK_UP_INFO) {
			if (resultCode == RESULT_OK) {
				setIntent(data);
				String dateText = "";
				dateText += getIntent().getIntExtra("reservation_time(3i)", 0);
				dateText += "-" + getIntent().getIntExtra("reservation_time(2i)", 0);
				dateText += "-" + getIntent().getIntExtra("reservation_time(1i)", 0);
				date.setText(dateText);

				String timeText = "";
				// Same 12-hour conversion as initView: hour 14 gives 2, hour 0 gives 12, and
				// values below 10 gain a leading zero.
				int hour12 = (getIntent().getIntExtra("reservation_time(4i)", 0) + 11) % 12 + 1;
				if (hour12 < 10)
					timeText += "0";
				timeText += hour12;
				if (getIntent().getIntExtra("reservation_time(5i)", 0) < 10)
					timeText += ":0" + getIntent().getIntExtra("reservation_time(5i)", 0);
				else
					timeText += ":" + getIntent().getIntExtra("reservation_time(5i)", 0);
				if (getIntent().getIntExtra("reservation_time(4i)", 0) < 12) {
					timeText += " AM";
				} else {
					timeText += " PM";
				}
				time.setText(timeText);
				bags.setText("" + getIntent().getIntExtra("num_bags", 0));
				passengers.setText("" + getIntent().getIntExtra("num_passengers", 0));
				// The hours text is refreshed for every type, but its row is visible only for
				// BY_THE_HOUR.
				numberOfHours.setText(getIntent().getIntExtra("num_hours", 3) + " hours");

				// Flight and tail details are refreshed only for the types onCreate shows them
				// for, with the same flavor check for TO_AIRPORT.
				switch (reservationType) {
				case FROM_AIRPORT:
					airline.setText("Airline: " + getIntent().getStringExtra("airline"));
					flightNumber.setText("Flight Number: " + getIntent().getStringExtra("flight_number"));
					break;
				case FROM_PRIVATE_JET_AIRPORT:
					tailNumber.setText("Tail Number: " + getIntent().getStringExtra("tail_number"));
					break;
				case TO_AIRPORT:
					switch (BuildConfig.FLAVOR) {
					case "hudsonvalleylimos":
					case "velocitytransportation":
						airline.setText("Airline: " + getIntent().getStringExtra("airline"));
						flightNumber.setText("Flight Number: " + getIntent().getStringExtra("flight_number"));
						break;
					}
					break;
				case TO_PRIVATE_JET_AIRPORT:
					break;
				case BY_THE_HOUR:
					break;
				case POINT_TO_POINT:
					break;

				}

			}
		}
		// Only the vehicle's kind is redrawn; the vehicle itself is read again from the replaced
		// Intent when the request is built.
		if (requestCode == SelectCar.REQUEST_EDIT_VEHICLE) {
			if (resultCode == RESULT_OK) {
				setIntent(data);

				Vehicle v = (Vehicle) data.getSerializableExtra("vehicle");
				vehicle.setText(v.getKind());

			}
		}
		// Request code 21 pairs with changeCard. The card number is masked so that only its last
		// four characters show and the rest become asterisks in groups of four. A 16-character
		// number ending in 5678 becomes "**** **** **** 5678". A number of four or fewer
		// characters shows as a space followed by the number, and an empty one leaves the text
		// empty.
		if (requestCode == 21) {
			if (resultCode == RESULT_OK) {
				setIntent(data);
				String s = getIntent().getStringExtra("payment_card_number");
				String cardText = "";
				for (int i = 0; i < s.length(); i++) {
					if (i + 4 >= s.length()) {
						cardText += " " + s.substring(i);
						break;
					}
					if (i != 0 && i % 4 == 0)
						cardText += " ";
					cardText += "*";
				}
				card.setText(cardText);

			}
		}

	}

	/**
	 * Click handler named in the layout. A guest with the checkbox ticked is asked for a password
	 * first, and the dialog's addPassword callback starts the request. In every other case the
	 * request starts directly.
	 */
	public void confirmReservation(View v) {
		if (checkBox != null && checkBox.isChecked()) {
			DialogFragment newFragment = AddPasswordDialog.newInstance("Add a Password", this, mContext);
			newFragment.show(getSupportFragmentManager(), "dialog");
		} else {
			reservationAsyncTask = new ReservationAsyncTask(mContext);
			reservationAsyncTask.execute();
		}

	}

	/**
	 * Airport-origin types open the airport picker; the others open saved addresses for signed-in
	 * users, or new-address entry for guests. The current extras are copied and request_type is
	 * added, so the editor knows which endpoint it is editing.
	 */
	public void changeSource(View v) {
		if (!enableEdit)
			return;
		Intent intent;
		switch (reservationType) {
		case FROM_AIRPORT:
		case FROM_PRIVATE_JET_AIRPORT:
			intent = new Intent(mContext, PickAirport.class);
			intent.putExtras(getIntent());
			intent.putExtra("reservation_type", reservationType.ordinal());
			intent.putExtra("request_type", FromToAirport.REQUEST_PICK_AIRPORT_FROM);
			startActivityForResult(intent, FromToAirport.REQUEST_PICK_AIRPORT_FROM);
			break;
		case TO_AIRPORT:
		case TO_PRIVATE_JET_AIRPORT:
		case BY_THE_HOUR:
		case POINT_TO_POINT:
			// A signed-in user is detected by getCurrentUser returning non-null, the same test
			// used for the Authorization header.
			if (User.getCurrentUser(mContext) != null)
				intent = new Intent(mContext, ExistingAddresses.class);
			else
				intent = new Intent(mContext, NewAddressLocation.class);
			intent.putExtras(getIntent());
			intent.putExtra("reservation_type", reservationType.ordinal());
			intent.putExtra("request_type", FromToAirport.REQUEST_PICK_LOCATION_FROM);
			startActivityForResult(intent, FromToAirport.REQUEST_PICK_LOCATION_FROM);
			break;

		}

	}

	/**
	 * Mirror of changeSource for the drop-off end. reservation_type is not set again here; it
	 * arrives with the copied extras.
	 */
	public void changeDestination(View v) {
		if (!enableEdit)
			return;

		Intent intent;
		switch (reservationType) {
		case FROM_AIRPORT:
		case FROM_PRIVATE_JET_AIRPORT:
		case BY_THE_HOUR:
		case POINT_TO_POINT:
			if (User.getCurrentUser(mContext) != null)
				intent = new Intent(mContext, ExistingAddresses.class);
			else
				intent = new Intent(mContext, NewAddressLocation.class);
			intent.putExtras(getIntent());
			intent.putExtra("request_type", FromToAirport.REQUEST_PICK_LOCATION_TO);
			startActivityForResult(intent, FromToAirport.REQUEST_PICK_LOCATION_TO);
			break;
		case TO_AIRPORT:
		case TO_PRIVATE_JET_AIRPORT:
			intent = new Intent(mContext, PickAirport.class);
			intent.putExtras(getIntent());
			intent.putExtra("request_type", FromToAirport.REQUEST_PICK_AIRPORT_TO);
			startActivityForResult(intent, FromToAirport.REQUEST_PICK_AIRPORT_TO);
			break;
		}

	}

	/**
	 * changeDate, changeTime and changeCounts all open the same PickUpInfo editor with the same
	 * request code, which is why onActivityResult redraws all of those fields together.
	 */
	public void changeDate(View v) {
		if (!enableEdit)
			return;
		Intent intent = new Intent(mContext, PickUpInfo.class);
		intent.putExtras(getIntent());
		intent.putExtra("request_type", PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
		startActivityForResult(intent, PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
	}

	public void changeTime(View v) {
		if (!enableEdit)
			return;
		Intent intent = new Intent(mContext, PickUpInfo.class);
		intent.putExtras(getIntent());
		intent.putExtra("request_type", PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
		startActivityForResult(intent, PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
	}

	public void changeCounts(View v) {
		if (!enableEdit)
			return;
		Intent intent = new Intent(mContext, PickUpInfo.class);
		intent.putExtras(getIntent());
		intent.putExtra("request_type", PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
		startActivityForResult(intent, PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
	}

	/**
	 * The request code 21 passed here is the one onActivityResult matches to redraw the masked
	 * card number.
	 */
	public void changeCard(View v) {
		if (!enableEdit)
			return;
		Intent intent = new Intent(mContext, PaymentDetails.class);
		intent.putExtras(getIntent());
		intent.putExtra("request_type", 21);
		startActivityForResult(intent, 21);
	}

	/**
	 * Also reached from the change-vehicle dialog with a null view; the edit-mode check still
	 * applies.
	 */
	public void changeVehicle(View v) {
		if (!enableEdit)
			return;
		Intent intent = new Intent(mContext, SelectCar.class);
		intent.putExtras(getIntent());
		intent.putExtra("request_type", SelectCar.REQUEST_EDIT_VEHICLE);
		startActivityForResult(intent, SelectCar.REQUEST_EDIT_VEHICLE);
	}

	/**
	 * Callback from AddPasswordDialog. It stores the choice and the password before creating the
	 * task, because the request body reads both fields when it is built.
	 */
	@Override
	public void addPassword(boolean add, String pass) {
		addPassword = add;
		password = pass;
		reservationAsyncTask = new ReservationAsyncTask(mContext);
		reservationAsyncTask.execute();
	}

	/**
	 * Posts the reservation to "/reservations" through the base task, which is given the POST
	 * request type. This subclass builds the JSON body into the inherited extras, adds the token
	 * header for signed-in users, and overrides status and UI hooks for parsing, error text, the
	 * alarm and the dialogs.
	 */
	private class ReservationAsyncTask extends LimopediaBaseAsyncTask {
		/**
		 * Filled only from a created response; it stays null if parsing fails, which skips the
		 * alarm.
		 */
		Reservation reservation;
		ProgressDialog dialog;

		public ReservationAsyncTask(Context con) {
			super(con, null, true, RequestType.POST);

			requestURL = "/reservations";
		}

		@Override
		public void addToken() {
			// Guests send no Authorization header. Signed-in users send it in the form Token
			// token="<token>".
			if (User.getCurrentUser(mContext) != null) {
				String token = Token.getToken(mContext);
				request.setHeader("Authorization", "Token token=\"" + token
						+ "\"");
			}
		}

		@Override
		public String onStatusCreated() {
			try {
				// The created response is expected to be an object with a "reservation" member. On
				// a JSONException the reservation stays null, and the base handling still runs.
				reservation = Reservation.fromJSON(new JSONObject(responseString).getJSONObject("reservation"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return super.onStatusCreated();
		}

		/**
		 * Builds {"reservation": {...}} from the current Intent extras and the endpoint fields.
		 */
		@Override
		protected void doInBackgroundPreExecute() {
			try {
				JSONObject reservationObject = new JSONObject();
				JSONObject body = new JSONObject();
				body.put("reservation_type", Reservation.reservationTypeToString(reservationType));
				Calendar calendar = Calendar.getInstance();
				int year = getIntent().getIntExtra("reservation_time(1i)", 0);
				int month = getIntent().getIntExtra("reservation_time(2i)", 0);
				int day = getIntent().getIntExtra("reservation_time(3i)", 0);
				int hourOfDay = getIntent().getIntExtra("reservation_time(4i)", 0);
				int minute = getIntent().getIntExtra("reservation_time(5i)", 0);
				// Calendar months are zero-based, hence the minus one. Seconds and milliseconds
				// keep the values getInstance took from the current time.
				calendar.set(year, month - 1, day, hourOfDay, minute);
				// The calendar is changed in place, and the fields read from it below are the
				// values the server receives.
				TimeUtils.changeTimeZoneToServerTimeZone(calendar);
				Log.v("TIME GMT", "" + calendar.getTime());
				// Every time part is sent as a string; the month gets its plus one back, so the
				// server sees months 1–12.
				body.put("reservation_time(1i)", "" + calendar.get(Calendar.YEAR));
				body.put("reservation_time(2i)", "" + (calendar.get(Calendar.MONTH) + 1));
				body.put("reservation_time(3i)", "" + (calendar.get(Calendar.DAY_OF_MONTH)));
				body.put("reservation_time(4i)", "" + calendar.get(Calendar.HOUR_OF_DAY));
				body.put("reservation_time(5i)", "" + calendar.get(Calendar.MINUTE));
				// The offset is computed from the calendar after the time-zone change.
				body.put("reservation_time_offset", TimeUtils.getTimeZoneOffset(calendar));

				// user_password is sent only when the password dialog reported that one should be
				// added.
				if (addPassword) {
					body.put("user_password", password);
				}
				body.put("personal_info_first_name", getIntent().getStringExtra("personal_info_first_name"));
				body.put("personal_info_last_name", getIntent().getStringExtra("personal_info_last_name"));
				body.put("personal_info_email", getIntent().getStringExtra("personal_info_email"));
				body.put("personal_info_phone", getIntent().getStringExtra("personal_info_phone"));
				body.put("personal_info_address", getIntent().getStringExtra("personal_info_address"));
				body.put("personal_info_city", getIntent().getStringExtra("personal_info_city"));
				body.put("personal_info_country", getIntent().getStringExtra("personal_info_country"));
				body.put("personal_info_zip_code", getIntent().getStringExtra("personal_info_zip_code"));
				body.put("num_passengers", "" + getIntent().getIntExtra("num_passengers", 0));
				body.put("num_bags", "" + getIntent().getIntExtra("num_bags", 0));

				Vehicle v = (Vehicle) getIntent().getSerializableExtra("vehicle");
				body.put("vehicle_id", "" + v.getId());
				body.put("special_instructions", getIntent().getStringExtra("special_instructions"));

				// Endpoint fields depend on the trip type. An airport end sends only airport_name,
				// while an address end sends the full from_ or to_ set: country, state, city, two
				// address lines, zip code, coordinates, name, area and neighborhood.
				switch (reservationType) {
				case FROM_AIRPORT:
					body.put("airline", getIntent().getStringExtra("airline"));
					body.put("flight_number", getIntent().getStringExtra("flight_number"));
					body.put("airport_name", airportFrom.getName());
					body.put("to_country", addressTo.getCountry());
					body.put("to_state", addressTo.getState());
					body.put("to_city", addressTo.getCity());
					body.put("to_address_line_1", addressTo.getAddressLine1());
					body.put("to_address_line_2", addressTo.getAddressLine2());
					body.put("to_zip_code", addressTo.getZipCode());
					body.put("to_latitude", addressTo.getLatitude());
					body.put("to_longitude", addressTo.getLongitude());
					body.put("to_name", addressTo.getEstablishment());
					body.put("to_area", addressTo.getSublocality());
					body.put("to_neighborhood", addressTo.getNeighborhood());
					break;
				case FROM_PRIVATE_JET_AIRPORT:
					body.put("tail_number", getIntent().getStringExtra("tail_number"));
					body.put("airport_name", airportFrom.getName());
					body.put("to_country", addressTo.getCountry());
					body.put("to_state", addressTo.getState());
					body.put("to_city", addressTo.getCity());
					body.put("to_address_line_1", addressTo.getAddressLine1());
					body.put("to_address_line_2", addressTo.getAddressLine2());
					body.put("to_zip_code", addressTo.getZipCode());
					body.put("to_latitude", addressTo.getLatitude());
					body.put("to_longitude", addressTo.getLongitude());
					body.put("to_name", addressTo.getEstablishment());
					body.put("to_area", addressTo.getSublocality());
					body.put("to_neighborhood", addressTo.getNeighborhood());
					break;
				case TO_AIRPORT:
					body.put("from_country", addressFrom.getCountry());
					body.put("from_state", addressFrom.getState());
					body.put("from_city", addressFrom.getCity());
					body.put("from_address_line_1", addressFrom.getAddressLine1());
					body.put("from_address_line_2", addressFrom.getAddressLine2());
					body.put("from_zip_code", addressFrom.getZipCode());
					body.put("from_latitude", addressFrom.getLatitude());
					body.put("from_longitude", addressFrom.getLongitude());
					body.put("from_name", addressFrom.getEstablishment());
					body.put("from_neighborhood", addressFrom.getNeighborhood());
					body.put("from_area", addressFrom.getSublocality());
					body.put("airport_name", airportTo.getName());
					switch (BuildConfig.FLAVOR) {
					case "hudsonvalleylimos":
					case "velocitytransportation":
						body.put("airline", getIntent().getStringExtra("airline"));
						body.put("flight_number", getIntent().getStringExtra("flight_number"));
					}

					break;
				case TO_PRIVATE_JET_AIRPORT:
					body.put("from_country", addressFrom.getCountry());
					body.put("from_state", addressFrom.getState());
					body.put("from_city", addressFrom.getCity());
					body.put("from_address_line_1", addressFrom.getAddressLine1());
					body.put("from_address_line_2", addressFrom.getAddressLine2());
					body.put("from_zip_code", addressFrom.getZipCode());
					body.put("from_latitude", addressFrom.getLatitude());
					body.put("from_longitude", addressFrom.getLongitude());
					body.put("from_name", addressFrom.getEstablishment());
					body.put("from_neighborhood", addressFrom.getNeighborhood());
					body.put("from_area", addressFrom.getSublocality());
					body.put("airport_name", airportTo.getName());
					break;
				case BY_THE_HOUR:
					// Here num_hours defaults to 0 when the extra is missing.
					body.put("num_hours", "" + getIntent().getIntExtra("num_hours", 0));
					body.put("from_country", addressFrom.getCountry());
					body.put("from_state", addressFrom.getState());
					body.put("from_city", addressFrom.getCity());
					body.put("from_address_line_1", addressFrom.getAddressLine1());
					body.put("from_address_line_2", addressFrom.getAddressLine2());
					body.put("from_zip_code", addressFrom.getZipCode());
					body.put("from_latitude", addressFrom.getLatitude());
					body.put("from_longitude", addressFrom.getLongitude());
					body.put("from_name", addressFrom.getEstablishment());
					body.put("from_neighborhood", addressFrom.getNeighborhood());
					body.put("from_area", addressFrom.getSublocality());
					body.put("to_country", addressTo.getCountry());
					body.put("to_state", addressTo.getState());
					body.put("to_city", addressTo.getCity());
					body.put("to_address_line_1", addressTo.getAddressLine1());
					body.put("to_address_line_2", addressTo.getAddressLine2());
					body.put("to_zip_code", addressTo.getZipCode());
					body.put("to_latitude", addressTo.getLatitude());
					body.put("to_longitude", addressTo.getLongitude());
					body.put("to_name", addressTo.getEstablishment());
					body.put("to_area", addressTo.getSublocality());
					body.put("to_neighborhood", addressTo.getNeighborhood());

					break;
				case POINT_TO_POINT:
					body.put("from_country", addressFrom.getCountry());
					body.put("from_state", addressFrom.getState());
					body.put("from_city", addressFrom.getCity());
					body.put("from_address_line_1", addressFrom.getAddressLine1());
					body.put("from_address_line_2", addressFrom.getAddressLine2());
					body.put("from_zip_code", addressFrom.getZipCode());
					body.put("from_latitude", addressFrom.getLatitude());
					body.put("from_longitude", addressFrom.getLongitude());
					body.put("from_name", addressFrom.getEstablishment());
					body.put("from_neighborhood", addressFrom.getNeighborhood());
					body.put("from_area", addressFrom.getSublocality());
					body.put("to_country", addressTo.getCountry());
					body.put("to_state", addressTo.getState());
					body.put("to_city", addressTo.getCity());
					body.put("to_address_line_1", addressTo.getAddressLine1());
					body.put("to_address_line_2", addressTo.getAddressLine2());
					body.put("to_zip_code", addressTo.getZipCode());
					body.put("to_latitude", addressTo.getLatitude());
					body.put("to_longitude", addressTo.getLongitude());
					body.put("to_name", addressTo.getEstablishment());
					body.put("to_area", addressTo.getSublocality());
					body.put("to_neighborhood", addressTo.getNeighborhood());
					break;
				}

				// The body is nested under "reservation" and handed to the base task through
				// extras.
				reservationObject.put("reservation", body);
				extras = reservationObject;

			} catch (JSONException e) {
				e.printStackTrace();

			}
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// A modal, indeterminate progress dialog stays up until onPostExecuteGeneral dismisses
			// it.
			dialog = ProgressDialog.show(mContext, "", "Sending Request", true);
		}

		@Override
		public void onPostExecuteGeneral(String result) {

			// Both the activity's loading indicator and this dialog are cleared, whatever the
			// outcome.
			super.onPostExecuteGeneral(result);
			Overview.this.hideLoading();
			dialog.dismiss();
		}

		/**
		 * The error response is expected to be a JSON array of strings, joined one per line. For
		 * example, ["a","b"] becomes "a\nb", and an empty array gives "". If the body is not such
		 * an array, the raw response text is returned.
		 */
		@Override
		public String onStatusUnprocessableEntity() {
			String errorMessage = "";
			try {
				JSONArray arrayOfErrors = new JSONArray(responseString);
				for (int i = 0; i < arrayOfErrors.length(); i++) {
					errorMessage += arrayOfErrors.getString(i) + "\n";
				}
				// Drops the trailing newline left by the loop.
				if (errorMessage.length() != 0)
					errorMessage = errorMessage.substring(0, errorMessage.length() - 1);
			} catch (JSONException e) {

				e.printStackTrace();
				// Falls back to the unparsed body so the user still sees the server's message.
				errorMessage = responseString;

			}
			return errorMessage;
		}

		@Override
		public void onPostExecuteSuccessUI(String result) {
			super.onPostExecuteSuccessUI(result);

			// The alarm is set only when the server returned a reservation and a user is signed
			// in. Using the reservation id as the PendingIntent request code keeps alarms for
			// different reservations from replacing each other.
			if (reservation != null && User.getCurrentUser(mContext) != null) {
				Intent startIntent = new Intent(mContext, RateReceiver.class);
				startIntent.putExtra("reservation", reservation);
				PendingIntent startPIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), reservation.getId(),
						startIntent, 0);

				// The alarm time is built from the local, unconverted extras, unlike the request
				// body; seconds and milliseconds come from the current time. A pickup at 18:30
				// fires the alarm at 18:30 the next day.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, getIntent().getIntExtra("reservation_time(1i)", 0));
				c.set(Calendar.MONTH, getIntent().getIntExtra("reservation_time(2i)", 1) - 1);
				c.set(Calendar.DAY_OF_MONTH, getIntent().getIntExtra("reservation_time(3i)", 0));
				c.set(Calendar.HOUR_OF_DAY, getIntent().getIntExtra("reservation_time(4i)", 0));
				c.set(Calendar.MINUTE, getIntent().getIntExtra("reservation_time(5i)", 0));
				AlarmManager alarmManager = (AlarmManager) (Overview.this.getSystemService(Context.ALARM_SERVICE));
				// An RTC alarm does not wake the device; it is delivered the next time the device
				// is awake.
				alarmManager.set(AlarmManager.RTC, c.getTimeInMillis() + MILLISECONDS_IN_24_HOURS, startPIntent);
			}

			// Set for guests too, so every successful request leads to the success dialog, either
			// now through the listener or on the next onResume.
			addShowConfirmationDialogTask();
		}

		@Override
		public void onPostExecuteFailUI(String result) {

			// The string from the status handlers, such as the joined error lines, is shown as the
			// error dialog's message.
			DialogFragment newFragment = ErrorDialog.newInstance("Please fix the following errors!", result);
			newFragment.show(getSupportFragmentManager(), "dialog");

		}
	}
}
