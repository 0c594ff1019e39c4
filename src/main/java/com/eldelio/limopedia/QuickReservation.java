/*
 * Home screen for booking a ride. Each reservation button starts a booking screen and passes the
 * chosen ReservationType as its ordinal under "reservation_type". The round-trip and private-jet
 * buttons first open a full-screen options dialog. On creation the activity sizes the central call
 * button, lays an empty LinearLayout over the content and, for a signed-in user, fetches locations
 * in the background. Once the window has focus it puts a RadialMenuWidget in that overlay, and the
 * on...Touched methods pass touch events on to the matching buttons beneath.
 */
package com.eldelio.limopedia;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.base.LimopediaBaseAsyncTask;
import com.eldelio.limopedia.objects.Location;
import com.eldelio.limopedia.objects.Reservation;
import com.eldelio.limopedia.objects.Reservation.ReservationType;
import com.eldelio.limopedia.objects.User;
import com.eldelio.limopedia.ui.RadialMenuWidget;
import com.eldelio.limopedia.utils.UIUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickReservation extends LimopediaBaseActivity {
	/**
	 * Boolean extra key that each round-trip option sets to true on its FromToAirport intent; the
	 * one-way airport and point-to-point handlers never set it.
	 */
	public final static String ROUND_TRIP_START = "round_trip_start";
	
	View fromAirport, p2p, groupTravel, toAirport;
	ImageButton settings;
	GetLocationsAsyncTask getLocationsAsyncTask;

	/**
	 * Null until the first window-focus change creates it; that null check stops later focus
	 * changes from adding a second menu.
	 */
	private RadialMenuWidget pieMenu;
	/**
	 * Full-window overlay that holds the radial menu on top of the reservation layout.
	 */
	private LinearLayout ll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom action bar view must be set before the progress bar and settings button are
		// looked up in it below.
		actionBar.setCustomView(R.layout.action_bar_activity_reservation);
		setContentView(R.layout.activity_reservation);
		setCallButtonSize();
		
		actionBarPB = (ProgressBar) getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_progressBar);

		settings = (ImageButton) getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_activity_reservation_settings);
		
		settings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, Settings.class);
				startActivity(intent);
			}
		});

		ll = new LinearLayout(this);
		LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Added with addContentView rather than set, so it stacks above activity_reservation and
		// fills the window; its height later fixes the menu's vertical center.
		addContentView(ll, ll_params);		

		// Locations are fetched only for a signed-in user; without one no task is created and
		// getLocationsAsyncTask stays null.
		if (User.getCurrentUser(mContext) != null) {
			getLocationsAsyncTask = new GetLocationsAsyncTask(mContext);
			getLocationsAsyncTask.execute();
		}
	}

	/**
	 * Makes the center call button square with sides of screen height / 3.4, truncated to whole
	 * pixels: a 1920 px tall screen gives (int) 564.7 = 564 px. The cast to
	 * RelativeLayout.LayoutParams requires btn_center's parent to be a RelativeLayout.
	 */
	private void setCallButtonSize() {
        View callButton = findViewById(R.id.btn_center);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) callButton.getLayoutParams();
        params.width = params.height = (int) (UIUtils.getScreenHeight(this) / 3.4);
        callButton.setLayoutParams(params);
    }
	
	/**
	 * Before the base resume runs, scans the saved reservations in list order and launches
	 * RateReservation for the first one that is non-null with an id other than -1; the break
	 * limits this to one rating screen per resume. RateReservation deletes the saved entry once a
	 * rating is accepted or rejected, so a later resume moves on to the next entry.
	 */
	@Override
	protected void onResume() {
		Reservation reservation = null;
		
		//check if there are any reservations to be rated
		if(!Reservation.getSavedReservations(mContext).isEmpty()) {			
			Intent intent = new Intent(mContext, RateReservation.class);
			
			ArrayList<Reservation> savedReservations = Reservation.getSavedReservations(mContext);
			
			for(Reservation res : savedReservations) {				
				reservation = res;
				if(reservation != null && reservation.getId() != -1) {
					Crashlytics.log("QUICK RESERVATION: reservation!=null, reservation id=" + reservation.getId());
					intent.putExtra("reservation", reservation);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					break;
				}
			}
		}
		
		super.onResume();
	}

	/**
	 * Every booking handler passes the enum's ordinal rather than the constant, so the receiving
	 * screen must decode it against the same ReservationType order; reordering the enum changes
	 * what each number means.
	 */
	public void byTheHour(View v) {
		Intent intent = new Intent(mContext, FromToAirport.class);
		intent.putExtra("reservation_type",
				ReservationType.BY_THE_HOUR.ordinal());
		startActivity(intent);
	}

	public void call(View v) {
		// ACTION_DIAL only opens the dialer with the company number filled in; the user still
		// places the call.
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:"
				+ getString(R.string.app_company_phone)));
		mContext.startActivity(callIntent);
	}

	public void toAirport(View v) {
		Intent intent = new Intent(mContext, FromToAirport.class);
		intent.putExtra("reservation_type",
				ReservationType.TO_AIRPORT.ordinal());
		startActivity(intent);
	}

	Dialog roundTrip;

	/**
	 * Builds a new options dialog on every tap and stores it in roundTrip. Each option's listener
	 * dismisses it after starting FromToAirport with its round-trip type and ROUND_TRIP_START;
	 * cancel only dismisses.
	 */
	public void roundTrip(View v) {
		roundTrip = new Dialog(mContext);
		// The window feature has to be requested before setContentView, or the framework throws.
		roundTrip.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		roundTrip.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		roundTrip.setContentView(R.layout.round_trip_options);

		    		
		TextView from = (TextView) roundTrip
				.findViewById(R.id.round_trip_from_airport_button);
		from.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, FromToAirport.class);
				intent.putExtra("reservation_type",
						ReservationType.ROUND_TRIP_FROM_AIRPORT.ordinal());
				
				intent.putExtra(ROUND_TRIP_START, true);
				
				startActivity(intent);
				roundTrip.dismiss();
			}
		});

		TextView to = (TextView) roundTrip
				.findViewById(R.id.round_trip_to_airport_button);
		to.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, FromToAirport.class);
				intent.putExtra("reservation_type",
						ReservationType.ROUND_TRIP_TO_AIRPORT.ordinal());
				intent.putExtra(ROUND_TRIP_START, true);
				startActivity(intent);
				roundTrip.dismiss();
			}
		});

		TextView p2p = (TextView) roundTrip
				.findViewById(R.id.round_trip_point_to_point_button);
		p2p.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, FromToAirport.class);
				intent.putExtra("reservation_type",
						ReservationType.ROUND_TRIP_POINT_TO_POINT.ordinal());
				intent.putExtra(ROUND_TRIP_START, true);
				startActivity(intent);
				roundTrip.dismiss();
			}
		});
		
		    		
		TextView cancel = (TextView) roundTrip
				.findViewById(R.id.cancel_button);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				roundTrip.dismiss();				
			}
		});
		
		//Make dialog background transparent
		roundTrip.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	
		
		roundTrip.show();

	}

	public void fromAirport(View v) {
		Intent intent = new Intent(mContext, FromToAirport.class);
		intent.putExtra("reservation_type",
				ReservationType.FROM_AIRPORT.ordinal());
		startActivity(intent);
	}

	public void p2p(View v) {
		Intent intent = new Intent(mContext, FromToAirport.class);
		intent.putExtra("reservation_type",
				ReservationType.POINT_TO_POINT.ordinal());
		startActivity(intent);
	}

	/**
	 * History needs a signed-in user; without one only a toast appears and MyReservations is not
	 * opened.
	 */
	public void showHistory(View v) {
		if (User.getCurrentUser(mContext) == null) {
			Toast.makeText(this, "You are not signed in!!!", Toast.LENGTH_SHORT)
					.show();
		} else {
			Intent intent = new Intent(mContext, MyReservations.class);
			startActivity(intent);
		}
	}

	public void groupTravel(View v) {
		Intent intent = new Intent(mContext, GroupTravel.class);
		intent.putExtra("reservation_type",
				ReservationType.GROUP_TRAVEL.ordinal());
		startActivity(intent);
	}

	public void flatRates(View v) {
		Intent intent = new Intent(mContext, FlatRates.class);
		startActivity(intent);
	}

	Dialog privateJet;

	/**
	 * Same dialog pattern as roundTrip, kept in privateJet. The from option opens PickAirport. The
	 * to option opens ExistingAddresses for a signed-in user and NewAddressLocation otherwise,
	 * both with TO_PRIVATE_JET_AIRPORT.
	 */
	public void privateJet(View v) {
		privateJet = new Dialog(mContext);
		privateJet.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		privateJet.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		privateJet.setContentView(R.layout.private_jet_options);

		

		TextView from = (TextView) privateJet
				.findViewById(R.id.from_private_jet_button);
		from.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// INTENT FROM AIRPORT
				Intent intent = new Intent(mContext, PickAirport.class);
				intent.putExtra("reservation_type",
						ReservationType.FROM_PRIVATE_JET_AIRPORT.ordinal());
				// Each private-jet direction sends a different request_type (pick airport from
				// here, pick location from below) to its target screen.
				intent.putExtra("request_type", FromToAirport.REQUEST_PICK_AIRPORT_FROM);
				startActivity(intent);
				privateJet.dismiss();
			}
		});

		TextView to = (TextView) privateJet
				.findViewById(R.id.to_private_jet_button);
		to.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// INTENT TO AIRPORT
				if (User.getCurrentUser(mContext) != null) {
					Intent intent = new Intent(mContext,
							ExistingAddresses.class);
					intent.putExtra("request_type", FromToAirport.REQUEST_PICK_LOCATION_FROM);
					intent.putExtra("reservation_type",
							ReservationType.TO_PRIVATE_JET_AIRPORT.ordinal());
					startActivity(intent);
				} else {
					Intent intent = new Intent(mContext,
							NewAddressLocation.class);
					intent.putExtra("request_type", FromToAirport.REQUEST_PICK_LOCATION_FROM);
					intent.putExtra("reservation_type",
							ReservationType.TO_PRIVATE_JET_AIRPORT.ordinal());
					startActivity(intent);
				}
				privateJet.dismiss();
			}
		});
		    		
		TextView cancel = (TextView) privateJet
				.findViewById(R.id.cancel_button);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				privateJet.dismiss();				
			}
		});
		
		//Make dialog background transparent
		privateJet.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	
		
		
		privateJet.show();
	}

	public void fromPrivateJet(View v) {

	}

	public void toPrivateJet(View v) {

	}

	/**
	 * Sends GET /locations and stores the response's "locations" array through
	 * Location.addLocations. A body that is not valid JSON or lacks that array only prints the
	 * stack trace; the base onStatusOK result is returned either way.
	 */
	private class GetLocationsAsyncTask extends LimopediaBaseAsyncTask {

		public GetLocationsAsyncTask(Context con) {
			super(con, null, true, RequestType.GET);
			requestURL = "/locations";
		}

		@Override
		public String onStatusOK() {
			try {
				JSONObject locationsObject = new JSONObject(responseString);
				Location.addLocations(mContext,
						locationsObject.getJSONArray("locations"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return super.onStatusOK();
		}
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Layout has run by the time the window gains focus, so ll.getHeight() is real here, while
		// in onCreate it would still be 0. Example: a 1080 px wide screen with a 1700 px tall
		// overlay centers the menu at (540, 850).
		if(pieMenu == null){
			int xScreenSize = getResources().getDisplayMetrics().widthPixels;
			int xCenter = xScreenSize/2; // x-screen size / 2
			
			pieMenu = new RadialMenuWidget(this);
			pieMenu.setCenterLocation(xCenter, ll.getHeight()/2);
	        
			ll.addView(pieMenu);
		}
	}
	
	/**
	 * Each on...Touched method passes only ACTION_DOWN and ACTION_UP to the matching button's
	 * onTouchEvent, so the button shows as pressed and runs its click on release; moves and other
	 * actions are dropped.
	 */
	public void onCenterTouched(MotionEvent e){
		if(e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP){
			findViewById(R.id.btn_center).onTouchEvent(e);
		}
	}

	public void onPrivateJetTouched(MotionEvent e){
		if(e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP){
			findViewById(R.id.btn_private_jet).onTouchEvent(e);
		}
	}

	public void onGroupTravelTouched(MotionEvent e){
		if(e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP){
			findViewById(R.id.btn_group_travel).onTouchEvent(e);
		}
	}
	
	public void onPointToPointTouched(MotionEvent e){
		if(e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP){
			findViewById(R.id.btn_p2p).onTouchEvent(e);
		}
	}
	
	public void onToAirportTouched(MotionEvent e){
		if(e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP){
			findViewById(R.id.btn_to_airport).onTouchEvent(e);
		}
	}

	public void onFromAirportTouched(MotionEvent e){
		if(e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP){
			findViewById(R.id.btn_from_airport).onTouchEvent(e);
		}
	}

	public void onByHourTouched(MotionEvent e){
		if(e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP){
			findViewById(R.id.btn_by_hour).onTouchEvent(e);
		}
	}
	
}
