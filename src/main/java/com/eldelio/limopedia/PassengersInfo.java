/*
 * Collects the passenger's contact details for a reservation. The form is prefilled from the
 * stored current user when one exists. next checks that every field except special instructions is
 * non-empty. It then forwards all extras the screen was started with, plus the entered values, to
 * the overview screen that matches the reservation type. Extras gathered on earlier screens travel
 * along unchanged this way.
 */
package com.eldelio.limopedia;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.objects.Reservation;
import com.eldelio.limopedia.objects.User;

import java.util.Set;

public class PassengersInfo extends LimopediaBaseActivity {

	/**
	 * Decoded from the ordinal in the "reservation_type" extra. It decides which overview screen
	 * next opens.
	 */
	Reservation.ReservationType reservationType;

	int numberOfPassengers = 0;
	int numberOfBags = 0;

	private final static String UNSPECIFIED = "Unspecified";

	EditText firstNameET;
	EditText lastNameET;
	EditText emailET;
	EditText phoneET;
	EditText addressET;
	EditText cityET;
	EditText countryET;
	EditText zipCodeET;
	EditText specialInstructionET;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setCustomView(R.layout.action_bar_activity_passengers_info);
		actionBarPB = (ProgressBar) getSupportActionBar().getCustomView().findViewById(
				R.id.action_bar_progressBar);

		setContentView(R.layout.activity_passengers_info);
		// A missing extra defaults to ordinal 0, the first constant. A value outside the enum's
		// range throws ArrayIndexOutOfBoundsException.
		reservationType = Reservation.ReservationType.values()[getIntent().getIntExtra(
				"reservation_type", 0)];
		initView();

		// Logs each incoming extra at verbose level as key, value and runtime class, for example
		// "reservation_type 2 (java.lang.Integer)".
		Set<String> keys = getIntent().getExtras().keySet();
		for (String key : keys) {
			Object value = getIntent().getExtras().get(key);
			Log.v(TAG,
					String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
		}

	}

	private void initView() {

		firstNameET = (EditText) findViewById(R.id.passengers_info_first_name_et);
		lastNameET = (EditText) findViewById(R.id.passengers_info_last_name_et);
		emailET = (EditText) findViewById(R.id.passengers_info_email_et);
		phoneET = (EditText) findViewById(R.id.passengers_info_phone_et);
		addressET = (EditText) findViewById(R.id.passengers_info_address_et);
		cityET = (EditText) findViewById(R.id.passengers_info_city_et);
		countryET = (EditText) findViewById(R.id.passengers_info_country_et);
		zipCodeET = (EditText) findViewById(R.id.passengers_info_zip_code_et);
		specialInstructionET = (EditText) findViewById(R.id.passengers_info_special_instructions_et);

		// With no stored user the fields stay empty. Special instructions are never prefilled.
		User user = User.getCurrentUser(mContext);

		if (user != null) {
			firstNameET.setText(user.getFirst_name());
			lastNameET.setText(user.getLast_name());
			emailET.setText(user.getEmail());
			phoneET.setText(user.getMobileNumber());
			addressET.setText(user.getAddress());
			cityET.setText(user.getCity());
			countryET.setText(user.getCountry());
			zipCodeET.setText(user.getZipCode());
		}
	}

