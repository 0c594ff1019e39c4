package com.eldelio.limopedia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.fragments.MonthYearPickerFragment;
import com.eldelio.limopedia.objects.CreditCard;
import com.eldelio.limopedia.objects.Reservation;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card entry form. Request 10 edits the "credit_card" extra and 11 adds a card to the saved ones;
 * 21 returns the card to the overview that asked; any other request carries the booking on to the
 * overview with the card. The card travels under the CreditCard JSON keys, which are also the
 * names of the payment_* extras.
 */
public class PaymentDetails extends LimopediaBaseActivity implements
		MonthYearPickerFragment.MonthYearPickerCallBack {

	// Field IDS[i] shows the value stored under KEYS[i]
	static final String[] KEYS = { CreditCard.PAYMENT_CARD_NUMBER, CreditCard.PAYMENT_CARD_TYPE,
			CreditCard.PAYMENT_EXPIRATION_DATE, CreditCard.PAYMENT_FIRST_NAME,
			CreditCard.PAYMENT_LAST_NAME, CreditCard.PAYMENT_ADDRESS, CreditCard.PAYMENT_CITY,
			CreditCard.PAYMENT_STATE, CreditCard.PAYMENT_ZIP_CODE };
	/**
	 * IDS must have the same length and order as KEYS, because both are indexed by the same i when
	 * filling and reading the form.
	 */
	static final int[] IDS = { R.id.payment_details_card_number_et,
			R.id.payment_details_card_type_et, R.id.payment_details_expiration_date,
			R.id.payment_details_first_name_et, R.id.payment_details_last_name_et,
			R.id.payment_details_address_et, R.id.payment_details_city_et,
			R.id.payment_details_state_et, R.id.payment_details_zip_code_et };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setCustomView(R.layout.action_bar_activity_saved_credit_cards);
		setContentView(R.layout.activity_payment_details);

		// A card picked for editing or for a booking fills the form.
		if (getIntent().hasExtra(CreditCard.CREDIT_CARD)) {
			JSONObject card = CreditCard.creditCardToJSON((CreditCard) getIntent()
					.getSerializableExtra(CreditCard.CREDIT_CARD));
			// optString gives "" for a key the card lacks, so missing values clear their field
			// instead of leaving old text.
			for (int i = 0; i < KEYS.length; i++)
				((TextView) findViewById(IDS[i])).setText(card.optString(KEYS[i]));
		}
	}

	public void selectExpirationDate(View v) {
		// Shows a new picker only while MonthYearPickerFragment.flag is false.
		if (!MonthYearPickerFragment.flag)
			new MonthYearPickerFragment(mContext, this).show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * month is zero-based, so 1 is added and padded: month 8 is shown as "09".
	 */
	@Override
	public void onDateSet(int year, int month) {
		((TextView) findViewById(R.id.payment_details_expiration_date)).setText(String.format(
				"%02d/%d", month + 1, year));
	}

	public void next(View v) {
		JSONObject card = new JSONObject();
		try {
			for (int i = 0; i < KEYS.length; i++)
				card.put(KEYS[i], ((TextView) findViewById(IDS[i])).getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only the card number is required; every other field may be empty.
		if (card.optString(CreditCard.PAYMENT_CARD_NUMBER).length() == 0) {
			Toast.makeText(mContext, "Card number can't be blank!", Toast.LENGTH_LONG).show();
			return;
		}

		// With no request type this is -1, which takes the booking path below.
		int requestType = getIntent().getIntExtra(SavedCreditCards.REQUEST_TYPE, -1);
		if (requestType == 10) {
			CreditCard.editCreditCard(mContext, (CreditCard) getIntent().getSerializableExtra(
					CreditCard.CREDIT_CARD), card);
			setResult(RESULT_OK);
			finish();
		} else if (requestType == 11) {
			CreditCard.addCreditCard(mContext, card);
			setResult(RESULT_OK);
			finish();
		} else {
			Intent intent = new Intent();
			// The booking extras are copied first so that the card values put next replace any
			// payment_* extras of the same name.
			intent.putExtras(getIntent());
			Iterator<String> cardKeys = card.keys();
			while (cardKeys.hasNext()) {
				String key = cardKeys.next();
				intent.putExtra(key, card.optString(key));
			}
			// Request 21 leaves here, after the extras are built, so the overview that asked gets
			// the booking and the card together.
			if (requestType == 21) {
				setResult(RESULT_OK, intent);
				finish();
				return;
			}
			// Same choice of overview as PassengersInfo
			switch (Reservation.ReservationType.values()[getIntent().getIntExtra(
					"reservation_type", 0)]) {
			// reservation_type is an enum ordinal; a missing extra means 0, FROM_AIRPORT, which
			// opens Overview.
			case ROUND_TRIP_FROM_AIRPORT:
			case ROUND_TRIP_POINT_TO_POINT:
			case ROUND_TRIP_TO_AIRPORT:
				intent.setClass(mContext, RoundTripOverview.class);
				break;
			default:
				intent.setClass(mContext, Overview.class);
				break;
			}
			// This activity is not finished, so back returns to the form.
			startActivity(intent);
		}
	}
}
