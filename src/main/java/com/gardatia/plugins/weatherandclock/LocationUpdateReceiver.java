/*
 * Broadcast receiver that turns a new location fix into weather refreshes for every widget of
 * every OfficeWidgetProvider component.
 */
package com.gardatia.plugins.weatherandclock;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import com.gardatia.OfficeWidgetProvider;

/**
 * Receives the location fix that UserLocation asked for (not the provider-disabled notice) and
 * refetches the weather of every widget whose weather detects its location and has been fetched
 * before.
 */
public class LocationUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without the location extra, such as a provider being turned off, are ignored.
        if (!intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) return;
        SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
        for (ComponentName provider : OfficeWidgetProvider.ComponentsNames) {
            for (int appWidgetId : AppWidgetManager.getInstance(context).getAppWidgetIds(provider)) {
                // Only widgets that have fetched weather before are refreshed; location detection
                // counts as on when its key is absent.
                if (config.contains(String.format("OWP-WeatherClock-LastUpdateTime-%d", appWidgetId))
                        && config.getBoolean(String.format("OWP-WeatherClock-Autodetect-location-%d", appWidgetId), true)) {
                    // With force true, getData starts a reader even if the interval has not
                    // passed, unless one is already running for that widget.
                    SOWWeatherClockPlugin.getInstance().getData(context.getApplicationContext(), appWidgetId, true);
                }
            }
        }
    }
}
