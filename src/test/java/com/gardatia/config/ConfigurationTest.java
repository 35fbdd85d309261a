/*
 * Exercises the widget's configuration screens end to end. Each test adds a widget through
 * HomeScreen, opens its configure activity and acts on the views. It then checks the stored State
 * and preferences, the activities that were started and what the redrawn widget shows. Helpers
 * cover the steps a user or host would take: started finds an activity launched for a result,
 * openPicker and pickerRow build ListPlugins and locate a plugin's row, drag replays a long press
 * and a move in the tab list, and redraw sends the provider its refresh broadcast. Advanced mode
 * is off when each test starts, unless the test switches it on.
 */
package com.gardatia.config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.gardatia.HomeScreen;
import com.gardatia.ListPlugins;
import com.gardatia.OfficeWidgetConfigurationGoogle;
import com.gardatia.OfficeWidgetConfiguration_x1;
import com.gardatia.OfficeWidgetProvider;
import com.gardatia.OfficeWidgetProvider_4x1;
import com.gardatia.PermissionsActivity;
import com.gardatia.R;
import com.gardatia.State;
import com.gardatia.billing.BillingHelper;
import com.gardatia.plugins.callsInt.ConfigActivityCalls;
import com.gardatia.plugins.email.ConfigActivityEMail;
import com.gardatia.theme.Theme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    private Application ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ctx = HomeScreen.app();
        BillingHelper.setAdvancedMode(ctx, false);
        // Tests read the shared options from this preferences file, and the x1 test also seeds it
        // before opening a screen.
        prefs = ctx.getSharedPreferences("OfficeWidgetPrefsTest", 0);
    }

    /** The home screen's part: a new widget bound to the provider, then its configure screen. */
    private static <T extends Activity> ActivityController<T> open(Class<T> cls, Class<? extends OfficeWidgetProvider> provider) {
        return HomeScreen.configure(cls, HomeScreen.addWidget(provider));
    }

    private ActivityController<OfficeWidgetConfigurationGoogle> open() {
        return open(OfficeWidgetConfigurationGoogle.class, OfficeWidgetProvider.class);
    }

    private static int id(Activity a) {
        return id(a.getIntent());
    }

    private static int id(Intent i) {
        // Returns 0 when the extra is absent, which no added widget uses because HomeScreen's ids
        // start at 1.
        return i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    private List<String> tabs(Activity a) {
        // The widget's stored tabs in order, with entries in the form "clock#0".
        return Arrays.asList(State.getState(ctx, id(a)).showTabs);
    }

    /** The refresh UpdateService's alarm sends to the provider. */
    private void redraw() {
        ctx.sendBroadcast(new Intent("com.organizer.GET_COUNTERS").setClass(ctx, OfficeWidgetProvider.class));
        // run lets the provider finish drawing, so that HomeScreen.tabs and widgetBackground read
        // the new state.
        HomeScreen.run();
    }

    private static int widgetBackground(Activity a) {
        View square = HomeScreen.widgetView(id(a)).findViewById(R.id.iv_square_all);
        // The theme is identified by the resource id that the square's background drawable was
        // made from, for example R.drawable.square_main.
        return shadowOf(square.getBackground()).getCreatedFromResId();
    }

    private static void idle() {
        // Runs only queued main-looper messages, without HomeScreen.run's services and tasks; that
        // is enough for list and adapter updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowActivity.IntentForResult started(Activity a, Class<?> cls) {
        ShadowActivity.IntentForResult r;
        // Consumes the queue of activities started for a result and discards those that do not
        // match, so a later call sees only launches after the match. fail throws, so the return
        // after it is never reached.
        while ((r = shadowOf(a).getNextStartedActivityForResult()) != null) {
            if (cls.getName().equals(r.intent.getComponent().getClassName())) return r;
        }
        fail("not started: " + cls);
        return null;
    }

    private View pickerRow(ListPlugins lp, String prefix) {
        // The row's index is the prefix's position in plugins_prefixes. An unknown prefix gives
        // -1, getChildAt then returns null, and the lookup throws.
        int i = Arrays.asList(ctx.getResources().getStringArray(R.array.plugins_prefixes)).indexOf(prefix);
        return ((ViewGroup) lp.findViewById(R.id.viewWidgetConfig)).getChildAt(i).findViewById(R.id.spinner);
    }

    private ListPlugins openPicker(Activity a) {
        a.findViewById(R.id.tab_add_spinner).performClick();
        // Builds the picker from the real intent that the add button sent, so the picker sees the
        // same extras.
        return Robolectric.buildActivity(ListPlugins.class, started(a, ListPlugins.class).intent).setup().get();
    }

    private static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    private static void drag(ListView list, int from, int to) {
        // The list's own long-click listener starts the drag; a move to the target row's vertical
        // middle follows, then a release just above its bottom, and idle lets the list rebuild.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(from), from, list.getItemIdAtPosition(from));
        View target = list.getChildAt(to);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, (target.getTop() + target.getBottom()) / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, target.getBottom() - 1, 0));
        idle();
    }

    @Test
    public void addTabPicksPluginThenOpensItsSettings() {
        // Email is a paid plugin, so this test switches advanced mode on first; otherwise the
        // picker would lock it.
        BillingHelper.setAdvancedMode(ctx, true);
        ActivityController<OfficeWidgetConfigurationGoogle> c = open();
        OfficeWidgetConfigurationGoogle a = c.get();
        a.findViewById(R.id.tab_add_spinner).performClick();
        ShadowActivity.IntentForResult pick = started(a, ListPlugins.class);
        // Pausing the configuration screen mimics it going behind the picker; it resumes once both
        // results are back.
        c.pause();
        ListPlugins lp = Robolectric.buildActivity(ListPlugins.class, pick.intent).setup().get();
        pickerRow(lp, "email").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(lp).getResultCode());
        // The picker answers with the chosen prefix plus "#0", the same form the stored tabs use.
        assertEquals("email#0", shadowOf(lp).getResultIntent().getStringExtra("tab_plugin_prefix_available"));

        // Feeding the picker's result back makes the configuration screen open the email plugin's
        // settings, and started fails if it does not.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(lp).getResultIntent());
        started(a, ConfigActivityEMail.class);
        c.resume();
        a.findViewById(R.id.save_button).performClick();
        // The new tab goes after the five default tabs.
        assertEquals(Arrays.asList("clock#0", "callsInt#0", "smsInt#0", "calendar#0", "contacts#0", "email#0"), tabs(a));
        redraw();
        // Index 5 is the sixth tab on the redrawn widget, which is the email tab just added.
        assertTrue(HomeScreen.tabs(id(a)).get(5).startsWith("email"));
    }

    @Test
    public void pickerLocksPaidPluginsAndRefusesTakenOnes() {
        OfficeWidgetConfigurationGoogle a = open().get();
        ListPlugins lp = openPicker(a);
        TextView state = pickerRow(lp, "email").findViewById(R.id.spinner_value);
        // With advanced mode off, email shows the unlock text and a click repeats it in a dialog.
        // callsInt, already a tab, is refused with its own message, and neither click closes the
        // picker.
        assertEquals(ctx.getString(R.string.buy_extra_pack_to_unlock_this_plugin), state.getText().toString());
        pickerRow(lp, "email").performClick();
        assertEquals(ctx.getString(R.string.buy_extra_pack_to_unlock_this_plugin), dialogText());
        pickerRow(lp, "callsInt").performClick();
        assertEquals(ctx.getString(R.string.plugin_is_already_selected), dialogText());
        assertFalse(lp.isFinishing());
    }

    @Test
    public void pickerForTabZeroShowsRowsAndAnswersCancelled() {
        // The picker is opened directly, without a configuration screen, and given only the widget
        // id.
        Intent open = new Intent(ctx, ListPlugins.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, HomeScreen.addWidget(OfficeWidgetProvider.class));
        ListPlugins lp = Robolectric.buildActivity(ListPlugins.class, open).setup().get();
        TextView calls = pickerRow(lp, "callsInt").findViewById(R.id.spinner_value);
        assertEquals(ctx.getString(R.string.plugin_is_not_supported_now), calls.getText().toString());
        // The picker has already set RESULT_CANCELED before any choice, so backing out of it adds
        // nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lp).getResultCode());
    }

    @Test
    public void deleteAndDragReorderTabs() {
        OfficeWidgetConfigurationGoogle a = open().get();
        SharedPreferences calls = ctx.getSharedPreferences("CallIntPlugin", 0);
        // The calls plugin keeps this preference per widget id, and deleting its tab has to remove
        // it.
        String interval = "OWP-Phone-Interval-" + id(a);
        assertTrue(calls.contains(interval));
        ListView list = a.findViewById(R.id.configuration_plugins);
        // Row 1 is callsInt in the default order clock, callsInt, smsInt, calendar, contacts, and
        // its tab_button deletes that tab.
        list.getChildAt(1).findViewById(R.id.tab_button).performClick();
        idle();
        assertEquals(4, list.getChildCount());
        // Moves clock from first to last, so clock, smsInt, calendar, contacts becomes smsInt,
        // calendar, contacts, clock.
        drag(list, 0, 3);
        a.findViewById(R.id.save_button).performClick();
        assertEquals(Arrays.asList("smsInt#0", "calendar#0", "contacts#0", "clock#0"), tabs(a));
        redraw();
        // After the redraw, the fourth tab on the widget is the clock, and with no badge its text
        // is exactly clock_label.
        assertEquals(ctx.getString(R.string.clock_label), HomeScreen.tabs(id(a)).get(3));
        assertFalse(calls.contains(interval));
    }

    @Test
    public void lastTabCannotBeDeleted() {
        OfficeWidgetConfigurationGoogle a = open().get();
        ListView list = a.findViewById(R.id.configuration_plugins);
        // Five deletes on a list of five tabs: four succeed, the fifth is refused with a dialog,
        // and one row remains.
        for (int n = 0; n < 5; n++) {
            list.getChildAt(0).findViewById(R.id.tab_button).performClick();
            idle();
        }
        assertEquals(1, list.getChildCount());
        assertEquals(ctx.getString(R.string.you_cannot_disable_last_tab), dialogText());
    }

    @Test
    public void rowShowsStateAndOpensPluginSettings() {
        OfficeWidgetConfigurationGoogle a = open().get();
        ListView list = a.findViewById(R.id.configuration_plugins);
        TextView state = list.getChildAt(1).findViewById(R.id.tab_spinner_value_state);
        assertTrue(state.getText().toString().contains("15"));
        // Opens the calls plugin's settings for the same widget. A RESULT_OK from them makes the
        // configuration screen finish and start again with the same id, so the screen reloads.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        ShadowActivity.IntentForResult settings = started(a, ConfigActivityCalls.class);
        assertEquals(id(a), settings.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, new Intent());
        assertTrue(a.isFinishing());
        assertEquals(id(a), id(started(a, OfficeWidgetConfigurationGoogle.class).intent));
    }

    @Test
    public void themeChoiceIsSavedAndPaidThemesAreLocked() {
        OfficeWidgetConfigurationGoogle a = open().get();
        GridView gv = a.findViewById(R.id.gv_themes);
        int paid = Theme.TRANSPARENT.ordinal(), free = Theme.WHITE.ordinal();
        // A locked theme is drawn disabled yet still answers a click with the buy dialog, and the
        // stored theme stays BLACK.
        assertFalse(gv.getAdapter().getView(paid, null, gv).isEnabled());
        gv.performItemClick(null, paid, gv.getItemIdAtPosition(paid));
        assertNotNull(ShadowAlertDialog.getLatestDialog().findViewById(R.id.buy_button_inapp));
        assertEquals(Theme.BLACK.getId(), State.getState(ctx, id(a)).theme);

        // A free theme is saved at once, without Save, and the last broadcast sent is GET_COUNTERS
        // aimed at the provider; run then redraws the widget with square_main.
        gv.performItemClick(null, free, gv.getItemIdAtPosition(free));
        assertEquals(Theme.WHITE.getId(), State.getState(ctx, id(a)).theme);
        Intent sent = shadowOf(ctx).getBroadcastIntents().get(shadowOf(ctx).getBroadcastIntents().size() - 1);
        assertEquals("com.organizer.GET_COUNTERS", sent.getAction());
        assertEquals(OfficeWidgetProvider.class.getName(), sent.getComponent().getClassName());
        HomeScreen.run();
        assertEquals(R.drawable.square_main, widgetBackground(a));
    }

    @Test
    public void optionsAreStoredAndTipShowsOnRequest() {
        ActivityController<OfficeWidgetConfigurationGoogle> c = open();
        OfficeWidgetConfigurationGoogle a = c.get();
        ((Spinner) a.findViewById(R.id.buttons_spinner)).setSelection(2);
        ((Spinner) a.findViewById(R.id.text_size_spinner)).setSelection(1);
        ((Spinner) a.findViewById(R.id.multiline_spinner)).setSelection(0);
        ((CheckBox) a.findViewById(R.id.cb_enable_statistics)).setChecked(false);
        // Spinner selection callbacks are posted rather than called directly, so they need the
        // looper to run.
        idle();
        // The tip appears as a ShowcaseView over the screen, which hasShowcase finds later by a
        // depth-first walk of the views.
        a.findViewById(R.id.showTipBtn).performClick();
        a.findViewById(R.id.save_button).performClick();
        State s = State.getState(ctx, id(a));
        // The stored values equal the spinner positions chosen above, and unchecking statistics
        // stores allow_statistics as false.
        assertEquals(2, s.getButtonsPosition().getId());
        assertEquals(1, s.getText_size());
        assertEquals(0, s.multiline);
        assertFalse(prefs.getBoolean("allow_statistics", true));
        assertTrue(hasShowcase(a.getWindow().getDecorView()));

        ((Spinner) a.findViewById(R.id.lang_spinner)).setSelection(3);
        // Choosing language position 3 stores 3 under LANGUAGE and restarts the screen: the old
        // one finishes and a new one is started, and building that one applies the fr locale.
        idle();
        assertEquals(3, prefs.getInt("LANGUAGE", 0));
        assertTrue(a.isFinishing());
        Robolectric.buildActivity(OfficeWidgetConfigurationGoogle.class, started(a, OfficeWidgetConfigurationGoogle.class).intent).setup();
        assertEquals("fr", ctx.getResources().getConfiguration().locale.getLanguage());
    }

    private static boolean hasShowcase(View v) {
        if (v instanceof ShowcaseView) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasShowcase(((ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }

    @Test
    public void permissionsOfTheTabsAreAskedFor() {
        OfficeWidgetConfigurationGoogle a = open().get();
        // Opening the screen starts PermissionsActivity for a result. That activity asks for the
        // permissions listed below, and closing it answers RESULT_OK.
        ShadowActivity.IntentForResult ask = started(a, PermissionsActivity.class);
        PermissionsActivity p = Robolectric.buildActivity(PermissionsActivity.class, ask.intent).setup().get();
        List<String> asked = Arrays.asList(shadowOf(p).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION)));
        p.findViewById(R.id.bt_permissions_close).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
    }

    @Test
    public void x1KeepsThreeTabsAndHighlightsTheThemeItSaves() {
        // Seeds the last theme used for 4x1 widgets, so the new screen should start with WHITE
        // highlighted and save it.
        prefs.edit().putInt("THEME-LAST-X1", Theme.WHITE.getId()).commit();
        ActivityController<OfficeWidgetConfiguration_x1> c = open(OfficeWidgetConfiguration_x1.class, OfficeWidgetProvider_4x1.class);
        OfficeWidgetConfiguration_x1 a = c.get();
        // The 4x1 widget starts with three tabs, and adding a fourth is refused with the limit
        // message formatted with 3.
        assertEquals(Arrays.asList("callsInt#0", "smsInt#0", "calendar#0"), tabs(a));
        a.findViewById(R.id.tab_add_spinner).performClick();
        assertEquals(String.format(ctx.getString(R.string.you_cannot_add_more_than_n_tabs_in_this_widget), 3), dialogText());

        GridView gv = a.findViewById(R.id.gv_themes);
        int white = -1;
        // Searches by item id because a theme's grid position need not equal its id; if the id is
        // absent, white stays -1 and getView fails.
        for (int i = 0; i < gv.getCount(); i++) if (gv.getItemIdAtPosition(i) == Theme.WHITE.getId()) white = i;
        // The saved theme's cell is drawn with the pressed selector background.
        assertEquals(R.drawable.list_selector_background_pressed,
                shadowOf(gv.getAdapter().getView(white, null, gv).getBackground()).getCreatedFromResId());
        a.findViewById(R.id.save_button).performClick();
        c.pause();
        assertEquals(Theme.WHITE.getId(), State.getState(ctx, id(a)).theme);
        redraw();
        assertEquals(R.drawable.square_main, widgetBackground(a));
    }

    @Test
    public void x1WithoutTelephonyOffersNoCallsOrSms() {
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        OfficeWidgetConfiguration_x1 a = open(OfficeWidgetConfiguration_x1.class, OfficeWidgetProvider_4x1.class).get();
        ListView list = a.findViewById(R.id.configuration_plugins);
        // Deleting row 0, the calls tab, frees a slot, so the add button opens the picker instead
        // of showing the three-tab message.
        list.getChildAt(0).findViewById(R.id.tab_button).performClick();
        idle();
        ListPlugins lp = openPicker(a);
        TextView calls = pickerRow(lp, "callsInt").findViewById(R.id.spinner_value);
        // Without telephony, the calls row reads as unsupported even though it is no longer taken,
        // while the calendar row carries no status text.
        assertEquals(ctx.getString(R.string.plugin_is_not_supported_now), calls.getText().toString());
        TextView calendar = pickerRow(lp, "calendar").findViewById(R.id.spinner_value);
        assertEquals("", calendar.getText().toString());
    }
}
