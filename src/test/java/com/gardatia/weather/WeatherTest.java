/*
 * Robolectric tests for the weather and clock panel of the 4x3 widget, run against a local stub
 * weather HTTP server that setUp starts from a cities file and reaches through the
 * "weather.server" system property. Each test places a widget by writing per-id keys into the
 * "ClockPlugin" preferences and sending APPWIDGET_UPDATE, then drains queued work with
 * HomeScreen.run. Because a weather fetch only stores data, fetched() waits for the per-widget
 * last-update timestamp to move and then redraws through GET_COUNTERS before the assertions read
 * the rendered view. setUp forces UTC, turns advanced mode off and clears the shared detected
 * location, and tearDown undoes each of these so tests cannot leak state into one another.
 */
package com.gardatia.weather;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardatia.HomeScreen;
import com.gardatia.OfficeWidgetConfigurationGoogle;
import com.gardatia.OfficeWidgetProvider;
import com.gardatia.R;
import com.gardatia.billing.BillingHelper;
import com.gardatia.plugins.weatherandclock.ConfigActivityWeatherClock;
import com.gardatia.plugins.weatherandclock.SOWClockPlugin;
import com.gardatia.plugins.weatherandclock.UserLocation;
import com.gardatia.plugins.weatherandclock.WeatherResource;
import com.gardatia.plugins.weatherandclock.WeatherSQLiteHelper;
import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * Static and only ever incremented by widget(), so every widget placed gets an id from 900
     * upward with its own set of suffixed preference keys.
     */
    static int nextId = 900;
    final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Holds every clock and weather setting as "<name>-<widgetId>"; widget() writes it and the
     * assertions read it back.
     */
    final SharedPreferences clock = ctx.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
    /**
     * Captured when the instance is built, before setUp replaces the default, so tearDown can put
     * the host's zone back.
     */
    final TimeZone zone = TimeZone.getDefault();
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        // With UTC as the default, the HHmm expectation and the forecast grid arithmetic do not
        // depend on the host; localHour replaces it again in the tests that need a particular
        // local hour.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        BillingHelper.setAdvancedMode(ctx, false);
        // The detected location is a static field that outlives a test, so it is cleared here and
        // again in tearDown so that location detection always starts without a fix.
        UserLocation.location = null;
        // Port 0 asks the system for any free port; the real port is read back from the server
        // address on the next line.
        server = WeatherServer.start(0, getClass().getResource("/weather/cities.txt").getPath());
        System.setProperty("weather.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once; fetchErrorsShowToasts also calls this early to
        // make the next fetch fail.
        server.stop(0);
        System.clearProperty("weather.server");
        TimeZone.setDefault(zone);
        UserLocation.location = null;
    }

    /** Places a 4x3 widget whose clock settings are these "key value" pairs (key without "-id"). */
    int widget(Object... settings) {
        // Each call takes a fresh id, so settings written for one widget never match another
        // widget's keys.
        int id = nextId++;
        SharedPreferences.Editor ed = clock.edit();
        for (int i = 0; i < settings.length; i += 2) {
            // For example, widget("OWP-Clock-theme", 1) with id 900 writes the int key
            // "OWP-Clock-theme-900" = 1.
            String key = settings[i] + "-" + id;
            // Only Boolean and Integer values are handled: any other value type fails the cast,
            // and an odd number of arguments runs past the end of the array.
            if (settings[i + 1] instanceof Boolean) ed.putBoolean(key, (Boolean) settings[i + 1]);
            else ed.putInt(key, (Integer) settings[i + 1]);
        }
        // The settings are written before the update broadcast, so the provider's first draw
        // already sees them.
        ed.apply();
        // Binding the id to OfficeWidgetProvider makes the shadow AppWidgetManager treat it as a
        // live widget of that provider.
        shadowOf(AppWidgetManager.getInstance(ctx)).bindAppWidgetId(id, new ComponentName(ctx, OfficeWidgetProvider.class));
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(ctx, OfficeWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Processes the update broadcast together with any work it schedules, so the returned
        // widget has already been drawn once.
        HomeScreen.run();
        return id;
    }

    long lastUpdate(int id) {
        // This is 0 until the first fetch attempt, which is why several tests pass 0 as the
        // "since" argument of fetched().
        return clock.getLong("OWP-WeatherClock-LastUpdateTime-" + id, 0);
    }

    /** Waits until the weather fetch that started after `since` has ended, then redraws as the periodic update does. */
    void fetched(int id, long since) {
        // Polls for at most 100 rounds and stops as soon as the timestamp passes "since"; a failed
        // fetch also advances it, which the error tests rely on.
        for (int i = 0; i < 100 && lastUpdate(id) <= since; i++) HomeScreen.run();
        assertTrue("weather fetched", lastUpdate(id) > since);
        // The fetched data becomes visible in the widget only after this redraw.
        redraw();
    }

    void redraw() {
        // The explicit component delivers the broadcast straight to the provider, which handles
        // GET_COUNTERS by redrawing its widgets.
        ctx.sendBroadcast(new Intent("com.organizer.GET_COUNTERS").setComponent(new ComponentName(ctx, OfficeWidgetProvider.class)));
        HomeScreen.run();
    }

    View view(int id, int viewId) {
        return HomeScreen.widgetView(id).findViewById(viewId);
    }

    /** Drawable names of the visible images under a view, in order. */
    List<String> images(View v) {
        List<String> names = new ArrayList<>();
        // Hidden views contribute nothing, so digits in a GONE clock layout never appear in the
        // list.
        if (v.getVisibility() != View.VISIBLE) return names;
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            // The shadow records the resource the drawable was loaded from; its entry name is what
            // assertions compare, for example "clock_1_double_point_white".
            names.add(ctx.getResources().getResourceEntryName(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId()));
        }
        // Traversal is depth-first with each view before its children, so the list follows layout
        // order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) names.addAll(images(((ViewGroup) v).getChildAt(i)));
        return names;
    }

    String texts(int id, int viewId) {
        return HomeScreen.texts(view(id, viewId));
    }

    @Test
    public void clockDrawsTimeWithItsSizeAndThemeAndOpensAlarmApp() {
        // A fake app is registered that answers both ACTION_SET_ALARM and a launcher MAIN intent,
        // so tapping the clock has an activity to start.
        ComponentName alarms = new ComponentName("com.example.clock", "com.example.clock.Alarms");
        IntentFilter filter = new IntentFilter(AlarmClock.ACTION_SET_ALARM);
        filter.addAction(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(alarms);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(alarms, filter);
        // 24-hour mode makes the drawn digits directly comparable with the "HHmm" pattern.
        Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "24");
        // The time is taken both before and after placing the widget, so a minute that rolls over
        // during the draw still matches one of them.
        String before = new SimpleDateFormat("HHmm", Locale.US).format(new Date());
        // With weather off only the clock is drawn; theme 1 is the one whose digit images are
        // named "clock_1_…".
        int id = widget("OWP-WeatherEnabled", false, "OWP-Clock-theme", 1);
        String after = new SimpleDateFormat("HHmm", Locale.US).format(new Date());

        assertEquals(View.GONE, view(id, R.id.weather_square).getVisibility());
        List<String> face = images(view(id, R.id.digital_clock_electron_2));
        // The face draws 11 visible images; the first five are hour, hour, colon, minute, minute.
        assertEquals(11, face.size());
        String time = "";
        // Turns each digit image into its digit and drops the colon, e.g. clock_1_1_white,
        // clock_1_4_white, clock_1_double_point_white, clock_1_3_white, clock_1_0_white gives
        // "1430".
        for (String image : face.subList(0, 5)) time += image.replaceAll("clock_1_(\\d)_white", "$1").replaceAll("clock_1_double_point_white", "");
        assertTrue(time, time.equals(before) || time.equals(after));

        view(id, R.id.digital_clock_square).performClick();
        assertEquals(alarms, shadowOf(ctx).getNextStartedActivity().getComponent());

        // In advanced mode with strSize 0 the electron_2 face is hidden and electron_0 is drawn
        // instead, with its colon image as the third entry.
        BillingHelper.setAdvancedMode(ctx, true);
        clock.edit().putInt("OWP-Clock-strSize-" + id, 0).apply();
        redraw();
        assertEquals(View.GONE, view(id, R.id.digital_clock_electron_2).getVisibility());
        assertTrue(images(view(id, R.id.digital_clock_electron_0)).get(2).startsWith("clock_2_double_point"));
    }

    @Test
    public void weatherBlockShowsCityTemperatureForecastAndWeekendInFahrenheit() {
        // Captured before the widget exists; fetched(id, start - 1) then accepts a fetch stamped
        // in the same millisecond as start.
        long start = System.currentTimeMillis();
        // Autodetect is off, so the fixed city id is used; the stub answers with London, and unit
        // 1 gives the Fahrenheit values 44 and 68 asserted below.
        int id = widget("OWP-WeatherClock-Autodetect-location", false, "OWP-WeatherClock-City-Id", 2643743,
                "OWP-WeatherClock-Unit-Temperature", 1);
        fetched(id, start - 1);

        // When weather is enabled, which is the default, the clock square is hidden and the
        // weather block takes its place.
        assertEquals(View.GONE, view(id, R.id.digital_clock_square).getVisibility());
        assertEquals("London | ", texts(id, R.id.current_weather_city_name));
        // The current temperature is drawn as a sign image, one image per digit and a degree
        // image.
        assertEquals("[weather_digit_regular_plus_white, weather_digit_regular_4_white, weather_digit_regular_4_white, "
                + "weather_digit_regular_degree_white]", images(view(id, R.id.weather_current_temperature)).toString());
        assertEquals("[weather_large_rain]", images(view(id, R.id.weather_current_icon)).toString());
        assertEquals("weather_digit_regular_double_point_white", images(view(id, R.id.wc_hour_separator)).get(0));
        // The workday part shows exactly two "HH:00 | temp | " slots.
        assertTrue(texts(id, R.id.weather_workday_elements).matches("(\\d+:00 \\| 44 \\| ){2}"));
        assertTrue(texts(id, R.id.weather_tommorow_elements).matches("\\w+ \\| 44 \\| "));
        // The weekend part holds one or two days, depending on how many weekend days fall inside
        // the forecast.
        assertTrue(texts(id, R.id.weather_weekend_elements).matches("(\\w+ \\| 68 \\| ){1,2}"));
        assertEquals("[weather_small_rain, weather_small_rain, weather_small_rain]",
                images(view(id, R.id.weather_forecast_container)).subList(0, 3).toString());

        view(id, R.id.weather_square).performClick();
        // Tapping the weather block opens a city page for the same city id that was configured.
        assertEquals("http://openweathermap.org/city/2643743", shadowOf(ctx).getNextStartedActivity().getDataString());
    }

    /** Moves the default time zone so that the local time now falls in the given hour. */
    void localHour(int hour) {
        // This is the current hour in UTC, independent of whatever default zone an earlier call
        // left in place.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is (hour - utcHour + 36) % 24 - 12, in -12..+11; the +36 keeps the left
        // operand positive. E.g. hour 20 at 03 UTC gives 53 % 24 - 12 = -7, i.e. "GMT-07:00",
        // where it is 20:00 on the previous day.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", (hour - utcHour + 36) % 24 - 12)));
    }

    @Test
    public void tomorrowIsLabelledWithTomorrowsWeekdayInTheEvening() {
        // An evening hour makes the tomorrow entry a named weekday rather than a time slot.
        localHour(20);
        int id = widget("OWP-WeatherClock-Autodetect-location", false, "OWP-WeatherClock-City-Id", 2643743);
        fetched(id, 0);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The weekday is formatted in the app's configured locale, so the abbreviation matches the
        // one the widget draws.
        String day = new SimpleDateFormat("E", ctx.getResources().getConfiguration().locale).format(tomorrow.getTime());
        String shown = texts(id, R.id.weather_tommorow_elements);
        assertTrue(shown, shown.startsWith(day + " | "));
    }

    /** The forecast table's dt of a local hour today, on the 3-hour grid as the widget looks it up. */
    long slot(int hour) {
        // The calendar uses the current default zone, so it follows the offset set by localHour.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // The millisecond time is turned into whole seconds and rounded to the nearest multiple of
        // 10800 (3 hours) on the UTC grid. For example, 15:00 at GMT-05:00 is 20:00 UTC, which is
        // 72000 seconds into the day; 72000 / 10800 = 6.67 rounds to 7, giving 21:00 UTC.
        return Math.round(time.getTimeInMillis() / 1000 / 10800.0) * 10800;
    }

    @Test
    public void forecastSlotWithoutItsRowKeepsTheNextSlotInPlace() {
        // At 10:00 local time both the 15:00 and 18:00 slots lie later in the same day.
        localHour(10);
        int id = widget("OWP-WeatherClock-Autodetect-location", false, "OWP-WeatherClock-City-Id", 2643743);
        fetched(id, 0);
        SQLiteDatabase db = WeatherSQLiteHelper.getInstance(ctx).getDB();
        // This removes the forecast row for the 15:00 slot, so the widget has no data for it.
        db.delete("forecast", "dt = ?", new String[]{slot(15) + ""});
        ContentValues warm = new ContentValues();
        warm.put("temp", 300);
        // The 18:00 row gets a stored temp of 300, which the widget draws as 26.
        db.update("forecast", warm, "dt = ?", new String[]{slot(18) + ""});
        redraw();
        String slots = texts(id, R.id.weather_workday_elements);
        // The 15:00 slot keeps its label, and the 18:00 slot stays second and shows its own edited
        // row rather than shifting into the gap.
        assertTrue(slots, slots.matches("15:00 \\| \\d+ \\| 18:00 \\| 26 \\| "));
    }

    @Test
    public void yahooForecastForPaidWidget() {
        // Resource id 1 is only offered in advanced mode, so advanced mode is switched on before
        // the widget is placed.
        BillingHelper.setAdvancedMode(ctx, true);
        // With resource 1 the widget reads the city from the "City-Yahoo-Id" key, not the
        // "City-Id" key used by the default resource.
        int id = widget("OWP-WeatherClock-Resource-Id", 1, "OWP-WeatherClock-Autodetect-location", false,
                "OWP-WeatherClock-City-Yahoo-Id", 2122265);
        fetched(id, 0);

        assertEquals("[weather_digit_regular_minus_white, weather_digit_regular_5_white, weather_digit_regular_degree_white]",
                images(view(id, R.id.weather_current_temperature)).toString());
        assertEquals("[weather_large_snow]", images(view(id, R.id.weather_current_icon)).toString());
        assertTrue(texts(id, R.id.weather_workday_elements).matches("(\\w+ \\| -5 \\| ){2}"));
        assertTrue(texts(id, R.id.weather_weekend_elements).matches("(\\w+ \\| -5 \\| ){2}"));
    }

    /** Taps the widget's selected tab, which redraws it forcing every plugin to refresh (Robolectric drops the data filter, hence the component). */
    void tapSelectedTab(int id) {
        // The saved intent is the one wrapped by the tab's control PendingIntent, so it carries
        // the same command and widget id a real tap would send.
        Intent tap = shadowOf(OfficeWidgetProvider.makeControlPendingIntent(ctx, "active_clock#0", id)).getSavedIntent();
        ctx.sendBroadcast(tap.setComponent(new ComponentName(ctx, OfficeWidgetProvider.class)));
        HomeScreen.run();
    }

    void moveTo(double lat, double lon) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        // The fix is delivered to listeners of the network provider and becomes its last known
        // location; the run on the next line processes those callbacks.
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(LocationManager.NETWORK_PROVIDER, fix);
        HomeScreen.run();
    }

    @Test
    public void refetchesOnlyWhenForcedStaleOrMovedTenKm() {
        // widget() below passes no settings, so location autodetection is on and needs these
        // permissions.
        shadowOf(ctx).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        moveTo(51.51, -0.13);
        int id = widget();
        fetched(id, 0);
        long fetched = lastUpdate(id);
        assertEquals("London | ", texts(id, R.id.current_weather_city_name));

        // A move of 0.04 degrees north is about 4.4 km, which stays under the 10 km threshold, so
        // no new fetch starts.
        moveTo(51.55, -0.13);
        redraw();
        // An extra run gives any fetch started by the redraw a chance to finish before the
        // timestamp is compared.
        HomeScreen.run();
        assertEquals(fetched, lastUpdate(id));

        // A move of several hundred kilometres exceeds the threshold, so the next redraw fetches
        // and now shows Paris.
        moveTo(48.9, 2.3);
        redraw();
        fetched(id, fetched);
        assertEquals("Paris | ", texts(id, R.id.current_weather_city_name));

        fetched = lastUpdate(id);
        // Even without moving, a tap on the selected tab forces a refetch.
        tapSelectedTab(id);
        fetched(id, fetched);
    }

    @Test
    public void refetchesOnceItsIntervalHasPassed() {
        int id = widget("OWP-WeatherClock-Autodetect-location", false, "OWP-WeatherClock-City-Id", 2643743,
                "OWP-WeatherClock-Interval", 30);
        fetched(id, 0);
        // Forty minutes ago is beyond the 30-minute interval set for this widget.
        long stale = System.currentTimeMillis() - 40 * 60 * 1000;
        // Backdating the stored timestamp makes the data stale without waiting; the fetch that
        // follows must stamp a newer time.
        clock.edit().putLong("OWP-WeatherClock-LastUpdateTime-" + id, stale).apply();
        redraw();
        fetched(id, stale);
    }

    @Test
    public void fetchErrorsShowToasts() {
        // For city id 1 the stub finds no city; the attempt still advances the timestamp, so
        // fetched() returns and the error appears as a toast.
        int id = widget("OWP-WeatherClock-Autodetect-location", false, "OWP-WeatherClock-City-Id", 1);
        fetched(id, 0);
        assertEquals(ctx.getString(R.string.weather_no_city_found), ShadowToast.getTextOfLatestToast());

        // With the server stopped, the next fetch cannot connect, which produces the no-internet
        // message.
        server.stop(0);
        clock.edit().putInt("OWP-WeatherClock-City-Id-" + id, 2643743).apply();
        long failed = lastUpdate(id);
        tapSelectedTab(id);
        fetched(id, failed);
        assertEquals(ctx.getString(R.string.weather_no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detectsLocationOnceAllowedAndItsFixArrives() {
        // Autodetection is on and no location permission has been granted, so the first fetch
        // fails with the permission-specific message.
        int id = widget();
        fetched(id, 0);
        assertEquals(ctx.getString(R.string.weather_exception_cant_find_location_with_permission), ShadowToast.getTextOfLatestToast());

        shadowOf(ctx).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        long failed = lastUpdate(id);
        tapSelectedTab(id);
        fetched(id, failed);
        // Once permission is granted but no fix exists yet, a different message appears.
        assertEquals(ctx.getString(R.string.weather_exception_cant_find_location), ShadowToast.getTextOfLatestToast());

        failed = lastUpdate(id);
        // A fix arriving is enough to trigger a new fetch, with no tap needed.
        moveTo(55.7, 37.6);
        fetched(id, failed);
        assertEquals("Moscow | ", texts(id, R.id.current_weather_city_name));
    }

    ConfigActivityWeatherClock settings(int id) {
        // The plugin supplies the configuration intent for this widget id; setup() runs the
        // activity through create, start and resume.
        return Robolectric.buildActivity(ConfigActivityWeatherClock.class,
                SOWClockPlugin.getInstance().getConfigActivity(ctx, id, 0)).setup().get();
    }

    @Test
    public void suggestsCitiesWhileTypingAndSavesThePick() {
        BillingHelper.setAdvancedMode(ctx, true);
        int id = widget("OWP-WeatherClock-Autodetect-location", false, "OWP-WeatherClock-Resource-Id", 1);
        AutoCompleteTextView city = settings(id).findViewById(R.id.location_city);
        city.setText("P");
        HomeScreen.run();
        // A single letter produces no suggestions.
        assertEquals(0, city.getAdapter().getCount());
        city.setText("Pa");
        // Suggestions arrive asynchronously, so this polls for at most 50 rounds until the adapter
        // fills.
        for (int i = 0; i < 50 && city.getAdapter().getCount() == 0; i++) HomeScreen.run();
        ListAdapter suggestions = city.getAdapter();
        assertEquals(1, suggestions.getCount());
        assertEquals("Paris, FR", ((TextView) suggestions.getView(0, null, null)).getText().toString());

        // Picking the first suggestion fills the field with the bare city name and saves it at
        // once.
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Paris", city.getText().toString());
        assertEquals("Paris", clock.getString("OWP-WeatherClock-City-Yahoo-Name-" + id, null));
        assertEquals(615702, clock.getInt("OWP-WeatherClock-City-Yahoo-Id-" + id, 0));
        // The pick is stored under the "City-Yahoo" keys only; no "City-Id" key is written.
        assertFalse(clock.contains("OWP-WeatherClock-City-Id-" + id));
    }

    @Test
    public void settingsSaveUnitsAndIntervalAndRedrawTheWeather() {
        int id = widget("OWP-WeatherClock-Autodetect-location", false, "OWP-WeatherClock-City-Id", 2643743);
        ConfigActivityWeatherClock activity = settings(id);
        // Without advanced mode the alternate resource option is hidden and a notice is shown in
        // its place.
        assertEquals(View.GONE, activity.findViewById(R.id.rbYahooWeather).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutWeatherYahooUnavailable).getVisibility());
        ((Spinner) activity.findViewById(R.id.unit_temperature_spinner)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.interval_spinner)).setSelection(0);
        // Runs the spinners' selection callbacks before Save reads them.
        HomeScreen.run();
        activity.findViewById(R.id.save_button).performClick();

        assertTrue(activity.isFinishing());
        // Interval index 0 is saved as 60.
        assertEquals(60, clock.getInt("OWP-WeatherClock-Interval-" + id, 0));
        assertEquals(1, clock.getInt("OWP-WeatherClock-Unit-Temperature-" + id, 0));
        // Saving resets the last-update time to 0, so the next redraw fetches with the new unit.
        assertEquals(0, lastUpdate(id));
        redraw();
        fetched(id, 0);
        assertEquals("[weather_digit_regular_plus_white, weather_digit_regular_4_white, weather_digit_regular_4_white, "
                + "weather_digit_regular_degree_white]", images(view(id, R.id.weather_current_temperature)).toString());
    }

    @Test
    public void savingTheWeatherPanelKeepsThisWidgetsClockSettings() {
        BillingHelper.setAdvancedMode(ctx, true);
        // The first widget is configured with different clock settings, so the second widget's
        // save would reveal any of them that leaked across.
        settings(widget("OWP-WeatherEnabled", false, "OWP-Clock-strSize", 1, "OWP-Clock-theme", 0));
        int id = widget("OWP-Clock-strSize", 2, "OWP-Clock-theme", 1);
        settings(id).findViewById(R.id.save_button).performClick();
        // Saving the weather panel must keep this widget's own strSize 2 and theme 1.
        assertEquals(2, clock.getInt("OWP-Clock-strSize-" + id, -1));
        assertEquals(1, clock.getInt("OWP-Clock-theme-" + id, -1));
    }

    @Test
    public void savingTheClockPanelKeepsThisWidgetsWeatherSettings() {
        BillingHelper.setAdvancedMode(ctx, true);
        // The first widget's weather settings differ from this widget's, so any carry-over would
        // be detected.
        settings(widget("OWP-WeatherClock-Interval", 120, "OWP-WeatherClock-Unit-Temperature", 1, "OWP-WeatherClock-Resource-Id", 1));
        int id = widget("OWP-WeatherEnabled", false, "OWP-WeatherClock-Interval", 240);
        settings(id).findViewById(R.id.save_button).performClick();
        assertEquals(240, clock.getInt("OWP-WeatherClock-Interval-" + id, 0));
        // The unit stays at its default of 0, and the resource stays OpenWeather, because nothing
        // set them for this widget.
        assertEquals(0, clock.getInt("OWP-WeatherClock-Unit-Temperature-" + id, -1));
        assertEquals(WeatherResource.OpenWeather.getID(), clock.getInt("OWP-WeatherClock-Resource-Id-" + id, -1));
    }

    @Test
    public void clockSettingsOfferTheElectronicClockForSale() {
        int id = widget();
        ConfigActivityWeatherClock activity = settings(id);
        ((CheckBox) activity.findViewById(R.id.cbWeatherEnabled)).setChecked(false);
        assertFalse(clock.getBoolean("OWP-WeatherEnabled-" + id, true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.config_clock).getVisibility());
        // The electronic clock theme cannot be chosen without advanced mode, so its radio button
        // stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.rbThemeClockElectronic).getVisibility());

        // Tapping the theme's label opens the widget configuration in buy mode for this widget id
        // and closes the settings screen.
        activity.findViewById(R.id.text_theme_electronic).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfficeWidgetConfigurationGoogle.class.getName(), buy.getComponent().getClassName());
        assertTrue(buy.getBooleanExtra("buy_mode", false));
        assertEquals(id, buy.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
    }
}
