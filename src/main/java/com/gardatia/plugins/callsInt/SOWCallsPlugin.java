/*
 * Builds call-log rows for a home-screen widget and counts missed calls that have not been
 * followed up. getData reads recent calls through getCallsCursor and turns each one into a
 * WidgetDataMulti with a name or number, a duration and an icon name. getNotify counts recent
 * missed or voicemail entries that have no later incoming or outgoing call from the same number.
 * onReceive handles the widget tap set up by getOnClickActionIntent, stores a reset timestamp that
 * getNotify then respects, and opens the call log. All per-widget settings live in the
 * "CallIntPlugin" preferences under keys suffixed with the widget id.
 */
package com.gardatia.plugins.callsInt;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.util.Log;

import com.gardatia.OfficeWidgetProvider;
import com.gardatia.PermissionsActivity;
import com.gardatia.R;
import com.gardatia.local.utils.Constants;
import com.gardatia.local.utils.LocaleContainer;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Plugin that both supplies widget data and receives its own tap broadcasts; getInstance gives a
 * lazily created shared object, while the system creates separate receiver instances for
 * onReceive, so state shared across them is kept only in the static flag and preferences.
 */
public class SOWCallsPlugin extends BroadcastReceiver implements PluginWorker {
    /** "callsIntPlugin.Broadcast" */
    public final static String BROADCAST_CONST = "callsIntPlugin.Broadcast";
    /** "callsIntPlugin.Broadcast.Activity" */
    public final static String BROADCAST_ACTIVITY_CONST = "callsIntPlugin.Broadcast.Activity";
    /** "callsIntPlugin.Back.Broadcast" */
    public final static String BROADCAST_BACK_CONST = "callsIntPlugin.Back.Broadcast";

    /**
     * Broadcast actions that onReceive handles in the same way: record a reset if there are
     * pending missed calls, then open the call log.
     */
    public final static String HANDLE_RESET_PHONE_COUNTER_ON = "HANDLE_RESET_PHONE_COUNTER_ON";
    public final static String HANDLE_PHONE_ACTION_ON_LOCK_SCREEN = "HANDLE_PHONE_ACTION_ON_LOCK_SCREEN";

    private static final String TAG = SOWCallsPlugin.class.getSimpleName();

    /**
     * Icon resource names handed to the widget through WidgetDataMulti.iconResourceName.
     */
    private static final String ICON_IN_CALL = "in_call";
    private static final String ICON_OUT_CALL = "out_call";
    private static final String ICON_MISS_CALL = "miss_call";

    private static final Uri ALL_CALLS = CallLog.Calls.CONTENT_URI;
    /**
     * Shared by getCallsCursor and getNotify to remember which query form last worked; it starts
     * on the logtype form and flips whenever the preferred form throws, so later calls try the
     * working form first.
     */
    private static boolean samsung_super_log = true;
    /**
     * Variant projection with the extra "logtype" column, always paired with the logtype=100
     * filter.
     */
    private final String[] sams_projection = { CallLog.Calls._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE,
            CallLog.Calls.DURATION, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, "logtype"};
    /**
     * Standard projection used when the logtype form is unavailable.
     */
    private final String[] google_projection = { CallLog.Calls._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE,
            CallLog.Calls.DURATION, CallLog.Calls.NUMBER, CallLog.Calls.TYPE};


    /**
     * Per-widget preference key; here it is only removed in deleteData.
     */
    public static final String PREFS_UPDATE_LNG_PATTERN = "UpdateLNG-%d";

    /**
     * Holder idiom: the instance is created the first time getInstance touches this class.
     */
    private static class SingletonHolder {
        private static final SOWCallsPlugin instance = new SOWCallsPlugin();
    }

