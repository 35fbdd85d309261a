package com.gardatia.plugins.evernote;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.gardatia.R;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is used to provide functionality of plugin.
 */
public class SOWEvernotePlugin implements PluginWorker {
    /**
     * Prefix of this plugin, used for messages transfer between plugin and it's config activity
     */
    public static final String PLUGIN_PREFIX = "evernote";
    /**
     * Prefix of cache files specific for this plugin
     */
    public static final String TMP_CACHE_PLUGIN_PREFIX = PLUGIN_PREFIX + "_tmp";

    /**
     * Static object instance of this class, implementation of Singleton
     */
    public static SOWEvernotePlugin getInstance() {
        // The holder class is initialized by the JVM only when this line first runs, so the
        // instance is created lazily and exactly once.
        return SingletonHolder.instance;
    }

    /**
     * Implementation of Singleton.
     * Initialize static object instance in execution block instead of execution constructor.
     */
    private static class SingletonHolder {
        private static final SOWEvernotePlugin instance = new SOWEvernotePlugin();
    }

    int textSize = 0;

    /**
     * Saves request helper for updating data from Evernote for each widget
     */
    SparseArray<EvernoteRequestHelper> mHelperList = new SparseArray<EvernoteRequestHelper>();

    /**
     * Not used by this plugin.
     *
     * @param context {@link android.content.Context} of this plugin
     */
    @Override
    public void registerObserver(Context context) {

    }

    /**
     * Inverse operation  to {@link com.gardatia.plugins.evernote.SOWEvernotePlugin#registerObserver(android.content.Context)}
     *
     * @param context context from what we can get resolver to data
     */
    @Override
    public void unregisterObserver(Context context) {

    }

    /**
     * Get cached data of this plugin with multiline entries joined into a single line
     *
     * @param context       context from which we can get cached data
     * @param appWidgetId   identification number of widget
     * @return              some list of data
     */
    @Override
    public List<WidgetDataMulti> getData(Context context, int appWidgetId) {
        List<WidgetDataMulti> tmpWidgetData = getDataMultiline(context, appWidgetId);

        List<WidgetDataMulti> result = new ArrayList<WidgetDataMulti>();
        for (WidgetDataMulti data : tmpWidgetData) {
            if (data.multiline_res_str != null) {
                // Assumes at least two elements; only the first two are joined, e.g. {"Title",
                // "Body"} becomes "Title: Body". This changes the cached objects in place, and
                // clearing the array keeps a later pass from joining them again.
                data.res_str = data.multiline_res_str[0] + ": " + data.multiline_res_str[1];
                data.multiline_res_str = null;
            }
            result.add(data);
        }
        return result;
    }

    /**
     * Get PendingIntent with action, what to do when we click on widget view
     *
     * @param context       context from which we can get Context of widget
     * @param appWidgetId   identification number of widget
     * @return              PendingIntent with action, what to do when we click on widget view
     */
    @Override
    public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {
        // This is the intent used only if the Evernote package is missing; otherwise it is
        // replaced by the app's launch intent.
        Intent intent = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            final PackageManager pm = context.getPackageManager();
            final PackageInfo pi = pm.getPackageInfo("com.evernote", 0);
            intent = pm.getLaunchIntentForPackage(pi.packageName);
        } catch (Exception ex) {
            // getPackageInfo throws when the package is not installed, so the click opens the
            // website instead.
            intent.setData(Uri.parse("https://www.evernote.com/Home.action"));
        }
        // Request code 0 is shared by all widgets, so FLAG_CANCEL_CURRENT cancels any earlier
        // PendingIntent built here.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Sends update requests when the update interval has passed and returns the number of notifications from cache
     *
     * @param context       context from which we can get preferences and cache
     * @param appWidgetId   identification number of widget
     * @return              number of notifications
     */
    @Override
    public int getNotify(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences("EvernotePlugin", context.MODE_PRIVATE);
        // The interval is in seconds (it is multiplied by 1000 below); 900 means 15 minutes.
        int update_interval = config.getInt(String.format("OWP-Evernote-Interval-%d", appWidgetId), 300);
        int numberOfNotify = 0;
        // This timestamp has no widget id in its key, so an update for one widget also postpones
        // updates for every other widget.
        long lastUpdateTime = config.getLong("OWP-Evernote-LastUpdatedTime", 0);

        if (System.currentTimeMillis() - lastUpdateTime >= update_interval * 1000 ) {
            EvernoteRequestHelper helper = new EvernoteRequestHelper(context, appWidgetId);
            helper.sendRequests();
            // Replaces any earlier helper for this widget, so only the latest one is kept.
            mHelperList.put(appWidgetId, helper);
            // Written as soon as the requests are sent, whatever they return.
            config.edit().putLong("OWP-Evernote-LastUpdatedTime", System.currentTimeMillis()).apply();
        }

        // Runs for item 0 only.
        for (int i = 0; i < 1; i++) {
            // The enable flag is per widget, e.g. "OWP-Evernote-ShowData-7-0", and defaults to
            // shown.
            boolean item_enabled = config.getBoolean(String.format("OWP-Evernote-ShowData-%d", appWidgetId) + "-" + i, true);

            if (item_enabled) {
                // The cache key "evernote0" holds no widget id, so every widget reads the same
                // cache.
                CachedDataMulti tmpCache = CachedDataMulti.getData(PLUGIN_PREFIX + i, context, 0);
                if (tmpCache != null) {
                    numberOfNotify += tmpCache.getNumberOfNotify();
                }
            }
        }

        return numberOfNotify;
    }

