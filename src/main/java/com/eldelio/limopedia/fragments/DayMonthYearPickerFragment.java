/*
 * Builds a dialog with day, month and year spinners for a pick-up date and passes the choice to
 * MonthYearPickerCallBack.onDateSet when Ok is pressed. The starting point is the current time
 * plus PickUpInfo.ADD_HOURS. The year spinner lists that year and the 19 after it. For that first
 * year, the month spinner lists only the remaining months and the day spinner starts at the
 * current date; other years get all twelve months. Listeners on the year and month spinners swap
 * adapters as the selection changes, so a month position means a different month depending on the
 * year. The Ok handler adds currentMonth back to undo that offset. The static flag is true from
 * the listener constructor until a dismiss.
 */
package com.eldelio.limopedia.fragments;

import android.annotation.SuppressLint;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

@SuppressLint("ValidFragment")
public class DayMonthYearPickerFragment extends DialogFragment {
	/**
	 * The year list covers the starting year plus this many minus one, for example 2 then 2 + 19.
	 */
	static final int NUMBER_OF_YEARS = 20;

	public static boolean flag = false;

	public static interface MonthYearPickerCallBack {

		public void onDateSet(int year, int month, int days);
	}

	MonthYearPickerCallBack listener;
	/**
	 * "MMMM" gives the full month name in the default locale.
	 */
	static final DateFormat dateFormat = new SimpleDateFormat("MMMM",
			java.util.Locale.getDefault());
	Spinner years, months, days;
	Context mContext;

	public DayMonthYearPickerFragment() {
	}

	public DayMonthYearPickerFragment(Context context,
			MonthYearPickerCallBack listener) {
		this.listener = listener;
		flag = true;
		mContext = context;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Re-created by the system through the empty constructor, the fragment takes both from its
		// activity.
		if (mContext == null) {
			mContext = getActivity();
			listener = (MonthYearPickerCallBack) getActivity();
		}
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View child = inflater.inflate(R.layout.day_month_year_picker_view,
				null);

		final Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR_OF_DAY, PickUpInfo.ADD_HOURS);

		years = (Spinner) child.findViewById(R.id.spinner2);

