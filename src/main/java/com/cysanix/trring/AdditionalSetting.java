/*
 * Settings screen for the lock screen. onCreate opens the "RotaryLockPref" SharedPreferences file
 * and fills the clock color list. initializeViews then reads every stored value into the views,
 * and setListeners wires each row. Most rows flip a boolean preference and commit it at once,
 * while the background, security, dialer and clock rows open dialogs or other activities. Picking
 * a custom background runs a result chain through onActivityResult: the image pick, then a crop to
 * the screen's aspect, then the flag is stored. onResume refreshes the accessibility checkbox and
 * the two dialer images so that changes made on other screens show on return.
 */
package com.cysanix.trring;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysanix.trring.adapters.ChooseColorAdapter;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;

public class AdditionalSetting extends Activity {
    /**
     * Hex color strings offered in the clock color dialog; a grid position indexes this list
     * directly, and the chosen string itself is what gets stored under KEY_CLOCK_COLOR.
     */
    ArrayList<String> clockColor = new ArrayList<String>();
    /**
     * Intent extra that carries the security type the user picked, as the row index of the
     * security dialog, to the PIN and pattern screens.
     */
    public static final String EXTRAS_NEW_SECURITY = "NewSecurity";

    private RelativeLayout rateUs, soundSetting, dialerSetting, topSetting, notificationBubbleSetting, clockSetting,
            contactUs, wallPaper, securityLayout, unlockSoundSetting, clockFormatSetting, proximitySetting;
    private ImageView dialerView, topView;
    private CheckBox soundCheck, unlockSoundCheck, notificationBubbleCheck, clockFormatSettingCheck, proximitySettingCheck;
    private TextView clockView;
    public static final String KEY_DIALER_IMAGE = "DialerImage";
    public static final String KEY_FINGER_STOP = "FingerStop";
    public static final String KEY_IS_SOUND_ON = "IsSoundOn";
    public static final String KEY_IS_UNLOCK_SOUND_ON = "IsUnlockSoundOn";
    public static final String KEY_PROXIMITY_ON = "IsProximityOn";
    /**
     * Request codes told apart in onActivityResult: SELECT_FILE marks the gallery pick and
     * CROP_IMAGE the crop that follows it.
     */
    private static final int SELECT_FILE = 1;
    private static final int CROP_IMAGE = 2;
    public static final String KEY_SAVED_PASSWORD = "SavedPassword";
    public static final String KEY_SECURITY_TYPE = "SecurityType";
    public static final String KEY_USE_CUSTOM_BACKGROUND = "UseCustomBackground";
    public static final String KEY_24_HOUR_FORMAT_ON = "Is24HourFormatOn";

