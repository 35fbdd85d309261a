package com.gardatia.plugins.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.CallLog;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of contacts that merges phone entries belonging to the same contactId. It stores a
 * call-log count in timeContacted for each entry added.
 */
public class ContactsList extends ArrayList<ContactData> {

    private static final String TAG = ContactsList.class.getSimpleName();
    private ContentResolver contentResolver;

    public ContactsList(ContentResolver contentResolver) {
        super();
        this.contentResolver = contentResolver;
    }

    /**
     * Used for duplicate contacts; compares the id field, not the phone number.
     * An entry without a name counts as contained when the list is not empty.
     */
    @Override
    public boolean contains(Object object) {
        ContactData comparableObject = (ContactData) object;
        for (ContactData obj : this) {
            if (comparableObject == null || comparableObject.name == null){
                return true;
            } else if (obj.id == 0) {
                continue;
            } else if (obj.id == comparableObject.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries sharing a contactId are merged, keeping the number with the most calls
     */
    @Override
    public boolean add(ContactData contactData) {

        if (contactData.contactId == 0) { // No contact id - append without merging
            contactData.timeContacted = getCallCount(contactData);
            return super.add(contactData);
        }

        // The first entry for a contactId keeps its number until a later number has strictly more
        // calls, so ties keep the earlier number.
        for (ContactData contactToUpdate : this) {
            if (contactToUpdate.contactId == contactData.contactId) {
                contactData.timeContacted = getCallCount(contactData);
                if (contactToUpdate.timeContacted < contactData.timeContacted) { // Keep the most called number
                    contactToUpdate.id = contactData.id;
                    contactToUpdate.timeContacted = contactData.timeContacted;
                    contactToUpdate.phoneNumber = contactData.phoneNumber;
                }
                return true;
            }
        }

        contactData.timeContacted = getCallCount(contactData);
        return super.add(contactData);
    }

    /**
     * Counts call-log rows whose NUMBER equals cd.phoneNumber exactly, so differently formatted
     * numbers do not match. Returns 0 for an empty number.
     */
    private int getCallCount(ContactData cd) {
        int count = 0;
        if (TextUtils.isEmpty(cd.phoneNumber)){
            return count;
        }
        try {
            Cursor contactCallHistory = contentResolver.query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER}, CallLog.Calls.NUMBER + " = ?",
                new String[]{cd.phoneNumber}, null);
            count = contactCallHistory.getCount();
            contactCallHistory.close();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (SecurityException e){
            // No access to the call log, count stays 0
        }
        return count;
    }
}
