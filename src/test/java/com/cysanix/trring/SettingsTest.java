/*
 * Drives the splash screen and the SettingsActivity main screen under Robolectric. It covers the
 * splash forwarding once its animation ends, the centre button switching the lock flag and
 * LockService, the menu item, saving of picked contacts and the dialog colouring helper. State is
 * shared through the "RotaryLockPref" preferences, which the screen reads on create and on resume,
 * and through the static ContactSelectorActivity.noOfSelectedContacts count.
 */
package com.cysanix.trring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cysanix.trring.services.LockService;
import com.parse.ParseReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** The splash and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final ParseReset parseReset = new ParseReset();

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("RotaryLockPref", Context.MODE_PRIVATE);
    }

    /**
     * Pops the next started activity and returns its class name; if none was started this throws,
     * failing the test at that point.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashOpensTheMainScreenWhenTheRotationEnds() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertFalse(splash.get().isFinishing());
        // drawing runs the rotation frame by frame, on the looper's clock, to its end
        splash.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), next(splash.get()));
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void centerButtonTurnsTheLockOnAndOff() {
        // setup carries the screen through create, start, resume and visible, so the button shows
        // the current flag, which starts unset and reads OFF.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        Button button = (Button) controller.get().findViewById(R.id.centerButton);
        assertEquals("OFF", button.getText().toString());

        // One click while off must commit the flag, start LockService and relabel the button.
        button.performClick();
        assertTrue(prefs().getBoolean(LockService.KEY_ROTARY_LOCK_ON, false));
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("ON", button.getText().toString());

        // Robolectric only records start and stop requests, so a LockService is created here and
        // destroyed by hand after the stop, playing the system's part; the flag is then expected
        // to be false.
        ServiceController<LockService> service = Robolectric.buildService(LockService.class).create();
        button.performClick();
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("OFF", button.getText().toString());
        service.destroy();
        assertFalse(prefs().getBoolean(LockService.KEY_ROTARY_LOCK_ON, true));

        // the state shows again on return to the screen
        prefs().edit().putBoolean(LockService.KEY_ROTARY_LOCK_ON, true).commit();
        // Pausing and resuming makes the screen read the flag again, so the label follows the
        // committed true.
        controller.pause().resume();
        assertEquals("ON", button.getText().toString());
        button.performClick(); // with no service running
        assertFalse(prefs().getBoolean(LockService.KEY_ROTARY_LOCK_ON, true));
    }

    @Test
    public void actionSettingOpensTheAdditionalSettings() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        activity.findViewById(R.id.actionSetting).performClick();
        assertEquals(AdditionalSetting.class.getName(), next(activity));
    }

    @Test
    public void pickedContactsAreSaved() {
        // Seeds one saved contact before the screen starts; setup then loads that count into the
        // static field.
        prefs().edit().putInt("NoOfSelectedContacts", 1).commit();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(1, ContactSelectorActivity.noOfSelectedContacts);

        activity.findViewById(R.id.another).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The button starts the picker for a result, and the request intent is kept so it can be
        // answered.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ContactSelectorActivity.class.getName(), request.getComponent().getClassName());

        // A cancelled pick with no data must leave the saved count at one.
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(1, prefs().getInt("NoOfSelectedContacts", 0));

        // An accepted pick is stored under keys suffixed with the old count, which is then raised:
        // count 1 stores ContactId1 = 42 and ContactNumber1 = "5550100", and both the saved and
        // the static count become 2.
        shadow.receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("ContactId", 42).putExtra("ContactNumber", "5550100"));
        assertEquals(42, prefs().getInt("ContactId1", 0));
        assertEquals("5550100", prefs().getString("ContactNumber1", null));
        assertEquals(2, prefs().getInt("NoOfSelectedContacts", 0));
        assertEquals(2, ContactSelectorActivity.noOfSelectedContacts);
    }

    @Test
    public void changeDialogColorsColoursTheTitleAndDivider() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        Dialog d = new Dialog(activity);
        d.setTitle("Title");
        d.setContentView(new View(activity));
        d.show();
        SettingsActivity.changeDialogColors(d);

        int color = activity.getResources().getColor(R.color.divider);
        // The divider id belongs to the framework but is not in android.R, so it is looked up by
        // name in the android package.
        View divider = d.findViewById(activity.getResources().getIdentifier("titleDivider", "id", "android"));
        assertEquals(color, ((ColorDrawable) divider.getBackground()).getColor());
        assertEquals(color, ((TextView) d.findViewById(android.R.id.title)).getCurrentTextColor());
    }
}
