/*
 * Checks the app's socket link and report posts against StubServers: Main registers the device
 * during setUp, and the test then plays a channel, sends server commands and checks each effect.
 * tapChannel polls with waitTimed so that steps the app posts with delays on the main looper run.
 * Steps depend on order: the first playback must post a report but send no socket event, and only
 * after setSettings turns contentReport on does a second playback emit a "playing" event. tearDown
 * pauses, stops and destroys Main after each test.
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import androidx.recyclerview.widget.RecyclerView;
import com.garvimex.canlitv.activity.Main;
import com.garvimex.canlitv.activity.SleepMode;
import com.garvimex.canlitv.playertype.MainPlayer;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SocketTest {
    private ActivityController<Main> main;
    private SharedPreferences prefs;

    /** Taps the n-th channel card of the Media tab and returns the activity it starts. */
    static Intent tapChannel(Main activity, int n) throws InterruptedException {
        // One-element arrays let the lambdas given to waitTimed pass the found view and intent
        // back out, since captured locals must be effectively final.
        RecyclerView[] rv = new RecyclerView[1];
        // Waits until the list has more than n children, so getChildAt(n) is not null; n counts
        // laid-out cards, not adapter positions.
        assertTrue(waitTimed(() -> (rv[0] = activity.findViewById(R.id.mediaRecyclerView)) != null && rv[0].getChildCount() > n, 20000));
        rv[0].getChildAt(n).performClick();
        Intent[] next = new Intent[1];
        assertTrue(waitTimed(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 20000));
        return next[0];
    }

    /**
     * Scans every posted notification for a title extra equal to title; String.valueOf turns a
     * missing title into the text "null" instead of throwing.
     */
    static boolean notified(Context context, String title) {
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return true;
        return false;
    }

    @Before
    public void setUp() throws Exception {
        servers();
        main = startMain().setup();
        prefs = main.get().getSharedPreferences("DB", Context.MODE_PRIVATE);
        // Each test starts only after Main has sent deviceRegister on the socket.
        assertTrue(waitFor(() -> !StubServers.socketMessages("deviceRegister").isEmpty(), 20000));
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    @Test
    public void remoteCommandsAndReports() throws Exception {
        JSONObject device = new JSONObject(StubServers.socketMessages("deviceRegister").get(0));
        // Registration must carry the DeviceNo and DeviceHash the app stored, read here with
        // defaults 0 and empty.
        assertEquals(prefs.getLong("DeviceNo", 0), device.getLong("DeviceNo"));
        assertEquals(prefs.getString("DeviceHash", ""), device.getString("DeviceHash"));
        assertEquals("com.garvimex.canlitv", device.getString("PackageName"));

        Intent play = tapChannel(main.get(), 0);
        assertEquals(MainPlayer.class.getName(), play.getComponent().getClassName());
        ActivityController<MainPlayer> player = Robolectric.buildActivity(MainPlayer.class, play).setup();
        // The first playback must post a report with Status ok, MediaNo 1 and the stored DeviceNo.
        assertTrue(waitTimed(() -> !StubServers.posts("garvimex.com/api/report.php").isEmpty(), 20000));
        Map<String, String> report = StubServers.posts("garvimex.com/api/report.php").get(0);
        assertEquals("ok", report.get("Status"));
        assertEquals("1", report.get("MediaNo"));
        assertEquals(String.valueOf(prefs.getLong("DeviceNo", 0)), report.get("DeviceNo"));
        player.pause().stop().destroy();
        // With contentReport not yet set, playback must send no socket event.
        assertTrue(StubServers.socketMessages("event").isEmpty());

        StubServers.send("setSettings", null);
        // setSettings with no payload must turn contentReport on before the second playback.
        assertTrue(waitFor(() -> prefs.getBoolean("contentReport", false), 20000));
        player = Robolectric.buildActivity(MainPlayer.class, play).setup();
        assertTrue(waitTimed(() -> !StubServers.socketMessages("event").isEmpty(), 20000));
        JSONObject event = new JSONObject(StubServers.socketMessages("event").get(0));
        assertEquals("playing", event.getString("Action"));
        assertEquals("1", event.getString("MediaNo"));
        player.pause().stop().destroy();

        StubServers.send("getIP2Location", null);
        assertTrue(waitFor(() -> !StubServers.socketMessages("responseIP2Location").isEmpty(), 20000));
        assertTrue(new JSONObject(StubServers.socketMessages("responseIP2Location").get(0)).has("result"));

        StubServers.send("showNotification", null);
        assertTrue(waitFor(() -> notified(main.get(), "Stand-in başlık"), 20000));
        assertTrue(waitFor(() -> !StubServers.posts("notificationFeedback").isEmpty(), 20000));
        // Showing the notification must also post feedback carrying NotificationID 42.
        assertEquals("42", StubServers.posts("notificationFeedback").get(0).get("NotificationID"));

        // shutdown must clear the task and open SleepMode; by then exactly one message mentions
        // "playing", from the second playback only.
        StubServers.send("shutdown", null);
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = shadowOf(main.get()).getNextStartedActivity()) != null, 20000));
        assertEquals(SleepMode.class.getName(), next[0].getComponent().getClassName());
        assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(1, StubServers.socketMessages("event").stream().filter(m -> m.contains("\"playing\"")).count());
    }
}
