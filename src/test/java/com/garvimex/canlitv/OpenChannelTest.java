/*
 * These Robolectric tests follow a channel from Main through MediaOpener and PlayerLauncher to the
 * activity or service that plays it. startMain resets Main's static state, can enable interstitial
 * ads with consent already stored, launches the app and waits for eight channels. nextActivity and
 * nextService poll the shadow application for up to 10 s, and assertPlayer checks the target class
 * and the MediaNo and MediaUrl extras. resolve calls openMedia directly with a handler that
 * captures the resolved address, and toastAfter waits for the toast an action produces.
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import app.listing.ChannelItem;
import app.media.launch.MediaOpener;
import app.media.launch.PlayerLauncher;
import com.garvimex.canlitv.activity.Main;
import com.garvimex.canlitv.playertype.BackgroundPlayer;
import com.garvimex.canlitv.playertype.MainPlayer;
import com.garvimex.canlitv.playertype.PopupPlayer;
import com.garvimex.canlitv.playertype.WebPlayer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class OpenChannelTest {
    /**
     * Playlist addresses served by the stubs; a graph page lists LIVE first and ALT second, as the
     * link-choice test shows.
     */
    static final String LIVE = "http://backend.example/hls/live.m3u8";
    static final String ALT = "http://backend.example/hls/alt.m3u8";
    private Main main;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /** Splash (the launcher) then Main, as the app goes; with ads, the consent is already given. */
    static Main startMain(boolean ads) throws Exception {
        servers();
        // These fields are static and survive between tests in the same JVM. The interstitial time
        // restarts at 0 so a later value above 0 proves an ad was shown, and leftover favorites
        // are cleared.
        Main.lastInterstitialShownTime = 0;
        Main.favoriteNos.clear();
        if (ads) {
            // The stub config enables only interstitial ads; ConsentStatus is stored before
            // launch.
            StubServers.setData("config.json", "{\"isLiteVersion\":false,\"updateStatus\":false,\"updateMessage\":\"\",\"updatePackageName\":\"\","
                    + "\"updateServer\":\"\",\"adsPeriod\":2,\"adsTimeout\":60,\"adMobBannerAds\":false,\"adMobInterstitialAds\":true,"
                    + "\"AdMobBannerAdUnitId\":\"b\",\"AdMobBannerAdUnitId2\":\"b2\",\"AdMobInterstitialAdUnitId\":\"i\","
                    + "\"mediaServerUrl\":\"http://garvimex.com/api/media.php\",\"reportServerUrl\":\"http://garvimex.com/api/report.php\"}");
            RuntimeEnvironment.getApplication().getSharedPreferences("DB", 0).edit().putString("ConsentStatus", "PERSONALIZED").commit();
        }
        Main main = TestSupport.startMain().setup().get();
        // Fails the test unless eight channels load within 20000 ms.
        assertTrue(waitFor(() -> Main.mediaItems.size() == 8, 20000));
        return main;
    }

    /**
     * Returns false on timeout rather than failing, so callers either assert on the result or on
     * the value it was meant to produce.
     */
    static boolean waitTimed(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return TestSupport.waitTimed(condition, 10000);
    }

    static Intent nextActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand back the intent it polled.
        // getNextStartedActivity consumes each intent, so successive calls return launches in
        // order, and a timeout returns null.
        waitTimed(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    static Intent nextService() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitTimed(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        return next[0];
    }

    private ChannelItem channel(String no) {
        // Linear search of the loaded channels by number; an unknown number fails with an
        // AssertionError naming it.
        for (ChannelItem item : Main.mediaItems) if (item.getCode().equals(no)) return item;
        throw new AssertionError(no);
    }

    private Intent open(String no) throws InterruptedException {
        main.showMedia(channel(no));
        return nextActivity();
    }

    private void assertPlayer(Intent intent, Class<?> type, String no, String url) {
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(no, intent.getStringExtra("MediaNo"));
        assertEquals(url, intent.getStringExtra("MediaUrl"));
    }

    private String toastAfter(Runnable action) throws InterruptedException {
        // Resetting first keeps an earlier toast from satisfying the wait.
        ShadowToast.reset();
        action.run();
        waitTimed(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens media with the given mode fields through MediaOpener and returns the MediaUrl handed on. */
    private String resolve(String url, String openType, String pattern, String staticText, String linkIndex) throws InterruptedException {
        // Uses media number "9", the main player and control "true", and records the MediaUrl from
        // the first message the opener sends. It returns null if none arrives within 10 s.
        List<String> urls = new ArrayList<>();
        new MediaOpener().openMedia(main, "9", "Test", url, "", "mainplayer", "true", openType, pattern, staticText, linkIndex, "", "",
                msg -> urls.add(msg.getData().getString("MediaUrl")));
        waitTimed(() -> !urls.isEmpty());
        return urls.isEmpty() ? null : urls.get(0);
    }

    @Test
    public void tapOnCardOpensMainPlayerAfterTheAd() throws Exception {
        main = startMain(true);
        RecyclerView rv = main.findViewById(R.id.pager).findViewById(R.id.mediaRecyclerView);
        // Lets the list lay out before position 0 is looked up. With ads on, the tap must show the
        // interstitial before the player starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        RecyclerView.ViewHolder card = rv.findViewHolderForAdapterPosition(0);
        assertNotNull(card);
        card.itemView.performClick();
        Intent intent = nextActivity();
        assertTrue("interstitial shown", Main.lastInterstitialShownTime > 0);
        assertPlayer(intent, MainPlayer.class, "1", LIVE);
        assertEquals("m3u8", intent.getStringExtra("MediaType"));
        assertEquals("true", intent.getStringExtra("PlayerControl"));
    }

    @Test
    public void eachOpenTypeReachesItsPlayer() throws Exception {
        main = startMain(false);
        assertPlayer(open("2"), MainPlayer.class, "2", LIVE);
        // Opening channel 2 posts the fetched source page to the callback endpoint, and the stub
        // records that post.
        Map<String, String> posted = StubServers.posts("/play/callback.php").get(0);
        assertTrue(posted.get("source").contains("stand-in source page"));
        assertPlayer(open("5"), MainPlayer.class, "5", LIVE);
        assertPlayer(open("8"), MainPlayer.class, "8", LIVE);
        // The web channel goes to WebPlayer with its own user agent and a headers string that
        // contains Referer.
        Intent web = open("7");
        assertPlayer(web, WebPlayer.class, "7", "http://backend.example/web/player.html");
        assertEquals("StandIn/1.0", web.getStringExtra("UserAgent"));
        assertTrue(web.getStringExtra("Headers").contains("Referer"));

        // With overlay permission granted, the popup channel starts PopupPlayer as a service and
        // saves its address under PopupPlayer_MediaUrl. The radio channel starts BackgroundPlayer
        // with AutoStart "true".
        ShadowSettings.setCanDrawOverlays(true);
        main.showMedia(channel("3"));
        Intent popup = nextService();
        assertEquals(PopupPlayer.class.getName(), popup.getComponent().getClassName());
        assertEquals(LIVE, app.getSharedPreferences("DB", 0).getString("PopupPlayer_MediaUrl", ""));
        main.showMedia(channel("6"));
        Intent radio = nextService();
        assertEquals(BackgroundPlayer.class.getName(), radio.getComponent().getClassName());
        assertEquals("http://backend.example/radio/live", radio.getStringExtra("MediaUrl"));
        assertEquals("true", radio.getStringExtra("AutoStart"));
    }

    @Test
    public void graphLinksAreChosenInTheDialogOrByLinkIndex() throws Exception {
        main = startMain(false);
        main.showMedia(channel("4"));
        assertTrue(waitTimed(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog));
        // A graph page with two links shows a chooser labelled "Link 1" and "Link 2"; clicking
        // position 1 opens ALT.
        ListView links = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, links.getAdapter().getCount());
        assertEquals("Link 2", links.getAdapter().getItem(1).toString());
        links.performItemClick(null, 1, 1);
        assertPlayer(nextActivity(), MainPlayer.class, "4", ALT);

        String graph = "http://backend.example/play/graph.html";
        // Both "last" and zero-based "1" pick the second link. "7" is out of range and falls back
        // to the first.
        assertEquals(ALT, resolve(graph, "graphm3u8", "", "", "last"));
        assertEquals(ALT, resolve(graph, "graphm3u8", "", "", "1"));
        assertEquals(LIVE, resolve(graph, "graphm3u8", "", "", "7"));
        String page = "http://backend.example/play/pattern.html";
        assertEquals("http://backend.example/hls/live.m3u8", resolve(page, "pattern", "\"(http.*?)\"", "", ""));
        // staticpattern prepends the static text to the captured value: "pre/" + "live.m3u8" gives
        // "pre/live.m3u8".
        assertEquals("pre/live.m3u8", resolve(page, "staticpattern", "data-stream=\"(.*?)\"", "pre/", "last"));
    }

    @Test
    public void openerFailuresShowToasts() throws Exception {
        main = startMain(false);
        String none = main.getString(R.string.opentype_Notfound);
        String error = main.getString(R.string.opentype_Error);
        // Five failure paths: an unknown open type gives the incompatible toast, and no graph link
        // or no pattern match gives "not found". A missing jsonitem page and a callback that posts
        // to a plain text page give "error".
        assertEquals(main.getString(R.string.opentype_IncompatibleContent), toastAfter(() -> main.showMedia(new ChannelItem("9", "X", "1", "", "", "",
                LIVE, "", "mainplayer", "true", "other", "", "", "", "", "", "", 0))));
        assertEquals(none, toastAfter(() -> new MediaOpener().openMedia(main, "9", "X", "http://backend.example/play/source.txt", "", "mainplayer",
                "true", "graphm3u8", "", "", "", "", "", msg -> false)));
        assertEquals(none, toastAfter(() -> new MediaOpener().openMedia(main, "9", "X", "http://backend.example/play/source.txt", "", "mainplayer",
                "true", "pattern", "src=\"(.*?)\"", "", "", "", "", msg -> false)));
        assertEquals(error, toastAfter(() -> new MediaOpener().openMedia(main, "9", "X", "http://backend.example/play/missing", "", "mainplayer",
                "true", "jsonitem", "", "", "", "", "", msg -> false)));
        assertEquals(error, toastAfter(() -> new MediaOpener().openMedia(main, "9", "X", "http://backend.example/play/source.txt", "", "mainplayer",
                "true", "callback", "", "http://backend.example/play/source.txt", "", "", "", msg -> false)));
        // None of these failures may start an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void appLaunchAndBrowserBranches() throws Exception {
        main = startMain(false);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.tv";
        // An applaunch address is "package#uri". For an installed package the uri part is opened
        // with ACTION_VIEW.
        shadowOf(main.getPackageManager()).installPackage(installed);
        PlayerLauncher.launchPlayer(main, "applaunch", "true", "9", "X", "com.example.tv#exampletv://live/9", "", "", "");
        Intent view = nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("exampletv://live/9", view.getDataString());

        PlayerLauncher.launchPlayer(main, "applaunch", "true", "9", "X", "com.example.missing#exampletv://live/9", "", "", "");
        // For a package that is not installed, a dialog appears, and its positive button opens the
        // store page for that package.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.missing", nextActivity().getDataString());
        assertEquals(main.getString(R.string.playertypes_IncompatibleContent),
                toastAfter(() -> PlayerLauncher.launchPlayer(main, "applaunch", "true", "9", "X", "com.example.tv", "", "", "")));

        // No app takes these addresses: http falls back to the web player, fb:// and vnd.youtube:// to their web pages
        shadowOf(app).checkActivities(true);
        PlayerLauncher.launchPlayer(main, "openbrowser", "true", "9", "X", "http://backend.example/web/player.html", "", "", "");
        assertPlayer(nextActivity(), WebPlayer.class, "9", "http://backend.example/web/player.html");
        PlayerLauncher.launchPlayer(main, "openbrowser", "false", "9", "X", "fb://page/42", "", "", "");
        assertPlayer(nextActivity(), WebPlayer.class, "9", "https://www.facebook.com/42");
        PlayerLauncher.launchPlayer(main, "openbrowser", "true", "9", "X", "vnd.youtube://watch/abc", "", "", "");
        assertPlayer(nextActivity(), WebPlayer.class, "9", "https://www.youtube.com/watch?v=abc");
        assertEquals(main.getString(R.string.playertypes_IncompatibleContent),
                toastAfter(() -> PlayerLauncher.launchPlayer(main, "openbrowser", "true", "9", "X", "other://x/y", "", "", "")));
        assertEquals(main.getString(R.string.playertypes_IncompatibleContent),
                toastAfter(() -> PlayerLauncher.launchPlayer(main, "openbrowser", "true", "9", "X", "no address", "", "", "")));
    }

    @Test
    public void popupNeedsOverlayPermissionAndMxPlayerTakesMainPlayer() throws Exception {
        main = startMain(false);
        // Without overlay permission, the popup player first asks in a dialog and starts no
        // service. Accepting opens the overlay permission settings, and the popup address is not
        // saved.
        ShadowSettings.setCanDrawOverlays(false);
        PlayerLauncher.launchPlayer(main, "popupplayer", "true", "9", "X", LIVE, "m3u8", "", "");
        waitTimed(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        assertNull(shadowOf(app).getNextStartedService());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().getAction());
        assertEquals("", app.getSharedPreferences("DB", 0).getString("PopupPlayer_MediaUrl", ""));

        // With UseMXPlayer on and the external player not installed, the main player opens that
        // player's store page.
        app.getSharedPreferences("DB", 0).edit().putBoolean("UseMXPlayer", true).commit();
        PlayerLauncher.launchPlayer(main, "mainplayer", "true", "9", "X", LIVE, "m3u8", "{\"Referer\":\"r\"}", "UA");
        assertEquals("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad", nextActivity().getDataString());
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.pro";
        shadowOf(main.getPackageManager()).installPackage(mx);
        // Once the package is installed, the intent targets it with the stream as data. Headers
        // are passed as one flat name/value array, with User-Agent first and then the entries from
        // the headers JSON.
        PlayerLauncher.launchPlayer(main, "mainplayer", "true", "9", "X", LIVE, "m3u8", "{\"Referer\":\"r\"}", "UA");
        Intent intent = nextActivity();
        assertEquals("com.mxtech.videoplayer.pro", intent.getPackage());
        assertEquals(LIVE, intent.getDataString());
        assertArrayEquals(new String[] {"User-Agent", "UA", "Referer", "r"}, intent.getStringArrayExtra("headers"));
    }
}
