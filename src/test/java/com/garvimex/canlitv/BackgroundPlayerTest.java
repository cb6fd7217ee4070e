package com.garvimex.canlitv;

import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import app.media.launch.PlayerLauncher;
import com.garvimex.canlitv.activity.Main;
import com.garvimex.canlitv.playertype.BackgroundPlayer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundPlayer.class.getName(), start.getComponent().getClassName());
        ServiceController<BackgroundPlayer> service = Robolectric.buildService(BackgroundPlayer.class, start).create().startCommand(0, 1);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Radyo Altı", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(waitFor(() -> "Stand-in Sanatçı - Şarkı Adı".equals(title.getText().toString()), 20000));
        assertEquals(View.VISIBLE, controller.getVisibility());
        assertEquals("Radyo Altı", name.getText().toString());

        shadowOf(app).getNextStoppedService();
        controller.findViewById(R.id.playButton).performClick();
        assertEquals(BackgroundPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        waitFor(() -> false, 300);
        assertEquals(View.GONE, controller.getVisibility());
        assertEquals("", title.getText().toString());
    }
}
