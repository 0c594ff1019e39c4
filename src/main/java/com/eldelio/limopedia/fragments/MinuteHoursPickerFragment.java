/*
 * Shows hour and minute spinners for a pick-up time and passes the parsed values to
 * HourMinutePickerCallBack.onTimeSet when Ok is pressed. The earliest allowed time is the current
 * time plus PickUpInfo.ADD_HOURS. When isToday is set, the hour list starts at that hour. While
 * its first hour is selected, the minute list starts at that minute, and the hour spinner's
 * listener swaps the minute adapter between the short and full lists. Otherwise both spinners list
 * every value and preselect the earliest time. The static flag is true from the listener
 * constructor until a dismiss.
 */
package com.eldelio.limopedia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.eldelio.limopedia.PickUpInfo;
import com.eldelio.limopedia.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class MinuteHoursPickerFragment extends DialogFragment {

	public static boolean flag = false;

	public static interface HourMinutePickerCallBack {

		public void onTimeSet(int hour, int minute);
	}

	/**
	 * Chooses between the shortened lists for today and the full lists for another day.
	 */
	boolean isToday;
	HourMinutePickerCallBack listener;
	Spinner hours, minutes;
	Context mContext;

	public MinuteHoursPickerFragment() {
	}

	public MinuteHoursPickerFragment(Context context,
			HourMinutePickerCallBack listener, boolean isToday) {
		this.listener = listener;
		flag = true;
		mContext = context;
		this.isToday = isToday;
		// Kept in the arguments for a re-creation through the empty constructor
		Bundle args = new Bundle();
		args.putBoolean("isToday", isToday);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Re-created by the system through the empty constructor, the fragment takes both from its
		// activity and isToday from its arguments.
		if (mContext == null) {
			mContext = getActivity();
			// Unchecked cast: the activity must implement HourMinutePickerCallBack, or this fails
			// with a ClassCastException.
			listener = (HourMinutePickerCallBack) getActivity();
			isToday = getArguments().getBoolean("isToday");
		}
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View child = inflater.inflate(R.layout.month_year_picker_view,
				null);

		Calendar calendar = Calendar.getInstance();
		// Day of month before the lead time is added, kept to detect a change of date.
		final int today = calendar.get(Calendar.DATE);
		// Adding two hours can roll past midnight; today's lists then start in its last hour.
		calendar.add(Calendar.HOUR_OF_DAY, PickUpInfo.ADD_HOURS);
		// For example, if the addition reaches 00:30 of the next day, currentHour is 23 and
		// currentMinute is 30, so today offers only 23 from minute 30.
		final int currentHour = isToday && calendar.get(Calendar.DATE) != today ? 23
				: calendar.get(Calendar.HOUR_OF_DAY);
		final int currentMinute = calendar.get(Calendar.MINUTE);

		hours = (Spinner) child.findViewById(R.id.spinner1);
		minutes = (Spinner) child.findViewById(R.id.spinner2);

		if (isToday) {
			List<String> hoursList = Arrays.asList(getResources().getStringArray(
					R.array.hours));
			ArrayAdapter<String> hoursAdapter = new ArrayAdapter<String>(
					mContext, R.layout.select_date_item_view, hoursList.subList(
							currentHour, 24));
			hours.setAdapter(hoursAdapter);

			List<String> minutesList = Arrays.asList(getResources().getStringArray(
					R.array.minutes));
			ArrayAdapter<String> minutesAdapter = new ArrayAdapter<String>(
					mContext, R.layout.select_date_item_view, minutesList.subList(
							currentMinute, 60));
			minutes.setAdapter(minutesAdapter);
		} else {
			List<String> hoursList = Arrays.asList(getResources().getStringArray(
					R.array.hours));
			ArrayAdapter<String> hoursAdapter = new ArrayAdapter<String>(
					mContext, R.layout.select_date_item_view, hoursList);
			hours.setAdapter(hoursAdapter);

			List<String> minutesList = Arrays.asList(getResources().getStringArray(
					R.array.minutes));
			ArrayAdapter<String> minutesAdapter = new ArrayAdapter<String>(
					mContext, R.layout.select_date_item_view, minutesList);
			minutes.setAdapter(minutesAdapter);

			// For another day every value is offered, and the spinners open at the same hour and
			// minute as the earliest time today.
			hours.setSelection(currentHour);
			minutes.setSelection(currentMinute);
		}

		// For today, only the first offered hour is limited to the remaining minutes
		hours.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (isToday) {
					// Position 0 is the earliest allowed hour, and a count of 60 means the full
					// minute list is showing; only then is the short list put back.
					if (position == 0
							&& MinuteHoursPickerFragment.this.minutes
									.getAdapter().getCount() == 60) {
						List<String> minutesList = Arrays.asList(getResources()
								.getStringArray(R.array.minutes));
						ArrayAdapter<String> minutesAdapter = new ArrayAdapter<String>(
								mContext, R.layout.select_date_item_view,
								minutesList.subList(currentMinute, 60));
						MinuteHoursPickerFragment.this.minutes
								.setAdapter(minutesAdapter);
					} else if (position != 0
							&& MinuteHoursPickerFragment.this.minutes
									.getAdapter().getCount() != 60) {
						List<String> minutesList = Arrays.asList(getResources()
								.getStringArray(R.array.minutes));
						ArrayAdapter<String> minutesAdapter = new ArrayAdapter<String>(
								mContext, R.layout.select_date_item_view, minutesList);
						MinuteHoursPickerFragment.this.minutes
								.setAdapter(minutesAdapter);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		AlertDialog.Builder builder;

		// The themed Builder constructor exists only above API 10.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			builder = new AlertDialog.Builder(getActivity(),
					AlertDialog.THEME_HOLO_DARK);
		} else {
			builder = new AlertDialog.Builder(getActivity());
		}

		builder.setTitle("Choose PickUp Time");
		builder.setView(child);
		builder.setPositiveButton("Ok",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both values are parsed from the selected strings in the hours and
						// minutes arrays.
						listener.onTimeSet(Integer.parseInt((String) hours
								.getSelectedItem()), Integer
								.parseInt((String) minutes.getSelectedItem()));

					}

				});

		builder.setNegativeButton("Cancel",
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Cleared after the framework's dismiss handling.
		flag = false;
	}
}
