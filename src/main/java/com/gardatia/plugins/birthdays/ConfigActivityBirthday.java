/*
 * Reuses the calendar settings screen by setting its protected fields in the constructor and
 * overriding three hooks: interval labels, source names and default flags.
 */
package com.gardatia.plugins.birthdays;

import com.gardatia.R;
import com.gardatia.local.utils.Constants;
import com.gardatia.plugins.calendar.ConfigActivityCalendar;

import java.util.List;

/**
 * Settings of the birthdays plugin: the notify interval in days, the sources (flag 0 is the
 * contacts' birthdays, on by default; flags 1.. the calendars in _id order, off by default) and
 * the calendar app.
 */
public class ConfigActivityBirthday extends ConfigActivityCalendar {

    /** Notify intervals in days; intervals[2] is the default. */
    public static final int[] intervals = {1, 3, 7, 14, 30};

    public ConfigActivityBirthday() {
        prefsName = "BdaysPlugin";
        pkgKey = "OWP-Bdays-PKG-%d";
        intervalKey = "OWP-Bdays-notify-Interval-%d";
        values = intervals;
        defaultValue = intervals[2];
        // The sort order also caps the calendar query at MAX_ROWS rows, so at most that many
        // calendars are listed.
        sortOrder = " _id LIMIT " + Constants.MAX_ROWS;
    }

    @Override
    protected String getIntervalLabel(int days) {
        // Looks up a string resource named after the day count, for example d7_day_s for 7.
        return getString(getResources().getIdentifier("d" + days + "_day_s", "string", getPackageName()));
    }

    @Override
    protected List<String> getSourceNames() {
        List<String> names = super.getSourceNames();
        // Inserting contacts at 0 shifts each calendar's flag index up by one.
        names.add(0, getString(R.string.contacts_label));
        return names;
    }

    @Override
    protected boolean isEnabledByDefault(int i) {
        return i == 0;
    }
}
