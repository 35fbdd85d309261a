/*
 * Gmail worker for the widget host, each object bound to one instance slot (0 to 2) and to that
 * slot's keys in the widget's preference file. Display calls go through getNotify, which lets
 * checkUpdateTime start a GMailReader once the interval has passed and then reads whatever
 * CachedDataMulti holds under "gmail#<slot>". The reader fills that cache in the background, so a
 * refresh appears only on a later call. The force methods zero the last update time first, so the
 * next check always starts a read. The static readers array links calls across objects and keeps a
 * slot from starting a second reader while one is running.
 */
package com.gardatia.plugins.gmail;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.google.api.services.gmail.GmailScopes;
import com.gardatia.R;
import com.gardatia.plugins.email.SOWEMailPlugin;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.List;

/**
 * Worker for one Gmail account, with at most MAX_INSTANCES per widget. Each widget has its own
 * preference file, "GMailPlugin-<widgetId>", and every key ends with the instance number.
 */
public class SOWGMailPlugin implements PluginWorker {
    /**
     * Combined with "#" and the instance number to form the cache key, e.g. "gmail#1".
     */
    public static final String PLUG_PREFIX = "gmail";
    public static final String[] SCOPES = {GmailScopes.GMAIL_READONLY};
    /**
     * Valid slots are 0, 1 and 2; it also sizes the readers array and bounds the loop in
     * getMinimalInterval.
     */
    public static final int MAX_INSTANCES = 3;
    /**
     * Shared by all widgets and indexed only by instance number.
     */
    public static GMailReader[] readers = new GMailReader[MAX_INSTANCES];
    /**
     * Fixed at construction; it picks both the preference key suffix and the cache key.
     */
    private int mInstanceNumber;

    /**
     * Builds a new object on every call; anything outside 0 to 2 gives null, e.g. getInstance(3),
     * so callers must check the result.
     */
    public static SOWGMailPlugin getInstance(int instance_number) {
        return (instance_number >= 0 && instance_number < MAX_INSTANCES) ? new SOWGMailPlugin(instance_number) : null;
    }

    private SOWGMailPlugin(int instance_number) {
        mInstanceNumber = instance_number;
    }

    @Override
    public List<WidgetDataMulti> getData(Context context, int appWidgetId) {
        List<WidgetDataMulti> alWidgetData = getDataMultiline(context, appWidgetId);
        // Joins the sender and subject parts into res_str for single-line display.
        for (WidgetDataMulti data : alWidgetData) {
            // Rows without multiline parts, such as loading or error rows, pass through unchanged.
            // Clearing the parts leaves res_str as the row's only text.
            if (data.multiline_res_str != null) {
                data.res_str = data.multiline_res_str[0] + data.multiline_res_str[1];
                data.multiline_res_str = null;
            }
        }
        return alWidgetData;
    }

    public static List<WidgetDataMulti> getLoadingDataMulti(Context context) {
        return SOWEMailPlugin.getEmptyDataMulti(context);
    }

    @Override
    public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {
        return Utils.getMailOnClickActionIntent(context, appWidgetId, mInstanceNumber, true);
    }

    /**
     * May start a background refresh; the count comes from the cache as it is now.
     */
    @Override
    public int getNotify(Context context, int appWidgetId) {
        // The current display rows become the reader's oldData; the count below is read before any
        // reader it starts has finished, so it reflects the previous read.
        checkUpdateTime(context, appWidgetId, getDataMultiline(context, appWidgetId), mInstanceNumber);
        // The same key that getDataMultiline and checkUpdateTime use, so all three see one cache.
        CachedDataMulti cachedData = CachedDataMulti.getData(PLUG_PREFIX + "#" + mInstanceNumber, context, appWidgetId);
        return cachedData == null ? 0 : cachedData.getNumberOfNotify();
    }

