/*
 * Collects the two endpoints of one reservation leg, an airport or an address on each side, and
 * hands them on to the pick-up info screen. onCreate reads the reservation type from the launching
 * intent, sets the action-bar title and binds the from and to buttons. pickFrom and pickTo choose
 * an airport picker or an address screen for the current type and launch it for a result.
 * onActivityResult stores the returned Airport or Location in one of four fields and shows it on
 * the matching button. next checks that the fields the type needs are set, then forwards them
 * under type-specific keys.
 */
package com.eldelio.limopedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.objects.Airport;
import com.eldelio.limopedia.objects.Location;
import com.eldelio.limopedia.objects.Reservation;
import com.eldelio.limopedia.objects.User;

import java.util.Collections;
import java.util.Set;

public class FromToAirport extends LimopediaBaseActivity {
	
	TextView activityTitleTV;
	
	/**
	 * Decoded once in onCreate from the ordinal in the "reservation_type" extra; every switch in
	 * pickFrom, pickTo and next branches on it.
	 */
	Reservation.ReservationType reservationType;
	
	/**
	 * Request codes passed to startActivityForResult and returned in onActivityResult; each one is
	 * also sent to the picker under REQUEST_TYPE. They must stay distinct, because
	 * onActivityResult tells the four picks apart only by this code.
	 */
	public static final int REQUEST_PICK_AIRPORT_FROM = 3;
	public static final int REQUEST_PICK_AIRPORT_TO = 4;
	public static final int REQUEST_PICK_LOCATION_FROM = 5;
	public static final int REQUEST_PICK_LOCATION_TO = 6;

	/**
	 * Clickable labels for the two endpoints; onActivityResult replaces their text with the chosen
	 * airport or address.
	 */
	TextView fromButton;
	TextView toButton;
	
	/**
	 * Selections returned by the pickers. next reads only the pair that matches the type and leg,
	 * so the others may stay null, and a later pick of the same side replaces the earlier value.
	 */
	Airport airportFrom;
	Airport airportTo;
	
	Location addressFrom;
	Location addressTo;
	
	/**
	 * Extra keys: REQUEST_TYPE tells a picker which side it is filling, and USER_REGISTERED tells
	 * PickUpInfo whether a current user existed when next was pressed.
	 */
	public static final String REQUEST_TYPE = "request_type";
	public static final String USER_REGISTERED = "user_registered";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// The custom action bar view is set before setContentView, so the title and progress bar
		// are looked up in that view rather than in the activity layout.
		actionBar.setCustomView(R.layout.action_bar_activity_to_airport);
		
