/*
 * Reacts to any broadcast it is registered for by starting LockService, but only when the
 * "RotaryLockOn" flag in the shared "RotaryLockPref" preferences is true.
 */
package com.cysanix.trring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cysanix.trring.services.LockService;

public class LockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("RotaryLockPref", Context.MODE_PRIVATE);
        // An unset flag reads as false, so nothing starts until the lock is turned on.
        if(sharedPreferences.getBoolean("RotaryLockOn",false))
        {
            Intent startServiceIntent = new Intent(context, LockService.class);
            context.startService(startServiceIntent);
        }
    }
}
