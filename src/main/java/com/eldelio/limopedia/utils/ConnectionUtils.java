/*
 * Reports whether the device has a network connection, asking the system ConnectivityManager for
 * the active network.
 */
package com.eldelio.limopedia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtils {

	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager connectivityManager = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network means no network at all, so it counts as unavailable, just like a
		// network that exists but isn't connected yet.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
