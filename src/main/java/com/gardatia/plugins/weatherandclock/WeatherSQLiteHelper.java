/*
 * Creates and hands out the SQLite database that caches cities and forecasts for the weather
 * widget. getInstance keeps one helper tied to the application context, getDB opens the database
 * for writing, and onCreate builds the four tables when the database file is first made.
 */
package com.gardatia.plugins.weatherandclock;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Weather cache shared by the readers (writing) and WeatherViewUpdater (reading). Ids and times
 * are INTEGER columns because the callers bind them as strings and read "date" back as text.
 * OpenWeather rows are unique per city, time and widget, so a refresh replaces them.
 */
public class WeatherSQLiteHelper extends SQLiteOpenHelper {
    private static WeatherSQLiteHelper instance;
    private final Context appContext;

    private WeatherSQLiteHelper(Context appContext) {
        super(appContext, "weather", null, 1);
        this.appContext = appContext;
    }

    /**
     * One helper per application object.
     */
    public static synchronized WeatherSQLiteHelper getInstance(Context context) {
        // Compared by reference, so the cached helper is reused only while the application object
        // stays the same. Keeping the application context rather than the caller's means the
        // static field never holds an activity.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new WeatherSQLiteHelper(context.getApplicationContext());
        }
        return instance;
    }

    public SQLiteDatabase getDB() {
        // Opening the database the first time creates the file and runs onCreate, so this call can
        // do disk work and is best kept off the main thread.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cities (city_id INTEGER PRIMARY KEY, name TEXT, lon REAL, lat REAL, country TEXT)");
        db.execSQL("CREATE TABLE forecast (city_id INTEGER, dt INTEGER, temp REAL, temp_min REAL, temp_max REAL,"
                + " weather_id TEXT, appWidgetId INTEGER, UNIQUE (city_id, dt, appWidgetId) ON CONFLICT REPLACE)");
        db.execSQL("CREATE TABLE daily (city_id INTEGER, dt INTEGER, day REAL, min REAL, max REAL, night REAL,"
                + " eve REAL, morn REAL, weather_id TEXT, appWidgetId INTEGER,"
                + " UNIQUE (city_id, dt, appWidgetId) ON CONFLICT REPLACE)");
        // Unlike the OpenWeather tables, this one has no unique constraint, so repeated inserts
        // for the same city and date add rows instead of replacing them.
        db.execSQL("CREATE TABLE yahoo_weather (_id INTEGER PRIMARY KEY AUTOINCREMENT, city_id INTEGER,"
                + " date INTEGER, high REAL, low REAL, icon TEXT, appWidgetId INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
