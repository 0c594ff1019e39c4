// Stand-in for the Crashlytics SDK's Crashlytics: start and log write to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
		// Only logs; the real SDK sets up crash reporting.
		Log.i(TAG, "Started for " + context.getPackageName());
	}

	public static void log(String msg) {
		Log.d(TAG, msg);
	}
}
