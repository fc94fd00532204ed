package com.cysanix.trring.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.cysanix.trring.utils.ContactInfo;

import java.util.ArrayList;

public class ContactListAdapter extends ArrayAdapter<ContactInfo> {

    public ContactListAdapter(Context context, ArrayList<ContactInfo> contacts) {
        super(context, 0, contacts);
    }
}
