/*
 * Base activity that listens for two local broadcasts, counts running loads behind an action-bar
 * progress bar, and hides the soft keyboard when a touch lands outside the focused text field. The
 * "kickout" receiver is registered from onCreate to onDestroy, so the broadcast finishes every
 * instance still alive. The "rate" receiver opens RateReservation only while the activity is
 * resumed. showLoading and hideLoading are meant to be paired, and LimopediaBaseAsyncTask calls
 * hideLoading when a task is cancelled.
 */
package com.eldelio.limopedia.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.eldelio.limopedia.RateReservation;

public class LimopediaBaseActivity extends ActionBarActivity {
	/**
	 * Must be assigned by a subclass before showLoading or hideLoading runs, because both use it
	 * directly.
	 */
	public ProgressBar actionBarPB;
	public Context mContext = this;
	protected ActionBar actionBar;
	/**
	 * Number of loads started with showLoading and not yet ended with hideLoading; hideLoading
	 * never leaves it below zero.
	 */
	protected int activeLoads = 0;
	protected final String TAG = getClass().getName();

	/**
	 * Every extra of the broadcast is copied onto the RateReservation intent. NEW_TASK lets the
	 * start work from the receiver's context, which need not be an activity.
	 */
	BroadcastReceiver rateNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("rate")) {
				Crashlytics.log("BROADCAST RECEIVER:" + TAG);
				Intent i = new Intent(context, RateReservation.class);
				i.putExtras(intent);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		}
	};
	/**
	 * Kept registered for the whole lifetime of the activity, so the broadcast closes it even
	 * while it sits stopped in the back stack.
	 */
	BroadcastReceiver kickout = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("kickout")) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		LocalBroadcastManager.getInstance(this).registerReceiver(kickout, new IntentFilter("kickout"));

	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(rateNotification, new IntentFilter("rate"));
		// Clears the window's indeterminate spinner on return when nothing is loading, e.g. with
		// activeLoads at 0.
		if (activeLoads <= 0)
			setSupportProgressBarIndeterminateVisibility(false);

	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(rateNotification);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(kickout);
		super.onDestroy();
	}

	public synchronized void showLoading() {
		activeLoads++;
		actionBarPB.setVisibility(View.VISIBLE);

	}

	/**
	 * The bar hides only when the last load ends: two showLoading calls and then one hideLoading
	 * leave activeLoads at 1 and the bar visible. Extra calls clamp the count at 0.
	 */
	public synchronized void hideLoading() {
		activeLoads--;
		if (activeLoads <= 0) {
			activeLoads = 0;
			actionBarPB.setVisibility(View.GONE);

		}
	}

	/**
	 * For any event other than ACTION_DOWN, hides the keyboard when the same attached EditText
	 * keeps focus across dispatch and the touch falls outside it. The event is always dispatched
	 * normally and its result returned.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;
		// first check if this is the touch that started the input
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			ret = super.dispatchTouchEvent(ev);
		}
		else {
			// get the previously focus view
			View oldFocus = getCurrentFocus();
			// do the standard interface calls
			ret = super.dispatchTouchEvent(ev);
			// get the now focused view
			View focus = getCurrentFocus();
			// is the focused view an attached input field
			boolean isInputView = focus != null
					&& focus.getWindowToken() != null
					&& focus instanceof EditText;

			// Requiring unchanged focus keeps the keyboard up when the touch has just moved focus
			// to another field.
			if (isInputView && focus == oldFocus) {
				if (!isTouchInsideView(ev, focus)) {
					InputMethodManager imm = (InputMethodManager) getApplicationContext()
							.getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}

		return ret;
	}

	/**
	 * Compares raw screen coordinates with the view's on-screen bounds, edges excluded: a view at
	 * (100, 200) sized 50x30 contains a touch at (120, 210) but not one at (100, 210).
	 */
	private boolean isTouchInsideView(MotionEvent ev, View focus) {
		int[] coords = new int[2];
		focus.getLocationOnScreen(coords);
		if (ev.getRawX() > coords[0] && ev.getRawY() > coords[1]
				&& ev.getRawX() < (coords[0] + focus.getWidth())
				&& ev.getRawY() < (coords[1] + focus.getHeight())) {
			return true;
		} else {
			return false;
		}
	}
}
