/*
 * Lets the user browse the device's contacts that have phone numbers, loading them off the main
 * thread and filtering the list from a search box. onCreate finds the views, hooks up the
 * SearchView and starts Task. Task reads phone rows through getContacts, sorts them by name, keeps
 * one entry per number in the shared uniqueContacts list through removeDuplicates, sorts again and
 * builds the adapter, which onPostExecute attaches while hiding the progress header. Typing drives
 * the ListView's text filter. getName and getPhoto are separate lookups by contact id that reuse
 * the cached resolver or take one from a given context.
 */
package com.cysanix.trring;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import com.cysanix.trring.adapters.ContactListAdapter;
import com.cysanix.trring.utils.ContactInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The activity is its own query listener, so setupSearchView can register it directly.
 */
public class ContactSelectorActivity extends Activity implements SearchView.OnQueryTextListener {

    /**
     * Static, so its value is shared by every instance of the activity and survives across them.
     */
    public static int noOfSelectedContacts = 0;
    private LinearLayout layout;
    private ContactListAdapter contactListAdapter;
    /**
     * Set by getContacts, or lazily by getName and getPhoto from the context they are given.
     */
    ContentResolver contentResolver;
    SearchView contactSearchView;
    ListView contactListView;
    /**
     * Filled only by removeDuplicates, which appends to it rather than replacing it, and then
     * handed to the adapter.
     */
    ArrayList<ContactInfo> uniqueContacts = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_selector);

        layout = (LinearLayout) findViewById(R.id.linlaHeaderProgress);
        contactSearchView = (SearchView) findViewById(R.id.contactSearchView);
        contactListView = (ListView) findViewById(R.id.contactListView);
        // Needed so that setFilterText in onQueryTextChange filters through the adapter instead of
        // being ignored.
        contactListView.setTextFilterEnabled(true);

        setupSearchView();

        Task contacts = new Task();
        contacts.execute();
        // Cancelled is the result the caller gets unless something later sets another one before
        // the activity finishes.
        setResult(RESULT_CANCELED);
	}

    private void setupSearchView() {
        contactSearchView.setOnQueryTextListener(this);
        // With no submit button, typing alone drives filtering through onQueryTextChange.
        contactSearchView.setSubmitButtonEnabled(false);
    }

    /**
     * Runs the contact load in doInBackground, while onPreExecute and onPostExecute run on the UI
     * thread to swap the progress header and the list.
     */
    class Task extends AsyncTask<String, Integer, Boolean> {
        protected void onPreExecute() {
            layout.setVisibility(View.VISIBLE);
            contactListView.setVisibility(View.GONE);
            super.onPreExecute();
        }

        protected Boolean doInBackground(String... params) {
            ArrayList<ContactInfo> contactsArrayList = getContacts();
            // The list is sorted by name first so that, among rows sharing a number, the
            // alphabetically first name reaches the TreeSet first and is the one kept.
            Collections.sort(contactsArrayList, new Comparator<ContactInfo>() {
                @Override
                public int compare(ContactInfo contact1, ContactInfo contact2) {
                    return contact1.getName().compareTo(contact2.getName());
                }
            });
            removeDuplicates(contactsArrayList);
            // The TreeSet in removeDuplicates orders entries by number, so this restores
            // alphabetical order for display.
            Collections.sort(uniqueContacts, new Comparator<ContactInfo>() {
                @Override
                public int compare(ContactInfo contact1, ContactInfo contact2) {
                    return contact1.getName().compareTo(contact2.getName());
                }
            });
            // The adapter is only created here and is attached in onPostExecute, because views
            // must be touched on the UI thread.
            contactListAdapter = new ContactListAdapter(ContactSelectorActivity.this, uniqueContacts);
            try {
                // Holds the background thread for one more second, so the progress header stays
                // visible at least that long after loading ends.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Boolean result) {
            layout.setVisibility(View.GONE);
            contactListView.setAdapter(contactListAdapter);
            contactListView.setVisibility(View.VISIBLE);
            super.onPostExecute(result);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query removes the filter so the full list shows again.
        if (TextUtils.isEmpty(newText)) {
            contactListView.clearTextFilter();
        }
        else {
            contactListView.setFilterText(newText);
        }
        // Returning true marks the change as handled by this listener.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView's default behaviour.
        return false;
    }


    public ArrayList<ContactInfo> getContacts()
    {
        contentResolver = getContentResolver();

        ArrayList<ContactInfo> contacts = new ArrayList<>();
        String [] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        try
        {
            // Phone rows are one per phone number, so a contact with two numbers yields two
            // ContactInfo entries here.
            Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + ">0", null, null);

            // A null or empty cursor adds nothing, and the method returns an empty list.
            if (cursor != null && cursor.getCount() > 0)
            {
                int contactId;
                String displayName, phoneNumber;
                Uri contactImage;
                cursor.moveToFirst();
                while(!cursor.isAfterLast())
                {
                    contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String contactImageString = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                    // Reset on each row so that a row with no photo does not keep the previous
                    // row's URI.
                    contactImage = null;
                    if(contactImageString!=null)
                        contactImage = Uri.parse(contactImageString);
                    ContactInfo contactInfo = new ContactInfo(displayName,phoneNumber,contactId,contactImage);
                    contacts.add(contactInfo);

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return contacts;
    }

    /**
     * Returns the display name of the first phone row for the contact id, or an empty string when
     * no row matches.
     */
    public String getName(int id, Context context)
    {
        String contactName = "";
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        };

        // Lets this run on an instance where getContacts has not yet set the resolver.
        if (contentResolver == null) {
            contentResolver = context.getContentResolver();
        }

        Cursor contact = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,     //  Uri
                projection,                                             //  Projection
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",    //  Selection
                new String[] {String.valueOf(id)},                      //  Selection args
                null
        );

        if (contact.moveToFirst()) {
            contactName = contact.getString(contact.getColumnIndex(projection[0]));
        }

        contact.close();
        return contactName;
    }

    /**
     * Returns a URI for the contact's photo only when a photo data row exists for that id,
     * otherwise null.
     */
    public Uri getPhoto(int id, Context context)
    {
        Uri photoUri = null;
        if (contentResolver == null) {
            contentResolver = context.getContentResolver();
        }
        // The id is concatenated straight into the selection, matching Data rows of this contact
        // whose MIME type is the photo item type.
        Cursor contact =
                contentResolver.query(
                        ContactsContract.Data.CONTENT_URI,                                                      //  URI
                        null,                                                                                   //  Projection
                        ContactsContract.Data.CONTACT_ID + "=" + id + " AND "
                                + ContactsContract.Data.MIMETYPE + "='"
                                + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",    //  Selection
                        null,
                        null
                );
        // Only the existence of a row is checked, so the cursor is closed before the URI is built;
        // for id 42 the result is the Contacts content URI with "/42/photo" appended.
        if (contact != null && contact.moveToFirst()) {
            contact.close();
            Uri baseUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            photoUri = Uri.withAppendedPath(baseUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        } else if (contact != null) {
            contact.close();
        }
        return photoUri;
    }

    /**
     * Keeps one ContactInfo per phone number and appends the survivors to uniqueContacts in number
     * order.
     */
    public void removeDuplicates(List<ContactInfo> l)
    {
        // Entries with equal numbers compare as 0, so TreeSet.addAll keeps the first one in list
        // order and drops later ones, for example "Ann" over "Bob" when both have the same number.
        Set<ContactInfo> s = new TreeSet<>(new Comparator<ContactInfo>() {
            @Override
            public int compare(ContactInfo o1, ContactInfo o2)
            {
                return o1.getNumber().compareTo(o2.getNumber());
            }
        });
        s.addAll(l);
        uniqueContacts.addAll(s);
    }

}
