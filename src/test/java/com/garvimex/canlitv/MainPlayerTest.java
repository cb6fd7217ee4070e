/*
 * Robolectric tests of MainPlayer, opened from Main through showMedia or PlayerLauncher. play()
 * builds the player from the captured intent. reports() returns the MediaNo of the stub server's
 * /api/report.php posts with a given Status, which shows which channels played ("ok") or failed
 * ("fail"). The four tests cover channel switching, filtering and favorites; the error retry
 * count; double-tap panels and swipes for volume and brightness; and the panel menu actions with
 * pausing on phone calls.
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.OpenChannelTest.*;
import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import app.listing.ChannelItem;
import app.media.launch.PlayerLauncher;
import com.garvimex.canlitv.activity.Main;
import com.garvimex.canlitv.playertype.MainPlayer;
import com.garvimex.canlitv.playertype.PopupPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MainPlayerTest {
    private Main main;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        main = startMain(false);
        // The same DB preferences the app writes the favorites and device number to.
        prefs = main.getSharedPreferences("DB", 0);
    }

    private MainPlayer play(Intent intent) {
        // Fails at once if the captured intent targets another activity, then runs the full
        // create-to-resume setup.
        assertEquals(MainPlayer.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainPlayer.class, intent).setup().get();
    }

    private static List<String> reports(String status) {
        // Posts without a Status are skipped, because status.equals(null) is false.
        return StubServers.posts("/api/report.php").stream().filter(p -> status.equals(p.get("Status")))
                .map(p -> p.get("MediaNo")).collect(Collectors.toList());
    }

    private static void touch(MainPlayer player, long time, int action, float x, float y) {
        // A single-pointer event using one value for both down time and event time, with x and y
        // in screen pixels.
        player.onTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    @Test
    public void playsSwitchesChannelsAndKeepsFavorites() throws Exception {
        main.showMedia(Main.mediaItems.get(0));
        MainPlayer player = play(nextActivity());
        assertTrue(waitTimed(() -> reports("ok").contains("1")));
        Map<String, String> report = StubServers.posts("/api/report.php").get(0);
        // The report must carry the stored DeviceNo and the player kind as its Message.
        assertEquals(String.valueOf(prefs.getLong("DeviceNo", 0)), report.get("DeviceNo"));
        assertEquals("exoplayer", report.get("Message"));
        assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());

        ListView list = player.findViewById(R.id.mediaList);
        Spinner categories = player.findViewById(R.id.categoryList);
        // The stub data has 6 channels and 5 categories. Category 3 narrows the list to 3 channels
        // and the search text narrows it to 1.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(5, categories.getAdapter().getCount());
        categories.setSelection(3);
        assertTrue(waitTimed(() -> list.getAdapter().getCount() == 3));
        ((EditText) player.findViewById(R.id.mediaSearch)).setText("sabit");
        assertTrue(waitTimed(() -> list.getAdapter().getCount() == 1));

        // Playing position 0 of the filtered list must switch to channel 8.
        list.performItemClick(null, 0, 0);
        assertTrue(waitTimed(() -> reports("ok").contains("8")));
        assertEquals("Sabit Sekiz", ((TextView) player.findViewById(R.id.infoName)).getText().toString());

        // A long press toggles a favorite; adding channel 8 stores ["8"] as JSON under Favorites.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(main.getString(R.string.main_favorite_Added), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"8\"]", prefs.getString("Favorites", ""));
        categories.setSelection(0);
        assertTrue(waitTimed(() -> list.getAdapter().getCount() == 6));
        // Adds the first channel of the full list as a second favorite, so category 1 must then
        // list 2 items with channel 8 first.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        categories.setSelection(1);
        assertTrue(waitTimed(() -> list.getAdapter().getCount() == 2));
        assertEquals("8", ((ChannelItem) list.getAdapter().getItem(0)).getCode());
        // A second long press on channel 8 removes it, leaving one item; Main.favoriteNos must no
        // longer hold it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(main.getString(R.string.main_favorite_Removed), ShadowToast.getTextOfLatestToast());
        assertTrue(waitTimed(() -> list.getAdapter().getCount() == 1));
        assertFalse(Main.favoriteNos.contains("8"));
    }

    @Test
    public void thirdErrorShowsToastAndReportsFail() throws Exception {
        // Points channel 2 at a second failing address, so the switch below also fails.
        Main.mediaItems.set(1, new ChannelItem("2", "Haber İki", "", "", "", "", "http://backend.example/hls/missing2.m3u8",
                "m3u8", "mainplayer", "true", "direct", "", "", "", "", "", "", 0));
        PlayerLauncher.launchPlayer(main, "mainplayer", "true", "1", "Kanal Bir", "http://backend.example/hls/missing.m3u8", "m3u8", "", "");
        MainPlayer player = play(nextActivity());
        assertTrue(waitTimed(() -> main.getString(R.string.player_Error).equals(ShadowToast.getTextOfLatestToast())));
        // Waits one second so that any late report has been posted before the counts are checked.
        waitFor(() -> false, 1000);
        // Exactly one fail report and no ok report must exist for channel 1.
        assertEquals(List.of("1"), reports("fail"));
        assertEquals(List.of(), reports("ok"));

        // The next channel gets its own three tries
        SimpleExoPlayer exo = ReflectionHelpers.getField(player, "player");
        int[] errors = {0};
        // Added after channel 1 has failed, so the listener counts only channel 2's errors; a
        // count of 3 means the retries started again for the new channel.
        exo.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                errors[0]++;
            }
        });
        ListView list = player.findViewById(R.id.mediaList);
        assertEquals("2", ((ChannelItem) list.getAdapter().getItem(1)).getCode());
        list.performItemClick(null, 1, 1);
        assertTrue(waitTimed(() -> reports("fail").contains("2")));
        assertEquals(3, errors[0]);
    }

    @Test
    public void doubleTapShowsPanelsAndSwipesSetVolumeAndBrightness() throws Exception {
        main.showMedia(Main.mediaItems.get(0));
        MainPlayer player = play(nextActivity());
        View panel = player.findViewById(R.id.mediaListPanel);
        long t = SystemClock.uptimeMillis();
        // Two down-up pairs 100 ms apart at one point form a double tap, which must show both
        // panels; Back then hides the list panel.
        touch(player, t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(player, t + 30, MotionEvent.ACTION_UP, 100, 100);
        touch(player, t + 100, MotionEvent.ACTION_DOWN, 100, 100);
        touch(player, t + 130, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.functionPanel).getVisibility());
        player.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());

        AudioManager audio = (AudioManager) player.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Volume starts at 5, so the upward swipe on the right side, from 60% to 30% of the
        // height, must raise it by exactly one step to 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int width = player.getResources().getDisplayMetrics().widthPixels;
        int height = player.getResources().getDisplayMetrics().heightPixels;
        // Starts a second after the taps above.
        t = SystemClock.uptimeMillis() + 1000;
        touch(player, t, MotionEvent.ACTION_DOWN, width * 0.8f, height * 0.6f);
        touch(player, t + 50, MotionEvent.ACTION_MOVE, width * 0.8f, height * 0.3f);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(player, t + 60, MotionEvent.ACTION_UP, width * 0.8f, height * 0.3f);
        // A downward swipe on the left side, from 30% to 60% of the height, must set the window
        // brightness to 0.9.
        touch(player, t + 500, MotionEvent.ACTION_DOWN, width * 0.2f, height * 0.3f);
        touch(player, t + 550, MotionEvent.ACTION_MOVE, width * 0.2f, height * 0.6f);
        assertEquals(0.9f, player.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void panelButtonsAndPhoneCalls() throws Exception {
        main.showMedia(Main.mediaItems.get(0));
        MainPlayer player = play(nextActivity());
        assertTrue(waitTimed(() -> reports("ok").contains("1")));
        SimpleExoPlayer exo = ReflectionHelpers.getField(player, "player");
        Intent call = new Intent("android.intent.action.PHONE_STATE");
        // A ringing call must pause playback and show the paused toast; the idle state that
        // follows must resume it.
        RuntimeEnvironment.getApplication().sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        waitTimed(() -> !exo.getPlayWhenReady());
        assertFalse(exo.getPlayWhenReady());
        assertEquals(main.getString(R.string.player_Paused), ShadowToast.getTextOfLatestToast());
        RuntimeEnvironment.getApplication().sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(waitTimed(exo::getPlayWhenReady));
        exo.setPlayWhenReady(false);
        // After a user pause, a call that rings and ends must not restart playback.
        phoneStates(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(exo.getPlayWhenReady());

        // The rotation action must request sensor landscape, and the sleep-mode action must open a
        // dialog.
        player.menuScreenRotation(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        player.menuSleepMode(null);
        assertNotNull(ShadowDialog.getLatestDialog());

        // Without overlay permission the popup action must ask for it and leave the player open.
        // With permission, PopupPlayer starts, the current stream is stored as
        // PopupPlayer_MediaUrl, and the player finishes.
        ShadowSettings.setCanDrawOverlays(false);
        player.menuPopup(null);
        String ask = main.getString(R.string.standoutplayer_Permission_Title);
        assertTrue(waitTimed(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ask.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
        assertFalse(player.isFinishing());
        ShadowSettings.setCanDrawOverlays(true);
        player.menuPopup(null);
        Intent popup = nextService();
        assertEquals(PopupPlayer.class.getName(), popup.getComponent().getClassName());
        assertEquals(LIVE, prefs.getString("PopupPlayer_MediaUrl", ""));
        assertTrue(player.isFinishing());
    }
}
