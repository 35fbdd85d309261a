/*
 * Formats millisecond timestamps into short time and day strings for widget lines, following the
 * system 24-hour setting and the default date format.
 */
package com.gardatia.local.utils;

import android.content.Context;
import android.provider.Settings;

import com.gardatia.plugins.callsInt.DefaultDateFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateTimeUtils {
	public final static String DATE_FORMAT_DDMM = "dd.MM";
	public final static String DATE_FORMAT_MMDD = "MM.dd";
	
	public static String convert_time_from_long(Context context, long time) {
		DateFormat  TIME_24HR_FORMAT_HM = new SimpleDateFormat
				("H:mm",Locale.getDefault());			
		
		// The format for 12 hours: ('h'our:'m'inute 'a'm/pm)
		DateFormat TIME_12HR_FORMAT_HM =new SimpleDateFormat
				 ("h:mm aa",Locale.getDefault());
		
		String str;
		if (time == -1) {
			str = "";
		} else {
			if (get24HourMode(context)) {
				//24 hours displaying format
				str = TIME_24HR_FORMAT_HM.format(time);
			} else {
				//12 hours
				str = TIME_12HR_FORMAT_HM.format(time);
			}
			// Hours below 10 get two leading spaces and every result gets a trailing space, so
			// 9:05 in 24-hour mode becomes "  9:05 ". In 12-hour mode, HOUR 0 (shown as 12) is not
			// padded, and a time of -1 returns an empty string with no padding.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(time);
			if (get24HourMode(context)) {
				if (c.get(Calendar.HOUR_OF_DAY)<10)
					str = "  " + str;
			} else {
				if ((c.get(Calendar.HOUR) < 10) && (c.get(Calendar.HOUR) > 0))
					str = "  " + str;
			}
			str = str + " ";
		}
		return str;
	}

	public static String convert_date_from_long(Context context, long time) {
		// Uses month-first MM.dd unless the default format is dd-MM-yyyy, which switches to
		// day-first dd.MM.
		String date_frm = DATE_FORMAT_MMDD;
		String defaultDateFormat = DefaultDateFormat.get_default_date_format(context);
		Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
		if (defaultDateFormat.equals("dd-MM-yyyy")) {
			date_frm = DATE_FORMAT_DDMM;
		}
		String str;
		// Long.MAX_VALUE is returned as its decimal string, so that DataListUtils can recognise it
		// and skip the date.
		if (time == Long.MAX_VALUE) {
			str = String.valueOf(Long.MAX_VALUE);
		} else {
			if (time == -1)
				str = "";
			else {
				DateFormat DAY_FORMAT_DM =	new SimpleDateFormat
						 (date_frm,Locale.getDefault());
				str = DAY_FORMAT_DM.format(time);
			}
		}
		return str;
	}

	/**
	 * Falls back to 12-hour mode if the platform call throws.
	 */
	private static boolean get24HourMode(Context context) {
		boolean ret = false;
		try {
			ret = android.text.format.DateFormat.is24HourFormat(context);
		} catch (Exception e) {
			
		}
		return ret;
	}
}
