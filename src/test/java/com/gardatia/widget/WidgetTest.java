/*
 * Robolectric tests for the tabbed widget: tab strip, badge counts, plugin rows, tab and row taps,
 * update tasks, resizing, themes, removal, configuration, error reports and statistics. setUp
 * clears static singletons, runs AsyncTasks inline on the calling thread, grants the call
 * permissions and backs the call log, calendar, sms and contacts providers with LocalProvider
 * tables whose schemas it lists. add() writes the chosen tabs into "OfficeWidgetPrefsTest", binds
 * the id to a provider class and sends an update; HomeScreen then renders the widget and exposes
 * its tab labels, rows and text. Most tests insert provider rows, drive a broadcast or a click,
 * drain with HomeScreen.run and assert on the rendered widget or on preferences.
 */
package com.gardatia.widget;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.RECEIVE_SMS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.gardatia.ContactDeveloperActivity;
import com.gardatia.HomeScreen;
import com.gardatia.MonitorService;
import com.gardatia.MyRemoteViewsService;
import com.gardatia.OfficeWidgetConfigurationGoogle;
import com.gardatia.OfficeWidgetProvider;
import com.gardatia.OfficeWidgetProviderLockScreen;
import com.gardatia.OfficeWidgetProvider_4x1;
import com.gardatia.PermissionsActivity;
import com.gardatia.R;
import com.gardatia.WidgetUpdateTask;
import com.gardatia.billing.BillingHelper;
import com.gardatia.local.LocalProvider;
import com.gardatia.local.utils.DateTimeUtils;
import com.gardatia.local.utils.ErrorDbHelper;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.fullpluginslist.FullPluginsListActivity;
import com.gardatia.plugins.callsInt.SOWCallsPlugin;
import com.gardatia.plugins.smsInt.SOWSmsPlugin;
import com.gardatia.theme.Theme;
import com.gardatia.theme.ThemeEngine;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * This counter is a separate range from the one in the weather tests; it is incremented once
     * per add().
     */
    static int nextId = 500;
    final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * The field "now" is fixed when the test instance is built, so the row times and the ">= now"
     * checks share one reference; h is one hour in milliseconds.
     */
    final long now = System.currentTimeMillis(), h = 3600000;

    @Before
    public void setUp() {
        // Clearing the cached billing flag makes advanced mode be read fresh instead of carrying
        // over from an earlier test.
        ReflectionHelpers.setStaticField(BillingHelper.class, "isAdvanced", null);
        // The error database singleton is dropped so each test gets an instance bound to its own
        // application context.
        ReflectionHelpers.setStaticField(ErrorDbHelper.class, "mInstance", null);
        // Running every AsyncTask immediately on the caller means update tasks complete within the
        // broadcast or HomeScreen.run that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only the call permissions are granted by default; tests grant calendar, sms and contacts
        // permissions themselves when they need them.
        shadowOf(ctx).grantPermissions(CALL_PHONE, READ_CALL_LOG);
        // Each string is "table(columns)" and is followed by the provider authorities; tests
        // insert rows with LocalProvider.row.
        LocalProvider.setUp(new String[]{
                "calls(_id INTEGER PRIMARY KEY, name TEXT, date INTEGER, duration INTEGER, number TEXT, type INTEGER)",
                "calendars(_id INTEGER PRIMARY KEY, calendar_displayName TEXT, visible INTEGER)",
                "instances(title TEXT, begin INTEGER, end INTEGER, allDay INTEGER, calendar_id INTEGER, startDay INTEGER, startMinute INTEGER)",
                "inbox(_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person TEXT, date INTEGER, body TEXT, read INTEGER)",
                "phones(_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, has_phone_number INTEGER, starred INTEGER)",
                "contacts(_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, times_contacted INTEGER, starred INTEGER)",
                "data(display_name TEXT, contact_id INTEGER, data1 TEXT, mimetype TEXT, data2 INTEGER)"},
                "call_log", "com.android.calendar", "sms", "com.android.contacts");
        // Robolectric keeps only the actions of manifest receiver filters; the filters with the
        // small_office_widget data scheme are registered here as the manifest declares them.
        register(new OfficeWidgetProvider() { }, "com.organizer.WIDGET_CONTROL");
        // The calls plugin receives its counter-reset and lock-screen actions only through this
        // scheme-bound filter.
        register(new SOWCallsPlugin() { }, "HANDLE_RESET_PHONE_COUNTER_ON", "HANDLE_PHONE_ACTION_ON_LOCK_SCREEN");
        // Calendar 1 is visible, and event() files every instance under calendar_id 1.
        LocalProvider.row("calendars", "_id", 1, "calendar_displayName", "Home", "visible", 1);
    }

    void register(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Only intents whose data uses this scheme match the filter, so plain action broadcasts do
        // not reach these receivers.
        filter.addDataScheme("small_office_widget");
        ctx.registerReceiver(receiver, filter);
    }

    /** Places a widget whose configuration chose these tabs, as the host adds it. */
    int add(Class<? extends OfficeWidgetProvider> provider, String... tabs) {
        int id = nextId++;
        // Tabs are stored as "plugin#instance" strings, e.g. add(p, "callsInt#0", "clock#0") for
        // id 500 writes TABCOUNT-500 = 2, 0SHOWTABPOSITION-500 = "callsInt#0" and
        // 1SHOWTABPOSITION-500 = "clock#0".
        SharedPreferences.Editor ed = ctx.getSharedPreferences("OfficeWidgetPrefsTest", 0).edit().putInt("TABCOUNT-" + id, tabs.length);
        for (int i = 0; i < tabs.length; i++) ed.putString(i + "SHOWTABPOSITION-" + id, tabs[i]);
        ed.apply();
        // Weather is switched off for this id so the clock tab is drawn without the weather block.
        ctx.getSharedPreferences("ClockPlugin", 0).edit().putBoolean("OWP-WeatherEnabled-" + id, false).apply();
        shadowOf(AppWidgetManager.getInstance(ctx)).bindAppWidgetId(id, new ComponentName(ctx, provider));
        // The explicit component routes the update to the given provider class, which lets the 4x1
        // and lock-screen variants be tested.
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(ctx, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        HomeScreen.run();
        return id;
    }

    void event(String title, long begin, long end) {
        // startDay is the UTC day number of begin, e.g. begin = 172800000 gives 2; startMinute is
        // always written as 0.
        LocalProvider.row("instances", "title", title, "begin", begin, "end", end, "allDay", 0, "calendar_id", 1, "startDay", begin / 86400000, "startMinute", 0);
    }

    /** The tab button whose icon carries this description. */
    View tab(int id, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose content description contains the given text; if nothing matches,
        // get(0) throws.
        HomeScreen.widgetView(id).findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The match is the tab's icon, and its parent is the clickable tab button.
        return (View) found.get(0).getParent();
    }

    void click(View view) {
        // performClick returns false when no click listener is set, so this also checks that the
        // view is clickable.
        assertTrue(view.performClick());
        HomeScreen.run();
    }

    String shown(int id) {
        return HomeScreen.texts(HomeScreen.widgetView(id));
    }

    @Test
    public void drawsTabsWithBadgesAndSelectedTabRows() {
        // An answered call from Bob one minute ago, plus an unnamed missed call (type 3) a day
        // earlier.
        LocalProvider.row("calls", "name", "Bob", "date", now - 60000, "duration", 60, "number", "111", "type", 1);
        LocalProvider.row("calls", "date", now - 24 * h, "duration", 0, "number", "555", "type", 3);
        int id = add(OfficeWidgetProvider.class, "callsInt#0", "calendar#0", "clock#0");
        assertEquals(Arrays.asList("callsInt", "Calendar", "Clock"), HomeScreen.tabs(id));
        List<String> rows = HomeScreen.rows(id);
        // Rows alternate between a day header and an entry: index 0 is "Today", 1 is Bob's call, 2
        // is "Yesterday" and 3 is the 555 call.
        assertEquals(Arrays.asList("Today |", "Yesterday |"), Arrays.asList(rows.get(0), rows.get(2)));
        assertTrue(rows.get(1).contains("Bob") && rows.get(3).contains("555"));

        // With 120 more missed calls in the last few hours, the badge caps at "99+".
        for (int i = 0; i < 120; i++) LocalProvider.row("calls", "date", now - 2 * h - i, "duration", 0, "number", "555", "type", 3);
        ctx.sendBroadcast(new Intent("com.organizer.GET_COUNTERS"));
        HomeScreen.run();
        assertEquals("callsInt (99+)", HomeScreen.tabs(id).get(0));
    }

    @Test
    public void tabTapSwitchesPluginShowsErrorRowAndSameTabForcesReload() {
        int id = add(OfficeWidgetProvider.class, "callsInt#0", "calendar#0");
        click(tab(id, "Calendar"));
        // Tapping a tab stores its position, here 1, as the widget's UpdateWMode.
        assertEquals(1, ctx.getSharedPreferences("OfficeWidgetPrefsTest", 0).getInt("UpdateWMode-" + id, 0));
        // Without calendar permission the calendar tab shows the permissions message instead of
        // rows.
        assertTrue(shown(id).contains(ctx.getString(R.string.empty_permissions_log_msg)));

        shadowOf(ctx).grantPermissions(READ_CALENDAR);
        event("Standup", now + 24 * h, now + 25 * h);
        ctx.sendBroadcast(new Intent("com.organizer.GET_COUNTERS"));
        HomeScreen.run();
        // A counters refresh alone still shows the empty-calendar message; only the tap on the
        // already selected tab below reloads the rows and picks up tomorrow's event.
        assertTrue(shown(id).contains(ctx.getString(R.string.empty_calendar_log_msg)));
        click(tab(id, "Calendar"));
        List<String> rows = HomeScreen.rows(id);
        assertEquals("Tomorrow |", rows.get(0));
        assertTrue(rows.get(1).contains("Standup"));
    }

    @Test
    public void calendarEventInProgressShowsItsStartTime() {
        shadowOf(ctx).grantPermissions(READ_CALENDAR);
        // The event started two minutes ago and lasts another hour.
        event("Review", now - 2 * 60000, now + h);
        int id = add(OfficeWidgetProvider.class, "calendar#0");
        List<String> rows = HomeScreen.rows(id);
        assertEquals("Today |", rows.get(0));
        // The row shows the event's start time rather than the current time, trimmed in the same
        // way the rows are.
        assertEquals((DateTimeUtils.convert_time_from_long(ctx, now - 2 * 60000) + " Review |").trim(), rows.get(1));
    }

    @Test
    public void eventRunningAcrossNewYearIsActive() {
        // Calendar.set(year, month, day) keeps the current time of day, so the event runs from
        // last year's 31 December to next year's 1 January at the same hour.
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        start.set(start.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31);
        end.set(end.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
        assertTrue(Utils.isEventActive(start.getTimeInMillis(), end.getTimeInMillis()));
    }

    @Test
    public void automaticUpdateGivesWayToTabSwitchButUserUpdateStays() {
        int id = add(OfficeWidgetProvider.class, "callsInt#0", "clock#0");
        // The map holds the most recent update task for each widget id.
        WidgetUpdateTask auto = OfficeWidgetProvider.mUpdateTasksMap.get(id);
        assertFalse(auto.mUserUpdate);
        // Marking the automatic task as running lets the provider see an update in progress; the
        // tab tap then cancels it and starts a user update.
        ReflectionHelpers.setField(auto, "mStatus", AsyncTask.Status.RUNNING);
        click(tab(id, "Clock"));
        assertTrue(auto.isCancelled());
        WidgetUpdateTask user = OfficeWidgetProvider.mUpdateTasksMap.get(id);
        assertTrue(user.mUserUpdate);
        assertEquals(View.VISIBLE, HomeScreen.widgetView(id).findViewById(R.id.digital_clock_square).getVisibility());

        // A running user update is neither replaced by a counters refresh nor kept when the user
        // taps a tab again.
        ReflectionHelpers.setField(user, "mStatus", AsyncTask.Status.RUNNING);
        ctx.sendBroadcast(new Intent("com.organizer.GET_COUNTERS"));
        HomeScreen.run();
        assertSame(user, OfficeWidgetProvider.mUpdateTasksMap.get(id));
        click(tab(id, "Clock"));
        assertTrue(user.isCancelled());
    }

    @Test
    public void updateCommandRedrawsTheWidget() throws Exception {
        int id = add(OfficeWidgetProvider.class, "callsInt#0", "calendar#0");
        WidgetUpdateTask before = OfficeWidgetProvider.mUpdateTasksMap.get(id);
        // The "update" command sent through the control intent starts a fresh task in place of the
        // previous one.
        OfficeWidgetProvider.makeControlPendingIntent(ctx, "update", id).send();
        HomeScreen.run();
        assertNotSame(before, OfficeWidgetProvider.mUpdateTasksMap.get(id));
    }

    /** Taps list row i as the host does: the row's fill-in intent through the list's template. */
    void tapRow(int id, int i) throws Exception {
        // The service intent carries the widget id and alignment that the row factory reads.
        Intent intent = new Intent(ctx, MyRemoteViewsService.class).putExtra("appWidgetId", id).putExtra("text_align", "left");
        // Setting the data to the intent's own URI makes intents for different widget ids compare
        // as different.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(MyRemoteViewsService.class, intent)
                .create().get().onGetViewFactory(intent);
        // Loads the rows before reading one, as a host would.
        factory.onDataSetChanged();
        RemoteViews row = factory.getViewAt(i);
        // As a collection child, the applied row keeps its fill-in intent as a view tag, which is
        // read on the next line.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        Object response = row.apply(ctx, null).findViewById(R.id.row_layout).getTag(com.android.internal.R.id.fillInIntent);
        Intent fillIn = ReflectionHelpers.getField(response, "mFillIntent");
        // FLAG_NO_CREATE returns the list's click template that the provider already created with
        // request code id; send merges the row's fill-in intent into it.
        PendingIntent.getBroadcast(ctx, id, new Intent("com.organizer.ACTION_WIDGET_REMOTE_LIST_VIEW_ON_CLICK"),
                PendingIntent.FLAG_NO_CREATE).send(ctx, 0, fillIn);
        HomeScreen.run();
    }

    @Test
    public void rowTapStartsRowIntentOrPluginActionAndLockedPluginOpensConfiguration() throws Exception {
        shadowOf(ctx).grantPermissions(READ_SMS, RECEIVE_SMS, READ_CONTACTS);
        // The SMS plugin's singleton and its first reader are reset, so they query this test's
        // provider.
        ReflectionHelpers.setStaticField(SOWSmsPlugin.class, "instance", null);
        SOWSmsPlugin.readers[0] = null;
        LocalProvider.row("inbox", "thread_id", 4, "address", "+111", "date", now - h, "body", "Hi", "read", 0);
        LocalProvider.row("calls", "name", "Bob", "date", now - h, "duration", 0, "number", "111", "type", 3);
        // An unread SMS plus a registered, launchable default SMS app give the SMS row tap an
        // activity to open.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.sms");
        ComponentName sms = new ComponentName("com.sms", "com.sms.Main");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(sms);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(sms, main);

        int id = add(OfficeWidgetProvider.class, "smsInt#0", "callsInt#0", "birthdays#0");
        // Row 0 is a day header, so row 1 is the first message.
        tapRow(id, 1);
        assertEquals(sms, shadowOf(ctx).getNextStartedActivity().getComponent());
        click(tab(id, "callsInt"));
        tapRow(id, 1);
        // A tap on a calls row stores a counter-reset time no earlier than "now".
        assertTrue(ctx.getSharedPreferences("CallIntPlugin", 0).getLong("ResetPhoneCNTLong-" + id, 0) >= now);

        click(tab(id, "birthdays"));
        // Without advanced mode the birthdays tab shows the unlock message, and tapping the list
        // area opens the configuration.
        assertTrue(shown(id).contains(ctx.getString(R.string.buy_extra_pack_to_unlock_this_plugin)));
        shadowOf(ctx).clearNextStartedActivities();
        click(HomeScreen.widgetView(id).findViewById(R.id.list_view_text_square));
        assertEquals("com.organizer.OPEN_CONFIG_ACTIVITY", shadowOf(ctx).getNextStartedActivity().getAction());
        // After advanced mode is turned on, a counters refresh is enough to unlock the tab.
        BillingHelper.setAdvancedMode(ctx, true);
        ctx.sendBroadcast(new Intent("com.organizer.GET_COUNTERS"));
        HomeScreen.run();
        assertFalse(shown(id).contains(ctx.getString(R.string.buy_extra_pack_to_unlock_this_plugin)));
    }

    @Test
    public void settingsOpensConfigurationAndMoreOpensFullListThatSwitchesTabs() {
        LocalProvider.row("calls", "date", now - h, "duration", 0, "number", "555", "type", 3);
        int few = add(OfficeWidgetProvider.class, "callsInt#0", "calendar#0");
        // With two tabs the settings button is shown and opens this widget's configuration.
        click(HomeScreen.widgetView(few).findViewById(R.id.tab_settings));
        Intent config = shadowOf(ctx).getNextStartedActivity();
        assertEquals("com.organizer.OPEN_CONFIG_ACTIVITY", config.getAction());
        assertEquals(few, config.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // With seven tabs the settings button is hidden and the "more" button opens the full
        // plugin list.
        int id = add(OfficeWidgetProvider.class, "callsInt#0", "calendar#0", "smsInt#0", "clock#0", "contacts#0", "birthdays#0", "callsInt#1");
        View more = HomeScreen.widgetView(id).findViewById(R.id.openFullPluginsList);
        assertEquals(View.GONE, HomeScreen.widgetView(id).findViewById(R.id.tab_settings).getVisibility());
        click(more);
        Intent open = shadowOf(ctx).getNextStartedActivity();
        assertEquals(FullPluginsListActivity.class.getName(), open.getComponent().getClassName());
        ThemeEngine.getInstance().tabres_all = null; // the popup may start in a process that drew no widget yet
        Activity list = Robolectric.buildActivity(FullPluginsListActivity.class, open).setup().get();
        HomeScreen.run();
        ViewGroup buttons = list.findViewById(R.id.containerHorizontal);
        // The list shows eight buttons for the seven tabs; the first carries the badge "1" from
        // the single missed call.
        assertEquals(8, buttons.getChildCount());
        assertEquals("1", ((TextView) buttons.getChildAt(0).findViewById(R.id.btn_warn)).getText().toString());
        // Tapping the second button selects tab 1 in the widget and closes the list.
        click(buttons.getChildAt(1));
        assertTrue(list.isFinishing());
        assertEquals(1, ctx.getSharedPreferences("OfficeWidgetPrefsTest", 0).getInt("UpdateWMode-" + id, 0));
    }

    @Test
    public void alarmsAndOptionChangesRedrawTheWidget() {
        LocalProvider.row("calls", "date", now - h, "duration", 0, "number", "555", "type", 3);
        int id = add(OfficeWidgetProvider.class, "callsInt#0", "calendar#0");
        assertEquals("callsInt (1)", HomeScreen.tabs(id).get(0));
        HomeScreen.showHome();
        HomeScreen.fireAlarm(MonitorService.class.getName());
        // A second missed call appears in the badge only after the GET_COUNTERS alarm fires.
        LocalProvider.row("calls", "date", now - 2 * h, "duration", 0, "number", "555", "type", 3);
        HomeScreen.fireAlarm("com.organizer.GET_COUNTERS");
        assertEquals("callsInt (2)", HomeScreen.tabs(id).get(0));

        WidgetUpdateTask before = OfficeWidgetProvider.mUpdateTasksMap.get(id);
        // A configuration change starts a new update task.
        ctx.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        HomeScreen.run();
        assertNotSame(before, OfficeWidgetProvider.mUpdateTasksMap.get(id));

        Bundle size = new Bundle();
        // From min width 320, max width 400 and max height 199, the provider stores 4x2 cells and
        // keeps the maximum width and height, 400x199, as the pixel size.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 199);
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(new ComponentName(ctx, OfficeWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size));
        HomeScreen.run();
        SharedPreferences prefs = ctx.getSharedPreferences("OfficeWidgetPrefsTest", 0);
        assertEquals("4x2 400x199", prefs.getInt("SizeHorizontal-" + id, 0) + "x" + prefs.getInt("SizeVertical-" + id, 0) + " "
                + prefs.getInt("PixelSizeHorizontal-" + id, 0) + "x" + prefs.getInt("PixelSizeVertical-" + id, 0));
    }

    @Test
    public void x1WidgetShowsItsTabsNameAndRows() {
        LocalProvider.row("calls", "name", "Bob", "date", now - h, "duration", 0, "number", "111", "type", 3);
        int id = add(OfficeWidgetProvider_4x1.class, "callsInt#0", "calendar#0");
        View widget = HomeScreen.widgetView(id);
        // With two tabs only the first two tab slots are visible.
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.GONE), Arrays.asList(widget.findViewById(R.id.tab_0).getVisibility(),
                widget.findViewById(R.id.tab_1).getVisibility(), widget.findViewById(R.id.tab_2).getVisibility()));
        // Names and prefixes are parallel arrays, so a plugin's display name sits at the index of
        // its prefix.
        String[] names = ctx.getResources().getStringArray(R.array.plugins_names);
        List<String> prefixes = Arrays.asList(ctx.getResources().getStringArray(R.array.plugins_prefixes));
        assertEquals(names[prefixes.indexOf("callsInt")], ((TextView) widget.findViewById(R.id.plugin_name_x1)).getText().toString());
        assertTrue(((TextView) widget.findViewById(R.id.row_text_0)).getText().toString().contains("Bob"));
        assertEquals("1", ((TextView) widget.findViewById(R.id.btn_warn_0)).getText().toString());
        click(widget.findViewById(R.id.tab_1));
        widget = HomeScreen.widgetView(id);
        assertEquals(names[prefixes.indexOf("calendar")], ((TextView) widget.findViewById(R.id.plugin_name_x1)).getText().toString());
    }

    @Test
    public void x1WidgetDrawsNokiaThemeAsTransparent() {
        // The theme is written for nextId before add() runs, which is the id add() is about to
        // take.
        ctx.getSharedPreferences("OfficeWidgetPrefsTest", 0).edit().putInt("THEME-" + nextId, Theme.NOKIA.getId()).apply();
        int id = add(OfficeWidgetProvider_4x1.class, "callsInt#0", "calendar#0");
        View square = HomeScreen.widgetView(id).findViewById(R.id.iv_square_all);
        // On the 4x1 widget this theme draws the transparent background.
        assertEquals(R.drawable.square_main_transparent, shadowOf(square.getBackground()).getCreatedFromResId());
    }

    @Test
    public void lockScreenWidgetShowsEightTabsThatOpenTheirPlugins() {
        LocalProvider.row("calls", "date", now - h, "duration", 0, "number", "555", "type", 3);
        // Nine tabs are configured, but the lock-screen widget shows eight.
        int id = add(OfficeWidgetProviderLockScreen.class, "callsInt#0", "calendar#0", "clock#0", "smsInt#0", "contacts#0",
                "birthdays#0", "callsInt#1", "smsInt#1", "calendar#1");
        assertEquals(8, HomeScreen.tabs(id).size());
        click(tab(id, "callsInt"));
        // Tapping the calls tab on the lock screen records a counter-reset time, just as a calls
        // row tap does.
        assertTrue(ctx.getSharedPreferences("CallIntPlugin", 0).getLong("ResetPhoneCNTLong-" + id, 0) >= now);
    }

    @Test
    public void removingWidgetDeletesItsStateAndPluginData() {
        shadowOf(ctx).grantPermissions(READ_CALENDAR);
        event("Standup", now + h, now + 2 * h);
        int id = add(OfficeWidgetProvider.class, "calendar#0", "callsInt#0");
        // Drawing the calendar tab writes a "<tab>-<id>_multiline.cdata" cache file.
        File cache = new File(ctx.getCacheDir(), "calendar#0-" + id + "_multiline.cdata");
        assertTrue(cache.exists());
        // The delete broadcast removes the cache file and the widget's tab preferences.
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(ctx, OfficeWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        HomeScreen.run();
        assertFalse(cache.exists());
        assertFalse(ctx.getSharedPreferences("OfficeWidgetPrefsTest", 0).contains("TABCOUNT-" + id));
    }

    @Test
    public void configurationAsksForMissingPermissionsAndGetsResultBack() {
        int id = add(OfficeWidgetProvider.class, "callsInt#0", "calendar#0");
        Activity config = HomeScreen.configure(OfficeWidgetConfigurationGoogle.class, id).get();
        ShadowActivity.IntentForResult ask = shadowOf(config).getNextStartedActivityForResult();
        // The configuration asks for the missing permissions through PermissionsActivity started
        // for a result; the call permissions were already granted in setUp.
        assertEquals(PermissionsActivity.class.getName(), ask.intent.getComponent().getClassName());
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask.intent).setup().get();
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE, INTERNET, READ_CALENDAR),
                Arrays.asList(shadowOf(permissions).getLastRequestedPermission().requestedPermissions));
        shadowOf(ctx).grantPermissions(WRITE_EXTERNAL_STORAGE, INTERNET, READ_CALENDAR);
        // After the grant the permissions activity finishes with RESULT_OK, and the configuration
        // stays open once the result arrives.
        permissions.onRequestPermissionsResult(0, new String[]{READ_CALENDAR}, new int[]{0});
        assertTrue(permissions.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(permissions).getResultCode());
        shadowOf(config).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertFalse(config.isFinishing());
    }

    @Test
    public void configurationRefusesToRemoveTheLastTab() {
        int id = add(OfficeWidgetProvider.class, "callsInt#0");
        Activity config = HomeScreen.configure(OfficeWidgetConfigurationGoogle.class, id).get();
        ListView tabs = config.findViewById(R.id.configuration_plugins);
        // Tapping the only tab's button shows a refusal dialog and leaves the tab in place.
        tabs.getAdapter().getView(0, null, tabs).findViewById(R.id.tab_button).performClick();
        assertEquals(ctx.getString(R.string.you_cannot_disable_last_tab),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, tabs.getAdapter().getCount());
    }

    @Test
    public void contactDeveloperMailsReportAndFacebookOpensBrowser() {
        int id = add(OfficeWidgetProvider.class, "callsInt#0", "calendar#0");
        // A stored error should appear in the support report.
        ErrorDbHelper.getInstance(ctx).dumpErrorInfo(new ErrorDbHelper.ErrorInfo(now, "java.lang.IllegalStateException: boom"));
        Activity config = HomeScreen.configure(OfficeWidgetConfigurationGoogle.class, id).get();
        config.findViewById(R.id.fb_button).performClick();
        assertEquals("http://m.facebook.com/pages/Example-Page/000000000000000", shadowOf(ctx).getNextStartedActivity().getDataString());
        shadowOf(ctx).clearNextStartedActivities();
        config.findViewById(R.id.tech_support_button).performClick();
        Intent form = shadowOf(ctx).getNextStartedActivity();
        assertEquals(ContactDeveloperActivity.class.getName(), form.getComponent().getClassName());

        Activity contact = Robolectric.buildActivity(ContactDeveloperActivity.class, form).setup().get();
        ((EditText) contact.findViewById(R.id.contact_message)).setText("Tabs vanish");
        contact.findViewById(R.id.contact_send).performClick();
        // Send composes a SENDTO mail to the support address whose text holds the reason, the
        // stored error, the widget size and theme, and each tab.
        Intent mail = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto:" + ctx.getString(R.string.support_email), mail.getAction() + " " + mail.getDataString());
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        for (String part : new String[]{"Reason: Tabs vanish", "boom", "Widget size: 4x3", "Widget theme: 0", "callsInt#0: "})
            assertTrue(part, report.contains(part));
        assertTrue(contact.isFinishing());
    }

    @Test
    public void contactDeveloperWithoutExtrasReportsFallbackSizeAndTheme() {
        Activity contact = Robolectric.buildActivity(ContactDeveloperActivity.class, new Intent(ctx, ContactDeveloperActivity.class)).setup().get();
        contact.findViewById(R.id.contact_send).performClick();
        String report = shadowOf(ctx).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Without extras the report leaves the size empty and gives the theme as -1.
        assertTrue(report.contains("Widget size: \nWidget theme: -1\n"));
    }

    @Test
    public void uncaughtExceptionIsStoredByTheApplication() {
        TimeoutException timeout = new TimeoutException("read timed out");
        // A single IMAPStore frame marks the stored trace so it can be recognised below.
        timeout.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.sun.mail.imap.IMAPStore", "connect", null, 1)});
        // The handler installed by the application stores the exception in the error database.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), timeout);
        List<ErrorDbHelper.ErrorInfo> errors = ErrorDbHelper.getInstance(ctx).getErrorsList();
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).stackTrace.contains("IMAPStore"));
    }

    @Test
    public void aliveStatisticsPingGoesOutOnlyWhenAllowed() {
        final List<Map<String, String>> hits = new ArrayList<>();
        // A recording tracker replaces the EasyTracker singleton, so every hit sent lands in the
        // list.
        ReflectionHelpers.setStaticField(EasyTracker.class, "sInstance", new EasyTracker() {
            @Override
            public void send(Map<String, String> params) {
                hits.add(params);
            }
        });
        add(OfficeWidgetProvider.class, "callsInt#0", "calendar#0");
        ctx.sendBroadcast(new Intent("com.organizer.SEND_ALIVE_STATISTICS").setComponent(new ComponentName(ctx, OfficeWidgetProvider.class)));
        HomeScreen.run();
        assertEquals(1, hits.size());
        // The alive ping carries the action "alive_ping" under the "&ea" key, with the widget's
        // tabs among its values.
        assertEquals("alive_ping", hits.get(0).get("&ea"));
        assertTrue(hits.get(0).containsValue("calendar#0"));

        // When "allow_statistics" is false, a later ping sends nothing.
        ctx.getSharedPreferences("OfficeWidgetPrefsTest", 0).edit().putBoolean("allow_statistics", false).apply();
        ctx.sendBroadcast(new Intent("com.organizer.SEND_ALIVE_STATISTICS").setComponent(new ComponentName(ctx, OfficeWidgetProvider.class)));
        HomeScreen.run();
        assertEquals(1, hits.size());
    }
}
