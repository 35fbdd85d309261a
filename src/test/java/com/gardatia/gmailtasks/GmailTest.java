/*
 * Tests the Gmail plugin under Robolectric against a GmailServer, whose root URL reaches the
 * plugin through the "gmail.root.url" system property. Each test adds messages to the server and
 * then starts a read in one of three ways: a home-screen widget redraw, the config activity, or
 * forceGetData. It waits for the plugin's first background reader to finish before reading rows
 * back. setUp gives the device an account with the token "tok" for the read-only scope, and
 * installs a mail app that answers SENDTO mailto. The helpers mail and rows turn raw messages
 * going in, and widget rows coming out, into plain strings for the assertions.
 */
package com.gardatia.gmailtasks;

import static com.gardatia.gmailtasks.Google.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardatia.HomeScreen;
import com.gardatia.R;
import com.gardatia.billing.BillingHelper;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.plugins.gmail.ConfigActivityGMail;
import com.gardatia.plugins.gmail.SOWGMailPlugin;
import com.google.api.services.gmail.GmailScopes;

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

import stubs.google.GmailServer;

@RunWith(RobolectricTestRunner.class)
public class GmailTest {
    /**
     * One Application shared by every test; the widget code and the prefs files all live in it.
     */
    final Application ctx = HomeScreen.app();
    GmailServer server;

    @Before
    public void setUp() throws Exception {
        // The token granted here matches the one the server is built with two lines below; the
        // consent test breaks that match by invalidating "tok".
        Google.device(GmailScopes.GMAIL_READONLY, "tok");
        Google.installApp("com.google.android.gm", "Gmail", Intent.ACTION_SENDTO, "mailto");
        server = new GmailServer(ME, "tok");
        // The property is set but never cleared, so every test relies on setUp to point it at this
        // test's server again.
        System.setProperty("gmail.root.url", server.rootUrl());
    }

    @After
    public void tearDown() {
        // Only the server made in setUp is stopped here; a test that builds another server has to
        // stop that one itself.
        server.stop();
    }

    /**
     * Builds a message with CRLF line ends. A null subject drops the Subject header entirely,
     * which the carol message relies on. The hour goes into the Date header unpadded, so 9 gives
     * "9:00:00". All messages share one day, so their order depends on the hour alone.
     */
    static String mail(String from, String subject, int hour, String type, String body) {
        return "From: " + from + "\r\n" + (subject == null ? "" : "Subject: " + subject + "\r\n")
                + "Date: Mon, 1 Jan 2024 " + hour + ":00:00 +0000\r\nContent-Type: " + type + "\r\n\r\n" + body;
    }

    /**
     * An error row has no multiline text and yields res_str alone. A message row joins its two
     * lines with no separator and appends the icon name after a space, giving strings such as
     * "Bob: Lunch mark_listdata_active".
     */
    static List<String> rows(List<WidgetDataMulti> data) {
        List<String> rows = new ArrayList<>();
        for (WidgetDataMulti d : data)
            rows.add(d.multiline_res_str == null ? d.res_str : d.multiline_res_str[0] + d.multiline_res_str[1] + " " + d.iconResourceName);
        return rows;
    }

