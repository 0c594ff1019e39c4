/*
 * Static helpers that parse, reformat and compare dates with SimpleDateFormat and Calendar, all in
 * the device's default time zone and locale. The parsers log a ParseException and return null
 * rather than throw, so callers must check for null. getTimeFromNow and formatDateFromMillis turn
 * durations into text, and the isDate* methods compare calendar days only, ignoring time of day.
 */
package com.eldelio.limopedia.utils;

import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
	public final static String DATE_FORMAT = "MMM dd, yyyy";
	/**
	 * In SimpleDateFormat, "kk" is the hour of day from 1 to 24, so midnight prints as 24 rather
	 * than 00. DATE_TIME_ZONE_FORMAT uses "HH", which runs from 0 to 23.
	 */
	public final static String DATE_TIME_FORMAT = "MMM dd, yyyy kk:mm";
	public final static String DATE_TIME_ZONE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	public final static String TIME_FORMAT = "kk:mm";
	public final static String IN_DATE_TIME_FORMAT = "MMM dd, yyyy'T'kk:mm";
	public final static int SERVER_TIMEZONE_OFFSET = -4;
	public final static boolean APPLY_SERVER_TIMEZONE_CONVERSION = false;

	/**
	 * Parsing is lenient, as SimpleDateFormat is by default, and reads the text in the default
	 * time zone. The returned Calendar is in that zone too.
	 */
	public static Calendar getCalendarFromFormat(String stringDate,
			String dateFormat) {
		// make a SimpleDateFormat object with a specific format.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);

		Date date = null;
		try {
			// convert the String to a Date object
			date = simpleDateFormat.parse(stringDate);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}

		Calendar c = Calendar.getInstance();
		c.setTime(date);

		Log.v("PARSED DATE", "" + c.getTime());
		return c;
	}

	/**
	 * Parses with java.text.SimpleDateFormat but formats with android.text.format.DateFormat, so
	 * outFormat is interpreted by Android's formatter rather than by SimpleDateFormat.
	 */
	public static String changeDateFormat(String inDateString,
			String inFormat, String outFormat) {
		// make a SimpleDateFormat object with a specific format.
		SimpleDateFormat inputFormat = new SimpleDateFormat(inFormat);
		Date inputDate = null;
		try {
			// convert the String to a Date object
			inputDate = inputFormat.parse(inDateString);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}

		return DateFormat.format(outFormat, inputDate.getTime()).toString();
	}

	public static void changeTimeZoneToServerTimeZone(Calendar c) {
	}

	/**
	 * Only the instant of c is used. The result is the default zone's offset in milliseconds at
	 * that instant, daylight saving included, e.g. -14400000 for a zone at UTC-4.
	 */
	public static int getTimeZoneOffset(Calendar c) {
		return TimeZone.getDefault().getOffset(c.getTimeInMillis());
	}

	public static String getDateFromMilliSeconds(long milliSeconds,
			String dateFormat) {
		// Create a DateFormatter object for displaying date in specified
		// format.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

		// Create a calendar object that will convert the date and time value in
		// milliseconds to date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}

	public static String formatDate(Date date, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(date);
	}

	public static Date getDateTimeFromString(String dateString, String format) {
		Date date = null;
		// make a SimpleDateFormat object with a specific format.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		try {
			// convert the String to a Date object
			date = simpleDateFormat.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Picks the largest whole unit of the difference, truncating: 36 hours ahead gives days = 1
	 * and so "1 day", and 90 minutes ahead gives "1 hour". A time already past, or less than a
	 * second ahead, gives "less than a second".
	 */
	public static String getTimeFromNow(Calendar time) {
		Calendar now = Calendar.getInstance();
		long difMilli = time.getTimeInMillis() - now.getTimeInMillis();

		String s;
		int days = (int) (difMilli / (24 * 60 * 60 * 1000));
		if (days > 0) {
			if (days == 1) {
				s = "1 day";
			} else {
				s = days + " days";
			}
		} else {
			int hours = (int) (difMilli / (60 * 60 * 1000));
			if (hours > 0) {
				if (hours == 1) {
					s = "1 hour";
				} else {
					s = hours + " hours";
				}
			} else {
				int minutes = (int) (difMilli / (60 * 1000));
				if (minutes > 0) {
					if (minutes == 1) {
						s = "1 minute";
					} else {
						s = minutes + " minutes";
					}
				} else {

					int seconds = (int) (difMilli / 1000);
					if (seconds > 0) {
						if (seconds == 1) {
							s = "1 second";
						} else {
							s = seconds + " seconds";
						}
					} else {
						s = "less than a second";
					}
				}
			}
		}

		return s;
	}

	/**
	 * Renders a duration as zero-padded HH:MM:SS. For 3,725,000 ms: 1 hour, then the remainder
	 * 125,000 gives 2 minutes, then 5,000 gives 5 seconds, so the result is "01:02:05". Hours do
	 * not wrap at 24, so 100 hours prints as "100".
	 */
	public static CharSequence formatDateFromMillis(long millis, String format) {
		String hours = (millis / DateUtils.HOUR_IN_MILLIS) + "";
		if (hours.length() == 1)
			hours = "0" + hours;
		long r = millis % DateUtils.HOUR_IN_MILLIS;
		String minutes = (r / DateUtils.MINUTE_IN_MILLIS) + "";
		if (minutes.length() == 1)
			minutes = "0" + minutes;
		r = r % DateUtils.MINUTE_IN_MILLIS;
		String seconds = (r / DateUtils.SECOND_IN_MILLIS) + "";
		if (seconds.length() == 1)
			seconds = "0" + seconds;
		return hours + ":" + minutes + ":" + seconds;
	}

	/**
	 * Compares YEAR and DAY_OF_YEAR as read from the given Calendar in its own zone against now in
	 * the default zone.
	 */
	public static boolean isDateToday(Calendar date) {
		Calendar now = Calendar.getInstance();
		return date.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& date.get(Calendar.DAY_OF_YEAR) == now
						.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Works at day level: an earlier time today is not past here and not future in isDateFuture;
	 * only isDateToday matches it.
	 */
	public static boolean isDatePast(Calendar date) {
		Calendar now = Calendar.getInstance();
		return date.get(Calendar.YEAR) < now.get(Calendar.YEAR)
				|| (date.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& date.get(Calendar.DAY_OF_YEAR) < now
						.get(Calendar.DAY_OF_YEAR));
	}

	public static boolean isDateFuture(Calendar date) {
		Calendar now = Calendar.getInstance();
		return date.get(Calendar.YEAR) > now.get(Calendar.YEAR)
				|| (date.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& date.get(Calendar.DAY_OF_YEAR) > now
						.get(Calendar.DAY_OF_YEAR));
	}
}
