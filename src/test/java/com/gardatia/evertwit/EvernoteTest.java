/*
 * Tests the Evernote plugin under Robolectric against a cloud whose user, notebooks and notes are
 * static fields, reset before every test. The settings test logs in through the SDK's OAuth
 * activity, saves an interval, checks the state string and logs out. The tab test fills the cloud
 * with notes and adds the plugin as a paid tab through PaidTab. It then checks the order of the
 * data rows, the reminder marker and the click intents. The cloud data is static, so each test
 * must set it before the plugin reads it.
 */
package com.gardatia.evertwit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.evernote.client.android.EvernoteOAuthActivity;
import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.User;
import com.gardatia.HomeScreen;
import com.gardatia.R;
import com.gardatia.billing.BillingHelper;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.plugins.evernote.ConfigActivityEvernote;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stubs.evernote.EvernoteCloud;

@RunWith(RobolectricTestRunner.class)
public class EvernoteTest {
    final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Starts locked, so PaidTab can check the purchase text before it unlocks.
        BillingHelper.setAdvancedMode(ctx, false);
        EvernoteCloud.user = new User();
        EvernoteCloud.user.setUsername("ann");
        EvernoteCloud.user.setName("Ann Lee");
        Notebook home = new Notebook(), work = new Notebook();
        home.setGuid("nb1");
        home.setName("Home");
        work.setGuid("nb2");
        work.setName("Work");
        // Notes point to notebooks by guid, and rows show the notebook name after the title, e.g.
        // "Note 32 - Home".
        EvernoteCloud.notebooks = Arrays.asList(home, work);
        // A mutable list, so tests can append notes.
        EvernoteCloud.notes = new ArrayList<>();
    }

    /**
     * Builds note i: even i belongs to Home (nb1) and odd i to Work (nb2). A zero reminder or done
     * time leaves that attribute unset, so only positive times count.
     */
    private static Note note(int i, long updated, long reminder, long done) {
        Note n = new Note();
        n.setGuid("g" + i);
        n.setTitle("Note " + i);
        n.setNotebookGuid(i % 2 == 0 ? "nb1" : "nb2");
        n.setUpdated(updated);
        n.setAttributes(new NoteAttributes());
        if (reminder > 0) n.getAttributes().setReminderTime(reminder);
        if (done > 0) n.getAttributes().setReminderDoneTime(done);
        return n;
    }

    /** Opens the settings and logs in through the SDK's OAuth screen, whose result comes back to them. */
    private ConfigActivityEvernote logIn(Intent settings) {
        ConfigActivityEvernote a = Robolectric.buildActivity(ConfigActivityEvernote.class, settings).setup().get();
        a.findViewById(R.id.login_button).performClick();
        // The login button starts the SDK's OAuth activity for a result; the request code must be
        // the SDK's so the settings screen treats the reply as a login.
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(EvernoteSession.REQUEST_CODE_OAUTH, login.requestCode);
        // Running the OAuth activity against the cloud sets its result code, which is handed back
        // to the settings screen with no data intent.
        Activity oauth = Robolectric.buildActivity(EvernoteOAuthActivity.class, login.intent).setup().get();
        shadowOf(a).receiveResult(login.intent, shadowOf(oauth).getResultCode(), null);
        return a;
    }

    @Test
    public void settingsLogInShowUserSaveIntervalAndLogOut() {
        PluginWorker worker = Utils.getPluginWorker(ctx, 7, "evernote", 0);
        String update = ", " + ctx.getString(R.string.update) + " ", min = " " + ctx.getString(R.string.minuts_prefix);
        // Before login the state reads not logged, with the default 5-minute interval.
        assertEquals(ctx.getString(R.string.not_logged) + update + "5" + min, worker.getStateString(ctx, 7));
        ConfigActivityEvernote a = logIn(Utils.getPluginConfigActivity(ctx, "evernote#0", 7));
        TextView user = a.findViewById(R.id.tv_logged_user);
        assertEquals(String.format(ctx.getString(R.string.facebook_logged_in_as), "Ann Lee"), user.getText().toString());
        assertEquals(View.VISIBLE, user.getVisibility());
        ((Spinner) a.findViewById(R.id.interval_spinner)).setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Ann Lee" + update + "15" + min, worker.getStateString(ctx, 7));

        // Reopening the settings finds the saved session, so the button offers log out; clicking
        // it logs out at once, without a save.
        a = Robolectric.buildActivity(ConfigActivityEvernote.class, Utils.getPluginConfigActivity(ctx, "evernote#0", 7)).setup().get();
        Button button = a.findViewById(R.id.login_button);
        assertEquals(ctx.getString(R.string.com_facebook_loginview_log_out_button), button.getText().toString());
        button.performClick();
        assertEquals(ctx.getString(R.string.com_facebook_loginview_log_in_button), button.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.tv_logged_user).getVisibility());
        // After logout a forced fetch returns a single session-expired row with error code 1.
        WidgetDataMulti row = worker.forceGetData(ctx, 7).get(0);
        assertEquals(ctx.getString(R.string.error_session_expired) + " 1", row.res_str + " " + row.error_code);
    }

    @Test
    public void tabListsNewestNotesMarksReminderDueLaterToday() throws Exception {
        long now = System.currentTimeMillis();
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        endOfDay.set(Calendar.SECOND, 59);
        // A reminder one hour ahead, capped at 23:59:59 today so it is still due today near
        // midnight.
        long later = Math.min(now + 3600000, endOfDay.getTimeInMillis());
        // Notes 0 to 31 were updated 40 down to 9 minutes ago, and only note 30 has a reminder.
        // Note 32 below is the newest and its reminder is already done.
        for (int i = 0; i < 32; i++) EvernoteCloud.notes.add(note(i, now - (40 - i) * 60000L, i == 30 ? later : 0, 0));
        EvernoteCloud.notes.add(note(32, now, later, now));
        // Adds the tab; its settings step logs in and saves.
        int id = PaidTab.add("evernote", settings -> logIn(settings).findViewById(R.id.save_button).performClick());

        // The badge of 1 counts only note 30: its reminder is due later today and not done, while
        // note 32's is done.
        assertTrue(HomeScreen.tabs(id).toString(), HomeScreen.tabs(id).contains("evernote (1)"));
        List<WidgetDataMulti> data = Utils.getPluginWorker(ctx, id, "evernote#0").getData(ctx, id);
        // 33 notes are stored but only 30 rows come back, newest first.
        assertEquals(30, data.size());
        assertEquals("Note 32 - Home|null Note 31 - Work|null Note 30 - Home|mark_listdata_active",
                data.get(0).res_str + "|" + data.get(0).iconResourceName + " " + data.get(1).res_str + "|" + data.get(1).iconResourceName
                        + " " + data.get(2).res_str + "|" + data.get(2).iconResourceName);
        // Tapping a row opens the note by guid through the VIEW_NOTE action.
        assertEquals("com.evernote.action.VIEW_NOTE g32", data.get(0).onClickIntent.getAction() + " " + data.get(0).onClickIntent.getExtras().get("NOTE_GUID"));
        List<String> rows = HomeScreen.rows(id);
        assertTrue(rows.toString(), rows.toString().contains("Note 32 - Home"));
        Intent tab = shadowOf(Utils.getPluginWorker(ctx, id, "evernote#0").getOnClickActionIntent(ctx, id)).getSavedIntent();
        // Tapping the tab opens the Evernote web home page.
        assertEquals("https://www.evernote.com/Home.action", tab.getDataString());
    }
}
