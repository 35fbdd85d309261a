/*
 * Tests the SMS tab: inbox rows and unread marking, refresh after an inbox change or an incoming
 * SMS broadcast, the settings that choose the SMS app and interval, and the default date pattern.
 * setUp clears the plugin's static state and serves an inbox and a phones table through
 * LocalProvider under the sms and contacts authorities. It also registers a default SMS app with a
 * launcher activity before fetching the smsInt worker for widget 7.
 */
package com.gardatia.local;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.RECEIVE_SMS;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.Spinner;

import com.gardatia.R;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.plugins.smsInt.ConfigActivitySms;
import com.gardatia.plugins.smsInt.DefaultDateFormat;
import com.gardatia.plugins.smsInt.SMSObserverService;
import com.gardatia.plugins.smsInt.SOWSmsPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    final Application ctx = RuntimeEnvironment.getApplication();
    final long now = System.currentTimeMillis();
    PluginWorker sms;

    @Before
    public void setUp() {
        shadowOf(ctx).grantPermissions(READ_SMS, RECEIVE_SMS, READ_CONTACTS);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Statics outlive a single test, so the plugin instance and reader slot 0 are cleared, and
        // each test starts without what the previous one left.
        ReflectionHelpers.setStaticField(SOWSmsPlugin.class, "instance", null);
        SOWSmsPlugin.readers[0] = null;
        LocalProvider.setUp(new String[]{
                "inbox(_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person TEXT, date INTEGER, body TEXT, read INTEGER)",
                "phones(_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, has_phone_number INTEGER)"}, "sms", "com.android.contacts");
        // One unread message from a number that matches a phones row, and one read message from an
        // unknown number.
        LocalProvider.row("inbox", "thread_id", 4, "address", "+111", "date", now - 1000, "body", "Hi", "read", 0);
        LocalProvider.row("inbox", "thread_id", 5, "address", "+222", "date", now - 2000, "body", "Yo", "read", 1);
        LocalProvider.row("phones", "display_name", "Ann", "data1", "+111", "has_phone_number", 1);
        // The default SMS package also needs a launcher activity, because a tap opens that app's
        // launcher entry.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.sms");
        launcher("com.sms");
        sms = Utils.getPluginWorker(ctx, 7, "smsInt", 0);
    }

    /**
     * Registers pkg.Main for MAIN/LAUNCHER so it resolves as the package's launch activity.
     */
    ComponentName launcher(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(main, f);
        return main;
    }

    static String text(List<WidgetDataMulti> rows) {
        StringBuilder s = new StringBuilder();
        for (WidgetDataMulti r : rows) s.append(String.join(" ", r.multiline_res_str)).append('|').append(r.iconResourceName).append(';');
        return s.toString();
    }

    @Test
    public void tabListsInboxMarksUnreadAndOpensSmsApp() throws Exception {
        List<WidgetDataMulti> rows = sms.forceGetDataMultiline(ctx, 7);
        // Rows come newest first. The matched number shows as the contact name followed by a
        // colon, the unread row gets the active marker, and the unread count is 1.
        assertEquals("Ann: Hi|mark_listdata_active;+222 Yo|mark_listdata;", text(rows));
        assertEquals(1, sms.getNotify(ctx, 7));
        assertEquals("com.sms.Main", rows.get(0).onClickIntent.getComponentName().getClassName());
        // The single-line data shows the same first row as the multiline list.
        assertEquals("Ann: Hi", sms.getData(ctx, 7).get(0).res_str);
        PendingIntent tap = sms.getOnClickActionIntent(ctx, 7);
        assertEquals("com.sms.Main", shadowOf(tap).getSavedIntent().getComponent().getClassName());
        assertEquals(7, shadowOf(tap).getRequestCode());
    }

    @Test
    public void newSmsRefreshesListAndWidget() {
        // Reads once before the new row exists, so the later reads must pick up the change
        // announced on the inbox URI.
        sms.getNotify(ctx, 7);
        shadowOf(getMainLooper()).idle();
        LocalProvider.row("inbox", "thread_id", 6, "address", "+333", "date", now, "body", "New", "read", 0);
        ctx.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        // The new message comes first and raises the unread count to 2.
        assertEquals("+333 New", String.join(" ", sms.getDataMultiline(ctx, 7).get(0).multiline_res_str));
        assertEquals(2, sms.getNotify(ctx, 7));

        ServiceController<SMSObserverService> service = Robolectric.buildService(SMSObserverService.class).create().startCommand(0, 1);
        // Cleared so that only broadcasts caused by SMS_RECEIVED are checked.
        shadowOf(ctx).clearBroadcastIntents();
        ctx.sendBroadcast(new Intent(SMS_RECEIVED));
        shadowOf(getMainLooper()).idle();
        // The running service reacts to an incoming SMS by broadcasting a counter refresh.
        assertTrue(shadowOf(ctx).getBroadcastIntents().stream().anyMatch(i -> "com.organizer.GET_COUNTERS".equals(i.getAction())));
        service.destroy();
        // Destroying the service unregisters its SMS receiver.
        assertTrue(shadowOf(ctx).getReceiversForIntent(new Intent(SMS_RECEIVED)).isEmpty());
    }

    @Test
    public void settingsPickSmsAppAndInterval() {
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        for (String pkg : new String[]{"com.a", "com.b"}) {
            // Two apps can send to sms: URIs, but only com.b also has a launcher activity.
            ComponentName send = new ComponentName(pkg, pkg + ".Send");
            pm.addActivityIfNotPresent(send);
            IntentFilter f = new IntentFilter(Intent.ACTION_SENDTO);
            f.addDataScheme("sms");
            pm.addIntentFilterForActivity(send, f);
        }
        launcher("com.b");
        Activity a = Robolectric.buildActivity(ConfigActivitySms.class, sms.getConfigActivity(ctx, 7, 0)).setup().get();
        ((Spinner) a.findViewById(R.id.sms_app_spinner)).setSelection(2);
        ((Spinner) a.findViewById(R.id.interval_spinner)).setSelection(3);
        // Lets the spinners' posted selection callbacks run before saving; position 2 is expected
        // to select com.b and position 3 a 300-second interval.
        shadowOf(getMainLooper()).idle();
        a.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("com.b.Send", ctx.getSharedPreferences("SmsIntPlugin", 0).getString("OWP-SMS-ACT-7", ""));
        assertEquals(300, ctx.getSharedPreferences("SmsIntPlugin", 0).getInt("OWP-Sms-Interval-7", 0));
        // The tap opens the chosen app's launcher activity, not the Send activity stored in
        // preferences.
        assertEquals("com.b.Main", shadowOf(sms.getOnClickActionIntent(ctx, 7)).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void defaultDateFormatFollowsLocaleOrder() {
        // Under the default US English locale, the pattern puts the month before the day.
        assertEquals("MM-dd-yyyy", DefaultDateFormat.get_default_date_format(ctx));
    }
}
