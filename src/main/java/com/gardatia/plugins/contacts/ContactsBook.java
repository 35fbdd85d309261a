/*
 * Shows every phone entry from the device contacts in an indexable, name-sorted list with
 * checkboxes, and returns the checked ids to ConfigActivityContacts on back press. onCreate loads
 * the rows, builds the alphabet index in mSection and seeds SelectedContacts from the ids saved
 * for the widget. Row clicks then toggle entries in that list, capped at 15 unless the
 * advanced-mode check passes. The static helpers read the saved id string from shared preferences
 * and turn ids into ContactData rows through the contacts provider, keeping the order of the given
 * ids.
 */
package com.gardatia.plugins.contacts;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.gardatia.R;
import com.gardatia.State;
import com.gardatia.billing.BillingHelper;
import com.gardatia.local.utils.lists.indexable.IndexableListView;
import com.gardatia.local.utils.lists.indexable.StringMatcher;
import com.gardatia.theme.Theme;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ContactsBook extends Activity {

    private static final String TAG = ContactsBook.class.getSimpleName();
    private SelectedContacts selectedContacts;
    private ArrayList<ContactData> mItems = new ArrayList<>();
    private int mAppWidgetId;
    private Theme mTheme;
    /**
     * Distinct upper-cased first letters of contact names, in the order they first appear; it
     * backs the fast-scroll sections.
     */
    private String mSection = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }
        } else {
            finish();
        }

        // The theme supplies the colors of the letter tiles drawn for contacts without a photo.
        mTheme = State.getState(getApplicationContext(), mAppWidgetId).getTheme();

        this.setTitle(R.string.contacts_label);
        setContentView(R.layout.activity_contacts_book);

        getContactsWithNumber();
        // getContactsWithNumber has to run first, because addSeparator walks mItems and the
        // adapter below is built from it.
        selectedContacts = new SelectedContacts();
        selectedContacts.addSeparator();
        ContactsAdapter adapter = new ContactsAdapter(this, R.layout.contacts_list_item, mItems);
        final IndexableListView listView = (IndexableListView) findViewById(R.id.all_contacts_list_view);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        // Recycled rows have their photo cleared so a reused view does not show the previous
        // contact's image.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ContactsBook.ViewHolder holder = (ContactsBook.ViewHolder) view.getTag();
                if (holder == null) {
                    holder = new ContactsBook.ViewHolder();
                    view.setTag(holder);
                }
                if (holder.contactPhoto != null) {
                    holder.contactPhoto.setImageDrawable(null);
                    holder.contactPhoto.setImageBitmap(null);
                    holder.contactPhoto.setImageURI(null);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.isSelected);
                // Checking is refused with a toast once the cap is reached, but unchecking is
                // always allowed. Both the row's ContactData flag and SelectedContacts are
                // updated, so a recycled row redraws with the right state.
                if (!checkBox.isChecked() && !selectedContacts.isCanBeAdded()) {
                    Toast.makeText(ContactsBook.this, R.string.max_contacts_count_reached, Toast.LENGTH_SHORT).show();
                } else {
                    checkBox.setChecked(!checkBox.isChecked());
                    ContactData data = (ContactData) listView.getAdapter().getItem(position);
                    data.isSelected = checkBox.isChecked();
                    selectedContacts.setInList(data.id, checkBox.isChecked());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result carries the current id list, which ConfigActivityContacts reads under
        // SELECTED_CONTACTS_EXTRA and merges with its own list; only this path sets RESULT_OK.
        Intent intent = new Intent();
        ArrayList<Integer> data = selectedContacts.getListIds();
        intent.putIntegerArrayListExtra(ConfigActivityContacts.SELECTED_CONTACTS_EXTRA, data);
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Loads the rows saved for a widget. A missing or empty preference gives an empty list;
     * otherwise "5,9," splits into 5 and 9, because split drops the trailing empty piece, and
     * those rows are fetched in that order.
     */
    public static ArrayList<ContactData> fillWithSavedContactData(Context context, int appWidgetId) {
        String selectedContacts = null;
        ArrayList<ContactData> result;

        String key = String.format(ConfigActivityContacts.PREFS_SELECTED_IDS_PATTERN, appWidgetId);
        SharedPreferences prefs = context.getSharedPreferences(ConfigActivityContacts.PREFS_NAME, MODE_PRIVATE);

        selectedContacts = prefs.getString(key, selectedContacts);
        if (selectedContacts != null) {
            if (selectedContacts.length() < 1) {
                result = new ArrayList<>();
            } else {
                String[] selectedIds = selectedContacts.split(",");
                result = fillContactData(context, selectedIds);
            }
        } else {
            result = new ArrayList<>();
        }

        return result;
    }

    public static ArrayList<ContactData> fillContactData(Context context, String[] ids) {
        ArrayList<ContactData> savedContactDataList = new ArrayList<>();
        // Matches Phone._ID against one placeholder per id, with the ids passed as bound
        // arguments; an empty ids array makes makePlaceholders throw.
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone._ID + " IN ( " + makePlaceholders(ids.length) + ")", ids, null);

        if (phones != null) {
            if (phones.moveToFirst()) {
                do {
                    ContactData data = ContactsListInflater.getContactDataFromCursor(phones);
                    savedContactDataList.add(data);
                } while (phones.moveToNext());
            }
            phones.close();
        }

        // sort via temp list because List<E>.add() doesn't support non-sequential index
        ArrayList<ContactData> sortedContactDataList = new ArrayList<>(savedContactDataList.size());
        // The loop adds size+1 nulls, and each match is then inserted at index i, pushing the
        // nulls back, so matches end up at the front in the order of ids. Example: ids 9, 5 with
        // rows for 5 and 9 give 9, 5, null, null, null before stripping.
        while (sortedContactDataList.size() <= savedContactDataList.size()) {
            sortedContactDataList.add(null);    // pre-allocate the right size list
        }
        // set contacts at positions mirroring selected ids
        int i = 0;
        for (String selected : ids) {
            // Empty pieces and ids with no matching row are skipped, so the result can be shorter
            // than ids; a non-numeric piece makes parseInt throw.
            if (!TextUtils.isEmpty(selected)) {
                Integer id = Integer.parseInt(selected);
                for (ContactData stored : savedContactDataList) {
                    if (stored.id == id) {
                        sortedContactDataList.add(i, stored);
                        i++;
                        break;
                    }
                }
            }
        }
        // strip nullified items from list
        for (Iterator<ContactData> iterator = sortedContactDataList.iterator(); iterator.hasNext(); ) {
            ContactData contactData = iterator.next();
            if (contactData == null) {
                iterator.remove();
            }
        }
        return sortedContactDataList;
    }

    /**
     * Builds "?,?,?" for len 3, and the capacity len*2-1 is exactly that length. A len below 1
     * throws instead of producing an empty IN clause.
     */
    private static String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    private void getContactsWithNumber() {
        ContentResolver cr = getContentResolver();
        // Rows come back sorted by display name, so mItems and the letter order in mSection follow
        // that sort.
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        if (phones != null) {
            while (phones.moveToNext()) {
                // Only rows whose HAS_PHONE_NUMBER is non-zero are kept.
                if (phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) != 0) {
                    ContactData data = ContactsListInflater.getContactDataFromCursor(phones);
                    mItems.add(data);
                    if (data.name != null && data.name.length() >= 1) {
                        // Example: the names "anna", "Bob", "alex" give mSection "AB".
                        char ch = data.name.toUpperCase().charAt(0);
                        if (!mSection.contains(String.valueOf(ch))) {
                            mSection = mSection + ch;
                        }
                    }
                }
            }
            phones.close();
        }
    }

    /**
     * Parses the saved id string for a widget. With nothing saved, the default "" splits into one
     * empty piece, parseInt fails and the method returns null, as it also does for any non-numeric
     * piece, so callers must handle null.
     */
    public static List<Integer> readSavedContacts(Context context, int appWidgetId) {
        String savedIds = context.getSharedPreferences(ConfigActivityContacts.PREFS_NAME, MODE_PRIVATE)
                .getString(String.format(ConfigActivityContacts.PREFS_SELECTED_IDS_PATTERN, appWidgetId), "");
        String[] idStrings = savedIds.split(",");
        Integer[] ids = new Integer[idStrings.length];
        for (int i = 0; i < idStrings.length; i++) {
            try {
                ids[i] = Integer.parseInt(idStrings[i]);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        return Arrays.asList(ids);
    }

    public enum SeparatorVisibility {VISIBLE, GONE}

    private class ContactsAdapter extends ArrayAdapter<ContactData> implements SectionIndexer {
        /**
         * A copy of the rows taken at construction. getView reads from it, while getItem and
         * getCount use the list passed to super, which holds the same rows.
         */
        private ArrayList<ContactData> stateList = new ArrayList<>();
        private int textViewResourceId;

        public ContactsAdapter(Context context, int textViewResourceId, ArrayList<ContactData> stateList) {
            super(context, textViewResourceId, stateList);
            this.stateList.addAll(stateList);
            this.textViewResourceId = textViewResourceId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ContactsBook.ViewHolder holder;
            if (view == null) {
                //inflate the item from a layout xml file
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(textViewResourceId, null);
                holder = new ContactsBook.ViewHolder();
                holder.nameTxtView = (TextView) view.findViewById(R.id.userName);
                holder.phoneTxtView = (TextView) view.findViewById(R.id.userPhone);
                holder.isSelectedCheckBox = (CheckBox) view.findViewById(R.id.isSelected);
                holder.contactPhoto = (ImageView) view.findViewById(R.id.contactPhoto);
                holder.contactPhotoAsText = (TextView) view.findViewById(R.id.contactPhotoAsText);
                holder.separatorView = (TextView) view.findViewById(R.id.separatorForContacts);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ContactData contactData = stateList.get(position);
            holder.nameTxtView.setText(contactData.name);
            holder.phoneTxtView.setText(contactData.phoneNumber);


            // A photo is decoded at the row's photo dimension; if the file cannot be found, the
            // image stays cleared by the setImageURI(null) call above.
            if (contactData.photoUri != null) {
                holder.contactPhotoAsText.setVisibility(View.GONE);
                holder.contactPhoto.setVisibility(View.VISIBLE);
                holder.contactPhoto.setImageURI(null);
                int requiredSize = getResources().getDimensionPixelSize(R.dimen.contact_list_item_photo_size);
                try {
                    Bitmap bitmap = ContactsUtils.decodeFile(getApplicationContext(), contactData.photoUri, requiredSize, requiredSize);
                    holder.contactPhoto.setImageBitmap(bitmap);
                    holder.contactPhoto.invalidate();
                } catch (FileNotFoundException e) {
                    // do nothing, set empty photo
                }
                holder.contactPhoto.invalidate();
            } else {
                // Without a photo, a tile shows the name's first character, or "N/A" for an empty
                // name, in theme colors chosen by row position.
                int[] colors = mTheme.getContactTextViewColors(position);
                holder.contactPhotoAsText.setVisibility(View.VISIBLE);
                holder.contactPhoto.setImageURI(null);
                holder.contactPhoto.setVisibility(View.GONE);
                holder.contactPhotoAsText.setText(!TextUtils.isEmpty(contactData.name) ? String.valueOf(contactData.name.charAt(0)) : "N/A");
                holder.contactPhotoAsText.setBackgroundColor(colors[0]);
                holder.contactPhotoAsText.setTextColor(colors[1]);
            }

            // The box is checked if either the row's flag or the saved selection says so, which
            // covers ids loaded from preferences before any click.
            holder.isSelectedCheckBox.setChecked(contactData.isSelected);
            if (selectedContacts.isSelected(contactData.id)) {
                holder.isSelectedCheckBox.setChecked(true);
            }

            // The separator shows the raw first character, the same one addSeparator compared.
            if (contactData.separatorVisibility == ContactsBook.SeparatorVisibility.VISIBLE) {
                holder.separatorView.setVisibility(View.VISIBLE);
                holder.separatorView.setText(String.valueOf(contactData.name.charAt(0)));
            } else {
                holder.separatorView.setVisibility(View.GONE);
            }


            return view;
        }

        @Override
        public int getPositionForSection(int section) {
            // Walks back from the requested section to earlier ones until one has a matching item.
            // Section 0 matches any leading digit instead of its own letter. Items without a name
            // are skipped. Falls back to position 0.
            for (int i = section; i >= 0; i--) {
                for (int j = 0; j < getCount(); j++) {
                    if (TextUtils.isEmpty(getItem(j).name)) {
                        continue;
                    }
                    if (i == 0) {
                        // the first section holds names starting with a digit
                        for (int k = 0; k <= 9; k++) {
                            if (StringMatcher.match(String.valueOf(getItem(j).name.charAt(0)), String.valueOf(k)))
                                return j;
                        }
                    } else if (StringMatcher.match(String.valueOf(getItem(j).name.charAt(0)), String.valueOf(mSection.charAt(i))))
                        return j;
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // The section of the item's upper-cased first letter, or 0 for an item without a name.
            String name = getItem(position).name;
            // indexOf gives -1 for a character not in mSection, which Math.max turns into section
            // 0.
            return TextUtils.isEmpty(name) ? 0 : Math.max(0, mSection.indexOf(name.toUpperCase().charAt(0)));
        }

        @Override
        public Object[] getSections() {
            // One single-letter string per character of mSection, so section i corresponds to
            // mSection.charAt(i).
            String[] sections = new String[mSection.length()];
            for (int i = 0; i < mSection.length(); i++)
                sections[i] = String.valueOf(mSection.charAt(i));
            return sections;
        }
    }

    private class ViewHolder {
        ImageView contactPhoto;
        TextView nameTxtView;
        TextView phoneTxtView;
        TextView contactPhotoAsText;
        CheckBox isSelectedCheckBox;
        TextView separatorView;
    }

    private class SelectedContacts {
        /**
         * Ids currently chosen, in the order they were loaded or clicked; this list object is what
         * onBackPressed returns.
         */
        private ArrayList<Integer> listIds = new ArrayList<>();

        private SelectedContacts() {
            // readSavedContacts returns null when nothing valid is saved, leaving the list empty.
            List<Integer> savedContacts = readSavedContacts(ContactsBook.this, mAppWidgetId);
            if (savedContacts != null) {
                listIds.addAll(savedContacts);
            }
        }

        public void setInList(int id, boolean isSelected) {
            if (isSelected) {
                add(id);
            } else {
                remove(id);
            }
        }

        private void add(int id) {
            listIds.add(id);
        }

        private void remove(int id) {
            // Boxing makes this call ArrayList.remove(Object), which removes the first matching
            // id; remove(int) would treat the id as an index.
            Integer removableObj = id;
            listIds.remove(removableObj);
        }

        public boolean isSelected(int id) {
            return listIds.contains(id);
        }

        public String toList() {
            StringBuilder buff = new StringBuilder();
            for (Integer id : listIds) {
                buff.append(id).append(",");
            }
            return buff.toString();
        }

        public boolean isCanBeAdded() {
            // At most 15 ids are allowed unless BillingHelper reports advanced mode.
            return BillingHelper.getAdvancedMode(getApplicationContext()) || listIds.size() < 15;
        }

        public void addSeparator() {
            // Marks a row whenever its first character differs from that of the last named row
            // before it; rows with empty names are skipped and do not reset the comparison.
            // Example: Ann, Amy, Bob mark Ann and Bob.
            char previousChar = 0;
            for (ContactData contactData : mItems) {
                if (!TextUtils.isEmpty(contactData.name) && contactData.name.charAt(0) != previousChar) {
                    previousChar = contactData.name.charAt(0);
                    contactData.separatorVisibility = ContactsBook.SeparatorVisibility.VISIBLE;
                }
            }
        }

        public ArrayList<Integer> getListIds() {
            // The field itself is returned, so the result intent carries the current selection.
            return listIds;
        }
    }

}
