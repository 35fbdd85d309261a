/*
 * Lets the user choose which contacts one home-screen widget shows, and in what order. It reads
 * the widget id from the launching intent and loads that widget's saved selection through
 * ContactsBook. The loaded list is shared by the drag-and-drop list view and its adapter. Picking
 * is done in ContactsBook, whose ids come back in onActivityResult and are merged with the current
 * list. onPause writes the displayed order back to shared preferences and tells the widget's two
 * grid views to reload.
 */
package com.gardatia.plugins.contacts;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.gardatia.R;
import com.gardatia.local.utils.lists.draganddrop.ContactsArrayAdapter;
import com.gardatia.local.utils.lists.draganddrop.DynamicListView;

import java.util.ArrayList;
import java.util.Iterator;

public class ConfigActivityContacts extends Activity implements View.OnClickListener {
    public static final String PREFS_NAME = "ContactsPlugin";
    /**
     * Formatted with the widget id, so widget 42 stores its ids under "selected-id-42";
     * ContactsBook reads and writes the same key.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static final String PREFS_SELECTED_IDS_PATTERN = "selected-id-%d";
    public static final String SELECTED_CONTACTS_EXTRA = "SELECTED_CONTACTS_EXTRA";
    /**
     * Request code that onActivityResult checks before reading the picker's result.
     */
    public static final int PICK_CONTACTS_REQUEST = 12;
    private static final String TAG = ConfigActivityContacts.class.getSimpleName();

    private DynamicListView mListView;

    private ArrayList<ContactData> mContactData;
    private ContactsArrayAdapter mAdapter;
    private int mAppWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The activity is finished when the extras are missing or hold no valid widget id.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }
        } else {
            finish();
        }

        setContentView(R.layout.config_activity_contacts);

        //configure activity title
        setTitle(R.string.contacts_label);

        // One list instance is handed to both the adapter and the list view, so onActivityResult
        // can rebuild it in place and then only has to notify the adapter.
        mContactData = new ArrayList<>();
        mContactData.addAll(ContactsBook.fillWithSavedContactData(this, mAppWidgetId));
        mAdapter = new ContactsArrayAdapter(this, R.layout.contacts_list_item, mContactData, mAppWidgetId);

        mListView = (DynamicListView) findViewById(R.id.selectedContacts);
        mListView.setContactList(mContactData);
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // When a row is recycled its photo is cleared so the reused view does not briefly show the
        // previous contact's image; a row without a holder gets an empty one attached.
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ContactsArrayAdapter.ViewHolder holder = (ContactsArrayAdapter.ViewHolder) view.getTag();
                if (holder == null) {
                    holder = new ContactsArrayAdapter.ViewHolder();
                    view.setTag(holder);
                }
                if (holder.contactPhoto != null) {
                    holder.contactPhoto.setImageDrawable(null);
                    holder.contactPhoto.setImageBitmap(null);
                    holder.contactPhoto.setImageURI(null);
                }
            }
        });



        TextView addButtonText = ((TextView) findViewById(R.id.tab_add_spinner_value));
        addButtonText.setText(R.string.plugin_add);
        View addButton = findViewById(R.id.tab_add_spinner);
        addButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent contactsBookActivity = new Intent(this, ContactsBook.class);
        contactsBookActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        startActivityForResult(contactsBookActivity, PICK_CONTACTS_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        if (requestCode == PICK_CONTACTS_REQUEST && resultCode == RESULT_OK) {
            // pick contacts request returned successful result
            ArrayList<Integer> selectedContacts = data.getIntegerArrayListExtra(SELECTED_CONTACTS_EXTRA);
            // apply updates (add newly added and remove removed)
            ArrayList<ContactData> resultArray = new ArrayList<>(selectedContacts.size());
            // Keeps contacts that are still picked in their current order and removes their ids
            // from selectedContacts, so only new ids remain afterwards. Example: current 3, 7, 9
            // and picked 9, 3, 12 give resultArray 3, 9 and leave 12 to be loaded.
            for (ContactData originalContact : mContactData) {
                for (Iterator<Integer> iterator = selectedContacts.iterator(); iterator.hasNext(); ) {
                    Integer selectedId = iterator.next();
                    if (selectedId.equals(originalContact.id)) {
                        resultArray.add(originalContact);
                        iterator.remove();
                    }
                }
            }
            // add remaining new contacts
            String[] ids = new String[selectedContacts.size()];
            for (int i = 0; i < selectedContacts.size(); i++) {
                ids[i] = String.valueOf(selectedContacts.get(i));
            }
            // populate dynamic list adapter with resulting array
            mContactData.clear();
            mContactData.addAll(resultArray);
            // fillContactData builds one placeholder per id and throws for zero ids, so the query
            // is skipped when nothing new was picked.
            if (ids.length > 0) {
                mContactData.addAll(ContactsBook.fillContactData(this, ids));
            }
            mAdapter.notifyDataSetChanged(null);
        }
    }

    protected void onPause() {
        super.onPause();
        // save selected contacts to preferences
        ListAdapter sortedList = mListView.getAdapter();
        // Ids are written in the adapter's current order, each followed by a comma, e.g.
        // "3,9,12,"; the trailing comma is dropped by split when the string is read back.
        StringBuilder selectedContactsIds = new StringBuilder();
        for (int i = 0; i < sortedList.getCount(); i++) {
            ContactData contactData = (ContactData) sortedList.getItem(i);
            selectedContactsIds.append(contactData.id).append(",");
        }

        String key = String.format(PREFS_SELECTED_IDS_PATTERN, mAppWidgetId);
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(key, selectedContactsIds.toString());
        editor.apply();

        // notify widget using its contacts collection has been updated
        android.appwidget.AppWidgetManager.getInstance(this).notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.contacts_grid_bottom);
        android.appwidget.AppWidgetManager.getInstance(this).notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.contacts_grid_side);

    }

}