    public static SOWCallsPlugin getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Produces at most Constants.MAX_ROWS rows, newest first, or exactly one placeholder row when
     * nothing could be read.
     */
    public ArrayList<WidgetDataMulti> getData(Context context, int appWidgetId) {
        LocaleContainer.setPluginLocale(context);
        Log.d(TAG, "getData()");
        ArrayList<WidgetDataMulti> result = new ArrayList<>(Constants.MAX_ROWS);
        WidgetDataMulti tmpWidgetData;

        final Resources res = context.getResources();

        // The localized text_align string decides whether the duration goes before or after the
        // name.
        boolean direction_right = res.getString(R.string.text_align).equals("right");

        Cursor c = getCallsCursor(context);

        int i = 0;
        try {
            // Any exception in the scan (null cursor, bad type value) ends it silently, keeping
            // rows already added; a null cursor therefore yields the placeholder row.
            if (c.moveToFirst()) {
                do {
                    tmpWidgetData = new WidgetDataMulti();
                    // Call log types 1 and 2 are incoming and outgoing; every other value,
                    // including those above 3 that are reset to 0, ends up with the missed-call
                    // icon and no duration.
                    int res_type = Integer.parseInt(c.getString(c.getColumnIndex(CallLog.Calls.TYPE)));
                    if (res_type > 3) {
                        res_type = 0;
                    }

                    String tmp_number = "";
                    String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                    // Numbers stored as "-1" or "-2" are shown with the unknown-number label
                    // instead of a name.
                    if (number.equalsIgnoreCase("-1") || number.equalsIgnoreCase("-2")) {
                        tmp_number = res.getString(R.string.unknown_number);
                    } else {
                        if (c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME)) == null) {
                            tmp_number = number;
                        } else {
                            tmp_number = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));
                        }
                    }
                    tmpWidgetData.data = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
                    tmpWidgetData.res_str = tmp_number;


                    // Only answered directions get a duration, e.g. an incoming call of 125 s from
                    // a cached name shows as the name followed by "2" and the minutes label.
                    if ((res_type == 1) || (res_type == 2)) {
                        if (direction_right) {
                            tmpWidgetData.res_str = call_duration(c.getLong(c.getColumnIndex(CallLog.Calls.DURATION)), res) + " " + tmpWidgetData.res_str;
                        } else {
                            tmpWidgetData.res_str = tmpWidgetData.res_str + " " + call_duration(c.getLong(c.getColumnIndex(CallLog.Calls.DURATION)), res);
                        }
                    }
                    String iconRes;
                    if (res_type == 1) {
                        iconRes = ICON_IN_CALL;
                    } else if (res_type == 2) {
                        iconRes = ICON_OUT_CALL;
                    } else iconRes = ICON_MISS_CALL;
                    tmpWidgetData.iconResourceName = iconRes;

