/*
 * Fetches an hourly forecast and a 14-entry daily forecast for one widget on a background thread,
 * caches them in SQLite and reports problems as a toast. The request uses either the device
 * position (when auto-detect is on) or a city id, both taken from fields that doInBackground
 * reads. The two HTTP calls run in order, and any missing or empty result stops the method early.
 * Only after both parse does it write the city, the hourly rows and the daily rows, and prune old
 * rows. onPostExecute records the update time in the "ClockPlugin" preferences and shows any
 * returned WeatherException.
 */
package com.gardatia.plugins.weatherandclock.readers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.gardatia.PermissionsActivity;
import com.gardatia.R;
import com.gardatia.local.utils.Utils;
import com.gardatia.plugins.weatherandclock.UserLocation;
import com.gardatia.plugins.weatherandclock.Weather;
import com.gardatia.plugins.weatherandclock.WeatherException;
import com.gardatia.plugins.weatherandclock.WeatherHttpClient;
import com.gardatia.plugins.weatherandclock.WeatherSQLiteHelper;
import com.gardatia.plugins.weatherandclock.parsers.JSONOpenWeatherParser;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * A null result means no toast. It comes back on success and also on several early stops, such as
 * an empty parse or a failed daily request, where the cache is left as it was.
 */
public class WeatherReader extends AsyncTask<String, Void, WeatherException> implements
        IWeatherReader {
    public static WeatherReader instance;
    /**
     * Sent as the "id" query parameter when auto-detect is off; an unset field sends "0".
     */
    private int cityId;
    private WeatherSQLiteHelper dbHelper;
    /**
     * Defaults to false, so without setAutoDetectLocation(true) the request is made by cityId.
     */
    private boolean autoDetectedLocation = false;
    private Context context;
    /**
     * Suffix of every per-widget preference key and value of the appWidgetId column, which keeps
     * several widgets' rows apart.
     */
    private int appWidgetId;

    public WeatherReader(Context context, int appWidgetId) {
        this.context = context;
        this.appWidgetId = appWidgetId;
    }

    @Override
    protected WeatherException doInBackground(String... params) {
        // Both lists start empty, so a JSONException while parsing falls through to the size() ==
        // 0 checks below.
        ArrayList<Weather> weatherForecast = new ArrayList<Weather>(), weatherForecastDaily = new ArrayList<>();
        dbHelper = WeatherSQLiteHelper.getInstance(context);
        Location deviceLocation = null;
        Map<String, String> queryMap = new HashMap<>();

        WeatherHttpClient weatherHttpClient = new WeatherHttpClient("forecast");
        // A lookup failure is only printed; a null location matters only in the auto-detect
        // branch.
        try {
            deviceLocation = UserLocation.getLocation(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (autoDetectedLocation) {
            // No request is made without a position. On API 23+ the message switches to the
            // permission variant when the clock permissions are not all granted.
            if (deviceLocation == null) {
                int id_message = R.string.weather_exception_cant_find_location;
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    List<String> permissions = new ArrayList();
                    permissions.addAll(Arrays.asList(PermissionsActivity.clockPermissions));
                    if (!Utils.isPermissionGranted(context, permissions))
                        id_message = R.string.weather_exception_cant_find_location_with_permission;
                }
                return new WeatherException(id_message);
            }

            queryMap.put("lat", deviceLocation.getLatitude() + "");
            queryMap.put("lon", deviceLocation.getLongitude() + "");
            // write to preference
            SharedPreferences.Editor config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE).edit();
            config.putFloat(String.format("OWP-WeatherClock-Latitude-%d", appWidgetId), (float) deviceLocation.getLatitude());
            config.putFloat(String.format("OWP-WeatherClock-Longitude-%d", appWidgetId), (float) deviceLocation.getLongitude());
            config.apply();
            Log.d("TAG", "COORD");
        } else {
            Log.d("TAG", "id");
            queryMap.put("id", cityId + "");
        }
        weatherHttpClient.setUrlParams(queryMap);

        String data = weatherHttpClient.getWeatherData();
        Log.d("TAG", "Data: " + data);
        WeatherException error_response = null;
        SQLiteDatabase db = dbHelper.getDB();
        // A failed request is not an error while this widget already has cached forecast rows. The
        // method then returns null and the old rows stay.
        if (data == null) {
            long cachedRows = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM forecast WHERE appWidgetId = " + appWidgetId, null);
            if (cachedRows == 0) {
                error_response = new WeatherException(R.string.weather_no_internet_connection);
                return error_response;
            }
        } else {
            try {
                // false selects the hourly format. Entry 0 carries the location whose city id is
                // saved here and later written to cities.
                weatherForecast = JSONOpenWeatherParser.getWeatherForecast(data, false);
                SharedPreferences.Editor config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE).edit();
                config.putInt(String.format("OWP-WeatherClock-City-Id-%d", appWidgetId), weatherForecast.get(0).location.getCityId());
                config.apply();
            } catch (JSONException e) {
            }
            // A 404 in the parser's static responseCode maps to the no-city-found message.
            if (JSONOpenWeatherParser.responseCode == 404) {
                error_response = new WeatherException(R.string.weather_no_city_found);
                return error_response;
            }
            // An empty list, including one left by a JSONException, returns null, so nothing is
            // written and no toast is shown.
            if (weatherForecast == null || weatherForecast.size() == 0)
                return error_response;

            weatherHttpClient = new WeatherHttpClient("forecast/daily");
            // The daily request reuses the same lat/lon or id parameters plus cnt=14.
            queryMap.put("cnt", "14");
            weatherHttpClient.setUrlParams(queryMap);
            data = weatherHttpClient.getWeatherData();
            if (data == null)
                return error_response;
            try {
                weatherForecastDaily = JSONOpenWeatherParser.getWeatherForecast(data, true);
            } catch (JSONException e) {
            }
            if (weatherForecastDaily == null || weatherForecastDaily.size() == 0)
                return error_response;


            // Each write step below has its own catch, so a failure in one does not stop the ones
            // after it.
            updateCity(db, weatherForecast.get(0).location);
                try {
                    updateDBForecast(weatherForecast, db);
                } catch (FileNotFoundException e) {
                }
                try {
                    updateDBForecastDaily(weatherForecastDaily, db, weatherForecast.get(0).location);
                } catch (Exception e) {
                }
                try {
                    // Rows older than get(1).time minus 2 * 86400 = 172800 are deleted; for a time
                    // of 1,000,000 that deletes dt < 827,200. With fewer than two hourly entries,
                    // get(1) throws and the exception is swallowed here.
                    clearOldForecastData(db, weatherForecast.get(0).location, weatherForecast.get(1).time);
                } catch (Exception e) {
                }
        }


        return error_response;
    }

    /**
     * Runs on the UI thread after doInBackground. The update time is saved even when result is an
     * error.
     */
    @Override
    protected void onPostExecute(WeatherException result) {
        Log.d("TAG", "onPostExec");
        // save update time
        SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
        config.edit().putLong(String.format("OWP-WeatherClock-LastUpdateTime-%d", appWidgetId), System.currentTimeMillis()).apply();

        // if there was error
        String error_message;
        // Message priority is the literal text, then the resource id unless it is -1, then the
        // generic unknown-error string.
        if (result != null) {
            if (result.getMessage() != null)
                error_message = result.getMessage();
            else if (result.getMessageID() != -1)
                error_message = context.getString(result.getMessageID());
            else error_message = context.getString(R.string.weather_unknow_exception);

            Toast.makeText(context, error_message, Toast.LENGTH_LONG).show();
        }
        super.onPostExecute(result);
    }

    /**
     * INSERT OR REPLACE overwrites a clashing row instead of failing, so refreshing the same city
     * works. The city name and id are also mirrored into this widget's preferences.
     */
    private void updateCity(SQLiteDatabase db, com.gardatia.plugins.weatherandclock.Location location) {
        String sql = "INSERT OR REPLACE INTO cities (city_id, name, lon, lat, country) VALUES (?, ?, ?, ?, ?)";
        String[] bindArgs = {location.getCityId() + "", location.getCity(), location.getLongitude() + "", location.getLatitude() + "", location.getCountry()};
        db.execSQL(sql, bindArgs);

        SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.putString(String.format("OWP-WeatherClock-City-Name-%d", appWidgetId), location.getCity());
        editor.putInt(String.format("OWP-WeatherClock-City-Id-%d", appWidgetId), location.getCityId());
        editor.apply();
    }

    /**
     * Both deletes filter by dt only, so they apply to rows of every city and widget.
     */
    private void clearOldForecastData(SQLiteDatabase db, com.gardatia.plugins.weatherandclock.Location location, long nearestWeatherTime) {
        int daily = db.delete("daily", "dt < ?", new String[]{(nearestWeatherTime - 2 * 86400) + ""});
        int forecast = db.delete("forecast", "dt < ?", new String[]{(nearestWeatherTime - 2 * 86400) + ""});
        Log.d("TAG", "del daily " + daily + " forecast " + forecast);
    }

    /**
     * Entry 0 is not written as a row; it only supplies the city id, and entries from index 1 on
     * become forecast rows. One ContentValues is reused and cleared after each insert so no column
     * carries over between rows.
     */
    private void updateDBForecast(ArrayList<Weather> weatherForecast, SQLiteDatabase db) throws FileNotFoundException {
        ContentValues cv = new ContentValues();
        Weather item = null;
        if (weatherForecast.get(0) != null) {
            String cityId_Str = weatherForecast.get(0).location.getCityId() + "";
            for (int i = 1; i < weatherForecast.size(); i++) {
                item = weatherForecast.get(i);
                cv.put("city_id", cityId_Str);
                cv.put("dt", item.time);

                cv.put("temp", item.temperature.getTemp());
                cv.put("temp_min", item.temperature.getMinTemp());
                cv.put("temp_max", item.temperature.getMaxTemp());

                String id = weatherForecast.get(i).getCurrentConditionList().get(0).getIcon();
                cv.put("weather_id", id);

                cv.put("appWidgetId", appWidgetId);
                db.insert("forecast", null, cv);
                cv.clear();
            }
        }
    }

    /**
     * Works like updateDBForecast but for the daily table. It skips index 0, takes the city id
     * from the hourly location passed in, and adds night, evening and morning temperatures.
     * weather_id is set only when the entry has at least one condition.
     */
    private void updateDBForecastDaily(ArrayList<Weather> weatherForecast, SQLiteDatabase db, com.gardatia.plugins.weatherandclock.Location location) throws FileNotFoundException {
        ContentValues cv = new ContentValues();
        Weather item = null;
        if (weatherForecast.size() != 0)
            if (weatherForecast.get(0) != null) {
                String cityId_Str = location.getCityId() + "";
                for (int i = 1; i < weatherForecast.size(); i++) {
                    item = weatherForecast.get(i);
                    cv.put("city_id", cityId_Str);
                    cv.put("dt", item.time);

                    cv.put("day", item.temperature.getTemp());
                    cv.put("min", item.temperature.getMinTemp());
                    cv.put("max", item.temperature.getMaxTemp());
                    cv.put("night", item.temperature.getNight());
                    cv.put("eve", item.temperature.getEve());
                    cv.put("morn", item.temperature.getMorn());

                    if (item.getCurrentConditionList().size() > 0) {
                        String weatherIconStr = item.getCurrentConditionList().get(0).getIcon();
                        cv.put("weather_id", weatherIconStr);
                    }
                    cv.put("appWidgetId", appWidgetId);
                    db.insert("daily", null, cv);
                    cv.clear();
                }
            }
    }

    @Override
    public void setAutoDetectLocation(boolean autoDetectLocation) {
        this.autoDetectedLocation = autoDetectLocation;
    }

    @Override
    public void setCityId(int cityId) {
        this.cityId = cityId;
    }
}
