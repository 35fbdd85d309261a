// Stand-in for Google Analytics v3, which no reachable registry serves: the hit parameter names used here.
package com.google.analytics.tracking.android;

public class Fields {
    public static final String HIT_TYPE = "&t";

    public static String customDimension(int index) {
        return "&cd" + index;
    }
}