    /**
     * Retrieves Intent for activity of plugin configuration.
     * Don't forget to add to intent parameters appWidgetId and PluginAdd (look at {@link com.gardatia.plugins.evernote.ConfigActivityEvernote} for details).
     * @param context       context from which we create intent
     * @param appWidgetId   identification number of widget
     * @param pluginAdd     number identifying this plugin
     * @return              Intent for activity of plugin configuration
     */
    @Override
    public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd) {
        Intent intentActivity = new Intent(context, ConfigActivityEvernote.class);
        intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentActivity.putExtra("PluginAdd", pluginAdd);
        return intentActivity;
    }

    /**
     * Resets the last update time, requests an update and returns the cached data.
     *
     * @param context       context from which we can get preferences and cache
     * @param appWidgetId   identification number of widget
     * @return              list of data for widget
     */
    @Override
    public List<WidgetDataMulti> forceGetData(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences("EvernotePlugin", context.MODE_PRIVATE);
        SharedPreferences.Editor configEditor = config.edit();
        // Zero makes the interval check in getNotify pass, so requests are sent at once. The data
        // returned afterwards is whatever the cache holds at that moment.
        configEditor.putLong("OWP-Evernote-LastUpdatedTime", 0);
        configEditor.apply();
        getNotify(context, appWidgetId);
        return getData(context, appWidgetId);
    }

    /**
     * Smallest non-zero update interval among the given widgets, or 0 if none is set
     */
    @Override
    public int getMinimalInterval(Context context, int[] appWidgetIdList) {
        // Stays 0 for an empty array or when no widget has a stored interval.
        int minimumInterval = 0;
        SharedPreferences config = context.getSharedPreferences("EvernotePlugin", context.MODE_PRIVATE);
        ArrayList<Integer> updateIntervals = new ArrayList<Integer>();

        for (int appWidgetId : appWidgetIdList) {
            // The default here is 0, not 15, so widgets without a stored interval are skipped,
            // e.g. stored {none, 60, 30} gives 30.
            int interval = config.getInt(String.format("OWP-Evernote-Interval-%d", appWidgetId), 0);
            if (interval != 0) {
                updateIntervals.add(interval);
            }
        }
        if (updateIntervals.size() != 0) {
            minimumInterval = updateIntervals.get(0);
            for (int interval : updateIntervals) {
                if (interval < minimumInterval) {
                    minimumInterval = interval;
                }
            }
        }

        return minimumInterval;
    }

    @Override
    public int getMaxInstanceCount() {
        return 1;
    }

    /**
     * Delete the update interval setting of the widget with the given appWidgetId
     *
     * @param context       context from which we can get {@link android.content.SharedPreferences}
     * @param appWidgetId   identification number of widget
     */
    @Override
    public void deleteData(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences("EvernotePlugin", context.MODE_PRIVATE);
        SharedPreferences.Editor configEditor = config.edit();
        // Only the interval is removed; the ShowData flags and the shared update time stay.
        configEditor.remove(String.format("OWP-Evernote-Interval-%d", appWidgetId));
        configEditor.apply();
    }

    /**
     * Get info string about plugin
     * @param context       context from which we can get {@link android.content.SharedPreferences}
     * @param appWidgetId   identification number of widget
     * @return              "user_name, update 15 minuts"
     */
    @Override
    public String getStateString(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences("EvernotePlugin", context.MODE_PRIVATE);
        String state = "";
        int nowInterval;
        Resources res = context.getResources();

        String userName = config.getString("OWP-Evernote-UserName", null);
        // Both a missing and an empty name count as not logged in.
        if (TextUtils.isEmpty(userName)) {
            state = context.getString(R.string.not_logged);
        } else {
            state = userName;
        }

        state += ", ";
        state += context.getString(R.string.update) + " ";
        nowInterval = config.getInt(String.format("OWP-Evernote-Interval-%d", appWidgetId), 300);
        // Whole minutes are shown as minutes: 900 gives "15" plus the minutes label, 90 gives "90"
        // plus the seconds label, and 0 gives "0" minutes.
        if (nowInterval % 60 == 0) {
            state += nowInterval / 60 + " " + res.getString(R.string.minuts_prefix);
        } else {
            state += nowInterval + " " + res.getString(R.string.seconds_prefix);
        }

        return state;
    }

    @Override
    public void checkOldConfig(Context context, int appWidgetId, int instanceNumber) {

    }

    /**
     * Collects cached data of enabled items; returns the loading entry as is, otherwise sorts the data
     * or adds a placeholder entry when nothing is cached
     */
    @Override
    public List<WidgetDataMulti> getDataMultiline(Context context, int appWidgetId) {

        List<WidgetDataMulti> resultData = new ArrayList<WidgetDataMulti>();
        SharedPreferences config = context.getSharedPreferences("EvernotePlugin", context.MODE_PRIVATE);
        List<WidgetDataMulti> data;
        for (int i = 0; i < 1; i++) {
            boolean item_enabled = config.getBoolean(String.format("OWP-Evernote-ShowData-%d", appWidgetId) + "-" + i, true);
            if (item_enabled) {
                CachedDataMulti tmpCache = CachedDataMulti.getData(PLUGIN_PREFIX + i, context, 0);
                if (tmpCache != null) {
                    data = tmpCache.getData();
                    // An empty cache is skipped so that the placeholder below can be added.
                    if (data == null || data.size() == 0) {
                        continue;
                    }
                    // While the first cached entry is the loading message, that list is returned
                    // as is: unsorted and without other items.
                    if (data.get(0).res_str != null) {
                        if (data.get(0).res_str.equals(context.getString(R.string.loading_message))) {
                            return data;
                        }
                    }
                    resultData.addAll(data);
                }
            }
        }

        // When nothing is cached, a single placeholder entry is shown.
        if (resultData.size() == 0 || resultData.get(0) == null) {
            WidgetDataMulti tmp_str = new WidgetDataMulti();
            tmp_str.res_str = context.getString(R.string.empty_facebook_log_msg);
            tmp_str.show_time = 0;
            resultData.add(tmp_str);
        } else if (resultData.size() > 1) {
            Collections.sort(resultData, new ComparatorWidgetData());
        }

        return resultData;
    }

    @Override
    public void forceUpdateCache(Context context, int appWidgetId) {

    }

    @Override
    public List<WidgetDataMulti> forceGetDataMultiline(Context context, int appWidgetId) {
        // Same as forceGetData, except the multiline entries are kept as they are.
        SharedPreferences config = context.getSharedPreferences("EvernotePlugin", context.MODE_PRIVATE);
        SharedPreferences.Editor configEditor = config.edit();
        configEditor.putLong("OWP-Evernote-LastUpdatedTime", 0);
        configEditor.apply();
        getNotify(context, appWidgetId);
        return getDataMultiline(context, appWidgetId);
    }
}
