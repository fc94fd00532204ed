/*
 * Keeps two lists: contacts, the full list, and the adapter's own copy, which the rows show. Each
 * filter pass searches the full list and replaces the copy, so deleting typed text brings contacts
 * back. Rows carry their ContactInfo as a tag. A tap sends the contact's id and number back under
 * the "ContactId" and "ContactNumber" keys that SettingsActivity reads, so the adapter's context
 * must be the picking Activity.
 */
package com.cysanix.trring.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysanix.trring.R;
import com.cysanix.trring.utils.ContactInfo;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One row per contact (photo, name, number). The ListView's text filter keeps the contacts whose
 * name or number holds the typed text; a tap returns the contact to the caller and finishes.
 */
public class ContactListAdapter extends ArrayAdapter<ContactInfo> implements View.OnClickListener {

    private final ArrayList<ContactInfo> contacts;
    private Filter filter;

    public ContactListAdapter(Context context, ArrayList<ContactInfo> contacts) {
        // The copy stops clear and addAll in publishResults from emptying the full list.
        super(context, 0, new ArrayList<>(contacts));
        this.contacts = contacts;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.contact_row, parent, false);
            // The listener is set once per new row, but the tag is set on every bind, so a
            // recycled row returns the contact it currently shows.
            row.setOnClickListener(this);
        }
        ContactInfo contact = getItem(position);
        row.setTag(contact);
        ImageView contactImage = (ImageView) row.findViewById(R.id.contactImage);
        if (contact.getImage() != null) {
            contactImage.setImageURI(contact.getImage());
        } else {
            contactImage.setImageResource(R.drawable.ic_contact_picture);
        }
        ((TextView) row.findViewById(R.id.contactName)).setText(contact.getName());
        ((TextView) row.findViewById(R.id.contactNumber)).setText(contact.getNumber());
        return row;
    }

    /** Made on first use, on the main thread: a Filter needs a Looper where it is made. */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    @Override
    public void onClick(View row) {
        ContactInfo contact = (ContactInfo) row.getTag();
        Intent intent = new Intent();
        intent.putExtra("ContactId", contact.getContactId());
        intent.putExtra("ContactNumber", contact.getNumber());
        // The cast fails unless the adapter was built with an Activity context.
        Activity activity = (Activity) getContext();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    private class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence text) {
            // Matching is case-insensitive and by substring: "ann" finds "Joanna", and empty text
            // matches every contact.
            String typed = text.toString().toLowerCase(Locale.getDefault());
            ArrayList<ContactInfo> found = new ArrayList<>();
            for (ContactInfo contact : contacts) {
                if (contact.getName().toLowerCase(Locale.getDefault()).contains(typed)
                        || contact.getNumber().toLowerCase(Locale.getDefault()).contains(typed)) {
                    found.add(contact);
                }
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence text, FilterResults results) {
            // Notification is off during clear and addAll, so the list redraws once;
            // notifyDataSetChanged turns it back on.
            setNotifyOnChange(false);
            clear();
            addAll((ArrayList<ContactInfo>) results.values);
            notifyDataSetChanged();
        }
    }
}