		activityTitleTV = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_activity_reservation_title);
		
		actionBarPB = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progressBar);
		
		// The enum is rebuilt from its ordinal. A missing extra yields constant 0, and an ordinal
		// outside the enum's range throws ArrayIndexOutOfBoundsException, so senders must use the
		// same enum order.
		reservationType = Reservation.ReservationType.values()[getIntent().getIntExtra("reservation_type",0)];
		
		// The title depends on the leg. "round_trip_start" defaults to true, so one-way trips and
		// a round trip's first leg take the first title, while the return leg swaps it. For
		// example, ROUND_TRIP_TO_AIRPORT with round_trip_start=false shows the from-airport title.
		switch (reservationType) {
		case TO_AIRPORT:
		case ROUND_TRIP_TO_AIRPORT:
			if (getIntent().getBooleanExtra("round_trip_start", true)) {
				activityTitleTV.setText(R.string.to_airport_single_line);
			} else {
				activityTitleTV.setText(R.string.from_airport_single_line);
			}
			break;
		case FROM_AIRPORT:
		case ROUND_TRIP_FROM_AIRPORT:
			if (getIntent().getBooleanExtra("round_trip_start", true)) {
				activityTitleTV.setText(R.string.from_airport_single_line);
			} else {
				activityTitleTV.setText(R.string.to_airport_single_line);
			}
			break;
		case POINT_TO_POINT:
		case ROUND_TRIP_POINT_TO_POINT:
			activityTitleTV.setText(R.string.point_to_point_single_line);
			break;
		case BY_THE_HOUR:
			activityTitleTV.setText(R.string.By_the_hour);
			break;
		case GROUP_TRAVEL:
			activityTitleTV.setText(R.string.group_travel_single_line);
			break;
		case FROM_PRIVATE_JET_AIRPORT:
		// Both private-jet directions share one title; this is the last case, so it needs no
		// break.
		case TO_PRIVATE_JET_AIRPORT:
			activityTitleTV.setText(R.string.private_jet);
		}
		
		setContentView(R.layout.activity_to_airport);
		
		// Both buttons must be bound here, because onActivityResult writes their text when a pick
		// returns.
		fromButton = (TextView) findViewById(R.id.to_airport_from_button);
		toButton = (TextView) findViewById(R.id.to_airport_to_button);
		
		// Logs every extra passed in, with its runtime class, to help trace how the reservation
		// flow is handed along. An intent with no extras has nothing to log.
		Set<String> keys = getIntent().getExtras() == null ? Collections.<String>emptySet() : getIntent().getExtras().keySet();
		for (String key : keys) {
			Object value = getIntent().getExtras().get(key);
			Log.v(TAG, String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each pick is read only on RESULT_OK, so a cancelled picker leaves the earlier selection
		// and button text unchanged. The extra key read must match the one the picker returns,
		// e.g. "airport_from" for REQUEST_PICK_AIRPORT_FROM.
		if (requestCode == REQUEST_PICK_AIRPORT_FROM && resultCode == Activity.RESULT_OK) {
			airportFrom = (Airport) data.getSerializableExtra("airport_from");
			fromButton.setText(airportFrom.toString());
		}
		if (requestCode == REQUEST_PICK_AIRPORT_TO && resultCode == Activity.RESULT_OK) {
			airportTo = (Airport) data.getSerializableExtra("airport_to");
			toButton.setText(airportTo.toString());
		}
		if (requestCode == REQUEST_PICK_LOCATION_FROM && resultCode == Activity.RESULT_OK) {
			addressFrom = (Location) data.getSerializableExtra("location_from");
			fromButton.setText(addressFrom.toString());
		}
		if (requestCode == REQUEST_PICK_LOCATION_TO && resultCode == Activity.RESULT_OK) {
			addressTo = (Location) data.getSerializableExtra("location_to");
			toButton.setText(addressTo.toString());
		}
	}
	
	/**
	 * Launches the picker for the pick-up side. Airport sides go to PickAirport. Address sides go
	 * to ExistingAddresses when a current user exists, otherwise to NewAddressLocation. Only the
	 * type ordinal and REQUEST_TYPE are sent here, whereas pickTo copies all incoming extras.
	 * Types not listed, such as GROUP_TRAVEL, start nothing.
	 */
	public void pickFrom(View v) {
		Intent intent;
		switch (reservationType) {
		case FROM_AIRPORT:
		case FROM_PRIVATE_JET_AIRPORT:
			intent = new Intent(mContext,PickAirport.class);
			intent.putExtra("reservation_type", reservationType.ordinal());
			intent.putExtra(REQUEST_TYPE,REQUEST_PICK_AIRPORT_FROM);
			startActivityForResult(intent, REQUEST_PICK_AIRPORT_FROM);
			break;
		case TO_AIRPORT:
		case POINT_TO_POINT:
		case ROUND_TRIP_POINT_TO_POINT:
		case BY_THE_HOUR:
		case TO_PRIVATE_JET_AIRPORT:
			if (User.getCurrentUser(mContext) != null) {
				intent = new Intent(mContext,ExistingAddresses.class);
			} else {
				intent = new Intent(mContext,NewAddressLocation.class);
			}
			intent.putExtra("reservation_type", reservationType.ordinal());
			intent.putExtra(REQUEST_TYPE,REQUEST_PICK_LOCATION_FROM);
			startActivityForResult(intent, REQUEST_PICK_LOCATION_FROM);
			break;
		// The round-trip return leg reverses direction. ROUND_TRIP_FROM_AIRPORT picks up at the
		// airport on the first leg, but on the return leg (round_trip_start=false) the pick-up
		// side is an address.
		case ROUND_TRIP_FROM_AIRPORT:
			if (getIntent().getBooleanExtra("round_trip_start", true)) {
				intent = new Intent(mContext,PickAirport.class);
				intent.putExtra("reservation_type", reservationType.ordinal());
				intent.putExtra(REQUEST_TYPE,REQUEST_PICK_AIRPORT_FROM);
				startActivityForResult(intent, REQUEST_PICK_AIRPORT_FROM);
			} else {
				if (User.getCurrentUser(mContext) != null) {
					intent = new Intent(mContext,ExistingAddresses.class);
				} else {
					intent = new Intent(mContext,NewAddressLocation.class);
				}
				intent.putExtra("reservation_type", reservationType.ordinal());
				intent.putExtra(REQUEST_TYPE,REQUEST_PICK_LOCATION_FROM);
				startActivityForResult(intent, REQUEST_PICK_LOCATION_FROM);
			}
			break;
		// Mirror of the case above: the first leg picks up at an address and the return leg at the
		// airport.
		case ROUND_TRIP_TO_AIRPORT:
			if (getIntent().getBooleanExtra("round_trip_start", true)) {
				if (User.getCurrentUser(mContext) != null) {
					intent = new Intent(mContext,ExistingAddresses.class);
				} else {
					intent = new Intent(mContext,NewAddressLocation.class);
				}
				intent.putExtra("reservation_type", reservationType.ordinal());
				intent.putExtra(REQUEST_TYPE,REQUEST_PICK_LOCATION_FROM);
				startActivityForResult(intent, REQUEST_PICK_LOCATION_FROM);
			} else {
				intent = new Intent(mContext,PickAirport.class);
				intent.putExtra("reservation_type", reservationType.ordinal());
				intent.putExtra(REQUEST_TYPE,REQUEST_PICK_AIRPORT_FROM);
				startActivityForResult(intent, REQUEST_PICK_AIRPORT_FROM);
			}
			break;
		}
		
	}
	
	/**
	 * Launches the picker for the drop-off side, using the same airport-or-address choice as
	 * pickFrom with the directions reversed. The incoming extras are copied first and REQUEST_TYPE
	 * is put after them, so any copied REQUEST_TYPE value is replaced by the drop-off code.
	 */
	public void pickTo(View v) {
		Intent intent;
		switch (reservationType) {
		case TO_AIRPORT:
		case TO_PRIVATE_JET_AIRPORT:
			intent = new Intent(mContext,PickAirport.class);
			intent.putExtras(getIntent());
			intent.putExtra(REQUEST_TYPE,REQUEST_PICK_AIRPORT_TO);
			startActivityForResult(intent, REQUEST_PICK_AIRPORT_TO);
			break;
		case FROM_AIRPORT:
		case POINT_TO_POINT:
		case ROUND_TRIP_POINT_TO_POINT:
		case BY_THE_HOUR:
		case FROM_PRIVATE_JET_AIRPORT:
			if (User.getCurrentUser(mContext) != null) {
				intent = new Intent(mContext,ExistingAddresses.class);
			} else {
				intent = new Intent(mContext,NewAddressLocation.class);
			}
			intent.putExtras(getIntent());
			intent.putExtra(REQUEST_TYPE,REQUEST_PICK_LOCATION_TO);
			startActivityForResult(intent, REQUEST_PICK_LOCATION_TO);
			break;
		case ROUND_TRIP_FROM_AIRPORT:
			if (getIntent().getBooleanExtra("round_trip_start", true)) {
				if (User.getCurrentUser(mContext) != null) {
					intent = new Intent(mContext,ExistingAddresses.class);
				} else {
					intent = new Intent(mContext,NewAddressLocation.class);
				}
				intent.putExtras(getIntent());
				intent.putExtra(REQUEST_TYPE,REQUEST_PICK_LOCATION_TO);
				startActivityForResult(intent, REQUEST_PICK_LOCATION_TO);
			} else {
				intent = new Intent(mContext,PickAirport.class);
				intent.putExtras(getIntent());
				intent.putExtra(REQUEST_TYPE,REQUEST_PICK_AIRPORT_TO);
				startActivityForResult(intent, REQUEST_PICK_AIRPORT_TO);
			}
			break;
		case ROUND_TRIP_TO_AIRPORT:
			if (getIntent().getBooleanExtra("round_trip_start", true)) {
				intent = new Intent(mContext,PickAirport.class);
				intent.putExtras(getIntent());
				intent.putExtra(REQUEST_TYPE,REQUEST_PICK_AIRPORT_TO);
				startActivityForResult(intent, REQUEST_PICK_AIRPORT_TO);
			} else {
				if (User.getCurrentUser(mContext) != null) {
					intent = new Intent(mContext,ExistingAddresses.class);
				} else {
					intent = new Intent(mContext,NewAddressLocation.class);
				}
				intent.putExtras(getIntent());
				intent.putExtra(REQUEST_TYPE,REQUEST_PICK_LOCATION_TO);
				startActivityForResult(intent, REQUEST_PICK_LOCATION_TO);
			}
			break;
		}
	}
	
	/**
	 * Validates the selections for the current type and leg, stops at the first missing one with a
	 * toast, then starts PickUpInfo with the incoming extras plus the chosen endpoints. One-way
	 * types use plain keys such as "location_from". Round trips prefix the keys with "start_" or
	 * "return_" by leg, so the two legs' keys stay distinct when the extras are copied forward.
	 * Types not listed, such as GROUP_TRAVEL, add no endpoints.
	 */
	public void next(View v) {
		Intent intent;
		intent = new Intent(mContext,PickUpInfo.class);
		intent.putExtras(getIntent());
		
		switch (reservationType) {
		case FROM_AIRPORT:
		case FROM_PRIVATE_JET_AIRPORT:
			if (airportFrom == null) {
				Toast.makeText(mContext, "Choose Airport before proceeding!", Toast.LENGTH_LONG).show();
				return;
			}
			if (addressTo == null) {
				Toast.makeText(mContext, "Choose Drop off Address before proceeding!", Toast.LENGTH_LONG).show();
				return;
			}
			intent.putExtra("location_to", addressTo);
			intent.putExtra("airport_from", airportFrom);
			break;
		case TO_AIRPORT:
		case TO_PRIVATE_JET_AIRPORT:
			if (addressFrom == null) {
				Toast.makeText(mContext, "Choose Pick up address before proceeding!", Toast.LENGTH_LONG).show();
				return;
			}
			if (airportTo == null) {
				Toast.makeText(mContext, "Choose Destination before proceeding!", Toast.LENGTH_LONG).show();
				return;
			}
			intent.putExtra("location_from", addressFrom);
			intent.putExtra("airport_to", airportTo);
			break;
		case POINT_TO_POINT:
		case BY_THE_HOUR:
			if (addressFrom == null) {
				Toast.makeText(mContext, "Choose Pick up address before proceeding!", Toast.LENGTH_LONG).show();
				return;
			}
			if (addressTo == null) {
				Toast.makeText(mContext, "Choose Drop off Address before proceeding!", Toast.LENGTH_LONG).show();
				return;
			}
			intent.putExtra("location_from", addressFrom);
			intent.putExtra("location_to", addressTo);
			break;
		// Example: on the first leg ROUND_TRIP_FROM_AIRPORT needs airportFrom and then addressTo,
		// and stores them as "start_airport_from" and "start_location_to". The return leg needs
		// addressFrom and then airportTo.
		case ROUND_TRIP_FROM_AIRPORT:
			if (getIntent().getBooleanExtra("round_trip_start", true)) {
				if (airportFrom == null) {
					Toast.makeText(mContext, "Choose Airport before proceeding!", Toast.LENGTH_LONG).show();
					return;
				}
				if (addressTo == null) {
					Toast.makeText(mContext, "Choose Drop off Address before proceeding!", Toast.LENGTH_LONG).show();
					return;
				}
				intent.putExtra("start_airport_from", airportFrom);
				intent.putExtra("start_location_to", addressTo);
			} else {
				if (addressFrom == null) {
					Toast.makeText(mContext, "Choose Pick up address before proceeding!", Toast.LENGTH_LONG).show();
					return;
				}
				if (airportTo == null) {
					Toast.makeText(mContext, "Choose Destination before proceeding!", Toast.LENGTH_LONG).show();
					return;
				}
				intent.putExtra("return_airport_to", airportTo);
				intent.putExtra("return_location_from", addressFrom);
			}
			break;
		case ROUND_TRIP_TO_AIRPORT:
			if (getIntent().getBooleanExtra("round_trip_start", true)) {
				if (addressFrom == null) {
					Toast.makeText(mContext, "Choose Pick up address before proceeding!", Toast.LENGTH_LONG).show();
					return;
				}
				if (airportTo == null) {
					Toast.makeText(mContext, "Choose Destination before proceeding!", Toast.LENGTH_LONG).show();
					return;
				}
				intent.putExtra("start_airport_to", airportTo);
				intent.putExtra("start_location_from", addressFrom);
			} else {
				if (airportFrom == null) {
					Toast.makeText(mContext, "Choose Airport before proceeding!", Toast.LENGTH_LONG).show();
					return;
				}
				if (addressTo == null) {
					Toast.makeText(mContext, "Choose Drop off Address before proceeding!", Toast.LENGTH_LONG).show();
					return;
				}
				intent.putExtra("return_airport_from", airportFrom);
				intent.putExtra("return_location_to", addressTo);
			}
			break;
		// Both legs need the same two addresses; only the key prefix differs.
		case ROUND_TRIP_POINT_TO_POINT:
			if (getIntent().getBooleanExtra("round_trip_start", true)) {
				if (addressFrom == null) {
					Toast.makeText(mContext, "Choose Pick up address before proceeding!", Toast.LENGTH_LONG).show();
					return;
				}
				if (addressTo == null) {
					Toast.makeText(mContext, "Choose Drop off Address before proceeding!", Toast.LENGTH_LONG).show();
					return;
				}
				intent.putExtra("start_location_from", addressFrom);
				intent.putExtra("start_location_to", addressTo);
			} else {
				if (addressFrom == null) {
					Toast.makeText(mContext, "Choose Pick up address before proceeding!", Toast.LENGTH_LONG).show();
					return;
				}
				if (addressTo == null) {
					Toast.makeText(mContext, "Choose Drop off Address before proceeding!", Toast.LENGTH_LONG).show();
					return;
				}
				intent.putExtra("return_location_from", addressFrom);
				intent.putExtra("return_location_to", addressTo);
			}
			break;
		}
		
		// This is evaluated when next is pressed, so it reflects the current user at that moment
		// rather than at onCreate.
		intent.putExtra(USER_REGISTERED, User.getCurrentUser(mContext) != null);
		
		startActivity(intent);
		
	}
	
}
