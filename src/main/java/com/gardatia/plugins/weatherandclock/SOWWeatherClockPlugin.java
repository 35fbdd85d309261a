/*
 * Weather side of the clock widget, held as a singleton. getData starts one IWeatherReader task
 * per widget when the refresh interval has passed, when forced, or when the device has moved far
 * from the stored coordinates, then returns the clock data. Settings live in the "ClockPlugin"
 * preferences under keys suffixed with the widget id; cached weather lives in the helper's "daily"
 * and "forecast" tables. The other methods build click and config intents, intervals, state text
 * and clock size from those same keys.
 */
package com.gardatia.plugins.weatherandclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;

import com.gardatia.R;
import com.gardatia.plugins.weatherandclock.readers.IWeatherReader;
import com.gardatia.plugins.weatherandclock.readers.WeatherReaderFactory;

import java.util.ArrayList;

/**
 * Weather and clock plugin. Keeps at most one weather reader task per widget id in
 * mWeatherReaderMap.
 */
public class SOWWeatherClockPlugin {
    /**
     * Format pattern that takes a widget id, like the other per-widget keys.
     */
    public final static String PREFS_UPDATE_LNG_PATTERN = "UpdateLNG-%d";
    public static Context context;
    private static final String TAG = SOWWeatherClockPlugin.class.getSimpleName();
    /**
     * Shared by every caller. It holds the last reader started for each widget, so getData can
     * tell whether one is still running.
     */
    private static SparseArrayCompat<IWeatherReader> mWeatherReaderMap;

    static {
        // Filled once when the class loads, before any getData call.
        mWeatherReaderMap = new SparseArrayCompat<>();
    }

    /**
     * Returns the holder's instance, which the JVM creates on first use and only once.
     */
    public static SOWWeatherClockPlugin getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Defaults to OpenWeather when no source is stored. For any other source, it opens the Yahoo
     * weather app if a launch intent exists. A missing app is turned into an exception so it falls
     * through to the browser URL below.
     */
    public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {
        Log.d("TAG", "geOnClickActionIntent");
        String url;
        // The stored city id is appended to either base URL to open that city's page.
        int id = WeatherReaderFactory.getCityId(context, appWidgetId);
        SharedPreferences config = context.getSharedPreferences("ClockPlugin",
                Context.MODE_PRIVATE);
        // The source id decides the click target here and, in getStateString, which city-name key
        // is read.
        int weatherResourceId = config.getInt(String.format("OWP-WeatherClock-Resource-Id-%d", appWidgetId),
                                              WeatherResource.OpenWeather.getID());

        // OpenWeather always goes to the browser; every other source first tries the Yahoo app.
        if (weatherResourceId == WeatherResource.OpenWeather.getID()) {
            url = "http://openweathermap.org/city/";
        } else {
            PackageManager packageManager = context.getPackageManager();
            // Set before the app lookup, so the fallback browser intent has a URL if the lookup
            // fails.
            url = "http://weather.yahoo.com/country/state/city-";
            try {
                Intent launchIntent = packageManager.getLaunchIntentForPackage("com.yahoo.mobile.client.android.weather");
                if (launchIntent == null)
                    throw new PackageManager.NameNotFoundException();
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                return PendingIntent.getActivity(context, 0,
                        launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } catch (Exception e) {
                /*don't care*/
            }
        }

        Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url + id));
        // NEW_TASK is needed to start an activity from a context that is not an activity. Request
        // code 0 with FLAG_UPDATE_CURRENT makes calls with matching intents share and update one
        // PendingIntent.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0,
                browserIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Synchronized on the singleton, so two calls can't both find no running reader and start two
     * tasks for the same widget.
     */
    public synchronized Intent getData(Context context, int appWidgetId, boolean force_update) {
        Log.d("TAG", "getData");

        SharedPreferences config = context.getSharedPreferences("ClockPlugin",
                Context.MODE_PRIVATE);

        // The interval is in minutes, 30 by default. A missing last-update time reads as 0, so the
        // first call always refreshes.
        int update_interval = config.getInt(String.format("OWP-WeatherClock-Interval-%d", appWidgetId), 30);
        long lastUpdateTime = config.getLong(String.format("OWP-WeatherClock-LastUpdateTime-%d", appWidgetId), 0);

        Log.d("TAG", "force_update: " + force_update);
        // Because of ||, the location check, which reads the current fix, runs only when
        // force_update is false.
        boolean forceUpdate = force_update || isForceUpdate(context, appWidgetId, force_update);
        /*
            Every invoking of getData - trigger an update of the weather forecast if AsyncTask
            is not working and last weather forecast is older than the update period
        */
        if (forceUpdate || (System.currentTimeMillis() - lastUpdateTime) > update_interval * 1000 * 60) {
            // Reached when forced or stale. Example: 30 minutes means more than 1800000 ms since
            // the last update.
            IWeatherReader weatherReader = mWeatherReaderMap.get(appWidgetId);
            // A fresh reader is fetched from the factory each time, because an AsyncTask can be
            // executed only once.
            if (weatherReader == null || weatherReader.getStatus() != AsyncTask.Status.RUNNING) {
                Log.d(TAG, "AsyncTask is running");
                // Each new reader gets the widget's autodetect flag and stored city id before it
                // starts.
                boolean autoDetectLocation = config.getBoolean(String.format("OWP-WeatherClock-Autodetect-location-%d", appWidgetId), true);
                weatherReader = WeatherReaderFactory.getResource(context, appWidgetId);
                weatherReader.setAutoDetectLocation(autoDetectLocation);
                weatherReader.setCityId(WeatherReaderFactory.getCityId(context, appWidgetId));
                ((AsyncTask) weatherReader).execute(new String[0]);
                // Stores this task so the next call sees its status; a finished reader already in
                // the map is simply replaced.
                mWeatherReaderMap.put(appWidgetId, weatherReader);
            }
        }
        // The weather fetch finishes later. The returned intent carries only the clock data.
        return SOWClockPlugin.getInstance().getData(context, appWidgetId);
    }

