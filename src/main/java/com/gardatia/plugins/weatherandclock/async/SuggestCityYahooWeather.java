/*
 * Runs a Flickr place search off the main thread and adds the matching places, keyed by WOEID, to
 * an autocomplete adapter. The request asks for JSON and passes the typed text and APP_ID.
 * JSONYahooWeather.getCities does the parsing, and onPostExecute appends its result on the main
 * thread.
 */
package com.gardatia.plugins.weatherandclock.async;

import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import com.gardatia.plugins.weatherandclock.Location;
import com.gardatia.plugins.weatherandclock.WeatherHttpClient;
import com.gardatia.plugins.weatherandclock.parsers.JSONYahooWeather;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up Yahoo places (WOEIDs) matching the typed text through Flickr and adds them to the
 * adapter.
 */
public class SuggestCityYahooWeather extends AsyncTask<String, Location[], Location[]> {
    /**
     * Flickr API key, also used by YahooWeatherReader.
     */
    public static final String APP_ID = "YOUR_FLICKR_API_KEY";
    private ArrayAdapter<Location> adapter;

    public SuggestCityYahooWeather(ArrayAdapter<Location> adapter) {
        this.adapter = adapter;
    }

    @Override
    protected Location[] doInBackground(String... params) {
        WeatherHttpClient client = new WeatherHttpClient();
        client.setBaseUrl("https://api.flickr.com/services/rest/?method=flickr.places.find");
        Map<String, String> query = new HashMap<>();
        query.put("query", params[0]);
        query.put("format", "json");
        query.put("api_key", APP_ID);
        client.setUrlParams(query);
        try {
            // A null answer reaches getCities, which returns null, as it does for an answer with
            // no places. Either way the adapter is left unchanged.
            return JSONYahooWeather.getCities(client.getWeatherData());
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Location[] cities) {
        if (cities == null) return;
        for (Location city : cities) adapter.add(city);
    }
}