    /**
     * Blocks on the plugin's first reader slot, so a read must already have been started. It then
     * drains the main looper so results posted back to the main thread land before the asserts.
     */
    static void awaitReader() throws Exception {
        SOWGMailPlugin.readers[0].get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabListsNewestMessagesCountsUnreadAndOpensGmail() throws Exception {
        // m1 and m3 pass true and m2 passes false. Only m1 and m3 come back with the _active icon
        // and are counted by getNotify, so this flag marks a message unread.
        server.addMessage("m1", mail("Bob <bob@x.org>", "Lunch", 9, "text/plain", "see you"), true);
        // carol has no display name and no subject. Her row shows the bare address, and the HTML
        // part reduced to its text, "Hi there".
        server.addMessage("m2", mail("carol@x.org", null, 10, "multipart/alternative; boundary=b",
                "--b\r\nContent-Type: text/html\r\n\r\n<p>Hi <b>there</b></p>\r\n--b--\r\n"), false);
        server.addMessage("m3", mail("Dan <dan@x.org>", "Report", 11, "text/plain", "x"), true);
        int id = Google.widgetWithTab("gmail#0");
        // Binds the account to this widget's first gmail instance through the per-widget prefs
        // file "GMailPlugin-<id>".
        ctx.getSharedPreferences("GMailPlugin-" + id, 0).edit().putString("OWP-GMail-aEmail-0", ME).commit();
        // The first redraw starts the reader, awaitReader lets it finish, and the second redraw
        // draws its result. While still locked, that result is the buy-extra-pack text instead of
        // rows.
        Google.redraw();
        awaitReader();
        Google.redraw();
        assertTrue(HomeScreen.texts(HomeScreen.widgetView(id)).contains(ctx.getString(R.string.buy_extra_pack_to_unlock_this_plugin)));

        BillingHelper.setAdvancedMode(ctx, true);
        // The data is already fetched, so after unlocking a single redraw is enough.
        Google.redraw();
        PluginWorker gmail = Utils.getPluginWorker(ctx, id, "gmail", 0);
        // Rows run newest first, by hour 11, 10 then 9.
        assertEquals(Arrays.asList("Dan: Report mark_listdata_active", "carol@x.org: Hi there mark_listdata",
                "Bob: Lunch mark_listdata_active"), rows(gmail.getDataMultiline(ctx, id)));
        assertEquals(2, gmail.getNotify(ctx, id));
        // The click action is a PendingIntent; its saved intent targets the mail app installed in
        // setUp.
        Intent tap = shadowOf(gmail.getOnClickActionIntent(ctx, id)).getSavedIntent();
        assertEquals("com.google.android.gm", tap.getComponent().getPackageName());
    }

    @Test
    public void settingsSignInChooseIntervalAndMailAppThenSignOut() throws Exception {
        server.addMessage("m1", mail("Bob <bob@x.org>", "Lunch", 9, "text/plain", "see you"), false);
        PluginWorker gmail = Utils.getPluginWorker(ctx, 5, "gmail", 0);
        Activity a = Robolectric.buildActivity(ConfigActivityGMail.class, gmail.getConfigActivity(ctx, 5, 0)).setup().get();
        // Gmail's account picker must be started with request code 1000.
        Google.signIn(a, R.id.bt_gmail_login_logout, 1000);
        awaitReader();
        assertEquals("Logged in as " + ME, ((TextView) a.findViewById(R.id.tv_gmail_username)).getText().toString());
        // m1 was added with false, so its row has no _active suffix.
        assertEquals(Arrays.asList("Bob: Lunch mark_listdata"), rows(gmail.getDataMultiline(ctx, 5)));

        ((Spinner) a.findViewById(R.id.interval_spinner)).setSelection(2);
        ((Spinner) a.findViewById(R.id.mail_app_spinner)).setSelection(1);
        // Lets the spinners' selection callbacks run before Save reads them.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.save_button).performClick();
        awaitReader();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Interval position 2 is shown as 1 minute. min is reused after sign-out, which shows the
        // interval survives signing out.
        String min = ctx.getString(R.string.update) + " 1 " + ctx.getString(R.string.minuts_prefix);
        assertEquals(ME + ", " + min, gmail.getStateString(ctx, 5));
        // The chosen mail app is stored under "OWP-GMAIL-PKG-0", a key with different casing from
        // the account key.
        assertEquals("com.google.android.gm", ctx.getSharedPreferences("GMailPlugin-5", 0).getString("OWP-GMAIL-PKG-0", ""));

        // A fresh activity finds the saved sign-in, so the same button now signs out.
        Activity b = Robolectric.buildActivity(ConfigActivityGMail.class, gmail.getConfigActivity(ctx, 5, 0)).setup().get();
        b.findViewById(R.id.bt_gmail_login_logout).performClick();
        assertEquals(ctx.getString(R.string.not_logged) + ", " + min, gmail.getStateString(ctx, 5));
    }

    @Test
    public void refusedMailboxAndMissingConsentGiveErrorRowsAndConsentOpensAuthorization() throws Exception {
        GmailServer other = new GmailServer("bob@x.org", "tok");
        other.addMessage("m1", mail("Bob <bob@x.org>", "Lunch", 9, "text/plain", "x"), true);
        System.setProperty("gmail.root.url", other.rootUrl());
        PluginWorker gmail = Utils.getPluginWorker(ctx, 5, "gmail", 0);
        ctx.getSharedPreferences("GMailPlugin-5", 0).edit().putString("OWP-GMail-aEmail-0", ME).commit();
        gmail.forceGetData(ctx, 5);
        awaitReader();
        // Stopped here because tearDown stops only server.
        other.stop();
        String failed = ctx.getString(R.string.gmail_server_connect_failed_message);
        assertEquals(Arrays.asList(failed), rows(gmail.getDataMultiline(ctx, 5)));

        // Back on the matching server, but with the token invalidated, the read still yields the
        // same failed row.
        System.setProperty("gmail.root.url", server.rootUrl());
        AccountManager.get(ctx).invalidateAuthToken("com.google", "tok");
        gmail.forceGetData(ctx, 5);
        awaitReader();
        assertEquals(Arrays.asList(failed), rows(gmail.getDataMultiline(ctx, 5)));
        // Opening settings after that failure starts the GRANT consent activity at once, with
        // request code 1001.
        Activity a = Robolectric.buildActivity(ConfigActivityGMail.class, gmail.getConfigActivity(ctx, 5, 0)).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1001, consent.requestCode);
        assertEquals("com.google.android.gms.auth.GRANT", consent.intent.getAction());
    }
}
