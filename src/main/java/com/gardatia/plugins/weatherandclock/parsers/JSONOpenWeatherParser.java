/*
 * Turns an OpenWeather forecast answer into a list of Weather objects. The caller picks the shape:
 * daily answers are read from the temp object and 3-hourly ones from main. The answer's code goes
 * into the static responseCode, which every call overwrites, so it only ever describes the latest
 * parse.
 */
package com.gardatia.plugins.weatherandclock.parsers;

import com.gardatia.plugins.weatherandclock.CurrentCondition;
import com.gardatia.plugins.weatherandclock.Location;
import com.gardatia.plugins.weatherandclock.Weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parses OpenWeather forecast answers (3-hourly or daily). Element 0 carries only the city.
 */
public class JSONOpenWeatherParser {
    /**
     * The "cod" of the last answer, e.g. 404 for an unknown city.
     */
    public static int responseCode;

    /**
     * Throws when the answer holds no city (an error answer), after setting responseCode.
     */
    public static ArrayList<Weather> getWeatherForecast(String json, boolean daily) throws JSONException {
        // Reset first, so a string that is not JSON at all leaves 0 rather than the previous
        // answer's code.
        responseCode = 0;
        JSONObject root = new JSONObject(json);
        // optInt accepts either a number or a numeric string, and gives 0 when cod is missing.
        responseCode = root.optInt("cod");
        JSONObject city = root.getJSONObject("city");
        JSONObject coord = city.getJSONObject("coord");
        ArrayList<Weather> forecast = new ArrayList<>();
        Weather header = new Weather();
        header.location = new Location(city.getInt("id"), city.getString("name"), city.optString("country"),
                (float) coord.getDouble("lat"), (float) coord.getDouble("lon"));
        forecast.add(header);

        JSONArray list = root.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Weather weather = new Weather();
            weather.time = item.getLong("dt");
            // Any missing field in an entry throws, and the whole list is lost.
            if (daily) {
                JSONObject temp = item.getJSONObject("temp");
                weather.temperature = new Weather.Temperature((float) temp.getDouble("day"), (float) temp.getDouble("min"),
                        (float) temp.getDouble("max"), (float) temp.getDouble("night"), (float) temp.getDouble("eve"),
                        (float) temp.getDouble("morn"));
            } else {
                JSONObject main = item.getJSONObject("main");
                // 3-hourly entries have no night, evening or morning values, so those are stored
                // as 0.
                weather.temperature = new Weather.Temperature((float) main.getDouble("temp"),
                        (float) main.getDouble("temp_min"), (float) main.getDouble("temp_max"), 0, 0, 0);
            }
            // Only the icon of the first weather element is kept, for example "10d".
            weather.getCurrentConditionList().add(
                    new CurrentCondition(item.getJSONArray("weather").getJSONObject(0).getString("icon")));
            forecast.add(weather);
        }
        // The size is the list length plus one; for example, 8 entries give 9 elements.
        return forecast;
    }
}
