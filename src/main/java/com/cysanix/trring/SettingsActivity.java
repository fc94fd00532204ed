package com.cysanix.trring;

import android.app.Activity;
import android.app.Dialog;

public class SettingsActivity extends Activity {

    public static void changeDialogColors(Dialog d) {
    }
}
