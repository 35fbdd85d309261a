/*
 * Tests the Google Tasks plugin under Robolectric against a TasksServer, reached through the
 * "tasks.root.url" property and seeded in setUp with lists L1 "Work" and L2 "Home". Settings live
 * in the one "GoogleTasksPlugin" prefs file; keys for one widget carry the widget id, and keys for
 * one list also carry the list id. Each test adds tasks built by task and starts a load through a
 * widget redraw, forceGetData or the config activity. It then waits on the plugin singleton's
 * mTasksLoadTask before reading rows, which rows flattens to text plus icon name.
 */
package com.gardatia.gmailtasks;

import static com.gardatia.gmailtasks.Google.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardatia.HomeScreen;
import com.gardatia.R;
import com.gardatia.WidgetData;
import com.gardatia.billing.BillingHelper;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.plugins.google_tasks.ConfigActivityGoogleTasks;
import com.gardatia.plugins.google_tasks.DefaultDateFormat;
import com.gardatia.plugins.google_tasks.SOWGoogleTasksPlugin;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stubs.google.TasksServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleTasksTest {
    final Application ctx = HomeScreen.app();
    /**
     * Unlike Gmail, one prefs file holds the settings of all widgets.
     */
    final SharedPreferences prefs = ctx.getSharedPreferences("GoogleTasksPlugin", 0);
    /**
     * now is read once per test instance, and due dates are offset from it by whole days of
     * milliseconds.
     */
    final long now = System.currentTimeMillis(), day = 86400000L;
    TasksServer server;

    @Before
    public void setUp() throws Exception {
        // Grants the token for the first of the plugin's SCOPES, the scope its load asks for.
        Google.device(SOWGoogleTasksPlugin.SCOPES[0], "tok");
        server = new TasksServer("tok");
        System.setProperty("tasks.root.url", server.rootUrl());
        server.addList("L1", "Work");
        server.addList("L2", "Home");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A null due leaves the date unset, and parent holds another task's id, which makes this task
     * a subtask.
     */
    static Task task(String id, String title, Long due, String parent, String status) {
        return new Task().setId(id).setTitle(title).setDue(due == null ? null : new DateTime(due)).setParent(parent).setStatus(status);
    }

    static List<String> rows(List<WidgetDataMulti> data) {
        List<String> rows = new ArrayList<>();
        // The icon name is appended only when set, so error rows come out as bare text.
        for (WidgetData d : data) rows.add(d.res_str + (d.iconResourceName == null ? "" : " " + d.iconResourceName));
        return rows;
    }

    /**
     * Reads the plugin's private load task by reflection, so a load must already have been
     * started. Waiting on it, then idling the looper, lets the results posted to the main thread
     * land.
     */
    static void awaitLoad() throws Exception {
        ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(SOWGoogleTasksPlugin.getInstance(), "mTasksLoadTask")).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabListsPendingTasksWithParentsCountsOverdueAndOpensTheList() throws Exception {
        // Trip is overdue by a day, Pack is Trip's subtask due in two days, and Done is completed.
        // Paint in L2 has no due date, and Secret sits in list L3.
        server.addTask("L1", task("t1", "Trip", now - day, null, "needsAction"));
        server.addTask("L1", task("t2", "Pack", now + 2 * day, "t1", "needsAction"));
        server.addTask("L1", task("t3", "Done", now - day, null, "completed"));
        server.addTask("L2", task("t4", "Paint", null, null, "needsAction"));
        server.addList("L3", "Hidden");
        server.addTask("L3", task("t5", "Secret", null, null, "needsAction"));
        int id = Google.widgetWithTab("google_tasks#0");
        // ShowData-<id>-L3 set to false hides list L3 for this widget only.
        prefs.edit().putString("OWP-GoogleTasks-UserName", ME).putInt("OWP-GoogleTasks-Interval-" + id, 300)
                .putBoolean("OWP-GoogleTasks-ShowData-" + id + "-L3", false).commit();
        Google.redraw();
        // Same pattern as Gmail: the first redraw starts the load, and the second draws it once
        // unlocked.
        awaitLoad();
        Google.redraw();
        assertTrue(HomeScreen.texts(HomeScreen.widgetView(id)).contains(ctx.getString(R.string.buy_extra_pack_to_unlock_this_plugin)));

        BillingHelper.setAdvancedMode(ctx, true);
        Google.redraw();
        PluginWorker tasks = Utils.getPluginWorker(ctx, id, "google_tasks", 0);
        List<WidgetDataMulti> data = tasks.getDataMultiline(ctx, id);
        // The completed task and hidden list L3 are absent. The subtask shows its parent's title
        // first, "Trip / Pack", and only the overdue Trip row carries the active icon.
        assertEquals(Arrays.asList("Paint mark_listdata", "Trip / Pack mark_listdata", "Trip mark_listdata_active"), rows(data));
        // Only Trip is pending and past its due date, so the count is 1.
        assertEquals(1, tasks.getNotify(ctx, id));
        // Row 1 is Pack from list L1, and tapping it opens that list by its id.
        assertEquals("https://mail.google.com/tasks/android?listid=L1", data.get(1).onClickIntent.getData());
        // Tapping the widget itself opens the web version URL.
        assertEquals(SOWGoogleTasksPlugin.TASKS_WEB_VERSION_URL,
                shadowOf(tasks.getOnClickActionIntent(ctx, id)).getSavedIntent().getDataString());
    }

    @Test
    public void tabListsPendingTasksPastTheFirstPage() throws Exception {
        // Twenty completed tasks come before the single pending one, so Late shows only if the
        // load reads past the first page the server returns.
        for (int i = 0; i < 20; i++) server.addTask("L1", task("d" + i, "Done " + i, null, null, "completed"));
        server.addTask("L1", task("t1", "Late", null, null, "needsAction"));
        prefs.edit().putString("OWP-GoogleTasks-UserName", ME).commit();
        PluginWorker tasks = Utils.getPluginWorker(ctx, 6, "google_tasks", 0);
        tasks.forceGetData(ctx, 6);
        awaitLoad();
        assertEquals(Arrays.asList("Late mark_listdata"), rows(tasks.getDataMultiline(ctx, 6)));
    }

    @Test
    public void clickIntentOfAnEarlierDrawStaysUsable() {
        PluginWorker tasks = Utils.getPluginWorker(ctx, 6, "google_tasks", 0);
        android.app.PendingIntent first = tasks.getOnClickActionIntent(ctx, 6);
        // Requesting the click action again must leave the first PendingIntent usable, since an
        // earlier draw may still hold it.
        tasks.getOnClickActionIntent(ctx, 6);
        assertFalse(shadowOf(first).isCanceled());
    }

    @Test
    public void defaultDateFormatFollowsTheDeviceOrder() {
        // Under the test locale the default date format is month first.
        assertEquals("MM-dd-yyyy", DefaultDateFormat.get_default_date_format(ctx));
    }

    @Test
    public void settingsSignInChooseListsIntervalAndAppThenSignOut() throws Exception {
        // An app with only a launcher filter is still offered as a tasks app.
        Google.installApp("com.example.tasks", "My Tasks", null, null);
        PluginWorker tasks = Utils.getPluginWorker(ctx, 6, "google_tasks", 0);
        Activity a = Robolectric.buildActivity(ConfigActivityGoogleTasks.class, tasks.getConfigActivity(ctx, 6, 0)).setup().get();
        Spinner app = a.findViewById(R.id.gtasks_app_spinner);
        // Two entries once My Tasks is installed; position 1 is this app, as the package stored
        // after saving shows.
        assertEquals(2, app.getCount());
        Google.signIn(a, R.id.bt_gtasks_login_logout, 2);
        final ViewGroup lists = a.findViewById(R.id.checkbox_list);
        // The lists arrive in the background, so this polls until both server lists have a
        // checkbox row.
        Google.await(() -> lists.getChildCount() == 2);
        assertEquals("Logged in as " + ME, ((TextView) a.findViewById(R.id.tv_gtasks_username)).getText().toString());
        assertEquals("Home", ((TextView) lists.getChildAt(1).findViewById(R.id.item_text)).getText().toString());
        ((CheckBox) lists.getChildAt(1).findViewById(R.id.item_checkbox)).setChecked(false);
        // Unchecking writes the per-widget, per-list key at once, before Save is pressed.
        assertEquals(false, prefs.getBoolean("OWP-GoogleTasks-ShowData-6-L2", true));

        ((Spinner) a.findViewById(R.id.interval_spinner)).setSelection(4);
        app.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Interval position 4 is shown as 10 minutes.
        String min = ctx.getString(R.string.update) + " 10 " + ctx.getString(R.string.minuts_prefix);
        assertEquals(ME + ", " + min, tasks.getStateString(ctx, 6));
        // The package key is read with exactly the casing shown, "GoogleTAsks".
        assertEquals("com.example.tasks", prefs.getString("OWP-GoogleTAsks-Package-6", ""));

        Activity b = Robolectric.buildActivity(ConfigActivityGoogleTasks.class, tasks.getConfigActivity(ctx, 6, 0)).setup().get();
        // A reopened activity restores the saved app choice.
        assertEquals(1, ((Spinner) b.findViewById(R.id.gtasks_app_spinner)).getSelectedItemPosition());
        b.findViewById(R.id.bt_gtasks_login_logout).performClick();
        assertEquals(ctx.getString(R.string.not_logged) + ", " + min, tasks.getStateString(ctx, 6));
        // Once signed out, the widget data is the single session-expired row.
        assertEquals(Arrays.asList(ctx.getString(R.string.error_session_expired)), rows(tasks.getDataMultiline(ctx, 6)));
    }

    @Test
    public void accountGoneGivesAuthRowAndMissingConsentOpensAuthorization() throws Exception {
        PluginWorker tasks = Utils.getPluginWorker(ctx, 6, "google_tasks", 0);
        // The name is not an account on the device, so no token can be found for it.
        prefs.edit().putString("OWP-GoogleTasks-UserName", "gone@example.com").commit();
        tasks.forceGetData(ctx, 6);
        awaitLoad();
        // The failed load removes the stored user name.
        assertNull(prefs.getString("OWP-GoogleTasks-UserName", null));
        assertEquals(Arrays.asList(ctx.getString(R.string.error_gmail_authentication_failed_message)),
                rows(tasks.getDataMultiline(ctx, 6)));

        prefs.edit().putString("OWP-GoogleTasks-UserName", ME).commit();
        // A signed-in account with its token invalidated needs consent. Opening settings then
        // starts GRANT with request code 1.
        AccountManager.get(ctx).invalidateAuthToken("com.google", "tok");
        tasks.forceGetData(ctx, 6);
        awaitLoad();
        Activity a = Robolectric.buildActivity(ConfigActivityGoogleTasks.class, tasks.getConfigActivity(ctx, 6, 0)).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        assertEquals("com.google.android.gms.auth.GRANT", consent.intent.getAction());
    }
}
