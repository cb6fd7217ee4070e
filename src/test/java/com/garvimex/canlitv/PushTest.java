/*
 * Exercises MessagingService for push messages. onNewToken keeps the token in the "DB"
 * preferences. Data messages built from "set..." keys show a notification and, when
 * "receivedReport" is "true", post a "received" feedback carrying that token. Notification-style
 * messages are shown without feedback, and the "package" and "packageExists" pair decides whether
 * a data message is shown at all. notified from SocketTest tells whether a notification with a
 * given title is showing.
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.SocketTest.notified;
import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import com.garvimex.canlitv.firebase.MessagingService;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private MessagingService service;

    @Before
    public void setUp() throws Exception {
        servers();
        service = Robolectric.setupService(MessagingService.class);
    }

    /**
     * Builds a data message with the fixed ID 7 and feedback requested; the title serves as both
     * ticker and content title, so notified can find it by title.
     */
    private static RemoteMessage data(String title, String icon, String pkg, String packageExists) {
        Bundle b = new Bundle();
        b.putString("setNotificationID", "7");
        b.putString("setTicker", title);
        b.putString("setContentIcon", icon);
        b.putString("setContentTitle", title);
        b.putString("setContentText", "Yeni kanallar eklendi");
        b.putString("receivedReport", "true");
        b.putString("setUri", "startApp");
        b.putString("package", pkg);
        b.putString("packageExists", packageExists);
        return new RemoteMessage(b);
    }

    @Test
    public void dataAndNotificationMessagesShowAndReport() throws Exception {
        service.onNewToken("token-1");
        assertEquals("token-1", service.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("firebaseToken", ""));

        service.onMessageReceived(data("Duyuru", "http://backend.example/logo/2.png", "", ""));
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 20 s is allowed because display is asynchronous when an icon URL is given; the
        // large icon checked next comes from that URL.
        assertTrue(waitFor(() -> notified(service, "Duyuru"), 20000));
        Notification shown = nm.getActiveNotifications()[0].getNotification();
        assertNotNull(shown.getLargeIcon());
        assertTrue(waitFor(() -> !StubServers.posts("notificationFeedback").isEmpty(), 20000));
        Map<String, String> feedback = StubServers.posts("notificationFeedback").get(0);
        assertEquals("7", feedback.get("NotificationID"));
        assertEquals("received", feedback.get("Action"));
        assertEquals("token-1", feedback.get("Token"));

        // The gcm.n.* keys give the RemoteMessage a notification payload with its title and body
        // instead of plain data.
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "Maç başladı");
        b.putString("gcm.n.body", "Canlı izleyin");
        service.onMessageReceived(new RemoteMessage(b));
        assertTrue(waitFor(() -> notified(service, "Maç başladı"), 20000));
        // There is still only one feedback post, so the notification message sent none.
        assertEquals(1, StubServers.posts("notificationFeedback").size());

        // The feedback endpoint now answers "error". This one message then takes the feedback
        // count from 1 to 3, so the failed reply is followed by one more post, and all three posts
        // share the same host prefix.
        StubServers.setData("www/apps.garvimex.com/com.garvimex.canlitv/1.2/notificationFeedback.php", "error");
        service.onMessageReceived(data("Tekrar", "", "", ""));
        assertTrue(waitFor(() -> StubServers.posts("notificationFeedback").size() == 3, 20000));
        assertEquals(3, StubServers.posts("https://apps.garvimex.com/").size());
    }

    @Test
    public void dataMessagePackageCondition() throws Exception {
        // Each case here uses no icon, so the notification is checked right away without waitFor.
        service.onMessageReceived(data("Kurulu değil", "", "com.example.other", "true"));
        // With packageExists "true" the message shows only when the package is installed, and with
        // "false" only when it is not; the first two cases run before installation and the last
        // two after.
        assertFalse(notified(service, "Kurulu değil"));
        service.onMessageReceived(data("Eksik paket", "", "com.example.other", "false"));
        assertTrue(notified(service, "Eksik paket"));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        shadowOf(service.getPackageManager()).installPackage(info);
        service.onMessageReceived(data("Kurulu", "", "com.example.other", "true"));
        assertTrue(notified(service, "Kurulu"));
        service.onMessageReceived(data("Kurulu, istenmiyor", "", "com.example.other", "false"));
        assertFalse(notified(service, "Kurulu, istenmiyor"));
    }
}
