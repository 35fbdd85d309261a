/*
 * Fills widgets with the signed-in user's Twitter home timeline. getNotify calls checkUpdateTime,
 * which starts a TimelineReader in the background once the stored interval has passed. The reader
 * writes its rows and new-tweet count to a CachedDataMulti, which the data methods read back. All
 * widgets share one cache, one update timestamp and the tokens in ConfigActivityTwitter's
 * preferences file, while intervals are kept per widget. The force methods zero the timestamp so
 * that the next check refreshes.
 */
package com.gardatia.plugins.twitter;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.gardatia.R;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.Constants;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.SerializableIntent;
import com.gardatia.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter plugin: the signed-in user's home timeline, shared by every widget (cache "twitter"
 * under widget id 0), refreshed once the widget's interval has passed since "LAST_UPDATE ".
 */
public class SOWTwitterPlugin implements PluginWorker {
    /**
     * Cache name used both when TimelineReader saves and when the data methods read.
     */
    public static final String PLUGIN_PREFIX = "twitter";
    public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /**
     * The last reader started. It is read and replaced only inside synchronized checkUpdateTime,
     * so two reads never run at once.
     */
    private TimelineReader mReader;

    /**
     * The JVM initialises this holder on the first getInstance call, so the instance is created
     * lazily and only once.
     */
    private static class SingletonHolder {
        private static final SOWTwitterPlugin instance = new SOWTwitterPlugin();
    }

    public static SOWTwitterPlugin getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * API root; the system property "twitter.api" points it at a replacement server.
     */
    static String getApiUrl() {
        return System.getProperty("twitter.api", "https://api.twitter.com/");
    }

    /**
     * Builds a new client on every call from the stored access token and secret; missing ones
     * become empty strings. The REST base is the API root plus "1.1/".
     */
    public static Twitter getTwitter(SharedPreferences prefs) {
        return new TwitterFactory(new ConfigurationBuilder()
                .setOAuthConsumerKey(CONSUMER_KEY).setOAuthConsumerSecret(CONSUMER_SECRET)
                .setOAuthAccessToken(prefs.getString("oauth_token", ""))
                .setOAuthAccessTokenSecret(prefs.getString("oauth_token_secret", ""))
                .setRestBaseURL(getApiUrl() + "1.1/").build()).getInstance();
    }

    /**
     * The key is the interval pattern formatted with the widget id. The value is in seconds, as
     * checkUpdateTime multiplies it by 1000.
     */
    private static int getInterval(SharedPreferences config, int appWidgetId, int defaultValue) {
        return config.getInt(String.format(ConfigActivityTwitter.PREFS_TWITTER_INTERVAL, appWidgetId), defaultValue);
    }

    public synchronized void checkUpdateTime(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(ConfigActivityTwitter.PREFS_NAME, Context.MODE_PRIVATE);
        int interval = getInterval(config, appWidgetId, ConfigActivityTwitter.intervals[ConfigActivityTwitter.defaultIntervalIndex]);
        // Example: an interval of 900 needs 900000 ms since the shared timestamp. A reader that is
        // pending or finished does not block a new one.
        if (System.currentTimeMillis() - config.getLong("LAST_UPDATE ", 0) >= interval * 1000L
                && (mReader == null || mReader.getStatus() != AsyncTask.Status.RUNNING)) {
            // The application context keeps the task from holding on to an activity.
            mReader = new TimelineReader(context.getApplicationContext());
            mReader.execute();
            // The timestamp is set when the read starts, so a failed read still waits a full
            // interval.
            config.edit().putLong("LAST_UPDATE ", System.currentTimeMillis()).apply();
        }
    }

    @Override
    public int getNotify(Context context, int appWidgetId) {
        checkUpdateTime(context, appWidgetId);
        // Widget id 0 is used because the cache is shared; with no saved cache the count is 0.
        CachedDataMulti cache = CachedDataMulti.getData(PLUGIN_PREFIX, context, 0);
        return cache == null ? 0 : cache.getNumberOfNotify();
    }

    @Override
    public List<WidgetDataMulti> getDataMultiline(Context context, int appWidgetId) {
        CachedDataMulti cache = CachedDataMulti.getData(PLUGIN_PREFIX, context, 0);
        List<WidgetDataMulti> data = cache == null ? new ArrayList<WidgetDataMulti>() : cache.getData();
        // An empty list gets one placeholder row with error code 0.
        if (data.isEmpty()) {
            data.add(errorRow(context.getString(R.string.empty_facebook_log_msg), 0));
        }
        return data;
    }

    @Override
    public List<WidgetDataMulti> getData(Context context, int appWidgetId) {
        // Single-line and multi-line views get the same rows.
        return getDataMultiline(context, appWidgetId);
    }

    @Override
    public List<WidgetDataMulti> forceGetDataMultiline(Context context, int appWidgetId) {
        // Zeroing the timestamp makes the age check pass, so getNotify starts a reader unless one
        // is already running. The rows returned are the cached ones; fresh rows arrive after the
        // reader saves.
        context.getSharedPreferences(ConfigActivityTwitter.PREFS_NAME, Context.MODE_PRIVATE).edit().putLong("LAST_UPDATE ", 0).apply();
        getNotify(context, appWidgetId);
        return getDataMultiline(context, appWidgetId);
    }

    @Override
    public List<WidgetDataMulti> forceGetData(Context context, int appWidgetId) {
        return forceGetDataMultiline(context, appWidgetId);
    }

