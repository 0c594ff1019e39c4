/*
 * Receives a reservation to be rated and saves it through Reservation.addReservation, where
 * QuickReservation's resume check finds it. It then re-sends the intent's extras as an in-app
 * "rate" broadcast.
 */
package com.eldelio.limopedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.eldelio.limopedia.objects.Reservation;

public class RateReceiver extends BroadcastReceiver {

	
	Reservation reservation;

	@Override
	public void onReceive(Context context, Intent intent) {

		reservation = (Reservation) intent
				.getSerializableExtra("reservation");


		// Null and id -1 are ignored, the same test QuickReservation.onResume applies before
		// opening the rating screen.
		if (reservation != null && reservation.getId()!=-1) {
			Crashlytics.log("RATE RECEIVER, RESERVATION !NULL, reservation id: " + reservation.getId());
			
			Reservation.addReservation(context, Reservation.reservationToJSON(reservation));		
			
			// Rebroadcast the received extras under the "rate" action
			Intent rateIntent = new Intent();
			rateIntent.putExtras(intent);
			rateIntent.setAction("rate");
			// The local broadcast manager keeps the re-broadcast inside this app.
			rateIntent.setPackage(context.getPackageName());
			LocalBroadcastManager.getInstance(context).sendBroadcast(rateIntent);
		}
	}
}
