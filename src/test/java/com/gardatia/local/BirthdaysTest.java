/*
 * Tests the birthdays plugin: unlocking it through the ListPlugins picker, merging contact
 * birthdays with calendar events, and its config screen. Data comes from LocalProvider tables: the
 * contacts data table declared in DATA, plus the calendar tables from CalendarTest.calendars. Rows
 * are read through the worker for widget 7, instance 0, and flattened with CalendarTest.text into
 * "text|icon;" entries.
 */
package com.gardatia.local;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.gardatia.ListPlugins;
import com.gardatia.R;
import com.gardatia.billing.BillingHelper;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.plugins.birthdays.ConfigActivityBirthday;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BirthdaysTest {
    /**
     * Contacts data table; birthday rows keep the date string in data1 and 3 in data2, with the
     * contact_event mimetype.
     */
    static final String DATA = "data(display_name TEXT, contact_id INTEGER, data1 TEXT, data2 INTEGER, mimetype TEXT)";
    final Application ctx = RuntimeEnvironment.getApplication();
    PluginWorker bdays;

    @Before
    public void setUp() {
        // Each test starts locked, and READ_CALENDAR and READ_CONTACTS are granted so the plugin
        // can query both providers.
        BillingHelper.setAdvancedMode(ctx, false);
        shadowOf(ctx).grantPermissions(READ_CALENDAR, READ_CONTACTS);
        bdays = Utils.getPluginWorker(ctx, 7, "birthdays", 0);
    }

    /**
     * Writes a contact event dated today plus inDays, formatted with the given pattern. Every %1$t
     * conversion reads the same Calendar, so "--%1$tm-%1$td" gives a date without a year and
     * "%1$tY%1$tm%1$td" one without dashes. The four calls below cover these date shapes.
     */
    static void birthday(String name, String format, int inDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, inDays);
        LocalProvider.row("data", "display_name", name, "contact_id", 1, "data1", String.format(format, c),
                "data2", 3, "mimetype", "vnd.android.cursor.item/contact_event");
    }

    /**
     * Opens ListPlugins for tab 1 of widget 7 with all twelve plugin indices offered and none
     * chosen. It then clicks the spinner on the birthdays row, found by that row's position in
     * plugins_prefixes.
     */
    Activity pickBirthdays() {
        ArrayList<Integer> all = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11));
        Intent i = new Intent(ctx, ListPlugins.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7).putExtra("tab_number", 1)
                .putIntegerArrayListExtra("tab_plugin_prefix_available", all).putStringArrayListExtra("tab_plugin_prefix", new ArrayList<>());
        Activity a = Robolectric.buildActivity(ListPlugins.class, i).setup().get();
        int row = Arrays.asList(ctx.getResources().getStringArray(R.array.plugins_prefixes)).indexOf("birthdays");
        ((ViewGroup) a.findViewById(R.id.viewWidgetConfig)).getChildAt(row).findViewById(R.id.spinner).performClick();
        return a;
    }

    @Test
    public void lockedUntilPaidThenListsBirthdaysAndEvents() {
        Activity locked = pickBirthdays();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // While locked, choosing birthdays raises a dialog and leaves no OK result.
        assertNotEquals(Activity.RESULT_OK, shadowOf(locked).getResultCode());
        BillingHelper.setAdvancedMode(ctx, true);
        // Once unlocked, the choice comes back as "birthdays#0" in the tab_plugin_prefix_available
        // extra.
        assertEquals("birthdays#0", shadowOf(pickBirthdays()).getResultIntent().getStringExtra("tab_plugin_prefix_available"));

        CalendarTest.calendars(DATA);
        birthday("Dan", "1985-%1$tm-%1$td", 20);
        birthday("Cid", "%1$tY%1$tm%1$td", 3);
        birthday("Bob", "--%1$tm-%1$td", 1);
        birthday("Ann", "1990-%1$tm-%1$td", 0);
        // Launch is in calendar 5 and Meeting in calendar 3. Enabling source 2 brings Launch in,
        // while Meeting stays out because source 3 is not enabled.
        CalendarTest.event("Launch", System.currentTimeMillis() + 5 * CalendarTest.DAY, 5);
        CalendarTest.event("Meeting", System.currentTimeMillis() + 2 * CalendarTest.DAY, 3);
        ctx.getSharedPreferences("BdaysPlugin", 0).edit().putBoolean("OWP-Bdays-PKG-7calendarEnabled2", true).apply();
        // Rows are ordered by days away: 0, 1, 3, 5, 20. Ann, Bob, Cid and Launch fall within the
        // seven notify days and give the count of 4, while Dan at 20 days gets no icon.
        assertEquals("Ann|active_color;Bob (1 day) |mark_listdata_active;Cid (3 days) |mark_listdata_active;"
                + "Launch|mark_listdata_active;Dan (20 days) |null;", CalendarTest.text(bdays.getData(ctx, 7)));
        assertEquals(4, bdays.getNotify(ctx, 7));
        assertEquals("Notify 7 days", bdays.getStateString(ctx, 7));
    }

    @Test
    public void contactBirthdaysShowWithoutCalendarProvider() {
        // Only the contacts authority is registered, so birthdays must load with no calendar
        // provider at all.
        LocalProvider.setUp(new String[]{DATA}, "com.android.contacts");
        birthday("Ann", "1990-%1$tm-%1$td", 0);
        assertEquals("Ann|active_color;", CalendarTest.text(bdays.getData(ctx, 7)));
    }

    @Test
    public void settingsChooseSourcesAndNotifyDays() {
        CalendarTest.calendars(DATA);
        Activity a = Robolectric.buildActivity(ConfigActivityBirthday.class, bdays.getConfigActivity(ctx, 7, 0)).setup().get();
        LinearLayout list = a.findViewById(R.id.checkbox_list);
        // Child 0 is Contacts, checked by default, and child 2 is Work, unchecked by default.
        CheckBox contacts = (CheckBox) list.getChildAt(0), work = (CheckBox) list.getChildAt(2);
        assertEquals("Contacts true Work false", contacts.getText() + " " + contacts.isChecked() + " " + work.getText() + " " + work.isChecked());
        contacts.setChecked(false);
        work.setChecked(true);
        ((Spinner) a.findViewById(R.id.interval_spinner)).setSelection(1);
        a.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        SharedPreferences p = ctx.getSharedPreferences("BdaysPlugin", 0);
        // Each default is the opposite of the expected value, so the assertion proves both keys
        // were written.
        assertEquals("false true", p.getBoolean("OWP-Bdays-PKG-7calendarEnabled0", true) + " " + p.getBoolean("OWP-Bdays-PKG-7calendarEnabled2", false));
        assertEquals("Notify 3 days", bdays.getStateString(ctx, 7));
    }
}
