/*
 * Rating screen for one saved reservation. The star rating and comment are PATCHed to
 * /reservations/{id}/rate, and the saved copy is deleted and the screen closed once the server
 * accepts the rating or rejects it with a parsable 422.
 */
package com.eldelio.limopedia;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.base.LimopediaBaseAsyncTask;
import com.eldelio.limopedia.objects.Reservation;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RateReservation extends LimopediaBaseActivity{

	RatingBar ratingBar;
	TextView ratingValue;
	EditText ratingComment;
	
	RateExperienceTask rateExperienceTask;
	Reservation reservation = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar.setCustomView(R.layout.action_bar_activity_rate_reservation);
		setContentView(R.layout.activity_rate_reservation);
		
		ratingBar = (RatingBar)findViewById(R.id.rating_bar);
		ratingValue = (TextView) findViewById(R.id.rating_value);
		ratingComment = (EditText) findViewById(R.id.rating_comment_et);
		
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar arg0, float rating, boolean arg2) {
				// Rounds to at most two decimals with US symbols, so the decimal point is always
				// '.' and Float.valueOf can parse it on any device locale; 3.5 shows as "3.5",
				// while 4 formats as "4" and then shows as "4.0".
				DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
				ratingValue.setText(Float.valueOf(twoDForm.format(rating)).toString());
			}
		});
		
		
		// Must be present: the rating task's constructor reads its id to build the URL.
		reservation = (Reservation) getIntent().getSerializableExtra("reservation");
	}
	
	public void submitRating(View v){
		rateExperienceTask = new RateExperienceTask(mContext);
		rateExperienceTask.execute();
	}
	
	private class RateExperienceTask extends LimopediaBaseAsyncTask{

		ProgressDialog dialog;
		
		public RateExperienceTask(Context con) {
			super(con, null, false, RequestType.PATCH);
			requestURL = "/reservations/" + reservation.getId() + "/rate";
		}
		
		@Override
		public String onStatusUnprocessableEntity() {
			String errorMessage = "";
			try {
				JSONObject errorObject = new JSONObject(responseString);
				Reservation.deleteReservation(mContext, reservation);
				RateReservation.this.finish();
				
				errorMessage = errorObject.getString("message");				
			} catch (JSONException e) {
				e.printStackTrace();
				errorMessage = super.onStatusUnprocessableEntity(); 
			}
			return errorMessage;
		}
		
		@Override
		protected void doInBackgroundPreExecute() {
			try {
				// Request body shape: {"reservation": {"rating": <float>, "rating_comment":
				// <text>}}, handed to the base task through extras.
				JSONObject body = new JSONObject();
				JSONObject rating = new JSONObject();
				
				rating.put("rating", ratingBar.getRating());
				rating.put("rating_comment", ratingComment.getText().toString());
				
				body.put("reservation", rating);
				
				extras = body;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(mContext, "", "Submitting Rating", true);
		}

		@Override
		public void onPostExecuteGeneral(String result) {
			super.onPostExecuteGeneral(result);
			dialog.dismiss();
		}

		@Override
		public void onPostExecuteSuccessUI(String result) {
			super.onPostExecuteSuccessUI(result);
			Reservation.deleteReservation(mContext, reservation);
			RateReservation.this.finish();
		}
		
		
	}

}
