/*
 * Exercises the boot and package-replaced receivers and the notification accessibility service by
 * calling their entry methods directly. It then reads the effects from Robolectric's queues of
 * started and stopped services, from local broadcasts and from the application's music flag. Each
 * receiver test delivers its intent once with the "RotaryLockPref" on-flag unset, and again after
 * committing it, so both branches are covered.
 */
package com.cysanix.trring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;

import com.cysanix.trring.services.LockService;
import com.cysanix.trring.services.NotificationAccessibilityService;
import com.cysanix.trring.services.OnUpgradeReceiver;
import com.parse.ParseReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The boot and update receivers, the accessibility service, the application. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Runs after every test to clear the Parse state that the freshly built application set up, so
     * that state does not leak into the next test.
     */
    @Rule
    public final ParseReset parseReset = new ParseReset();

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("RotaryLockPref", Context.MODE_PRIVATE);
    }

    /**
     * Takes the oldest recorded started-service intent off the queue, or null when none is left,
     * so each call consumes one.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void applicationStartsAsTheManifestSays() {
        assertTrue(app instanceof RotaryLockApplication);
        assertEquals(0, ((RotaryLockApplication) app).getNotificationPackageListSize());
    }

    @Test
    public void bootStartsTheLockOnlyWhenItIsOn() {
        new LockReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextService());

        // commit finishes the write before the next delivery reads the flag.
        prefs().edit().putBoolean(LockService.KEY_ROTARY_LOCK_ON, true).commit();
        new LockReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(LockService.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void upgradeRestartsTheLockAndKeepsTheFlag() {
        new OnUpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(nextService());

        prefs().edit().putBoolean(LockService.KEY_ROTARY_LOCK_ON, true).commit();
        new OnUpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Stops are recorded in their own queue, so the stop and the restart are checked
        // separately, and the flag must still be true afterwards.
        assertEquals(LockService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LockService.class.getName(), nextService().getComponent().getClassName());
        assertTrue(prefs().getBoolean(LockService.KEY_ROTARY_LOCK_ON, false));
    }

    @Test
    public void notificationEventsAreBroadcastAndMusicIsFlagged() {
        final List<String> packages = new ArrayList<String>();
        // Collects the package extra of each local new-notification broadcast, in the order they
        // arrive.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                packages.add(intent.getStringExtra(NotificationAccessibilityService.EXTRA_PACKAGE_NAME));
            }
        }, new IntentFilter(NotificationAccessibilityService.ACTION_NEW_NOTIFICATION));
        NotificationAccessibilityService service =
                Robolectric.setupService(NotificationAccessibilityService.class);

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.example.chat");
        service.onAccessibilityEvent(event);
        // A click event must be ignored, so only the chat package is expected below.
        AccessibilityEvent other = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        other.setPackageName("com.example.ignored");
        service.onAccessibilityEvent(other);
        // LocalBroadcastManager hands broadcasts to receivers through a handler on the main
        // looper, so they arrive only once that looper runs its queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, packages.size());
        assertEquals("com.example.chat", packages.get(0));
        // A notification from another package leaves the music flag unset.
        assertFalse(((RotaryLockApplication) app).isMusicAlive());

        AccessibilityEvent music = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        music.setPackageName("com.android.music");
        service.onAccessibilityEvent(music);
        // No looper idling comes before this check, so the music flag is set within
        // onAccessibilityEvent itself.
        assertTrue(((RotaryLockApplication) app).isMusicAlive());
    }
}
