/*
 * Holds one phone entry's fields for the contact lists, plus a selection flag and a separator
 * visibility that starts hidden.
 */
package com.gardatia.plugins.contacts;

public class ContactData {
    public int id;
    public int contactId;
    public String name;
    public String phoneNumber;
    public String lookup;
    public boolean isSelected;

    public String photoUri;
    public int timeContacted;
    ContactsBook.SeparatorVisibility separatorVisibility = ContactsBook.SeparatorVisibility.GONE;
}
