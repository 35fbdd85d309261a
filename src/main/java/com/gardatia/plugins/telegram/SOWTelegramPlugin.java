/*
 * Telegram worker served by a single shared object, since the tab allows one instance per widget.
 * All widgets' settings live in one preference file, keyed by widget id through format patterns.
 * getNotify is the trigger: once the interval has passed it stamps the time and creates a
 * TMessReaderAsync, which fills the "telegram" cache in the background. The data methods only read
 * and sort that cache, and forceUpdateCache zeroes the stamp so the next getNotify always starts a
 * read.
 */
package com.gardatia.plugins.telegram;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.gardatia.R;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Telegram tab: the latest chats of the signed-in user, read by TMessReaderAsync into a cache per
 * widget once the widget's interval has passed.
 */
public class SOWTelegramPlugin implements PluginWorker {

    /**
     * The cache key, with no instance suffix because there is only one instance.
     */
    public static final String PLUGIN_PREFIX = "telegram";

    /**
     * Holder idiom: the object is created on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class SingletonHolder {
        private static final SOWTelegramPlugin instance = new SOWTelegramPlugin();
    }

    public static SOWTelegramPlugin getInstance() {
        return SingletonHolder.instance;
    }

    private static SharedPreferences getConfig(Context context) {
        return context.getSharedPreferences(ConfigActivityTelegram.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Callers pass DEFAULT_INTERVAL for scheduling and display, or 0 when an unset widget must be
     * ignored.
     */
    private static int getInterval(Context context, int appWidgetId, int defaultInterval) {
        return getConfig(context).getInt(String.format(ConfigActivityTelegram.PREFS_TELEGRAM_INTERVAL, appWidgetId), defaultInterval);
    }

    @Override
    public int getNotify(Context context, int appWidgetId) {
        SharedPreferences config = getConfig(context);
        String lastUpdatedKey = String.format(ConfigActivityTelegram.PREFS_TELEGRAM_LAST_UPDATED_TIME, appWidgetId);
        // Uses >=, so with an interval of 300 and a last update exactly 300000 ms ago a read
        // starts; a stamp of 0 always passes.
        if (System.currentTimeMillis() - config.getLong(lastUpdatedKey, 0) >= getInterval(context, appWidgetId, ConfigActivityTelegram.DEFAULT_INTERVAL) * 1000L) {
            // Stamped before the read starts, so repeated calls within the interval do not start
            // another. If a read is already running, the constructor does nothing, yet the stamp
            // still moves forward.
            config.edit().putLong(lastUpdatedKey, System.currentTimeMillis()).apply();
            // The constructor starts the task itself, so the object is not kept.
            new TMessReaderAsync(context, appWidgetId);
        }
        CachedDataMulti cache = CachedDataMulti.getData(PLUGIN_PREFIX, context, appWidgetId);
        // The count comes from the cache as it is now, before any new read finishes.
        return cache == null ? 0 : cache.getNumberOfNotify();
    }

