/*
 * Exercises the contacts plugin: how a new widget picks its phones, the remote-views grid that
 * shows them, and the popup that calls or texts a number. It also covers the settings list with
 * drag, delete and add, and the contacts book picker with its sections and pick limit. setUp
 * serves phones, contacts and a call log from LocalProvider, with phones linked to contacts by
 * contact_id, and every test works on widget 7. select() writes the widget's tab layout and chosen
 * phone ids straight into preferences, which the grid, settings and book then read.
 */
package com.gardatia.local;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.gardatia.R;
import com.gardatia.State;
import com.gardatia.billing.BillingHelper;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.lists.draganddrop.ContactsArrayAdapter;
import com.gardatia.plugins.contacts.ConfigActivityContacts;
import com.gardatia.plugins.contacts.ContactData;
import com.gardatia.plugins.contacts.ContactsBook;
import com.gardatia.plugins.contacts.ContactsFillerRemotesViewFactory;
import com.gardatia.plugins.contacts.PopUpContactActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts outside advanced mode so the pick limit applies; the last test switches
        // it on to lift the limit.
        BillingHelper.setAdvancedMode(ctx, false);
        // AsyncTasks run inline on the calling thread, so their results exist by the time the next
        // line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(ctx).grantPermissions(READ_CONTACTS, GET_ACCOUNTS, READ_CALL_LOG, CALL_PHONE);
        LocalProvider.setUp(new String[]{
                "phones(_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT, photo_uri TEXT, starred INTEGER, lookup TEXT, has_phone_number INTEGER)",
                "contacts(_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT, name_raw_contact_id INTEGER, lookup TEXT, has_phone_number INTEGER, times_contacted INTEGER)",
                "calls(number TEXT)"}, "com.android.contacts", "call_log");
        // Contact 1 owns phones 10 and 11 and is the only starred one; phone 40 belongs to contact
        // 4, which has no contacts row.
        contact(1, "Zed", 0, 10, "+1", 11, "+2");
        contact(2, "Amy", 5, 20, "+3");
        contact(3, "Bob", 9, 30, "+4");
        phone(4, "Cat", 40, "+5", 0);
        // Two call-log entries for +2, which is the number of phone 11.
        LocalProvider.row("calls", "number", "+2");
        LocalProvider.row("calls", "number", "+2");
    }

    /** A contact (Zed is starred) with phones given as id, number pairs. */
    static void contact(int id, String name, int timesContacted, Object... phones) {
        LocalProvider.row("contacts", "_id", id, "display_name", name, "name_raw_contact_id", id, "lookup", name,
                "has_phone_number", 1, "times_contacted", timesContacted);
        // phones holds id, number pairs, so its length must be even; starred is derived from id 1
        // rather than passed in.
        for (int i = 0; i < phones.length; i += 2) phone(id, name, (Integer) phones[i], (String) phones[i + 1], id == 1 ? 1 : 0);
    }

    static void phone(int contact, String name, int id, String number, int starred) {
        LocalProvider.row("phones", "_id", id, "contact_id", contact, "display_name", name, "data1", number,
                "starred", starred, "lookup", name, "has_phone_number", 1);
    }

    void select(String ids) {
        // Makes tab 0 of widget 7 the contacts tab. Ids are stored comma-terminated, the same form
        // the plugin writes back.
        ctx.getSharedPreferences("OfficeWidgetPrefsTest", 0).edit().putInt("TABCOUNT-7", 1).putString("0SHOWTABPOSITION-7", "contacts#0").apply();
        ctx.getSharedPreferences("ContactsPlugin", 0).edit().putString("selected-id-7", ids).apply();
    }

    @Test
    public void newWidgetPicksStarredThenMostContacted() {
        // Loading the state of a widget with no saved selection generates one; idling lets that
        // generation finish and send its finish broadcast.
        State.getState(ctx, 7);
        shadowOf(getMainLooper()).idle();
        // Phone 11 of the starred contact comes first, then 30 and 20 by times_contacted 9 and 5,
        // then 40, whose contact has no contacts row. The starred contact's other phone, 10, is
        // not picked.
        assertEquals("11,30,20,40,", ctx.getSharedPreferences("ContactsPlugin", 0).getString("selected-id-7", ""));
        assertTrue(shadowOf(ctx).getBroadcastIntents().stream().anyMatch(i -> "com.organizer.CONTACTS_GENERATE_FINISH_BROADCAST".equals(i.getAction())));
        assertEquals(ctx.getString(R.string.selected) + " : 4", Utils.getPluginWorker(ctx, 7, "contacts", 0).getStateString(ctx, 7));
    }

    @Test
    public void gridShowsChosenContactsAndPopupCallsOrTexts() {
        select("30,11,");
        ContactsFillerRemotesViewFactory grid = new ContactsFillerRemotesViewFactory(ctx, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        grid.onCreate();
        // There is one cell per selected id in stored order, so cell 0 is phone 30.
        assertEquals(2, grid.getCount());
        View cell = grid.getViewAt(0).apply(ctx, new FrameLayout(ctx));
        // With no photo, the cell shows the first letter of the name as text.
        assertEquals("Bob +4 B", ((TextView) cell.findViewById(R.id.contact_item_name)).getText() + " "
                + ((TextView) cell.findViewById(R.id.contact_item_phone)).getText() + " "
                + ((TextView) cell.findViewById(R.id.contact_item_photo_as_text)).getText());
        // Revoking READ_CONTACTS and refreshing leaves the grid with a single cell instead of the
        // two contacts.
        shadowOf(ctx).denyPermissions(READ_CONTACTS);
        grid.onDataSetChanged();
        assertEquals(1, grid.getCount());

        for (int button : new int[]{R.id.contactPhoneLayout, R.id.contactSmsLayout}) {
            Intent tap = new Intent(ctx, PopUpContactActivity.class).putExtra("_id", 30).putExtra("data1", "+4")
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
            // The bounds and extras mimic a tap on a grid cell. A fresh popup is built for each
            // button because each one finishes after its action.
            tap.setSourceBounds(new Rect(10, 100, 60, 150));
            Activity popup = Robolectric.buildActivity(PopUpContactActivity.class, tap).setup().get();
            shadowOf(getMainLooper()).idle();
            popup.findViewById(button).performClick();
            Intent started = shadowOf(popup).getNextStartedActivity();
            assertEquals(started.getAction() + " " + started.getDataString(),
                    button == R.id.contactPhoneLayout ? Intent.ACTION_CALL + " tel:+4" : Intent.ACTION_VIEW + " sms:+4");
            assertTrue(popup.isFinishing());
        }
    }

    @Test
    public void gridNeedsOnlyContactsReadPermission() {
        select("30,11,");
        // GET_ACCOUNTS is withheld to show that READ_CONTACTS alone still yields both cells.
        shadowOf(ctx).denyPermissions(GET_ACCOUNTS);
        ContactsFillerRemotesViewFactory grid = new ContactsFillerRemotesViewFactory(ctx, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        grid.onCreate();
        grid.onDataSetChanged();
        assertEquals(2, grid.getCount());
    }

    @Test
    public void gridSendsContactPhotoAsBitmap() throws Exception {
        File photo = new File(ctx.getCacheDir(), "bob.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 400 by 400 PNG in the cache dir becomes phone 30's photo through a file URI.
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalProvider.db.execSQL("UPDATE phones SET photo_uri = ? WHERE _id = 30", new Object[]{Uri.fromFile(photo).toString()});
        select("30,");
        ContactsFillerRemotesViewFactory grid = new ContactsFillerRemotesViewFactory(ctx, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        grid.onCreate();
        // A non-zero memory estimate shows the cell carries the decoded photo as a bitmap.
        assertTrue(grid.getViewAt(0).estimateMemoryUsage() > 0);
    }

    @Test
    public void popupDialsWithoutCallPermission() {
        // Without CALL_PHONE, the same button opens the dialer instead of calling.
        shadowOf(ctx).denyPermissions(CALL_PHONE);
        Intent tap = new Intent(ctx, PopUpContactActivity.class).putExtra("data1", "+4").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        tap.setSourceBounds(new Rect(10, 100, 60, 150));
        Activity popup = Robolectric.buildActivity(PopUpContactActivity.class, tap).setup().get();
        popup.findViewById(R.id.contactPhoneLayout).performClick();
        Intent started = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:+4", started.getAction() + " " + started.getDataString());
    }

    @Test
    public void settingsListKeepsOrder() {
        ArrayList<ContactData> items = new ArrayList<>();
        for (int i = 0; i < 12; i++) items.add(new ContactData());
        ContactsArrayAdapter adapter = new ContactsArrayAdapter(ctx, R.layout.contacts_list_item, items, 7);
        // The ordered map's keys must come back in the same order as the list.
        assertEquals(items, new ArrayList<>(adapter.getOrderedList().keySet()));
    }

    @Test
    public void settingsReorderDeleteAndAddFromBook() {
        select("30,11,20,");
        ActivityController<ConfigActivityContacts> screen = Robolectric.buildActivity(ConfigActivityContacts.class,
                Utils.getPluginWorker(ctx, 7, "contacts", 0).getConfigActivity(ctx, 7, 0)).setup();
        Activity a = screen.get();
        shadowOf(getMainLooper()).idle();
        ListView list = a.findViewById(R.id.selectedContacts);
        // Long-clicking row 0 starts a drag; the move lands one pixel inside row 1, and the up
        // event drops the row there.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, list.getChildAt(1).getTop() + 1, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 0, 0));
        shadowOf(getMainLooper()).idle();
        // Deleting the third row leaves two of the three selected phones.
        list.getChildAt(2).findViewById(R.id.deleteContact).performClick();
        assertEquals(2, list.getAdapter().getCount());
        a.findViewById(R.id.tab_add_spinner).performClick();
        Intent book = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ContactsBook.class.getName(), book.getComponent().getClassName());
        shadowOf(a).receiveResult(book, Activity.RESULT_OK, new Intent().putIntegerArrayListExtra(
                ConfigActivityContacts.SELECTED_CONTACTS_EXTRA, new ArrayList<>(Arrays.asList(11, 30, 40))));
        // The selection is written to preferences when the screen pauses, so the read below must
        // come after pause.
        screen.pause();
        assertEquals("11,30,40,", ctx.getSharedPreferences("ContactsPlugin", 0).getString("selected-id-7", ""));
    }

    ListView book() {
        Activity a = Robolectric.buildActivity(ContactsBook.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        ListView list = a.findViewById(R.id.all_contacts_list_view);
        // Lays out the list's children so rows can be read with getChildAt.
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void bookFastScrollSkipsContactWithoutName() {
        // No display_name is given, so the column is NULL. The nameless row sorts ahead of the
        // named ones and moves the B section from position 1 to 2.
        LocalProvider.row("phones", "_id", 50, "contact_id", 5, "data1", "+6", "has_phone_number", 1);
        assertEquals(2, ((SectionIndexer) book().getAdapter()).getPositionForSection(1));
    }

    @Test
    public void bookShowsContactWithEmptyName() {
        phone(5, "", 50, "+6", 0);
        ListView list = book();
        // A contact with an empty name still gets a row, listed first, and its photo text reads
        // N/A.
        assertEquals("N/A", ((TextView) list.getChildAt(0).findViewById(R.id.contactPhotoAsText)).getText().toString());
    }

    @Test
    public void bookListsAllPhonesSortedAndLimitsPicks() {
        select("30,");
        Activity a = Robolectric.buildActivity(ContactsBook.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        ListView list = a.findViewById(R.id.all_contacts_list_view);
        shadowOf(list).populateItems();
        // There is one section per initial letter, so Z, the fourth section, starts at position 3.
        assertArrayEquals(new Object[]{"A", "B", "C", "Z"}, ((SectionIndexer) list.getAdapter()).getSections());
        assertEquals(3, ((SectionIndexer) list.getAdapter()).getPositionForSection(3));
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            TextView separator = list.getAdapter().getView(i, null, list).findViewById(R.id.separatorForContacts);
            rows.append(((ContactData) list.getItemAtPosition(i)).name).append(separator.getVisibility() == View.VISIBLE ? separator.getText() : "").append(' ');
        }
        // Every phone gets its own row sorted by name, and only the first row of each letter shows
        // the separator, so the Z contact's second phone has none.
        assertEquals("AmyA BobB CatC ZedZ Zed ", rows.toString());
        shadowOf(list).performItemClick(0);
        a.onBackPressed();
        // Clicking row 0 adds phone 20 after the already selected 30, and going back returns the
        // combined list.
        assertEquals(Arrays.asList(30, 20), shadowOf(a).getResultIntent().getIntegerArrayListExtra(ConfigActivityContacts.SELECTED_CONTACTS_EXTRA));

        // Fifteen ids fill the limit outside advanced mode, so a further pick only shows the
        // toast. Once advanced mode is on, the same click is accepted and the list grows to 16.
        select("1,2,3,4,5,6,7,8,9,12,13,14,15,16,17,");
        a = Robolectric.buildActivity(ContactsBook.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        list = a.findViewById(R.id.all_contacts_list_view);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        assertEquals(ctx.getString(R.string.max_contacts_count_reached), ShadowToast.getTextOfLatestToast());
        BillingHelper.setAdvancedMode(ctx, true);
        shadowOf(list).performItemClick(0);
        a.onBackPressed();
        assertEquals(16, shadowOf(a).getResultIntent().getIntegerArrayListExtra(ConfigActivityContacts.SELECTED_CONTACTS_EXTRA).size());
    }
}
