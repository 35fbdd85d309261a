/*
 * Reads Yahoo-related JSON answers. Flickr place searches become Location arrays for the city
 * picker, and Yahoo forecast queries become a list of Weather days. Unlike the OpenWeather parser,
 * the forecast list has no location header, so its first element is already a day.
 */
package com.gardatia.plugins.weatherandclock.parsers;

import com.gardatia.plugins.weatherandclock.CurrentCondition;
import com.gardatia.plugins.weatherandclock.Location;
import com.gardatia.plugins.weatherandclock.Weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Parses Flickr place answers (Yahoo WOEIDs) and Yahoo forecast answers.
 */
public class JSONYahooWeather {

    /**
     * Places of a Flickr answer, possibly wrapped in jsonFlickrApi(...). No answer or no place
     * gives null.
     */
    public static Location[] getCities(String json) throws JSONException {
        if (json == null) return null;
        json = json.trim();
        // After trimming, the prefix and the final character (the closing parenthesis) are cut, so
        // jsonFlickrApi({...}) becomes {...}. Plain JSON passes through unchanged.
        if (json.startsWith("jsonFlickrApi(")) json = json.substring("jsonFlickrApi(".length(), json.length() - 1);
        JSONArray places = new JSONObject(json).getJSONObject("places").getJSONArray("place");
        // Returns null rather than an empty array, so callers only need to test for null.
        if (places.length() == 0) return null;
        Location[] cities = new Location[places.length()];
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            cities[i] = new Location(place.getInt("woeid"), place.getString("woe_name"), place.getString("_content"),
                    (float) place.getDouble("latitude"), (float) place.getDouble("longitude"));
        }
        return cities;
    }

    /**
     * Days of query.results.channel.item.forecast, in order. time is local midnight of the date in
     * ms; high goes to night and low to morn (Fahrenheit). No results give an empty list.
     */
    public static ArrayList<Weather> getWeatherForecast(String json) throws JSONException, ParseException {
        ArrayList<Weather> forecast = new ArrayList<>();
        JSONObject results = new JSONObject(json).getJSONObject("query").optJSONObject("results");
        if (results == null) return forecast;
        JSONArray days = results.getJSONObject("channel").getJSONObject("item").getJSONArray("forecast");
        // Locale.US lets English month names parse on any device. parse uses the default time
        // zone, which makes each result local midnight.
        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.US);
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            Weather weather = new Weather();
            // A date that does not fit the pattern throws ParseException, which ends the whole
            // parse.
            weather.time = format.parse(day.getString("date")).getTime();
            weather.temperature = new Weather.Temperature(0, 0, 0, (float) day.getDouble("high"), 0,
                    (float) day.getDouble("low"));
            // Yahoo's numeric condition code is stored as text; a one- or two-digit code is the
            // form WeatherIcons looks up in its Yahoo table.
            weather.getCurrentConditionList().add(new CurrentCondition(day.getString("code")));
            forecast.add(weather);
        }
        return forecast;
    }
}