                    result.add(tmpWidgetData);
                    i++;
                } while (c.moveToNext() && (i < Constants.MAX_ROWS));
            }
        } catch (Exception e) {
        }
        if (c != null) {
            c.close();
        }

        // Placeholder row with show_time 0; on Android 6.0+ a missing permission gives error_code
        // 1 and the permissions message, otherwise the empty-log message.
        if (result.size() == 0) {
            tmpWidgetData = new WidgetDataMulti();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> permissions = new ArrayList<>();
                permissions.addAll(Arrays.asList(PermissionsActivity.callsIntPermissions));
                if (!Utils.isPermissionGranted(context, permissions)) {
                    tmpWidgetData.res_str = res.getString(R.string.empty_permissions_log_msg);
                    tmpWidgetData.error_code = 1;
                    tmpWidgetData.show_time = 0;
                } else {
                    tmpWidgetData.res_str = res.getString(R.string.empty_contacts_log_msg);
                    tmpWidgetData.show_time = 0;
                }
            } else {
                tmpWidgetData.res_str = res.getString(R.string.empty_contacts_log_msg);
                tmpWidgetData.show_time = 0;
            }

            result.add(tmpWidgetData);
        }

        return result;
    }

    /**
     * Returns the newest MAX_ROWS calls, or null if both query forms throw; "LIMIT" is appended to
     * the sort order because ContentResolver.query has no separate limit argument.
     */
    public Cursor getCallsCursor(Context context) {
        Cursor c = null;
        if (samsung_super_log) {
            try {
                c = context.getContentResolver().query(ALL_CALLS,
                        sams_projection,
                        "logtype=100",
                        null,
                        android.provider.CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT " + Constants.MAX_ROWS);
            } catch (Exception e) {
                // The logtype form failed, so remember that and retry once with the standard
                // projection and no filter.
                samsung_super_log = false;
                try {
                    c = context.getContentResolver().query(ALL_CALLS,
                            google_projection,
                            null,
                            null,
                            android.provider.CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT " + Constants.MAX_ROWS);
                } catch (Exception ignored) {

                }
            }
        } else {
            try {
                c = context.getContentResolver().query(ALL_CALLS,
                        google_projection,
                        null,
                        null,
                        android.provider.CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT " + Constants.MAX_ROWS);
            } catch (Exception e) {
                // Mirror case: the standard form failed, so switch the flag back and try the
                // logtype form.
                samsung_super_log = true;
                try {
                    c = context.getContentResolver().query(ALL_CALLS,
                            sams_projection,
                            "logtype=100",
                            null,
                            android.provider.CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT " + Constants.MAX_ROWS);
                } catch (Exception ignored) {

                }
            }
        }
        return c;
    }

    /**
     * The request code and the per-widget data URI are both the widget id, so each widget keeps
     * its own PendingIntent instead of FLAG_UPDATE_CURRENT overwriting another widget's extras.
     */
    public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences("CallIntPlugin", Context.MODE_PRIVATE);

        PendingIntent pIntent;
        // ResetPhoneCNT-<id> defaults to 1, so reset-on-tap is on until configuration stores 0 or
        // less.
        if (config.getInt(String.format("ResetPhoneCNT-%d", appWidgetId), 1) > 0) {
            // The receiver resets the counter and then opens the call log activity
            Intent active = new Intent(HANDLE_RESET_PHONE_COUNTER_ON);
            active.setData(Uri.parse("small_office_widget://calls_reset/" + appWidgetId));
            active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            pIntent = PendingIntent.getBroadcast(context, appWidgetId, active, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            final Intent showLog = new Intent();
            showLog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With reset turned off, the tap goes straight to an activity through the CALL_BUTTON
            // action and this receiver is not involved.
            showLog.setAction("android.intent.action.CALL_BUTTON");
            pIntent = PendingIntent.getActivity(context, appWidgetId, showLog, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pIntent;
    }

    /**
     * Both handled actions have the same effect; other actions are ignored.
     */
    public void onReceive(Context context, Intent intent) {
        int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (intent.getAction().equals(HANDLE_PHONE_ACTION_ON_LOCK_SCREEN) || intent.getAction().equals(HANDLE_RESET_PHONE_COUNTER_ON)) {
            // The timestamp is written only when getNotify finds at least one pending missed call;
            // a result of 0 or -1 leaves the old reset time in place.
            if (getNotify(context, widgetID) > 0) {
                SharedPreferences config = context.getSharedPreferences("CallIntPlugin", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = config.edit();
                // Saved before the counters broadcast: apply() updates the in-memory preferences
                // at once, so the recount already starts from this time.
                edit.putLong(String.format("ResetPhoneCNTLong-%d", widgetID), Calendar.getInstance().getTimeInMillis());
                edit.apply();

                // trigger current counters calculation
                final Intent getCounters = new Intent(context, OfficeWidgetProvider.class);
                getCounters.setAction("com.organizer.GET_COUNTERS");
                Log.d(TAG, "ACTION_WIDGET_GET_COUNTERS was sent");
                context.sendBroadcast(getCounters);
            }

            // The call log opens whether or not a reset happened.
            context.startActivity(getCallLogActivity());
        }
    }

    /**
     * A VIEW intent for the calls directory type; NEW_TASK is needed because it is started from a
     * receiver context, not an activity.
     */
    public Intent getCallLogActivity() {
        Intent showLog = new Intent();
        showLog.setType("vnd.android.cursor.dir/calls");
        showLog.setAction("android.intent.action.VIEW");
        showLog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return showLog;
    }

    /**
     * Returns the number of unanswered missed calls, 0 when the call-log permission is missing on
     * Android 6.0+, or -1 for any other failure.
     */
    public int getNotify(Context context, int widgetID) {
        Cursor c = null;
        ContentResolver cr = context.getContentResolver();
        long date_lim;
        Calendar now_date = Calendar.getInstance();
        // The window reaches back 28,800,000 ms, which is eight hours.
        date_lim = now_date.getTimeInMillis() - 28800000;

        SharedPreferences config = context.getSharedPreferences("CallIntPlugin", Context.MODE_PRIVATE);
        long reset_missing_phone_time = config.getLong(String.format("ResetPhoneCNTLong-%d", widgetID), 0);

        // The later of the eight-hour window and the last reset wins, e.g. a reset one hour ago
        // limits counting to the past hour.
        if (date_lim < reset_missing_phone_time)
            date_lim = reset_missing_phone_time;


        // Selects missed and voicemail entries newer than date_lim, with the same two-form
        // fallback as getCallsCursor.
        if (samsung_super_log) {
            try {
                c = cr.query(ALL_CALLS,
                        sams_projection,
                        "(" + CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE + " or " + CallLog.Calls.TYPE + "=" + CallLog.Calls.VOICEMAIL_TYPE + ") and " + CallLog.Calls.DATE + ">" + date_lim + " and logtype=100",
                        null,
                        null);
            } catch (Exception e) {
                samsung_super_log = false;
                try {
                    c = cr.query(ALL_CALLS,
                            google_projection,
                            "(" + CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE + " or " + CallLog.Calls.TYPE + "=" + CallLog.Calls.VOICEMAIL_TYPE + ") and " + CallLog.Calls.DATE + ">" + date_lim,
                            null,
                            null);
                } catch (Exception ignored) {

                }
            }
        } else {
            try {
                c = cr.query(ALL_CALLS,
                        google_projection,
                        "(" + CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE + " or " + CallLog.Calls.TYPE + "=" + CallLog.Calls.VOICEMAIL_TYPE + ") and " + CallLog.Calls.DATE + ">" + date_lim,
                        null,
                        null);
            } catch (Exception e) {
                samsung_super_log = true;
                try {
                    c = cr.query(ALL_CALLS,
                            sams_projection,
                            "(" + CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE + " or " + CallLog.Calls.TYPE + "=" + CallLog.Calls.VOICEMAIL_TYPE + ") and " + CallLog.Calls.DATE + ">" + date_lim + " and logtype=100",
                            null,
                            null);
                } catch (Exception ignored) {

                }
            }
        }
        int num = 0;
        try {
            if (c.moveToFirst()) {
                do {
                    // For each missed entry, look for an incoming or outgoing call from the same
                    // number after it; the number is bound as an argument, while the dates are
                    // numbers built into the text.
                    String miss_number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                    Long miss_date = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));

                    Cursor c2; //1 - in, 2 - out
                    // The follow-up query uses whichever form the flag now selects and has no
                    // fallback of its own; if it throws, the outer catch returns -1.
                    if (samsung_super_log) {
                        c2 = cr.query(ALL_CALLS,
                                sams_projection,
                                "(" + CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE
                                        + " or " + CallLog.Calls.TYPE + "=" + CallLog.Calls.INCOMING_TYPE
                                        + ") and " + CallLog.Calls.NUMBER + "=?"
                                        + " and " + CallLog.Calls.DATE + ">" + miss_date + " and logtype=100",
                                new String[]{String.valueOf(miss_number)},
                                null);
                    } else {
                        c2 = cr.query(ALL_CALLS,
                                google_projection,
                                "(" + CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE
                                        + " or " + CallLog.Calls.TYPE + "=" + CallLog.Calls.INCOMING_TYPE
                                        + ") and " + CallLog.Calls.NUMBER + "=?"
                                        + " and " + CallLog.Calls.DATE + ">" + miss_date,
                                new String[]{String.valueOf(miss_number)},
                                null);
                    }
                    // Each missed row is counted on its own, so two missed calls from one number
                    // with no later call count as 2.
                    if (c2.getCount() == 0) {
                        num++;
                    }

                    if (c2 != null && !c2.isClosed()) {
                        c2.close();
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // A failure means -1 unless a missing permission explains it, in which case the count
            // is 0 so no error count is shown.
            num = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> permissions = new ArrayList<>();
                permissions.addAll(Arrays.asList(PermissionsActivity.callsIntPermissions));
                if (!Utils.isPermissionGranted(context, permissions)) {
                    num = 0;
                }
            }
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return num;
    }

    /**
     * Opens ConfigActivityCalls for one widget; pluginAdd is passed through unchanged.
     */
    public Intent getConfigActivity(Context context, int widgetID, int pluginAdd) {
        Intent intentActivity = new Intent(context, ConfigActivityCalls.class);
        intentActivity.putExtra("PluginAdd", pluginAdd);
        intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        return intentActivity;
    }


    /**
     * Formats seconds coarsely: 18000 gives "4+" hours, 5400 gives "1.30" and the singular hour
     * label, 7300 gives "2" hours, 125 gives "2" minutes, and 45 gives "45" seconds.
     */
    private String call_duration(Long sec, Resources res) {
        Double hour_f = 0.d;
        Double min_f = 0.d;
        Double sec_f = 0.d;
        int hour = 0, min = 0, seconds = 0;
        String str = "";

        // sec / 3600 is whole-number long division, so the floor only converts the result to a
        // double.
        hour_f = Math.floor(sec / 3600);
        min_f = Math.floor((sec - (hour_f * 3600)) / 60);
        sec_f = Math.floor(sec - (hour_f * 3600) - (min_f * 60));

        hour = hour_f.intValue();
        min = min_f.intValue();
        seconds = sec_f.intValue();

        if (hour > 4) {
            str = "4+ " + res.getString(R.string.hours_label);
        } else if (hour > 0) {
            str += hour;
            // Only whole or half hours are shown: 30 to 59 extra minutes add ".30", and fewer are
            // dropped.
            if (min > 29) {
                str += ".30";
            }

            str += " " + (hour == 1 ? res.getString(R.string.hour_label) : res.getString(R.string.hours_label));
        } else {
            if (min > 0) {
                str = "" + min + " " + res.getString(R.string.minuts_prefix);
            } else {
                str = "" + seconds + " " + res.getString(R.string.seconds_prefix);
            }
        }
        return str;
    }

    @Override
    public ArrayList<WidgetDataMulti> forceGetData(Context context, int appWidgetId) {
        return getData(context, appWidgetId);
    }

    /**
     * Empty because getData queries the provider on every call and keeps no cache to refresh.
     */
    @Override
    public void forceUpdateCache(Context context, int appWidgetId) {
    }

    public void checkOldConfig(Context context, int appWidgetId, int instanceNumber) {
    }


    /**
     * Returns the smallest non-zero OWP-Phone-Interval across the given widgets, e.g. stored
     * values {0, 300, 60} give 60; if none is set the result is 0.
     */
    @Override
    public int getMinimalInterval(Context context, int[] appWidgetIds) {
        SharedPreferences config = context.getSharedPreferences("CallIntPlugin", Context.MODE_PRIVATE);
        int min = 0;
        List<Integer> intervals = new ArrayList<>();
        for (int appWidgetId : appWidgetIds) {
            int interval = config.getInt(String.format("OWP-Phone-Interval-%d", appWidgetId), 0);
            if (interval != 0) {
                intervals.add(interval);
            }
        }
        if (intervals.size() != 0) {
            min = intervals.get(0);
            for (int interval : intervals) {
                if (interval < min) min = interval;
            }
        }
        return min;
    }

    /**
     * Removes this widget's update, interval and reset-on-tap settings in a single apply.
     */
    public void deleteData(Context context, int appWidgetId) {
        SharedPreferences.Editor configEditor = context.getSharedPreferences("CallIntPlugin", Context.MODE_PRIVATE).edit();

        configEditor.remove(String.format(PREFS_UPDATE_LNG_PATTERN, appWidgetId));
        configEditor.remove(String.format("OWP-Phone-Interval-%d", appWidgetId));
        configEditor.remove(String.format("ResetPhoneCNT-%d", appWidgetId));

        configEditor.apply();
    }

    public String getStateString(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences("CallIntPlugin", Context.MODE_PRIVATE);
        String state = "";
        final Resources res = context.getResources();

        state = context.getString(R.string.update) + " ";
        // Intervals are in seconds: 120 reads as "2" minutes and 90 as "90" seconds; an unset
        // interval falls back to the first configurable value.
        int nowInterval = config.getInt(String.format("OWP-Phone-Interval-%d", appWidgetId), ConfigActivityCalls.intervals[0]);
        if (nowInterval % 60 == 0) {
            state += nowInterval / 60 + " " + res.getString(R.string.minuts_prefix);
        } else state += nowInterval + " " + res.getString(R.string.seconds_prefix);

        // An unset key counts as on, as in getOnClickActionIntent.
        if (config.getInt(String.format("ResetPhoneCNT-%d", appWidgetId), 1) == 1) {
            state += ", " + context.getString(R.string.reset_on_click);
        }

        return state;
    }

    public ArrayList<WidgetDataMulti> getDataMultiline(Context context, int appWidgetId) {
        return getData(context, appWidgetId);
    }

    public ArrayList<WidgetDataMulti> forceGetDataMultiline(Context context, int appWidgetId) {
        return forceGetData(context, appWidgetId);
    }

    /**
     * Only one instance of this plugin is allowed per widget.
     */
    public int getMaxInstanceCount() {
        return 1;
    }

    /**
     * Empty: the plugin relies on polling at the configured interval rather than on content
     * observers.
     */
    public void registerObserver(Context context) {}

    public void unregisterObserver(Context context) {}
}
