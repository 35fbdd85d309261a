/*
 * Builds the weather-and-clock section of one home-screen widget as RemoteViews and swaps it into
 * the host view's weather_square container. Per-widget settings come from SharedPreferences keys
 * suffixed with the widget id. Weather values come from a local SQLite cache: the OpenWeather
 * tables "daily" and "forecast" store dt in seconds, and the "yahoo_weather" table stores date in
 * milliseconds. updateTodayWeather is the only public path. It sets cityId and a fresh
 * mWeatherView, which every private process method reads or fills. Every time window is built from
 * the device's local clock through hourToSeconds, and every temperature is stored in Kelvin and
 * converted by getTemperature.
 */
package com.gardatia.plugins.weatherandclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.gardatia.R;
import com.gardatia.State;
import com.gardatia.local.utils.LocaleContainer;
import com.gardatia.theme.Theme;
import com.gardatia.theme.ThemeEngine;
import com.gardatia.theme.WeatherIcons;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps one widget's theme, icon set, state and host view from construction. Each
 * updateTodayWeather call rebuilds the whole weather section, so the same instance can redraw the
 * widget repeatedly.
 */
public class WeatherViewUpdater {
    private static final String TAG = WeatherViewUpdater.class.getSimpleName();

    /**
     * Assigned by updateTodayWeather and read by both current-weather methods for the layout of
     * each temperature glyph, so those methods need an update call in progress.
     */
    private WeatherLayout mWeatherLayout;
    /**
     * Recreated on every update. The forecast, current-weather and clock steps all add to it, and
     * it reaches the host only when updateTodayWeather attaches it at the end.
     */
    private RemoteViews mWeatherView;
    private Context context;
    /**
     * First part of every digit drawable name. A full name joins this prefix, the theme's style
     * prefix, a character or word, and a colour suffix, and is resolved at run time with
     * Resources.getIdentifier, which returns 0 when nothing matches.
     */
    public static final String DIGIT_PREFIX = "weather_digit_";
    /**
     * Static, so all instances share one helper. Each constructor call reassigns it from
     * WeatherSQLiteHelper.getInstance.
     */
    private static WeatherSQLiteHelper dbHelper;
    private Resources res;
    private int appWidgetId;
    private State state;
    /**
     * Supplies the "DataOfPlugin" string array that processClock reads by fixed index.
     */
    private Intent mClockData;

    /**
     * Three hours in seconds (3 × 3600). OpenWeather slot times are snapped to multiples of this,
     * counted from the epoch.
     */
    private static final int NEAREST_SERVER_TIME = 10800;

    private Theme mTheme;
    private WeatherIcons mWeatherIcons;
    /**
     * Picked on each update from the OpenWeather or the Yahoo key, and passed as the first query
     * argument by every process method.
     */
    private int cityId;
    /**
     * Host view from the caller. Only its weather_square container is changed here.
     */
    private RemoteViews remoteView;
    /**
     * First part of the non-digit clock drawable names: day separator, am/pm marker, weekday and
     * alarm.
     */
    public static final String CLOCK_PREFIX = "weather_clock_";

