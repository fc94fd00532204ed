/*
 * Drives the AdditionalSetting screen and the DialerSelectorActivity under Robolectric. Each test
 * clicks rows, boxes and dialog items, then checks three things: what lands in the
 * "RotaryLockPref" preferences, what the views show, and which intents the application records as
 * started. The helpers share the controller and screen fields, so open must run first in each
 * test. next pops one recorded intent at a time, so a test reads intents in the order its clicks
 * started them, and one left unread shifts every later read.
 */
package com.cysanix.trring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseReset;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The additional settings screen and the dialer / finger-stop selector. */
@RunWith(RobolectricTestRunner.class)
public class AdditionalSettingTest {

    @Rule
    public final ParseReset parseReset = new ParseReset();

    /**
     * The preferences file the screens write to; assertions read its keys directly instead of
     * going through the screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("RotaryLockPref", Context.MODE_PRIVATE);
    private ActivityController<AdditionalSetting> controller;
    private AdditionalSetting screen;

    private void open() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // clicks reach attached views.
        controller = Robolectric.buildActivity(AdditionalSetting.class).setup();
        screen = controller.get();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private Intent next() {
        // Returns the oldest started-activity intent not yet read, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Taps a row that opens a list dialog, then taps the given position in the newest alert
     * dialog, passing the position as the item id as well.
     */
    private void choose(int row, int item) {
        click(row);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        list.performItemClick(null, item, item);
    }

    @Test
    public void togglesByRowAndByBoxStoreTheirKeys() {
        open();
        // Each pair is a row and its checkbox, in the same order as the keys below, so index i
        // ties row, box and key together.
        int[][] toggles = {{R.id.soundSetting, R.id.soundCheck}, {R.id.unlockSoundSetting, R.id.unlockSoundCheck},
                {R.id.clockFormatSetting, R.id.clockFormatSettingCheck}, {R.id.proximitySetting, R.id.proximitySettingCheck}};
        String[] keys = {AdditionalSetting.KEY_IS_SOUND_ON, AdditionalSetting.KEY_IS_UNLOCK_SOUND_ON,
                AdditionalSetting.KEY_24_HOUR_FORMAT_ON, AdditionalSetting.KEY_PROXIMITY_ON};
        for (int i = 0; i < keys.length; i++) {
            CheckBox box = (CheckBox) screen.findViewById(toggles[i][1]);
            // With nothing stored, each box starts checked, so every toggle here defaults to on.
            assertTrue(box.isChecked());
            click(toggles[i][0]);
            // A default of true means a key that was never written also fails, so the row click
            // must have stored false as well as clearing the box.
            assertFalse(keys[i], box.isChecked() || prefs.getBoolean(keys[i], true));
            box.performClick();
            // Here the default is false, so the box's own click must have written true.
            assertTrue(keys[i], box.isChecked() && prefs.getBoolean(keys[i], false));
        }
    }

