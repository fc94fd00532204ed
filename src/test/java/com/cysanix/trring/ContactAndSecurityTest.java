/*
 * Checks the contact selector against the Contacts provider, registered under the contacts
 * authority, and the PIN and pattern set screens, which keep the security type and secret in the
 * "RotaryLockPref" preferences. The provider returns the same four rows for every query and serves
 * one photo file; assertRows polls the selector's list until its rows match. start opens a set
 * screen with a NewSecurity extra, and pin and draw feed it key taps or a finger drag. Each
 * security test chains screens in order, because each step depends on what the one before saved.
 */
package com.cysanix.trring;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.parse.ParseReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The contact selector and the PIN and pattern set screens. */
@RunWith(RobolectricTestRunner.class)
public class ContactAndSecurityTest {

    @Rule
    public final ParseReset parseReset = new ParseReset();

    /** The device's contacts: the Phone table, one row per number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {Phone.CONTACT_ID,
                    Phone.HAS_PHONE_NUMBER, Phone.DISPLAY_NAME, Phone.PHOTO_URI, Phone.NUMBER});
            // Dave's photo URI is under the contacts authority too, so decoding it reaches
            // openFile below.
            c.addRow(new Object[] {1, 1, "Dave", "content://com.android.contacts/contacts/7/photo", "111"});
            c.addRow(new Object[] {2, 1, "Bob", null, "222"});
            // Bob and Alice share 222, and only Alice appears in the expected list.
            c.addRow(new Object[] {3, 1, "Alice", null, "222"});
            // Carol's number keeps its plus and space all the way to the result intent.
            c.addRow(new Object[] {4, 1, "Carol", null, "+1 333"});
            return c;
        }
        /** Dave's photo, a 40x40 PNG, handed over through a file descriptor. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Writes a fresh 40x40 PNG on each call; an IOException is rethrown as
            // FileNotFoundException, the only checked exception openFile declares.
            File png = new File(getContext().getCacheDir(), "photo.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("RotaryLockPref", Context.MODE_PRIVATE);

    /** Waits for the background load or filter, then for the list to show just these rows. */
    private static void assertRows(ListView list, String... rows) throws InterruptedException {
        // shown starts empty, so the first round always runs; each round waits 50 ms and idles the
        // main looper, up to 200 rounds, about ten seconds.
        String want = Arrays.toString(rows), shown = "";
        for (int i = 0; i < 200 && !want.equals(shown); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
            List<String> texts = new ArrayList<>();
            for (int j = 0; j < list.getChildCount(); j++) {
                View row = list.getChildAt(j);
                // Each row is read as "name number", matching the strings the tests pass in.
                texts.add(((TextView) row.findViewById(R.id.contactName)).getText() + " "
                        + ((TextView) row.findViewById(R.id.contactNumber)).getText());
            }
            shown = texts.toString();
        }
        // If the rows never matched, the last ones seen go into the failure message.
        assertEquals(want, shown);
    }