    @Override
    public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {
        // Opens the Telegram app when it is installed, otherwise the Telegram web client in a
        // browser.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("org.telegram.messenger");
        if (intent == null)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.telegram.org"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, every widget shares one PendingIntent that
        // is updated on each call.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd) {
        Intent intent = new Intent(context, ConfigActivityTelegram.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("PluginAdd", pluginAdd);
        return intent;
    }

    /**
     * Cached rows newest first; the loading row as it is; a placeholder row when nothing is cached.
     */
    @Override
    public List<WidgetDataMulti> getDataMultiline(Context context, int appWidgetId) {
        List<WidgetDataMulti> resultData = new ArrayList<WidgetDataMulti>();
        CachedDataMulti cache = CachedDataMulti.getData(PLUGIN_PREFIX, context, appWidgetId);
        if (cache != null && cache.getData() != null) {
            List<WidgetDataMulti> data = cache.getData();
            // Only the first row is compared; a loading row is returned as the cached list itself,
            // unsorted.
            if (data.size() > 0 && context.getString(R.string.loading_message).equals(data.get(0).res_str))
                return data;
            resultData.addAll(data);
        }
        if (resultData.size() == 0) {
            WidgetDataMulti empty = new WidgetDataMulti();
            // A placeholder row with show_time 0 when the cache is missing or empty.
            empty.res_str = context.getString(R.string.empty_facebook_log_msg);
            empty.show_time = 0;
            resultData.add(empty);
        } else {
            // Sorts a copy, so the order of the cached list is left unchanged.
            Collections.sort(resultData, new ComparatorWidgetData());
        }
        return resultData;
    }

    @Override
    public List<WidgetDataMulti> getData(Context context, int appWidgetId) {
        // Telegram rows have no multiline parts, so both data methods return the same rows.
        return getDataMultiline(context, appWidgetId);
    }

    @Override
    public List<WidgetDataMulti> forceGetDataMultiline(Context context, int appWidgetId) {
        forceUpdateCache(context, appWidgetId);
        return getDataMultiline(context, appWidgetId);
    }

    @Override
    public List<WidgetDataMulti> forceGetData(Context context, int appWidgetId) {
        return forceGetDataMultiline(context, appWidgetId);
    }

    /**
     * Clears the last read time, so getNotify starts a read.
     */
    @Override
    public void forceUpdateCache(Context context, int appWidgetId) {
        // A stamp of 0 always passes the check in getNotify; if a read is already running, the
        // stamp is renewed but no second read starts.
        getConfig(context).edit().putLong(String.format(ConfigActivityTelegram.PREFS_TELEGRAM_LAST_UPDATED_TIME, appWidgetId), 0).apply();
        getNotify(context, appWidgetId);
    }

    @Override
    public void deleteData(Context context, int appWidgetId) {
        // Removes only the interval key; the last update time and the cache stay.
        getConfig(context).edit().remove(String.format(ConfigActivityTelegram.PREFS_TELEGRAM_INTERVAL, appWidgetId)).apply();
    }

    /**
     * Smallest interval set among the widgets, 0 when none is set.
     */
    @Override
    public int getMinimalInterval(Context context, int[] appWidgetIds) {
        int minimum = 0;
        for (int appWidgetId : appWidgetIds) {
            // Defaults to 0 so widgets with no stored interval are ignored, unlike getStateString,
            // which shows DEFAULT_INTERVAL. For unset, 600 and 120 the result is 120.
            int interval = getInterval(context, appWidgetId, 0);
            if (interval != 0 && (minimum == 0 || interval < minimum))
                minimum = interval;
        }
        return minimum;
    }

    /**
     * "user name, update 5 min" or "not logged, update ...".
     */
    @Override
    public String getStateString(Context context, int appWidgetId) {
        // The name comes from Utils.getSharedPreferences, not from getConfig, so every widget
        // shows the same name.
        String userName = Utils.getSharedPreferences(context).getString(ConfigActivityTelegram.PREFS_TELEGRAM_USER_NAME, null);
        String state = (TextUtils.isEmpty(userName) ? context.getString(R.string.not_logged) : userName)
                + ", " + context.getString(R.string.update) + " ";
        int interval = getInterval(context, appWidgetId, ConfigActivityTelegram.DEFAULT_INTERVAL);
        // 300 gives "5" with the minutes text; 45 gives "45" with the seconds text.
        if (interval % 60 == 0)
            return state + interval / 60 + " " + context.getString(R.string.minuts_prefix);
        return state + interval + " " + context.getString(R.string.seconds_prefix);
    }

    @Override
    public int getMaxInstanceCount() {
        // One instance per widget; the same object serves every widget.
        return 1;
    }

    @Override
    public void checkOldConfig(Context context, int appWidgetId, int instanceNumber) {
    }

    @Override
    public void registerObserver(Context context) {
    }

    @Override
    public void unregisterObserver(Context context) {
    }
}
