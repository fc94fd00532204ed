/*
 * Holds a proximity screen-off wake lock while the device sits at the keyguard. onStartCommand
 * acquires the lock and registers receivers for screen-off and user-present. A screen-off that
 * finds keyguard restricted mode acquires the lock again, and user-present releases it. onDestroy
 * unregisters the receivers and releases the lock. Clients in the same package can also bind
 * through LocalBinder to reach the instance.
 */
package com.cysanix.trring.services;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public class PocketDetectorService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only code in this package can reach the service instance through the
		 * binder.
		 */
		PocketDetectorService getService() {
			// Return this instance so clients can call public methods
			return PocketDetectorService.this;
		}
	}

	private boolean receiversRegistered = false;

	private boolean sendingToSleep;

	/**
	 * Set only in onStartCommand, so user-present releases the lock only after the service has
	 * been started, not merely bound.
	 */
	private boolean eventControlled;

	private ScreenOffReceiver screenOffReceiver;

	private UserPresentReceiver userPresentReceiver;

	private PowerManager.WakeLock pslWakeLock;

	private KeyguardManager keyGuardManager;
	private PowerManager powerManager;

	public void onCreate() {
		super.onCreate();

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);

		this.pslWakeLock = this.powerManager.newWakeLock(
				PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "PTWLTAG");
		// Without reference counting, one release undoes any number of acquires; the isHeld checks
		// in togglePSLWakeLock also skip redundant calls.
		this.pslWakeLock.setReferenceCounted(false);

		this.screenOffReceiver = new ScreenOffReceiver();
		this.userPresentReceiver = new UserPresentReceiver();

		this.keyGuardManager = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE));
		this.sendingToSleep = false;
	}

	public void onDestroy() {
		toggleReceivers(false);
		togglePSLWakeLock(false);
		super.onDestroy();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		this.eventControlled = true;
		togglePSLWakeLock(true);
		toggleReceivers(true);
		// START_STICKY lets the system recreate the service after it is killed, which runs this
		// method and both toggles again.
		return START_STICKY;
	}

	/**
	 * SCREEN OFF Handler
	 */
	public class ScreenOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (sendingToSleep)
				return;
			try {
				// The lock is acquired only if restricted mode still holds after the 50 ms pause;
				// the sleep blocks the thread the receiver runs on.
				if (!keyGuardManager.inKeyguardRestrictedInputMode()) {
					Thread.sleep(50L);
				} else {
					Thread.sleep(50L);
					if (keyGuardManager.inKeyguardRestrictedInputMode()) {
						Log.i("PocketDetectorService",
								"In Keyguard Restricte Mode");

						togglePSLWakeLock(true);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * USER PRESENT Handler
	 */
	public class UserPresentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (eventControlled)
				togglePSLWakeLock(false);
		}
	}

	/**
	 * Responsible for toggling the PSL feature.
	 * 
	 * @param acquire
	 *            desired state of the feature.
	 */
	@SuppressLint("Wakelock")
	public void togglePSLWakeLock(boolean acquire) {
		if (this.pslWakeLock != null && acquire && !this.pslWakeLock.isHeld()) {
			this.pslWakeLock.acquire();
		} else if (!acquire && this.pslWakeLock.isHeld()) {
			this.pslWakeLock.release();
		}
	}

	/**
	 * Responsible for toggling the event listeners for the PSL.
	 * 
	 * @param registered
	 *            desired state of the listeners.
	 */
	public void toggleReceivers(boolean registered) {
		if (!registered) {
			// The flag keeps unregisterReceiver from being called on receivers that are not
			// registered, which would throw IllegalArgumentException.
			if (this.receiversRegistered) {
				unregisterReceiver(this.screenOffReceiver);
				unregisterReceiver(this.userPresentReceiver);

				this.receiversRegistered = false;
			}
		} else if (!this.receiversRegistered) {
			registerReceiver(this.screenOffReceiver, new IntentFilter(
					Intent.ACTION_SCREEN_OFF));
			registerReceiver(this.userPresentReceiver, new IntentFilter(
					Intent.ACTION_USER_PRESENT));

			this.receiversRegistered = true;

			// If the device is already locked when registration happens, no screen-off broadcast
			// is coming, so the lock is acquired now.
			if (this.keyGuardManager.inKeyguardRestrictedInputMode()) {
				togglePSLWakeLock(true);
			}
		}
	}

}