    @Test
    public void selectorListsFiltersAndReturnsTheTappedContact() throws Exception {
        // Registered before the activity is set up, so its first load already reads these rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ContactSelectorActivity activity = Robolectric.setupActivity(ContactSelectorActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.contactListView);
        assertRows(list, "Alice 222", "Carol +1 333", "Dave 111");
        // Child 2 is Dave's row; a 40x40 drawable shows his photo was decoded from the provider's
        // file.
        Drawable photo = ((ImageView) list.getChildAt(2).findViewById(R.id.contactImage)).getDrawable();
        assertEquals(40, photo.getIntrinsicWidth());
        assertEquals(40, photo.getIntrinsicHeight());

        SearchView search = (SearchView) activity.findViewById(R.id.contactSearchView);
        // The mixed-case query still finds Carol, a digit query finds Dave by his number, and an
        // empty one brings all three back.
        search.setQuery("cAR", false);
        assertRows(list, "Carol +1 333");
        search.setQuery("11", false);
        assertRows(list, "Dave 111");
        search.setQuery("", false);
        assertRows(list, "Alice 222", "Carol +1 333", "Dave 111");

        // Child 1 is Carol, row id 4, and the tap finishes the selector with her id and number as
        // OK extras.
        list.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(4, result.getIntExtra("ContactId", 0));
        assertEquals("+1 333", result.getStringExtra("ContactNumber"));

        Activity left = Robolectric.setupActivity(ContactSelectorActivity.class);
        // Its load ends within this test, while the photo's provider is still there.
        assertRows((ListView) left.findViewById(R.id.contactListView), "Alice 222", "Carol +1 333", "Dave 111");
        left.onBackPressed();
        assertTrue(left.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
    }

    /**
     * The NewSecurity extra is the type to switch to; these tests use 0 for none, 1 for PIN and 2
     * for pattern.
     */
    private static Activity start(Class<? extends Activity> screen, int newSecurity) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("NewSecurity", newSecurity))
                .setup().get();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString();
    }

    private static void pin(Activity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            // Keys are found by the resource name img_big_circle_ plus the digit, so the layout
            // must keep that naming for this helper to find them.
            activity.findViewById(activity.getResources().getIdentifier(
                    "img_big_circle_" + digit, "id", activity.getPackageName())).performClick();
        }
    }

    /** Drags a finger over the pattern view's nodes (1 to 9, row by row) and lifts it. */
    private static void draw(Activity activity, int... nodes) {
        View view = activity.findViewById(R.id.lock_9_view);
        // Cells are a third of the shorter side, so the nine centres lie on a square grid.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        // The loop runs one past the last node: index 0 sends down, the middle ones move, and the
        // extra index repeats the last node as the lift. For 1,5,9,6 the lift lands on node 6,
        // index 5, at column 2 and row 1, so at (2.5, 1.5) times the cell.
        for (int i = 0; i <= nodes.length; i++) {
            int node = nodes[Math.min(i, nodes.length - 1)] - 1;
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i < nodes.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, action,
                    (node % 3 + 0.5f) * cell, (node / 3 + 0.5f) * cell, 0));
        }
    }

    @Test
    public void pinIsSetConfirmedChangedAndMovedToPattern() {
        // With no stored PIN, type 1 asks for a new one directly.
        Activity activity = start(SetPinActivity.class, 1);
        assertEquals("Enter new Pin.", title(activity));
        // The 0 key's bottom edge must sit within the window's decor view.
        View zero = activity.findViewById(R.id.img_big_circle_0);
        int[] at = new int[2];
        zero.getLocationInWindow(at);
        assertTrue("0 key cut off", at[1] + zero.getHeight() <= activity.getWindow().getDecorView().getHeight());
        pin(activity, "1234");
        assertEquals("Enter same Pin again to confirm.", title(activity));
        // After a mismatch the first entry is kept, so retyping 1234 confirms and saves it.
        pin(activity, "1235");
        assertEquals("Pin doesn't match.", ShadowToast.getTextOfLatestToast());
        pin(activity, "1234");
        assertEquals("New Pin saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(1, prefs.getInt("SecurityType", 0));
        assertEquals("1234", prefs.getString("SavedPassword", ""));

        // Now a PIN is stored, so the screen first asks for it and rejects 4321.
        activity = start(SetPinActivity.class, 1);
        assertEquals("Enter current Pin first.", title(activity));
        pin(activity, "4321");
        assertEquals("Incorrect Pin.", ShadowToast.getTextOfLatestToast());
        pin(activity, "1234");
        assertEquals("Now, Enter new Pin..", title(activity));
        pin(activity, "5678");
        pin(activity, "5678");
        assertEquals("5678", prefs.getString("SavedPassword", ""));

        // Switching to pattern needs the current PIN; the screen then starts the pattern screen
        // with type 2 and finishes, leaving the stored type unchanged.
        activity = start(SetPinActivity.class, 2);
        pin(activity, "5678");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetPatternActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("NewSecurity", 0));
        assertTrue(activity.isFinishing());
        // backing out of the pattern screen keeps the PIN
        activity = Robolectric.buildActivity(SetPatternActivity.class, next).setup().get();
        assertEquals("Draw new Pattern.", title(activity));
        activity.onBackPressed();
        assertEquals(1, prefs.getInt("SecurityType", 0));
        assertEquals("5678", prefs.getString("SavedPassword", null));
    }

    @Test
    public void patternNeedsFourNodesIsConfirmedAndMovedToNone() {
        Activity activity = start(SetPatternActivity.class, 2);
        assertEquals("Draw new Pattern.", title(activity));
        // Three nodes are refused; 1,5,9,6 runs corner, centre, opposite corner, then up to the
        // right middle.
        draw(activity, 1, 2, 3);
        assertEquals("Length of Pattern must be minimum 4.", ShadowToast.getTextOfLatestToast());
        draw(activity, 1, 5, 9, 6);
        assertEquals("Draw same Pattern again to confirm.", title(activity));
        draw(activity, 1, 5, 9, 6);
        assertEquals("New Pattern saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, prefs.getInt("SecurityType", 0));
        // The pattern is stored as its node numbers in drawing order.
        assertEquals("1596", prefs.getString("SavedPassword", ""));

        // moving to PIN, then backing out of the PIN screen, keeps the pattern
        activity = start(SetPatternActivity.class, 1);
        draw(activity, 1, 5, 9, 6);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetPinActivity.class.getName(), next.getComponent().getClassName());
        activity = Robolectric.buildActivity(SetPinActivity.class, next).setup().get();
        assertEquals("Enter new Pin.", title(activity));
        activity.onBackPressed();
        assertEquals(2, prefs.getInt("SecurityType", 0));

        // Switching to none asks for the current pattern, then stores type 0 and an empty password
        // and finishes.
        activity = start(SetPatternActivity.class, 0);
        assertEquals("Draw current Pattern first.", title(activity));
        draw(activity, 1, 5, 9, 6);
        assertEquals("Security changed to \"None\".", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(0, prefs.getInt("SecurityType", 2));
        assertEquals("", prefs.getString("SavedPassword", null));
    }
}
