// Stand-in for Google Play services' LocationClient: connects at once (reported later on the main
// thread, as the real client does) and reads the last fix from the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable connected;

	/**
	 * failedListener is ignored, so unlike the real client this one never reports a failure.
	 */
	public LocationClient(Context context,
			final GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		connected = new Runnable() {
			@Override
			public void run() {
				callbacks.onConnected(null);
			}
		};
	}

	public void connect() {
		handler.post(connected);
	}

	// An explicit disconnect does not call onDisconnected; it only drops a connect not yet reported.
	public void disconnect() {
		handler.removeCallbacks(connected);
	}

	public Location getLastLocation() {
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : PROVIDERS) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null
					&& (newest == null || location.getTime() > newest.getTime()))
				newest = location;
		}
		return newest;
	}
}