    /**
     * Backing store for every setting on this screen, opened once in onCreate before any view
     * reads from it.
     */
    SharedPreferences sharedPreferences;
    public static final String KEY_CLOCK_COLOR = "ClockColor";
    /**
     * Tag for the debug log lines written by isAccessibilityEnabled.
     */
    private String LOGTAG = "AccessibiltyCheck";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.additional_setting);
        // Must run before initializeViews, which reads stored values to set each checkbox and
        // image.
        sharedPreferences = getSharedPreferences(
                "RotaryLockPref", MODE_PRIVATE);

        // Fills clockColor before any dialog can index it.
        addDataToList();

        initializeViews();


    }

    private void initializeViews() {

        rateUs = (RelativeLayout) findViewById(R.id.rateUs);
        soundSetting = (RelativeLayout) findViewById(R.id.soundSetting);
        unlockSoundSetting = (RelativeLayout) findViewById(R.id.unlockSoundSetting);
        notificationBubbleSetting = (RelativeLayout) findViewById(R.id.notificationBubbleSetting);
         dialerSetting = (RelativeLayout) findViewById(R.id.dialerSetting);
        topSetting = (RelativeLayout) findViewById(R.id.topSetting);
        clockSetting = (RelativeLayout) findViewById(R.id.clockSetting);
        clockFormatSetting = (RelativeLayout) findViewById(R.id.clockFormatSetting);
        proximitySetting = (RelativeLayout) findViewById(R.id.proximitySetting);
        contactUs = (RelativeLayout) findViewById(R.id.contactUs);
        wallPaper = (RelativeLayout) findViewById(R.id.wallPaper);
        securityLayout = (RelativeLayout) findViewById(R.id.securityLayout);

        dialerView = (ImageView) findViewById(R.id.dialerView);
        topView = (ImageView) findViewById(R.id.topView);

        clockView = (TextView) findViewById(R.id.clockView);

        soundCheck = (CheckBox) findViewById(R.id.soundCheck);
        // Missing keys default to true, so a fresh install shows sound, unlock sound, 24-hour
        // clock and proximity all checked.
        if (sharedPreferences.getBoolean(KEY_IS_SOUND_ON, true)) {
            soundCheck.setChecked(true);
        } else {
            soundCheck.setChecked(false);
        }
        unlockSoundCheck = (CheckBox) findViewById(R.id.unlockSoundCheck);
        if (sharedPreferences.getBoolean(KEY_IS_UNLOCK_SOUND_ON, true)) {
            unlockSoundCheck.setChecked(true);
        } else {
            unlockSoundCheck.setChecked(false);
        }
        clockFormatSettingCheck = (CheckBox) findViewById(R.id.clockFormatSettingCheck);
        if (sharedPreferences.getBoolean(KEY_24_HOUR_FORMAT_ON, true)) {
            clockFormatSettingCheck.setChecked(true);
        } else {
            clockFormatSettingCheck.setChecked(false);
        }
        // Not set from preferences here; onResume sets its state from the system accessibility
        // settings.
        notificationBubbleCheck = (CheckBox) findViewById(R.id.notificationBubbleCheck);
        proximitySettingCheck = (CheckBox) findViewById(R.id.proximitySettingCheck);
        if (sharedPreferences.getBoolean(KEY_PROXIMITY_ON, true)) {
            proximitySettingCheck.setChecked(true);
        }else{
            proximitySettingCheck.setChecked(false);
        }
        // The stored int is an index into the dialer_images array; with no stored value index 0 is
        // used, and getResourceId falls back to -1 if that entry holds no resource.
        TypedArray dialerImage = getResources()
                .obtainTypedArray(R.array.dialer_images);
        dialerView.setImageResource(dialerImage.getResourceId(
                sharedPreferences.getInt(KEY_DIALER_IMAGE, 0), -1));
        // A TypedArray must be recycled after use so the framework can reuse it.
        dialerImage.recycle();
        TypedArray fingerStopImage = getResources()
                .obtainTypedArray(R.array.finger_stop_images);
        topView.setImageResource(fingerStopImage.getResourceId(
                sharedPreferences.getInt(KEY_FINGER_STOP, 0), -1));
        fingerStopImage.recycle();

        // The stored string goes through Color.parseColor, which throws IllegalArgumentException
        // on text it cannot parse; the default is white.
        clockView.setBackgroundColor(Color.parseColor(sharedPreferences.getString(KEY_CLOCK_COLOR, "#ffffff")));

        setListeners();
    }

    private void setListeners() {
        rateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the app's store listing through a generic VIEW intent.
                startActivity(new Intent("android.intent.action.VIEW", Uri
                        .parse("https://play.google.com/store/apps/details?id=com.cysanix.trring")));
            }
        });
        wallPaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preselects the dialog row that matches the stored flag: 0 for the device
                // wallpaper, 1 for a custom image.
                int temp = 0;
                if (sharedPreferences.getBoolean(KEY_USE_CUSTOM_BACKGROUND, false)) {
                    temp = 1;
                }
                final int selectedBackground = temp;
                CharSequence options[] = new CharSequence[]{"手机壁纸", "自定义图像"};
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        AdditionalSetting.this);
                builder.setTitle("Select Lockscreen Background");
                builder.setSingleChoiceItems(options, selectedBackground,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Row 0 stores the flag right away. Row 1 stores nothing yet and
                                // starts the image picker, whose result continues in
                                // onActivityResult under SELECT_FILE.
                                if (which == 0) {
                                    SharedPreferences.Editor editor = sharedPreferences
                                            .edit();
                                    editor.putBoolean(
                                            KEY_USE_CUSTOM_BACKGROUND, false);
                                    editor.commit();
                                    showToast("Lockscreen background changed successfully.");
                                } else {
                                    Crop.pickImage(AdditionalSetting.this,
                                            SELECT_FILE);
                                }
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        });
        securityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored security type, defaulting to 0. It doubles as the preselected dialog row,
                // since the rows None, PIN, Pattern and Time PIN sit at indexes 0 to 3.
                final int selectedSecurity = sharedPreferences.getInt(
                        KEY_SECURITY_TYPE, 0);
                CharSequence options[] = new CharSequence[]{"None", "PIN",
                        "Pattern", "Time PIN\n(e.g., While unlocking, if the time is 11:09pm then PIN will be 1109.)\n"};
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        AdditionalSetting.this);
                builder.setTitle("Select Security Type");
                builder.setSingleChoiceItems(options, selectedSecurity,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // which is the chosen row index; it is converted by
                                // SecurityType.fromInt for the switch but stored and passed on as
                                // the raw int.
                                switch (LockActivity.SecurityType
                                        .fromInt(which)) {
                                    case NONE:
                                        // If the current type is PIN or pattern,
                                        // unlockPreviousLockscreen starts that screen and returns
                                        // true, so nothing is stored here. Example: with current
                                        // type 2 and a pick of 0, SetPatternActivity starts with
                                        // extra 0, and this method leaves the preference at 2.
                                        if (!unlockPreviousLockscreen(
                                                selectedSecurity, which)) {
                                            SharedPreferences.Editor editor = sharedPreferences
                                                    .edit();
                                            editor.putInt(KEY_SECURITY_TYPE,
                                                    which);
                                            editor.commit();
                                            showToast("Security changed to \"None\".");
                                        }
                                        break;
                                    case TIME_PIN:
                                        if (!unlockPreviousLockscreen(
                                                selectedSecurity, which)) {
                                            SharedPreferences.Editor editor = sharedPreferences
                                                    .edit();
                                            editor.putInt(KEY_SECURITY_TYPE,
                                                    which);
                                            editor.commit();
                                            showToast("Security changed to \"Time PIN\".");
                                        }
                                        break;
                                    // PIN and pattern are never stored here; the choice goes to
                                    // SetPinActivity or SetPatternActivity as EXTRAS_NEW_SECURITY.
                                    // Example: with current type 0 and a pick of 1,
                                    // unlockPreviousLockscreen returns false and SetPinActivity
                                    // starts with extra 1.
                                    case PIN:
                                        if (!unlockPreviousLockscreen(
                                                selectedSecurity, which)) {
                                            Intent intent = new Intent(
                                                    AdditionalSetting.this,
                                                    SetPinActivity.class);
                                            intent.putExtra(EXTRAS_NEW_SECURITY,
                                                    which);
                                            startActivity(intent);
                                        }
                                        break;
                                    case PATTERN:
                                        if (!unlockPreviousLockscreen(
                                                selectedSecurity, which)) {
                                            Intent intent = new Intent(
                                                    AdditionalSetting.this,
                                                    SetPatternActivity.class);
                                            intent.putExtra(EXTRAS_NEW_SECURITY,
                                                    which);
                                            startActivity(intent);
                                        }
                                        break;
                                }
                                // Closes the dialog whichever branch ran.
                                dialog.dismiss();
                            }
                        });
                builder.show();

            }

        });
        unlockSoundSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row click flips the checkbox and commits the new value. setChecked also fires
                // the checkbox listener below, which commits the same value again, so the row and
                // the box stay in step whichever one is tapped.
                if (!unlockSoundCheck.isChecked()) {
                    unlockSoundCheck.setChecked(true);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(KEY_IS_UNLOCK_SOUND_ON, true);
                    editor.commit();
                } else {
                    unlockSoundCheck.setChecked(false);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(KEY_IS_UNLOCK_SOUND_ON, false);
                    editor.commit();
                }
            }
        });
        // Handles taps directly on the checkbox, which the row listener does not see.
        unlockSoundCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            SharedPreferences.Editor editor = sharedPreferences
                                    .edit();
                            editor.putBoolean(KEY_IS_UNLOCK_SOUND_ON, true);
                            editor.commit();
                        } else {
                            SharedPreferences.Editor editor = sharedPreferences
                                    .edit();
                            editor.putBoolean(KEY_IS_UNLOCK_SOUND_ON, false);
                            editor.commit();
                        }
                    }
                });

        soundSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as the unlock sound row with the test inverted; the stored
                // KEY_IS_SOUND_ON always ends equal to the box's new state.
                if (soundCheck.isChecked()) {

                    soundCheck.setChecked(false);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(KEY_IS_SOUND_ON, false);
                    editor.commit();
                } else {
                    soundCheck.setChecked(true);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(KEY_IS_SOUND_ON, true);
                    editor.commit();

                }
            }
        });
        // Covers direct taps on the sound checkbox, and also runs when the row click calls
        // setChecked.
        soundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (!isChecked) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(KEY_IS_SOUND_ON, false);
                    editor.commit();
                } else {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(KEY_IS_SOUND_ON, true);
                    editor.commit();
                }
            }
        });

        // Toggles the 24-hour flag the same way; the checkbox listener below covers direct taps.
        clockFormatSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clockFormatSettingCheck.isChecked()) {

                    clockFormatSettingCheck.setChecked(false);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(KEY_24_HOUR_FORMAT_ON, false);
                    editor.commit();
                } else {
                    clockFormatSettingCheck.setChecked(true);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(KEY_24_HOUR_FORMAT_ON, true);
                    editor.commit();

                }
            }
        });
        clockFormatSettingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (!isChecked) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(KEY_24_HOUR_FORMAT_ON, false);
                    editor.commit();
                } else {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(KEY_24_HOUR_FORMAT_ON, true);
                    editor.commit();
                }
            }
        });

        // Both the row and the checkbox only open the system accessibility settings. The box is
        // not toggled or stored here; onResume recomputes it from isAccessibilityEnabled after the
        // user returns.
        notificationBubbleSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
        });
        notificationBubbleCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
        });

        dialerSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the app cache directory before opening the picker.
                clearCache(AdditionalSetting.this);
                Intent intent = new Intent(getApplicationContext(),
                        DialerSelectorActivity.class);
                // IsDialerSelector true asks for the dialer image picker, and topSetting passes
                // false for the finger stop picker; onResume shows whichever index was saved.
                intent.putExtra("IsDialerSelector", true);
                startActivity(intent);
            }
        });
        topSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCache(AdditionalSetting.this);
                Intent intent = new Intent(getApplicationContext(),
                        DialerSelectorActivity.class);
                intent.putExtra("IsDialerSelector", false);
                startActivity(intent);
            }
        });

        clockSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseDialogClockColor();
            }
        });
        // Proximity toggle, using the same row-plus-checkbox pattern as the sound rows.
        proximitySetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!proximitySettingCheck.isChecked()) {
                    proximitySettingCheck.setChecked(true);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(KEY_PROXIMITY_ON, true);
                    editor.commit();
                } else {
                    proximitySettingCheck.setChecked(false);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(KEY_PROXIMITY_ON, false);
                    editor.commit();
                }
            }
        });
        proximitySettingCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Reads the box's own state instead of the isChecked argument; when this
                        // callback runs, the two already agree.
                        if (proximitySettingCheck.isChecked()) {
                            SharedPreferences.Editor editor = sharedPreferences
                                    .edit();
                            editor.putBoolean(KEY_PROXIMITY_ON, true);
                            editor.commit();
                        } else {
                            SharedPreferences.Editor editor = sharedPreferences
                                    .edit();
                            editor.putBoolean(KEY_PROXIMITY_ON, false);
                            editor.commit();
                        }
                    }
                });
        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SENDTO with a mailto URI limits the chooser to email apps. The subject is
                // prefilled, along with a body that lists the manufacturer, device, model and API
                // level.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "feedback@app-vendor.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - Trring Pro");
                emailIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "Device : " + Build.MANUFACTURER + " " + Build.DEVICE
                                + ", Model No. : " + Build.MODEL + "\n"
                                + "Android Version API : " + Build.VERSION.SDK_INT);
                startActivity(Intent.createChooser(emailIntent,
                        "Send Feedback"));
            }
        });
    }

    // Opens the current PIN (1) or pattern (2) screen first so the user must confirm it before changing security.
    private boolean unlockPreviousLockscreen(int selectedSecurity, int newLockscreen) {
        // Only 1 (PIN) and 2 (Pattern) need confirmation. For 0, 3 or any other value nothing
        // starts and false is returned, which lets the caller apply the change itself.
        boolean showingPreviousLockscreen = false;
        if (selectedSecurity == 1) {
            Intent intent = new Intent(AdditionalSetting.this,
                    SetPinActivity.class);
            // Passes the new type along so the confirming screen knows what to switch to.
            intent.putExtra(EXTRAS_NEW_SECURITY, newLockscreen);
            startActivity(intent);
            showingPreviousLockscreen = true;
        } else if (selectedSecurity == 2) {
            Intent intent = new Intent(AdditionalSetting.this,
                    SetPatternActivity.class);
            intent.putExtra(EXTRAS_NEW_SECURITY, newLockscreen);
            startActivity(intent);
            showingPreviousLockscreen = true;
        }
        return showingPreviousLockscreen;
    }

    /**
     * Public with a single View parameter, the shape a layout android:onClick attribute needs; it
     * opens a tutorial video through a VIEW intent.
     */
    public void showTutorial(View v) {
        startActivity(new Intent("android.intent.action.VIEW", Uri
                .parse("https://www.youtube.com/watch?v=49QycgBVR5o")));
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, so changes made in the accessibility settings or
        // the dialer pickers show without recreating the activity.
        super.onResume();
        // Fallback lookup in case the field is not yet set.
        if (notificationBubbleCheck == null) {
            notificationBubbleCheck = (CheckBox) findViewById(R.id.notificationBubbleCheck);
        }
            if (isAccessibilityEnabled()) {
                notificationBubbleCheck.setChecked(true);
            } else {
                notificationBubbleCheck.setChecked(false);
            }
        // Same image lookup as initializeViews, repeated because the picker activities save their
        // choice while this screen is paused.
        TypedArray dialerImage = getResources()
                .obtainTypedArray(R.array.dialer_images);
        dialerView.setImageResource(dialerImage.getResourceId(
                sharedPreferences.getInt(KEY_DIALER_IMAGE, 0), -1));
        dialerImage.recycle();
        TypedArray fingerStopImage = getResources()
                .obtainTypedArray(R.array.finger_stop_images);
        topView.setImageResource(fingerStopImage.getResourceId(
                sharedPreferences.getInt(KEY_FINGER_STOP, 0), -1));
        fingerStopImage.recycle();
    }
    /**
     * Nineteen colors in a fixed order; each grid position maps to the entry with the same index,
     * so reordering changes which color each cell stores.
     */
    private void addDataToList() {
        clockColor.add("#000000");
        clockColor.add("#ffffff");
        clockColor.add("#FF0000");
        clockColor.add("#ff8d00");
        clockColor.add("#ffcccc");
        clockColor.add("#a9b690");
        clockColor.add("#f7dc0e");
        clockColor.add("#60ecf0");
        clockColor.add("#f04368");
        clockColor.add("#d430ab");
        clockColor.add("#e4fe99");
        clockColor.add("#f02257");
        clockColor.add("#d8fa4f");
        clockColor.add("#468499");
        clockColor.add("#6fe550");
        clockColor.add("#00cc99");
        clockColor.add("#138F6A");
        clockColor.add("#E04006");
        clockColor.add("#F54D70");

    }

    /**
     * The lint warning is suppressed because the dialog layout is inflated with a null parent,
     * since a Dialog offers none to pass.
     */
    @SuppressLint("InflateParams")
    private void showChooseDialogClockColor() {
        // Builds a custom-styled dialog that holds a grid of clockColor entries; tapping a cell
        // applies the color to clockView, stores its hex string and closes the dialog.
        final Dialog d = new Dialog(this,
                R.style.MyCustomDialog);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.choose_list_dialog, null, false);
        d.setTitle("Choose Clock Color");
        final GridView chooseList = (GridView) v.findViewById(R.id.chooseList);
        TextView tv = (TextView) v.findViewById(R.id.tv);
        tv.setText("Choose Clock Color");
        chooseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes clockColor, the same list handed to the adapter, so the tapped
                // cell and the stored color match. Example: position 2 stores "#FF0000".
                clockView.setBackgroundColor(Color.parseColor(clockColor.get(position)));
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(KEY_CLOCK_COLOR, clockColor.get(position));
                editor.commit();
                d.dismiss();
            }
        });
        ChooseColorAdapter listAdapter = new ChooseColorAdapter(this, R.layout.choose_list_row, clockColor);
        chooseList.setAdapter(listAdapter);
        d.setContentView(v);

        d.show();
        // Applied after show(), so the helper works on the dialog while it is on screen.
        SettingsActivity.changeDialogColors(d);
    }

    /**
     * Returns true only when system accessibility is on and this app's notification accessibility
     * service appears in the enabled list.
     */
    public boolean isAccessibilityEnabled() {
        int accessibilityEnabled = 0;
        try {
            // A missing setting throws, and the exception is swallowed, leaving 0, so the method
            // reports false.
            accessibilityEnabled = Settings.Secure.getInt(this.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }
        // Enabled services are stored as one string of component names joined by ':'.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Log.d(LOGTAG, "***ACCESSIBILIY IS ENABLED***: ");
            String settingValue = Settings.Secure.getString(
                    this.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // Example: a value holding another service, a ':' and this app's service component
            // splits into two names; the second matches case-insensitively and true is returned.
            if (settingValue != null) {
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String accessibilityService = splitter.next();

                    if (accessibilityService.equalsIgnoreCase("com.cysanix.trring/com.cysanix.trring.services.NotificationAccessibilityService")) {
                        Log.d(LOGTAG, "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Log.d(LOGTAG, "***ACCESSIBILIY IS DISABLED***");
        }

        return false;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Canceled or failed results fall through, so the stored background stays unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                // The screen size sets the crop aspect; on a 1080 by 1920 display the crop is
                // locked to 1080:1920, matching the lock screen shape.
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);

                // The crop output overwrites background.jpg in internal storage each time; the
                // CROP_IMAGE result then enters the next branch.
                File file = new File(getFilesDir().getPath(), "background.jpg");
                Crop.of(intent.getData(), Uri.fromFile(file))
                        .withAspect(dm.widthPixels, dm.heightPixels)
                        .start(this, CROP_IMAGE);
            } else if (requestCode == CROP_IMAGE) {
                // The custom flag is set only after a successful crop, so a canceled crop keeps
                // the previous background choice.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(KEY_USE_CUSTOM_BACKGROUND, true);
                editor.commit();
                showToast("Lockscreen background changed successfully.");
            }
        }
    }

    /**
     * Deletes the cache directory tree; any exception is swallowed so the caller carries on.
     */
    private void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Depth first: each child is deleted before its parent, and the first failure stops the walk
     * and returns false. Example: for cache/a/b.txt, b.txt is deleted, then a, then cache. A plain
     * file skips the loop and is deleted directly.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Short toast helper shown after a background or security change is applied.
     */
    private void showToast(String msg) {
        Toast.makeText(AdditionalSetting.this, msg, Toast.LENGTH_SHORT).show();
    }
}
