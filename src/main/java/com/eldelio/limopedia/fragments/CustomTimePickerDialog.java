/*
 * A time picker that moves the chosen time back up to a minimum whenever the choice falls before
 * it. The minimum is the current time plus PickUpInfo.ADD_HOURS, taken once at construction. The
 * caller's calendar gives the starting hour and minute and is changed in place on every change.
 * Because of this, its date part decides whether a time counts as too early.
 */
package com.eldelio.limopedia.fragments;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.Log;
import android.widget.TimePicker;

import com.eldelio.limopedia.PickUpInfo;

import java.util.Calendar;

public class CustomTimePickerDialog extends TimePickerDialog {

	/**
	 * minimum is fixed at construction; calendar is the caller's own object and keeps the last
	 * picked hour and minute.
	 */
	Calendar minimum,calendar;
	
	public CustomTimePickerDialog(Context context, OnTimeSetListener callBack,
			Calendar calendar) {
		// The final false selects the 12-hour display.
		super(context, callBack, calendar.get(Calendar.HOUR_OF_DAY), calendar
				.get(Calendar.MINUTE), false);
		this.calendar = calendar;
		minimum = Calendar.getInstance();
		minimum.add(Calendar.HOUR_OF_DAY, PickUpInfo.ADD_HOURS);
		Log.v("TIME PICKER", "MIN DATE: " + calendar.getTime());
	}

	public CustomTimePickerDialog(Context context, OnTimeSetListener callBack,
			Calendar calendar, int theme) {
		super(context, theme, callBack, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), false);
		this.calendar = calendar;
		minimum = Calendar.getInstance();
		minimum.add(Calendar.HOUR_OF_DAY, PickUpInfo.ADD_HOURS);
		Log.v("TIME PICKER", "MIN DATE: " + calendar.getTime());
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		super.onTimeChanged(view, hourOfDay, minute);
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		Log.v("TIME PICKER", "PICKED DATE: " + calendar.getTime());
		// For example, with minimum 14:30 on the same date as calendar, picking 13:00 snaps back
		// to 14:30. If calendar holds a later date, every time passes.
		if (minimum.after(calendar)) {
			Log.v("TIME PICKER", "MIN AFTER PICKED");
			updateTime(minimum.get(Calendar.HOUR_OF_DAY),
					minimum.get(Calendar.MINUTE));
		}
	}
}
