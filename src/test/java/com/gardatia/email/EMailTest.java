/*
 * Runs the e-mail plugin end to end under Robolectric, against a local GreenMail server with IMAP
 * and POP3 and an EWS server for Exchange. Each test writes one account's settings into the
 * plugin's SharedPreferences, or saves them through the settings screen. It then starts a refresh
 * through the plugin worker, waits for the static reader task of that account slot, and compares
 * the rendered rows, badge counts or error rows. Settings files are keyed by widget id and keys by
 * account slot, so each test uses its own widget id. Advanced mode is switched off before every
 * test, so a test that needs the paid plugin switches it on itself.
 */
package com.gardatia.email;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.gardatia.HomeScreen;
import com.gardatia.OfficeWidgetProvider;
import com.gardatia.R;
import com.gardatia.State;
import com.gardatia.billing.BillingHelper;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.plugins.email.ConfigActivityEMail;
import com.gardatia.plugins.email.SOWEMailPlugin;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.Flags;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.ews.EwsServer;

@RunWith(RobolectricTestRunner.class)
public class EMailTest {
    /**
     * One hour in milliseconds. Message ages are multiples of it so a test can fall on either side
     * of the plugin's one-hour new-mail window: HOUR / 2 counts as new and 3 * HOUR does not.
     */
    private static final long HOUR = 3600000;
    /**
     * The Robolectric application whose SharedPreferences and package manager the plugin reads;
     * tests set up both through it.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Started in setUp and stopped in tearDown; the IMAPS test replaces it mid-test, so tearDown
     * stops whichever instance is current.
     */
    private GreenMail mail;
    /**
     * Login "bob" and password "secret" are what account() stores, so the happy paths authenticate
     * against this user.
     */
    private GreenMailUser bob;

