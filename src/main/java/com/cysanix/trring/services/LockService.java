/*
 * Shows a full-screen lock overlay whenever the screen turns off, as long as the "RotaryLockOn"
 * preference is true and no phone call is in progress. onCreate disables the keyguard and
 * registers LockReceiver for screen-on, screen-off and ACTION_UNLOCK. Screen-off adds a new
 * LockActivity window through the shared WindowManager, screen-on resumes the existing one, and
 * the unlock action forgets it. A PhoneStateListener, registered on the first other event, writes
 * the call state into the same preferences and removes the overlay when a call rings. onDestroy
 * undoes all of this: it unregisters, stops listening, re-enables the keyguard and clears the lock
 * flag.
 */
package com.cysanix.trring.services;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

import com.cysanix.trring.LockActivity;
import com.cysanix.trring.RotaryLockApplication;

public class LockService extends Service {

	/**
	 * LockReceiver routes this action to unlock(), which only drops the static reference and does
	 * not remove any window.
	 */
	public static final String ACTION_UNLOCK = "com.cysanix.trring.UNLOCK";

	/**
	 * Static and shared by every receiver event; null means no overlay is tracked, which is the
	 * condition that lets the next screen-off add one.
	 */
	private static LockActivity lockView;

	/**
	 * Static so the call listener is registered once across receiver events; onDestroy clears it
	 * so a new service instance registers again.
	 */
	private static boolean listenerSet = false;

	private PhoneStateListener callListener;

	private WindowManager mgr;

	public static final String KEY_ROTARY_LOCK_ON = "RotaryLockOn";

	/**
	 * Written by the call listener and read on screen-off, so the overlay is skipped while a call
	 * rings or is off-hook.
	 */
	private final String KEY_IS_CALL_GOING_ON = "CallGoingOn";

	private SharedPreferences sharedPreferences;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		// The keyguard stays disabled for the service's whole life; onDestroy re-enables it
		// through the same static lock.
		keyguardLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE))
				.newKeyguardLock("TrringPro");
		keyguardLock.disableKeyguard();

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(ACTION_UNLOCK);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new LockReceiver();
		registerReceiver(mReceiver, intentFilter);

		sharedPreferences = getSharedPreferences("RotaryLockPref",
				MODE_PRIVATE);

		super.onCreate();

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

	}

	private RotaryLockApplication mApplication;

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		mReceiver = null;
		if (callListener != null) {
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callListener,
					PhoneStateListener.LISTEN_NONE);
			listenerSet = false;
		}

		final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// If the static lock is missing, a fresh one is created so reenableKeyguard can still be
		// called.
		if (null == keyguardLock)
			keyguardLock = keyguardManager.newKeyguardLock("TrringPro");
		keyguardLock.reenableKeyguard();

		SharedPreferences prefs = getSharedPreferences("RotaryLockPref",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// With the flag false, later screen-off events and OnUpgradeReceiver treat the lock as
		// off.
		editor.putBoolean(KEY_ROTARY_LOCK_ON, false);
		editor.commit();

		lockView = null;

		super.onDestroy();
	}

	class LockReceiver extends BroadcastReceiver {
		boolean prefNotificationBar = false;
		boolean prefHardwareAcceleration = true;
		int realWidth;
		int realHeight;
		WindowManager.LayoutParams wmParams;
		private DisplayMetrics display;

		@Override
		public void onReceive(Context context, Intent intent) {
			mApplication = (RotaryLockApplication) getApplication();
			if (intent.getAction().equals(ACTION_UNLOCK)) {
				unlock();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)
					&& lockView != null) {
				lockView.onResume();
			} else {
				if (!listenerSet)
					startCallListener(context);

				// A screen-on with no tracked view also reaches this point, but neither action
				// branch below matches it, so it only starts the listener and builds window data.
				if (null == lockView) {
					initLockData(context);
					boolean isRotaryLockEnabled = sharedPreferences
							.getBoolean(KEY_ROTARY_LOCK_ON, false);
					boolean callGoingOn = sharedPreferences.getBoolean(
							KEY_IS_CALL_GOING_ON, false);
					if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
						if (isRotaryLockEnabled) {
							if (!callGoingOn) {
								lockView = new LockActivity(context, mgr,
										mApplication);
								// mgr and wmParams come from initLockData just above, so each new
								// overlay is sized for the current display.
								mgr.addView(lockView, wmParams);
							}
						}
					} else if (intent.getAction().equals(
							Intent.ACTION_BOOT_COMPLETED)) {
						if (isRotaryLockEnabled)
							context.startService(new Intent(context,
									LockService.class));
					}

				}
			}
		}

		@SuppressLint("NewApi")
		public void initLockData(Context context) {
			// Stored in the outer field so that the call listener can later remove the overlay
			// from the same WindowManager.
			mgr = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			display = new DisplayMetrics();

			// get screen resolution
			realWidth = 0;
			realHeight = 0;
			if (Build.VERSION.SDK_INT >= 19) {
				// real metrics include the navigation bar area
				mgr.getDefaultDisplay().getRealMetrics(display);
				realWidth = display.widthPixels;
				realHeight = display.heightPixels;
			} else {
				mgr.getDefaultDisplay().getMetrics(display);
				realWidth = display.widthPixels;
				realHeight = display.heightPixels;
			}

			wmParams = new WindowManager.LayoutParams();
			if (!prefNotificationBar) {
				wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			} else {
				wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			}
			wmParams.flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER;
			wmParams.screenOrientation = 1;
			wmParams.gravity = Gravity.TOP | Gravity.LEFT;
			wmParams.format = PixelFormat.RGBA_8888;

			// size the window for portrait regardless of current orientation
			if (display.widthPixels < display.heightPixels) {
				wmParams.width = realWidth;
				wmParams.height = realHeight;
			} else {
				wmParams.width = realHeight;
				wmParams.height = realWidth;
			}
		}

	}

	private static KeyguardManager.KeyguardLock keyguardLock;
	BroadcastReceiver mReceiver;

	/**
	 * The caller must remove the window first, as the ringing branch does; otherwise the view
	 * stays on screen but is no longer tracked.
	 */
	private void unlock() {
		lockView = null;

	}

	private void startCallListener(Context context) {
		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is kept in callListener so onDestroy can unregister it with LISTEN_NONE.
		telephony.listen(callListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Every state change is committed at once: idle clears the call flag, and ringing
				// or off-hook sets it.
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					editor.putBoolean(KEY_IS_CALL_GOING_ON, false);
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					editor.putBoolean(KEY_IS_CALL_GOING_ON, true);
					// remove the lock screen so the incoming call can be answered
					if (null != mgr && null != lockView) {
						mgr.removeView(lockView);
						unlock();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					editor.putBoolean(KEY_IS_CALL_GOING_ON, true);
					break;
				}
				editor.commit();
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
		listenerSet = true;
	}
}