    @Test
    public void rowsSendTheirIntentsAndTheBubbleBoxShowsTheService() {
        open();
        click(R.id.rateUs);
        assertEquals("https://play.google.com/store/apps/details?id=com.cysanix.trring", next().getDataString());
        click(R.id.tutorialLayout);
        assertTrue(next().getDataString().startsWith("https://www.youtube.com/"));
        click(R.id.contactUs);
        // The contact row starts a chooser, and the check reads the action of the intent wrapped
        // inside it.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The bubble box opens the accessibility settings; on return it shows whether the service is on.
        CheckBox bubble = (CheckBox) screen.findViewById(R.id.notificationBubbleCheck);
        bubble.performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next().getAction());
        controller.pause().resume();
        // No service is listed in secure settings yet, so after the resume the box is unchecked
        // whatever the click did to it.
        assertFalse(bubble.isChecked());
        // These two secure settings name the app's accessibility service as enabled, which the
        // next resume shows as a checked box.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.cysanix.trring/com.cysanix.trring.services.NotificationAccessibilityService");
        click(R.id.notificationBubbleSetting);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next().getAction());
        controller.pause().resume();
        assertTrue(bubble.isChecked());
    }

    /**
     * Reads one started intent and checks it targets the given set screen; a default of -1 makes a
     * missing new-security extra fail instead of passing as 0.
     */
    private void assertOpens(Class<?> screenClass, int newType) {
        Intent intent = next();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        assertEquals(newType, intent.getIntExtra(AdditionalSetting.EXTRAS_NEW_SECURITY, -1));
    }

    @Test
    public void securityDialogStoresOrOpensTheSetScreens() {
        open();
        // Items 3 and 0 are stored at once and start no screen, as the null intent after them
        // shows; items 1 and 2 instead open the PIN and pattern screens with the chosen type.
        choose(R.id.securityLayout, 3);
        assertEquals(3, prefs.getInt(AdditionalSetting.KEY_SECURITY_TYPE, 0));
        choose(R.id.securityLayout, 0);
        assertEquals(0, prefs.getInt(AdditionalSetting.KEY_SECURITY_TYPE, 3));
        assertNull(next());
        choose(R.id.securityLayout, 1);
        assertOpens(SetPinActivity.class, 1);
        choose(R.id.securityLayout, 2);
        assertOpens(SetPatternActivity.class, 2);
        // With a PIN or pattern set, it is confirmed first, and the new type waits for it.
        prefs.edit().putInt(AdditionalSetting.KEY_SECURITY_TYPE, 1).commit();
        // With a PIN stored, even a switch to type 3 goes through the PIN screen, carrying 3 as
        // its new type.
        choose(R.id.securityLayout, 3);
        assertOpens(SetPinActivity.class, 3);
        prefs.edit().putInt(AdditionalSetting.KEY_SECURITY_TYPE, 2).commit();
        choose(R.id.securityLayout, 0);
        assertOpens(SetPatternActivity.class, 0);
        assertEquals(2, prefs.getInt(AdditionalSetting.KEY_SECURITY_TYPE, 0));
    }

    @Test
    public void clockColourPickedIsStoredAndShown() {
        open();
        click(R.id.clockSetting);
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.chooseList);
        // Builds the third cell straight from the adapter to read its colour; position 2 is red.
        ImageView cell = (ImageView) grid.getAdapter().getView(2, null, grid);
        assertEquals(Color.RED, ((ColorDrawable) cell.getBackground()).getColor());
        grid.performItemClick(cell, 2, 2);
        // The pick is stored as an upper-case hex string, the preview on the screen is recoloured,
        // and the dialog closes.
        assertEquals("#FF0000", prefs.getString(AdditionalSetting.KEY_CLOCK_COLOR, null));
        assertEquals(Color.RED, ((ColorDrawable) screen.findViewById(R.id.clockView).getBackground()).getColor());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void customBackgroundIsSetOnlyWhenTheCropReturnsOk() throws Exception {
        // Writes a 200x300 PNG to the cache directory; its file URI is returned below as the
        // picked content.
        File picked = new File(app.getCacheDir(), "picked.png");
        Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(picked));
        open();
        // Runs a cancelled crop first and an accepted one second, so the flag is seen false before
        // it turns true.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            choose(R.id.wallPaper, 1);
            Intent pick = next();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            // The get-content pick started by item 1 is answered with OK and the PNG's URI, which
            // makes the screen start the crop.
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            Intent crop = next();
            assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
            // The crop's y aspect is the display's height in pixels, tying the crop to the
            // screen's proportions.
            assertEquals(screen.getResources().getDisplayMetrics().heightPixels, crop.getIntExtra("aspect_y", 0));
            CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
            View button = cropper.findViewById(result == Activity.RESULT_OK ? com.soundcloud.android.crop.R.id.btn_done
                    : com.soundcloud.android.crop.R.id.btn_cancel);
            // The crop lays out its frame and saves on its own threads; a tap before the frame is there does nothing.
            for (int i = 0; i < 200 && !cropper.isFinishing(); i++) {
                button.performClick();
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(result, shadowOf(cropper).getResultCode());
            shadowOf(screen).receiveResult(crop, result, shadowOf(cropper).getResultIntent());
            assertEquals(result == Activity.RESULT_OK,
                    prefs.getBoolean(AdditionalSetting.KEY_USE_CUSTOM_BACKGROUND, false));
        }
        // The accepted crop leaves a non-empty background.jpg in the files directory, and item 0
        // of the same dialog turns the custom background off again.
        assertTrue(new File(app.getFilesDir(), "background.jpg").length() > 0);
        choose(R.id.wallPaper, 0);
        assertFalse(prefs.getBoolean(AdditionalSetting.KEY_USE_CUSTOM_BACKGROUND, true));
    }

    /**
     * Reads which drawable resource the image view's current drawable was created from, through
     * its shadow.
     */
    private int resId(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String counter(DialerSelectorActivity selector) {
        // The counter is the action_current item on the action bar.
        return ((TextView) selector.getWindow().getDecorView().findViewById(R.id.action_current)).getText().toString();
    }

    @Test
    public void selectorPagesStopsAtTheEndsAndSavesTheIndex() {
        // A stored dialer index of 16 opens the dialer selector on its last page; the counter is
        // one-based, so it reads 17/17.
        prefs.edit().putInt(AdditionalSetting.KEY_DIALER_IMAGE, 16).commit();
        open();
        // The top selector runs first and presses prev at its start; the dialer selector runs
        // second and presses next at its end.
        int[] rows = {R.id.topSetting, R.id.dialerSetting};
        String[] ends = {"Reached to start, Go right side for more designs.", "Reached to end, Go left side for more designs."};
        int[] buttons = {R.id.prevButton, R.id.nextButton};
        for (int i = 0; i < 2; i++) {
            click(rows[i]);
            DialerSelectorActivity selector = Robolectric.buildActivity(DialerSelectorActivity.class, next()).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i == 0 ? "1/13" : "17/17", counter(selector));
            // The first page the pager holds: page 0, or page 15 beside the last.
            assertEquals(i == 0 ? R.drawable.top : R.drawable.dialer25, resId(selector, R.id.selectedDialer));
            selector.findViewById(buttons[i]).performClick();
            assertEquals(ends[i], ShadowToast.getTextOfLatestToast());
            // The opposite button moves one page: 1/13 becomes 2/13, and 17/17 becomes 16/17.
            selector.findViewById(buttons[1 - i]).performClick();
            assertEquals(i == 0 ? "2/13" : "16/17", counter(selector));
            selector.findViewById(R.id.saveButton).performClick();
            assertTrue(selector.isFinishing());
        }
        // Saved indices are zero-based: page 2 of the tops stores 1, page 16 of the dialers stores
        // 15.
        assertEquals(1, prefs.getInt(AdditionalSetting.KEY_FINGER_STOP, 0));
        assertEquals(15, prefs.getInt(AdditionalSetting.KEY_DIALER_IMAGE, 0));
        // After a pause and resume the settings previews show the saved designs: top1 for stop 1,
        // and dialer25 for dialer 15, the drawable the selector showed.
        controller.pause().resume();
        assertEquals(R.drawable.top1, resId(screen, R.id.topView));
        assertEquals(R.drawable.dialer25, resId(screen, R.id.dialerView));
    }
}
