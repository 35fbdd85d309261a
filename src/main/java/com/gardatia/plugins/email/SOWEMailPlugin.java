/*
 * Serves the email widget plugin for up to three instances per widget, each keeping its settings
 * in the widget's own preferences file under keys ending in the instance number. getNotify runs
 * checkUpdateTime, which starts a background EMailReader for the instance once the interval has
 * passed, or writes an authentication error into the cache. The getData methods only read the
 * cached result stored under "email#" plus the instance number. The force methods reset the last
 * update time to 0 before calling getNotify.
 */
package com.gardatia.plugins.email;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import com.gardatia.R;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.List;

public class SOWEMailPlugin implements PluginWorker {
    public static final String PLUG_PREFIX = "email";
    /**
     * Selects the key suffix in the preferences and the cache key for every call on this object.
     */
    private int mInstanceNumber;
    public static final String PREFS_UPDATE_LNG_PATTERN = "UpdateLNG-%d";
    public static final int MAX_INSTANCES = 3;
    /**
     * Holds at most one reader per instance number across all widgets, so while instance 1 is
     * fetching for one widget, checkUpdateTime starts no reader for instance 1 of any other
     * widget.
     */
    public static EMailReader[] readers = new EMailReader[MAX_INSTANCES];

    /**
     * Returns null outside 0..MAX_INSTANCES-1, so the instance number can safely index readers.
     */
    public static SOWEMailPlugin getInstance(int instance_number) {
        return (instance_number >= 0 && instance_number < MAX_INSTANCES) ? new SOWEMailPlugin(instance_number) : null;
    }

    private SOWEMailPlugin(int instance_number) {
        mInstanceNumber = instance_number;
    }

    static boolean get24HourMode(Context context) {
        // Falls back to 12-hour mode (false) when the system call throws.
        boolean ret = false;
        try {
            ret = DateFormat.is24HourFormat(context);
        } catch (Exception e) {
        }
        return ret;
    }

   @Override
    public List<WidgetDataMulti> getData(Context context, int appWidgetId) {
        List<WidgetDataMulti> alWidgetData;

        // For instance 0 the cache key is "email#0", the same string passed to EMailReader and
        // used by authError.
        CachedDataMulti cachedData = CachedDataMulti.getData(PLUG_PREFIX+"#"+mInstanceNumber, context, appWidgetId);
        if (cachedData == null)
            alWidgetData = getEmptyDataMulti(context);
        else {
            alWidgetData = cachedData.getData();
            if (alWidgetData == null || alWidgetData.size() == 0)
                alWidgetData = getLoadingDataMulti(context);
            else {
                // Flattens two-line entries into one string by joining the first two elements with
                // no separator, so ["Inbox", "5"] becomes "Inbox5". Each non-null array needs at
                // least two elements, and multiline_res_str is set to null on every entry it
                // joins.
                for (WidgetDataMulti data : alWidgetData) {
                    if (data.multiline_res_str != null) {
                        data.res_str = data.multiline_res_str[0];
                        data.res_str+=data.multiline_res_str[1];
                        data.multiline_res_str = null;
                    }
                }
            }
        }
        return alWidgetData;
    }

    public static ArrayList<WidgetDataMulti> getLoadingDataMulti(Context context) {
        ArrayList<WidgetDataMulti> alWidgetData = new ArrayList<WidgetDataMulti>();
        WidgetDataMulti wd = new WidgetDataMulti();
        wd.res_str = context.getResources().getString(R.string.loading_message);
        alWidgetData.add(wd);
        return alWidgetData;
    }

    /**
     * Returns the same single loading entry as getLoadingDataMulti and is used when no cache
     * exists yet.
     */
    public static ArrayList<WidgetDataMulti> getEmptyDataMulti(Context context) {
        ArrayList<WidgetDataMulti> alWidgetData = new ArrayList<WidgetDataMulti>();
        WidgetDataMulti wd = new WidgetDataMulti();
        wd.res_str = context.getResources().getString(R.string.loading_message);
        alWidgetData.add(wd);
        return alWidgetData;
    }

    @Override
    public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {
        return Utils.getMailOnClickActionIntent(context, appWidgetId, mInstanceNumber, false);
    }

    @Override
    public int getNotify(Context context, int appWidgetId) {
        // Calling this may start a check. Because EMailReader runs in the background, the count
        // returned below still comes from the previous result.
        checkUpdateTime(context, appWidgetId, mInstanceNumber);
        CachedDataMulti cachedData = CachedDataMulti.getData(PLUG_PREFIX + "#" + mInstanceNumber, context, appWidgetId);
        return cachedData == null ? 0 : cachedData.getNumberOfNotify();
    }

