package com.gardatia.plugins.google_tasks;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Determines the correct string for date/time
 */
public final class DefaultDateFormat {
    /**
     * Builds a date pattern from the device date settings, using each part at most once and
     * joining the parts with "-".
     */
    public static String get_default_date_format(Context context) {
        String dateFormat = "";
        boolean inQuotes = false;
        boolean bMonth = false;
        boolean bDay = false;
        boolean bYear = false;
        String sFormat;
        DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        if (df instanceof SimpleDateFormat) {
            SimpleDateFormat sdf = (SimpleDateFormat) df;
            sFormat = sdf.toPattern();
        } else {
            // Used when the formatter is not a SimpleDateFormat, taking the platform's field order
            // instead of a pattern.
            sFormat =
                    new String(android.text.format.DateFormat.getDateFormatOrder(context));
        }
        /*
         * d DAY M (or L) MONTH y YEAR
         */
        for (int i = 0; i < sFormat.length(); i++) {
            char ch = sFormat.charAt(i);
            // Each single quote toggles quoted mode; text between quotes is skipped.
            if (ch == '\'') {
                if (!inQuotes) {
                    inQuotes = true;
                } else {
                    inQuotes = false;
                }
            }
            // Verify if we are in quotes (not a string dd.MM.yy format)
            if (!inQuotes) {
                // The letters d, M and y give dd, MM and yyyy. The order d, M, y gives
                // "dd-MM-yyyy".
                if (ch == 'd' && !bDay) {
                    if (dateFormat != "")
                        dateFormat += "-";
                    dateFormat += "dd";
                    bDay = true;

                } else if ((ch == 'M' || ch == 'L') && !bMonth) {
                    if (dateFormat != "")
                        dateFormat += "-";
                    dateFormat += "MM";
                    bMonth = true;
                } else if (ch == 'y' && !bYear) {
                    if (dateFormat != "")
                        dateFormat += "-";
                    dateFormat += "yyyy";
                    bYear = true;
                }
            }
        }
        return dateFormat;
    }
}
