/*
 * Tests the calendar plugin against LocalProvider calendar tables for widget 7, with widget 8 for
 * the placeholder case. setUp runs AsyncTasks inline and clears reader slot 0, so every read
 * finishes before the call returns and each test starts fresh. calendars creates two calendars and
 * event inserts instances. app registers a launcher activity for intent resolution. text flattens
 * rows to "res_str|icon;", a form BirthdaysTest also asserts on.
 */
package com.gardatia.local;

import static android.Manifest.permission.READ_CALENDAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.gardatia.R;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.plugins.calendar.ConfigActivityCalendar;
import com.gardatia.plugins.calendar.SOWCalendarPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    static final long H = 3600000, DAY = 24 * H;
    /**
     * The calendars and instances schemas the plugin is queried against; BirthdaysTest adds its
     * contacts table after these.
     */
    static final String[] TABLES = {
            "calendars(_id INTEGER PRIMARY KEY, calendar_displayName TEXT, visible INTEGER, calendar_access_level INTEGER)",
            "instances(title TEXT, begin INTEGER, end INTEGER, allDay INTEGER, rrule TEXT, calendar_id INTEGER, startDay INTEGER, startMinute INTEGER)"};
    final Application ctx = RuntimeEnvironment.getApplication();
    final long now = System.currentTimeMillis();
    PluginWorker cal;

    @Before
    public void setUp() {
        // Runnable::run executes background work on the calling thread, so forceGetData and
        // getData return finished results without waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The reader slot is static and would otherwise carry a reader over from an earlier test.
        SOWCalendarPlugin.readers[0] = null;
        cal = Utils.getPluginWorker(ctx, 7, "calendar", 0);
    }

    /** Calendars Home (id 3, visible) and Work (id 5, hidden). */
    static void calendars(String... more) {
        // Extra schemas are appended after the calendar ones, and both authorities are registered
        // so one setup serves calendar and contact queries.
        String[] tables = java.util.Arrays.copyOf(TABLES, TABLES.length + more.length);
        System.arraycopy(more, 0, tables, TABLES.length, more.length);
        LocalProvider.setUp(tables, "com.android.calendar", "com.android.contacts");
        LocalProvider.row("calendars", "_id", 3, "calendar_displayName", "Home", "visible", 1);
        LocalProvider.row("calendars", "_id", 5, "calendar_displayName", "Work", "visible", 0);
    }

    static void event(String title, long begin, int calendar) {
        // startDay and startMinute are derived from begin in UTC. For example, begin at 2.5 days
        // gives startDay 2 and startMinute 720. Every event lasts one hour and is not all-day.
        LocalProvider.row("instances", "title", title, "begin", begin, "end", begin + H, "allDay", 0,
                "calendar_id", calendar, "startDay", begin / DAY, "startMinute", begin % DAY / 60000);
    }

    /**
     * Registers pkg.Main answering MAIN with LAUNCHER plus the given category, and returns its
     * component.
     */
    static ComponentName app(String pkg, String category) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        f.addCategory(category);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, f);
        return main;
    }

    static String text(List<WidgetDataMulti> rows) {
        StringBuilder s = new StringBuilder();
        // A missing icon is appended as the word "null", as the expected strings show.
        for (WidgetDataMulti r : rows) s.append(r.res_str).append('|').append(r.iconResourceName).append(';');
        return s.toString();
    }

    @Test
    public void tabShowsEventsOfDefaultCalendars() {
        shadowOf(ctx).grantPermissions(READ_CALENDAR);
        calendars();
        // Selects the defaults for widget 7; only the visible Home calendar ends up selected, as
        // the state string "1: Home" shows.
        ConfigActivityCalendar.setDefaultCalendarSelected(ctx, 7);
        // Trip is in two days and Standup began ten minutes ago, both in Home; Office is in the
        // hidden Work calendar.
        event("Trip", now + 2 * DAY, 3);
        event("Standup", now - 600000, 3);
        event("Office", now + DAY, 5);
        cal.forceGetData(ctx, 7);
        // Office is excluded. Standup is still running, since it ends fifty minutes from now, so
        // it is the one active row and the count of 1.
        assertEquals("Standup|active_color;Trip|null;", text(cal.getData(ctx, 7)));
        assertEquals(1, cal.getNotify(ctx, 7));
        // A refresh also broadcasts GET_COUNTERS, the action the widget provider redraws on.
        assertTrue(shadowOf(ctx).getBroadcastIntents().stream().anyMatch(i -> "com.organizer.GET_COUNTERS".equals(i.getAction())));
        assertEquals("1: Home", cal.getStateString(ctx, 7));
        // The stock calendar app is installed only now, and the click intent then targets it.
        app("com.android.calendar", Intent.CATEGORY_DEFAULT);
        Intent open = shadowOf(cal.getOnClickActionIntent(ctx, 7)).getSavedIntent();
        assertEquals("com.android.calendar.Main", open.getComponent().getClassName());
        assertTrue(open.getLongExtra("beginTime", 0) >= now);
    }

    @Test
    public void placeholderWithoutPermissionOrEvents() {
        ConfigActivityCalendar.setDefaultCalendarSelected(ctx, 8);
        WidgetDataMulti row = cal.getData(ctx, 8).get(0);
        // Without READ_CALENDAR the placeholder row carries error code 1. Once granted, an empty
        // result gives the empty-calendar row with code 0.
        assertEquals(ctx.getString(R.string.empty_permissions_log_msg) + " 1", row.res_str + " " + row.error_code);
        shadowOf(ctx).grantPermissions(READ_CALENDAR);
        row = cal.forceGetData(ctx, 8).get(0);
        assertEquals(ctx.getString(R.string.empty_calendar_log_msg) + " 0", row.res_str + " " + row.error_code);
    }

    @Test
    public void settingsChooseCalendarsIntervalAndApp() {
        calendars();
        // An app found through the APP_CALENDAR category becomes position 1 in the app spinner.
        app("com.cal", Intent.CATEGORY_APP_CALENDAR);
        Activity a = Robolectric.buildActivity(ConfigActivityCalendar.class, cal.getConfigActivity(ctx, 7, 0)).setup().get();
        LinearLayout list = a.findViewById(R.id.checkbox_list);
        assertEquals("Work", ((CheckBox) list.getChildAt(1)).getText());
        ((CheckBox) list.getChildAt(0)).setChecked(false);
        ((Spinner) a.findViewById(R.id.interval_spinner)).setSelection(3);
        ((Spinner) a.findViewById(R.id.calendar_app_spinner)).setSelection(1);
        a.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        SharedPreferences p = ctx.getSharedPreferences("CalendarPlugin", 0);
        // Interval position 3 is stored as 300 under the per-widget key.
        assertEquals(300, p.getInt("OWP-Calendar-Interval-7", 0));
        // With Home unchecked, Work is left as the selection reported in the state string.
        assertEquals("1: Work", cal.getStateString(ctx, 7));
        assertEquals("com.cal.Main", shadowOf(cal.getOnClickActionIntent(ctx, 7)).getSavedIntent().getComponent().getClassName());
    }
}
