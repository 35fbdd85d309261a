/*
 * Finds a device location from the last known fixes. When none is found, it asks for a fresh
 * network fix that arrives later as a broadcast.
 */
package com.gardatia.plugins.weatherandclock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public class UserLocation {

    public static Location location;
    private static LocationManager locationManager;

    public static Location getLocation(Context context) {

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // An empty Criteria with enabledOnly false can pick a provider even if that provider is
        // disabled.
        String provider = locationManager.getBestProvider(criteria, false);
        try {

            // Because location is static, an exception thrown here keeps the value from an earlier
            // call.
            location = locationManager.getLastKnownLocation(provider);
            if (location == null) {

                List<String> providers = locationManager.getAllProviders();
                for (String pr : providers) {
                    location = locationManager.getLastKnownLocation(pr);
                    if (location != null) {
                        // Stops at the first non-null fix.
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        // With still no fix, one network update is requested and sent as a broadcast with this
        // action, while this call returns null.
        if (location == null) {
            Intent updateIntent = new Intent("com.organizer.plugins.weatherandclock.UPDATE_LOCATION_POSITION");
            PendingIntent singleUpdatePI = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, singleUpdatePI);

            } catch (Exception e) {
            }
        }
        return location;
    }
}
