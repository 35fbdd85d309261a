/*
 * Runs an OpenWeather city search off the main thread and feeds the matches to an autocomplete
 * adapter. doInBackground sends the typed text as q with type=like in a "find" request, then
 * parses each entry of the answer's list into a Location. onPostExecute runs on the main thread
 * and appends those locations to the adapter.
 */
package com.gardatia.plugins.weatherandclock.async;

import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import com.gardatia.plugins.weatherandclock.Location;
import com.gardatia.plugins.weatherandclock.WeatherHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up OpenWeather cities whose name starts with the typed text and adds them to the adapter.
 */
public class SuggestCityOpenWeather extends AsyncTask<String, Location[], Location[]> {
    private ArrayAdapter<Location> adapter;

    public SuggestCityOpenWeather(ArrayAdapter<Location> adapter) {
        this.adapter = adapter;
    }

    @Override
    protected Location[] doInBackground(String... params) {
        WeatherHttpClient client = new WeatherHttpClient("find");
        Map<String, String> query = new HashMap<>();
        query.put("q", params[0]);
        query.put("type", "like");
        client.setUrlParams(query);
        String data = client.getWeatherData();
        // No answer yields null, which onPostExecute treats as nothing to add.
        if (data == null) return null;
        try {
            JSONArray list = new JSONObject(data).getJSONArray("list");
            Location[] cities = new Location[list.length()];
            for (int i = 0; i < list.length(); i++) {
                JSONObject city = list.getJSONObject(i);
                JSONObject coord = city.getJSONObject("coord");
                String name = city.getString("name");
                // The label joins name and country code, so name Paris with country FR gives
                // "Paris, FR". Latitude and longitude are narrowed to float.
                cities[i] = new Location(city.getInt("id"), name,
                        name + ", " + city.getJSONObject("sys").getString("country"),
                        (float) coord.getDouble("lat"), (float) coord.getDouble("lon"));
            }
            return cities;
        } catch (JSONException e) {
            // One malformed entry drops the whole result, not just that city.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Location[] cities) {
        if (cities == null) return;
        for (Location city : cities) adapter.add(city);
    }
}
