/*
 * Shows a dialog with a month spinner and a year spinner, and reports the chosen pair to a
 * callback when OK is pressed. The year spinner lists the current year and the years after it.
 * Choosing a year swaps the month spinner between the remaining months of the current year and all
 * twelve months. The OK handler turns the month position back into a zero-based calendar month, so
 * the two month lists and that conversion must stay in step. The static flag is raised when the
 * fragment is built with a callback and lowered on dismiss.
 */
package com.eldelio.limopedia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.eldelio.limopedia.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MonthYearPickerFragment extends DialogFragment
{
	/**
	 * Receives the chosen year and month. It is set by the two-argument constructor or, after
	 * re-creation, taken from the activity, which must then implement the interface.
	 */
	MonthYearPickerCallBack listener;
	/**
	 * Static, so every instance shares it: true from construction with a callback until a dismiss.
	 */
	public static boolean flag = false;
	Spinner months;
	Spinner years;
	Context mContext;
	static final int NUMBER_OF_YEARS = 20;
	/**
	 * Formats a date as its full month name in the default locale.
	 */
	static final DateFormat dateFormat = new SimpleDateFormat("MMMM",
			Locale.getDefault());

	public interface MonthYearPickerCallBack
	{
		/**
		 * month is zero-based, matching Calendar.MONTH.
		 */
		void onDateSet(int year, int month);
	}

	public MonthYearPickerFragment()
	{

	}

	public MonthYearPickerFragment(Context context, MonthYearPickerCallBack call)
	{
		listener = call;
		flag = true;
		mContext = context;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Re-created by the system through the empty constructor, the fragment takes both from its
		// activity.
		if (mContext == null) {
			mContext = getActivity();
			listener = (MonthYearPickerCallBack) getActivity();
		}
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.month_year_picker_view, null);

		final Calendar calendar = Calendar.getInstance();
		// Add Years to Year Spinners

		years = (Spinner) view.findViewById(R.id.spinner2);

		final int currentYear = calendar.get(Calendar.YEAR);

		List<Integer> yearList = new ArrayList<Integer>();
		final ArrayAdapter<Integer> dataAdapter;

		// NUMBER_OF_YEARS consecutive years starting at the current one, so list position p holds
		// the current year plus p.
		for (int i = 0; i < NUMBER_OF_YEARS; i++)
			yearList.add(currentYear + i);

		dataAdapter = new ArrayAdapter<Integer>(mContext,
				R.layout.select_date_item_view, yearList);

		dataAdapter.setDropDownViewResource(R.layout.select_date_item_view);
		years.setAdapter(dataAdapter);
		months = (Spinner) view.findViewById(R.id.spinner1);
		int currentMonth = calendar.get(Calendar.MONTH);
		// Day 1 exists in every month, so setting the month below never rolls over
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		List<String> monthsList = new ArrayList<String>();
		List<String> currentYearMonths = new ArrayList<String>();
		// Names run from the current month to December, so position p in this list stands for
		// calendar month currentMonth + p.
		for (int i = currentMonth; i < 12; i++)
		{
			calendar.set(Calendar.MONTH, i);
			Log.v("CURRENT MONTH", (i + "   " + dateFormat.format(calendar
					.getTime())));
			currentYearMonths.add(dateFormat.format(calendar.getTime()));
		}
		// All twelve names, where the position equals the calendar month.
		for (int i = 0; i < 12; i++)
		{
			calendar.set(Calendar.MONTH, i);
			Log.v("CURRENT MONTH", (i + "   " + dateFormat.format(calendar
					.getTime())));
			monthsList.add(dateFormat.format(calendar.getTime()));
		}
		final ArrayAdapter<String> currentYearMonthsAdapter = new ArrayAdapter<String>(
				mContext, R.layout.select_date_item_view, currentYearMonths);
		final ArrayAdapter<String> monthsAdapter = new ArrayAdapter<String>(
				mContext, android.R.layout.simple_spinner_item, monthsList);
		// Populate Months Spinner
		currentYearMonthsAdapter
				.setDropDownViewResource(R.layout.select_date_item_view);
		monthsAdapter
				.setDropDownViewResource(R.layout.select_date_item_view);

		months.setAdapter(currentYearMonthsAdapter);
		years.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int position, long arg3)
			{
				// The current year only offers the remaining months; other years offer all twelve
				if (currentYearMonthsAdapter.getCount() != 12)
				{
					// If the current month is January, the remaining-months list already has
					// twelve names, the outer test fails and nothing is swapped. Otherwise the
					// adapter changes only when the wrong one is shown, because setAdapter resets
					// the month selection.
					if (dataAdapter.getItem(position) == currentYear && months.getAdapter().getCount() == 12)
					{
						months.setAdapter(currentYearMonthsAdapter);
					}
					else if (dataAdapter.getItem(position) != currentYear && months.getAdapter().getCount() != 12)
					{
						months.setAdapter(monthsAdapter);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		// Use the device default dark dialog theme

		AlertDialog.Builder builder;
		// The themed builder constructor needs Honeycomb or later, so older devices get the
		// default theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		else
			builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Pick Expiration Date");

		builder.setView(view);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Undoes the offset of the shortened list. With currentMonth 8 and position 1
				// chosen in the current year, month 9 is reported; in any other year, position 1
				// reports month 1.
				if (dataAdapter.getItem(years
						.getSelectedItemPosition()) == currentYear)
				{
					listener.onDateSet(dataAdapter.getItem(years
							.getSelectedItemPosition()), currentMonth + months.getSelectedItemPosition());
				}
				else
					listener.onDateSet(dataAdapter.getItem(years
							.getSelectedItemPosition()), months.getSelectedItemPosition());
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MonthYearPickerFragment.this.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// Clears the shared flag that the two-argument constructor set.
		flag = false;
	}
}