    /**
     * The theme id comes from a separate preferences file under "THEME-" plus the widget id, so
     * widget 42 reads "THEME-42". A missing key gives theme 0.
     */
    public WeatherViewUpdater(Context context, RemoteViews remoteView, int appWidgetId, Intent clockData) {
        this.mClockData = clockData;
        this.context = context;
        this.remoteView = remoteView;
        this.appWidgetId = appWidgetId;
        SharedPreferences appConfig = context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE);
        int theme_id = appConfig.getInt(String.format("THEME-%d", appWidgetId), 0);
        mTheme = Theme.getInstance(theme_id);
        mWeatherIcons = mTheme.getWeatherIcons();
        dbHelper = WeatherSQLiteHelper.getInstance(context);
        res = context.getResources();
        this.state = State.getState(context, appWidgetId);
    }

    /**
     * Forecast mode 3 runs both the daily and the weekend blocks. A mode other than 1, 2 or 3
     * skips both, leaving only current weather and the clock. The weather source decides which
     * table family each step reads.
     */
    public void updateTodayWeather(WeatherLayout layout) {
        Log.d(TAG, "updatingWeather, layout: " + layout);
        this.mWeatherLayout = layout;
        mWeatherView = new RemoteViews(context.getPackageName(), layout.getMainLayoutId());

        // All widgets share the "ClockPlugin" file. Per-widget values are kept apart only by the
        // -%d suffix of each key.
        SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
        // A value of 1 selects Fahrenheit in getTemperature. The default 0, and any other value,
        // gives Celsius.
        int unitTemperature = config.getInt(String.format("OWP-WeatherClock-Unit-Temperature-%d", appWidgetId), 0);
        // Separators and clock correction are applied to the new view before any forecast content
        // is added to it.
        ThemeEngine.getInstance().setWeatherSeparators(context, mWeatherView, mWeatherLayout, mTheme);
        ThemeEngine.getInstance().setWeatherClockCorrection(mWeatherView, mTheme, state);

        Log.d(TAG, "city id: " + cityId);
        long currentTime = System.currentTimeMillis();
        int currentHour = getHour(currentTime);
        // Defaults to OpenWeather when unset. Any stored id that does not equal OpenWeather's id
        // falls into the Yahoo branches below.
        int weatherResourceId = config.getInt(String.format("OWP-WeatherClock-Resource-Id-%d", appWidgetId), WeatherResource.OpenWeather.getID());

        // Each source keeps its city under its own key. A missing key gives 0, and the queries
        // then match only rows stored with city_id 0.
        if (weatherResourceId == WeatherResource.OpenWeather.getID()) {
            cityId = config.getInt(String.format("OWP-WeatherClock-City-Id-%d", appWidgetId), 0);
        } else {
            cityId = config.getInt(String.format("OWP-WeatherClock-City-Yahoo-Id-%d", appWidgetId), 0);
        }


        // One handle serves every query in this update. The process methods close their own
        // cursors but leave the database open.
        SQLiteDatabase db = dbHelper.getDB();
        // Forecast: 1 = daily, 2 = weekend, 3 = both

        if ((layout.getForecastMode() == 1)
                || (layout.getForecastMode() == 3)) {
            Log.d("W_FORECAST_MODE", "FORECAST_DAILY");
            // For OpenWeather, today's two upcoming slots go to the workday container and
            // tomorrow's element goes to the tomorrow container.
            if (weatherResourceId == WeatherResource.OpenWeather.getID()) {
                processForecastDailyOpenWeather(currentHour, currentTime, unitTemperature, db);
                processTomorrowOpenWeather(currentHour, currentTime, unitTemperature, db);
            } else {
                // For Yahoo, the first call fills the workday container with today and tomorrow,
                // and the second call adds the day after tomorrow to the tomorrow container.
                processTodayAndTomorrowYahooWeather(currentHour, currentTime, unitTemperature, db);
                processDayAfterTomorrowYahooWeather(currentHour, currentTime, unitTemperature, db);
            }
        }

        if ((layout.getForecastMode() == 2)
                || (layout.getForecastMode() == 3)) {
            Log.d("W_FORECAST_MODE", "FORECAST_WEEKEND");

            // The weekend container shows the coming Saturday and Sunday for OpenWeather. For
            // Yahoo it shows the days three and four after today.
            if (weatherResourceId == WeatherResource.OpenWeather.getID()) {
                processForecastWeekendOpenWeather(unitTemperature, db, currentTime);
            } else {
                processForecastTwoLastDaysYahooWeather(unitTemperature, db, currentTime);
            }
        }

        // Current Weather
        if (weatherResourceId == WeatherResource.OpenWeather.getID()) {
            // Current weather is drawn in every forecast mode.
            processCurrentOpenWeather(currentHour, unitTemperature, db);
        } else {
            processCurrentYahooWeather(currentHour, unitTemperature, db);
        }
        Log.d("W_FORECAST_MODE", "ELSE");

        // The clock goes in after the weather content, just before the finished view is handed to
        // the host.
        processClock();
        // Clearing first stops repeated updates of the same host from stacking old weather views
        // under weather_square.
        remoteView.removeAllViews(R.id.weather_square);
        remoteView.addView(R.id.weather_square, mWeatherView);
    }

    /**
     * Reads entries 3 (am/pm marker), 4 (alarm, where empty hides it), 5 (weekday word), 6 (time)
     * and 7 (date) of the intent's string array. Entries 6 and 7 need at least five characters or
     * charAt throws. Entry 4 must not be null because equals is called on it.
     */
    private void processClock() {

        // Tapping the clock area fires the click intent that SOWClockPlugin supplies.
        mWeatherView.setOnClickPendingIntent(R.id.weather_clock_container, SOWClockPlugin.getInstance().getOnClickActionIntent(context));
        String[] dataOfPlugin = mClockData.getStringArrayExtra("DataOfPlugin");
        String packageName = context.getPackageName();
        String themeSuffix = mTheme.getClockTextColorSuffix();
        String digitStylePrefix = mTheme.getWeatherClockDigitStylePrefix();
        // The two wc_day digits are the fifth and fourth characters from the end of entry 7, and
        // the two wc_month digits are its last two. The third character from the end is skipped.
        // Entry 6 is read the same way below, so a time ending in "14:05" yields 1, 4, 0 and 5.
        mWeatherView.setImageViewResource(R.id.wc_day_1, res.getIdentifier(DIGIT_PREFIX + digitStylePrefix + dataOfPlugin[7].charAt(dataOfPlugin[7].length() - 5) + themeSuffix, "drawable", packageName));
        mWeatherView.setImageViewResource(R.id.wc_day_2, res.getIdentifier(DIGIT_PREFIX + digitStylePrefix + dataOfPlugin[7].charAt(dataOfPlugin[7].length() - 4) + themeSuffix, "drawable", packageName));
        mWeatherView.setImageViewResource(R.id.wc_month_1, res.getIdentifier(DIGIT_PREFIX + digitStylePrefix + dataOfPlugin[7].charAt(dataOfPlugin[7].length() - 2) + themeSuffix, "drawable", packageName));
        mWeatherView.setImageViewResource(R.id.wc_month_2, res.getIdentifier(DIGIT_PREFIX + digitStylePrefix + dataOfPlugin[7].charAt(dataOfPlugin[7].length() - 1) + themeSuffix, "drawable", packageName));

        mWeatherView.setImageViewResource(R.id.wc_hour_1, res.getIdentifier(DIGIT_PREFIX + digitStylePrefix + dataOfPlugin[6].charAt(dataOfPlugin[6].length() - 5) + themeSuffix, "drawable", packageName));
        mWeatherView.setImageViewResource(R.id.wc_hour_2, res.getIdentifier(DIGIT_PREFIX + digitStylePrefix + dataOfPlugin[6].charAt(dataOfPlugin[6].length() - 4) + themeSuffix, "drawable", packageName));
        mWeatherView.setImageViewResource(R.id.wc_minute_1, res.getIdentifier(DIGIT_PREFIX + digitStylePrefix + dataOfPlugin[6].charAt(dataOfPlugin[6].length() - 2) + themeSuffix, "drawable", packageName));
        mWeatherView.setImageViewResource(R.id.wc_minute_2, res.getIdentifier(DIGIT_PREFIX + digitStylePrefix + dataOfPlugin[6].charAt(dataOfPlugin[6].length() - 1) + themeSuffix, "drawable", packageName));

        // Separators use fixed word names rather than characters, styled with the same prefix and
        // colour suffix as the digits.
        mWeatherView.setImageViewResource(R.id.wc_day_separator, res.getIdentifier(CLOCK_PREFIX + digitStylePrefix + "day_separator" + themeSuffix, "drawable", packageName));
        mWeatherView.setImageViewResource(R.id.wc_hour_separator, res.getIdentifier(DIGIT_PREFIX + digitStylePrefix + "double_point" + themeSuffix, "drawable", packageName));
        int ampmId = R.id.wc_ampm;
        // In 24-hour mode the marker becomes INVISIBLE, which keeps its space in the layout. The
        // alarm icon below uses GONE instead, which frees its space.
        if (DateFormat.is24HourFormat(context)) {
            mWeatherView.setViewVisibility(ampmId, View.INVISIBLE);
        }
        else {
            // Lower-casing with Locale.US keeps the drawable name independent of the device
            // language, for example the Turkish dotless i.
            mWeatherView.setImageViewResource(ampmId, res.getIdentifier(CLOCK_PREFIX + digitStylePrefix + dataOfPlugin[3].toLowerCase(Locale.US) + themeSuffix, "drawable", packageName));
            mWeatherView.setViewVisibility(ampmId, View.VISIBLE);
        }

        // The weekday drawable is "day_" followed by entry 5 exactly as received, so entry 5 must
        // already be in a form that matches a resource name.
        mWeatherView.setImageViewResource(R.id.wc_week_day, res.getIdentifier(CLOCK_PREFIX + digitStylePrefix + "day_" + dataOfPlugin[5] + themeSuffix, "drawable", packageName));
        int alarm_id = R.id.wc_alarm;
        // Any non-empty entry 4 shows the alarm icon. Its text is never displayed, only tested for
        // emptiness.
        if (dataOfPlugin[4].equals("")){
            mWeatherView.setViewVisibility(alarm_id, View.GONE);
        } else {
            mWeatherView.setImageViewResource(alarm_id, res.getIdentifier(CLOCK_PREFIX + digitStylePrefix + "alarm" + themeSuffix, "drawable", packageName));
            mWeatherView.setViewVisibility(alarm_id, View.VISIBLE);
        }
    }

    /**
     * Two passes. First, today's "daily" row supplies a fallback temperature and icon for both
     * slots. Then "forecast" rows whose dt equals a rounded slot time replace those values. If no
     * daily row exists, nothing is drawn here, even when forecast rows exist.
     */
    private void processForecastDailyOpenWeather(int currentHour, long currentTime, int unitTemperature, SQLiteDatabase db) {

        Log.d("TAG", "current hour : " + currentHour);
        DateInfo todayTimes;
        int currentDayOfWeek = getDayOfWeek(currentTime);

        // Gives the next two display slots for today or tomorrow. For example, at 10:xx they are
        // 15:00 and 18:00 today.
        todayTimes = getDateInfoNextTime(currentHour);
        // Only its first slot is used, as the third rounded time sent to the forecast query.
        DateInfo tomorrowTimes = getDateInfoTomorrow(currentDayOfWeek, currentHour);
        Log.d("TAG", "end read from db");
        String[] icons = new String[2];
        float[] forecastInfo = new float[2];
        String selection = "city_id = ? AND dt >= ? AND dt <= ?";
        // The window runs from today's local midnight to tomorrow's, both inclusive, in seconds.
        // Limit 1 keeps a single row.
        String selectionArgs[] = new String[]{cityId + "", String.valueOf(hourToSeconds(0, 0)), String.valueOf(hourToSeconds(1, 0))};

        Log.d(TAG, "selection Args: " + Arrays.toString(selectionArgs));

        Cursor c = db.query("daily", null,
                selection,
                selectionArgs,
                null,
                null,
                null,
                "1"
        );
        if (c != null && c.getCount() != 0) {

            c.moveToFirst();
            // The daily column is chosen by slot hour. Slots 15 and 18 both read "day", and slot
            // 21 would read "eve".
            forecastInfo[0] = c.getFloat(c.getColumnIndex(getTempColumnName(todayTimes.firstHour)));
                forecastInfo[1] = c.getFloat(c.getColumnIndex(getTempColumnName(todayTimes.secondHour)));
                // Both slots share the daily icon code until a forecast row overrides one of them.
                icons[0] = icons[1] = c.getString(c.getColumnIndex("weather_id"));
                Log.d(TAG, "dt: " + c.getString(c.getColumnIndex("dt")));
                Log.d(TAG, "daily TempFirst: " + forecastInfo[0]);
                Log.d(TAG, "daily TempSecond: " + forecastInfo[1]);
                Log.d(TAG, "daily WeatherId: " + icons[0]);

                // Slot times are rounded to the nearest multiple of 10800 s from the epoch. For
                // example, 16200 s gives 16200 / 10800 = 1.5, Math.round gives 2, and the result
                // is 21600.
                long timeFirstForSelect = round(hourToSeconds(todayTimes.firstDayOffset, todayTimes.firstHour), NEAREST_SERVER_TIME);
                long timeSecondForSelect = round(hourToSeconds(todayTimes.secondDayOffset, todayTimes.secondHour), NEAREST_SERVER_TIME);
                long tomorrowTimeForSelection = round(hourToSeconds(tomorrowTimes.firstDayOffset, tomorrowTimes.firstHour), NEAREST_SERVER_TIME);


                selection = "city_id = ? AND (dt = ? OR dt = ? OR "
                + "dt = ? OR dt = ?)";
                selectionArgs = new String[]{cityId + "", timeFirstForSelect + "", timeSecondForSelect + "", tomorrowTimeForSelection + ""};

                Log.d("TAG", "====== DAILY TIME DUMP=======\n" +
                        getHumanTime(timeFirstForSelect) + " " + timeFirstForSelect +
                        "\n" + getHumanTime(timeSecondForSelect) + " " + timeSecondForSelect +
                        "\n" + getHumanTime(tomorrowTimeForSelection) + " " + tomorrowTimeForSelection);
                // The daily cursor is closed before the variable is reused for the forecast query.
                c.close();
                c = db.query("forecast",
                        null,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null,
                        "4"
                );
            Log.d(TAG, "cursor Count: " + c.getCount());
            // An empty forecast result keeps the daily fallback values for both slots.
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                int i = 0;


                // Each row overwrites the fallback of the slot whose time matches its dt; other
                // rows, such as tomorrow's, are skipped.
                do {
                    long dt = c.getLong(c.getColumnIndex("dt"));
                    // A row matching the first slot time goes to index 0 and one matching the
                    // second goes to index 1. Any other dt gets -1.
                    i = dt == timeFirstForSelect ? 0 : dt == timeSecondForSelect ? 1 : -1;
                    // Inside a do-while, continue still evaluates moveToNext, so a skipped row
                    // advances the cursor instead of looping forever.
                    if (i < 0) continue;
                    icons[i] = c.getString(c.getColumnIndex("weather_id"));
                    // The forecast "temp" column replaces the daily morn/day/eve/night value
                    // chosen earlier.
                    forecastInfo[i] = c.getFloat(c.getColumnIndex("temp"));
                    Log.d("TAG", "Daily dump: \n"+
                                    "icon: " + icons[i] +"\n"+
                                    "dt: " + forecastInfo[i] +"\n"+
                                    "i: " + i);

                } while (c.moveToNext());

            }
            // isClosed guards against closing the same cursor twice.
            if (c != null && !c.isClosed()) {
                c.close();
            }
            // The workday container is shown whenever a daily row exists, even if neither slot
            // ends up drawn.
            mWeatherView.setViewVisibility(R.id.weather_workday_elements, View.VISIBLE);
            // A slot is drawn only when it has an icon code. Its label is the slot hour plus
            // ":00", such as "15:00". The temperature carries no sign because showPrefix is false.
            if (icons[0] != null) {
                RemoteViews forecastViewTodayFirst = new RemoteViews(context.getPackageName(),
                        R.layout.weather_forecast_element);
                forecastViewTodayFirst.setTextViewText(R.id.weather_forecast_time,
                        todayTimes.firstHour +":00");
                forecastViewTodayFirst.setTextColor(R.id.weather_forecast_time,
                        mTheme.getWeatherTextColor());
                forecastViewTodayFirst.setTextViewText(R.id.weather_forecast_temperature,
                        getTemperature(forecastInfo[0],
                                unitTemperature, false));
                forecastViewTodayFirst.setTextColor(
                        R.id.weather_forecast_temperature, mTheme.getWeatherTextColor());
                // An id of -1 leaves the element layout's own image in place.
                int iconIdFirst = mWeatherIcons.getSmallIconId(icons[0]);
                Log.d("TAG", "Idended unfound resource " + res.getIdentifier("okolo", "drawable", context.getPackageName()));
                if (iconIdFirst != -1) {
                    forecastViewTodayFirst
                            .setImageViewResource(R.id.weather_forecast_image,
                                    iconIdFirst);
                }


                mWeatherView
                        .addView(R.id.weather_workday_elements,
                                forecastViewTodayFirst);

            }

            // Same element as the first slot, built from index 1 and the second slot hour.
            if (icons[1] != null) {
                RemoteViews forecastViewTodaySecond = new RemoteViews(context.getPackageName(),
                        R.layout.weather_forecast_element);
                forecastViewTodaySecond.setTextViewText(R.id.weather_forecast_time,
                        todayTimes.secondHour +":00");
                forecastViewTodaySecond.setTextColor(
                        R.id.weather_forecast_time, mTheme.getWeatherTextColor());
                forecastViewTodaySecond.setTextViewText(R.id.weather_forecast_temperature,
                        getTemperature(forecastInfo[1],
                                unitTemperature, false));
                forecastViewTodaySecond.setTextColor(
                        R.id.weather_forecast_temperature, mTheme.getWeatherTextColor());
                int iconIdSecond = mWeatherIcons.getSmallIconId(icons[1]);
                // An id of -1 again keeps the layout's default image.
                if (iconIdSecond != -1) {
                    forecastViewTodaySecond
                            .setImageViewResource(R.id.weather_forecast_image,
                                    iconIdSecond);
                }

                mWeatherView
                        .addView(R.id.weather_workday_elements,
                                forecastViewTodaySecond);

            }
        } else if (c != null) {
            // With no daily row, the cursor is still closed and both containers stay as the layout
            // defines them.
            c.close();
        }


    }

    /**
     * Bounds are inclusive: up to 6 gives "night", 7–12 gives "morn", 13–18 gives "day", and 19
     * and later gives "eve". Among the slots that getDateInfoNextTime produces, only 21 reaches
     * "eve".
     */
    private String getTempColumnName(int hourTime) {
        Log.i(TAG, "detecting day column, hour: " + hourTime);
        return hourTime <= 6 ? "night" : (hourTime <= 12) ? "morn" :
                (hourTime <= 18) ? "day" : "eve";
    }


    /**
     * Reads one "daily" row between tomorrow's local midnight and the next, both inclusive, and
     * draws it with the "day" temperature. The tomorrow container is made visible only when such a
     * row exists.
     */
    private void processTomorrowOpenWeather(int currentHour, long currentTime, int unitTemperature, SQLiteDatabase db) {
        String selection;
        int currentDayOfWeek;
        selection = "city_id = ? AND dt >= ? AND dt <= ?";
        currentDayOfWeek = getDayOfWeek(currentTime);
        DateInfo tomorrowTimes = getDateInfoTomorrow(currentDayOfWeek, currentHour);
        String selectionArgs[] = new String[]{cityId + "", String.valueOf(hourToSeconds(1, 0)), String.valueOf(hourToSeconds(2, 0))};

        Log.d(TAG, "selection Args: " + Arrays.toString(selectionArgs));
        Cursor c = db.query("daily", null,
                selection,
                selectionArgs,
                null,
                null,
                null,
                "1"
        );


        if (c != null) {
            if (c.moveToFirst()) {
                mWeatherView.setViewVisibility(R.id.weather_tommorow_elements, View.VISIBLE);
                RemoteViews forecastViewTomorrow = new RemoteViews(context.getPackageName(), R.layout.weather_forecast_element);
                // The weekday label comes from the row's dt, which lies within tomorrow.
                forecastViewTomorrow.setTextViewText(R.id.weather_forecast_time, getWeekName(1000L * c.getLong(c.getColumnIndex("dt"))));
                forecastViewTomorrow.setTextColor(R.id.weather_forecast_time, mTheme.getWeatherTextColor());
                // Uses the "day" column, not a slot-dependent one, so tomorrow always shows the
                // daytime value.
                forecastViewTomorrow.setTextViewText(R.id.weather_forecast_temperature,
                        getTemperature(c.getFloat(c.getColumnIndex("day")),
                                unitTemperature, false));
                forecastViewTomorrow.setTextColor(R.id.weather_forecast_temperature, mTheme.getWeatherTextColor());
                int iconIdTomorrow = mWeatherIcons.getSmallIconId(c.getString(c.getColumnIndex("weather_id")));
                // An id of -1 keeps the element layout's default image.
                if (iconIdTomorrow != -1) {
                    forecastViewTomorrow.setImageViewResource(
                            R.id.weather_forecast_image, iconIdTomorrow);
                }
                mWeatherView.addView(R.id.weather_tommorow_elements, forecastViewTomorrow);
                Log.d("TAG", "tomorrow get: " + " " + c.getString(c.getColumnIndex("dt")));

            }
            // Closed whether or not a row was found.
            c.close();

        }
    }

    /**
     * Yahoo dates are in milliseconds, so the second bounds are multiplied by 1000. The upper
     * bound is exclusive here, unlike the inclusive OpenWeather queries.
     */
    private void processDayAfterTomorrowYahooWeather(int currentHour, long currentTime, int unitTemperature, SQLiteDatabase db) {
        String selection = "city_id = ? AND date >= ? AND date < ?";
        String selectionArgs[] = new String[]{cityId + "", String.valueOf(hourToSeconds(2, 0) * 1000), String.valueOf(hourToSeconds(3, 0) * 1000)};
        Log.d(TAG, "selection Args: " + Arrays.toString(selectionArgs));
        // The container is shown before the query so that a placeholder also has somewhere to
        // appear.
        mWeatherView.setViewVisibility(R.id.weather_tommorow_elements, View.VISIBLE);
        Cursor c = db.query("yahoo_weather",
                null,
                selection,
                selectionArgs,
                null,
                null,
                null,
                "1"
        );
        int countWeatherElements = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                RemoteViews forecastViewTomorrow = new RemoteViews(context.getPackageName(), R.layout.weather_forecast_element);
                // The date is read as text and parsed. A value that is not a plain integer throws
                // NumberFormatException.
                forecastViewTomorrow.setTextViewText(R.id.weather_forecast_time, getWeekName(Long.parseLong(c.getString(c.getColumnIndex("date")))));
                forecastViewTomorrow.setTextColor(R.id.weather_forecast_time, mTheme.getWeatherTextColor());
                // The "high" column is shown, with no sign.
                forecastViewTomorrow.setTextViewText(R.id.weather_forecast_temperature,
                        getTemperature(c.getFloat(c.getColumnIndex("high")),
                                unitTemperature, false));
                forecastViewTomorrow.setTextColor(R.id.weather_forecast_temperature, mTheme.getWeatherTextColor());
                int iconIdTomorrow = mWeatherIcons.getSmallIconId(c.getString(c.getColumnIndex("icon")));
                forecastViewTomorrow.setImageViewResource(R.id.weather_forecast_image,
                        iconIdTomorrow);

                mWeatherView.addView(R.id.weather_tommorow_elements, forecastViewTomorrow);
                Log.d("TAG", "Day after tomorrow get: " + " " + c.getString(c.getColumnIndex("date")) + "WeekName " + getWeekName(Long.parseLong(c.getString(c.getColumnIndex("date")))));

                countWeatherElements += 1;
            }
            c.close();
        }
        // Fill missing days with placeholder elements
        int requiredNumberWeatherElem = 1;
        // With the query limited to one row, countLoop is 1 when nothing matched and 0 otherwise.
        int countLoop = requiredNumberWeatherElem - countWeatherElements;
        for (int i = 0; i < countLoop; i ++) {
            RemoteViews weekendViews = new RemoteViews(context.getPackageName(),
                    R.layout.weather_forecast_element);
            // A placeholder shows the theme's minus glyph in its negative colour in place of a
            // weather icon, with no temperature text.
            String minusTextName = DIGIT_PREFIX + mTheme.getWeatherDigitStylePrefix() + "minus" +
                    mTheme.getWeatherNegativeTextColorSuffix();
            int letterId = res.getIdentifier(minusTextName, "drawable", context.getPackageName());
            // The offset 3 - countLoop + i puts placeholders on the trailing days. Here countLoop
            // 1 and i 0 give offset 2, the day after tomorrow at local midnight, whose weekday
            // becomes the label.
            String dayWeekName = getWeekName(1000L * hourToSeconds(3 - countLoop + i, 0));
            weekendViews.setImageViewResource(R.id.weather_forecast_image,
                    letterId);
            weekendViews.setTextViewText(R.id.weather_forecast_time, dayWeekName);
            weekendViews.setTextColor(R.id.weather_forecast_time, mTheme.getWeatherTextColor());
            mWeatherView.addView(R.id.weather_tommorow_elements,
                    weekendViews);
        }
    }

    /**
     * Draws up to two Yahoo rows dated three to five days ahead in the weekend container, then
     * pads it with placeholders to exactly two elements.
     */
    private void processForecastTwoLastDaysYahooWeather(int unitTemperature, SQLiteDatabase db, long currentTime) {
        // Both bounds are local midnights in milliseconds and both are inclusive, so a row stamped
        // exactly at the midnight five days ahead also falls in.
        long firstDay = hourToSeconds(3, 0) * 1000;
        long secondDay = hourToSeconds(5, 0) * 1000;

        String selection = "city_id = ? AND (" +
                "date >= ? AND " +
                "date <= ?)";
        String[] selectionArgs = new String[]{cityId + "", firstDay + "",
                secondDay + ""
        };

        mWeatherView.setViewVisibility(R.id.weather_weekend_elements,
                View.VISIBLE);
        Cursor c = db.query("yahoo_weather",
                null,
                selection,
                selectionArgs,
                null,
                null,
                null,
                "2"
        );
        int countWeatherElements = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    RemoteViews weekendViews = new RemoteViews(context.getPackageName(),
                            R.layout.weather_forecast_element);

                    // The label comes from the row's own date, so rows appear in whatever order
                    // the query returns them.
                    final String dayWeekName = getWeekName(Long.parseLong(c.getString(c.getColumnIndex("date"))));
                    weekendViews.setTextViewText(R.id.weather_forecast_time,
                            dayWeekName);
                    weekendViews.setTextColor(R.id.weather_forecast_time, mTheme.getWeatherTextColor());
                    weekendViews.setTextViewText(R.id.weather_forecast_temperature,
                            getTemperature(c.getFloat(c.getColumnIndex("high")),
                                    unitTemperature, false));
                    weekendViews.setTextColor(R.id.weather_forecast_temperature, mTheme.getWeatherTextColor());
                    int weatherImageId = mWeatherIcons.getSmallIconId(c.getString(c.getColumnIndex("icon")));
                    weekendViews.setImageViewResource(R.id.weather_forecast_image,
                            weatherImageId);
                    mWeatherView.addView(R.id.weather_weekend_elements,
                            weekendViews);
                    Log.d("Yahoo", c.getFloat(c.getColumnIndex("date")) + "");
                    Log.d(TAG, "Two last days:" + c.getFloat(c.getColumnIndex("date")));
                    countWeatherElements += 1;
                } while (c.moveToNext());
            }
            c.close();
        }

        // Limit 2 keeps countLoop between 0 and 2.
        int requiredNumberWeatherElem = 2;
        int countLoop = requiredNumberWeatherElem - countWeatherElements;
        for (int i = 0; i < countLoop; i ++) {
            RemoteViews weekendViews = new RemoteViews(context.getPackageName(),
                    R.layout.weather_forecast_element);
            String minusTextName = DIGIT_PREFIX + mTheme.getWeatherDigitStylePrefix() + "minus" +
                    mTheme.getWeatherNegativeTextColorSuffix();
            int letterId = res.getIdentifier(minusTextName, "drawable", context.getPackageName());
            // The offsets 5 - countLoop + i give days 3 and 4 when there are no rows, and day 4
            // when there is one.
            String dayWeekName = getWeekName(1000L * hourToSeconds(5 - countLoop + i, 0));
            weekendViews.setImageViewResource(R.id.weather_forecast_image,
                    letterId);
            weekendViews.setTextViewText(R.id.weather_forecast_time, dayWeekName);
            weekendViews.setTextColor(R.id.weather_forecast_time, mTheme.getWeatherTextColor());
            mWeatherView.addView(R.id.weather_weekend_elements,
                    weekendViews);
        }
    }

    /**
     * Takes up to three rows between today's midnight and the midnight two days ahead, by highest
     * _id. moveToLast followed by moveToPrevious then walks them from the lowest to the highest
     * _id of those three.
     */
    private void processTodayAndTomorrowYahooWeather(int currentHour, long currentTime, int unitTemperature, SQLiteDatabase db) {
        Log.d("TAG", "current hour : " + currentHour);
        Log.d("TAG", "end read from db");
        String selection = "city_id = ? AND date >= ? AND date < ?";
        String selectionArgs[] = new String[]{cityId + "", String.valueOf(hourToSeconds(0, 0) * 1000), String.valueOf(hourToSeconds(2, 0) * 1000)};
        String sortOrder = "_id DESC";

        Log.d(TAG, "selection Args: " + Arrays.toString(selectionArgs));
        Cursor c = db.query("yahoo_weather",
                null,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder,
                "3"
        );
        int countWeatherElements = 0;
        mWeatherView.setViewVisibility(R.id.weather_workday_elements, View.VISIBLE);
        if (c != null) {
            // Starts empty, so the first row is always drawn.
            String weekNamePrevious = "";
            if (c.moveToLast()) {
                do {
                    // A view is built for every row but is added only when the row's weekday
                    // differs from the previous one drawn.
                    RemoteViews weekendViews = new RemoteViews(context.getPackageName(),
                            R.layout.weather_forecast_element);

                    final String dayWeekName = getWeekName(Long.parseLong(c.getString(c.getColumnIndex("date"))));
                    // Only one element per day
                    if (!dayWeekName.equals(weekNamePrevious)) {
                        weekNamePrevious = dayWeekName;
                        weekendViews.setTextViewText(R.id.weather_forecast_time,
                                dayWeekName);
                        weekendViews.setTextColor(R.id.weather_forecast_time, mTheme.getWeatherTextColor());
                        weekendViews.setTextViewText(R.id.weather_forecast_temperature,
                                getTemperature(c.getFloat(c.getColumnIndex("high")),
                                        unitTemperature, false));
                        weekendViews.setTextColor(R.id.weather_forecast_temperature, mTheme.getWeatherTextColor());
                        int weatherImageId = mWeatherIcons.getSmallIconId(c.getString(c.getColumnIndex("icon")));
                        weekendViews.setImageViewResource(R.id.weather_forecast_image,
                                weatherImageId);
                        mWeatherView.addView(R.id.weather_workday_elements,
                                weekendViews);
                        Log.d(TAG, "Weather right now " + c.getLong(c.getColumnIndex("date")));
                        countWeatherElements += 1;
                    }

                } while (c.moveToPrevious());
            }
            c.close();

        }
        // With three elements drawn, countLoop is negative and the padding loop adds nothing.
        int requiredNumberWeatherElem = 2;
        int countLoop = requiredNumberWeatherElem - countWeatherElements;
        for (int i = 0; i < countLoop; i ++) {
            RemoteViews weekendViews = new RemoteViews(context.getPackageName(),
                    R.layout.weather_forecast_element);
            String minusTextName = DIGIT_PREFIX + mTheme.getWeatherDigitStylePrefix() + "minus" +
                    mTheme.getWeatherNegativeTextColorSuffix();
            int letterId = res.getIdentifier(minusTextName, "drawable", context.getPackageName());
            // The offsets 2 - countLoop + i give today and tomorrow when nothing was drawn, and
            // tomorrow alone when one element was drawn.
            String dayWeekName = getWeekName(1000L * hourToSeconds(2 - countLoop + i, 0));
            weekendViews.setImageViewResource(R.id.weather_forecast_image,
                    letterId);
            weekendViews.setTextViewText(R.id.weather_forecast_time, dayWeekName);
            weekendViews.setTextColor(R.id.weather_forecast_time, mTheme.getWeatherTextColor());
            mWeatherView.addView(R.id.weather_workday_elements,
                    weekendViews);
        }

    }

    /**
     * Reads today's Yahoo rows newest date first (limit 2) and uses only the first. Its "high"
     * value becomes the big current temperature, drawn glyph by glyph, with the row's icon code
     * giving the large icon.
     */
    private void processCurrentYahooWeather(int currentHour, int unitTemperature, SQLiteDatabase db) {
        final String digitStylePrefix = mTheme.getWeatherDigitStylePrefix();
        String column = "high";
        String selection = "city_id = ? AND date >= ? AND date < ?";
        String selectionArgs[] = new String[]{cityId + "", String.valueOf(hourToSeconds(0, 0) * 1000), String.valueOf(hourToSeconds(1, 0) * 1000)};
        String sortOrder = "date DESC";
        Log.d(TAG, "selection Args: " + Arrays.toString(selectionArgs));
        Cursor c = db.query("yahoo_weather",
                null,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder,
                "2"
        );
        if (c != null && c.getCount() != 0) {

            if (c.moveToFirst()) {

                // The large icon is looked up from the row's icon code before the view is filled.
                int iconId = mWeatherIcons.getLargeIconId(c.getString(c
                        .getColumnIndex("icon")));
                // The city name comes from the Yahoo name key and is an empty string when unset.
                SharedPreferences preferences = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);

                mWeatherView.setTextViewText(
                        R.id.current_weather_city_name,
                        preferences
                                .getString(
                                        String.format("OWP-WeatherClock-City-Yahoo-Name-%d", appWidgetId),
                                        "")
                );
                mWeatherView.setTextColor(R.id.current_weather_city_name,
                        mTheme.getWeatherTextColor());
                float temperatureWeather = c.getFloat(c.getColumnIndex(column));
                String textColorSuffix;
                // The colour is chosen from the raw Kelvin value, whatever unit is shown: 273.15 K
                // (0 °C) or below gets the negative suffix. For example, 270 K shows "+26" in
                // Fahrenheit but in the negative colour.
                if (temperatureWeather <= 273.15f) {
                    textColorSuffix = mTheme
                            .getWeatherNegativeTextColorSuffix();
                } else {
                    textColorSuffix = mTheme
                            .getWeatherPositiveTextColorSuffix();
                }

                String temperatureText = getTemperature(temperatureWeather, unitTemperature, true);


                // With showPrefix true, getTemperature returns "+n", "-n" or "0", so charAt(0)
                // always has a character to read.
                char sign = temperatureText.charAt(0);
                String tempPrefix = null;
                if (sign == '+') {
                    tempPrefix = "plus";
                } else if (sign == '-') {
                    tempPrefix = "minus";
                }

                // The sign is drawn first from a word-named drawable, "plus" or "minus". For "0"
                // no sign glyph is added.
                if (!TextUtils.isEmpty(tempPrefix)) {
                    RemoteViews prefixTempTextView = new RemoteViews(
                            context.getPackageName(), mWeatherLayout.getCurrentWeatherTextViewLayoutId());
                    String signName = DIGIT_PREFIX + digitStylePrefix + tempPrefix
                            + textColorSuffix;
                    int signId = res.getIdentifier(
                            signName, "drawable",
                            context.getPackageName());
                    prefixTempTextView.setImageViewResource(
                            R.id.weather_temp_letter, signId);
                    mWeatherView.addView(
                            R.id.weather_current_temperature,
                            prefixTempTextView);
                }

                // The loop also visits the sign character. Android resource names cannot contain
                // '+' or '-', so getIdentifier returns 0 for it and the digitResId > 0 test skips
                // it instead of drawing the sign twice.
                for (char letter : temperatureText.toCharArray()) {
                    RemoteViews digitTextView = new RemoteViews(
                            context.getPackageName(), mWeatherLayout.getCurrentWeatherTextViewLayoutId());
                    int digitResId = res.getIdentifier(
                            DIGIT_PREFIX + digitStylePrefix + letter
                                    + textColorSuffix, "drawable",
                            context.getPackageName());
                    if (digitResId > 0) {
                        digitTextView.setImageViewResource(
                                R.id.weather_temp_letter, digitResId);
                        mWeatherView.addView(
                                R.id.weather_current_temperature,
                                digitTextView);
                    }
                }

                // A degree glyph is always appended after the digits, in the same colour.
                RemoteViews degreeLetter = new RemoteViews(
                        context.getPackageName(), mWeatherLayout.getCurrentWeatherTextViewLayoutId());
                String degreeName = DIGIT_PREFIX + digitStylePrefix + "degree"
                        + textColorSuffix;
                int degreeId = res.getIdentifier(degreeName, "drawable",
                        context.getPackageName());
                degreeLetter.setImageViewResource(R.id.weather_temp_letter,
                        degreeId);
                mWeatherView.addView(R.id.weather_current_temperature,
                        degreeLetter);


                mWeatherView.setImageViewResource(
                        R.id.weather_current_icon, iconId);
                Log.d("TAG", "Current and tomorrow " + c.getString(c.getColumnIndex("date")));

            }
            c.close();

        } else if (c != null) {
            c.close();
        }
    }

    /**
     * Reads up to two "daily" rows whose dt lies between the rounded times of the two weekend
     * days, inclusive, and draws each with its "day" temperature. The container is shown only when
     * a row exists.
     */
    private void processForecastWeekendOpenWeather(int unitTemperature, SQLiteDatabase db, long currentTime) {
        DateInfo weekendTimes;
        int currentDayOfWeek = getDayOfWeek(currentTime);
        int currentHour = getHour(currentTime);
        // Never null here, because getDay returns 1–7 and the four branches of
        // getDateInfoNextWeekend cover every such day.
        weekendTimes = getDateInfoNextWeekend(currentDayOfWeek, currentHour);
        String selection = "city_id = ? AND (" +
                "dt >= ? AND " +
                "dt <= ?)";
        // Both bounds are noon of the target days, rounded to the 10800 s grid the same way as the
        // daily slots.
        String[] selectionArgs = new String[]{cityId + "",
                round(hourToSeconds(weekendTimes.firstDayOffset, weekendTimes.firstHour), NEAREST_SERVER_TIME) + "",
                round(hourToSeconds(weekendTimes.secondDayOffset, weekendTimes.secondHour), NEAREST_SERVER_TIME) + ""
        };

        Log.d(TAG, "Second weekend time GMT: " + round(hourToSeconds(weekendTimes.secondDayOffset, weekendTimes.secondHour),NEAREST_SERVER_TIME));
        Log.d("TAG", "====== WEEKEND TIME DUMP=======\n" +
                getHumanTime(round(hourToSeconds(weekendTimes.firstDayOffset, weekendTimes.firstHour), NEAREST_SERVER_TIME)) +
                "\n" + getHumanTime(round(hourToSeconds(weekendTimes.secondDayOffset, weekendTimes.secondHour),NEAREST_SERVER_TIME)) + "\n");
        Cursor c = db.query("daily",
                null,
                selection,
                selectionArgs,
                null,
                null,
                null,
                "2"
        );
        if (c != null) {
            if (c.moveToFirst()) {
                mWeatherView.setViewVisibility(R.id.weather_weekend_elements,
                        View.VISIBLE);
                // Labels come from the computed offsets, not from the row's dt. The first row gets
                // the first day's name and every later row gets the second day's name.
                int dayNumber = 1;
                do {
                    RemoteViews weekendViews = new RemoteViews(context.getPackageName(),
                            R.layout.weather_forecast_element);
                    String dayWeekName;

                    if (dayNumber == 1) {
                        dayWeekName = getWeekName(1000L * hourToSeconds(weekendTimes.firstDayOffset, weekendTimes.firstHour));
                    } else {
                        dayWeekName = getWeekName(1000L * hourToSeconds(weekendTimes.secondDayOffset, weekendTimes.secondHour));
                    }
                    weekendViews.setTextViewText(R.id.weather_forecast_time,
                            dayWeekName);
                    weekendViews.setTextColor(R.id.weather_forecast_time, mTheme.getWeatherTextColor());
                    weekendViews.setTextViewText(R.id.weather_forecast_temperature,
                            getTemperature(c.getFloat(c.getColumnIndex("day")),
                                    unitTemperature, false));
                    weekendViews.setTextColor(R.id.weather_forecast_temperature, mTheme.getWeatherTextColor());
                    int weatherImageId = mWeatherIcons.getSmallIconId(c.getString(c.getColumnIndex("weather_id")));
                    // An id of -1 keeps the element layout's default image.
                    if (weatherImageId != -1) {
                        weekendViews.setImageViewResource(R.id.weather_forecast_image,
                                weatherImageId);
                    }
                    mWeatherView.addView(R.id.weather_weekend_elements,
                            weekendViews);
                    dayNumber++;
                } while (c.moveToNext());
            }
            c.close();

        }
    }

    /**
     * The *DayOffset fields hold a day offset passed to hourToSeconds as its day argument (0 is
     * today, 1 is tomorrow, and so on). The *Hour fields hold an hour of the day.
     */
    private class DateInfo {
        public DateInfo() {

        }
        public DateInfo(int firstDayOffset, int firstHour, int secondDayOffset, int secondHour) {
            this.firstDayOffset = firstDayOffset;
            this.firstHour = firstHour;

            this.secondDayOffset = secondDayOffset;
            this.secondHour = secondHour;
        }
        private int firstDayOffset;
        private int firstHour;

        private int secondDayOffset;
        private int secondHour;

    }
    /**
     * Calendar numbers days from Sunday = 1 to Saturday = 7, so SATURDAY - day is the count of
     * days left until Saturday. Hours after 15 are the second part of the day and move some cases
     * forward by a day. For example, Monday gives offsets 5 and 6 (Saturday, Sunday), Thursday at
     * 16:00 gives 3 and 4 (Sunday, Monday), and Sunday gives 13 and 14.
     */
    private DateInfo getDateInfoNextWeekend(int currentDayOfWeek, int currentHour) {
        DateInfo dateInfo = new DateInfo();
        boolean isFirstPartOfDay = true;

        // The check is strictly greater than, so 15:59 still counts as the first part of the day.
        if (currentHour > 15) {
            isFirstPartOfDay = false;
        }

        // Monday to Wednesday at any hour, and Thursday up to 15:xx, target this week's Saturday
        // and Sunday at noon.
        if ((currentDayOfWeek >= Calendar.MONDAY) && (currentDayOfWeek <= Calendar.WEDNESDAY) || (
                currentDayOfWeek == Calendar.THURSDAY && isFirstPartOfDay)) {
            dateInfo.firstDayOffset = Calendar.SATURDAY - currentDayOfWeek;
            dateInfo.firstHour = 12;

            dateInfo.secondDayOffset = Calendar.SATURDAY + 1 - currentDayOfWeek;
            dateInfo.secondHour = 12;
        }
        else if (currentDayOfWeek == Calendar.THURSDAY && !isFirstPartOfDay ||
                (currentDayOfWeek == Calendar.FRIDAY && isFirstPartOfDay)) {
            // Thursday from 16:00 gives 8 - 5 = 3 and 4. Friday up to 15:xx gives 8 - 6 = 2 and 3.
            // Both land on Sunday and Monday.
            dateInfo.firstDayOffset = Calendar.SATURDAY  + 1 - currentDayOfWeek;
            dateInfo.firstHour = 12;

            dateInfo.secondDayOffset = Calendar.SATURDAY + 2 - currentDayOfWeek;
            dateInfo.secondHour = 12;
        }
        else if (currentDayOfWeek == Calendar.FRIDAY && !isFirstPartOfDay ||
                (currentDayOfWeek == Calendar.SATURDAY && isFirstPartOfDay)) {
            // Friday from 16:00 gives 9 - 6 = 3 and 4. Saturday up to 15:xx gives 9 - 7 = 2 and 3.
            // Both land on Monday and Tuesday.
            dateInfo.firstDayOffset = Calendar.SATURDAY  + 2 - currentDayOfWeek ;
            dateInfo.firstHour = 12;

            dateInfo.secondDayOffset = Calendar.SATURDAY + 3 - currentDayOfWeek;
            dateInfo.secondHour = 12;
        } else if (currentDayOfWeek == Calendar.SATURDAY && !isFirstPartOfDay ||
                (currentDayOfWeek == Calendar.SUNDAY)) {
            // Saturday from 16:00 gives 14 - 7 = 7 and 8, the next Saturday and Sunday. Sunday
            // gives 14 - 1 = 13 and 14.
            dateInfo.firstDayOffset = Calendar.SATURDAY + 7 - currentDayOfWeek;
            dateInfo.firstHour = 12;

            dateInfo.secondDayOffset = Calendar.SATURDAY + 8 - currentDayOfWeek;
            dateInfo.secondHour = 12;
        } else {
            // Reached only for a day value outside Calendar's 1–7.
            dateInfo = null;
        }

        return dateInfo;
    }

    /**
     * Up to 15:xx both slots are tomorrow at 12:00. Later in the day both are the day after
     * tomorrow at 12:00.
     */
    private DateInfo getDateInfoTomorrow(int currentDayOfWeek, int currentHour) {
        boolean isFirstPartOfDay = true;
        if (currentHour > 15) {
            isFirstPartOfDay = false;
        }
        DateInfo dateInfo;
        if (isFirstPartOfDay) {
            dateInfo = new DateInfo();
            dateInfo.firstDayOffset = 1;
            dateInfo.firstHour = 12;

            dateInfo.secondDayOffset = 1;
            dateInfo.secondHour = 12;
        } else {
            dateInfo = new DateInfo();
            dateInfo.firstDayOffset = 2;
            dateInfo.firstHour = 12;

            dateInfo.secondDayOffset = 2;
            dateInfo.secondHour = 12;
        }

        return dateInfo;
    }

    /**
     * Maps the current hour to two later display slots, each given as a day offset and an hour.
     * For example, 02:xx gives 06:00 and 12:00 today, 16:xx gives 21:00 today and 06:00 tomorrow,
     * and 19:xx gives 06:00 and 12:00 tomorrow.
     */
    private DateInfo getDateInfoNextTime(int currentHour) {
        DateInfo dateInfo = new DateInfo();
        if ((currentHour >= 0) && (currentHour < 3)) {
            dateInfo = new DateInfo();
            dateInfo.firstHour = 6;
            dateInfo.secondHour = 12;

            dateInfo.firstDayOffset = 0;
            dateInfo.secondDayOffset = 0;
        } else if ((currentHour >= 3) && (currentHour < 6)) {
            dateInfo = new DateInfo();
            dateInfo.firstHour = 9;
            dateInfo.secondHour = 12;

            dateInfo.firstDayOffset = 0;
            dateInfo.secondDayOffset = 0;
        } else if ((currentHour >= 6) && (currentHour < 9)) {
            dateInfo = new DateInfo();
            dateInfo.firstHour = 12;
            dateInfo.secondHour = 15;

            dateInfo.firstDayOffset = 0;
            dateInfo.secondDayOffset = 0;
        } else if ((currentHour >= 9) && (currentHour < 12)) {
            dateInfo = new DateInfo();
            dateInfo.firstHour = 15;
            dateInfo.secondHour = 18;

            dateInfo.firstDayOffset = 0;
            dateInfo.secondDayOffset = 0;
        } else if ((currentHour >= 12) && (currentHour < 15)) {
            dateInfo = new DateInfo();
            dateInfo.firstHour = 18;
            dateInfo.secondHour = 21;

            dateInfo.firstDayOffset = 0;
            dateInfo.secondDayOffset = 0;
        } else if ((currentHour >= 15) && (currentHour < 18)) {
            // This is the only case whose two slots fall on different days, which is why the day
            // offsets are kept per slot.
            dateInfo = new DateInfo();
            dateInfo.firstHour = 21;
            dateInfo.secondHour = 6;

            dateInfo.firstDayOffset = 0;
            dateInfo.secondDayOffset = 1;
        } else if ((currentHour >= 18)) {
            dateInfo = new DateInfo();
            dateInfo.firstHour = 6;
            dateInfo.secondHour = 12;

            dateInfo.firstDayOffset = 1;
            dateInfo.secondDayOffset = 1;
        } else {
            dateInfo = null;
            Log.e("TAG", "ERROR in time");
        }

        return dateInfo;
    }

    /**
     * Takes one "forecast" row within three hours of the current hour. If none exists it falls
     * back to today's "daily" row and its "day" column. The result is drawn as the big current
     * temperature, the large icon and the city name.
     */
    private void processCurrentOpenWeather(int currentHour, int unitTemperature, SQLiteDatabase db) {
        long currentSeconds = hourToSeconds(0, currentHour);
        // closedHours * 3600 is computed as an int, giving 10800.
        byte closedHours = 3;
        final String digitStylePrefix = mTheme.getWeatherDigitStylePrefix();
        String column = "temp";
        String argMoreThan;
        String argLessThan;


        String selection;
        String selectionArgs[];
        // On a 3-hour mark the window looks back, so 15:xx uses 12:00–15:00. Otherwise it looks
        // ahead, so 14:xx uses 14:00–17:00. Without ORDER BY, SQLite decides which matching row
        // comes first.
        if (currentHour % closedHours == 0) {
            argMoreThan = String.valueOf(currentSeconds - (closedHours * 3600));
            argLessThan = String.valueOf(currentSeconds);
        } else {
            argMoreThan = String.valueOf(currentSeconds);
            argLessThan = String.valueOf(currentSeconds + (closedHours * 3600));
        }
        selection = "city_id = ? AND dt >= ? AND dt <= ?";
        selectionArgs = new String[]{cityId + "",  argMoreThan, argLessThan};

        Log.d(TAG, "selection Args: " + Arrays.toString(selectionArgs));


        Cursor c = db.query("forecast", null,
                selection,
                selectionArgs,
                null,
                null,
                null,
                "1"
        );
        // Fall back to the daily forecast when no 3-hour entry matches
        if (c == null || c.getCount() == 0) {
            // Only the two time bounds are replaced. Index 0 keeps the city id, so the same
            // selection string works for the daily table.
            selectionArgs[1] = String.valueOf(hourToSeconds(0, 0));
            selectionArgs[2] = String.valueOf(hourToSeconds(1, 0));
            Log.d(TAG, "selection Args daily: " + Arrays.toString(selectionArgs));
            if (c != null) c.close();

            c = db.query("daily", null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null,
                    "1"
            );
            // The column switches with the table, because "daily" rows have no "temp" column.
            column = "day";
        }
        if (c != null && c.getCount() != 0) {

            if (c.moveToFirst()) {

                int iconId = mWeatherIcons.getLargeIconId(c.getString(c
                        .getColumnIndex("weather_id")));
                SharedPreferences preferences = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);

                mWeatherView.setTextViewText(
                        R.id.current_weather_city_name,
                        preferences
                                .getString(
                                        String.format("OWP-WeatherClock-City-Name-%d", appWidgetId),
                                        "")
                );
                mWeatherView.setTextColor(R.id.current_weather_city_name,
                        mTheme.getWeatherTextColor());
                // Colour, sign and digit drawing follow the same rules as the Yahoo
                // current-weather path, with the Kelvin threshold deciding the colour.
                float temperatureWeather = c.getFloat(c.getColumnIndex(column));
                String textColorSuffix;
                if (temperatureWeather <= 273.15f) {
                    textColorSuffix = mTheme
                            .getWeatherNegativeTextColorSuffix();
                } else {
                    textColorSuffix = mTheme
                            .getWeatherPositiveTextColorSuffix();
                }

                String temperatureText = getTemperature(temperatureWeather, unitTemperature, true);


                char sign = temperatureText.charAt(0);
                String tempPrefix = null;
                if (sign == '+') {
                    tempPrefix = "plus";
                } else if (sign == '-') {
                    tempPrefix = "minus";
                }

                if (!TextUtils.isEmpty(tempPrefix)) {
                    RemoteViews prefixTempTextView = new RemoteViews(
                            context.getPackageName(), mWeatherLayout.getCurrentWeatherTextViewLayoutId());
                    String signName = DIGIT_PREFIX + digitStylePrefix + tempPrefix
                            + textColorSuffix;
                    int signId = res.getIdentifier(
                            signName, "drawable",
                            context.getPackageName());
                    prefixTempTextView.setImageViewResource(
                            R.id.weather_temp_letter, signId);
                    mWeatherView.addView(
                            R.id.weather_current_temperature,
                            prefixTempTextView);
                }

                // As in the Yahoo path, the sign character yields no resource id and is skipped by
                // the > 0 test.
                for (char letter : temperatureText.toCharArray()) {
                    RemoteViews digitTextView = new RemoteViews(
                            context.getPackageName(), mWeatherLayout.getCurrentWeatherTextViewLayoutId());
                    int digitResId = res.getIdentifier(
                            DIGIT_PREFIX + digitStylePrefix + letter
                                    + textColorSuffix, "drawable",
                            context.getPackageName());
                    if (digitResId > 0) {
                        digitTextView.setImageViewResource(
                                R.id.weather_temp_letter, digitResId);
                        mWeatherView.addView(
                                R.id.weather_current_temperature,
                                digitTextView);
                    }
                }

                RemoteViews degreeLetter = new RemoteViews(
                        context.getPackageName(), mWeatherLayout.getCurrentWeatherTextViewLayoutId());
                String degreeName = DIGIT_PREFIX + digitStylePrefix + "degree"
                        + textColorSuffix;
                int degreeId = res.getIdentifier(degreeName, "drawable",
                        context.getPackageName());
                degreeLetter.setImageViewResource(R.id.weather_temp_letter,
                        degreeId);
                mWeatherView.addView(R.id.weather_current_temperature,
                        degreeLetter);


                // An id of -1 keeps whatever icon the layout already shows.
                if (iconId != -1) {
                    mWeatherView.setImageViewResource(
                            R.id.weather_current_icon, iconId);
                }
                Log.d("TAG", "Nearest selcted dt " + c.getString(c.getColumnIndex("dt")));
            }
            c.close();

        } else if (c != null) {
            c.close();
        }
    }

    // Converts a Kelvin temperature to Fahrenheit (unit 1) or Celsius
    private String getTemperature(float temperature, int unitTemperature, boolean showPrefix) {
        String sign = "";
        int temp;
        if (unitTemperature == 1) {
            // The (int) cast truncates toward zero. For example, 300 K gives 26.85 × 1.8 + 32 =
            // 80.33, shown as 80.
            temp = (int) ((temperature - 273.15f) * 1.8f + 32.0f);
        } else {
            // For example, 300 K gives 26.85, shown as 26, and 272.65 K gives -0.5, which
            // truncates to 0.
            temp = (int) (float) (temperature - 273.15);
        }

        // Zero never gets a sign, so "0" is returned even when showPrefix is true.
        if (showPrefix && temp != 0) {
            sign = temp < 0 ? "-" : "+";
        }
        return sign + temp;
    }

    /**
     * Uses the device's default time zone, the same one hourToSeconds uses, so the hour and the
     * time windows agree.
     */
    private int getHour(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Returns 1 for Sunday through 7 for Saturday. getDateInfoNextWeekend relies on this
     * numbering.
     */
    private int getDayOfWeek(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Returns local midnight-based epoch seconds for the given day offset and hour. For example,
     * (1, 0) is tomorrow's local midnight and (0, 15) is today at 15:00. Calendar.add rolls over
     * month and year ends.
     */
    private long hourToSeconds(int day, int hour) {
        final Date now = new Date();
        final Calendar cal = Calendar.getInstance(); // locale-specific
        cal.setTime(now);
        cal.add(Calendar.DATE, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return  (cal.getTimeInMillis() / 1000);
    }

    /**
     * The argument is in milliseconds. Pattern "E" gives the short weekday name in the app's
     * locale.
     */
    private String getWeekName(long millisecondsOfWeek) {
        Date now = new Date(millisecondsOfWeek);
        SimpleDateFormat sdf = new SimpleDateFormat("E", LocaleContainer.getAppLocale(context));
        return sdf.format(now);
    }

    /**
     * Rounds to the nearest multiple of step, with a half rounding up. The product is cast to int.
     */
    private int round(double value, int step) {
        return (int) (Math.round(value / step) * step);
    }

    /**
     * Used only in log output. It formats in the default locale and time zone.
     */
    private String getHumanTime(long timeInSeconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        return sdf.format(timeInSeconds * 1000);
    }

}
