/*
 * Runs in the background. It collects the ids of the enabled calendars, queries the instances
 * provider for the next 364 days and turns up to MAX_ROWS rows into WidgetDataMulti. It then saves
 * them, with the badge count, through CachedDataMulti under the widget id and prefix.
 */
package com.gardatia.plugins.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.Constants;
import com.gardatia.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Reads the coming instances (up to a year) of the enabled calendars into the widget's cache.
 * Rows starting before the end of today are marked and counted for the badge. A failed read
 * saves an empty list, so the plugin shows its placeholder.
 */
public class CalendarReader extends AsyncTask<Void, Void, Void> {
    private Context mContext;
    private int mAppWidgetId;
    private String mPrefix;

    public CalendarReader(Context context, int appWidgetId, String prefix) {
        mContext = context;
        mAppWidgetId = appWidgetId;
        mPrefix = prefix;
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<WidgetDataMulti> result = new ArrayList<>(Constants.MAX_ROWS);
        int numberOfNotifies = 0;
        Calendar today = Calendar.getInstance();
        // now is read before today is moved to 23:59:59, so the query window starts at the current
        // moment.
        long now = today.getTimeInMillis();
        // ZONE_OFFSET is the standard offset without daylight saving, read once to shift all the
        // all-day rows.
        int zoneOffset = today.get(Calendar.ZONE_OFFSET);
        today.set(Calendar.HOUR_OF_DAY, 23);
        today.set(Calendar.MINUTE, 59);
        today.set(Calendar.SECOND, 59);
        SharedPreferences config = mContext.getSharedPreferences(ConfigActivityCalendar.PREFS_NAME, 0);
        Cursor c = null;
        try {
            // Enabled flags follow the 0-based row of the calendars cursor, as in getStateString.
            List<String> ids = new ArrayList<>();
            c = ConfigActivityCalendar.queryCalendars(mContext, null);
            for (int cnt = 0; c != null && c.moveToPosition(cnt); cnt++) {
                // A missing flag counts as enabled; the key is the one ConfigActivityCalendar
                // writes, whatever prefix this reader was given.
                if (config.getBoolean(String.format("OWP-Calendar-PKG-%d", mAppWidgetId) + "calendarEnabled" + cnt, true)) {
                    ids.add(c.getString(0));
                }
            }
            if (c != null) c.close();
            Uri.Builder builder = Uri.parse(ConfigActivityCalendar.getCalendarUriBase(mContext) + "/instances/when").buildUpon();
            ContentUris.appendId(builder, now);
            // 364 days of 86400000 ms each; the long operands keep the product from overflowing an
            // int.
            ContentUris.appendId(builder, now + 364L * 86400000L);
            // The selection starts with -1 and adds one ",?" per id: two ids give calendar_id in
            // (-1,?,?), and with none enabled the list holds only -1.
            c = mContext.getContentResolver().query(builder.build(), new String[]{"title", "begin", "end", "allDay"},
                    "calendar_id in (-1" + TextUtils.join("", Collections.nCopies(ids.size(), ",?")) + ")",
                    ids.toArray(new String[0]), "startDay ASC, startMinute ASC");
            // Reading stops at MAX_ROWS even when more instances remain.
            while (c != null && c.moveToNext() && result.size() < Constants.MAX_ROWS) {
                WidgetDataMulti row = new WidgetDataMulti();
                row.res_str = c.isNull(0) ? " " : c.getString(0);
                row.data = c.getLong(1);
                row.date_end = c.getLong(2);
                // All-day instances start at 00:00 UTC; shift them to local midnight, no time shown.
                if (c.getInt(3) == 1) {
                    row.data -= zoneOffset;
                    row.date_end -= zoneOffset;
                    row.show_time = 0;
                }
                // Anything that begins before 23:59:59 today, including events already running,
                // gets the active colour and counts toward the badge.
                if (row.data < today.getTimeInMillis()) {
                    row.iconResourceName = "active_color";
                    numberOfNotifies++;
                }
                result.add(row);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        // Runs after the try, so a failed query still saves whatever rows were collected before it
        // failed, possibly none.
        CachedDataMulti.saveData(new CachedDataMulti(result, numberOfNotifies, mPrefix, 3), mContext, mAppWidgetId);
        return null;
    }
}
