/*
 * Checks the call-log tab against rows that LocalProvider serves under the call_log authority. It
 * covers how each call is labelled and iconed, the missed-call counter, the tap that resets that
 * counter, a filtered log mode, and the settings screen that changes the update interval and what
 * a tap does. setUp grants the call permissions before asking Utils for the callsInt worker of
 * widget 7, and every test drives that same worker.
 */
package com.gardatia.local;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.gardatia.R;
import com.gardatia.WidgetData;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.plugins.callsInt.ConfigActivityCalls;
import com.gardatia.plugins.callsInt.SOWCallsPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * The column list is left open so each test closes it, either with ")" alone or after
     * appending an extra column such as logtype.
     */
    static final String CALLS = "calls(_id INTEGER PRIMARY KEY, name TEXT, date INTEGER, duration INTEGER, number TEXT, type INTEGER";
    final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Call dates are offsets back from now in milliseconds; h is one hour, so now - 5 * h / 2 is
     * two and a half hours ago.
     */
    final long now = System.currentTimeMillis(), h = 3600000;
    PluginWorker calls;

    @Before
    public void setUp() {
        shadowOf(ctx).grantPermissions(CALL_PHONE, READ_CALL_LOG);
        calls = Utils.getPluginWorker(ctx, 7, "callsInt", 0);
    }

    /**
     * Joins each row as label|icon; in list order, so one comparison checks order, labels and
     * icons together.
     */
    static String text(List<? extends WidgetData> rows) {
        StringBuilder s = new StringBuilder();
        for (WidgetData r : rows) s.append(r.res_str).append('|').append(r.iconResourceName).append(';');
        return s.toString();
    }

    @Test
    public void tabListsCallsCountsMissedAndTapResets() throws Exception {
        LocalProvider.setUp(new String[]{CALLS + ")"}, "call_log");
        LocalProvider.row("calls", "name", "Ann", "date", now - h, "duration", 125, "number", "111", "type", 1);
        LocalProvider.row("calls", "date", now - 2 * h, "duration", 0, "number", "-1", "type", 3);
        LocalProvider.row("calls", "date", now - 5 * h / 2, "duration", 5430, "number", "222", "type", 2);
        LocalProvider.row("calls", "date", now - 3 * h, "duration", 0, "number", "222", "type", 3);
        LocalProvider.row("calls", "date", now - 9 * h, "duration", 0, "number", "333", "type", 3);
        String min = ctx.getString(R.string.minuts_prefix), hour = ctx.getString(R.string.hour_label);
        // Rows come newest first and durations are in seconds: 125 s shows as 2 minutes and 5430 s
        // (1 h 30 min 30 s) as 1.30 hours. Missed calls show no duration, number -1 reads Unknown
        // number, and the named call shows its name instead of the number.
        assertEquals("Ann 2 " + min + "|in_call;Unknown number|miss_call;222 1.30 " + hour + "|out_call;222|miss_call;333|miss_call;",
                text(calls.getData(ctx, 7)));
        assertEquals(1, calls.getNotify(ctx, 7));

        PendingIntent tap = calls.getOnClickActionIntent(ctx, 7);
        assertTrue(shadowOf(tap).isBroadcast());
        assertEquals(7, shadowOf(tap).getRequestCode());
        Intent sent = shadowOf(tap).getSavedIntent();
        // The widget id travels both as the request code and as the last path segment of the reset
        // URI.
        assertEquals("small_office_widget://calls_reset/7", sent.getDataString());
        // The manifest routes it to SOWCallsPlugin (Robolectric's own delivery ignores <data>).
        assertEquals(SOWCallsPlugin.class.getName(), ctx.getPackageManager().queryBroadcastReceivers(sent, 0).get(0).activityInfo.name);
        // Handling the tap zeroes the counter, stores a reset time no earlier than the test's
        // start, broadcasts a counter refresh and opens the system call log.
        new SOWCallsPlugin().onReceive(ctx, sent);
        assertEquals(0, calls.getNotify(ctx, 7));
        assertTrue(ctx.getSharedPreferences("CallIntPlugin", 0).getLong("ResetPhoneCNTLong-7", 0) >= now);
        assertTrue(shadowOf(ctx).getBroadcastIntents().stream().anyMatch(i -> "com.organizer.GET_COUNTERS".equals(i.getAction())));
        Intent log = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " vnd.android.cursor.dir/calls", log.getAction() + " " + log.getType());
    }

    @Test
    public void samsungLogKeepsOnlyItsPhoneCalls() {
        // Switches getData to the logtype path, which is why this table gains a logtype column; of
        // the two otherwise identical missed calls, only the one with logtype 100 is kept.
        ReflectionHelpers.setStaticField(SOWCallsPlugin.class, "samsung_super_log", true);
        LocalProvider.setUp(new String[]{CALLS + ", logtype INTEGER)"}, "call_log");
        LocalProvider.row("calls", "date", now - h, "duration", 0, "number", "111", "type", 3, "logtype", 100);
        LocalProvider.row("calls", "date", now - h, "duration", 0, "number", "222", "type", 3, "logtype", 200);
        assertEquals("111|miss_call;", text(calls.getData(ctx, 7)));
        assertEquals(1, calls.getNotify(ctx, 7));
    }

    @Test
    public void settingsChangeIntervalAndResetOnClick() {
        String update = ctx.getString(R.string.update);
        // Defaults for a fresh widget: updates every 15 seconds, and a tap resets the counter.
        assertEquals(update + " 15 " + ctx.getString(R.string.seconds_prefix) + ", " + ctx.getString(R.string.reset_on_click),
                calls.getStateString(ctx, 7));
        Activity a = Robolectric.buildActivity(ConfigActivityCalls.class, calls.getConfigActivity(ctx, 7, 0)).setup().get();
        ((Spinner) a.findViewById(R.id.interval_spinner)).setSelection(3);
        // Runs the spinner's posted selection callback so position 3 is recorded before saving.
        shadowOf(getMainLooper()).idle();
        ((CheckBox) a.findViewById(R.id.reset_phone_informer)).setChecked(false);
        a.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Position 3 maps to 5 minutes, and with the checkbox cleared the reset clause drops out
        // of the summary.
        assertEquals(update + " 5 " + ctx.getString(R.string.minuts_prefix), calls.getStateString(ctx, 7));
        PendingIntent tap = calls.getOnClickActionIntent(ctx, 7);
        // Without reset-on-click, the tap starts an activity for the call button action instead of
        // broadcasting to the plugin.
        assertTrue(shadowOf(tap).isActivityIntent());
        assertEquals("android.intent.action.CALL_BUTTON", shadowOf(tap).getSavedIntent().getAction());
    }
}
