/*
 * Calendar plugin singleton whose getData checks whether the per-widget refresh interval has
 * elapsed, starts a background CalendarReader if none is running, and returns the cached rows
 * stored under "calendar#0" or a single placeholder row. forceGetData zeroes the stored
 * last-update time so the following check starts a read. getOnClickActionIntent builds a launch
 * intent for a configured or well-known calendar app, and getStateString lists enabled calendar
 * names from the calendar content provider. State is shared through the "CalendarPlugin"
 * SharedPreferences and the static readers array.
 */
package com.gardatia.plugins.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.gardatia.PermissionsActivity;
import com.gardatia.R;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SOWCalendarPlugin implements PluginWorker {

    public static final String LOG_TAG = "SOWCalendarPlugin";
    private static final String PLUG_PREFIX = "calendar";
    /**
     * One background reader slot per instance number; the length of 1 matches getMaxInstanceCount,
     * so only index 0 is valid.
     */
    public static CalendarReader[] readers = new CalendarReader[1];
    /**
     * Never reassigned in this class, so the cache key is always "calendar#0" and the reader slot
     * always 0.
     */
    private int mInstanceNumber = 0;

    public static SOWCalendarPlugin getInstance() {
        return SingletonHolder.instance;
    }

    public Intent getConfigActivity(final Context context, final int appWidgetId, final int pluginAdd) {
        Intent intent = new Intent(context, ConfigActivityCalendar.class);
        intent.putExtra("PluginAdd", pluginAdd);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return intent;
    }

    /**
     * Synchronized on the singleton, so two concurrent refreshes cannot both see an idle reader
     * slot and start two reads.
     */
    public synchronized List<WidgetDataMulti> getData(final Context context, final int appWidgetId) {
        // Only starts an asynchronous read; the list returned below is the cache as it stands now,
        // so fresh results appear on a later call.
        checkUpdateTime(context, appWidgetId, mInstanceNumber);

        ArrayList<WidgetDataMulti> result = new ArrayList<WidgetDataMulti>();

        List<WidgetDataMulti> tmpList;
        CachedDataMulti cachedDataMulti;
        cachedDataMulti = CachedDataMulti.getData(PLUG_PREFIX + "#" + mInstanceNumber, context, appWidgetId);

        // A missing cache or an empty list yields a placeholder row; a cache whose getData() is
        // null skips this branch and the method returns null.
        if (cachedDataMulti == null || (cachedDataMulti.getData() != null &&
                cachedDataMulti.getData().size() == 0)) {
            WidgetDataMulti placeholder = new WidgetDataMulti();

            // From API 23 calendar permission is granted at runtime, so a missing grant gets the
            // permissions message and error_code 1 instead of the empty-calendar message.
            if (Build.VERSION.SDK_INT >= 23) {
                List<String> permissions = new ArrayList<String>();
                permissions.addAll(Arrays.asList(PermissionsActivity.calendarPermissions));
                if (!Utils.isPermissionGranted(context, permissions)) {
                    placeholder.res_str = context.getString(R.string.empty_permissions_log_msg);
                    placeholder.error_code = 1;
                    placeholder.show_time = 0;
                } else {
                    placeholder.res_str = context.getString(R.string.empty_calendar_log_msg);
                    placeholder.show_time = 0;
                }
            } else {
                placeholder.res_str = context.getString(R.string.empty_calendar_log_msg);
                placeholder.show_time = 0;
            }
            result.add(placeholder);
            tmpList = result;
        } else {
            tmpList = cachedDataMulti.getData();
            // Only a null list can reach this test, because an empty one took the placeholder
            // branch above.
            if (tmpList == null || tmpList.size() == 0) {
                tmpList = null;
            }
        }
        return tmpList;
    }

    /**
     * Interval is stored in seconds (default 300) and the last update in milliseconds, hence the
     * multiplication by 1000 below.
     */
    protected static void checkUpdateTime(final Context context, final int appWidgetId, int instanceNumber) {
        SharedPreferences config = context.getSharedPreferences(
                "CalendarPlugin", 0);

        int update_interval = config.getInt(String.format("OWP-Calendar-Interval-%d", appWidgetId), 300);

        long lastUpdateTime = config.getLong(String.format("OWP-Calendar-Last-Update-Interval-%d", appWidgetId), 0);

        Log.d(LOG_TAG, "diff: " + (System.currentTimeMillis() - lastUpdateTime) + " upd_interl" + (update_interval * 1000));
        // With interval 300 the threshold is 300000 ms: 200000 ms since the last update does
        // nothing, 400000 ms starts a read; a negative difference, as after the clock moves back,
        // also starts one.
        if (System.currentTimeMillis() - lastUpdateTime > update_interval * 1000
                || System.currentTimeMillis() - lastUpdateTime < 0 ) {

            Log.d(LOG_TAG, "Its time to update sms");

            // An AsyncTask executes only once, so a new reader is built whenever the slot is empty
            // or the previous task is pending or finished rather than running.
            if (readers[instanceNumber] == null || readers[instanceNumber].getStatus() != AsyncTask.Status.RUNNING) {
                readers[instanceNumber] = new CalendarReader(context, appWidgetId, PLUG_PREFIX + "#" + instanceNumber);
                try {
                    Log.d(LOG_TAG, "Pre-update");
                    readers[instanceNumber].execute();
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getLocalizedMessage());
                }
            }

            // Written even when execute threw or a reader was already running, so the next attempt
            // waits a full interval.
            config.edit().putLong(String.format("OWP-Calendar-Last-Update-Interval-%d", appWidgetId), System.currentTimeMillis()).apply();
        }
    }

    /**
     * Tries the package stored for this widget, then three fixed calendar packages in order; the
     * first non-null launch intent wins, else an empty Intent is used.
     */
    public PendingIntent getOnClickActionIntent(final Context context, final int appWidgetId) {
        Intent calendarIntent = null;
        Calendar cdate = Calendar.getInstance();

        PackageManager pm = context.getPackageManager();
        SharedPreferences config = context.getSharedPreferences("CalendarPlugin", 0);

        String appPackage = config.getString(String.format("OWP-Calendar-PKG-%d", appWidgetId), "");
        if (!TextUtils.isEmpty(appPackage)) {
            try {
                calendarIntent = pm.getLaunchIntentForPackage(appPackage);
            } catch (Exception e) {
            }
        }

        if (calendarIntent == null) {
            try {
                calendarIntent = pm.getLaunchIntentForPackage("com.htc.calendar");
            } catch (Exception e) {
            }
        }
        if (calendarIntent == null) {
            try {
                calendarIntent = pm.getLaunchIntentForPackage("com.android.calendar");
            } catch (Exception e) {
            }
        }
        if (calendarIntent == null) {
            try {
                calendarIntent = pm.getLaunchIntentForPackage("com.google.android.calendar");
            } catch (Exception e) {
            }
        }
        if (calendarIntent == null) { calendarIntent= new Intent(); }

        // Passes the current time as "beginTime" so a calendar app that reads this extra opens at
        // now.
        calendarIntent.putExtra("beginTime", cdate.getTimeInMillis());
        calendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, keeping
        // "beginTime" current.
        return PendingIntent.getActivity(context, 0, calendarIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int getNotify(final Context context, final int appWidgetId) {
        CachedDataMulti cachedDataMulti = CachedDataMulti.getData(PLUG_PREFIX + "#" + mInstanceNumber, context, appWidgetId);
        return cachedDataMulti == null ? 0 : cachedDataMulti.getNumberOfNotify();
    }

    /**
     * apply() updates the in-memory preferences at once, so the getData call below already reads a
     * last-update time of 0 and starts a read.
     */
    public List<WidgetDataMulti> forceGetData(final Context context, final int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(
                "CalendarPlugin", 0);

        SharedPreferences.Editor prefsEditor = config.edit();
        prefsEditor.putLong(String.format("OWP-Calendar-Last-Update-Interval-%d", appWidgetId), 0);
        prefsEditor.apply();
        return getData(context, appWidgetId);
    }

    public List<WidgetDataMulti> getDataMultiline(final Context context, final int appWidgetId) {
        return getData(context, appWidgetId);
    }

    public List<WidgetDataMulti> forceGetDataMultiline(final Context context, final int appWidgetId) {
        return forceGetData(context, appWidgetId);
    }

    @Override
    public int getMinimalInterval(Context context, int[] appWidgetIdList) {
        int minimumInterval = 0;
        SharedPreferences config = context.getSharedPreferences("CalendarPlugin", 0);
        ArrayList<Integer> updateIntervals = new ArrayList<Integer>();
        for (int appWidgetId : appWidgetIdList) {
            int interval = config.getInt(String.format("OWP-Calendar-Interval-%d", appWidgetId), 0);
            if (interval != 0) {
                updateIntervals.add(interval);
            }
        }
        if (updateIntervals.size() != 0) {
            minimumInterval = updateIntervals.get(0);
            for (int interval : updateIntervals) {
                if (interval < minimumInterval) minimumInterval = interval;
            }
        }
        return minimumInterval;
    }

    @Override
    public void deleteData(Context context, int appWidgetId) {
        CachedDataMulti.deleteData(PLUG_PREFIX + "#" + mInstanceNumber, context, appWidgetId);
    }

    public void registerObserver(Context context) {
    }

    public void unregisterObserver(Context context) {
    }

    public void forceUpdateCache(Context context, int appWidgetId) {
        forceGetData(context, appWidgetId);
    }

    @Override
    public void checkOldConfig(Context context, int appWidgetId, int instanceNumber) {

    }

    @Override
    public String getStateString(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences("CalendarPlugin", 0);
        int cnt = 0;
        String state = "";

        int calendars = 0;
        String calendarUriBase = "";
        ProviderInfo pinfo = context.getPackageManager().resolveContentProvider("calendar", 0);
        if(pinfo == null) {
            if(context.getPackageManager().resolveContentProvider("com.android.calendar", 0) != null) {
                calendarUriBase = "content://com.android.calendar";
            }
        } else {
            calendarUriBase = "content://calendar";
        }
        // Get cursor
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = null;

        // Before API 14 the calendars table uses "displayName" and "selected"; later versions use
        // "calendar_displayName" and "visible".
        if(Build.VERSION.SDK_INT < 14) {
            c = contentResolver.query(Uri.parse(calendarUriBase + "/calendars"),
                    new String[]{ "_id", "displayName", "selected" },
                    null, null, null);
        } else {
            try {
                c = contentResolver.query(Uri.parse(calendarUriBase + "/calendars"),
                        new String[]{ "_id", "calendar_displayName", "visible" },
                        null, null, null);
            } catch (Exception e) {}
        }

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // The enable flag is keyed by row position, defaulting to true, so flags
                    // follow the order in which the provider returns calendars.
                    if (config.getBoolean(String.format("OWP-Calendar-PKG-%d", appWidgetId) +
                            "calendarEnabled" + cnt, true)) {
                        if (calendars != 0) {
                            state += ", ";
                        }
                        state += c.getString(1);
                        calendars++;
                    }
                    cnt++;
                } while(c.moveToNext());
            }
        }

        if (c != null) {
            c.close();
        }

        // Two enabled calendars "Work" and "Home" give "2: Work, Home"; none, or no cursor, gives
        // "0: ".
        return calendars + ": " + state;
    }

    @Override
    public int getMaxInstanceCount() {
        return 1;
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes that creation happen once.
     */
    private static class SingletonHolder {
        private static final SOWCalendarPlugin instance = new SOWCalendarPlugin();
    }
}