    @Override
    public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {
        // Opens the installed Twitter app, or the website in a browser when no launch intent
        // exists.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.twitter.android");
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/"));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one PendingIntent,
        // updated to this intent.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd) {
        Intent intent = new Intent(context, ConfigActivityTwitter.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("PluginAdd", pluginAdd);
        return intent;
    }

    @Override
    public int getMinimalInterval(Context context, int[] appWidgetIds) {
        SharedPreferences config = context.getSharedPreferences(ConfigActivityTwitter.PREFS_NAME, Context.MODE_PRIVATE);
        int minimum = 0;
        for (int appWidgetId : appWidgetIds) {
            int interval = getInterval(config, appWidgetId, 0);
            // Unset intervals read as 0 and are skipped. Example: 0, 900 and 300 give 300, and all
            // unset give 0.
            if (interval != 0 && (minimum == 0 || interval < minimum)) {
                minimum = interval;
            }
        }
        return minimum;
    }

    @Override
    public void deleteData(Context context, int appWidgetId) {
        // Only this widget's interval is removed; the tokens, username, shared timestamp and cache
        // stay.
        context.getSharedPreferences(ConfigActivityTwitter.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(String.format(ConfigActivityTwitter.PREFS_TWITTER_INTERVAL, appWidgetId)).apply();
    }

    @Override
    public String getStateString(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(ConfigActivityTwitter.PREFS_NAME, Context.MODE_PRIVATE);
        Resources res = context.getResources();
        String user = config.getString(ConfigActivityTwitter.PREFS_TWITTER_USERNAME, "");
        int interval = getInterval(config, appWidgetId, ConfigActivityTwitter.intervals[ConfigActivityTwitter.defaultIntervalIndex]);
        // An empty username shows the not-logged text. The interval in seconds is shown in whole
        // minutes: 900 gives 15, and 90 gives 1.
        return (TextUtils.isEmpty(user) ? res.getString(R.string.not_logged) : user) + ", " + res.getString(R.string.update) + " "
                + interval / 60 + " " + res.getString(R.string.minuts_prefix);
    }

    @Override
    public int getMaxInstanceCount() {
        // Only one instance of this plugin is allowed.
        return 1;
    }

    /**
     * No observers are used; refreshes come only from polling in getNotify.
     */
    @Override
    public void registerObserver(Context context) {
    }

    @Override
    public void unregisterObserver(Context context) {
    }

    @Override
    public void checkOldConfig(Context context, int appWidgetId, int instanceNumber) {
    }

    @Override
    public void forceUpdateCache(Context context, int appWidgetId) {
    }

    /**
     * A row with no time shown. Error code 0 marks the empty placeholder, and 1 marks not logged
     * in or a failed read.
     */
    private static WidgetDataMulti errorRow(String text, int errorCode) {
        WidgetDataMulti row = new WidgetDataMulti();
        row.res_str = text;
        row.show_time = 0;
        row.error_code = errorCode;
        return row;
    }

    /**
     * Reads the newest tweets as "Name: tweet" rows, newest first. Tweets newer than the newest
     * one of the previous read are marked and counted as new.
     */
    static class TimelineReader extends AsyncTask<Void, Void, Void> {
        private final Context mContext;

        TimelineReader(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences config = mContext.getSharedPreferences(ConfigActivityTwitter.PREFS_NAME, Context.MODE_PRIVATE);
            List<WidgetDataMulti> rows = new ArrayList<WidgetDataMulti>();
            int numberOfNew = 0;
            // With no stored username there is one error row, a new count of 0, and no network
            // call.
            if (TextUtils.isEmpty(config.getString(ConfigActivityTwitter.PREFS_TWITTER_USERNAME, ""))) {
                rows.add(errorRow(mContext.getString(R.string.not_logged), 1));
            } else {
                long lastSeenId = 0;
                CachedDataMulti old = CachedDataMulti.getData(PLUGIN_PREFIX, mContext, 0);
                // The first cached row is the newest tweet, so its UID is the highest id seen.
                // Example: saved id 100 and fetched ids 105, 102 and 100 give two new tweets. No
                // cache, no rows or a null UID leave 0, so every tweet counts as new.
                if (old != null && !old.getData().isEmpty() && old.getData().get(0).UID != null) {
                    lastSeenId = Long.parseLong(old.getData().get(0).UID);
                }
                try {
                    // Fetches the first page of up to MAX_ROWS tweets; the timeline puts the
                    // newest first.
                    for (twitter4j.Status status : getTwitter(config).getHomeTimeline(new Paging(1, Constants.MAX_ROWS))) {
                        WidgetDataMulti row = new WidgetDataMulti();
                        row.res_str = status.getUser().getName() + ": " + status.getText();
                        // Creation time in milliseconds.
                        row.data = status.getCreatedAt().getTime();
                        row.UID = String.valueOf(status.getId());
                        row.onClickIntent = new SerializableIntent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/"
                                + status.getUser().getScreenName() + "/status/" + status.getId()));
                        if (status.getId() > lastSeenId) {
                            row.iconResourceName = "mark_listdata_active";
                            numberOfNew++;
                        }
                        rows.add(row);
                    }
                } catch (TwitterException e) {
                    // The request fails before the loop runs, so this error row is the only row
                    // saved.
                    rows.add(errorRow(mContext.getString(R.string.error_connection_not_avaible), 1));
                }
            }
            // Saved on every path, errors included; numberOfNew becomes the count that getNotify
            // reports.
            CachedDataMulti.saveData(new CachedDataMulti(rows, numberOfNew, PLUGIN_PREFIX, 1), mContext, 0);
            return null;
        }
    }
}
