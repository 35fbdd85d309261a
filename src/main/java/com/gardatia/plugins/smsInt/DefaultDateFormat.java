package com.gardatia.plugins.smsInt;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DefaultDateFormat {

	/**
	 * Builds a '-'-joined pattern of day, month and year in the order the locale's pattern gives
	 * them. Each field appears at most once. If nothing matches, the result is "".
	 */
	public static String get_default_date_format(Context context) {
		
		String datePattern;
		String result = "";
		
		// Get the date format pattern (as per SimpleDateFormat) for the user's locale
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		if (dateFormat instanceof SimpleDateFormat) {
			datePattern = ((SimpleDateFormat) dateFormat).toPattern();
		} else {
			// This fallback is used when the locale formatter is not a SimpleDateFormat; it reads
			// the field-order characters instead.
			datePattern = new String(
					android.text.format.DateFormat.getDateFormatOrder(context));
		}

		// Skip over the open string literals (e.g. ''-'')
		boolean ignore_section = false,
				dayAdded = false, monthAdded = false, yearAdded = false;

		for (int i = 0; i < datePattern.length(); i++) {
			// Skip over any string literals
			char current = datePattern.charAt(i);
			// Each quote toggles the literal state. Characters between quotes are skipped, and so
			// are the quotes themselves.
			if (current == '\'') {
				if (!ignore_section) {
					ignore_section = true;
				} else {
					ignore_section = false;
				}
			}
			if (ignore_section) {
				continue;
			}
			// Append the day field once
			if ((current == 'd') && !dayAdded) {
				// The separator only goes between fields, never before the first one.
				if (result != "") result += "-";
				result += "dd";
				dayAdded = true;				
				continue;
			}
			// Append the month field once
			if (((current == 'M') || (current == 'L')) && !monthAdded) {
				if (result != "") result += "-";
				result += "MM";
				monthAdded = true;
				continue;
			}
			// Append the year field once
			if ((current == 'y') && !yearAdded) {
				if (result != "") result += "-";
				result += "yyyy";
				yearAdded = true;
				continue;
			}
		}
		return result;
	}

}
