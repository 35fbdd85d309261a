/*
 * Checks the purchase flow of the widget's configuration screens against stub Play billing and a
 * stub purchase server. Before each test, setUp switches advanced mode off and runs AsyncTasks
 * inline. It also starts a server on a fresh URL, binds a stub that lists extra_pack at $1.99 and
 * adds one Google account. Each test expects the screen to stay locked, because an unpaid purchase
 * never completes and the server refuses a paid one.
 */
package com.gardatia.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.gardatia.HomeScreen;
import com.gardatia.OfficeWidgetConfigurationGoogle;
import com.gardatia.OfficeWidgetConfiguration_x1;
import com.gardatia.OfficeWidgetProvider;
import com.gardatia.OfficeWidgetProvider_4x1;
import com.gardatia.R;
import com.gardatia.theme.Theme;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.billing.PlayBilling;
import stubs.billing.PurchaseServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private PurchaseServer server;
    private PlayBilling play;

    @Before
    public void setUp() throws Exception {
        BillingHelper.setAdvancedMode(ctx, false);
        // Every AsyncTask runs synchronously on the calling thread, so billing work is done by the
        // time execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new PurchaseServer();
        System.setProperty("billing.server", server.getUrl());
        play = new PlayBilling(ctx, Collections.singletonMap("extra_pack", "$1.99"));
        shadowOf(ctx).setComponentNameAndServiceForBindService(PlayBilling.COMPONENT, play);
        // The account check asks the server about each Google account, so there must be at least
        // one.
        shadowOf(AccountManager.get(ctx)).addAccount(new Account("bob@example.com", "com.google"));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("billing.server");
    }

    private static OfficeWidgetConfigurationGoogle open() {
        return HomeScreen.configure(OfficeWidgetConfigurationGoogle.class, HomeScreen.addWidget(OfficeWidgetProvider.class)).get();
    }

    /**
     * A partial unlock fails at least one of three checks: advanced mode off, the in_app panel
     * visible, and the TRANSPARENT theme cell disabled.
     */
    private void assertLocked(Activity a) {
        assertFalse(BillingHelper.getAdvancedMode(ctx));
        assertEquals(View.VISIBLE, a.findViewById(R.id.in_app).getVisibility());
        assertFalse(((GridView) a.findViewById(R.id.gv_themes)).getAdapter().getView(Theme.TRANSPARENT.ordinal(), null, null).isEnabled());
    }

    /**
     * True once any request has carried receipt_data, meaning the app tried to verify a receipt.
     */
    private boolean serverSawReceipt() {
        for (JSONObject r : server.requests) if (r.has("receipt_data")) return true;
        return false;
    }

    @Test
    public void buyButtonShowsPriceAndUnpaidPurchaseNeverCompletesOn4x3And4x1() {
        Activity x1 = HomeScreen.configure(OfficeWidgetConfiguration_x1.class, HomeScreen.addWidget(OfficeWidgetProvider_4x1.class)).get();
        // The 4x3 and 4x1 widgets use different configuration classes, so both are checked for the
        // same price and flow.
        for (Activity a : new Activity[] {open(), x1}) {
            Button buy = a.findViewById(R.id.buy_button_inapp);
            assertEquals(ctx.getString(R.string.buy_extra_pack_inapp, "$1.99"), buy.getText().toString());
            buy.performClick();
            // The click opens Play's buy screen through an intent sender, but no result is ever
            // delivered back, just as when the user never pays.
            assertNotNull(shadowOf(a).getLastIntentSenderRequest());
            HomeScreen.run();
            assertNull(PurchaseStorageImpl.getInstance().readSavedPurchase(null));
            assertFalse(serverSawReceipt());
            assertLocked(a);
        }
    }

    @Test
    public void paidPurchaseIsRefusedByServerThenConsumed() throws Exception {
        play.setPaid(true);
        OfficeWidgetConfigurationGoogle a = open();
        a.findViewById(R.id.buy_button_inapp).performClick();
        ShadowActivity.IntentSenderRequest buyScreen = shadowOf(a).getLastIntentSenderRequest();
        // Delivers the buy screen's RESULT_OK by hand, as Play would after a payment; run then
        // lets verification and consumption finish.
        shadowOf(a).callOnActivityResult(buyScreen.requestCode, Activity.RESULT_OK, play.buyScreenResult());
        HomeScreen.run();

        assertTrue(serverSawReceipt());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.error_purchase_verification_message), shadowOf(dialog).getMessage().toString());
        assertNull(PurchaseStorageImpl.getInstance().readSavedPurchase(null));
        // The stub reports no inapp purchases for API version 3, so the refused purchase was
        // consumed and is no longer owned.
        assertTrue(play.getPurchases(3, ctx.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        assertLocked(a);
    }

    @Test
    public void accountCheckAsksServerWhenAccountsChange() {
        // A second account means the check has to ask the server about both.
        shadowOf(AccountManager.get(ctx)).addAccount(new Account("carol@example.com", "com.google"));
        OfficeWidgetConfigurationGoogle a = open();
        Set<String> asked = new HashSet<>();
        for (JSONObject r : server.requests) asked.add(r.optString("user_id"));
        assertEquals(new HashSet<>(java.util.Arrays.asList("bob@example.com", "carol@example.com")), asked);
        assertLocked(a);

        // A second screen with the same accounts sends nothing new, so the check asks again only
        // when the account list changes.
        open();
        assertEquals(2, server.requests.size());
    }

    @Test
    public void lockedThemeOffersThePackAtItsPrice() {
        OfficeWidgetConfigurationGoogle a = open();
        GridView themes = a.findViewById(R.id.gv_themes);
        int paid = Theme.NEON_PURPLE.ordinal();
        // Clicking a paid theme while the screen is locked opens a dialog whose buy button shows
        // the same price and starts the same flow.
        themes.performItemClick(null, paid, themes.getItemIdAtPosition(paid));
        Button buy = ShadowAlertDialog.getLatestDialog().findViewById(R.id.buy_button_inapp);
        assertEquals(ctx.getString(R.string.buy_extra_pack_inapp, "$1.99"), buy.getText().toString());
        buy.performClick();
        assertNotNull(shadowOf(a).getLastIntentSenderRequest());
        assertLocked(a);
    }
}
