/*
 * Shows the lock state stored under KEY_ROTARY_LOCK_ON and flips it with the centre button,
 * writing the new value before starting or stopping LockService. Contacts come back from
 * ContactSelectorActivity in the "ContactId" and "ContactNumber" result extras and are added at
 * the next free index. The count is copied into ContactSelectorActivity's static
 * noOfSelectedContacts on create and after every pick. changeDialogColors is a static helper that
 * works on any shown dialog.
 */
package com.cysanix.trring;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cysanix.trring.services.LockService;

/**
 * Main screen: turns the lock on and off, opens the additional settings and adds quick contacts.
 * Picked contacts are saved in "RotaryLockPref" as "ContactId"+i and "ContactNumber"+i, with
 * their count under "NoOfSelectedContacts".
 */
public class SettingsActivity extends Activity {

    /**
     * Request code that ties the contact picker's result to onActivityResult.
     */
    private static final int PICK_CONTACT = 1;
    SharedPreferences sharedPreferences;
    private Button centerButton;
    private boolean lockOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        sharedPreferences = getSharedPreferences("RotaryLockPref", MODE_PRIVATE);
        // Keeps the static count in step with the stored one from the start.
        ContactSelectorActivity.noOfSelectedContacts = sharedPreferences.getInt("NoOfSelectedContacts", 0);

        centerButton = (Button) findViewById(R.id.centerButton);
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent service = new Intent(SettingsActivity.this, LockService.class);
                // Stored here too: with no service running, stopService runs no onDestroy.
                sharedPreferences.edit().putBoolean(LockService.KEY_ROTARY_LOCK_ON, !lockOn).commit();
                // lockOn holds the state last shown, so each tap toggles from what the button
                // displays.
                if (lockOn) {
                    stopService(service);
                } else {
                    startService(service);
                }
                showLockState(!lockOn);
            }
        });
        findViewById(R.id.actionSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingsActivity.this, AdditionalSetting.class));
            }
        });
        findViewById(R.id.another).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(SettingsActivity.this, ContactSelectorActivity.class), PICK_CONTACT);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored flag decides the shown state each time the screen returns; it reads as off
        // when never set.
        showLockState(sharedPreferences.getBoolean(LockService.KEY_ROTARY_LOCK_ON, false));
    }

    private void showLockState(boolean on) {
        // lockOn, the button's text and its colour always change together here.
        lockOn = on;
        centerButton.setText(on ? "ON" : "OFF");
        centerButton.setBackgroundColor(Color.parseColor(on ? "#2E7D32" : "#C62828"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the stored contacts untouched.
        if (requestCode == PICK_CONTACT && resultCode == RESULT_OK) {
            // The new contact takes the next index; the count grows by one.
            int i = sharedPreferences.getInt("NoOfSelectedContacts", 0);
            // With contacts stored at 0 and 1, the new one is written as "ContactId2" and
            // "ContactNumber2" and the count becomes 3, all in one commit.
            sharedPreferences.edit()
                    .putInt("ContactId" + i, data.getIntExtra("ContactId", 0))
                    .putString("ContactNumber" + i, data.getStringExtra("ContactNumber"))
                    .putInt("NoOfSelectedContacts", i + 1)
                    .commit();
            ContactSelectorActivity.noOfSelectedContacts = i + 1;
        }
    }

    /**
     * Colours a shown dialog's title text and title divider with R.color.divider; a view the
     * dialog's layout lacks is skipped.
     */
    public static void changeDialogColors(Dialog d) {
        Resources resources = d.getContext().getResources();
        int color = resources.getColor(R.color.divider);
        View divider = d.findViewById(resources.getIdentifier("titleDivider", "id", "android"));
        if (divider != null) {
            divider.setBackgroundColor(color);
        }
        // The alert title id is tried first and the plain title id second.
        View title = d.findViewById(resources.getIdentifier("alertTitle", "id", "android"));
        if (title == null) {
            title = d.findViewById(resources.getIdentifier("title", "id", "android"));
        }
        // instanceof is false for null, so a dialog with neither title is left as it is.
        if (title instanceof TextView) {
            ((TextView) title).setTextColor(color);
        }
    }
}
