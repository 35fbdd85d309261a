/*
 * Fetches a Yahoo-style forecast for one widget on a background thread and replaces that city's
 * rows in the yahoo_weather table, reporting errors as a toast. With auto-detect on, the device
 * position is first turned into a place id by a places lookup on latitude and longitude, and that
 * id and name are saved to preferences. Otherwise the id is read from the saved Yahoo city-id
 * preference. The id is then appended to the weather query, the JSON is parsed, the old rows for
 * the city are deleted and the new ones inserted. onPostExecute saves the update time and shows
 * any returned WeatherException.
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
import com.gardatia.plugins.weatherandclock.async.SuggestCityYahooWeather;
import com.gardatia.plugins.weatherandclock.parsers.JSONYahooWeather;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class YahooWeatherReader extends AsyncTask<String, Void, WeatherException> implements
        IWeatherReader {
    public static YahooWeatherReader instance;
    private static final String TAG = YahooWeatherReader.class.getSimpleName();
    /**
     * Base of the coordinate-to-place request; lat, lon, format and api_key are added as URL
     * parameters.
     */
    private String FIND_BY_COORD_URL = "https://api.flickr.com/services/rest/?method=flickr.places.findByLatLon";
    /**
     * The place id is concatenated onto the end of this string, so it has to stay the last part of
     * the query.
     */
    private String FIND_BY_ID_URL = "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid=";

    private boolean autoDetectedLocation = false;
    /**
     * Both branches of doInBackground assign this, from the place lookup or from preferences, so a
     * value given to setCityId is replaced.
     */
    private int cityId;
    private WeatherSQLiteHelper dbHelper;
    private Context context;
    private int appWidgetId;

    public YahooWeatherReader(Context context, int appWidgetId) {
        this.context = context;
        this.appWidgetId = appWidgetId;
    }

    @Override
    protected WeatherException doInBackground(String... params) {
        ArrayList<Weather> weatherForecast = new ArrayList<Weather>();
        dbHelper = WeatherSQLiteHelper.getInstance(context);
        Location deviceLocation = null;
        Map<String, String> queryMap = new HashMap<>();
        // A failure is only logged; only the auto-detect branch needs the location.
        try {
            deviceLocation = UserLocation.getLocation(context);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        WeatherException error_response = null;
        if (autoDetectedLocation) {
            // No place lookup is made without a position. On API 23+ the message switches to the
            // permission variant when the clock permissions are missing.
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
            WeatherHttpClient cityByCoord = new WeatherHttpClient();

            cityByCoord.setBaseUrl(FIND_BY_COORD_URL);
            Map<String, String> cityCoordParams = new HashMap<>();
            cityCoordParams.put("lat", String.valueOf(deviceLocation.getLatitude()));
            cityCoordParams.put("lon", String.valueOf(deviceLocation.getLongitude()));
            cityCoordParams.put("format", "json");
            cityCoordParams.put("api_key", SuggestCityYahooWeather.APP_ID);
            cityByCoord.setUrlParams(cityCoordParams);

            com.gardatia.plugins.weatherandclock.Location[] cities;
            try {
                // A null parse is rethrown as a NullPointerException so that its catch returns
                // null with no toast. A JSONException instead reports the location message.
                cities = JSONYahooWeather.getCities(cityByCoord.getWeatherData());
                if (cities == null) throw new NullPointerException("No cities found");
            } catch (JSONException e) {
                int id_message = R.string.weather_exception_cant_find_location;
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    List<String> permissions = new ArrayList();
                    permissions.addAll(Arrays.asList(PermissionsActivity.clockPermissions));
                    if (!Utils.isPermissionGranted(context, permissions))
                        id_message = R.string.weather_exception_cant_find_location_with_permission;
                }
                return new WeatherException(id_message);
            } catch (NullPointerException e) {
                return error_response;
            }

            // Only the first place returned is used.
            cityId = cities[0].getCityId();

            // write to preference
            SharedPreferences.Editor config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE).edit();
            config.putFloat(String.format("OWP-WeatherClock-Latitude-%d", appWidgetId), (float) deviceLocation.getLatitude());
            config.putFloat(String.format("OWP-WeatherClock-Longitude-%d", appWidgetId), (float) deviceLocation.getLongitude());
            // Saved under the Yahoo-specific keys that WeatherReaderFactory.getCityId reads back.
            config.putInt(String.format("OWP-WeatherClock-City-Yahoo-Id-%d", appWidgetId), cityId);
            config.putString(String.format("OWP-WeatherClock-City-Yahoo-Name-%d", appWidgetId), cities[0].getCity());
            config.apply();
            Log.d("TAG", "COORD");
        } else {
            Log.d("TAG", "id");
            SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
            // Defaults to 0 if this widget never stored an id, and 0 is then sent in the query.
            cityId = config.getInt(String.format("OWP-WeatherClock-City-Yahoo-Id-%d", appWidgetId), 0);
        }

        WeatherHttpClient weatherHttpClient = new WeatherHttpClient();
        // For example, cityId 12345 is appended directly after "woeid=" at the end of the base
        // URL.
        weatherHttpClient.setBaseUrl(FIND_BY_ID_URL + cityId);
        queryMap.put("format", "json");
        weatherHttpClient.setUrlParams(queryMap);
        String data = weatherHttpClient.getWeatherData();
        Log.d("TAG", "Data: " + data);

        SQLiteDatabase db = dbHelper.getDB();
        // Checks yahoo_weather for rows of this widget. If rows exist, a failed request returns
        // null and the old rows are kept.
        if (data == null) {
            long cachedRows = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM yahoo_weather WHERE appWidgetId = " + appWidgetId, null);
            if (cachedRows == 0) {
                error_response = new WeatherException(R.string.weather_no_internet_connection);
                return error_response;
            }
        } else {
            try {
                // Parse errors are printed and leave the initial empty list, which the next check
                // turns into a null return.
                weatherForecast = JSONYahooWeather.getWeatherForecast(data);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (weatherForecast == null || weatherForecast.size() == 0)
                return error_response;

            // Old rows are deleted before inserting, so the table keeps only the latest fetch for
            // this city. The delete matches city_id only, across every widget.
            clearOldForecastData(db, cityId);
            try {
                updateDBForecast(weatherForecast, db, cityId);
            } catch (FileNotFoundException e) {
            }
        }


        return error_response;
    }

    @Override
    protected void onPostExecute(WeatherException result) {
        Log.d("TAG", "onPostExec");
        // save update time
        SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
        config.edit().putLong(String.format("OWP-WeatherClock-LastUpdateTime-%d", appWidgetId), System.currentTimeMillis()).apply();

        // if there was error
        String error_message;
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
     * Writes the place to cities and to the generic City-Name and City-Id keys, not to the
     * Yahoo-specific ones.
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

    private void clearOldForecastData(SQLiteDatabase db, int cityId) {
        int deleted = db.delete("yahoo_weather", "city_id == ?", new String[]{String.valueOf(cityId)});
        Log.d("TAG", "del daily " + deleted);
    }

    /**
     * Every entry from index 0 is stored. high comes from getNight() and low from getMorn(), each
     * converted by 0.55 * (t - 32) + 273; for t = 68 that is 0.55 * 36 + 273 = 292.8. The icon of
     * the first condition goes in icon.
     */
    private void updateDBForecast(ArrayList<Weather> weatherForecast, SQLiteDatabase db, int cityId) throws FileNotFoundException {
        ContentValues cv = new ContentValues();
        Weather item = null;
        if (weatherForecast.get(0) != null) {
            for (int i = 0; i < weatherForecast.size(); i++) {
                item = weatherForecast.get(i);
                cv.put("city_id", cityId);
                cv.put("date", item.time);

                double highFloat = 0.55 * (item.temperature.getNight() - 32) + 273;
                cv.put("high", highFloat);

                double lowFloat = 0.55 * (item.temperature.getMorn() - 32) + 273;
                cv.put("low", lowFloat);

                cv.put("icon", item.getCurrentConditionList().get(0).getIcon());

                cv.put("appWidgetId", appWidgetId);
                db.insert("yahoo_weather", null, cv);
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
