package com.eldelio.limopedia.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.eldelio.limopedia.PickUpInfo;

import java.util.Calendar;

/**
 * Date picker that moves the selection back up to a minimum date whenever an earlier date is
 * picked.
 */
public class CustomDatePickerDialog extends DatePickerDialog {

	/**
	 * calendar is the caller's own instance; onDateChanged overwrites it, so the caller sees the
	 * last picked day at 23:59:59.
	 */
	Calendar minimum,calendar;

	public CustomDatePickerDialog(Context context, OnDateSetListener callBack,
			Calendar calendar) {
		super(context, callBack, calendar.get(Calendar.YEAR), calendar
				.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		this.calendar = calendar;
		// The minimum is fixed when the dialog is built: the current time plus
		// PickUpInfo.ADD_HOURS hours.
		minimum = Calendar.getInstance();
		minimum.add(Calendar.HOUR_OF_DAY, PickUpInfo.ADD_HOURS);
	}

	public CustomDatePickerDialog(Context context, OnDateSetListener callBack,
			Calendar calendar, int theme) {
		super(context, theme, callBack, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		this.calendar = calendar;
		minimum = Calendar.getInstance();
		minimum.add(Calendar.HOUR_OF_DAY, PickUpInfo.ADD_HOURS);
		// Only this constructor also limits the range the picker offers.
		getDatePicker().setMinDate(minimum.getTimeInMillis());
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
		super.onDateChanged(view, year, month, dayOfMonth);
		// The end of the picked day is compared, so the minimum's own day is still allowed.
		calendar.set(year, month, dayOfMonth, 23, 59, 59);
		// If the minimum falls tomorrow at 02:00, picking today fails (today 23:59:59 is earlier)
		// and the picker snaps to tomorrow; picking tomorrow passes.
		if (minimum.after(calendar)) {
			updateDate(minimum.get(Calendar.YEAR), minimum.get(Calendar.MONTH),
					minimum.get(Calendar.DAY_OF_MONTH));
		}
	}
}
