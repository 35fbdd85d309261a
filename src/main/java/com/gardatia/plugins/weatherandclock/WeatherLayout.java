/*
 * Picks how much weather to draw from the widget's size in cells, and tells the renderer which
 * layouts and forecast mode to use. getWeatherLayout maps the size to a constant, and the other
 * methods read that constant's settings.
 */
package com.gardatia.plugins.weatherandclock;

import android.content.Context;

import com.gardatia.R;
import com.gardatia.State;
import com.gardatia.local.utils.WidgetSize;

/**
 * How much of the weather block fits the widget. Forecast mode: 1 = next slots and tomorrow,
 * 2 = weekend, 3 = both, 0 = current weather only. The forecast containers start hidden, so one
 * block layout serves every size.
 */
public enum WeatherLayout {
    FULL(3),
    NO_WEEKEND(1),
    /**
     * Has the same forecast mode as NO_WEEKEND, so the two differ only as constants; any handling
     * specific to one of them must compare the constant itself.
     */
    NO_FORECAST_SIDE(1),
    NO_FORECAST(0),
    SMALL_TODAY(1);

    private final int forecastMode;

    WeatherLayout(int forecastMode) {
        this.forecastMode = forecastMode;
    }

    public int getMainLayoutId() {
        return R.layout.weather_block;
    }

    public int getForecastMode() {
        return forecastMode;
    }

    public int getCurrentWeatherTextViewLayoutId() {
        return R.layout.weather_temp_text_letter;
    }

    /**
     * From the widget's size in cells: 4x3 FULL, 3x3 NO_WEEKEND, 4x2 NO_FORECAST_SIDE,
     * 3x2 NO_FORECAST, one row high SMALL_TODAY.
     */
    public static WeatherLayout getWeatherLayout(Context context, State state) {
        // Checked before the size lookup, so a one-row widget of any width gets SMALL_TODAY. The
        // context argument is not used.
        if (state.getCellsVertical() < 2) return SMALL_TODAY;
        switch (WidgetSize.getWidgetSize(state.getCellsHorizontal(), state.getCellsVertical())) {
            case SIZE_3X3: return NO_WEEKEND;
            case SIZE_4X2: return NO_FORECAST_SIDE;
            case SIZE_3X2: return NO_FORECAST;
            default: return FULL;
        }
    }
}
