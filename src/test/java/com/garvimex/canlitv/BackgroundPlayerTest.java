/*
 * Robolectric tests of BackgroundPlayer. The first test launches a radio channel through
 * PlayerLauncher and builds the recorded service start by hand. It checks the foreground
 * notification and the ICY title and name in Main's background controller. It then checks that the
 * controller's play button stops the service and hides the controller. The second test drives the
 * service directly. A user pause must survive a ringing-then-idle call, and each new start command
 * must replace the player and restart the title polling.
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import app.media.launch.PlayerLauncher;
import com.garvimex.canlitv.activity.Main;
import com.garvimex.canlitv.playertype.BackgroundPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPlayerTest {
    @Test
    public void radioPlaysWithIcyTitleInMainAndStopButtonEndsIt() throws Exception {
        servers();
        Application app = RuntimeEnvironment.getApplication();
        Main main = startMain().setup().get();
        View controller = main.findViewById(R.id.backgroundController);
        TextView name = controller.findViewById(R.id.MediaName);
        TextView title = controller.findViewById(R.id.Description);
        assertEquals(View.GONE, controller.getVisibility());

        PlayerLauncher.launchPlayer(main, "backgroundplayer", "true", "6", "Radyo Altı",
                "http://backend.example/radio/live", "mp3", "", "");
        // Runs main-looper work due within 600 ms, which must include starting the service checked
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundPlayer.class.getName(), start.getComponent().getClassName());
        // Robolectric only records the start, so the test creates the service from the same intent
        // and calls startCommand itself with start id 1.
        ServiceController<BackgroundPlayer> service = Robolectric.buildService(BackgroundPlayer.class, start).create().startCommand(0, 1);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Radyo Altı", notification.extras.getString(Notification.EXTRA_TITLE));
        // Waits up to 20 s for the title read from the stub's ICY metadata to reach Main's
        // controller.
        assertTrue(waitFor(() -> "Stand-in Sanatçı - Şarkı Adı".equals(title.getText().toString()), 20000));
        assertEquals(View.VISIBLE, controller.getVisibility());
        assertEquals("Radyo Altı", name.getText().toString());

        // Drains any earlier stop record, so the next read returns the stop caused by the click.
        shadowOf(app).getNextStoppedService();
        controller.findViewById(R.id.playButton).performClick();
        assertEquals(BackgroundPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop, so the test destroys the service itself. It then
        // waits 300 ms on a condition that never holds, giving Main time to react.
        service.destroy();
        waitFor(() -> false, 300);
        assertEquals(View.GONE, controller.getVisibility());
        assertEquals("", title.getText().toString());
    }

    @Test
    public void callKeepsUserPauseAndRestartReplacesPlayerAndPolling() throws Exception {
        servers();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BackgroundPlayer.class).putExtra("MediaNo", "6")
                .putExtra("MediaName", "Radyo Altı").putExtra("MediaUrl", "http://backend.example/radio/live")
                .putExtra("MediaType", "mp3").putExtra("AutoStart", "true");
        ServiceController<BackgroundPlayer> service = Robolectric.buildService(BackgroundPlayer.class, start).create().startCommand(0, 1);
        // The private player field is read by reflection to follow the first player instance after
        // later restarts.
        SimpleExoPlayer first = ReflectionHelpers.getField(service.get(), "player");
        assertTrue(waitFor(() -> first.getPlaybackState() == Player.STATE_READY, 20000));
        first.setPlayWhenReady(false);
        // A ringing then idle call must not resume playback that the user paused.
        phoneStates(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(first.getPlayWhenReady());

        // The stream ends before its title, so the title poll fails and ends its timer
        StubServers.setData("icy.json", "{\"path\":\"/radio/live\",\"blocks\":0}");
        // A second start command must release the first player, leaving it idle.
        service.startCommand(0, 2);
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        // The field becoming null shows that the failed title poll stopped its timer.
        assertTrue(waitFor(() -> ReflectionHelpers.getField(service.get(), "statusTimer") == null, 20000));
        // Clears the override so the next start polls normal ICY data.
        StubServers.setData("icy.json", null);
        service.startCommand(0, 3);
        // A new start must create a new status timer even though the previous one had ended.
        assertNotNull(ReflectionHelpers.getField(service.get(), "statusTimer"));
        service.destroy();
    }
}
