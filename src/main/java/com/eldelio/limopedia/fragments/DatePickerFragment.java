/*
 * Hosts a CustomDatePickerDialog that opens at the current time plus PickUpInfo.ADD_HOURS and
 * reports the picked date to an OnDateSetListener. The listener comes from the constructor or,
 * after re-creation, from the activity. The static flag, shared by all instances, is true from the
 * listener constructor until a dismiss.
 */
package com.eldelio.limopedia.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.eldelio.limopedia.PickUpInfo;

import java.util.Calendar;

@SuppressLint("ValidFragment")
public class DatePickerFragment extends DialogFragment {

	/**
	 * Static, so it is shared by every instance; the empty constructor leaves it unchanged.
	 */
	public static boolean flag = false;

	DatePickerDialog.OnDateSetListener listener;

	public DatePickerFragment() {
	}

	/**
	 * A fragment re-created by the system uses the empty constructor; it then takes the listener
	 * from its activity.
	 */
	public DatePickerFragment(DatePickerDialog.OnDateSetListener listener) {
		this.listener = listener;
		flag = true;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Default to the current time plus the minimum pick-up lead time
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, PickUpInfo.ADD_HOURS);
		Dialog dialog = null;
		// Unchecked cast: the activity must implement OnDateSetListener, or this fails with a
		// ClassCastException.
		if (listener == null)
			listener = (DatePickerDialog.OnDateSetListener) getActivity();
		// The themed constructor is used from API 11; below that the dialog is built without a
		// theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dialog = new CustomDatePickerDialog(getActivity(), listener, c,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		} else {
			dialog = new CustomDatePickerDialog(getActivity(), listener, c);
			Log.w("PICKER", "API Level < 11 so not restricting date range...");
		}

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Cleared before the framework's dismiss handling runs.
		flag = false;
		super.onDismiss(dialog);
	}
}
