/*
 * Maps a provider's weather code to one of seven drawable conditions and returns its small or
 * large icon. getCondition works out the condition index from the shape of the code. Both public
 * getters index their array with that result and pass -1 through for codes they cannot place.
 */
package com.gardatia.theme;

import com.gardatia.R;

/**
 * Weather condition icons for OpenWeather icon codes ("10d") and Yahoo condition codes (0-47).
 */
public class WeatherIcons {
    private static final int[] SMALL = {R.drawable.weather_small_clear, R.drawable.weather_small_partly,
            R.drawable.weather_small_clouds, R.drawable.weather_small_rain, R.drawable.weather_small_storm,
            R.drawable.weather_small_snow, R.drawable.weather_small_mist};
    private static final int[] LARGE = {R.drawable.weather_large_clear, R.drawable.weather_large_partly,
            R.drawable.weather_large_clouds, R.drawable.weather_large_rain, R.drawable.weather_large_storm,
            R.drawable.weather_large_snow, R.drawable.weather_large_mist};
    /**
     * Index into the arrays above for each Yahoo code 0..47.
     */
    private static final String YAHOO = "444445553333355555566662202221100003044435551454";
    /**
     * OpenWeather icon numbers of each condition, in the order of the arrays above.
     */
    private static final String[] OPEN_WEATHER = {"01", "02", "03 04", "09 10", "11", "13", "50"};

    /**
     * The theme is not used, so every instance serves the same icons.
     */
    public WeatherIcons(Theme theme) {
    }

    public int getSmallIconId(String code) {
        int condition = getCondition(code);
        return condition == -1 ? -1 : SMALL[condition];
    }

    public int getLargeIconId(String code) {
        int condition = getCondition(code);
        return condition == -1 ? -1 : LARGE[condition];
    }

    /**
     * -1 for a missing or unknown code.
     */
    private int getCondition(String code) {
        if (code == null) return -1;
        // Two digits followed by d or n is an OpenWeather icon, and the day/night letter is
        // ignored. For example, "04n" gives "04", which is found in "03 04" at index 2, the clouds
        // icon.
        if (code.matches("\\d\\d[dn]")) {
            for (int i = 0; i < OPEN_WEATHER.length; i++) {
                if (OPEN_WEATHER[i].contains(code.substring(0, 2))) return i;
            }
        } else if (code.matches("\\d{1,2}") && Integer.parseInt(code) < YAHOO.length()) {
            // Subtracting '0' turns the table's digit character into an array index.
            return YAHOO.charAt(Integer.parseInt(code)) - '0';
        }
        return -1;
    }
}
