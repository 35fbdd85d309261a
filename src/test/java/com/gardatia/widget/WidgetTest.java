package com.gardatia.widget;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_CALL_LOG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.gardatia.HomeScreen;
import com.gardatia.OfficeWidgetProvider;
import com.gardatia.R;
import com.gardatia.billing.BillingHelper;
import com.gardatia.local.LocalProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    static int nextId = 500;
    final Application ctx = RuntimeEnvironment.getApplication();
    final long now = System.currentTimeMillis(), h = 3600000;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(BillingHelper.class, "isAdvanced", null);
        shadowOf(ctx).grantPermissions(CALL_PHONE, READ_CALL_LOG);
        LocalProvider.setUp(new String[]{
                "calls(_id INTEGER PRIMARY KEY, name TEXT, date INTEGER, duration INTEGER, number TEXT, type INTEGER)",
                "calendars(_id INTEGER PRIMARY KEY, calendar_displayName TEXT, visible INTEGER)",
                "instances(title TEXT, begin INTEGER, end INTEGER, allDay INTEGER, calendar_id INTEGER, startDay INTEGER, startMinute INTEGER)"},
                "call_log", "com.android.calendar");
        LocalProvider.row("calendars", "_id", 1, "calendar_displayName", "Home", "visible", 1);
    }

    /** Places a widget whose configuration chose these tabs, as the host adds it. */
    int add(Class<? extends OfficeWidgetProvider> provider, String... tabs) {
        int id = nextId++;
        SharedPreferences.Editor ed = ctx.getSharedPreferences("OfficeWidgetPrefsTest", 0).edit().putInt("TABCOUNT-" + id, tabs.length);
        for (int i = 0; i < tabs.length; i++) ed.putString(i + "SHOWTABPOSITION-" + id, tabs[i]);
        ed.apply();
        ctx.getSharedPreferences("ClockPlugin", 0).edit().putBoolean("OWP-WeatherEnabled-" + id, false).apply();
        shadowOf(AppWidgetManager.getInstance(ctx)).bindAppWidgetId(id, new ComponentName(ctx, provider));
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(ctx, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        HomeScreen.run();
        return id;
    }

    void event(String title, long begin, long end) {
        LocalProvider.row("instances", "title", title, "begin", begin, "end", end, "allDay", 0, "calendar_id", 1, "startDay", begin / 86400000, "startMinute", 0);
    }

    @Test
    public void drawsTabsWithBadgesAndSelectedTabRows() {
        for (int i = 0; i < 120; i++) LocalProvider.row("calls", "date", now - h - i, "duration", 0, "number", "555", "type", 3);
        LocalProvider.row("calls", "name", "Bob", "date", now - 25 * h, "duration", 60, "number", "111", "type", 1);
        int id = add(OfficeWidgetProvider.class, "callsInt#0", "calendar#0", "clock#0");
        System.out.println(HomeScreen.tabs(id));
        System.out.println(HomeScreen.rows(id));
        System.out.println(HomeScreen.texts(HomeScreen.widgetView(id)));
    }
}
