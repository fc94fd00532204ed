/*
 * Holds state shared by the app's screens: a music-playing flag, a list of package names whose
 * notifications are tracked, and a background detector. The detector is a pair of calls.
 * startActivityTransitionTimer arms a two-second timer that marks the app as backgrounded.
 * stopActivityTransitionTimer cancels that timer and clears the mark, so a screen change that
 * finishes within the delay never reads as backgrounded. onCreate creates the package list, so the
 * list methods work only after it has run.
 */
package com.cysanix.trring;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseCrashReporting;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RotaryLockApplication  extends Application {
	
	
	private boolean isMusicAlive;
	private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    /**
     * Set to true on the Timer's own thread when the delay expires, and reset to false on the
     * caller's thread by stopActivityTransitionTimer.
     */
    public boolean wasInBackground;
    private List<String> notificationPackages;

	
	
    public RotaryLockApplication() {
		isMusicAlive = false;
	}
	
	public boolean isMusicAlive() {
		return isMusicAlive;
	}
	
	public void setMusicAlive(boolean isMusicAlive) {
		this.isMusicAlive = isMusicAlive;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		notificationPackages = new ArrayList<String>(0);
		
        // Enable a crash reporter
        ParseCrashReporting.enable(this);

        // Use your Parse keys.
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
	}
	
	public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                RotaryLockApplication.this.wasInBackground = true;
            }
        };

        // One-shot schedule: the task runs once, 2000 ms after this call, unless
        // stopActivityTransitionTimer cancels it first.
        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }
    
    public void addNotificationPackage(String packageName)
    {
    	notificationPackages.add(packageName);
    }
    
    public List<String> getNotificationPackages()
    {
    	// Returns the live list itself, so changes made through it show up in the other accessors.
    	return notificationPackages;
    }
    public void removeNotificationPackage(String packageName)
    {
    	// Removes only the first matching entry, since add accepts duplicates.
    	notificationPackages.remove(packageName);
    }
    
    public String getNotificationPackage(int position)
    {
    	return notificationPackages.get(position);
    }
    
    public int getNotificationPackageListSize()
    {
    	return notificationPackages.size();
    }
    
    public boolean isSupportedApplication(String packageName) {
        // Only this one package name counts as supported, and a null argument throws
        // NullPointerException.
        return packageName.equals("com.google.android.talk");
    }
    
    
	
}
