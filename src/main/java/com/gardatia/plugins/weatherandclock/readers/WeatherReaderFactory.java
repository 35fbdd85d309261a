/*
 * Picks the weather source for each widget from the resource id stored in the "ClockPlugin"
 * preferences, defaulting to OpenWeather when none is saved. getResource builds the matching
 * reader, and getCityId reads that source's own city-id key, so both agree for a given widget.
 */
package com.gardatia.plugins.weatherandclock.readers;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardatia.plugins.weatherandclock.WeatherResource;

public class WeatherReaderFactory {
    public static IWeatherReader getResource(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
        int weatherResourceId = config.getInt(String.format("OWP-WeatherClock-Resource-Id-%d", appWidgetId), WeatherResource.OpenWeather.getID());
        // Any id other than the two known ones also yields a WeatherReader.
        return weatherResourceId == WeatherResource.OpenWeather.getID()
                ?
                new WeatherReader(context, appWidgetId)
                :
                weatherResourceId == WeatherResource.Yahoo.getID()
                        ?
                        new YahooWeatherReader(context, appWidgetId)
                        :
                        new WeatherReader(context, appWidgetId);

    }

    public static int getCityId(Context context, int appWidgetId) {
        // Stays 0 when the resource id is unknown or no city id has been saved.
        int city_id = 0;
        SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
        int weatherResourceId = config.getInt(String.format("OWP-WeatherClock-Resource-Id-%d", appWidgetId), WeatherResource.OpenWeather.getID());

        if (weatherResourceId == WeatherResource.OpenWeather.getID()) {
            city_id = config.getInt(String.format("OWP-WeatherClock-City-Id-%d", appWidgetId), 0);
        } else if (weatherResourceId == WeatherResource.Yahoo.getID()) {
            city_id = config.getInt(String.format("OWP-WeatherClock-City-Yahoo-Id-%d", appWidgetId), 0);
        }

        return city_id;
    }
}