	/**
	 * Fields are checked in a fixed order, and only the first blank one is reported. Text made
	 * only of spaces counts as filled. Special instructions may be left empty.
	 */
	public void next(View v) {

		if (firstNameET.getText().toString().length() == 0) {
			Toast.makeText(mContext, "First name can't be blank!", Toast.LENGTH_LONG).show();
		} else if (lastNameET.getText().toString().length() == 0) {
			Toast.makeText(mContext, "Last name can't be blank!", Toast.LENGTH_LONG).show();
		} else if (emailET.getText().toString().length() == 0) {
			Toast.makeText(mContext, "Email can't be blank!", Toast.LENGTH_LONG).show();
		} else if (phoneET.getText().toString().length() == 0) {
			Toast.makeText(mContext, "Phone can't be blank!", Toast.LENGTH_LONG).show();
		} else if (addressET.getText().toString().length() == 0) {
			Toast.makeText(mContext, "Address can't be blank!", Toast.LENGTH_LONG).show();
		} else if (cityET.getText().toString().length() == 0) {
			Toast.makeText(mContext, "City can't be blank!", Toast.LENGTH_LONG).show();
		} else if (countryET.getText().toString().length() == 0) {
			Toast.makeText(mContext, "Country can't be blank!", Toast.LENGTH_LONG).show();
		} else if (zipCodeET.getText().toString().length() == 0) {
			Toast.makeText(mContext, "Zip code can't be blank!", Toast.LENGTH_LONG).show();
		} else {
			gotoOverview();
		}

	}

	private void gotoPaymentDetails() {
		Intent intent = new Intent(mContext, PaymentDetails.class);
		intent.putExtras(getIntent());
		intent.putExtra("personal_info_first_name", firstNameET.getText().toString());
		intent.putExtra("personal_info_last_name", lastNameET.getText().toString());
		intent.putExtra("personal_info_email", emailET.getText().toString());
		intent.putExtra("personal_info_address", addressET.getText().toString());
		intent.putExtra("personal_info_phone", phoneET.getText().toString());
		intent.putExtra("personal_info_zip_code", zipCodeET.getText().toString());
		intent.putExtra("personal_info_city", cityET.getText().toString());
		intent.putExtra("personal_info_country", countryET.getText().toString());
		intent.putExtra("special_instructions", specialInstructionET.getText().toString());
		startActivity(intent);
	}

	private void gotoSavedCreditCards() {
		Intent intent = new Intent(mContext, SavedCreditCards.class);
		intent.putExtras(getIntent());
		intent.putExtra("request_type", SavedCreditCards.REQUEST_PICK_CREDIT_CARD_TO_USE_FROM_PASSENGERS_INFO);
		intent.putExtra("personal_info_first_name", firstNameET.getText().toString());
		intent.putExtra("personal_info_last_name", lastNameET.getText().toString());
		intent.putExtra("personal_info_email", emailET.getText().toString());
		intent.putExtra("personal_info_address", addressET.getText().toString());
		intent.putExtra("personal_info_phone", phoneET.getText().toString());
		intent.putExtra("personal_info_zip_code", zipCodeET.getText().toString());
		intent.putExtra("personal_info_city", cityET.getText().toString());
		intent.putExtra("personal_info_country", countryET.getText().toString());
		intent.putExtra("special_instructions", specialInstructionET.getText().toString());
		startActivity(intent);
	}
	
	private void gotoOverview() {
		Intent intent;
		// All three round-trip types share RoundTripOverview. Every other type goes to Overview.
		switch (reservationType) {
		case ROUND_TRIP_FROM_AIRPORT:
		case ROUND_TRIP_POINT_TO_POINT:
		case ROUND_TRIP_TO_AIRPORT:
			intent = new Intent(mContext, RoundTripOverview.class);
			break;
		default:
			intent = new Intent(mContext, Overview.class);
			break;
		}
		
		// Incoming extras are copied first, so the entered values below replace any extras with
		// the same keys. These keys are how the next screen reads the passenger details.
		intent.putExtras(getIntent());
		intent.putExtra("personal_info_first_name", firstNameET.getText().toString());
		intent.putExtra("personal_info_last_name", lastNameET.getText().toString());
		intent.putExtra("personal_info_email", emailET.getText().toString());
		intent.putExtra("personal_info_address", addressET.getText().toString());
		intent.putExtra("personal_info_phone", phoneET.getText().toString());
		intent.putExtra("personal_info_zip_code", zipCodeET.getText().toString());
		intent.putExtra("personal_info_city", cityET.getText().toString());
		intent.putExtra("personal_info_country", countryET.getText().toString());
		intent.putExtra("special_instructions", specialInstructionET.getText().toString());
		startActivity(intent);
	}

}
