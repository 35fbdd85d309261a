/*
 * Tests the Twitter plugin under Robolectric against a local API server whose URL goes through the
 * twitter.api system property, set before and cleared after each test. signIn runs AsyncTasks
 * inline and taps sign-in. It then fetches the authorize page a browser would open and feeds its
 * redirect back to the settings screen as a new intent, which completes OAuth. The settings test
 * checks the shown name, interval and sign-out. The tab test adds the plugin as a paid tab and
 * checks timeline order, new-tweet counts, click targets and the error row after the token is
 * revoked.
 */
package com.gardatia.evertwit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardatia.HomeScreen;
import com.gardatia.R;
import com.gardatia.billing.BillingHelper;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.plugins.twitter.ConfigActivityTwitter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import stubs.twitter.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * The plugin's preferences file, which holds the OAuth token and the per-widget interval keys.
     */
    final SharedPreferences prefs = ctx.getSharedPreferences(ConfigActivityTwitter.PREFS_NAME, 0);
    TwitterServer server;

    @Before
    public void setUp() throws IOException {
        BillingHelper.setAdvancedMode(ctx, false);
        server = new TwitterServer("Me Too", "me");
        // Set before any screen or worker is created in the test, and cleared in tearDown so it
        // doesn't carry over.
        System.setProperty("twitter.api", server.getUrl());
    }

    @After
    public void tearDown() {
        // Drains pending main-thread work before the property is cleared and the server stopped.
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("twitter.api");
        server.stop();
    }

    /** Signs in on the settings screen (tasks run at once); the browser's part opens the authorize page and follows its redirect back. */
    private ConfigActivityTwitter signIn(Intent settings) throws IOException {
        // Runs AsyncTasks inline on the calling thread so network steps finish before the next
        // line; this stays in force until it is reset with null.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<ConfigActivityTwitter> c = Robolectric.buildActivity(ConfigActivityTwitter.class, settings).setup();
        c.get().findViewById(R.id.button_auth).performClick();
        // Opens the authorize URL from the started view intent as a browser would. Redirects are
        // not followed, so the Location header, the callback URL, can be handed back to the
        // activity as a new intent.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(ctx).getNextStartedActivity().getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        // Lets the main-thread follow-up of the token exchange run, so the signed-in state shows
        // before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    @Test
    public void settingsSignInShowNameSaveIntervalAndSignOut() throws IOException {
        PluginWorker worker = Utils.getPluginWorker(ctx, 7, "twitter", 0);
        ConfigActivityTwitter a = signIn(Utils.getPluginConfigActivity(ctx, "twitter#0", 7));
        TextView status = a.findViewById(R.id.twitter_logged_status);
        assertEquals(String.format(ctx.getString(R.string.facebook_logged_in_as), "me"), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        Button button = a.findViewById(R.id.button_auth);
        assertEquals(ctx.getString(R.string.sign_out_twitter), button.getText().toString());
        ((Spinner) a.findViewById(R.id.interval_spinner)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.save_button).performClick();
        assertEquals("me, " + ctx.getString(R.string.update) + " 15 " + ctx.getString(R.string.minuts_prefix), worker.getStateString(ctx, 7));

        // Signing out empties the token and zeroes the widget's interval, and the button offers
        // sign-in again.
        button.performClick();
        assertEquals(ctx.getString(R.string.sign_in_twitter), button.getText().toString());
        assertEquals(View.GONE, status.getVisibility());
        assertEquals("|0", prefs.getString("oauth_token", "") + "|" + prefs.getInt("OWP-Twitter-Interval-7", 0));
        shadowOf(Looper.getMainLooper()).idle();
        // With no token, a forced fetch gives a not-logged row with error code 1.
        WidgetDataMulti row = worker.forceGetData(ctx, 7).get(0);
        assertEquals(ctx.getString(R.string.not_logged) + " 1", row.res_str + " " + row.error_code);
    }

    @Test
    public void tabListsHomeTimelineNewestFirstAndCountsNewTweets() throws Exception {
        long now = System.currentTimeMillis();
        server.tweet("Ann", "ann", "Good morning", now - 7200000);
        server.tweet("Bob", "bob", "Lunch?", now - 3600000);
        // The settings step signs in and saves, then clears the inline executor so the widget's
        // own refresh runs on the paused executor.
        int id = PaidTab.add("twitter", settings -> {
            signIn(settings).findViewById(R.id.save_button).performClick();
            ShadowPausedAsyncTask.overrideExecutor(null);
        });
        // Both tweets count as new, so the tab shows 2, and rows list the newest first.
        assertTrue(HomeScreen.tabs(id).toString(), HomeScreen.tabs(id).contains("twitter (2)"));
        List<String> rows = HomeScreen.rows(id);
        assertTrue(rows.toString(), rows.toString().matches(".*Bob: Lunch\\?.*Ann: Good morning.*"));

        // A tweet posted after the tab was shown; with tasks inline again, the forced fetch puts
        // it first and counts only it as new.
        server.tweet("Cy", "cy", "News", now);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PluginWorker worker = Utils.getPluginWorker(ctx, id, "twitter#0");
        WidgetDataMulti row = worker.forceGetData(ctx, id).get(0);
        assertEquals("Cy: News 1", row.res_str + " " + worker.getNotify(ctx, id));
        // Row taps open the tweet's status page, built from the screen name and UID; the tab opens
        // the Twitter home page.
        assertEquals("https://twitter.com/cy/status/" + row.UID, row.onClickIntent.getData());
        assertEquals("https://twitter.com/", shadowOf(worker.getOnClickActionIntent(ctx, id)).getSavedIntent().getDataString());

        // A token the server refuses makes the next fetch fail with the connection error row and
        // error code 1.
        prefs.edit().putString("oauth_token", "revoked").commit();
        shadowOf(Looper.getMainLooper()).idle();
        row = worker.forceGetData(ctx, id).get(0);
        assertEquals(ctx.getString(R.string.error_connection_not_avaible) + " 1", row.res_str + " " + row.error_code);
    }
}
