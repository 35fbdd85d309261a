/*
 * Reduces the device's date format to a numeric pattern: it takes the SimpleDateFormat pattern or,
 * failing that, the format order characters, skips quoted literal text, and emits "dd", "MM" and
 * "yyyy" once each in order of first appearance, joined by dashes. For example "M/d/yy" becomes
 * "MM-dd-yyyy".
 */
package com.gardatia.plugins.callsInt;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * DefaultDateFormat: Return the default date format in use by the device.
 */
public final class DefaultDateFormat {

    /**
     * Get the default (system-level) date format
     *
     * @param context application context of the current process
     * @return a string containing the date format
     */
    public static String get_default_date_format(Context context) {

        char[] dfChars;
        String sDateFormat = "";
        boolean dayExpressed = false;
        boolean monthExpressed = false;
        boolean yearExpressed = false;
        boolean escaped = false;

        DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        if (df instanceof SimpleDateFormat) {
            sDateFormat = ((SimpleDateFormat) df).toPattern();
        } else {
            // The order string holds the date field characters in display order, which the loop
            // below reads just like a pattern.
            sDateFormat = new String(android.text.format.DateFormat.getDateFormatOrder(context));
        }
        int dfl;
        char curr_char;

        dfChars = sDateFormat.toCharArray();
        dfl = sDateFormat.length();

        // Parse the date format string
        sDateFormat = "";
        for (int i = 0; i < dfl; i++) {
            curr_char = dfChars[i];
            // Each quote toggles literal mode; a doubled quote toggles twice, and a closing quote
            // falls through without matching any field.
            if (curr_char == '\'') {
                if (!escaped) {
                    escaped = true;
                } else {
                    escaped = false;
                }
            }
            if (escaped) {
                continue;
            }

            if ((curr_char == android.text.format.DateFormat.DATE)
                    && !dayExpressed) {
                // This is a reference comparison with the literal: it holds only until the first
                // append, because the reset assigns the same interned literal and each
                // concatenation makes a new string.
                if (sDateFormat != "") {
                    sDateFormat += "-";
                }
                sDateFormat += "dd";
                dayExpressed = true;
            } else if ((curr_char == android.text.format.DateFormat.MONTH || curr_char == android.text.format.DateFormat.STANDALONE_MONTH)
                    && !monthExpressed) {
                if (sDateFormat != "") {
                    sDateFormat += "-";
                }
                sDateFormat += "MM";
                monthExpressed = true;
            } else if ((curr_char == android.text.format.DateFormat.YEAR)
                    && !yearExpressed) {
                if (sDateFormat != "") {
                    sDateFormat += "-";
                }
                // Any run of year letters, even "yy", yields a four-digit year, and later year
                // letters are ignored through yearExpressed.
                sDateFormat += "yyyy";
                yearExpressed = true;
            }
        }
        return sDateFormat;
    }
}
