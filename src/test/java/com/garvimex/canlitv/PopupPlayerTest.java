/*
 * Drives the popup player end to end. PlayerLauncher with type "popupplayer" starts the
 * PopupPlayer service, which adds one overlay window that plays the stream and moves with its drag
 * button. The player keeps a user pause across a phone call, survives a second start command, and
 * its window goes away after close and destroy. Robolectric only records started services, so the
 * test builds the service itself from the captured intent and drives its lifecycle.
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import app.media.launch.PlayerLauncher;
import com.garvimex.canlitv.playertype.PopupPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PopupPlayerTest {
    @Test
    public void overlayPlaysStoredStreamDragsAndCloses() throws Exception {
        servers();
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        PlayerLauncher.launchPlayer(app, "popupplayer", "true", "3", "Spor Üç",
                "http://backend.example/hls/live.m3u8", "m3u8", "", "");
        // Runs 600 ms of main-looper work so the service start queued by the launcher is recorded
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PopupPlayer.class.getName(), start.getComponent().getClassName());
        // Takes the stop record that launching leaves, so the null check after playback begins
        // sees only stops issued by the running service.
        shadowOf(app).getNextStoppedService();

        ServiceController<PopupPlayer> service = Robolectric.buildService(PopupPlayer.class, start).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        assertEquals(1, views.size());
        View overlay = views.get(0);
        View progress = overlay.findViewById(R.id.progressBar);
        // The progress bar going away marks the stream as ready; the wait allows up to 10 s.
        assertTrue(waitFor(() -> progress.getVisibility() == View.GONE, 10000));
        assertNull(shadowOf(app).getNextStoppedService());

        View drag = overlay.findViewById(R.id.dragButton);
        drag.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The pointer moves 60 right and 30 down from the touch-down point, and the window is
        // expected at 65, 35 afterwards.
        drag.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160, 130, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(65, params.x);
        assertEquals(35, params.y);

        SimpleExoPlayer exo = ReflectionHelpers.getField(service.get(), "player");
        exo.setPlayWhenReady(false);
        // Playback was paused before the ringing-then-idle sequence, and it must stay paused after
        // the call ends.
        phoneStates(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(exo.getPlayWhenReady());
        // A second start with id 2 keeps one window and leaves the player in STATE_IDLE; the
        // overlay is looked up again in case the view was replaced.
        service.startCommand(0, 2);
        assertEquals(1, windows.getViews().size());
        assertEquals(Player.STATE_IDLE, exo.getPlaybackState());
        overlay = windows.getViews().get(0);

        overlay.findViewById(R.id.closeButton).performClick();
        assertEquals(PopupPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Closing only asks for the stop; the window list is empty only after destroy runs.
        service.destroy();
        assertTrue(windows.getViews().isEmpty());
    }
}
