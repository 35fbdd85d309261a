/*
 * Picks up to Constants.Contacts.DEFAULT_CONTACTS_COUNT phone contacts in a background AsyncTask
 * and saves their ids per widget in the "ContactsPlugin" preferences. The task fills a
 * ContactsList in up to three passes: starred phone rows first, then contacts with a phone number
 * ordered by times contacted, then every phone row. Each later pass runs only while the list is
 * still short. ContactsList.add merges rows of the same contact, and contains skips ids already
 * present. When the task finishes, onPostExecute broadcasts
 * com.organizer.CONTACTS_GENERATE_FINISH_BROADCAST.
 */
package com.gardatia.plugins.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;

import com.gardatia.local.utils.Constants;

import java.util.ArrayList;

public class ContactsListInflater {

    private static final String TAG = ContactsListInflater.class.getSimpleName();

    /**
     * Below Honeycomb nothing runs, so nothing is saved and no finish broadcast is sent.
     */
    public static void generate(final Context context, int appWidgetId) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ContactTaskInflater(context, appWidgetId).execute();
            }
    }

    /**
     * Each id is followed by a comma, so ids 12 and 40 are stored as "12,40,", and an empty list
     * is stored as "". The key uses the same format that SOWContactsPlugin.deleteData removes.
     */
    private static void saveSelectedContacts(Context context, int appWidgetId, ArrayList<ContactData> contacts) {
        StringBuilder buff = new StringBuilder();
        for (ContactData contactData : contacts) {
            buff.append(contactData.id).append(",");
        }
        SharedPreferences.Editor editor =
                context.getSharedPreferences("ContactsPlugin", Context.MODE_PRIVATE)
                        .edit();
        editor.putString(String.format("selected-id-%d", appWidgetId), buff.toString());
        editor.apply();
    }

    /**
     * Reads a Contacts-table row; id comes from NAME_RAW_CONTACT_ID, and lookup is kept to find
     * that contact's phone rows. No phone number or contactId is set here.
     */
    public static ContactData getContactWithLookup(Cursor cur) {
        ContactData contactData = new ContactData();
        String photoUri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        int id = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.NAME_RAW_CONTACT_ID));
        String lookup = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        contactData.name = name;
        contactData.photoUri = photoUri;
        contactData.id = id;
        contactData.lookup = lookup;
        return contactData;
    }

    /**
     * Reads a Phone data row. The normalised number is preferred, and the raw NUMBER column is
     * used when that column is missing or null. id is the phone row's _ID, and contactId groups
     * the rows of one contact for merging in ContactsList.add.
     */
    public static ContactData getContactDataFromCursor(Cursor cur) {
        ContactData contactData = new ContactData();
        String photoUri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

        // getColumnIndex returns -1 when the cursor has no such column.
        int normalisedNumberIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
        String phoneNumber = null;
        if (normalisedNumberIndex != -1) {
            phoneNumber = cur.getString(normalisedNumberIndex);
        }
        int id = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
        int phoneNumberIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        if (phoneNumber == null) {
            phoneNumber = cur.getString(phoneNumberIndex);
        }

        contactData.contactId = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
        contactData.name = name;
        contactData.phoneNumber = phoneNumber;
        contactData.photoUri = photoUri;
        contactData.id = id;

        return contactData;
    }

    public static class ContactTaskInflater extends AsyncTask<Void, Void, Integer> {

        private Context context;
        private int appWidgetId;

        private ContactTaskInflater(Context context, int appWidgetId) {
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A ContactsList is used instead of a plain ArrayList, so add merges rows sharing a
            // contactId and queries the call log for each entry.
            ArrayList<ContactData> contactsList = new ContactsList(context.getContentResolver());
            Cursor contactIdCursor;

            // First get the users starred contacts
            // The contacts permission may be missing
            if (Build.VERSION.SDK_INT >= 23) {
                try {
                    contactIdCursor = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.STARRED + " = ?",
                            new String[]{"1"}, null);
                }
                catch(SecurityException se){
                    // With the permission refused, the task returns 0 without saving, so the
                    // selection saved earlier is kept; onPostExecute still sends the broadcast.
                    return contactsList.size();
                }
            } else {
                    // Below API 23 the permission is granted at install, so no SecurityException
                    // handling is used.
                    contactIdCursor = context.getContentResolver().query(
                           ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.STARRED + " = ?",
                        new String[]{"1"}, null);
            }

            if (contactIdCursor != null) {
                if (contactIdCursor.moveToFirst()) {
                    // The size check follows each add, and add grows the list by at most one, so
                    // the loop stops once the list reaches the limit. This pass skips contains;
                    // duplicates are handled only by the contactId merge in add.
                    do {
                        ContactData contactData = getContactDataFromCursor(contactIdCursor);

                        contactsList.add(contactData);

                    } while (contactIdCursor.moveToNext() && contactsList.size() < Constants.Contacts.DEFAULT_CONTACTS_COUNT);
                }
                contactIdCursor.close();
            }

            // Runs only if the starred contacts did not fill the list.
            if (contactsList.size() < Constants.Contacts.DEFAULT_CONTACTS_COUNT) {
                if (ContactsContract.Contacts.CONTENT_URI != null && ContactsContract.CommonDataKinds.Phone.CONTENT_URI != null) {

                    // Ordering by TIMES_CONTACTED descending means the most-contacted people are
                    // considered first.
                    Cursor contactLookUpCursorTimesContacted = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?",
                            new String[]{"1"}, ContactsContract.Contacts.TIMES_CONTACTED + " DESC");

                    if (contactLookUpCursorTimesContacted != null && contactLookUpCursorTimesContacted.moveToFirst()) {

                        do {
                            ContactData contactData = getContactWithLookup(contactLookUpCursorTimesContacted);
                            // Fetches the phone rows of this contact by its lookup key, so the
                            // saved entry carries a phone row id and number.
                            Cursor phoneNumberCursor = context.getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?",
                                    new String[]{contactData.lookup}, null);

                            if (phoneNumberCursor != null) {

                                // Only the first phone row of the contact is used. Without one,
                                // contactData keeps the Contacts-row data with no number.
                                if (phoneNumberCursor.moveToFirst()) {
                                    contactData = getContactDataFromCursor(phoneNumberCursor);
                                }
                                phoneNumberCursor.close();
                            }

                            // contains matches on id; a contact already present from the starred
                            // pass is therefore not added again.
                            if (!contactsList.contains(contactData)) {
                                contactsList.add(contactData);
                            }

                        } while (contactLookUpCursorTimesContacted.moveToNext() && contactsList.size() < Constants.Contacts.DEFAULT_CONTACTS_COUNT);

                    }
                    if (contactLookUpCursorTimesContacted != null) {
                        contactLookUpCursorTimesContacted.close();
                    }
                }
            }

            // If we are still not up to the max number, just do the default
            // sorting query
            if (contactsList.size() < Constants.Contacts.DEFAULT_CONTACTS_COUNT) {
                // The last pass reads every phone row in the provider's default order, with no
                // filter.
                Cursor phoneNumberCursor = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
                        null);

                if (phoneNumberCursor != null && phoneNumberCursor.moveToFirst()) {
                    do {
                        ContactData contactData = getContactDataFromCursor(phoneNumberCursor);
                        if (!contactsList.contains(contactData)) {
                            contactsList.add(contactData);
                        }
                    } while (phoneNumberCursor.moveToNext() && contactsList.size() < Constants.Contacts.DEFAULT_CONTACTS_COUNT);
                }
                if (phoneNumberCursor != null) {
                    phoneNumberCursor.close();
                }
            }

            //Save selected configuration
            saveSelectedContacts(context, appWidgetId, contactsList);
            // The selection is saved even when fewer than the limit were found.
            return contactsList.size();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Runs on the main thread after the save and sends the broadcast whatever the returned
            // count.
            context.sendBroadcast(new Intent("com.organizer.CONTACTS_GENERATE_FINISH_BROADCAST"));
        }
    }
}
