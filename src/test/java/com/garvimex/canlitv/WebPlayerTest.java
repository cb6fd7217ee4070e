/*
 * Launches WebPlayer through PlayerLauncher with a page address, a JSON header map and a user
 * agent, then checks what its WebView loads. Of the three headers given, only Referer must reach
 * the load: Range and User-Agent are left out of the extra headers, and the user agent comes from
 * the last argument instead.
 */
package com.garvimex.canlitv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import app.media.launch.PlayerLauncher;
import com.garvimex.canlitv.playertype.WebPlayer;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPlayerTest {
    @Test
    public void opensAddressWithItemHeadersAndUserAgent() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerLauncher.launchPlayer(host, "webplayer", "true", "7", "Web Yedi", "http://backend.example/web/player.html", "",
                "{\"Referer\":\"http://backend.example/\",\"Range\":\"bytes=0-\",\"User-Agent\":\"Other\"}", "StandIn/1.0");
        Intent intent = shadowOf(host).getNextStartedActivity();
        WebPlayer player = Robolectric.buildActivity(WebPlayer.class, intent).setup().get();
        WebView web = player.findViewById(R.id.webView);
        assertEquals("http://backend.example/web/player.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(Map.of("Referer", "http://backend.example/"), shadowOf(web).getLastAdditionalHttpHeaders());
        assertEquals("StandIn/1.0", web.getSettings().getUserAgentString());
        // The item name given to the launcher becomes the activity title.
        assertEquals("Web Yedi", player.getTitle().toString());
    }
}
