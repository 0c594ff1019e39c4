/*
 * Shows the user's past and upcoming reservations in two stacked lists. onCreate installs a custom
 * action bar and finds both list containers. It then starts two independent GET tasks, one per
 * list. Each task parses its response into Reservation objects and appends one ReservationItemView
 * per reservation to its own container. Both tasks toggle the shared loading indicator.
 */
package com.eldelio.limopedia;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.base.LimopediaBaseAsyncTask;
import com.eldelio.limopedia.objects.Reservation;
import com.eldelio.limopedia.ui.ReservationItemView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReservations extends LimopediaBaseActivity {

	GetPastReservationAsyncTask getPastReservationAsyncTask;
	GetUpcomingReservationAsyncTask getUpcomingReservationAsyncTask;

	LinearLayout upcomingList;
	LinearLayout pastList;
	
	ArrayList<Reservation> pastReservations;
	ArrayList<Reservation> upcomingReservations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar.setCustomView(R.layout.action_bar_activity_my_reservations);
		// The progress bar lives inside the custom action bar view, so it can only be looked up
		// after setCustomView.
		actionBarPB = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progressBar);
		setContentView(R.layout.activity_my_reservations);
		
		upcomingList = (LinearLayout) findViewById(R.id.upcoming_reservations_list);
		pastList = (LinearLayout) findViewById(R.id.past_reservations_list);
		
		// The tasks start only after both containers are found, because their success callbacks
		// add rows to them.
		getPastReservationAsyncTask = new GetPastReservationAsyncTask(mContext);
		getPastReservationAsyncTask.execute();
		
		getUpcomingReservationAsyncTask = new GetUpcomingReservationAsyncTask(mContext);
		getUpcomingReservationAsyncTask.execute();
	}

	private class GetPastReservationAsyncTask extends LimopediaBaseAsyncTask {

		public GetPastReservationAsyncTask(Context con) {
			super(con, null, true, RequestType.GET);
			requestURL = "/reservations/old";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}

		@Override
		public void onPostExecuteGeneral(String result) {
			super.onPostExecuteGeneral(result);
			hideLoading();
		}

		@Override
		public void onPostExecuteSuccessUI(String result) {
			super.onPostExecuteSuccessUI(result);
			try {
				// Rows are appended, not replaced. A JSON parse error is logged and leaves the
				// list as it was.
				pastReservations = Reservation.getListOfReservations(new JSONObject(result));
				for(Reservation reservation : pastReservations) {
					ReservationItemView reservationItemView = new ReservationItemView(mContext, 0);
					reservationItemView.bindData(reservation);
					pastList.addView(reservationItemView);
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPostExecuteFailUI(String result) {
			
		}
	}
	
	private class GetUpcomingReservationAsyncTask extends LimopediaBaseAsyncTask {

		public GetUpcomingReservationAsyncTask(Context con) {
			super(con, null, true, RequestType.GET);
			requestURL = "/reservations";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}

		@Override
		public void onPostExecuteGeneral(String result) {
			super.onPostExecuteGeneral(result);
			hideLoading();
		}

		@Override
		public void onPostExecuteSuccessUI(String result) {
			super.onPostExecuteSuccessUI(result);
			try {
				// Same flow as the past list, filling the upcoming container from /reservations.
				upcomingReservations = Reservation.getListOfReservations(new JSONObject(result));
				for(Reservation reservation : upcomingReservations) {
					ReservationItemView reservationItemView = new ReservationItemView(mContext, 0);
					reservationItemView.bindData(reservation);
					upcomingList.addView(reservationItemView);
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPostExecuteFailUI(String result) {
			
		}
	}
}
