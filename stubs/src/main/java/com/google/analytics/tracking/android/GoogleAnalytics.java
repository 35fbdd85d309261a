// Stand-in for Google Analytics v3, which no reachable registry serves: hands out trackers that send nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        // A new object comes back on every call here, while the library hands out one shared
        // instance.
        return new GoogleAnalytics();
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker();
    }
}
