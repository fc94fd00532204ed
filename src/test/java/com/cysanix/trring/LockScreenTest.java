/*
 * Exercises the lock screen that LockService puts in the window manager; each test creates the
 * service with the lock switch on and destroys it afterwards. screenOff sends the screen-off
 * broadcast and returns the first view the window manager holds, or null. The list of those views
 * going empty is how the tests see an unlock. dial turns a finger round the ring in 5-degree steps
 * from a hole's centre, while pin and draw feed the lock's PIN pad and pattern grid. Tests then
 * check preferences, shadowed system services, sounds, and the activities, services and broadcasts
 * the application records.
 */
package com.cysanix.trring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysanix.trring.services.LockService;
import com.cysanix.trring.services.NotificationAccessibilityService;
import com.cysanix.trring.services.PocketDetectorService;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The lock screen that LockService shows, its dial, security and rings. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    @Rule
    public final ParseReset parseReset = new ParseReset();

    /**
     * Cast to the app's own class for its list of notification packages.
     */
    private final RotaryLockApplication app = (RotaryLockApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("RotaryLockPref", Context.MODE_PRIVATE);
    private ServiceController<LockService> service;

    @Before
    public void startService() {
        // Written before create, so the switch is on for whatever the service reads as it starts.
        prefs.edit().putBoolean(LockService.KEY_ROTARY_LOCK_ON, true).commit();
        service = Robolectric.buildService(LockService.class).create();
    }

    @After
    public void stopService() {
        // Pairs the create in startService, so each test starts with a new service.
        service.destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> views() {
        // Robolectric's window manager shadow lists every view added and not yet removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private LockActivity screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Null when no view was added, as during a call.
        return views().isEmpty() ? null : (LockActivity) views().get(0);
    }

    private void touch(View view, int action, double x, double y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, (float) x, (float) y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Puts a finger in hole i of the ring and turns it clockwise by the given degrees. */
    private void dial(LockActivity lock, int i, int degrees) {
        idle();
        ViewGroup rotary = (ViewGroup) lock.findViewById(R.id.rotaryLayout);
        // The ring is the rotary layout's child 1; its child 0 is the centre panel, so hole i is
        // child i+1.
        ViewGroup circle = (ViewGroup) rotary.getChildAt(1);
        View hole = circle.getChildAt(i + 1);
        double cx = rotary.getWidth() / 2.0, cy = rotary.getHeight() / 2.0;
        // Offsets from the rotary centre to the hole's centre, adding the ring's own position
        // because the hole's position is relative to the ring.
        double dx = circle.getLeft() + hole.getLeft() + hole.getWidth() / 2.0 - cx;
        double dy = circle.getTop() + hole.getTop() + hole.getHeight() / 2.0 - cy;
        // Each step rotates that offset by a degrees. With y pointing down, a growing angle turns
        // clockwise: a hole 100 px above centre, (0, -100), lands at (100, 0) after 90 degrees, to
        // the right.
        for (int a = 0; a <= degrees; a += 5) {
            double r = Math.toRadians(a);
            touch(rotary, a == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    cx + dx * Math.cos(r) - dy * Math.sin(r), cy + dx * Math.sin(r) + dy * Math.cos(r));
        }
        touch(rotary, MotionEvent.ACTION_UP, 0, 0);
        idle();
    }

    private void pin(LockActivity lock, String digits) {
        View pad = lock.findViewById(R.id.lock_9_pin_view);
        for (char digit : digits.toCharArray()) {
            // findViewWithTag compares by equals, so each key's tag must be an Integer of its
            // digit value; the char arithmetic gives an int, boxed to Integer.
            pad.findViewWithTag(digit - '0').performClick();
        }
    }

    private void draw(LockActivity lock, String nodes) {
        View pattern = lock.findViewById(R.id.lock_9_view);
        // Cells are a third of the width, so the grid is taken as square.
        float cell = pattern.getWidth() / 3f;
        for (int i = 0; i < nodes.length(); i++) {
            // Node characters are one-based: '1' gives cell 0, '9' cell 8.
            int node = nodes.charAt(i) - '1';
            touch(pattern, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    (node % 3 + .5) * cell, (node / 3 + .5) * cell);
        }
        touch(pattern, MotionEvent.ACTION_UP, 0, 0);
        idle();
    }

    private int icon(LockActivity lock, int id) {
        return shadowOf(((ImageView) lock.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Records the public sound effect call, the one a device has. */
    @Implements(AudioManager.class)
    public static class SoundEffects extends ShadowAudioManager {
        /**
         * Static, so it collects calls from every AudioManager the shadow covers; nothing here
         * clears it between tests.
         */
        static final List<String> played = new ArrayList<>();

        /**
         * Replaces playSoundEffect(int, float) only in tests that list this shadow in their
         * Config.
         */
        @Implementation
        protected void playSoundEffect(int effect, float volume) {
            played.add(effect + " at " + volume);
        }
    }

    @Test
    @Config(shadows = SoundEffects.class)
    public void screenOffLocksAndTheDialTurnedToTheStopUnlocks() {
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // During a call the screen-off broadcast adds no view.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(screenOff());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        LockActivity lock = screenOff();
        // The system wallpaper: Robolectric's WallpaperManager gives no drawable.
        assertNull(lock.findViewById(R.id.parentLayout).getBackground());
        // With proximity at its default, locking starts PocketDetectorService.
        assertEquals(PocketDetectorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // 10 degrees stays short of the stop, so the lock stays; 40 degrees from hole 0 reaches it
        // and unlocks.
        dial(lock, 0, 10);
        assertEquals(1, views().size());
        dial(lock, 0, 40);
        assertTrue(views().isEmpty());
        // Both turns together play exactly one effect, keypress-return at volume -1.
        assertEquals(Arrays.asList(AudioManager.FX_KEYPRESS_RETURN + " at -1.0"), SoundEffects.played);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The unlock broadcast is the last one sent, and the pocket detector is stopped.
        assertEquals(LockService.ACTION_UNLOCK, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(PocketDetectorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // With proximity off, the next lock starts no service.
        prefs.edit().putBoolean(AdditionalSetting.KEY_PROXIMITY_ON, false).commit();
        assertNotNull(screenOff());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pinTimePinAndPatternAreCheckedAndAWrongOneShakes() throws Exception {
        // Type 1 with PIN 1234; each lock here is dialled to its stop before the pad or grid is
        // used.
        prefs.edit().putInt(AdditionalSetting.KEY_SECURITY_TYPE, 1)
                .putString(AdditionalSetting.KEY_SAVED_PASSWORD, "1234").commit();
        LockActivity lock = screenOff();
        dial(lock, 0, 40);
        // A wrong PIN shows a toast, sets an animation on the pad and leaves the lock in place.
        pin(lock, "1243");
        assertEquals("Wrong PIN, try again.", ShadowToast.getTextOfLatestToast());
        assertNotNull(lock.findViewById(R.id.lock_9_pin_view).getAnimation());
        assertEquals(1, views().size());
        pin(lock, "1234");
        assertTrue(views().isEmpty());

        // Type 3 takes the current time as the PIN; 0000 never matches, since the hour part runs
        // 01 to 12.
        prefs.edit().putInt(AdditionalSetting.KEY_SECURITY_TYPE, 3).commit();
        lock = screenOff();
        dial(lock, 0, 40);
        pin(lock, "0000");
        assertEquals(1, views().size());
        // Waits out the last ten seconds of a minute so the minute cannot roll over between
        // building the PIN and the lock checking it.
        while (Calendar.getInstance().get(Calendar.SECOND) > 50) {
            Thread.sleep(500);
        }
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR);
        // The 12-hour hour with 0 shown as 12, then the minute, both two digits: 3:07 PM gives
        // "0307".
        pin(lock, String.format(Locale.US, "%02d%02d", hour == 0 ? 12 : hour, now.get(Calendar.MINUTE)));
        assertTrue(views().isEmpty());

        // Pattern 1235 is nodes 1, 2, 3, 5; the three-node 125 is refused and the lock stays.
        prefs.edit().putInt(AdditionalSetting.KEY_SECURITY_TYPE, 2)
                .putString(AdditionalSetting.KEY_SAVED_PASSWORD, "1235").commit();
        lock = screenOff();
        dial(lock, 0, 40);
        draw(lock, "125");
        assertEquals("Wrong pattern, try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, views().size());
        draw(lock, "1235");
        assertTrue(views().isEmpty());
    }

    @Test
    public void clockAndDesignsFollowTheSettings() throws Exception {
        // 12-hour clock, red text, dialer index 2 and finger stop 1, plus a custom background from
        // an 8x8 JPEG in the files directory.
        prefs.edit().putBoolean(AdditionalSetting.KEY_24_HOUR_FORMAT_ON, false)
                .putString(AdditionalSetting.KEY_CLOCK_COLOR, "#ff0000")
                .putInt(AdditionalSetting.KEY_DIALER_IMAGE, 2).putInt(AdditionalSetting.KEY_FINGER_STOP, 1).commit();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
                new FileOutputStream(new File(app.getFilesDir(), "background.jpg")));
        prefs.edit().putBoolean(AdditionalSetting.KEY_USE_CUSTOM_BACKGROUND, true).commit();
        LockActivity lock = screenOff();
        assertNotNull(lock.findViewById(R.id.parentLayout).getBackground());
        TextView time = (TextView) lock.findViewById(R.id.timeTextView);
        int hour = Calendar.getInstance().get(Calendar.HOUR);
        // In 12-hour form hour 0 shows as 12, and the AM/PM label is visible.
        assertEquals(hour == 0 ? 12 : hour, Integer.parseInt(time.getText().toString().split(":")[0]));
        assertEquals(View.VISIBLE, lock.findViewById(R.id.amPmTextView).getVisibility());
        assertEquals(Color.RED, time.getCurrentTextColor());
        // Dialer index 2 shows dialer6 and finger stop 1 shows top1.
        assertEquals(R.drawable.dialer6, icon(lock, R.id.dialerView));
        assertEquals(R.drawable.top1, icon(lock, R.id.topView));

        // The 24-hour change reaches the lock already shown on the next screen-on broadcast,
        // without locking again.
        prefs.edit().putBoolean(AdditionalSetting.KEY_24_HOUR_FORMAT_ON, true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // Two-digit hour of day and minute, with the AM/PM label gone.
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Integer.parseInt(time.getText().toString().split(":")[0]));
        assertEquals(View.GONE, lock.findViewById(R.id.amPmTextView).getVisibility());
    }

    @Test
    public void aQuickContactDialedToTheStopIsCalledAfterUnlock() {
        // Two quick contacts with ids 7 and 8 and numbers 555 and 666, plus PIN security.
        prefs.edit().putInt("NoOfSelectedContacts", 2).putInt("ContactId0", 7).putString("ContactNumber0", "555")
                .putInt("ContactId1", 8).putString("ContactNumber1", "666")
                .putInt(AdditionalSetting.KEY_SECURITY_TYPE, 1)
                .putString(AdditionalSetting.KEY_SAVED_PASSWORD, "1234").commit();
        // Any query on the phone content URI gets this cursor: every column index is 0 and every
        // string is "Ann", so the contact name shows as Ann.
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new BaseCursor() {
            public boolean moveToFirst() {
                return true;
            }

            public int getColumnIndex(String column) {
                return 0;
            }

            public String getString(int column) {
                return "Ann";
            }

            public void close() {
            }
        });
        LockActivity lock = screenOff();
        // The call button turns the ring's holes into quick contacts; a full turn from hole 1
        // picks the second one, 666.
        lock.findViewById(R.id.callButton).performClick();
        dial(lock, 1, 360);
        // The centre panel is child 0 of the ring; it shows the picked contact's name.
        ViewGroup center = (ViewGroup) ((ViewGroup) ((ViewGroup) lock.findViewById(R.id.rotaryLayout))
                .getChildAt(1)).getChildAt(0);
        assertEquals(View.VISIBLE, center.getVisibility());
        assertEquals("Ann", ((TextView) center.getChildAt(1)).getText().toString());
        // No call starts until the PIN unlocks, then one goes to tel:666.
        assertNull(shadowOf(app).getNextStartedActivity());
        pin(lock, "1234");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:666", call.getDataString());
    }

    @Test
    public void quickSettingsChangeTheSystemAndShowIt() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Wi-Fi on and ringer normal give a known starting state for the toggles.
        wifi.setWifiEnabled(true);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        LockActivity lock = screenOff();
        // The settings button turns the holes into quick settings; 40 degrees from hole 0 switches
        // Wi-Fi off and its icon to ic_wifi_off.
        lock.findViewById(R.id.settingButton).performClick();
        ViewGroup circle = (ViewGroup) ((ViewGroup) lock.findViewById(R.id.rotaryLayout)).getChildAt(1);
        dial(lock, 0, 40);
        assertFalse(wifi.isWifiEnabled());
        assertEquals(R.drawable.ic_wifi_off, shadowOf(((ImageView) circle.getChildAt(1)).getDrawable()).getCreatedFromResId());
        // Half a turn from hole 2 sets the ringer to vibrate and updates hole 2's icon, child 3;
        // the lock stays up through both.
        dial(lock, 2, 180);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(R.drawable.ic_sound_vibrate, shadowOf(((ImageView) circle.getChildAt(3)).getDrawable()).getCreatedFromResId());
        assertEquals(1, views().size());

        // Gives the location settings intent a handler in the shadow package manager; a full turn
        // from hole 4 then unlocks and starts it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), new ResolveInfo());
        dial(lock, 4, 360);
        assertTrue(views().isEmpty());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void notificationsShowBubblesAndMusicKeysAreSent() {
        LockActivity lock = screenOff();
        // The play key is hidden before any music notification.
        assertEquals(View.GONE, lock.findViewById(R.id.play).getVisibility());
        NotificationAccessibilityService notifications = Robolectric.setupService(NotificationAccessibilityService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.android.music");
        // The same event twice gives one badge and one listed package.
        notifications.onAccessibilityEvent(event);
        notifications.onAccessibilityEvent(event);
        idle();
        assertEquals(1, ((ViewGroup) lock.findViewById(R.id.badge)).getChildCount());
        assertEquals(Arrays.asList("com.android.music"), app.getNotificationPackages());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT};
        int[] buttons = {R.id.prev, R.id.play, R.id.next};
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        for (int i = 0; i < 3; i++) {
            lock.findViewById(buttons[i]).performClick();
            // Each tap dispatches a key-down then a key-up, so index 2i+1 is the up of the i-th
            // tap.
            KeyEvent up = shadowOf(audio).getDispatchedMediaKeyEvents().get(2 * i + 1);
            assertEquals(keys[i], up.getKeyCode());
            assertEquals(KeyEvent.ACTION_UP, up.getAction());
        }

        dial(lock, 0, 40);
        // Unlocking empties the package list, and an event arriving while unlocked adds nothing.
        assertTrue(app.getNotificationPackages().isEmpty());
        notifications.onAccessibilityEvent(event);
        idle();
        assertTrue(app.getNotificationPackages().isEmpty());
    }
}