    @Override
    public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd) {
        Intent intentActivity = new Intent(context, ConfigActivityEMail.class);
        intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentActivity.putExtra("PluginAdd", pluginAdd);
        intentActivity.putExtra("instance_number", mInstanceNumber);
        return intentActivity;
    }

    protected static void checkUpdateTime(Context context, int appWidgetId, int instanceNumber) {
        SharedPreferences config = context.getSharedPreferences(String.format("EMailPlugin-%d", appWidgetId), 0);
        final int update_interval = config.getInt(String.format("OWP-EMail-Interval-%d", instanceNumber), ConfigActivityEMail.DEFAULT_INTERVAL);
        long lastUpdateTime = config.getLong(String.format("OWP-EMail-LastUpdateTime-%d", instanceNumber), 0);

        // Intervals are stored in seconds, so an interval of 300 gives 300000 ms. A last update
        // time of 0, left by the force methods or never set, makes the check run at once.
        if (System.currentTimeMillis() - lastUpdateTime > (update_interval * 1000)) {
            String user = config.getString(String.format("OWP-EMail-aEmail-%d", instanceNumber), "");
            String password = config.getString(String.format("OWP-EMail-aPassword-%d", instanceNumber), "");
            int protocolType = config.getInt(String.format("OWP-EMail-aProtocol-%d", instanceNumber), 0);
            String port = config.getString(String.format("OWP-EMail-aPort-%d", instanceNumber), "");
            String mailHost = config.getString(String.format("OWP-EMail-aHost-%d", instanceNumber), "");
            boolean isSSL = config.getBoolean(String.format("OWP_Email_aSSL-%d", instanceNumber), true);
            boolean isIgnoredUntrustedCA = config.getBoolean(String.format("OWP_Email_aIgnoreUntrusted-%d", instanceNumber), false);

            // A pending or finished reader is replaced; a running one is left alone and no second
            // fetch starts.
            if (readers[instanceNumber] == null || readers[instanceNumber].getStatus() != AsyncTask.Status.RUNNING) {
                // User, password and host must be non-empty, and a port is needed except for
                // Exchange EWS. Otherwise authError writes an error entry into this instance's
                // cache.
                if (user.length() > 0 && password.length() > 0 && (port.length() > 0 || protocolType == ConfigActivityEMail.Protocol.EXCHANGE_EWS.getId()) && mailHost.length() > 0) {
                    readers[instanceNumber] = new EMailReader(user, password, context, protocolType, port, mailHost, PLUG_PREFIX + "#" + instanceNumber,
                            isSSL, isIgnoredUntrustedCA);
                    readers[instanceNumber].execute(appWidgetId);
                } else {
                    authError(context, appWidgetId, context.getString(R.string.error_email_authentication_failed_message), instanceNumber);
                }
            }
            // The time is stamped whether a reader started, was already running or the settings
            // failed the check, so the next attempt waits a full interval in each case.
            config.edit().putLong(String.format("OWP-EMail-LastUpdateTime-%d", instanceNumber), System.currentTimeMillis()).apply();
        }
    }

    @Override
    public List<WidgetDataMulti> forceGetData(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(String.format("EMailPlugin-%d", appWidgetId), 0);
        SharedPreferences.Editor configEditor = config.edit();
        long lastUpdateTime = 0;
        // apply updates the in-memory preferences at once, so the checkUpdateTime run inside
        // getNotify reads the 0 just written and starts a check.
        configEditor.putLong(String.format("OWP-EMail-LastUpdateTime-%d", mInstanceNumber), lastUpdateTime).apply();
        getNotify(context, appWidgetId);
        return getData(context, appWidgetId);
    }

    @Override
    public int getMinimalInterval(Context context, int[] appWidgetIdList) {
        int minimumInterval = 0;

        // Collects every non-zero interval of all three instance slots of each widget, including
        // unused slots, which read as DEFAULT_INTERVAL. For one widget with 600, 0 and 900 the
        // result is 600; with no non-zero intervals it is 0.
        ArrayList<Integer> updateIntervals = new ArrayList<Integer>();
        for (int appWidgetId : appWidgetIdList) {
            SharedPreferences config = context.getSharedPreferences(String.format("EMailPlugin-%d", appWidgetId), 0);

            for (int i = 0; i < MAX_INSTANCES; i++) {
                final int interval = config.getInt(String.format("OWP-EMail-Interval-%d", i), ConfigActivityEMail.DEFAULT_INTERVAL);
                if (interval != 0) {
                    updateIntervals.add(interval);
                }
            }
        }
        if (updateIntervals.size() != 0) {
            minimumInterval = updateIntervals.get(0);
            for (Integer interval : updateIntervals) {
                if (interval < minimumInterval) {
                    minimumInterval = interval;
                }
            }
        }
        return minimumInterval;
    }

    @Override
    public void deleteData(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(String.format("EMailPlugin-%d", appWidgetId), 0);

        SharedPreferences.Editor configEditor = config.edit();
        // Removes only the action, package, interval, email and password keys of this instance.
        // Host, port, protocol, SSL flags and the last update time stay in the file.
        configEditor.remove(String.format("OWP-EMAIL-ACT-%d", mInstanceNumber))
                .remove(String.format("OWP-EMAIL-PKG-%d", mInstanceNumber))
                .remove(String.format("OWP-EMail-Interval-%d", mInstanceNumber))
                .remove(String.format("OWP-EMail-aEmail-%d", mInstanceNumber))
                .remove(String.format("OWP-EMail-aPassword-%d", mInstanceNumber));
        configEditor.apply();
    }


    @Override
    public String getStateString(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(String.format("EMailPlugin-%d", appWidgetId), 0);
        Resources res = context.getResources();
        // Starts with the stored email address, or the not-logged text when none is stored.
        String state = config.getString(String.format("OWP-EMail-aEmail-%d", mInstanceNumber), context.getString(R.string.not_logged)) + ", " + res.getString(R.string.update) + " ";
        final int nowInterval = config.getInt(String.format("OWP-EMail-Interval-%d", mInstanceNumber), ConfigActivityEMail.DEFAULT_INTERVAL);
        // An interval divisible by 60 is shown in minutes, so 300 reads as "5" plus the minutes
        // text and 90 reads as "90" plus the seconds text.
        if (nowInterval % 60 == 0)
            state += (nowInterval / 60) + " " + res.getString(R.string.minuts_prefix);
        else
            state += (nowInterval) + " " + res.getString(R.string.seconds_prefix);
        return state;
    }

    @Override
    public List<WidgetDataMulti> getDataMultiline(Context context, int appWidgetId) {
        List<WidgetDataMulti> alWidgetData;

        CachedDataMulti cachedDataMulti = CachedDataMulti.getData(PLUG_PREFIX + "#" + mInstanceNumber, context, appWidgetId);
        if (cachedDataMulti == null)
            alWidgetData = getEmptyDataMulti(context);
        else {
            // Unlike getData, multiline entries are returned as cached, without joining their
            // lines.
            alWidgetData = cachedDataMulti.getData();
            if (alWidgetData == null || alWidgetData.size() == 0)
                alWidgetData = getLoadingDataMulti(context);
        }
        return alWidgetData;
    }

    @Override
    public List<WidgetDataMulti> forceGetDataMultiline(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(String.format("EMailPlugin-%d", appWidgetId), 0);
        SharedPreferences.Editor configEditor = config.edit();
        long lastUpdateTime = 0;
        // Same reset as forceGetData, so getNotify starts a check before the multiline cache is
        // read.
        configEditor.putLong(String.format("OWP-EMail-LastUpdateTime-%d", mInstanceNumber), lastUpdateTime).apply();
        getNotify(context, appWidgetId);
        return getDataMultiline(context, appWidgetId);
    }

    /**
     * Replaces this instance's cache with a single entry carrying the message and error_code 1 and
     * zero notifications, so getNotify then returns 0.
     */
    private static void authError(Context context, int appWidgetId, String errMsg, int instanceNumber) {
        WidgetDataMulti tmpData = new WidgetDataMulti();
        ArrayList<WidgetDataMulti> newCache = new ArrayList<>();

        tmpData.res_str = errMsg;
        tmpData.error_code = 1;
        newCache.add(tmpData);
        final int numberOfNotifies = 0;
        CachedDataMulti cachedData = new CachedDataMulti(newCache, numberOfNotifies, PLUG_PREFIX + "#" + instanceNumber, 1);
        CachedDataMulti.saveData(cachedData, context, appWidgetId);
    }

    @Override
    public int getMaxInstanceCount() {
        // Matches the readers array size and the range getInstance accepts.
        return MAX_INSTANCES;
    }

    @Override
    public void forceUpdateCache(Context context, int appWidgetId) {

    }

    @Override
    public void checkOldConfig(Context context, int appWidgetId, int instanceNumber) {
        SharedPreferences config = context.getSharedPreferences(String.format("EMailPlugin-%d", appWidgetId), 0);

        // The default 0 makes a file that was never stamped count as older than the installed
        // version code, so it goes through onUpgrade.
        int old = config.getInt("OWD-Version-Code-%d",0);
        int current;
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // The widget id is passed as the source number and the instance number as the target,
            // so settings stored under the widget id move to the instance keys.
            if (old < current)
                EmailSharedPreferenceUpdater.onUpgrade(context, config, appWidgetId, instanceNumber, old, current);
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails, nothing is migrated and no version is stamped, so the
            // next call tries again.
            e.printStackTrace();
        }
    }

    @Override
    public void registerObserver(Context context) {

    }

    @Override
    public void unregisterObserver(Context context) {

    }
}
