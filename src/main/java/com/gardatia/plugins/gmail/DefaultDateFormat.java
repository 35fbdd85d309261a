/*
 * Builds a numeric date pattern from the device's locale date format, keeping its day, month and
 * year order and joining "dd", "MM" and "yyyy" with hyphens. For example, "M/d/yy" gives
 * "MM-dd-yyyy".
 */
package com.gardatia.plugins.gmail;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DefaultDateFormat {

	public static String get_default_date_format(final Context context) {
		String dateformatstring = "";
		char char_year = 'y';
		char char_month = 'M';
		char char_day = 'd';
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		final String dateFormatOrder;
		if (dateFormat instanceof SimpleDateFormat) {
			final SimpleDateFormat format = (SimpleDateFormat) dateFormat;
			dateFormatOrder = format.toPattern();
		} else {
			// If the format is not a SimpleDateFormat, the system's date order characters are
			// scanned instead.
			dateFormatOrder = new String(android.text.format.DateFormat.getDateFormatOrder(context));
		}
		boolean escape = false;
		boolean dy = false, dm = false, dd = false;
		for (int i = 0; i < dateFormatOrder.length(); i++) {
			char c = dateFormatOrder.charAt(i);
			// A quote toggles escape mode so that quoted literal text is skipped.
			if (c == '\'') {
				if (!escape) {
					escape = true;
				} else {
					escape = false;
				}
			}
			if (!escape) {
				// Each field is added only at its first appearance, and 'L' (stand-alone month)
				// counts as month.
				if (c == char_day && !dd) {
					// This reference test holds only until the first append, so the first field
					// gets no leading hyphen.
					if (dateformatstring != "") {
						dateformatstring = dateformatstring + "-";
					}
					dateformatstring = dateformatstring + "dd";
					dd = true;
				} else if ((c == char_month || c == 'L') && !dm) {
					if (dateformatstring != "") {
						dateformatstring = dateformatstring + "-";
					}
					dateformatstring = dateformatstring + "MM";
					dm = true;
				} else if (c == char_year && !dy) {
					if (dateformatstring != "") {
						dateformatstring = dateformatstring + "-";
					}
					dateformatstring = dateformatstring + "yyyy";
					dy = true;
				}
			}
		}
		return dateformatstring;
	}
}
