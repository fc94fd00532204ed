/*
 * Turns notification-state accessibility events into local broadcasts that carry the posting
 * package name, and marks music as running in the application when the package is one of two music
 * packages. A static instance is published when the service first connects and cleared on unbind,
 * so getSharedInstance returns null outside that window.
 */
package com.cysanix.trring.services;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.cysanix.trring.RotaryLockApplication;

public class NotificationAccessibilityService extends AccessibilityService {

	private static NotificationAccessibilityService sharedInstance;

	public static final String ACTION_NEW_NOTIFICATION = "NewNotification";

	public static final String EXTRA_PACKAGE_NAME = "PackageName";

	/**
	 * Guards against a repeated onServiceConnected; onInterrupt resets it so a later connect
	 * assigns the instance again.
	 */
	private boolean isInit = false;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onAccessibilityEvent(final AccessibilityEvent event) {
		Context appContext = getApplicationContext();
		if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
			Intent intent = new Intent(ACTION_NEW_NOTIFICATION);
			intent.putExtra(EXTRA_PACKAGE_NAME, event.getPackageName());
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
			// This class only ever sets the music flag to true; it never clears it.
			if (event.getPackageName().equals("com.google.android.music")
					|| event.getPackageName().equals("com.android.music")) {
				((RotaryLockApplication) appContext.getApplicationContext()).setMusicAlive(true);
			}
		}

	}

	@Override
	public void onInterrupt() {
		isInit = false;
	}

	@Override
	public void onServiceConnected() {
		if (!isInit) {
			Log.e(getClass().getName(), "service connected");
			isInit = true;
			sharedInstance = this;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		sharedInstance = null;
		return super.onUnbind(intent);
	}

	public static NotificationAccessibilityService getSharedInstance() {
		return sharedInstance;
	}

}