		// Taken after the lead time is added, so close to midnight these can already be the next
		// day.
		final int currentYear = calendar.get(Calendar.YEAR);
		// Zero-based start index into the days array: on the 15th it is 14, so the list begins at
		// the 15th entry.
		final int day = calendar.get(Calendar.DATE) - 1;
		final int currentMonth = calendar.get(Calendar.MONTH);
		// February of the current year has a 29th only in a leap year.
		final int daysInFebruary = new GregorianCalendar().isLeapYear(currentYear) ? 29 : 28;

		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < NUMBER_OF_YEARS; i++) {

			list.add(currentYear + i);
		}

		final ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(
				mContext, R.layout.select_date_item_view, list);

		dataAdapter.setDropDownViewResource(R.layout.select_date_item_view);

		years.setAdapter(dataAdapter);

		months = (Spinner) child.findViewById(R.id.spinner1);

		List<String> monthsList = new ArrayList<String>();
		List<String> currentYearMonthsList = new ArrayList<String>();
		// Day 1 exists in every month, so setting the month below never rolls over
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// For example, currentMonth 9 gives three names, for the months at indexes 9, 10 and 11.
		for (int i = currentMonth; i < 12; i++) {
			calendar.set(Calendar.MONTH, i);
			currentYearMonthsList.add(dateFormat.format(calendar.getTime()));
		}

		for (int i = 0; i < 12; i++) {
			calendar.set(Calendar.MONTH, i);
			monthsList.add(dateFormat.format(calendar.getTime()));
		}

		final ArrayAdapter<String> currentYearMonthsAdapter = new ArrayAdapter<String>(
				mContext, R.layout.select_date_item_view, currentYearMonthsList);

		final ArrayAdapter<String> monthsAdapter = new ArrayAdapter<String>(
				mContext, android.R.layout.simple_spinner_item, monthsList);

		currentYearMonthsAdapter
				.setDropDownViewResource(R.layout.select_date_item_view);

		monthsAdapter.setDropDownViewResource(R.layout.select_date_item_view);

		months.setAdapter(currentYearMonthsAdapter);

		days = (Spinner) child.findViewById(R.id.spinner0);
		List<String> s;
		s = Arrays.asList(getResources().getStringArray(R.array.days));
		// The month spinner has just been given its adapter and sits at position 0, so pos equals
		// currentMonth here.
		int pos = currentMonth + months.getSelectedItemPosition();
		// Months with 31 days (zero-based)
		if (pos == 0 || pos == 2 || pos == 4 || pos == 6 || pos == 7
				|| pos == 9 || pos == 11) {
			// On the 15th of a 31-day month, subList(14, 31) offers 17 days.
			ArrayAdapter<String> dayadapter = new ArrayAdapter<String>(
					mContext, R.layout.select_date_item_view,
					s.subList(day, 31));

			days.setAdapter(dayadapter);
		} else if (pos == 1) {

			s = s.subList(day, daysInFebruary);

			ArrayAdapter<String> dayadapter = new ArrayAdapter<String>(
					mContext, R.layout.select_date_item_view, s);

			days.setAdapter(dayadapter);
		} else {

			s = s.subList(day, 30);

			ArrayAdapter<String> dayadapter = new ArrayAdapter<String>(
					mContext, R.layout.select_date_item_view, s);

			days.setAdapter(dayadapter);
		}

		// Current year only offers the remaining months; other years offer all twelve
		years.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// When the current month is January, both lists hold all twelve names, so no swap
				// is needed.
				if (currentYearMonthsAdapter.getCount() != 12) {
					// getItem returns an Integer that is unboxed here, so the comparison is by
					// value.
					if (dataAdapter.getItem(position) == currentYear) {
						// The count checks avoid setting the same kind of adapter again.
						// setAdapter resets the month selection, and the month listener then
						// rebuilds the day list.
						if (DayMonthYearPickerFragment.this.months.getAdapter()
								.getCount() == 12)
							DayMonthYearPickerFragment.this.months
									.setAdapter(currentYearMonthsAdapter);
					} else {
						if (DayMonthYearPickerFragment.this.months.getAdapter()
								.getCount() != 12)
							DayMonthYearPickerFragment.this.months
									.setAdapter(monthsAdapter);

					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		months.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Turns the spinner position back into a zero-based month: in the current year the
				// list starts at currentMonth, so position 2 with currentMonth 9 gives 11.
				int pos = position;
				if (dataAdapter.getItem(years.getSelectedItemPosition()) == currentYear) {
					pos += currentMonth;

				}
				// Only the first entry of the current year, the current month itself, starts the
				// days at today; every other month lists from the first entry.
				if (dataAdapter.getItem(years.getSelectedItemPosition()) == currentYear
						&& months.getSelectedItemPosition() == 0) {
					List<String> s;
					s = Arrays.asList(getResources().getStringArray(
							R.array.days));
					if (pos == 0 || pos == 2 || pos == 4 || pos == 6
							|| pos == 7 || pos == 9 || pos == 11) {
						ArrayAdapter<String> dayadapter = new ArrayAdapter<String>(
								mContext, R.layout.select_date_item_view,
								s.subList(day, 31));

						days.setAdapter(dayadapter);
					} else if (pos == 1) {

						s = s.subList(day, daysInFebruary);

						ArrayAdapter<String> dayadapter = new ArrayAdapter<String>(
								mContext, R.layout.select_date_item_view, s);

						days.setAdapter(dayadapter);
					} else {

						s = s.subList(day, 30);

						ArrayAdapter<String> dayadapter = new ArrayAdapter<String>(
								mContext, R.layout.select_date_item_view, s);

						days.setAdapter(dayadapter);
					}

				} else {
					List<String> s;
					s = Arrays.asList(getResources().getStringArray(
							R.array.days));
					// Same 31-day month indexes as above; these months get the whole days array.
					if (pos == 0 || pos == 2 || pos == 4 || pos == 6
							|| pos == 7 || pos == 9 || pos == 11) {
						ArrayAdapter<String> dayadapter = new ArrayAdapter<String>(
								mContext, R.layout.select_date_item_view, s);

						days.setAdapter(dayadapter);
					} else if (pos == 1) {

						s = s.subList(0, 28);

						ArrayAdapter<String> dayadapter = new ArrayAdapter<String>(
								mContext, R.layout.select_date_item_view, s);

						days.setAdapter(dayadapter);
					} else {

						s = s.subList(0, 30);

						ArrayAdapter<String> dayadapter = new ArrayAdapter<String>(
								mContext, R.layout.select_date_item_view, s);

						days.setAdapter(dayadapter);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		AlertDialog.Builder builder;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(mContext,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		} else {
			builder = new AlertDialog.Builder(mContext);
		}

		builder.setTitle("Choose PickUp Date");
		builder.setView(child);
		builder.setPositiveButton("Ok",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// In the current year the month position is offset by currentMonth. For
						// example, currentMonth 9 at position 1 gives month 10, zero-based as in
						// Calendar.
						if (dataAdapter.getItem(years
								.getSelectedItemPosition()) == currentYear) {
							listener.onDateSet(
									dataAdapter.getItem(years
											.getSelectedItemPosition()),
									currentMonth + months.getSelectedItemPosition(),
									Integer.parseInt((String) days
											.getSelectedItem()));
						} else {
							// Other years list all twelve months from January, so the position is
							// already the month.
							listener.onDateSet(
									dataAdapter.getItem(years
											.getSelectedItemPosition()),
									months.getSelectedItemPosition(),
									Integer.parseInt((String) days
											.getSelectedItem()));
						}

					}

				});

		// The Ok button needs no dismiss call, because AlertDialog closes the dialog after its
		// listener returns.
		builder.setNegativeButton("Cancel",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
