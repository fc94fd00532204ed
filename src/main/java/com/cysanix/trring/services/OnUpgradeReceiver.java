/*
 * Restarts LockService when the lock preference is on: stopping runs LockService.onDestroy, which
 * writes the flag false, so the flag is written true again after the restart.
 */
package com.cysanix.trring.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class OnUpgradeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences(
				"RotaryLockPref", Context.MODE_PRIVATE);
		boolean isRotaryLockEnabled = prefs.getBoolean(
				LockService.KEY_ROTARY_LOCK_ON, false);
		if (isRotaryLockEnabled) {
			context.stopService(new Intent(context, LockService.class));
			context.startService(new Intent(context, LockService.class));
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(LockService.KEY_ROTARY_LOCK_ON, true);
			editor.commit();
		}

	}
}
