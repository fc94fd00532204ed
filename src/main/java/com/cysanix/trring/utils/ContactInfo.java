/*
 * Holds a contact's name, number, integer id and image Uri, all set once in the constructor. Only
 * getters follow, so the values don't change after construction, and nulls are kept as given.
 */
package com.cysanix.trring.utils;

import android.net.Uri;

public  class ContactInfo {
    private String name;
    private String number;
    private int contactId;
    private Uri image;

    public ContactInfo(String name, String number, int contactId, Uri image) {
        this.name = name;
        this.number = number;
        this.contactId = contactId;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getContactId() {
        return contactId;
    }

    public Uri getImage() {
        return image;
    }
}
