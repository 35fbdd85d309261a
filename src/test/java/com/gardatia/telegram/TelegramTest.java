/*
 * Tests the Telegram tab: the settings screen with the signed-in user, phone-and-code login with
 * country choice and an SMS carrying the code, login error dialogs, logout, and the widget listing
 * chats and reacting to a new message. setUp resets the client session, registers one account for
 * PHONE and replaces the chat list with one private chat and one group chat. signIn() then
 * completes the phone and code steps and marks the preferences as logged in. The helpers drive
 * screens by clicking views and menu items and then idling the main looper.
 */
package com.gardatia.telegram;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardatia.HomeScreen;
import com.gardatia.ListPlugins;
import com.gardatia.OfficeWidgetConfigurationGoogle;
import com.gardatia.OfficeWidgetProvider;
import com.gardatia.R;
import com.gardatia.billing.BillingHelper;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.plugins.telegram.ConfigActivityTelegram;
import com.gardatia.plugins.telegram.CountryManager;
import com.gardatia.plugins.telegram.CountrySelectionActivity;
import com.gardatia.plugins.telegram.LoginActivity;
import com.gardatia.plugins.telegram.entities.Country;
import com.gardatia.plugins.telegram.handlers.EmptyHandler;
import com.gardatia.plugins.telegram.handlers.Enums;
import com.gardatia.plugins.telegram.handlers.GetStateHandler;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TG;
import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TelegramTest {
    private static final String PHONE = "+61412345";
    private Application ctx;
    private Client client;
    private SharedPreferences login;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        BillingHelper.setAdvancedMode(ctx, false);
        // Fully qualified because com.gardatia.local.utils.Utils is also imported for worker and
        // config lookups.
        login = com.gardatia.plugins.telegram.Utils.getSharedPreferences(ctx);
        client = TG.getClientInstance();
        // Resetting first makes each test start signed out, whatever state the client instance
        // still holds.
        client.send(new TdApi.AuthReset(), new EmptyHandler());
        client.accounts.put(PHONE, user(1, "Ann", "Lee"));
        client.chats.clear();
        // Chat 10's last message (date 1000) is older than chat 11's (2000), so the group chat
        // lists first. The widget test expects 3 on the tab for these two chats, which carry 2 and
        // 1 in the third argument.
        client.chats.add(new TdApi.Chat(10, message(2, 10, 1000, "See you"), 2, 0, 0, null, new TdApi.PrivateChatInfo(user(2, "Bob", "Ray"))));
        client.chats.add(new TdApi.Chat(11, message(3, 11, 2000, "Meeting at 5"), 1, 0, 0, null,
                new TdApi.GroupChatInfo(new TdApi.GroupChat("Team", new TdApi.FileEmpty(0)))));
    }

    private static TdApi.User user(int id, String first, String last) {
        return new TdApi.User(id, first, last, "", "", null, new TdApi.FileEmpty(0), new TdApi.FileEmpty(0), null, null);
    }

    private static TdApi.Message message(int from, long chat, int date, String text) {
        return new TdApi.Message(from, chat, date, new TdApi.MessageText(text));
    }

    private void signIn() {
        client.send(new TdApi.AuthSetPhoneNumber(PHONE), new EmptyHandler());
        // The code is read from client.sentCode only after the phone number step has been sent, so
        // these two sends must stay in this order.
        client.send(new TdApi.AuthSetCode(client.sentCode), new EmptyHandler());
        // commit stores the flags synchronously, so they are in place before any screen reads
        // them.
        login.edit().putBoolean(ConfigActivityTelegram.PREFS_TELEGRAM_IS_LOGGED, true)
                .putString(ConfigActivityTelegram.PREFS_TELEGRAM_USER_NAME, "Ann Lee").commit();
    }

    private ConfigActivityTelegram config(int appWidgetId) {
        // Set before building the activity so any AsyncTask started during setup runs inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = Utils.getPluginConfigActivity(ctx, "telegram#0", appWidgetId);
        return Robolectric.buildActivity(ConfigActivityTelegram.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void next(LoginActivity a, int field, String text) {
        ((TextView) a.findViewById(field)).setText(text);
        // The action_set menu item submits the current step, and idling delivers its posted
        // result.
        shadowOf(a).clickMenuItem(R.id.action_set);
        idle();
    }

    private static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(d).getMessage().toString();
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose whole text equals
     * the argument, or null.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The telegram row of the tab picker, opened from the widget's configuration. */
    private View pickTelegram(Activity a) {
        a.findViewById(R.id.tab_add_spinner).performClick();
        ListPlugins lp = Robolectric.buildActivity(ListPlugins.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        // Assumes the picker's rows follow the order of plugins_prefixes, so the row index equals
        // the array index of telegram.
        int i = Arrays.asList(ctx.getResources().getStringArray(R.array.plugins_prefixes)).indexOf("telegram");
        return ((ViewGroup) lp.findViewById(R.id.viewWidgetConfig)).getChildAt(i).findViewById(R.id.spinner);
    }

    /** An incoming SMS (a GSM deliver PDU, text in UCS-2) as the system broadcasts it. */
    private static Intent sms(String body) {
        // UTF-16BE gives two bytes per character, and the header's last byte carries that byte
        // count.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0, 4, 1, (byte) 0x91, (byte) 0xF1, 0, 8, 0x51, 0x10, 0x10, 0x21, 0x43, 0x65, 0, (byte) text.length};
        byte[] pdu = Arrays.copyOf(head, head.length + text.length);
        System.arraycopy(text, 0, pdu, head.length, text.length);
        // The pdu goes into an Object array under pdus with format 3gpp, the extras the platform's
        // SMS intent parsing reads.
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");
    }

    @Test
    public void settingsShowUserAndSaveInterval() {
        signIn();
        ConfigActivityTelegram a = config(7);
        assertEquals("Logged in as Ann Lee", ((TextView) a.findViewById(R.id.tv_telegram_logged_user)).getText().toString());
        Spinner interval = a.findViewById(R.id.interval_spinner);
        // Calls the listener directly instead of changing the selection; position 5 is saved as a
        // 900-second interval.
        interval.getOnItemSelectedListener().onItemSelected(interval, null, 5, 5);
        a.findViewById(R.id.bt_telegram_save).performClick();
        assertTrue(a.isFinishing());
        assertEquals(900, ctx.getSharedPreferences(ConfigActivityTelegram.PREFS_NAME, 0).getInt("OWP-Telegram-Interval-7", 0));
        // The worker's summary starts with the stored user name.
        assertTrue(Utils.getPluginWorker(ctx, 7, "telegram#0").getStateString(ctx, 7).startsWith("Ann Lee, "));
    }

    @Test
    public void loginWithCountryPhoneAndSmsCode() {
        ConfigActivityTelegram config = config(7);
        config.findViewById(R.id.bt_telegram_login_button).performClick();
        idle();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, shadowOf(config).getNextStartedActivity()).setup().get();

        a.findViewById(R.id.bt_telegram_country).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        CountrySelectionActivity countries = Robolectric.buildActivity(CountrySelectionActivity.class, pick).setup().get();
        ((View) find(countries.findViewById(R.id.listView), "Australia").getParent()).performClick();
        assertTrue(countries.isFinishing());
        // The result carries no data, yet the country code shows afterwards, so the choice reaches
        // LoginActivity some other way than through the result intent.
        shadowOf(a).receiveResult(pick, shadowOf(countries).getResultCode(), null);
        assertEquals("+61", ((TextView) a.findViewById(R.id.tv_telegram_phone_code)).getText().toString());

        // 412345 after the +61 code makes PHONE, the number the account was registered under.
        next(a, R.id.et_telegram_phone, "412345");
        assertEquals("We have sent a code to " + PHONE, ((TextView) a.findViewById(R.id.tv_telegram_code_sent)).getText().toString());
        // The incoming SMS with the code completes the login without typing it, finishing the
        // screen and storing the signed-in name.
        ctx.sendBroadcast(sms("Telegram code " + client.sentCode));
        idle();
        assertTrue(a.isFinishing());
        assertTrue(login.getBoolean(ConfigActivityTelegram.PREFS_TELEGRAM_IS_LOGGED, false));
        assertEquals("Ann Lee", login.getString(ConfigActivityTelegram.PREFS_TELEGRAM_USER_NAME, null));
    }

    @Test
    public void loginErrorsShowTheirDialogs() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Sets the country directly instead of going through the picker.
        CountryManager.setCurrentCountry(new Country("Australia", "61"));
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // 999 yields the invalid-number dialog; the valid number then moves on to the code step.
        next(a, R.id.et_telegram_phone, "999");
        assertEquals(ctx.getString(R.string.telegram_error_phone_number_invalid), dialogText());
        next(a, R.id.et_telegram_phone, "412345");
        next(a, R.id.et_telegram_code, "");
        assertEquals(ctx.getString(R.string.telegram_error_phone_code_empty), dialogText());
        // Three wrong codes each show the invalid-code dialog. After them, even the correct code
        // is refused with a wait message and the screen stays open.
        for (int i = 0; i < 3; i++) {
            next(a, R.id.et_telegram_code, "00000");
            assertEquals(ctx.getString(R.string.telegram_error_phone_code_invalid), dialogText());
        }
        next(a, R.id.et_telegram_code, client.sentCode);
        assertTrue(dialogText().matches("Too many attempts\\. Please try again in \\d+ seconds\\."));
        assertFalse(a.isFinishing());
    }

    @Test
    public void logoutResetsSessionAndShowsExpiredRow() {
        signIn();
        ConfigActivityTelegram a = config(7);
        // When signed in, the same button logs out: the session goes back to waiting for a phone
        // number and the logged-in flag clears.
        a.findViewById(R.id.bt_telegram_login_button).performClick();
        idle();
        GetStateHandler state = new GetStateHandler();
        client.send(new TdApi.AuthGetState(), state);
        assertEquals(Enums.StatesEnum.WaitSetPhoneNumber, state.getResponse());
        assertFalse(login.getBoolean(ConfigActivityTelegram.PREFS_TELEGRAM_IS_LOGGED, true));
        WidgetDataMulti row = Utils.getPluginWorker(ctx, 7, "telegram#0").getData(ctx, 7).get(0);
        // Signed out, the tab's first row reports an expired session with error code 1.
        assertEquals(ctx.getString(R.string.error_session_expired), row.res_str);
        assertEquals(1, row.error_code);
    }

    @Test
    public void widgetListsChatsAndNewMessageRefreshesThem() throws Exception {
        signIn();
        // Twenty more chats with dates 10 to 29, all older than the two from setUp, so those two
        // stay on top.
        for (int i = 0; i < 20; i++) client.chats.add(new TdApi.Chat(100 + i, message(2, 100 + i, 10 + i, "old"), 0, 0, 0, null,
                new TdApi.PrivateChatInfo(user(2, "Bob", "Ray"))));
        int id = HomeScreen.addWidget(OfficeWidgetProvider.class);
        ActivityController<OfficeWidgetConfigurationGoogle> c = HomeScreen.configure(OfficeWidgetConfigurationGoogle.class, id);
        OfficeWidgetConfigurationGoogle a = c.get();
        TextView state = pickTelegram(a).findViewById(R.id.spinner_value);
        // Outside advanced mode, the telegram row is locked and shows the unlock text.
        assertEquals(ctx.getString(R.string.buy_extra_pack_to_unlock_this_plugin), state.getText().toString());
        BillingHelper.setAdvancedMode(ctx, true);
        // A new picker is opened after switching the mode, and its telegram row is clicked.
        View telegram = pickTelegram(a);
        telegram.performClick();
        Activity lp = (Activity) telegram.getContext();
        // Hands the picker's result back to the configuration screen directly, then pauses and
        // resumes that screen before saving.
        shadowOf(a).receiveResult(lp.getIntent(), Activity.RESULT_OK, shadowOf(lp).getResultIntent());
        c.pause().resume();
        a.findViewById(R.id.save_button).performClick();
        HomeScreen.run();
        assertTrue(HomeScreen.tabs(id).contains("telegram (3)"));

        Intent tab = shadowOf(OfficeWidgetProvider.makeControlPendingIntent(ctx, "active_telegram#0", id)).getSavedIntent();
        // The control intent gets an explicit component so the provider receives it and makes the
        // telegram tab active.
        ctx.sendBroadcast(tab.setComponent(new ComponentName(ctx, OfficeWidgetProvider.class)));
        HomeScreen.run();
        PluginWorker worker = Utils.getPluginWorker(ctx, id, "telegram#0");
        // Twenty-two chats exist, but the data holds 20.
        assertEquals(20, worker.getData(ctx, id).size());
        List<String> rows = HomeScreen.rows(id);
        // Rows 1 and 2 are the two newest chats: the group shown by its title and the private chat
        // by the sender's name.
        assertTrue(rows.get(1), rows.get(1).endsWith("Team: Meeting at 5 |"));
        assertTrue(rows.get(2), rows.get(2).endsWith("Bob Ray: See you |"));

        client.receive(message(2, 10, 3000, "On my way"));
        HomeScreen.run();
        // A newer message in chat 10 moves it above the group chat, and the notify count rises to
        // 4.
        assertTrue(HomeScreen.rows(id).get(1).endsWith("Bob Ray: On my way |"));
        assertEquals(4, worker.getNotify(ctx, id));
    }
}
