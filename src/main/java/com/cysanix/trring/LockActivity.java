/*
 * The constructor sets up the view from "RotaryLockPref", registers a local receiver that adds an
 * icon for each notifying app to the badge row, and shows the lock ring. Touches go to onTouch,
 * which turns the dial and calls onHoleAtStop at most once per gesture. From there, runSetting
 * acts in place, or unlock either finishes at once or lays a pattern or PIN pad over the view,
 * which reports back through onFinish. unlocked undoes the constructor's setup and removes the
 * view from the window manager. It then starts any call or settings screen left in pendingNumber
 * or pendingSetting.
 */
package com.cysanix.trring;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysanix.trring.services.LockService;
import com.cysanix.trring.services.NotificationAccessibilityService;
import com.cysanix.trring.services.PocketDetectorService;
import com.cysanix.trring.utils.CircleView;
import com.cysanix.trring.utils.PhoneSetting;
import com.takwolf.android.lock9.Lock9View;
import com.takwolf.android.lock9.PinLockDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The lock screen, a view that LockService adds to the window manager. A finger put in a hole of
 * the ring turns the dial; when the hole reaches the finger stop it fires: in the lock ring it
 * unlocks, in the contact ring it calls that contact after unlocking, in the settings ring it runs
 * that setting. Letting go earlier turns the dial back.
 */
