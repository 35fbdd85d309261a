/*
 * Serves a widget's Google Tasks rows and notification count from a per-widget cache read through
 * CachedDataMulti under PLUGIN_PREFIX, with per-widget settings in the "GoogleTasksPlugin" shared
 * preferences. getNotify acts as the refresh gate: once the widget's interval has passed since the
 * stored last-update stamp, and no earlier load is still running, it starts an AsyncLoadTasks run
 * and rewrites the stamp. The force methods zero that stamp first so the gate opens, then read the
 * cache. getData flattens the rows built by getDataMultiline into single strings. A click launches
 * the app whose package is stored for the widget, or opens the web page when none can be launched.
 */
package com.gardatia.plugins.google_tasks;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.gardatia.R;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.plugins.linkedin.ComparatorWidgetData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SOWGoogleTasksPlugin implements PluginWorker {


	public static final String PLUGIN_PREFIX = "google_tasks";
	public static final String TASKS_WEB_VERSION_URL = "https://mail.google.com/tasks/android";
    /**
     * OAuth scope used for read-only access to Google Tasks.
     */
    public static final String[] SCOPES = {"https://www.googleapis.com/auth/tasks.readonly"};

	private static final String LOG_TAG = SOWGoogleTasksPlugin.class.getSimpleName();

    /**
     * Most recent background load started by getNotify; every caller of the same instance shares
     * it, so checkTaskRunning sees loads started for any widget id.
     */
    private CommonAsyncTask mTasksLoadTask;


    /**
     * Holder idiom: the JVM creates the instance lazily and thread-safely on the first getInstance
     * call.
     */
    private static class SingletonHolder {
		private static final SOWGoogleTasksPlugin instance = new SOWGoogleTasksPlugin();
	}
	
	public static SOWGoogleTasksPlugin getInstance() {
		return SingletonHolder.instance;
	}
	

    @Override
    public ArrayList<WidgetDataMulti> getData(Context context, int appWidgetId) {

        List<WidgetDataMulti> tmpWidgetData = getDataMultiline(context, appWidgetId);

        ArrayList<WidgetDataMulti> result = new ArrayList<WidgetDataMulti>();
        for (WidgetDataMulti data : tmpWidgetData) {
            // Collapses a two-part row into res_str. A row whose data is Long.MAX_VALUE (the time
            // TasksLevelArranger gives an undated task) shows only the second part; otherwise the
            // parts are joined, e.g. {"Work", "Call"} gives "Work: Call".
            if (data.multiline_res_str != null) {
                if (data.data == Long.MAX_VALUE)
                    data.res_str = data.multiline_res_str[1];
                else
                    data.res_str = data.multiline_res_str[0] + ": " + data.multiline_res_str[1];
                // Nulled so only res_str carries the row's text from here on.
                data.multiline_res_str = null;
            }
            result.add(data);
        }

        return result;
    }

	
	@Override
	public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {
        Intent intent =  new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        SharedPreferences config = context.getSharedPreferences(String.format("GoogleTasksPlugin", appWidgetId),
                Context.MODE_PRIVATE);
        String tasksAppPackage = config.getString(String.format("OWP-GoogleTAsks-Package-%d", appWidgetId), "");
        Intent launchIntent = null;
        // If the package cannot be resolved, launchIntent stays null and the web page below is opened.
        try {
            // Any exception while resolving the package leaves launchIntent null, which selects
            // the web page below.
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(tasksAppPackage);
        } catch (Exception e) {
        }

        // The web version is opened unless a launch component was found for the stored package; in
        // that case the view intent is aimed at that component.
        if (tasksAppPackage == "" || launchIntent == null) {
            intent.setData(Uri.parse(TASKS_WEB_VERSION_URL));
        }
        else{
            intent.setComponent(launchIntent.getComponent());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }

        // FLAG_UPDATE_CURRENT makes Android update an existing matching PendingIntent instead of
        // creating another one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
	}

	
	@Override
	public synchronized int getNotify(Context context, int appWidgetId) {
		int result = 0;

        SharedPreferences config = context.getSharedPreferences("GoogleTasksPlugin",
				Context.MODE_PRIVATE);
		
		// load interval from preferences
		int update_interval = config.getInt(String.format("OWP-GoogleTasks-Interval-%d", appWidgetId), ConfigActivityGoogleTasks.DEFAULT_INTERVAL);
		
		// check last widget update
		long lastUpdateTime = config.getLong(String.format("OWP-GoogleTasks-LastUpdatedTime-%d", appWidgetId), 0);
		// The interval is stored in seconds and the stamp in milliseconds, e.g. 300 allows a new
		// load only after 300000 ms. A zero stamp, whether never stored or reset by a force
		// method, always passes the time test. A load that is PENDING or FINISHED does not block a
		// new one; only a RUNNING one does.
		if (System.currentTimeMillis() - lastUpdateTime >= update_interval * 1000
				&& !checkTaskRunning()) {
			mTasksLoadTask = new AsyncLoadTasks(context, null, appWidgetId);
            mTasksLoadTask.execute();

            // save update time to preferences
			SharedPreferences.Editor configEditor = config.edit();
			// The stamp is written when the load starts, not when it ends, so the next load waits
			// a full interval whatever the outcome of this one.
			configEditor.putLong(
					String.format("OWP-GoogleTasks-LastUpdatedTime-%d", appWidgetId),
					System.currentTimeMillis()).apply();
		}
		
		// read data from cache
		CachedDataMulti tmpCache = CachedDataMulti.getData(
				SOWGoogleTasksPlugin.PLUGIN_PREFIX, context, appWidgetId);
		if (tmpCache != null) {
			// The count comes from the cache as it is now; execute returns at once, so this can
			// still be the state from before the load just started.
			result += tmpCache.getNumberOfNotify();
		}
		
		return result;
	}

    private boolean checkTaskRunning() {
        return (mTasksLoadTask != null) && (mTasksLoadTask.getStatus() == AsyncTask.Status.RUNNING);
    }


    @Override
    public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd) {
        Intent intentActivity = new Intent(context, ConfigActivityGoogleTasks.class);

        intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentActivity.putExtra("PluginAdd", pluginAdd);
        return intentActivity;
    }

	
	@Override
	public ArrayList<WidgetDataMulti> forceGetData(Context context, int appWidgetId) {
		// set last update time to 0
		SharedPreferences config = context.getSharedPreferences("GoogleTasksPlugin",
				Context.MODE_PRIVATE);

		// save update time to preferences
		SharedPreferences.Editor configEditor = config.edit();
		// Zeroing the stamp makes getNotify's time test pass, so a load starts unless one is
		// already running. The rows returned are still whatever the cache holds at that moment.
		configEditor.putLong(
				String.format("OWP-GoogleTasks-LastUpdatedTime-%d", appWidgetId), 0);
        configEditor.apply();
		
		getNotify(context, appWidgetId);
		
		// return data
		return getData(context, appWidgetId);
	}

	
	@Override
	public int getMinimalInterval(Context context, int[] widgetIds) {
		int result = 0;
		SharedPreferences config = context.getSharedPreferences("GoogleTasksPlugin",
				Context.MODE_PRIVATE);
		
		ArrayList<Integer> updateIntervals = new ArrayList<Integer>();
		for (int mAppWidgetId : widgetIds) {
			int interval = config.getInt(String.format("OWP-GoogleTasks-Interval-%d",
					mAppWidgetId), 0);
			// Widgets with no stored interval, or with 0, are skipped rather than given the
			// default.
			if (interval != 0) {
				updateIntervals.add(interval);
			}
		}
		
		// Takes the smallest stored interval in seconds, e.g. {600, 300, 900} gives 300. The
		// result is 0 when no widget has an interval.
		if (updateIntervals.size() != 0) {
			result = updateIntervals.get(0);
			for (int interval : updateIntervals) {
				if (interval < result) {
					result = interval;
				}
			}
		}
		
		return result;
	}

	
	@Override
	public void deleteData(Context context, int appWidgetId) {
		SharedPreferences config = context.getSharedPreferences("GoogleTasksPlugin",
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor configEditor = config.edit();
		// Only the interval key is removed; this widget's last-update stamp and package entries
		// stay in the preferences.
		configEditor.remove(String.format("OWP-GoogleTasks-Interval-%d", appWidgetId));
        configEditor.apply();
	}

	
	@Override
	public String getStateString(Context context, int appWidgetId) {
		String result = null;
		SharedPreferences config = context.getSharedPreferences("GoogleTasksPlugin",
				Context.MODE_PRIVATE);
		Resources res = context.getResources();
			
		// The user-name key has no widget-id suffix, so every widget shows the same account.
		result = config.getString("OWP-GoogleTasks-UserName", null);
		if (result == null) {
			result = context.getString(R.string.not_logged);
		}
		result += ", " + context.getString(R.string.update) + " ";
		
		int nowInterval = config.getInt(String.format("OWP-GoogleTasks-Interval-%d", appWidgetId), ConfigActivityGoogleTasks.DEFAULT_INTERVAL);
		// Whole minutes are shown in minutes, anything else in seconds: 900 gives "15 " plus the
		// minutes label, and 90 gives "90 " plus the seconds label.
		if ((nowInterval % 60) == 0) {
			result += (nowInterval / 60) + " " + res.getString(R.string.minuts_prefix);
		} else {
			result += nowInterval + " " + res.getString(R.string.seconds_prefix);
		}
		
		return result;
	}

	@Override
	public int getMaxInstanceCount() {
		return 1;
	}

    @Override
    public List<WidgetDataMulti> getDataMultiline(Context context, int appWidgetId) {
        Log.i(LOG_TAG, "getDataMultiline()");

        List<WidgetDataMulti> data;
        List<WidgetDataMulti> resultData = new ArrayList<WidgetDataMulti>();

        // read data from cache
        CachedDataMulti tmpCache = CachedDataMulti.getData(
                SOWGoogleTasksPlugin.PLUGIN_PREFIX, context, appWidgetId);
        if (tmpCache != null) {
            data = tmpCache.getData();
            if (data != null && data.size() != 0) {
                // When the first cached row is the loading message, the cached list is returned as
                // it is, without sorting and without the empty placeholder.
                if (data.get(0).res_str != null &&
                        data.get(0).res_str.equals(context.getString(R.string.loading_message))) {
                    return data;
                } else {
                    resultData.addAll(data);
                }
            }
        }

        // check result data. show message if empty
        if (resultData == null || resultData.size() == 0 || resultData.get(0) == null) {
            WidgetDataMulti tmp_str = new WidgetDataMulti();
            tmp_str.res_str = context.getString(R.string.empty_facebook_log_msg);
            tmp_str.show_time = 0;
            resultData.add(tmp_str);
        } else {
            // sort list
            if (resultData.size() > 1) {
                // Ordering comes from ComparatorWidgetData, which is shared with the linkedin
                // plugin package.
                Collections.sort(resultData, ComparatorWidgetData.instance);
            }
        }

        return resultData;
    }

    @Override
    public List<WidgetDataMulti> forceGetDataMultiline(Context context, int appWidgetId) {
        // set last update time to 0
        SharedPreferences config = context.getSharedPreferences("GoogleTasksPlugin",
                Context.MODE_PRIVATE);

        // save update time to preferences
        SharedPreferences.Editor configEditor = config.edit();
        configEditor.putLong(
                String.format("OWP-GoogleTasks-LastUpdatedTime-%d", appWidgetId), 0);

        // commit writes synchronously, so the zeroed stamp is stored before getNotify reads it.
        configEditor.commit();

        getNotify(context, appWidgetId);

        // return data
        return getDataMultiline(context, appWidgetId);
    }

    /**
     * The remaining interface callbacks do nothing for this plugin.
     */
    @Override
	public void forceUpdateCache(Context context, int appWidgetId) {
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