    @Override
    public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd) {
        Intent intentActivity = new Intent(context, ConfigActivityGMail.class);
        intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentActivity.putExtra("PluginAdd", pluginAdd);
        intentActivity.putExtra("instance_number", mInstanceNumber);
        return intentActivity;
    }

    /**
     * Starts a reader over oldData once the interval (seconds, 300 by default) has passed and no
     * reader of this slot is running. Without an account an auth-error row is cached instead.
     */
    public static void checkUpdateTime(Context context, int appWidgetId, List<WidgetDataMulti> oldData, int instanceNumber) {
        SharedPreferences config = context.getSharedPreferences(String.format(ConfigActivityGMail.PREFS_NAME, appWidgetId), 0);
        final int update_interval = config.getInt(String.format(ConfigActivityGMail.PREFS_GMAIL_INTERVAL, instanceNumber), ConfigActivityGMail.DEFAULT_INTERVAL);
        long lastUpdateTime = config.getLong(String.format(ConfigActivityGMail.PREFS_GMAIL_LAST_UPDATE_TIME, instanceNumber), 0);

        // The interval is in seconds. With 300 and a last update 200000 ms ago, 200000 > 300000 is
        // false and nothing happens; a stored time of 0 always passes.
        if (System.currentTimeMillis() - lastUpdateTime > (update_interval * 1000L)) {
            String account = config.getString(String.format(ConfigActivityGMail.PREFS_GMAIL_AEMAIL, instanceNumber), "");
            // A reader that is pending or finished is replaced by a new one; a running one is left
            // alone.
            if (readers[instanceNumber] == null || readers[instanceNumber].getStatus() != AsyncTask.Status.RUNNING) {
                if (account.length() > 0) {
                    // The reader gets the old rows and this slot's cache key, so it writes where
                    // getNotify reads.
                    readers[instanceNumber] = new GMailReader(account, context, oldData, PLUG_PREFIX + "#" + instanceNumber);
                    readers[instanceNumber].execute(appWidgetId);
                } else {
                    // With no account, a single error row with error_code 1 and a count of 0 is
                    // cached, so the widget shows the auth-failed text instead of the loading row.
                    ArrayList<WidgetDataMulti> newCache = new ArrayList<>();
                    WidgetDataMulti tmpData = new WidgetDataMulti();
                    tmpData.res_str = context.getString(R.string.error_gmail_authentication_failed_message);
                    tmpData.error_code = 1;
                    newCache.add(tmpData);
                    CachedDataMulti.saveData(new CachedDataMulti(newCache, 0, PLUG_PREFIX + "#" + instanceNumber, 1), context, appWidgetId);
                }
            }
            // Stamped even when a reader was already running or only the error row was saved, so
            // the next attempt waits another full interval.
            config.edit().putLong(String.format(ConfigActivityGMail.PREFS_GMAIL_LAST_UPDATE_TIME, instanceNumber), System.currentTimeMillis()).apply();
        }
    }

    @Override
    public List<WidgetDataMulti> forceGetData(Context context, int appWidgetId) {
        // Zeroing the time makes the check in getNotify pass; getData then returns the cache as it
        // stands, before the new reader finishes.
        resetUpdateTime(context, appWidgetId);
        getNotify(context, appWidgetId);
        return getData(context, appWidgetId);
    }

    @Override
    public List<WidgetDataMulti> forceGetDataMultiline(Context context, int appWidgetId) {
        resetUpdateTime(context, appWidgetId);
        getNotify(context, appWidgetId);
        return getDataMultiline(context, appWidgetId);
    }

    private void resetUpdateTime(Context context, int appWidgetId) {
        // Only this slot's time is zeroed; the other slots keep their schedule.
        context.getSharedPreferences(String.format(ConfigActivityGMail.PREFS_NAME, appWidgetId), 0).edit()
                .putLong(String.format(ConfigActivityGMail.PREFS_GMAIL_LAST_UPDATE_TIME, mInstanceNumber), 0).apply();
    }

    /**
     * Smallest non-zero interval over every widget and all slots, unset slots counting as 300.
     */
    @Override
    public int getMinimalInterval(Context context, int[] appWidgetIdList) {
        // Stays 0 only when the id list is empty or every slot of every widget stores 0. For
        // intervals 600, 0 and 300 the result is 300.
        int minimumInterval = 0;
        for (int appWidgetId : appWidgetIdList) {
            SharedPreferences config = context.getSharedPreferences(String.format(ConfigActivityGMail.PREFS_NAME, appWidgetId), 0);
            for (int i = 0; i < MAX_INSTANCES; i++) {
                final int interval = config.getInt(String.format(ConfigActivityGMail.PREFS_GMAIL_INTERVAL, i), ConfigActivityGMail.DEFAULT_INTERVAL);
                // Zero intervals are skipped, so they never become the minimum.
                if (interval != 0 && (minimumInterval == 0 || interval < minimumInterval)) {
                    minimumInterval = interval;
                }
            }
        }
        return minimumInterval;
    }

    @Override
    public void deleteData(Context context, int appWidgetId) {
        // Removes only this slot's settings; its last update time and its cache entry are left in
        // place.
        context.getSharedPreferences(String.format(ConfigActivityGMail.PREFS_NAME, appWidgetId), 0).edit()
                .remove(String.format(ConfigActivityGMail.PREFS_GMAIL_ACTIVITY, mInstanceNumber))
                .remove(String.format(ConfigActivityGMail.PREFS_GMAIL_PACKAGE, mInstanceNumber))
                .remove(String.format(ConfigActivityGMail.PREFS_GMAIL_INTERVAL, mInstanceNumber))
                .remove(String.format(ConfigActivityGMail.PREFS_GMAIL_AEMAIL, mInstanceNumber))
                .remove(String.format(ConfigActivityGMail.PREFS_GMAIL_APASSWORD, mInstanceNumber))
                .apply();
    }

    @Override
    public String getStateString(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(String.format(ConfigActivityGMail.PREFS_NAME, appWidgetId), 0);
        Resources res = context.getResources();
        // Without a stored account, the not-logged text takes the account's place.
        String state = config.getString(String.format(ConfigActivityGMail.PREFS_GMAIL_AEMAIL, mInstanceNumber), context.getString(R.string.not_logged)) + ", " + res.getString(R.string.update) + " ";
        final int nowInterval = config.getInt(String.format(ConfigActivityGMail.PREFS_GMAIL_INTERVAL, mInstanceNumber), ConfigActivityGMail.DEFAULT_INTERVAL);
        // 300 gives "5" with the minutes text; 90 gives "90" with the seconds text.
        if (nowInterval % 60 == 0)
            state += (nowInterval / 60) + " " + res.getString(R.string.minuts_prefix);
        else
            state += nowInterval + " " + res.getString(R.string.seconds_prefix);
        return state;
    }

    /**
     * The cached rows of this instance; a missing or empty cache gives a loading row.
     */
    @Override
    public List<WidgetDataMulti> getDataMultiline(Context context, int appWidgetId) {
        CachedDataMulti cachedDataMulti = CachedDataMulti.getData(PLUG_PREFIX + "#" + mInstanceNumber, context, appWidgetId);
        if (cachedDataMulti == null || cachedDataMulti.getData() == null || cachedDataMulti.getData().size() == 0)
            return getLoadingDataMulti(context);
        return cachedDataMulti.getData();
    }

    @Override
    public int getMaxInstanceCount() {
        return MAX_INSTANCES;
    }

    /**
     * Does nothing; forced refreshes go through resetUpdateTime in the force methods.
     */
    @Override
    public void forceUpdateCache(Context context, int appWidgetId) {
    }

    /**
     * Migrates settings older than the installed version code into the per-instance keys.
     */
    @Override
    public void checkOldConfig(Context context, int appWidgetId, int instanceNumber) {
        SharedPreferences config = context.getSharedPreferences(String.format(ConfigActivityGMail.PREFS_NAME, appWidgetId), 0);
        // A missing version code reads as 0, so a file that never stored one is always handed to
        // the updater.
        int old = config.getInt(PREFS_VERSION_CODE, 0);
        try {
            int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // Migrates only when the installed version is newer, passing both numbers so the
            // updater can tell which steps apply.
            if (old < current)
                GmailSharedPreferenceUpdater.onUpgrade(context, config, appWidgetId, instanceNumber, old, current);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be looked up, the migration is skipped and only a
            // stack trace is printed.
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
