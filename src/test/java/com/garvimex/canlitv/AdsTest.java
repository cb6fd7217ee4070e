/*
 * Robolectric tests of the consent dialog and the banner and interstitial ads in Main. setUp
 * starts the stub servers and serves a config.json with both ad kinds on, an ads period of 2
 * instead of 5 and an ads timeout of 600 instead of 0. It then resets
 * Main.lastInterstitialShownTime, starts Main and waits for the consent dialog. Each test detects
 * an interstitial through tapShowsAd, which taps the first channel and reports whether the
 * last-shown time changed.
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.SocketTest.*;
import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import com.garvimex.canlitv.activity.Main;
import com.garvimex.canlitv.playertype.MainPlayer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private ActivityController<Main> main;
    private Dialog consent;

    @Before
    public void setUp() throws Exception {
        servers();
        // Reads config.json as UTF-8 from the folder in the stubs.data system property, default
        // stubs/data.
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.data", "stubs/data"), "config.json")), StandardCharsets.UTF_8);
        // Group 1 keeps Banner or Interstitial, so both adMob flags are turned on. Each
        // replacement only applies if the file has exactly that text.
        StubServers.setData("config.json", config.replaceAll("\"adMob(Banner|Interstitial)Ads\": false", "\"adMob$1Ads\": true")
                .replace("\"adsPeriod\": 5", "\"adsPeriod\": 2").replace("\"adsTimeout\": 0", "\"adsTimeout\": 600"));
        // The field is static, so a time left by an earlier test could otherwise block the
        // interstitial.
        Main.lastInterstitialShownTime = 0;
        main = startMain().setup();
        // The wait condition also stores the latest dialog in consent for the tests.
        assertTrue(waitFor(() -> (consent = ShadowDialog.getLatestDialog()) != null && consent.isShowing(), 20000));
    }

    @After
    public void tearDown() {
        // Releases Main fully so the next test starts a fresh activity.
        main.pause().stop().destroy();
    }

    private String consentStatus() {
        return main.get().getSharedPreferences("DB", Context.MODE_PRIVATE).getString("ConsentStatus", "");
    }

    /** Taps the first channel; true when the interstitial was shown before the player opened. */
    private boolean tapShowsAd() throws InterruptedException {
        long before = Main.lastInterstitialShownTime;
        assertEquals(MainPlayer.class.getName(), tapChannel(main.get(), 0).getComponent().getClassName());
        return Main.lastInterstitialShownTime != before;
    }

    @Test
    public void consentThenBannerAndInterstitialBeforeChannel() throws Exception {
        consent.findViewById(R.id.accept).performClick();
        assertFalse(consent.isShowing());
        assertEquals("PERSONALIZED", consentStatus());
        View banner = main.get().findViewById(R.id.adMobView);
        assertTrue(waitFor(() -> banner.getVisibility() == View.VISIBLE, 20000));
        assertTrue(tapShowsAd());
        // The stored time must lie more than 500 seconds ahead of the current time in seconds.
        assertTrue(Main.lastInterstitialShownTime > System.currentTimeMillis() / 1000 + 500);
    }

    @Test
    public void interstitialPeriodAndTimeout() throws Exception {
        consent.findViewById(R.id.reject).performClick();
        assertEquals("NON_PERSONALIZED", consentStatus());
        assertTrue(tapShowsAd());
        // Clearing the time is not enough: the tap right after a shown ad must not show one.
        Main.lastInterstitialShownTime = 0;
        assertFalse(tapShowsAd());
        // A stored time 600 seconds in the future must also block the ad.
        Main.lastInterstitialShownTime = System.currentTimeMillis() / 1000 + 600;
        assertFalse(tapShowsAd());
        // With the time cleared again, this fourth tap must show one.
        Main.lastInterstitialShownTime = 0;
        assertTrue(tapShowsAd());
    }
}