    public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd) {
        Log.d("TAG", "getConfigActivity");
        // The widget id and the PluginAdd flag travel with the intent to the config screen.
        Intent intentActivity = new Intent(context, ConfigActivityWeatherClock.class);
        intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentActivity.putExtra("PluginAdd", pluginAdd);
        return intentActivity;
    }

    /**
     * Smallest non-zero stored interval, in seconds. For example, intervals 30 and 15 give 900.
     * Returns 0 when no widget has an interval.
     */
    public int getMinimalInterval(Context context, int[] appWidgetIdList) {
        Log.d("TAG", "getMinimalInterval");
        int time_interval = 0;
        SharedPreferences config = context.getSharedPreferences("ClockPlugin",
                Context.MODE_PRIVATE);
        ArrayList<Integer> updateIntervals = new ArrayList<>();
        for (int appWidgetId : appWidgetIdList) {
            // Stored intervals are in minutes; the result is in seconds.
            int interval = config.getInt(String.format("OWP-WeatherClock-Interval-%d", appWidgetId), 0);
            if (interval != 0) updateIntervals.add(interval);
        }
        if (updateIntervals.size() == 0) return time_interval;

        int minimumInterval = updateIntervals.get(0);
        for (int interval : updateIntervals) if (interval < minimumInterval) minimumInterval = interval;
        time_interval = minimumInterval * 60;
        return time_interval;
    }

    /**
     * Removes this widget's cached rows from the "daily" and "forecast" tables. The editor is
     * applied with no changes, so preference keys stay.
     */
    public void deleteData(Context context, int appWidgetId) {
        Log.d("TAG", "deleteData");
        SharedPreferences.Editor configEditor = context.getSharedPreferences("ClockPlugin",
                Context.MODE_PRIVATE)
                .edit();

        configEditor.apply();
        SQLiteDatabase db = WeatherSQLiteHelper.getInstance(context).getDB();
        // Both tables key rows by widget id, bound as a string argument.
        db.delete("daily", "appWidgetId = ?", new String[]{appWidgetId + ""});
        db.delete("forecast", "appWidgetId = ?", new String[]{appWidgetId + ""});
    }

    /**
     * With weather disabled, this shows the clock state only. The city key depends on the weather
     * source. The unit is an index into units_temperature, defaulting to 0.
     */
    public String getStateString(Context context, int appWidgetId) {
        Log.d("TAG", "getState");
        SharedPreferences config = context.getSharedPreferences("ClockPlugin",
                                                                Context.MODE_PRIVATE);
        // Weather counts as enabled when the key is absent.
        boolean isEnabled = config.getBoolean(String.format("OWP-WeatherEnabled-%d", appWidgetId), true);
        String stateString;
        if (!isEnabled) {
            // Delegates entirely to the clock plugin's state text.
            stateString = SOWClockPlugin.getInstance().getStateString(context, appWidgetId);
        } else {
            String city;
            int weatherResourceId = config.getInt(String.format("OWP-WeatherClock-Resource-Id-%d", appWidgetId),
                                                  WeatherResource.OpenWeather.getID());
            if (weatherResourceId == WeatherResource.OpenWeather.getID()) {
                // OpenWeather and Yahoo city names are stored under separate keys, both defaulting
                // to the unknown string.
                city = config.getString(String.format("OWP-WeatherClock-City-Name-%d", appWidgetId),
                                        context.getString(R.string.unknown));
            } else {
                city = config.getString(String.format("OWP-WeatherClock-City-Yahoo-Name-%d", appWidgetId),
                                        context.getString(R.string.unknown));
            }
            String temperatureUnit;
            // Unit names come from resources, so the text follows the device language.
            String[] unitsName = context.getResources().getStringArray(R.array.units_temperature);
            temperatureUnit = unitsName[config.getInt(String.format("OWP-WeatherClock-Unit-Temperature-%d",
                                                                    appWidgetId),
                                                      0)];

            // The result reads: city prefix, city, comma, unit prefix, unit, semicolon, then the
            // source's toString text.
            stateString = context.getString(R.string.weather_state_string_city_prefix) + " " + city
                      + ", "
                      + context.getString(R.string.weather_state_string_unit_prefix) + " " + temperatureUnit
                      + "; " + WeatherResource.getWeatherResourceById(weatherResourceId).toString();
        }
        return stateString;
    }

    /**
     * Sizes by cells: 4x3 or 3x4 and up gives 2, 3x2 or 2x3 and up gives 1, anything smaller gives
     * 0. For example, 4 wide by 2 high gives 1.
     */
    public static void adjustClockSize(Context context, int widthCells, int heightCells, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
        SharedPreferences.Editor configEditor = config.edit();
        /*
            recalculate the size of clock string
            from the widget size in cells
         */
        if ((heightCells >= 4 && widthCells >= 3)
                || widthCells >= 4 && heightCells >= 3) {
            configEditor.putInt(String.format("OWP-Clock-strSize-%d", appWidgetId), 2);
        } else if ((heightCells >= 3 && widthCells >= 2)
                || widthCells >= 3 && heightCells >= 2) {
            // Example: 3x3, and 2 wide by 3 high, both land here.
            configEditor.putInt(String.format("OWP-Clock-strSize-%d", appWidgetId), 1);
        } else {
            // 2x2, and anything one cell thin, get 0.
            configEditor.putInt(String.format("OWP-Clock-strSize-%d", appWidgetId), 0);
        }
        // apply writes to disk in the background, but the new size is visible in memory at once.
        configEditor.apply();
    }

    /**
     * Forces a refresh when the current fix is at least 10 km (distanceTo is in metres) from the
     * stored coordinates. A stored 0.0 in either coordinate counts as no previous location. A null
     * current fix gives false.
     */
    private boolean isForceUpdate(Context context, int appWidgetId, boolean currentForceUpdate) {
        final float minimumLocationChange = 10000.0f;
        boolean result = false;
        SharedPreferences config = context.getSharedPreferences("ClockPlugin",
                                                                Context.MODE_PRIVATE);
        // Both coordinates default to 0.0f when never stored.
        float oldLat = config.getFloat(String.format("OWP-WeatherClock-Latitude-%d", appWidgetId),
                                       0.0f);
        float oldLong = config.getFloat(String.format("OWP-WeatherClock-Longitude-%d", appWidgetId),
                                        0.0f);
        if (oldLat != 0.0f && oldLong != 0.0f) {
            // Location here is android.location.Location, through the import, not this package's
            // Location class.
            Location oldLocation = new Location("Old location");
            oldLocation.setLatitude(oldLat);
            oldLocation.setLongitude(oldLong);
            Log.d(TAG, "old Latitude:" + oldLat + " old Long: " + oldLong);
            // UserLocation supplies the current fix; its null case is handled below.
            Location currentLocation = UserLocation.getLocation(context);
            if (currentLocation == null) {
                result = false;
            } else {
                float distance = oldLocation.distanceTo(currentLocation);
                Log.d(TAG, "distance between old and new coord: " + distance);
                // Example: a fix 12000 m away returns true, and one 9999 m away returns false.
                result = distance >= minimumLocationChange;
            }
        }
        return result;
    }

    /**
     * Lazily created singleton, same holder pattern as SOWClockPlugin.
     */
    private static class SingletonHolder {
        /**
         * Class initialisation guarantees a single instance, even with concurrent first calls.
         */
        private static final SOWWeatherClockPlugin instance = new SOWWeatherClockPlugin();
    }
}
