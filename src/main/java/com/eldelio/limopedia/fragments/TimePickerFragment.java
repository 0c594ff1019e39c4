/*
 * Opens a time picker for a given date and forwards the chosen time to an OnTimeSetListener. The
 * date is kept in a field and also, cloned, in the fragment arguments. A system re-creation
 * through the empty constructor restores the date from there and takes the listener from the
 * activity. When the picked date is the same day as now plus PickUpInfo.ADD_HOURS, the initial
 * time moves forward by that many hours. A static flag marks an open picker between construction
 * and dismiss.
 */
package com.eldelio.limopedia.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.eldelio.limopedia.PickUpInfo;

import java.util.Calendar;

@SuppressLint("ValidFragment")
public class TimePickerFragment extends DialogFragment
{
	TimePickerDialog.OnTimeSetListener listener;
	public static boolean flag = false;
	Calendar calendar;
	
	
	public TimePickerFragment()
	{}
	/**
	 * month is one-based here and is turned into Calendar's zero-based month. The time of day
	 * stays at the moment of construction.
	 */
	public TimePickerFragment(TimePickerDialog.OnTimeSetListener listener,int year,int month,int day)
	{
		this.listener = listener;
		flag = true;
		calendar = Calendar.getInstance();
		calendar.set(year,month-1,day);
		// Kept in the arguments for a re-creation through the empty constructor
		Bundle args = new Bundle();
		args.putSerializable("calendar", (Calendar) calendar.clone());
		setArguments(args);
		Log.v("TIME PICKER", "PICKED YEAR MONTH DAY: "+calendar.getTime());
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (calendar == null) {
			calendar = (Calendar) getArguments().getSerializable("calendar");
			listener = (TimePickerDialog.OnTimeSetListener) getActivity();
		}
		// If the earliest allowed time falls on the picked day, shift the picked time forward too
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY,PickUpInfo.ADD_HOURS);
		// The calendar still carries the time of day of construction, so the shift starts the
		// picker near now plus ADD_HOURS.
		if (isSameDay(c, calendar)) {
			calendar.add(Calendar.HOUR_OF_DAY, PickUpInfo.ADD_HOURS);
		}
		Dialog d;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
		// Create a new instance of TimePickerDialog and return it
		d = new CustomTimePickerDialog(getActivity(), listener, calendar, AlertDialog.THEME_DEVICE_DEFAULT_DARK);	
		}
		else
		{
			d = new CustomTimePickerDialog(getActivity(), listener, calendar);
		}
		
		return d;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		flag = false;
		super.onDismiss(dialog);
	}
	
	/**
	 * Compares era, year and day of year and ignores the time; a null argument gives false.
	 */
	public boolean isSameDay(Calendar cal1, Calendar cal2) {
	    if (cal1 == null || cal2 == null) {
	        return false;
	    }
	    return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
	            cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
	            cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}
}