public class LockActivity extends RelativeLayout implements View.OnClickListener,
        View.OnTouchListener, Lock9View.CallBack, PinLockDialog.CallBack {

    /**
     * Stored under KEY_SECURITY_TYPE as its int value. unlock and onFinish read it back through
     * fromInt on every use, so a changed setting applies at the next unlock.
     */
    public enum SecurityType {
        NONE(0), PIN(1), PATTERN(2), TIME_PIN(3);

        private final int value;

        SecurityType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans the four constants for a matching value, so 2 gives PATTERN and any number outside
         * 0 to 3 gives NONE.
         */
        public static SecurityType fromInt(int value) {
            for (SecurityType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NONE;
        }
    }

    // Where the finger stop sits, in degrees clockwise from three o'clock.
    private static final double STOP_ANGLE = 75;
    /**
     * The value held in ring; showRing builds the holes for it and onHoleAtStop picks its action
     * by it.
     */
    private static final int LOCK_RING = 0, CONTACT_RING = 1, SETTING_RING = 2;
    /**
     * Every lock hole shows the same empty icon, so whichever hole reaches the stop leads to
     * unlock.
     */
    private static final int LOCK_HOLES = 10;
    // Settings ring order: wifi, bluetooth, ringer, flight mode, GPS, display; icons by state.
    private static final int[][] SETTING_ICONS = {
            {R.drawable.ic_wifi_off, R.drawable.ic_wifi_on},
            {R.drawable.ic_bluetooth_off, R.drawable.ic_bluetooth},
            {R.drawable.ic_sound_off, R.drawable.ic_sound_vibrate, R.drawable.ic_sound_on},
            {R.drawable.ic_flight_mode_off, R.drawable.ic_flight_mode_on},
            {R.drawable.ic_gps}, {R.drawable.ic_brightness}};

    private final Context context;
    private final WindowManager mgr;
    private final RotaryLockApplication application;
    private final SharedPreferences sharedPreferences;
    private final TextView timeTextView, amPmTextView, dateTextView;
    private final RelativeLayout rotaryLayout;
    private final ImageView dialerView;
    private final LinearLayout badgeLayout;
    /**
     * Computed once in the constructor and used both to place the finger stop and to size each
     * CircleView.
     */
    private final int radius;
    private CircleView circleView;
    /**
     * One of the three ring constants, set only by showRing.
     */
    private int ring;
    /**
     * Set only when the constructor started PocketDetectorService, so unlocked stops the service
     * only in that case.
     */
    private boolean pocketDetectorStarted;
    /**
     * The circleView child picked at ACTION_DOWN. It stays null when the touch hits no hole, and
     * the gesture is then declined.
     */
    private View hole;
    /**
     * lastAngle is the finger's angle at the previous event, in degrees between -180 and 180.
     * turned is the dial's current clockwise rotation, kept between 0 and maxTurn. maxTurn is how
     * many degrees the touched hole lies before the stop.
     */
    private double lastAngle, turned, maxTurn;
    /**
     * Reset at each ACTION_DOWN, so onHoleAtStop runs at most once per gesture even while the
     * finger rests at the stop.
     */
    private boolean fired;
    /**
     * Null unless the contact ring fired; unlocked dials it after the lock view is gone.
     */
    private String pendingNumber;
    /**
     * -1 means none; runSetting stores 3, 4 or 5 here for a settings screen that unlocked opens.
     */
    private int pendingSetting = -1;

    /**
     * The application's package list filters out repeats, so each package gets one bubble until
     * unlocked clears that list.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // String.valueOf turns a missing extra into the text "null" rather than a null
            // reference.
            String packageName = String.valueOf(intent.getCharSequenceExtra(
                    NotificationAccessibilityService.EXTRA_PACKAGE_NAME));
            if (!application.getNotificationPackages().contains(packageName)) {
                application.addNotificationPackage(packageName);
                ImageView bubble = new ImageView(context);
                try {
                    bubble.setImageDrawable(context.getPackageManager().getApplicationIcon(packageName));
                } catch (PackageManager.NameNotFoundException e) {
                    // A package the package manager cannot find still gets a bubble, drawn with
                    // the default activity icon.
                    bubble.setImageDrawable(context.getPackageManager().getDefaultActivityIcon());
                }
                // Each bubble is square, using the badge row's layout height as both its width and
                // its height.
                int size = badgeLayout.getLayoutParams().height;
                badgeLayout.addView(bubble, new LinearLayout.LayoutParams(size, size));
            }
        }
    };

    /**
     * The steps run in a fixed order. Views are looked up right after inflate. radius must be set
     * before the stop is placed and before showRing builds a CircleView. showRing must run before
     * any touch, because onTouch uses circleView. The receiver registered here is unregistered
     * only in unlocked.
     */
    public LockActivity(Context context, WindowManager mgr, RotaryLockApplication application) {
        super(context);
        this.context = context;
        this.mgr = mgr;
        this.application = application;
        // The same preference file SettingsActivity writes picked contacts to, which showRing and
        // onHoleAtStop read later.
        sharedPreferences = context.getSharedPreferences("RotaryLockPref", Context.MODE_PRIVATE);
        inflate(context, R.layout.activity_lock, this);
        timeTextView = (TextView) findViewById(R.id.timeTextView);
        amPmTextView = (TextView) findViewById(R.id.amPmTextView);
        dateTextView = (TextView) findViewById(R.id.dateTextView);
        rotaryLayout = (RelativeLayout) findViewById(R.id.rotaryLayout);
        dialerView = (ImageView) findViewById(R.id.dialerView);
        badgeLayout = (LinearLayout) findViewById(R.id.badge);

        // With the custom background on, the picture is read from background.jpg in the app's
        // files directory; otherwise the current system wallpaper is used.
        if (sharedPreferences.getBoolean(AdditionalSetting.KEY_USE_CUSTOM_BACKGROUND, false)) {
            findViewById(R.id.parentLayout).setBackground(
                    Drawable.createFromPath(new File(context.getFilesDir(), "background.jpg").getPath()));
        } else {
            findViewById(R.id.parentLayout).setBackground(WallpaperManager.getInstance(context).getDrawable());
        }

        // The stored index picks one design from the resource array, 0 when nothing is stored;
        // CustomPagerAdapter pages through the same two arrays.
        TypedArray dialerImage = getResources().obtainTypedArray(R.array.dialer_images);
        dialerView.setImageResource(dialerImage.getResourceId(
                sharedPreferences.getInt(AdditionalSetting.KEY_DIALER_IMAGE, 0), -1));
        // Each TypedArray is recycled as soon as its one id has been read.
        dialerImage.recycle();
        TypedArray fingerStopImage = getResources().obtainTypedArray(R.array.finger_stop_images);
        ImageView topView = (ImageView) findViewById(R.id.topView);
        topView.setImageResource(fingerStopImage.getResourceId(
                sharedPreferences.getInt(AdditionalSetting.KEY_FINGER_STOP, 0), -1));
        fingerStopImage.recycle();

        // The same dp-number-as-pixels measure that CircleView uses for its sizes.
        radius = (int) (getResources().getDimension(R.dimen.circle_radius) / getResources().getDisplayMetrics().density);
        // Screen y grows downward, so a positive angle runs clockwise. With cos 75° ≈ 0.26 and sin
        // 75° ≈ 0.97, a radius of 100 shifts the stop about 26 right and 97 down.
        topView.setTranslationX((float) (radius * Math.cos(Math.toRadians(STOP_ANGLE))));
        topView.setTranslationY((float) (radius * Math.sin(Math.toRadians(STOP_ANGLE))));
        // The listener sits on the whole rotary layout, so onTouch gets coordinates in that layout
        // and takes its centre as the dial centre.
        rotaryLayout.setOnTouchListener(this);
        // The call and setting buttons switch rings, and prev, play and next send media keys;
        // onClick handles all five.
        for (int id : new int[]{R.id.callButton, R.id.settingButton, R.id.prev, R.id.play, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }

        // The proximity option counts as on when it was never set.
        if (sharedPreferences.getBoolean(AdditionalSetting.KEY_PROXIMITY_ON, true)) {
            context.startService(new Intent(context, PocketDetectorService.class));
            pocketDetectorStarted = true;
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(notificationReceiver,
                new IntentFilter(NotificationAccessibilityService.ACTION_NEW_NOTIFICATION));

        // Called once here so the clock and media buttons are correct when the view first shows.
        showRing(LOCK_RING);
        onResume();
    }

    /**
     * Reads the clock settings afresh on each call. With 24-hour format off, 23:09 shows as
     * "11:09" plus the AM/PM text. With it on, the clock shows "23:09" and the AM/PM view is gone.
     */
    public void onResume() {
        boolean is24HourFormat = sharedPreferences.getBoolean(AdditionalSetting.KEY_24_HOUR_FORMAT_ON, true);
        Date now = new Date();
        timeTextView.setText(new SimpleDateFormat(is24HourFormat ? "HH:mm" : "h:mm").format(now));
        amPmTextView.setText(new SimpleDateFormat("a").format(now));
        amPmTextView.setVisibility(is24HourFormat ? GONE : VISIBLE);
        dateTextView.setText(new SimpleDateFormat("EEEE, d MMMM").format(now));
        // Color.parseColor throws IllegalArgumentException for a stored string it cannot parse;
        // white is used when nothing is stored.
        int clockColor = Color.parseColor(sharedPreferences.getString(AdditionalSetting.KEY_CLOCK_COLOR, "#ffffff"));
        for (TextView textView : new TextView[]{timeTextView, amPmTextView, dateTextView}) {
            textView.setTextColor(clockColor);
        }
        // The media controls show only while the application reports music alive.
        for (int id : new int[]{R.id.prev, R.id.play, R.id.next}) {
            findViewById(id).setVisibility(application.isMusicAlive() ? VISIBLE : GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.callButton:
                // Each ring button toggles between its own ring and the lock ring. From the
                // settings ring, the call button goes straight to the contact ring.
                showRing(ring == CONTACT_RING ? LOCK_RING : CONTACT_RING);
                break;
            case R.id.settingButton:
                showRing(ring == SETTING_RING ? LOCK_RING : SETTING_RING);
                break;
            default:
                // Only prev, play and next reach here, because the constructor registers only five
                // ids; play maps to play/pause.
                int keyCode = view.getId() == R.id.prev ? KeyEvent.KEYCODE_MEDIA_PREVIOUS
                        : view.getId() == R.id.next ? KeyEvent.KEYCODE_MEDIA_NEXT : KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // A down event followed by an up event makes one full key press.
                audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    /**
     * Builds the hole views for the new ring, then swaps in a new CircleView, so contacts and
     * setting states are read fresh on each switch.
     */
    private void showRing(int newRing) {
        ring = newRing;
        List<View> holes = new ArrayList<View>();
        if (ring == CONTACT_RING) {
            ContactSelectorActivity contacts = new ContactSelectorActivity();
            // One hole per saved contact, in saved order, so hole i matches "ContactId"+i and
            // "ContactNumber"+i. With no saved contacts the ring has no holes.
            for (int i = 0; i < sharedPreferences.getInt("NoOfSelectedContacts", 0); i++) {
                ImageView photo = new ImageView(context);
                Uri photoUri = contacts.getPhoto(sharedPreferences.getInt("ContactId" + i, 0), context);
                // A contact without a photo gets the placeholder picture.
                if (photoUri == null) {
                    photo.setImageResource(R.drawable.ic_contact_picture);
                } else {
                    photo.setImageURI(photoUri);
                }
                holes.add(photo);
            }
        } else if (ring == SETTING_RING) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Each state is the column in that setting's SETTING_ICONS row. Wifi, bluetooth and
            // flight mode give 0 or 1. The ringer gives AudioManager's 0 silent, 1 vibrate or 2
            // normal. GPS and display have one icon each, so their state is 0.
            int[] states = {wifiManager.isWifiEnabled() ? 1 : 0, PhoneSetting.isBluetoothOn() ? 1 : 0,
                    ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode(),
                    PhoneSetting.isFlightModeOn(context) ? 1 : 0, 0, 0};
            for (int i = 0; i < SETTING_ICONS.length; i++) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(SETTING_ICONS[i][states[i]]);
                holes.add(icon);
            }
        } else {
            for (int i = 0; i < LOCK_HOLES; i++) {
                ImageView empty = new ImageView(context);
                empty.setImageResource(R.drawable.ic_empty);
                holes.add(empty);
            }
        }
        // Drops the previous ring's view before the new one is added in the same place.
        rotaryLayout.removeView(circleView);
        // The contact ring is built with the extra true flag; onHoleAtStop fills its child 0, the
        // centre, with the chosen contact.
        circleView = ring == CONTACT_RING ? new CircleView(context, radius, holes, true)
                : new CircleView(context, radius, holes);
        // Above the dialer image, below the finger stop.
        rotaryLayout.addView(circleView, 1);
    }

    /**
     * Angles come from atan2 of the finger's offset from the layout centre, in degrees. They are 0
     * at three o'clock and grow clockwise because screen y points down.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float centerX = view.getWidth() / 2f, centerY = view.getHeight() / 2f;
        double angle = Math.toDegrees(Math.atan2(event.getY() - centerY, event.getX() - centerX));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any return animation and snaps the dial back to 0 before
                // hit-testing, so hole positions are measured on the unturned ring.
                circleView.animate().cancel();
                dialerView.animate().cancel();
                turn(0);
                hole = null;
                Rect rect = new Rect();
                // Child 0 is skipped because it is not a hole. Hit rects are in circleView's
                // coordinates, so each one is shifted by circleView's offset into the layout. The
                // loop stops at the first hit, which leaves that hole's rect in rect for the angle
                // computed below.
                for (int i = 1; i < circleView.getChildCount() && hole == null; i++) {
                    circleView.getChildAt(i).getHitRect(rect);
                    rect.offset(circleView.getLeft(), circleView.getTop());
                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        hole = circleView.getChildAt(i);
                    }
                }
                if (hole == null) {
                    // Returning false on ACTION_DOWN declines the gesture, so no move or up events
                    // follow for it.
                    return false;
                }
                double holeAngle = Math.toDegrees(Math.atan2(rect.exactCenterY() - centerY, rect.exactCenterX() - centerX));
                // The clockwise distance from the hole to the stop, in [0, 360). A hole at -45°
                // gives 75 + 45 = 120. A hole at 100° gives -25, which the double modulo turns
                // into 335.
                maxTurn = ((STOP_ANGLE - holeAngle) % 360 + 360) % 360;
                // The pivot is the layout centre expressed in circleView's own coordinates, so the
                // ring turns about the dial centre.
                circleView.setPivotX(centerX - circleView.getLeft());
                circleView.setPivotY(centerY - circleView.getTop());
                turned = 0;
                fired = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The dial turns only clockwise, and no further than the finger stop.
                turned = Math.max(0, Math.min(maxTurn, turned + ((angle - lastAngle) % 360 + 540) % 360 - 180));
                turn(turned);
                // The exact comparison works because Math.min returns maxTurn itself once the turn
                // is clamped.
                if (turned == maxTurn && !fired) {
                    fired = true;
                    // Holes start at child 1, so the hole index is the child index minus one.
                    onHoleAtStop(circleView.indexOfChild(hole) - 1, (ImageView) hole);
                }
                break;
            // Up, cancel and any other action count as letting go. The dial turns back at 3 ms per
            // degree, so 120° takes 360 ms.
            default:
                long duration = (long) (turned * 3);
                circleView.animate().rotation(0).setDuration(duration);
                dialerView.animate().rotation(0).setDuration(duration);
                turned = 0;
        }
        // Saved on every handled event as the base for the next move's change.
        lastAngle = angle;
        return true;
    }

    /**
     * The ring and the dialer image always share one rotation.
     */
    private void turn(double degrees) {
        circleView.setRotation((float) degrees);
        dialerView.setRotation((float) degrees);
    }

    /**
     * Plays the stopper sound if it is enabled, then acts by ring. The settings ring stays locked
     * unless runSetting unlocks, while the contact and lock rings go to unlock.
     */
    private void onHoleAtStop(int index, ImageView icon) {
        if (sharedPreferences.getBoolean(AdditionalSetting.KEY_IS_SOUND_ON, true)) {
            MediaPlayer stopper = MediaPlayer.create(context, R.raw.stopper);
            // create gives null where the sound cannot be played (so under Robolectric).
            if (stopper != null) {
                // Each player is released when its sound ends, so a new player made at every
                // firing does not pile up.
                stopper.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.release();
                    }
                });
                stopper.start();
            }
        }
        if (ring == SETTING_RING) {
            runSetting(index, icon);
            return;
        }
        if (ring == CONTACT_RING) {
            // The centre view shows the chosen contact's photo and name while the lock check runs.
            ViewGroup center = (ViewGroup) circleView.getChildAt(0);
            ((ImageView) center.getChildAt(0)).setImageDrawable(icon.getDrawable());
            ((TextView) center.getChildAt(1)).setText(new ContactSelectorActivity().getName(
                    sharedPreferences.getInt("ContactId" + index, 0), context));
            center.setVisibility(VISIBLE);
            // Saved before unlock so that unlocked can dial after the view is removed; a number
            // that was never saved reads as "".
            pendingNumber = sharedPreferences.getString("ContactNumber" + index, "");
        }
        unlock();
    }

    /**
     * Each control call returns the new mode as a string. If it is one of the expected states, its
     * position picks the new icon; otherwise the string is shown as a toast.
     */
    private void runSetting(int setting, ImageView icon) {
        String mode;
        // OFF and ON sit at positions 0 and 1, matching the two icons in the wifi, bluetooth and
        // flight-mode rows.
        List<String> states = Arrays.asList(PhoneSetting.OFF, PhoneSetting.ON);
        switch (setting) {
            case 0:
                mode = PhoneSetting.wifiControl((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                break;
            case 1:
                mode = PhoneSetting.bluetoothControl();
                break;
            case 2:
                mode = PhoneSetting.ringControl((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
                // The ringer has three states, listed in the same order as its three icons.
                states = Arrays.asList(PhoneSetting.RINGER_MODE_SILENT, PhoneSetting.RINGER_MODE_VIBRATE,
                        PhoneSetting.RINGER_MODE_NORMAL);
                break;
            case 3:
                // There is no break after the if, so from API 17 on, case 3 falls through into
                // default.
                if (Build.VERSION.SDK_INT < 17) {
                    mode = PhoneSetting.flightModeControl(context);
                    break;
                }
                // Since Android 4.2 only the system changes flight mode: its settings screen opens.
            default:
                // Settings screens open once the lock is gone.
                pendingSetting = setting;
                unlock();
                // The return skips the icon update, as no new mode comes back.
                return;
        }
        if (states.contains(mode)) {
            icon.setImageResource(SETTING_ICONS[setting][states.indexOf(mode)]);
        } else {
            Toast.makeText(context, mode, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * NONE unlocks at once. PATTERN inflates the pattern view onto this layout, and PIN and
     * TIME_PIN inflate the PIN pad; both report back to onFinish.
     */
    private void unlock() {
        SecurityType securityType = SecurityType.fromInt(sharedPreferences.getInt(AdditionalSetting.KEY_SECURITY_TYPE, 0));
        if (securityType == SecurityType.NONE) {
            unlocked();
        } else if (securityType == SecurityType.PATTERN) {
            inflate(context, R.layout.view_pattern_lock, this);
            ((Lock9View) findViewById(R.id.lock_9_view)).setCallBack(this);
        } else {
            inflate(context, R.layout.view_pin_lock, this);
            ((PinLockDialog) findViewById(R.id.lock_9_pin_view)).setCallBack(this);
        }
    }

    /**
     * The single result callback for both the pattern view and the PIN pad.
     */
    @Override
    public void onFinish(String password) {
        SecurityType securityType = SecurityType.fromInt(sharedPreferences.getInt(AdditionalSetting.KEY_SECURITY_TYPE, 0));
        // Time PIN: the time now as hhmm on the 12-hour clock, 11:09 pm gives 1109.
        String expected = securityType == SecurityType.TIME_PIN
                ? new SimpleDateFormat("hhmm", Locale.US).format(new Date())
                : sharedPreferences.getString(AdditionalSetting.KEY_SAVED_PASSWORD, "");
        // Only an exact string match unlocks; the saved password is "" when none is stored.
        if (password.equals(expected)) {
            unlocked();
        } else {
            // On a mismatch the pad stays up and shakes; PIN and time PIN share the PIN pad's view
            // id.
            boolean pattern = securityType == SecurityType.PATTERN;
            findViewById(pattern ? R.id.lock_9_view : R.id.lock_9_pin_view)
                    .startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
            Toast.makeText(context, pattern ? "Wrong pattern, try again." : "Wrong PIN, try again.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cleanup runs first, then mgr.removeView takes the lock off screen and the ACTION_UNLOCK
     * broadcast goes out. Only then does any pending call or settings screen start, so it opens
     * with the lock view already gone.
     */
    private void unlocked() {
        if (sharedPreferences.getBoolean(AdditionalSetting.KEY_IS_UNLOCK_SOUND_ON, true)) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                    .playSoundEffect(AudioManager.FX_KEYPRESS_RETURN, -1f);
        }
        // Stops the pocket detector only if this view started it.
        if (pocketDetectorStarted) {
            context.stopService(new Intent(context, PocketDetectorService.class));
        }
        // Undoes the constructor's registration and empties the package list behind the badge row.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(notificationReceiver);
        application.getNotificationPackages().clear();
        mgr.removeView(this);
        context.sendBroadcast(new Intent(LockService.ACTION_UNLOCK));
        // A pending call takes precedence, and the else-if chain starts at most one action.
        if (pendingNumber != null) {
            context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + pendingNumber))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (pendingSetting == 3) {
            // Flight mode reaches here only from API 17 on, because older versions toggle it in
            // runSetting.
            PhoneSetting.flightModeControlAbove17(context);
        } else if (pendingSetting == 4) {
            PhoneSetting.gpsControl(context);
        } else if (pendingSetting == 5) {
            PhoneSetting.displayControl(context);
        }
    }
}
