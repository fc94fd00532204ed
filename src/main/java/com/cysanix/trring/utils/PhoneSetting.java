/*
 * Static helpers that either flip a phone setting or open the system screen for one. The toggle
 * methods read the current state, set the opposite and return ON, OFF or a ringer-mode constant,
 * so callers can compare against these fields. They return a plain message instead when the
 * service is absent. The openers check that some activity handles the settings intent before
 * starting it, and otherwise show a toast and return false.
 */
package com.cysanix.trring.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

public class PhoneSetting {

    public static final String OFF="off";
    public static final String ON="on";
    public static final String RINGER_MODE_SILENT="silent";
    public static final String RINGER_MODE_NORMAL="ringing";
    public static final String RINGER_MODE_VIBRATE="vibrate";
    /**
     * Cached default adapter: bluetoothControl refreshes it on every call, while isBluetoothOn
     * fetches it only while it is null.
     */
    static BluetoothAdapter mBluetoothAdapter;
    static WifiManager wifiManager;

    /*
    * Method to controll the bluetooth state change.
    * */
    public static String bluetoothControl() {
        String mode;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
                mode=OFF;
            } else {
                mBluetoothAdapter.enable();
                mode=ON;
            }
        } else {
            // This message replaces ON or OFF, so callers comparing the result to those constants
            // match neither.
            mode="Device not supported bluetooth";
        }
        return mode;
    }

    public static boolean isBluetoothOn()
    {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // A device without Bluetooth reads as off.
        return (mBluetoothAdapter == null) ? false : mBluetoothAdapter.isEnabled();

    }

    /*
    * Method to controll the wifi state change
    * */
    public static String wifiControl(WifiManager wifiManager) {
        String mode;
        // A null manager yields a message string instead of ON or OFF.
        if (wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
                mode=OFF;
            } else {
                wifiManager.setWifiEnabled(true);
                mode=ON;
            }
        } else {
            mode="Your device doesn't have support this feature.";
        }
        return mode;
    }

    /*
    * Controlling ringing states.
    * */
    public static String ringControl(AudioManager audioManager) {
        // Ringer modes other than silent and vibrate take the final branch. The returned string
        // names the mode just set; for example, silent in gives "ringing" out.
        String mode;
        // The cycle goes silent to normal, vibrate to silent, and normal to vibrate.
        if(audioManager.getRingerMode()==AudioManager.RINGER_MODE_SILENT){
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            mode=RINGER_MODE_NORMAL;
        }
        else if(audioManager.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE){
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                mode=RINGER_MODE_SILENT;
        }else {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            mode=RINGER_MODE_VIBRATE;
        }
        return mode;
    }

    /*
    * Controlling airplane mode state.
    * */
    public static String flightModeControl(Context context) {
        String mode;
        // Reads through Settings.System using the Global key name, treating a missing value as 0,
        // which means off.
        boolean isAirplaneMode = Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        //If is on, set it off
        if (isAirplaneMode) {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);

            // The broadcast carries the new state as the boolean extra "state", false here, so
            // receivers learn of the change.
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", false);
            context.sendBroadcast(intent);
            mode=OFF;
        } else {

            Settings.System.putInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 1);

            // The same broadcast, with state true after writing 1.
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", true);
            context.sendBroadcast(intent);
            mode=ON;
        }
        return mode;
    }

    /*
    * Checking whether airplane mode on or off.
    * */
    public static boolean isFlightModeOn(Context context)
    {
        // Same read as flightModeControl: 1 means on, and a missing value or any other value means
        // off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }
    /*
    * Opening flight mode settings.
    * */
    public static boolean flightModeControlAbove17(Context context) {
        boolean isOpened = false;
        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        // resolveActivity returns null when no installed activity accepts this intent, so
        // startActivity is only reached when a handler exists.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            // No handler for the intent
            Toast.makeText(context, "Not Supported to your device!", Toast.LENGTH_SHORT).show();
        } else {
            // Launch the settings activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // True only means the screen was launched; changing the setting is left to the user.
            isOpened = true;
        }
        return isOpened;
    }

    /*
    * Open GPS settings activity.
    * */
    public static boolean gpsControl(Context context) {
        boolean isOpened = false;
        // Same check-then-launch pattern as flightModeControlAbove17, for location settings.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            // No handler for the intent
            Toast.makeText(context, "Not Supported to your device!", Toast.LENGTH_SHORT).show();
        } else {
            // Launch the settings activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            isOpened = true;
        }
        return isOpened;
    }

    /*
    * Open display settings activity.
    * */
    public static boolean displayControl(Context context) {
        boolean isOpened = false;
        // Same pattern again, for display settings. NEW_TASK is needed because the context need
        // not be an Activity.
        Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            // No handler for the intent
            Toast.makeText(context, "Not Supported to your device!", Toast.LENGTH_SHORT).show();
        } else {
            // Launch the settings activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            isOpened = true;
        }
        return isOpened;
    }
}