    @Before
    public void setUp() {
        // Every test starts locked out of paid plugins; the lock assertions depend on this.
        BillingHelper.setAdvancedMode(ctx, false);
        // dynamicPort picks free ports instead of the fixed test ports, so tests read the real
        // port back through getImap() and getPop3() rather than hard-coding it.
        mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {ServerSetupTest.IMAP, ServerSetupTest.POP3}));
        mail.start();
        bob = mail.setUser("bob@example.com", "bob", "secret");
    }

    @After
    public void tearDown() {
        // Releases the dynamic ports, so the next test's server can bind its own.
        mail.stop();
    }

    /**
     * Builds a raw message with CRLF line ends and a Date header set age milliseconds before now.
     * The format uses the US locale so day and month names stay English whatever the JVM default
     * is, and age decides whether the plugin treats the mail as new.
     */
    private void deliver(String from, String subject, long age) {
        bob.deliver(GreenMailUtil.newMimeMessage("From: " + from + "\r\nTo: bob@example.com\r\nSubject: " + subject
                + "\r\nDate: " + new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(System.currentTimeMillis() - age))
                + "\r\n\r\nbody\r\n"));
    }

    /** The settings the settings screen stores for one account. */
    private void account(int id, int n, int protocol, String host, String port, String password) {
        // Writes the preferences the plugin reads for account slot n of widget id: the file name
        // carries the widget id and each key the slot suffix. The login is always "bob" and SSL is
        // always off, so tests that need SSL or certificate options overwrite those keys
        // afterwards. The keys mix '-' and '_' and must match exactly, and commit() stores them
        // synchronously before the refresh reads them.
        ctx.getSharedPreferences("EMailPlugin-" + id, 0).edit()
                .putString("OWP-EMail-aEmail-" + n, "bob").putString("OWP-EMail-aPassword-" + n, password)
                .putInt("OWP-EMail-aProtocol-" + n, protocol).putString("OWP-EMail-aHost-" + n, host)
                .putString("OWP-EMail-aPort-" + n, port).putBoolean("OWP_Email_aSSL-" + n, false).commit();
    }

    /** Waits for the account's reader, then lets the widget redraw. */
    private static void await(int n) throws InterruptedException {
        // readers is indexed by account slot, not widget id, and a null entry ends the loop at
        // once. An AsyncTask reaches FINISHED only after its result is delivered on the main
        // thread, so without idling the paused main looper this loop would never end. The 20 ms
        // sleep gives the background thread time to run between idles.
        while (SOWEMailPlugin.readers[n] != null && SOWEMailPlugin.readers[n].getStatus() != AsyncTask.Status.FINISHED) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        HomeScreen.run();
    }

    /** Runs the plugin's refresh as the widget does, waiting for its reader. */
    private List<String> read(PluginWorker worker, int id, int n) throws InterruptedException {
        // Starts the asynchronous fetch for widget id; the rows are read back only after await has
        // seen slot n's reader finish.
        worker.forceGetDataMultiline(ctx, id);
        await(n);
        List<String> rows = new ArrayList<>();
        // A data row renders as its first two multiline parts plus a space and the icon name, e.g.
        // "Alice Smith: " + "Lunch?" + " mark_listdata_active". The icon is mark_listdata_active
        // for new mail and mark_listdata or null otherwise. An error row has no multiline text and
        // renders as res_str alone, which is what the error assertions compare.
        for (WidgetDataMulti d : worker.getDataMultiline(ctx, id))
            rows.add(d.multiline_res_str == null ? d.res_str : d.multiline_res_str[0] + d.multiline_res_str[1] + " " + d.iconResourceName);
        return rows;
    }

    @Test
    public void settingsScreenStoresOneOfThreeAccountsAndItsMailApp() throws Exception {
        // Registers a mail app that handles mailto SENDTO and has a launcher entry; spinner
        // position 1 below must resolve to this component, as the last assertion checks.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Inbox");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addDataScheme("mailto");
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(mailApp, sendTo);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(mailApp, launcher);
        // Opens the settings screen for widget 7 as instance 2 of the email plugin; that is why
        // the stored keys end in -2.
        Intent intent = Utils.getPluginWorker(ctx, 7, "email", 2).getConfigActivity(ctx, 7, 0);
        ConfigActivityEMail a = Robolectric.buildActivity(ConfigActivityEMail.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.email_address)).setText("bob");
        ((EditText) a.findViewById(R.id.email_password)).setText("secret");
        ((EditText) a.findViewById(R.id.email_host)).setText("127.0.0.1");
        ((EditText) a.findViewById(R.id.email_port)).setText("3143");
        ((Spinner) a.findViewById(R.id.email_protocol_spinner)).setSelection(ConfigActivityEMail.Protocol.IMAP.getId());
        ((CheckBox) a.findViewById(R.id.email_ssl)).setChecked(false);
        ((Spinner) a.findViewById(R.id.interval_spinner)).setSelection(2);
        ((Spinner) a.findViewById(R.id.mail_app_spinner)).setSelection(1);
        a.findViewById(R.id.save_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        SharedPreferences p = ctx.getSharedPreferences("EMailPlugin-7", 0);
        // Protocol is stored as its numeric id, which for IMAP is 1; the port stays a string.
        assertEquals(1, p.getInt("OWP-EMail-aProtocol-2", -1));
        assertEquals("3143", p.getString("OWP-EMail-aPort-2", null));
        assertFalse(p.getBoolean("OWP_Email_aSSL-2", true));
        // Only slot 2 is written; slot 0 of the same widget stays empty.
        assertFalse(p.contains("OWP-EMail-aEmail-0"));
        // Interval spinner position 2 shows as a 1-minute update, after the login name.
        assertEquals("bob, " + ctx.getString(R.string.update) + " 1 " + ctx.getString(R.string.minuts_prefix),
                Utils.getPluginWorker(ctx, 7, "email", 2).getStateString(ctx, 7));
        // Tapping the widget tab must launch the mail app's component chosen above.
        PendingIntent tap = Utils.getPluginWorker(ctx, 7, "email", 2).getOnClickActionIntent(ctx, 7);
        assertEquals(mailApp, shadowOf(tap).getSavedIntent().getComponent());
    }

    @Test
    public void imapTabIsLockedUntilPaidThenListsInboxWithUnreadBadge() throws Exception {
        // One mail an hour old and one two hours old whose subject is an RFC 2047 encoded word;
        // the plugin must show that subject decoded.
        deliver("Alice Smith <alice@example.com>", "Lunch?", HOUR);
        deliver("carl@example.com", "=?UTF-8?Q?Gr=C3=BC=C3=9Fe aus Wien?=", 2 * HOUR);
        // Marks index 1, the second delivered mail, as read directly in GreenMail's store, so only
        // the first mail shows the active icon.
        mail.getManagers().getImapHostManager().getInbox(bob).getMessages().get(1).setFlag(Flags.Flag.SEEN, true);
        int id = HomeScreen.addWidget(OfficeWidgetProvider.class);
        PluginWorker worker = Utils.getPluginWorker(ctx, id, "email", 0);
        account(id, 0, ConfigActivityEMail.Protocol.IMAP.getId(), "127.0.0.1", "" + mail.getImap().getPort(), "secret");
        State state = State.getState(ctx, id);
        // The stored state decides which tabs the widget draws; email is the second tab, so its
        // label is tabs(id).get(1) below.
        state.showTabs = new String[] {"clock#0", "email#0"};
        state.widgetViewMode = 1;
        State.storeState(ctx, id, state);

        // Asks the provider to refresh, as the system would; with advanced mode off the email tab
        // must show the purchase text instead of mail.
        ctx.sendBroadcast(new Intent(OfficeWidgetProvider.ACTION_WIDGET_GET_COUNTERS).setClass(ctx, OfficeWidgetProvider.class));
        await(0);
        String lock = ctx.getString(R.string.buy_extra_pack_to_unlock_this_plugin);
        assertTrue(HomeScreen.texts(HomeScreen.widgetView(id)).contains(lock));

        // After unlocking, the refresh lists both mails newest first with the unread one active,
        // and the tab label carries the unread count 1.
        BillingHelper.setAdvancedMode(ctx, true);
        assertEquals("[Alice Smith: Lunch? mark_listdata_active, carl@example.com: Grüße aus Wien mark_listdata]",
                read(worker, id, 0).toString());
        assertFalse(HomeScreen.texts(HomeScreen.widgetView(id)).contains(lock));
        assertEquals("email (1)", HomeScreen.tabs(id).get(1));
        // Rows in the drawn widget separate sender and subject with " | ".
        assertTrue(HomeScreen.rows(id).toString().contains("Alice Smith:  | Lunch?"));
    }

    @Test
    public void pop3CountsMailOfTheLastHourAsNew() throws Exception {
        // POP3 has no read flags, so newness comes from the Date header. Half an hour old counts
        // as new and three hours old does not, which gives one active row and a badge of 1.
        deliver("Alice <alice@example.com>", "Fresh", HOUR / 2);
        deliver("Dora <dora@example.com>", "Stale", 3 * HOUR);
        PluginWorker worker = Utils.getPluginWorker(ctx, 8, "email", 1);
        // Widget 8 with account slot 1, so the reader awaited is readers[1].
        account(8, 1, ConfigActivityEMail.Protocol.POP.getId(), "127.0.0.1", "" + mail.getPop3().getPort(), "secret");
        assertEquals("[Alice: Fresh mark_listdata_active, Dora: Stale mark_listdata]", read(worker, 8, 1).toString());
        assertEquals(1, worker.getNotify(ctx, 8));
    }

    @Test
    public void pop3ListsMailWithoutDateHeader() throws Exception {
        // A message with no Date header must still be listed, and it is shown as new.
        bob.deliver(GreenMailUtil.newMimeMessage("From: Alice <alice@example.com>\r\nTo: bob@example.com\r\nSubject: Undated\r\n\r\nbody\r\n"));
        PluginWorker worker = Utils.getPluginWorker(ctx, 14, "email", 1);
        account(14, 1, ConfigActivityEMail.Protocol.POP.getId(), "127.0.0.1", "" + mail.getPop3().getPort(), "secret");
        assertEquals("[Alice: Undated mark_listdata_active]", read(worker, 14, 1).toString());
    }

    @Test
    public void exchangeListsInboxAndRefusesWrongPassword() throws Exception {
        // EWS server that accepts only bob/secret. The last argument of addMessage differs between
        // the two messages, and only Erin's row shows the active icon while Frank's has none.
        EwsServer ews = new EwsServer("bob", "secret");
        ews.addMessage("Erin", "erin@example.com", "Budget", new Date(System.currentTimeMillis() - HOUR), false);
        ews.addMessage("Frank", "frank@example.com", "Minutes", new Date(System.currentTimeMillis() - 2 * HOUR), true);
        try {
            int ewsId = ConfigActivityEMail.Protocol.EXCHANGE_EWS.getId();
            PluginWorker worker = Utils.getPluginWorker(ctx, 9, "email", 0);
            // Exchange takes the host string from the server and an empty port.
            account(9, 0, ewsId, ews.getHost(), "", "secret");
            assertEquals("[Erin: Budget mark_listdata_active, Frank: Minutes null]", read(worker, 9, 0).toString());
            assertEquals(1, worker.getNotify(ctx, 9));

            // Overwriting only the password in the same slot makes the next refresh return a
            // single authentication error row instead of mail.
            account(9, 0, ewsId, ews.getHost(), "", "wrong");
            assertEquals("[" + ctx.getString(R.string.error_gmail_authentication_failed_message) + "]", read(worker, 9, 0).toString());
        } finally {
            // Runs even when an assertion fails, so the server is always stopped.
            ews.stop();
        }
    }

    @Test
    public void pop3MailWithoutSenderGivesErrorRow() throws Exception {
        // A mail with no From header makes the POP3 read fail as a whole: the result is a single
        // unknown-error row, not a row without a sender.
        bob.deliver(GreenMailUtil.newMimeMessage("To: bob@example.com\r\nSubject: Anonymous\r\nDate: Mon, 1 Jan 2024 09:00:00 +0000\r\n\r\nbody\r\n"));
        PluginWorker worker = Utils.getPluginWorker(ctx, 19, "email", 1);
        account(19, 1, ConfigActivityEMail.Protocol.POP.getId(), "127.0.0.1", "" + mail.getPop3().getPort(), "secret");
        assertEquals("[" + ctx.getString(R.string.unknown_error) + "]", read(worker, 19, 1).toString());
    }

    @Test
    public void exchangeUnreachableGivesErrorRow() throws Exception {
        PluginWorker worker = Utils.getPluginWorker(ctx, 15, "email", 0);
        // Nothing answers on loopback port 1, so the connection fails and gives the connect-failed
        // row.
        account(15, 0, ConfigActivityEMail.Protocol.EXCHANGE_EWS.getId(), "127.0.0.1:1", "", "secret");
        assertEquals("[" + ctx.getString(R.string.email_server_connect_failed_message) + "]", read(worker, 15, 0).toString());
    }

    @Test
    public void imapFailuresGiveErrorRows() throws Exception {
        PluginWorker worker = Utils.getPluginWorker(ctx, 10, "email", 0);
        // Three failures in one slot, each overwriting the last. A wrong password gives the
        // authentication row and an unreachable port the connect-failed row. An empty host gives a
        // separate e-mail authentication message.
        account(10, 0, ConfigActivityEMail.Protocol.IMAP.getId(), "127.0.0.1", "" + mail.getImap().getPort(), "wrong");
        assertEquals("[" + ctx.getString(R.string.error_gmail_authentication_failed_message) + "]", read(worker, 10, 0).toString());
        account(10, 0, ConfigActivityEMail.Protocol.IMAP.getId(), "127.0.0.1", "1", "secret");
        assertEquals("[" + ctx.getString(R.string.email_server_connect_failed_message) + "]", read(worker, 10, 0).toString());
        account(10, 0, ConfigActivityEMail.Protocol.IMAP.getId(), "", "1", "secret");
        assertEquals("[" + ctx.getString(R.string.error_email_authentication_failed_message) + "]", read(worker, 10, 0).toString());
    }

    @Test
    public void imapInboxThatCannotBeOpenedGivesErrorRowWithoutCrash() throws Exception {
        // Deleting the user's inbox lets login succeed while opening INBOX fails. This must show
        // as a connect-failed row, and the reader task must end normally, not cancelled.
        mail.getManagers().getImapHostManager().getStore().deleteMailbox(mail.getManagers().getImapHostManager().getInbox(bob));
        PluginWorker worker = Utils.getPluginWorker(ctx, 16, "email", 0);
        account(16, 0, ConfigActivityEMail.Protocol.IMAP.getId(), "127.0.0.1", "" + mail.getImap().getPort(), "secret");
        assertEquals("[" + ctx.getString(R.string.email_server_connect_failed_message) + "]", read(worker, 16, 0).toString());
        assertFalse(SOWEMailPlugin.readers[0].isCancelled());
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void imapsSelfSignedCertificateIsRefusedUnlessAccepted() throws Exception {
        // Swaps the plain server for an IMAPS one with GreenMail's self-signed certificate;
        // Conscrypt is off in this test, so the JVM's TLS provider handles the connection.
        mail.stop();
        mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {ServerSetupTest.IMAPS}));
        mail.start();
        bob = mail.setUser("bob@example.com", "bob", "secret");
        deliver("Alice <alice@example.com>", "Lunch?", HOUR);
        PluginWorker worker = Utils.getPluginWorker(ctx, 17, "email", 0);
        account(17, 0, ConfigActivityEMail.Protocol.IMAP.getId(), "127.0.0.1", "" + mail.getImaps().getPort(), "secret");
        SharedPreferences p = ctx.getSharedPreferences("EMailPlugin-17", 0);
        // account() always stores SSL off, so it is switched on here; with certificate checks on,
        // the self-signed certificate gives the invalid-certificate row.
        p.edit().putBoolean("OWP_Email_aSSL-0", true).commit();
        assertEquals("[" + ctx.getString(R.string.email_error_invalid_certificate) + "]", read(worker, 17, 0).toString());
        // Setting the ignore-untrusted flag for the same slot lets the next refresh connect and
        // list the mail.
        p.edit().putBoolean("OWP_Email_aIgnoreUntrusted-0", true).commit();
        assertEquals("[Alice: Lunch? mark_listdata_active]", read(worker, 17, 0).toString());
    }

    @Test
    public void settingsOfOlderVersionsMoveToInstanceKeys() {
        // Settings in the older layout use the widget id as key suffix. Creating the worker moves
        // them to instance 0 keys and removes the old ones, for strings and ints alike.
        ctx.getSharedPreferences("EMailPlugin-11", 0).edit().putString("OWP-EMail-aEmail-11", "bob")
                .putString("OWP-EMail-aPort-11", "110").putInt("OWP-EMail-Interval-11", 60).commit();
        Utils.getPluginWorker(ctx, 11, "email", 0);
        SharedPreferences p = ctx.getSharedPreferences("EMailPlugin-11", 0);
        assertEquals("bob", p.getString("OWP-EMail-aEmail-0", null));
        assertEquals("110", p.getString("OWP-EMail-aPort-0", null));
        assertEquals(60, p.getInt("OWP-EMail-Interval-0", 0));
        assertFalse(p.contains("OWP-EMail-aEmail-11"));
    }

    @Test
    public void settingsOfOlderVersionsKeepCertificateChecks() {
        // Migrated settings must leave the ignore-untrusted flag false, so certificate checks stay
        // on.
        ctx.getSharedPreferences("EMailPlugin-18", 0).edit().putString("OWP-EMail-aEmail-18", "bob").commit();
        Utils.getPluginWorker(ctx, 18, "email", 0);
        assertFalse(ctx.getSharedPreferences("EMailPlugin-18", 0).getBoolean("OWP_Email_aIgnoreUntrusted-0", false));
    }
}
