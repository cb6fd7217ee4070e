/*
 * Plays a live stream full screen with ExoPlayer and keeps a side list for switching channels,
 * filtered by category, favorites or search text. It also shows AdMob banner and interstitial ads.
 * onCreate reads settings from the "DB" preferences and the launching intent, copies the channel
 * list from Main, wires the list, spinner, search box, player listener and gesture detector, then
 * prepares the intent's stream. A list tap goes through showAdThenPlay to playItem, which asks
 * MediaOpener for the playable link and hands its reply to MediaHelper.prepareMediaPlayer.
 * Favorites live in the shared Main.favoriteNos list. The phone-state receiver and the pause and
 * resume callbacks pause and restart playback.
 */
package com.garvimex.canlitv.playertype;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.view.GestureDetectorCompat;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.garvimex.canlitv.R;
import com.garvimex.canlitv.activity.Main;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import app.listing.CategoryItem;
import app.listing.CategorySpinnerAdapter;
import app.listing.ChannelAdapter;
import app.listing.ChannelItem;
import app.media.launch.MediaHelper;
import app.media.launch.MediaOpener;
import app.media.launch.Reporter;
import app.media.launch.ServiceUtils;
import app.media.launch.SleepModeDialog;
import app.media.launch.Tls11SocketFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own gesture listener: onTouchEvent passes each touch it receives to
 * gestureDetector, which calls back onDown, onScroll, onFling and the tap methods further down.
 */
