package com.garvimex.canlitv;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.garvimex.canlitv.activity.Main;
import com.garvimex.canlitv.activity.Splash;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/** Shared by the tests: the stand-in servers, and waiting while the app's worker threads post back. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void servers() throws Exception {
        StubServers.start();
        StubServers.reset();
    }

    /** Splash as the launcher starts it, then the Main it opens (built, not yet created). */
    public static ActivityController<Main> startMain() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertTrue(waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000));
        return Robolectric.buildActivity(Main.class, shadowOf(splash).getNextStartedActivity());
    }

    /** Sends each phone state broadcast and lets it arrive before the next. */
    public static void phoneStates(String... states) throws InterruptedException {
        for (String state : states) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
            waitFor(() -> true, 0);
        }
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    /** Like waitFor, with the main looper's clock running on (the app posts some steps with delays). */
    public static boolean waitTimed(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        return waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        }, timeoutMs);
    }
}
