package com.gardatia.plugins.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Chooses up to 15 phone entries for a widget on a background thread and saves their ids.
 */
public class ContactsListInflater {

    private static final String TAG = ContactsListInflater.class.getSimpleName();

    public static void generate(final Context context, int appWidgetId) {
            // Below HONEYCOMB nothing is generated and no finish broadcast is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ContactTaskInflater(context, appWidgetId).execute();
            }
    }

    /**
     * Stored as comma-separated data row ids with a trailing comma; for example, ids 12 and 40
     * give "12,40,". deleteData removes the same per-widget key.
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
     * Reads a Contacts row. id is NAME_RAW_CONTACT_ID and no phone number is set; the result
     * mainly supplies the lookup key.
     */
    public static ContactData getContactWithLookup(Cursor cur) {
        ContactData mData = new ContactData();
        String photoUri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        int id = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.NAME_RAW_CONTACT_ID));
        String lookup = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        mData.name = name;
        mData.photoUri = photoUri;
        mData.id = id;
        mData.lookup = lookup;
        return mData;
    }

    /**
     * Prefers the normalized number when that column exists and is non-null, otherwise falls back
     * to the raw NUMBER. id is the Phone data row _ID, which ContactsList.contains compares.
     */
    public static ContactData getContactDataFromCursor(Cursor cur) {
        ContactData mData = new ContactData();
        String photoUri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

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

        mData.contactId = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
        mData.name = name;
        mData.phoneNumber = phoneNumber;
        mData.photoUri = photoUri;
        mData.id = id;

        return mData;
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
            // Uses ContactsList so that add merges entries by contactId and records call counts.
            ArrayList<ContactData> mContactsList = new ContactsList(context.getContentResolver());
            Cursor contactIdCursor;

            // First get the users starred contacts
            // The contacts permission may be missing
            if (Build.VERSION.SDK_INT >= 23) {
                // On API 23+ a SecurityException ends the task with 0 and saves nothing.
                // onPostExecute still runs and broadcasts.
                try {
                    contactIdCursor = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.STARRED + " = ?",
                            new String[]{"1"}, null);
                }
                catch(SecurityException se){
                    return mContactsList.size();
                }
            } else {
                    contactIdCursor = context.getContentResolver().query(
                           ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.STARRED + " = ?",
                        new String[]{"1"}, null);
            }

            if (contactIdCursor != null) {
                if (contactIdCursor.moveToFirst()) {
                    do {
                        ContactData mData = getContactDataFromCursor(contactIdCursor);

                        // Starred entries skip the contains check and rely on ContactsList.add
                        // merging by contactId. The cap of 15 is checked after each add.
                        mContactsList.add(mData);

                    } while (contactIdCursor.moveToNext() && mContactsList.size() < 15);
                }
                contactIdCursor.close();
            }

            // Second pass: contacts that have a phone number, in descending TIMES_CONTACTED order.
            if (mContactsList.size() < 15) {
                if (ContactsContract.Contacts.CONTENT_URI != null && ContactsContract.CommonDataKinds.Phone.CONTENT_URI != null) {

                    Cursor contactLookUpCursorTimesContacted = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?",
                            new String[]{"1"}, ContactsContract.Contacts.TIMES_CONTACTED + " DESC");

                    if (contactLookUpCursorTimesContacted != null && contactLookUpCursorTimesContacted.moveToFirst()) {

                        do {
                            ContactData mData = getContactWithLookup(contactLookUpCursorTimesContacted);
                            Cursor phoneNumberCursor = context.getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?",
                                    new String[]{mData.lookup}, null);

                            if (phoneNumberCursor != null) {

                                // Only the first phone row of the contact is used. Without one,
                                // mData keeps the Contacts-row data with no number.
                                if (phoneNumberCursor.moveToFirst()) {
                                    mData = getContactDataFromCursor(phoneNumberCursor);
                                }
                                phoneNumberCursor.close();
                            }

                            // contains compares the Phone _ID, so a phone row already taken as
                            // starred is skipped here.
                            if (!mContactsList.contains(mData)) {
                                mContactsList.add(mData);
                            }

                        } while (contactLookUpCursorTimesContacted.moveToNext() && mContactsList.size() < 15);

                    }
                    if (contactLookUpCursorTimesContacted != null) {
                        contactLookUpCursorTimesContacted.close();
                    }
                }
            }

            // If we are still not up to the max number, just do the default
            // sorting query
            if (mContactsList.size() < 15) {
                // Third pass: all phone rows in the provider's default order, until 15 entries are
                // reached.
                Cursor phoneNumberCursor = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
                        null);

                if (phoneNumberCursor != null && phoneNumberCursor.moveToFirst()) {
                    do {
                        ContactData mData = getContactDataFromCursor(phoneNumberCursor);
                        if (!mContactsList.contains(mData)) {
                            mContactsList.add(mData);
                        }
                    } while (phoneNumberCursor.moveToNext() && mContactsList.size() < 15);
                }
                if (phoneNumberCursor != null) {
                    phoneNumberCursor.close();
                }
            }

            //Save selected configuration
            saveSelectedContacts(context, appWidgetId, mContactsList);
            return mContactsList.size();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Sent after every run that reaches onPostExecute, including the early return.
            context.sendBroadcast(new Intent("com.organizer.CONTACTS_GENERATE_FINISH_BROADCAST"));
        }
    }
}