@SuppressLint("SourceLockedOrientationActivity")
public class MainPlayer extends Activity implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    /**
     * The "DB" preferences file. Settings are read from it, and toggleFavorite, menuPopup and the
     * intro flag write to it.
     */
    private SharedPreferences prefs;
    private PlayerView playerView;
    private AudioManager audioManager;
    /**
     * Window attributes captured once in onCreate. onScroll changes screenBrightness on this
     * object and reapplies it to the window.
     */
    private WindowManager.LayoutParams windowParams;
    private GestureDetectorCompat gestureDetector;
    private boolean useDarkTheme;

    /**
     * Shows the volume or brightness level while a swipe is in progress. onTouchEvent makes it
     * visible on finger down and hides and clears it on finger up.
     */
    private TextView statusBar;
    private ProgressBar progressBar;
    private RelativeLayout infoPanelLayout;
    private ImageView infoLogo;
    private TextView infoName;
    private TextView infoTitle;
    private LinearLayout functionPanel;
    private LinearLayout mediaListPanel;

    private ListView mediaList;
    private AppCompatSpinner categorySpinner;
    private EditText mediaSearch;

    /**
     * Copy of Main.mediaItems without the entries that removeUnsupportedItems drops. It is the
     * adapter's list in every mode except favorites, which sorts its own copy.
     */
    private List<ChannelItem> mediaItems;
    private ChannelAdapter mediaAdapter;

    /**
     * Music-stream volume in the AudioManager's steps, from 0 to maxVolume. savedVolume is re-read
     * from the system before each swipe step, so a change made with the hardware keys is not lost.
     */
    private int savedVolume;
    private int currentVolume;
    private int maxVolume;
    /**
     * Raw Y of the last point where a volume or brightness step was applied. onDown sets it, and
     * each step moves it to the finger, so the next step needs a fresh distance.
     */
    private float touchStartY;
    /**
     * Brightness as a percent, kept between 10 and 100 by onScroll. The window gets brightness /
     * 100, so 100 maps to 1.0.
     */
    private float brightness;
    /**
     * Seconds since the epoch when the current item first reached the playing state. 0 means no
     * watch time is pending; the idle handler reports it and then resets this to 0.
     */
    private long playStartTime;
    /**
     * The current item. Set from the intent in onCreate, replaced by playItem and its callback,
     * and reused for retries, reports and the popup handoff.
     */
    private String mediaNo;
    private String mediaName;
    private String mediaUrl;
    private String mediaType;
    private String playerControl;
    private String headers;
    private String userAgent;

    private long deviceNo;
    private String deviceHash;

    /**
     * adsPeriod is the number of list selections between interstitials. adsTimeout is the number
     * of seconds added to Main.lastInterstitialShownTime after one is shown. adCountdown counts
     * the selections down.
     */
    private int adsPeriod;
    private int adsTimeout;
    private int adCountdown;
    private String adMobBannerUnitId;
    private boolean bannerAdsEnabled;
    private String adMobInterstitialUnitId;
    /**
     * Starts as the preference switch, then also means "an interstitial may be shown now". It is
     * false while a load is pending, as the listener in setupInterstitialAd handles it.
     */
    private boolean interstitialAdsEnabled;
    private RelativeLayout adContainer;
    private AdView bannerAdView;
    private InterstitialAd interstitialAd;

    private SimpleExoPlayer player;
    /**
     * Media number that was last reported, as either failed or playing. The ready handler skips
     * the report and the start time when it matches. It starts as "0".
     */
    private String lastFailedMediaNo;
    /**
     * Category id from the spinner. "" is All, "*" is Favorites, and any other value is passed to
     * the category filter.
     */
    private String selectedCategory;
    /**
     * True between onPause and onResume. The phone receiver reads it so that a call ending does
     * not restart playback while the activity is paused.
     */
    private boolean inBackground;
    /**
     * Consecutive playback errors for the current stream, checked against 3 in onPlayerError.
     */
    private int failCount;
    /**
     * Adapter position of the last tapped list item. playItem reads it either right away or after
     * an interstitial closes.
     */
    private int selectedIndex;

    /**
     * Holds the pending one-minute banner retry so that onConfigurationChanged and onDestroy can
     * cancel it.
     */
    private Handler adHandler;

    /**
     * Sets the defaults before onCreate. The image options cache logos in memory only and are used
     * by updateInfoPanel. The field they are stored in is declared further down the class.
     */
    public MainPlayer() {
        adCountdown = 0;
        lastFailedMediaNo = "0";
        selectedCategory = "";
        inBackground = false;
        failCount = 0;
        playStartTime = 0;
        selectedIndex = 0;
        brightness = 100;
        interstitialAdsEnabled = false;
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(false);
        optionsBuilder.considerExifParams(false);
        imageOptions = optionsBuilder.build();
    }

    /**
     * Adds mediaNo to Main.favoriteNos if it is absent, otherwise removes every copy of it, then
     * saves the list and re-filters the adapter. Example: with favorites ["5","9"], toggling "9"
     * leaves ["5"] and shows the Removed toast.
     */
    private void toggleFavorite(String mediaNo) {

        boolean isRemoved = true;
        int msgId = R.string.main_favorite_Added;

        if (!Main.favoriteNos.contains(mediaNo)) {

            Main.favoriteNos.add(mediaNo);

            isRemoved = false;
        }

        if (isRemoved) {

            // After a removal the index is stepped back so that the element shifted into position
            // i is still checked.
            for (int i = 0; i < Main.favoriteNos.size(); i++) {

                if (mediaNo.equals(Main.favoriteNos.get(i))) {

                    Main.favoriteNos.remove(i);
                    i = i - 1;
                }
            }

            msgId = R.string.main_favorite_Removed;
        }

        Toast.makeText(this, getString(msgId), Toast.LENGTH_SHORT).show();

        // The whole list is saved as a JSON array under "Favorites". needsRefresh lets Main
        // notice the change.
        JSONArray jsonArray = new JSONArray(Main.favoriteNos);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Favorites", jsonArray.toString());
        editor.apply();

        // The adapter gets the new favorites and its visible list is filtered again. Search text
        // takes precedence. With no search text, favorites mode reapplies the favorite filter and
        // any other category reapplies the category filter.
        mediaAdapter.setFavorites(Main.favoriteNos);

        String q = mediaSearch.getText().toString();

        if (!q.equals("")) {

            mediaAdapter.getSearchFilter().filter(q);

        } else {

            Filter f;
            String c;

            if (selectedCategory.equals("*")) {

                f = mediaAdapter.getFavoriteFilter();
                c = "";

            } else {

                f = mediaAdapter.getCategoryFilter();
                c = selectedCategory;
            }

            f.filter(c);
        }

        Main.needsRefresh = true;
    }

    /**
     * The icon is reset to the launcher image first, so a missing or slow logo never leaves the
     * previous channel's logo showing. An empty logo string skips loading. Both arguments must be
     * non-null.
     */
    private void updateInfoPanel(String name, String logo) {

        infoLogo.setImageResource(R.drawable.ic_launcher);

        if (!logo.equals("")) {

            ImageLoader.getInstance().displayImage(logo, infoLogo, imageOptions);
        }

        infoName.setText(name);
        infoTitle.setText(name);
    }

    /**
     * Playback stops before the index is checked, so an index outside 0 to getCount()-1 leaves the
     * player stopped with no other change. A valid index copies the item's fields into the
     * current-item fields and starts link resolution.
     */
    private void playItem(int index) {

        player.setPlayWhenReady(false);
        player.stop();

        if (mediaAdapter.getCount() > index && index >= 0) {

            mediaNo = mediaAdapter.getItem(index).getCode();
            // Each newly selected item gets its own three attempts before onPlayerError gives up.
            failCount = 0;
            mediaName = mediaAdapter.getItem(index).getName();
            mediaUrl = mediaAdapter.getItem(index).getMediaUrl();
            mediaType = mediaAdapter.getItem(index).getMediaType();
            playerControl = mediaAdapter.getItem(index).getPlayerControl();
            headers = mediaAdapter.getItem(index).getHeaders();
            userAgent = mediaAdapter.getItem(index).getUserAgent();

            String logo = mediaAdapter.getItem(index).getLogoUrl();
            String playerType = mediaAdapter.getItem(index).getPlayerType();
            String openType = mediaAdapter.getItem(index).getOpenType();
            String patternText = mediaAdapter.getItem(index).getPatternText();
            String staticText = mediaAdapter.getItem(index).getStaticText();
            String linkIndex = mediaAdapter.getItem(index).getLinkIndex();

            // The adapter gets the new current code, as in onCreate, and the list is redrawn.
            mediaAdapter.setQuery(mediaNo);
            mediaAdapter.notifyDataSetChanged();

            updateInfoPanel(mediaName, logo);

            // Without a network the info panel still changes, but nothing is opened and the player
            // stays stopped.
            if (ServiceUtils.isNetworkAvailable(this)) {

                infoTitle.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                // MediaOpener receives the item's raw fields. Its result comes back through this
                // callback as a message whose bundle holds MediaUrl, MediaType, Headers and
                // UserAgent.
                new MediaOpener().openMedia(this, mediaNo, mediaName, mediaUrl, mediaType, playerType, playerControl, openType, patternText, staticText, linkIndex, headers, userAgent, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {

                        String url = msg.getData().getString("MediaUrl");
                        // A resolved URL that contains "/hls/" is treated as "m3u8" whatever type
                        // the opener reports. For example, a link ending in /hls/live is prepared
                        // as m3u8.
                        String type = (url != null && url.contains("/hls/")) ? "m3u8" : msg.getData().getString("MediaType");
                        String headers = msg.getData().getString("Headers");
                        String userAgent = msg.getData().getString("UserAgent");

                        // Only url and type are written back to the fields, so retries, the
                        // ended-stream restart and the popup handoff use the resolved link. The
                        // headers and userAgent locals here shadow the fields, which keep the
                        // item's original values.
                        if (MainPlayer.this.player != null) {

                            MainPlayer.this.player.setPlayWhenReady(false);
                            MainPlayer.this.player.stop();

                            mediaUrl = url;
                            mediaType = type;

                            MediaHelper.prepareMediaPlayer(MainPlayer.this, MainPlayer.this.player, url, type, headers, userAgent, "true");
                        }

                        return false;
                    }
                });
            }
        }
    }

    /**
     * Drops every entry whose player type is not one of the seven names below. The entry whose
     * code matches the intent's mediaNo also refreshes the info panel, so its logo appears; this
     * happens before the removal check.
     */
    private void removeUnsupportedItems() {

        List<String> playerList = new ArrayList<>();
        playerList.add("defaultplayer");
        playerList.add("mainplayer");
        playerList.add("mediaplayer");
        playerList.add("vitamioplayer");
        playerList.add("backgroundplayer");
        playerList.add("defaultserviceplayer");
        playerList.add("vitamioserviceplayer");

        for (int i = 0; i < mediaItems.size(); i++) {

            if (mediaItems.get(i).getCode().equals(mediaNo)) {

                updateInfoPanel(mediaItems.get(i).getName(), mediaItems.get(i).getLogoUrl());
            }

            if (!playerList.contains(mediaItems.get(i).getPlayerType())) {

                mediaItems.remove(i);
                // Steps the index back after a removal so the next entry is not skipped.
                i = i - 1;
            }
        }
    }

    /**
     * The banner is created here only in portrait. In landscape it is created later by showPanels
     * or onConfigurationChanged. The interstitial is set up in either orientation when it is
     * enabled.
     */
    private void setupAds() {

        if (isPortrait()) {

            setupBannerAd();
        }

        setupInterstitialAd();
    }

    /**
     * Does nothing unless banners are enabled. Each call builds a new AdView and adds it to the
     * adMobView container. The container becomes visible only when onAdLoaded fires.
     * onConfigurationChanged destroys the old view before calling this again.
     */
    private void setupBannerAd() {

        if (bannerAdsEnabled) {

            adContainer = findViewById(R.id.adMobView);

            bannerAdView = new AdView(MainPlayer.this);
            bannerAdView.setAdSize(AdSize.SMART_BANNER);
            bannerAdView.setAdUnitId(adMobBannerUnitId);
            bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    // Retry loading the banner after a minute
                    adHandler = new Handler();
                    adHandler.postDelayed(() -> {

                        // onConfigurationChanged and onDestroy set bannerAdView to null. This
                        // check skips the reload when the view was torn down before the delay ran.
                        if (bannerAdView != null) {

                            AdRequest adRequest = MediaHelper.buildAdRequest(MainPlayer.this);
                            bannerAdView.loadAd(adRequest);
                        }

                    }, 60000);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    adContainer.setVisibility(View.VISIBLE);
                }
            });
            adContainer.addView(bannerAdView);

            AdRequest adRequest = MediaHelper.buildAdRequest(MainPlayer.this);
            bannerAdView.loadAd(adRequest);
        }
    }

    /**
     * Builds the interstitial and requests the first ad, but only while interstitialAdsEnabled is
     * true. onConfigurationChanged sets the flag to true just before calling this again.
     */
    private void setupInterstitialAd() {

        if (interstitialAdsEnabled) {

            interstitialAd = new InterstitialAd(MainPlayer.this);
            interstitialAd.setAdUnitId(adMobInterstitialUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {

                    // When the ad closes, showing is blocked until the next ad loads, a new load
                    // is started, and the item the user picked before the ad appeared is played.
                    if (interstitialAd != null) {

                        interstitialAdsEnabled = false;

                        AdRequest adRequest = MediaHelper.buildAdRequest(MainPlayer.this);
                        interstitialAd.loadAd(adRequest);

                        playItem(selectedIndex);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                    interstitialAdsEnabled = true;
                }

                @Override
                public void onAdLoaded() {

                    interstitialAdsEnabled = true;
                }
            });

            // The flag stays false while a load is pending. The listener's onAdFailedToLoad and
            // onAdLoaded set it back to true, and showAdThenPlay only shows an ad while it is true.
            interstitialAdsEnabled = false;

            AdRequest adRequest = MediaHelper.buildAdRequest(MainPlayer.this);
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * True when any of the three overlay panels is visible. Back, key presses and swipe gestures
     * use it to decide whether the overlay is open.
     */
    private boolean isInfoPanelVisible() {

        return (functionPanel.getVisibility() == View.VISIBLE || infoPanelLayout.getVisibility() == View.VISIBLE || mediaListPanel.getVisibility() == View.VISIBLE);
    }

    private boolean isPortrait() {

        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * The banner container is hidden with the panels only in landscape; in portrait its visibility
     * is left as it is.
     */
    private void hidePanels() {

        functionPanel.setVisibility(View.GONE);
        infoPanelLayout.setVisibility(View.GONE);
        mediaListPanel.setVisibility(View.GONE);

        if (adContainer != null && !isPortrait()) {

            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * When a banner view already exists its container is shown. Otherwise, for example after a
     * landscape start, a banner is built now if banners are enabled.
     */
    private void showPanels() {

        functionPanel.setVisibility(View.VISIBLE);
        infoPanelLayout.setVisibility(View.VISIBLE);
        mediaListPanel.setVisibility(View.VISIBLE);

        if (adContainer != null && bannerAdView != null) {

            adContainer.setVisibility(View.VISIBLE);

        } else {

            if (bannerAdsEnabled) {

                setupBannerAd();
            }
        }
    }

    private void togglePanels() {

        if (isInfoPanelVisible()) {

            hidePanels();

        } else {

            showPanels();
        }
    }

    private void onSwipeRight() {
    }

    private void onSwipeLeft() {
    }

    private void onSwipeUp() {
    }

    private void onSwipeDown() {
    }

    /**
     * Decides whether an interstitial comes before playing selectedIndex. Example with adsPeriod 5
     * and a loaded ad: on the first tap, adCountdown is 0, so the ad shows and adCountdown becomes
     * 5 and then 4. Taps two to five play directly and count down to 0. Tap six can show an ad
     * again, if the timeout has passed.
     */
    private void showAdThenPlay() {

        if (interstitialAdsEnabled && interstitialAd != null && adsPeriod > 0) {

            if (adCountdown <= 0 && Main.lastInterstitialShownTime < (System.currentTimeMillis() / 1000)) {

                // When an ad is shown, the item is not played here. The listener built in
                // setupInterstitialAd calls playItem(selectedIndex) from its onAdClosed callback.
                if (interstitialAd.isLoaded()) {

                    // For example, an adsTimeout of 600 blocks the next interstitial for ten
                    // minutes. The time is stored on Main rather than here, so it outlives this
                    // activity. With 0 the block still lasts for the rest of the current second.
                    Main.lastInterstitialShownTime = (System.currentTimeMillis() / 1000) + adsTimeout;
                    interstitialAd.show();
                    adCountdown = adsPeriod;

                } else {

                    // An ad that is not ready does not hold up playback. A new load is requested
                    // and the item plays at once. adCountdown still drops below zero, so the next
                    // tap tries again.
                    interstitialAdsEnabled = false;

                    AdRequest adRequest = MediaHelper.buildAdRequest(MainPlayer.this);
                    interstitialAd.loadAd(adRequest);

                    playItem(selectedIndex);
                }

            } else {

                playItem(selectedIndex);
            }

            adCountdown -= 1;

        } else {

            playItem(selectedIndex);
        }
    }

    /**
     * Click handler that takes a View. It reads the media code from the MediaNo TextView in the
     * clicked view's parent RelativeLayout, so the button must sit directly in a row layout that
     * contains that TextView.
     */
    public void FavoriteButton(View v) {

        RelativeLayout layout = (RelativeLayout) v.getParent();
        TextView textView = layout.findViewById(R.id.MediaNo);

        toggleFavorite(textView.getText().toString());
    }

    /**
     * Hands playback over to the PopupPlayer service. It stops the local player and any running
     * popup, then waits 500 ms. If the service is still running after that, nothing more happens
     * and the local player stays stopped.
     */
    public void menuPopup(View view) {

        player.setPlayWhenReady(false);
        player.stop();

        stopService(new Intent(this, PopupPlayer.class));

        new Handler().postDelayed(() -> {

            if (!ServiceUtils.isServiceRunning(MainPlayer.this, PopupPlayer.class)) {

                boolean requiredPermission = true;

                // Check if the application has draw over other apps permission or not?
                // This permission is by default available for API<23. But for API > 23
                // you have to ask for the permission in runtime.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainPlayer.this)) {

                    //If the draw over permission is not available open the settings screen
                    //to grant the permission.
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));

                    final DialogInterface.OnClickListener okClickListener = (dialog, which) -> {

                        try {

                            startActivity(intent);

                        } catch (Exception ex) {

                            ex.printStackTrace();
                        }
                    };

                    ServiceUtils.showPermissionDialog(MainPlayer.this, getString(R.string.standoutplayer_Permission_Title), getString(R.string.standoutplayer_Permission_Message), getString(android.R.string.ok), okClickListener, getString(android.R.string.cancel), null);

                    requiredPermission = false;
                }

                if (requiredPermission) {

                    Toast.makeText(MainPlayer.this, getString(R.string.standoutplayer_ToastMessage), Toast.LENGTH_LONG).show();

                    // Save current media info for the popup player.
                    SharedPreferences prefs = getSharedPreferences("DB", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("PopupPlayer_MediaNo", mediaNo);
                    editor.putString("PopupPlayer_MediaName", mediaName);
                    editor.putString("PopupPlayer_MediaUrl", mediaUrl);
                    editor.putString("PopupPlayer_MediaType", mediaType);
                    editor.putString("PopupPlayer_PlayerControl", playerControl);
                    editor.putString("PopupPlayer_Headers", headers);
                    editor.putString("PopupPlayer_UserAgent", userAgent);

                    // commit writes synchronously, so the popup's values are stored before the
                    // service starts. When the write fails, the service is not started and this
                    // activity stays open.
                    if (editor.commit()) {

                        // Launch popup player service
                        MediaHelper.startServiceCompat(MainPlayer.this, new Intent(MainPlayer.this, PopupPlayer.class));

                        finish();
                    }
                }
            }
        }, 500);
    }

    /**
     * Switches to sensor portrait when the screen is in landscape. From any other orientation it
     * switches to sensor landscape.
     */
    public void menuScreenRotation(View view) {

        setRequestedOrientation((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public void menuSleepMode(View view) {

        SleepModeDialog.show(MainPlayer.this, useDarkTheme);
    }

    /**
     * The first back press only closes the overlay. Back leaves the activity once no panel is
     * visible.
     */
    @Override
    public void onBackPressed() {

        if (isInfoPanelVisible()) {

            hidePanels();

        } else {

            super.onBackPressed();
        }
    }

    /**
     * Rebuilds the ads for the new orientation. It cancels a pending banner retry and destroys the
     * banner. It builds a new banner only in portrait or while the panels are open. It recreates
     * the interstitial only when one existed before.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (adHandler != null) {

            adHandler.removeCallbacksAndMessages(null);
            adHandler = null;
        }

        if (bannerAdView != null) {

            adContainer.setVisibility(View.GONE);
            adContainer.removeView(bannerAdView);

            bannerAdView.setAdListener(null);
            bannerAdView.destroy();
            bannerAdView = null;
        }

        // A non-null adContainer means setupBannerAd has run before, so the container view has
        // already been looked up.
        if (bannerAdsEnabled && adContainer != null && (isPortrait() || isInfoPanelVisible())) {

            setupBannerAd();
        }

        if (interstitialAd != null) {

            interstitialAd.setAdListener(null);
            interstitialAd = null;
            // setupInterstitialAd acts only while this flag is true, so it is set before the call.
            interstitialAdsEnabled = true;
            setupInterstitialAd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // Sets the default socket factory for every HttpsURLConnection created afterwards in
            // the process. If creating the factory throws, the error is ignored and the previous
            // default stays.
            HttpsURLConnection.setDefaultSSLSocketFactory(new Tls11SocketFactory());

        } catch (Exception ex) {

        }

        prefs = getSharedPreferences("DB", Activity.MODE_PRIVATE);

        useDarkTheme = prefs.getBoolean("UseDarkTheme", false);

        // The theme must be set before setContentView so that the layout is inflated with the dark
        // style.
        if (useDarkTheme) {

            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_player);

        ServiceUtils.setFullscreen(true, getWindow());
        ServiceUtils.hideSystemUi(getWindow());

        // Either preference locks the player to sensor landscape from the start.
        if (prefs.getBoolean("APP_SENSOR_LANDSCAPE", false) || prefs.getBoolean("PLAYER_SENSOR_LANDSCAPE", false)) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // The starting volume is capped at the stream maximum, so later swipe steps begin inside
        // the range from 0 to maxVolume.
        if (audioManager != null) {

            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = savedVolume;

            if (currentVolume > maxVolume) {

                currentVolume = maxVolume;
            }
        }

        windowParams = this.getWindow().getAttributes();

        deviceNo = prefs.getLong("DeviceNo", 0);
        deviceHash = prefs.getString("DeviceHash", "");

        // Both ad types stay off unless the preferences turn them on. The defaults are one
        // interstitial per 5 selections and no extra timeout.
        adsPeriod = prefs.getInt("AdsPeriod", 5);
        adsTimeout = prefs.getInt("AdsTimeout", 0);
        adMobBannerUnitId = prefs.getString("AdMobBannerAdUnitId2", getString(R.string.admob_bannerunitid2));
        bannerAdsEnabled = prefs.getBoolean("AdMobBannerAds", false);
        adMobInterstitialUnitId = prefs.getString("AdMobInterstitialAdUnitId", getString(R.string.admob_interstitialunitid));
        interstitialAdsEnabled = prefs.getBoolean("AdMobInterstitialAds", false);

        setupAds();

        // Get parameters from intent
        Intent intent = getIntent();
        // Intent extras may be missing and come back null. playerControl is later compared with
        // equals in onDoubleTapEvent, so the launching intent is expected to supply it.
        mediaNo = intent.getStringExtra("MediaNo");
        mediaName = intent.getStringExtra("MediaName");
        mediaUrl = intent.getStringExtra("MediaUrl");
        mediaType = intent.getStringExtra("MediaType");
        playerControl = intent.getStringExtra("PlayerControl");
        headers = intent.getStringExtra("Headers");
        userAgent = intent.getStringExtra("UserAgent");

        progressBar = findViewById(R.id.progressBar);
        statusBar = findViewById(R.id.statusBar);
        infoPanelLayout = findViewById(R.id.infoPanel);
        infoLogo = findViewById(R.id.infoLogo);
        infoName = findViewById(R.id.infoName);
        infoName.setText(mediaName);
        infoTitle = findViewById(R.id.infoTitle);
        infoTitle.setText(mediaName);
        functionPanel = findViewById(R.id.functionPanel);
        mediaListPanel = findViewById(R.id.mediaListPanel);

        // The value "right" moves the list panel to the right edge. Any other value moves the
        // function and info panels to the right edge instead.
        if (prefs.getString("PLAYER_LIST_DEFAULT_POSITION", "left").equals("right")) {

            RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) mediaListPanel.getLayoutParams();
            listParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mediaListPanel.setLayoutParams(listParams);

        } else {

            RelativeLayout.LayoutParams functionParams = (RelativeLayout.LayoutParams) functionPanel.getLayoutParams();
            functionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            functionPanel.setLayoutParams(functionParams);
            RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams) infoPanelLayout.getLayoutParams();
            infoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            infoPanelLayout.setLayoutParams(infoParams);
        }

        // This copy lets removeUnsupportedItems delete entries without changing Main.mediaItems. The
        // ChannelItem objects themselves are still shared.
        mediaItems = new ArrayList<>(Main.mediaItems);
        removeUnsupportedItems();

        mediaAdapter = new ChannelAdapter(this, mediaItems, useDarkTheme);
        mediaAdapter.setFavorites(Main.favoriteNos);
        mediaAdapter.setQuery(mediaNo);

        mediaList = findViewById(R.id.mediaList);
        mediaList.setAdapter(mediaAdapter);
        // A tap goes through the ad check before playing. A long press toggles the favorite and
        // consumes the event.
        mediaList.setOnItemClickListener((parent, view, position, id) -> {

            selectedIndex = position;

            showAdThenPlay();
        });
        mediaList.setOnItemLongClickListener((parent, view, position, id) -> {

            toggleFavorite(mediaAdapter.getItem(position).getCode());

            return true;
        });

        final List<CategoryItem> categoryItems = new ArrayList<>(Main.categoryItems);
        // After both inserts at index 0, position 0 is "" (All) and position 1 is "*" (Favorites),
        // followed by Main.categoryItems.
        categoryItems.add(0, new CategoryItem("*", getString(R.string.category_Favorites), "", ""));
        categoryItems.add(0, new CategoryItem("", getString(R.string.category_All), "", ""));

        CategorySpinnerAdapter categoryAdapter = new CategorySpinnerAdapter(this, categoryItems);

        categorySpinner = findViewById(R.id.categoryList);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Changing the category scrolls the list to the top. It also clears the search box
                // and hides the keyboard, so old search text does not stay in the box after the
                // category filter replaces it.
                mediaList.setSelection(0);

                if (mediaSearch.hasFocus() || !mediaSearch.getText().toString().equals("")) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {

                        imm.hideSoftInputFromWindow(mediaSearch.getWindowToken(), 0);
                    }

                    mediaSearch.clearFocus();
                    mediaSearch.setText("");
                }

                selectedCategory = categoryItems.get(position).getCategoryId();

                if (selectedCategory.equals("*")) {

                    // Favorites mode sorts a copy, so the order of mediaItems is not changed for
                    // the other categories.
                    List<ChannelItem> items = new ArrayList<>(mediaItems);

                    // Order favorites by their position in the favorites list
                    for (ChannelItem item : items) {

                        int v = Main.favoriteNos.indexOf(item.getCode());

                        // The sort order is set on the shared ChannelItem objects. Favorites keep
                        // the order of Main.favoriteNos, and all other items get 1000000 so they
                        // sort after every favorite. Collections.sort is stable, so ties keep the
                        // list order.
                        item.setPosition((v >= 0) ? v : 1000000);
                    }

                    Collections.sort(items, (item1, item2) -> {

                        return Integer.compare(item1.getPosition(), item2.getPosition());
                    });

                    mediaAdapter.setItems(items);
                    mediaAdapter.resetFilter();
                    mediaAdapter.getFavoriteFilter().filter("");

                } else {

                    // Every other category restores the unsorted mediaItems list before the
                    // category filter runs with the selected id.
                    mediaAdapter.setItems(mediaItems);
                    mediaAdapter.resetFilter();
                    mediaAdapter.getCategoryFilter().filter(selectedCategory);
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mediaSearch = findViewById(R.id.mediaSearch);
        // The keyboard's search action hides the keyboard and moves focus to the list. Other
        // editor actions are not handled here.
        mediaSearch.setOnEditorActionListener((view, actionId, event) -> {

            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null) {

                    imm.hideSoftInputFromWindow(mediaSearch.getWindowToken(), 0);
                }

                mediaSearch.clearFocus();
                mediaList.requestFocus();

                handled = true;
            }

            return handled;
        });
        // Each change in the text resets the adapter's filter and filters again by the full
        // current text, which replaces any category or favorite filter.
        mediaSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                mediaAdapter.resetFilter();
                mediaAdapter.getSearchFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        playerView = findViewById(R.id.playerView);
        playerView.requestFocus();
        // Once the controller hides, it is disabled again so that taps do not bring it back.
        // onDoubleTapEvent re-enables it when playerControl is "true".
        playerView.setControllerVisibilityListener(visibility -> {

            if (visibility != View.VISIBLE) {

                playerView.setUseController(false);
            }
        });

        // An adaptive track selector with a bandwidth meter lets the player switch between the
        // stream's quality variants.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(videoTrackSelectionFactory));
        player.addListener(new Player.EventListener() {

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onPositionDiscontinuity(int positionDiscontinuityReason) {
            }

            @Override
            public void onSeekProcessed() {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

                // failCount is cleared when an item is played and when playback reaches the ready
                // state with playWhenReady set. Errors therefore add up across retries of one
                // stream, and the third error stops retrying.
                failCount += 1;

                // Example: the first and second errors prepare the same stream again. The third
                // error records the item as failed, sends the reports, shows the error toast and
                // stops retrying.
                if (failCount >= 3) {

                    lastFailedMediaNo = mediaNo;

                    Reporter.sendDeviceReport(MainPlayer.this, deviceNo, deviceHash, ServiceUtils.getUserId(MainPlayer.this), mediaNo, "fail", "exoplayer");

                    try {

                        JSONObject json = new JSONObject();
                        json.put("MediaNo", mediaNo);
                        json.put("MediaName", mediaName);
                        json.put("Action", "failed");
                        json.put("Player", "MainPlayer");

                        if (prefs.getBoolean("contentReport", false)) {

                            Reporter.sendEvent("event", json);
                        }

                    } catch (Exception ex) {

                        ex.printStackTrace();
                    }

                    Toast.makeText(MainPlayer.this, getString(R.string.player_Error), Toast.LENGTH_LONG).show();
                    return;
                }

                // A retry prepares the current fields again, which hold the resolved link if
                // MediaOpener has answered.
                MediaHelper.prepareMediaPlayer(MainPlayer.this, MainPlayer.this.player, mediaUrl, mediaType, headers, userAgent, "true");
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters metadata) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                switch (playbackState) {
                    case Player.STATE_ENDED: {
                        // Ended: restart segment-like streams

                        String fileName = URLUtil.guessFileName(mediaUrl, null, null);

                        if (fileName.endsWith(".bin") || fileName.endsWith(".ts")) {

                            MediaHelper.prepareMediaPlayer(MainPlayer.this, MainPlayer.this.player, mediaUrl, mediaType, headers, userAgent, "true");
                        }

                        return;
                    }

                    case Player.STATE_READY: {
                        // Ready

                        if (!playWhenReady) {

                            return;
                        }

                        failCount = 0;

                        infoTitle.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);

                        // After the first ready state for an item, later ready states for the same
                        // item, for example after a retry or a resume, send no second report and
                        // keep playStartTime. An item that was reported as failed is not reported
                        // as playing when it later recovers.
                        if (lastFailedMediaNo.equals(mediaNo)) {

                            return;
                        }

                        lastFailedMediaNo = mediaNo;

                        Reporter.sendDeviceReport(MainPlayer.this, deviceNo, deviceHash, ServiceUtils.getUserId(MainPlayer.this), mediaNo, "ok", "exoplayer");

                        try {

                            playStartTime = System.currentTimeMillis() / 1000;

                            JSONObject json = new JSONObject();
                            json.put("MediaNo", mediaNo);
                            json.put("MediaName", mediaName);
                            json.put("Action", "playing");
                            json.put("Player", "MainPlayer");

                            if (prefs.getBoolean("contentReport", false)) {

                                Reporter.sendEvent("event", json);
                            }

                        } catch (Exception ex) {

                            ex.printStackTrace();
                        }

                        return;
                    }

                    case Player.STATE_IDLE: {
                        // Idle: report watch time of the stopped media

                        try {

                            if (playStartTime > 0) {

                                // Example: a start time of 1000 and a stop at 1090 report a
                                // WatchTime of 90 seconds.
                                long elapsedTime = (System.currentTimeMillis() / 1000) - playStartTime;

                                JSONObject json = new JSONObject();

                                json.put("MediaNo", mediaNo);
                                json.put("MediaName", mediaName);
                                json.put("Action", "stopped");
                                json.put("Player", "MainPlayer");
                                json.put("WatchTime", elapsedTime);

                                if (prefs.getBoolean("contentReport", false)) {

                                    Reporter.sendEvent("event", json);
                                }

                                playStartTime = 0;
                            }

                        } catch (Exception ex) {

                            ex.printStackTrace();
                        }

                        return;
                    }

                    default: {

                        // Any other state, such as buffering, shows the title and progress spinner
                        // again until the ready state hides them.
                        infoTitle.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // A negative timeout keeps the controller from hiding on its own once it is shown.
        playerView.setControllerShowTimeoutMs(-1);
        playerView.setPlayer(player);

        // The first stream is prepared straight from the intent extras. MediaOpener is used only
        // for items picked from the list.
        MediaHelper.prepareMediaPlayer(this, player, mediaUrl, mediaType, headers, userAgent, "true");

        // Set up controls
        gestureDetector = new GestureDetectorCompat(MainPlayer.this, MainPlayer.this);
        gestureDetector.setOnDoubleTapListener(MainPlayer.this);

        // Register receiver to manage incoming phone calls
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(phoneStateReceiver, intentFilter);

        // The intro toast appears only on the first start. The flag is cleared before it is shown.
        if (prefs.getBoolean("PLAYER_INTRO", true)) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PLAYER_INTRO", false);
            editor.apply();

            Toast.makeText(MainPlayer.this, getString(R.string.player_Intro), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static, so it is shared by every instance of this activity. A broadcast that repeats the
     * last state is ignored. onDestroy clears it so that the next instance handles the next state.
     */
    private static String lastCallState;

    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        // True while the call holds playback paused that was playing
        private boolean pausedByCall = false;

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // Get the bundle object from intent
                Bundle bundle = intent.getExtras();

                if (bundle != null) {

                    String callState = bundle.getString(TelephonyManager.EXTRA_STATE);

                    if (callState != null && !callState.equals(lastCallState)) {

                        lastCallState = callState;

                        if (player != null) {

                            if (callState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                                // The pause toast is shown only when getPlayWhenReady() is true.
                                // Off-hook calls setPlayWhenReady(false) with no check and no toast.
                                if (player.getPlayWhenReady()) {

                                    player.setPlayWhenReady(false);
                                    pausedByCall = true;

                                    Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                                }

                            } else if (callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                                // The OR keeps true if ringing already paused playback. Examples:
                                // an answered incoming call sets true on ringing and keeps it on
                                // off-hook. An outgoing call made while playing sets true here.
                                pausedByCall |= player.getPlayWhenReady();
                                player.setPlayWhenReady(false);

                            } else if (callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

                                // After a call ends, only what the call paused plays again, and not
                                // while the activity is paused, so playback does not restart in the
                                // background.
                                if (!inBackground && pausedByCall) {

                                    player.setPlayWhenReady(true);
                                }
                                pausedByCall = false;
                            }
                        }
                    }
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    };

    /**
     * Releases the player, cancels the banner retry, destroys the banner, clears the shared call
     * state and unregisters the receiver. An error from the unregister call is caught and printed.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (player != null) {

            player.stop();
            player.release();
        }

        if (adHandler != null) {

            adHandler.removeCallbacksAndMessages(null);
            adHandler = null;
        }

        if (bannerAdView != null) {

            bannerAdView.setAdListener(null);
            bannerAdView.destroy();
            bannerAdView = null;
        }

        if (lastCallState != null && !lastCallState.equals("")) {

            lastCallState = "";
        }

        try {

            unregisterReceiver(phoneStateReceiver);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Display options for logos, built in the constructor and used by updateInfoPanel.
     */
    private DisplayImageOptions imageOptions;

    @Override
    protected void onPause() {

        super.onPause();

        inBackground = true;

        // Background play is allowed only when ALLOW_BACKGROUND_PLAY is true. Otherwise
        // setPlayWhenReady(false) runs when the activity pauses and setPlayWhenReady(true) when it
        // resumes.
        if (player != null && player.getPlayWhenReady() && !prefs.getBoolean("ALLOW_BACKGROUND_PLAY", false)) {

            player.setPlayWhenReady(false);
        }
    }

    /**
     * With background play off, each resume sets playWhenReady to true whatever it was before the
     * pause, including the first resume after onCreate.
     */
    @Override
    protected void onResume() {

        super.onResume();

        inBackground = false;

        if (player != null && !prefs.getBoolean("ALLOW_BACKGROUND_PLAY", false)) {

            player.setPlayWhenReady(true);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * The Y position is recorded here so that onScroll measures each step from the point where the
     * finger went down.
     */
    @Override
    public boolean onDown(MotionEvent e) {

        touchStartY = e.getRawY();

        return true;
    }

    /**
     * A fling counts only when both its distance and its speed along the dominant axis are over
     * 100, in pixels and pixels per second. The sign of the distance picks the direction.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if (e1 == null || e2 == null) {

            return false;
        }

        try {

            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();

            if (Math.abs(diffX) > Math.abs(diffY)) {

                if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {

                    if (diffX > 0) {

                        onSwipeRight();

                    } else {

                        onSwipeLeft();
                    }
                }

            } else {

                if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {

                    if (diffY > 0) {

                        onSwipeDown();

                    } else {

                        onSwipeUp();
                    }
                }
            }

        } catch (Exception ex) {

            ex.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Adjusts volume or brightness by vertical drags. It is skipped while a panel is open or when
     * the drag starts in the top twentieth of the screen. Example: on a screen 1920 pixels tall,
     * swipeStep is 96, so every 96 pixels moved from touchStartY changes the volume by one step or
     * the brightness by 10.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        if (e1 == null || e2 == null || isInfoPanelVisible()) {

            return false;
        }

        try {

            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();

            int screenHeight = displaymetrics.heightPixels;
            int screenWidth = displaymetrics.widthPixels;

            int swipeStep = Math.round(screenHeight / 20f);
            int halfWidth = screenWidth / 2;

            if (e1.getRawY() < swipeStep) {

                return false;
            }

            boolean result = false;
            float deltaTouchStartY = touchStartY - e2.getRawY();

            // The direction test uses the whole drag from its start point, while each step is
            // measured from touchStartY. A mostly horizontal drag returns false.
            if (Math.abs(e1.getRawY() - e2.getRawY()) > Math.abs(e1.getRawX() - e2.getRawX())) {

                if (e1.getRawY() - e2.getRawY() > 0) {

                    // Swipe up: right half raises volume, left half raises brightness

                    if (deltaTouchStartY > swipeStep) {

                        touchStartY = e2.getRawY();

                        // The start point picks the control: the right half, x at halfWidth or
                        // more, changes volume and the left half changes brightness.
                        if (!(e1.getRawX() < halfWidth)) {

                            if (audioManager != null) {

                                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                currentVolume = savedVolume;
                                currentVolume += 1;

                                if (currentVolume > maxVolume) {

                                    currentVolume = maxVolume;
                                }

                                try {

                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

                                } catch (Exception ex) {

                                    ex.printStackTrace();
                                }

                                statusBar.setText(getString(R.string.player_Volume, String.valueOf(currentVolume)));
                            }

                        } else {

                            brightness += 10f;

                            if (brightness > 100f) {

                                brightness = 100f;
                            }

                            statusBar.setText(getString(R.string.player_Brightness, String.valueOf(brightness)));

                            // Example: a brightness of 70 sets the window's screenBrightness to
                            // 0.7.
                            windowParams.screenBrightness = brightness / 100f;
                            getWindow().setAttributes(windowParams);
                        }
                    }

                } else {

                    // Swipe down: right half lowers volume, left half lowers brightness

                    if (deltaTouchStartY * -1 > swipeStep) {

                        touchStartY = e2.getRawY();

                        if (!(e1.getRawX() < halfWidth)) {

                            if (audioManager != null) {

                                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                currentVolume = savedVolume;
                                currentVolume -= 1;

                                if (currentVolume < 0) {

                                    currentVolume = 0;
                                }

                                try {

                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

                                } catch (Exception ex) {

                                    ex.printStackTrace();
                                }

                                statusBar.setText(getString(R.string.player_Volume, String.valueOf(currentVolume)));
                            }

                        } else {

                            brightness -= 10f;

                            // Brightness stops at 10, so the window never goes below 0.1, while
                            // the status text shows 0.0 at that limit.
                            if (brightness < 10f) {

                                brightness = 10f;

                                statusBar.setText(getString(R.string.player_Brightness, String.valueOf(0.0)));

                            } else {

                                statusBar.setText(getString(R.string.player_Brightness, String.valueOf(brightness)));
                            }

                            windowParams.screenBrightness = brightness / 100f;
                            getWindow().setAttributes(windowParams);
                        }
                    }
                }

                result = true;
            }

            return result;

        } catch (Exception ex) {

            ex.printStackTrace();

            return false;
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

        return true;
    }

    /**
     * A double tap opens or closes the panels. onDoubleTapEvent also receives the double-tap
     * events and can show the player controller.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {

        togglePanels();

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {

        // The controller is shown on a double tap only when the item's playerControl is exactly
        // "true".
        if (playerControl.equals("true")) {

            playerView.setUseController(true);
            playerView.showController();
        }

        return true;
    }

    /**
     * When the panels are closed, D-pad up, down, center or the menu key opens them and consumes
     * the key. When they are open and none of the spinner, list or search box has focus, focus
     * moves to the search box, and the key then goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (!isInfoPanelVisible() && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MENU)) {

            showPanels();

            return true;
        }

        if (isInfoPanelVisible() && (!categorySpinner.hasFocus() && !mediaList.hasFocus() && !mediaSearch.hasFocus())) {

            mediaSearch.requestFocus();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The gesture detector sees each touch first. The status text is shown on finger down and
     * hidden and cleared on finger up.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        this.gestureDetector.onTouchEvent(ev);

        switch (ev.getActionMasked()) {

            case MotionEvent.ACTION_UP:

                statusBar.setVisibility(View.INVISIBLE);
                statusBar.setText("");

                break;

            case MotionEvent.ACTION_DOWN:

                statusBar.setVisibility(View.VISIBLE);

                break;

            default:

                break;
        }

        return super.onTouchEvent(ev);
    }
}
