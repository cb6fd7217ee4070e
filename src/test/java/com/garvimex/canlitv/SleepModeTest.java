/*
 * Checks the sleep timer opened from Main's drawer, where the dialog's minutes field either
 * schedules SleepModeService or stops it. setUp starts the servers and a fresh Main for each test,
 * and enter opens the dialog, types the text and clicks one of its buttons. The first test follows
 * the timer through the service to SleepMode closing itself; the second runs bad inputs and the
 * cancel button in one loop on the same Main.
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import com.garvimex.canlitv.activity.Main;
import com.garvimex.canlitv.activity.SleepMode;
import com.garvimex.canlitv.service.SleepModeService;
import com.google.android.material.navigation.NavigationView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SleepModeTest {
    private Main main;
    private Application app;

    @Before
    public void setUp() throws Exception {
        servers();
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * Returns the dialog after the click so callers can check it was dismissed; minutes is typed
     * as raw text, so all parsing is the app's.
     */
    private AlertDialog enter(String minutes, int button) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_SleepMode, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.closingTime)).setText(minutes);
        dialog.findViewById(button).performClick();
        return dialog;
    }

    @Test
    public void minutesStartServiceThatClosesTheAppWhenTheyRunOut() {
        AlertDialog dialog = enter("2", R.id.setButton);
        assertFalse(dialog.isShowing());
        assertEquals(main.getString(R.string.sleepmode_message_Ok, "2"), ShadowToast.getTextOfLatestToast());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SleepModeService.class.getName(), start.getComponent().getClassName());

        // Creates and starts the service by hand with the captured intent, since Robolectric
        // records a started service but does not run it.
        ServiceController<SleepModeService> service = Robolectric.buildService(SleepModeService.class, start).create().startCommand(0, 1);
        // For "2" minutes the deadline is 120 s: after 119 s nothing has started, and the last
        // second must open SleepMode with FLAG_ACTIVITY_CLEAR_TASK and stop the service by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent close = shadowOf(app).getNextStartedActivity();
        assertEquals(SleepMode.class.getName(), close.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, close.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        SleepMode sleep = Robolectric.buildActivity(SleepMode.class, close).setup().get();
        // SleepMode must finish itself within 3 s of being set up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(sleep.isFinishing());
    }

    @Test
    public void zeroNonNumbersAndCancelStopTheTimer() {
        // Zero, text, empty and negative minutes with the set button, and a valid value with
        // cancel, must each give the cancel toast, a stop of SleepModeService and no new start.
        String[][] cases = {{"0", "set"}, {"abc", "set"}, {"", "set"}, {"-5", "set"}, {"10", "cancel"}};
        for (String[] c : cases) {
            AlertDialog dialog = enter(c[0], c[1].equals("set") ? R.id.setButton : R.id.cancelButton);
            assertFalse(c[0], dialog.isShowing());
            assertEquals(c[0], main.getString(R.string.sleepmode_message_Cancel), ShadowToast.getTextOfLatestToast());
            // getNextStoppedService consumes the recorded stop, so each pass checks its own stop
            // and not one left by an earlier case.
            assertEquals(SleepModeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertNull(c[0], shadowOf(app).getNextStartedService());
        }
    }
}
