/*
 * Shows the main screen for lists of streamable channels, categories, horoscopes and schedules,
 * and keeps those lists in static fields that the tab fragments and other classes can read. Cached
 * category and channel JSON from preferences is parsed first, then fetchMediaList may replace it
 * with a fresher copy from the media server, and parseLists rebuilds the lists and refreshes every
 * tab with the current search text. A tap on an item goes through a showX method, which may show
 * an interstitial first; the item is then kept as pending until onAdClosed opens it. onCreate also
 * sets up the drawer, tabs, ad consent, a background schedule download that attaches the pager
 * adapter, and a socket that registers the device and reacts to server events. Favorites and
 * hidden categories are toggled by layout button handlers and stored as JSON arrays in
 * preferences.
 */
package com.garvimex.canlitv.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.garvimex.canlitv.R;
import com.garvimex.canlitv.fragment.BaseTabFragment;
import com.onesignal.OneSignal;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import io.socket.client.IO;
import io.socket.client.Socket;

import app.listing.ChannelItem;
import app.listing.CategoryItem;
import app.listing.HoroscopeItem;
import app.listing.ProgramItem;
import app.listing.ScheduleItem;
import app.listing.TabPagerAdapter;
import app.media.launch.HttpClient;
import app.media.launch.MediaHelper;
import app.media.launch.MediaOpener;
import app.media.launch.PlayerLauncher;
import app.media.launch.ServiceUtils;
import app.media.launch.SleepModeDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the sensor-landscape orientation request in onCreate. The activity
 * holds both per-screen state (ads, search, pending taps) and public static lists that outlive any
 * single instance while the process lives.
 */
@SuppressLint("SourceLockedOrientationActivity")
public class Main extends AppCompatActivity {
    /**
     * Created and connected in onCreate, then disconnected and set back to null in onDestroy, so
     * it is null whenever no Main instance is running.
     */
    public static Socket socket = null;

    /**
     * Rebuilt in place by parseLists: cleared and refilled rather than replaced, so any reference
     * to this list object sees the new contents.
     */
    public static List<CategoryItem> categoryItems = new ArrayList<>();
    /**
     * Holds only channels whose categories are not in hiddenCategoryNos; parseLists skips the
     * others.
     */
    public static List<ChannelItem> mediaItems = new ArrayList<>();
    /**
     * Channel numbers as strings, loaded from the "Favorites" preference in onCreate and toggled
     * by the favorite button handlers.
     */
    public static List<String> favoriteNos = new ArrayList<>();
    /**
     * Category numbers as strings, loaded from "InvisibleCategory" in onCreate and toggled by
     * VisibilityButton; parseLists reads it to drop channels.
     */
    public static List<String> hiddenCategoryNos = new ArrayList<>();
    /**
     * Set to the current second plus adsTimeout each time an interstitial is shown. For example,
     * an ad shown at second 1000 with adsTimeout 60 gives 1060, and the next ad is allowed only
     * from second 1061 on, because the check is a strict "less than". Being static, it carries
     * over when the activity is recreated.
     */
    public static long lastInterstitialShownTime = 0; // Bir sonraki geçiş reklamına izin verilen zaman (saniye)

    /**
     * When true, the channel, category and favorite tabs, the media list download, search and some
     * drawer items are all left out.
     */
    private boolean isLiteVersion;
    /**
     * Raw JSON array text for categories, first read from preferences ("[]" when none is stored)
     * and replaced by fetchMediaList when the server sends a CategoryList.
     */
    private String categoryJson;
    /**
     * Raw JSON array text for channels, handled the same way as categoryJson but from the
     * MediaList field.
     */
    private String mediaJson;
    private String mediaServerUrl;
    /**
     * Unix time in seconds when the current media list request started; written to "LastUpdate"
     * only when the response carries a MediaList.
     */
    private long updateTimestamp;
    /**
     * Schedule text filled by the background request in onCreate, or taken from the "ScheduleData"
     * cache when that request fails; empty until that thread finishes.
     */
    public static String scheduleData = "";
    /**
     * True for the two seconds after the first back press on the first tab; a second press inside
     * that window finishes the activity.
     */
    private boolean exitRequested = false;
    /**
     * Number of taps in each ad cycle; zero or below turns interstitials off in the showX methods.
     */
    private int adsPeriod;
    /**
     * Minimum gap in seconds after an interstitial before the next one may show.
     */
    private int adsTimeout;
    /**
     * Countdown of taps left before the next interstitial; it starts at 0, so the first qualifying
     * tap can show an ad.
     */
    private int adsRemaining = 0;

    /**
     * Set outside this class; onResume clears it and refreshes all tabs once.
     */
    public static boolean needsRefresh;

    private SharedPreferences prefs;
    private AdView bannerAdView;
    private InterstitialAd interstitialAd;
    private RelativeLayout adContainer;
    /**
     * Holds the handler for the delayed banner retry so onConfigurationChanged and onDestroy can
     * cancel pending retries.
     */
    private Handler adReloadHandler;

    /**
     * Read from preferences; loadBannerAd builds a banner only while this is true.
     */
    private boolean bannerAdsEnabled = false;
    /**
     * Starts as the preference value, then loadInterstitialAd and its listener reuse it: it is
     * false while an ad request is in flight and true once that request has ended, whether it
     * loaded or failed.
     */
    private boolean interstitialAdsEnabled = false;

    private ConsentInformation consentInfo;

    private String bannerAdUnitId;
    private String interstitialAdUnitId;

    private boolean useDarkTheme = false;

    /**
     * Used by onBackPressed to close the drawer before any other back action.
     */
    private DrawerLayout drawerLayout;
    /**
     * Used to select tabs from code (default tab, back press, search focus); its listener keeps
     * currentTab and the pager in step.
     */
    private TabLayout tabLayout;

    /**
     * Null until onCreateOptionsMenu runs, which is why the tab listener checks it before
     * collapsing the search view.
     */
    private MenuItem searchMenuItem;
    private TabPagerAdapter pagerAdapter;
    /**
     * Delays tab filtering while the user types; searchRunnable holds the last scheduled filter so
     * the next keystroke can cancel it.
     */
    private Handler searchHandler;
    private Runnable searchRunnable;
    /**
     * Latest search text, reapplied to each tab whenever the lists are rebuilt so a refresh does
     * not lose the filter.
     */
    private String searchQuery = "";

    /**
     * Each of the four pending fields keeps the item tapped while an interstitial is on screen;
     * onAdClosed opens the first non-null one and clears it.
     */
    private ChannelItem pendingMedia = null;
    private HoroscopeItem pendingHoroscope = null;
    private ProgramItem pendingSchedule = null;
    private ScheduleItem pendingNowPlaying = null;
    /**
     * Index of the selected tab, updated only by the tab listener; parseLists, onBackPressed,
     * FavoriteButton2 and the search view all read it.
     */
    private int currentTab = 0;

    /**
     * Starts the Horoscope screen with the item's name, logo and URL as extras when a network is
     * available, and otherwise only shows a connection error toast.
     */
    private void openHoroscope(HoroscopeItem item) {
        if (ServiceUtils.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, Horoscope.class);
            intent.putExtra("HoroscopeName", item.getName());
            intent.putExtra("HoroscopeLogo", item.getLogo());
            intent.putExtra("HoroscopeUrl", item.getUrl());
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.main_internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands the channel's stream settings to MediaOpener, which resolves the playable address and
     * calls back with a message whose data bundle holds the final URL, type, headers and user
     * agent. The player is then launched 100 ms later from a new Handler, using the channel's own
     * player type and control but the resolved stream values.
     */
    private void openMedia(ChannelItem media) {
        if (ServiceUtils.isNetworkAvailable(this)) {
            new MediaOpener().openMedia(this, media.getCode(), media.getName(), media.getMediaUrl(), media.getMediaType(), media.getPlayerType(),
                    media.getPlayerControl(), media.getOpenType(), media.getPatternText(), media.getStaticText(), media.getLinkIndex(), media.getHeaders(), media.getUserAgent(), msg -> {
                        new Handler().postDelayed(() -> {
                            String mediaUrl = msg.getData().getString("MediaUrl");
                            // A resolved URL containing "/hls/" is treated as "m3u8" whatever type
                            // was reported; for example "…/hls/live" plays as m3u8, while any
                            // other URL keeps the MediaType from the bundle.
                            String mediaType = (mediaUrl != null && mediaUrl.contains("/hls/")) ? "m3u8" : msg.getData().getString("MediaType");
                            String headers = msg.getData().getString("Headers");
                            String userAgent = msg.getData().getString("UserAgent");
                            PlayerLauncher.launchPlayer(this, media.getPlayerType(), media.getPlayerControl(), media.getCode(), media.getName(),
                                    mediaUrl, mediaType, headers, userAgent);
                        }, 100);
                        return false;
                    });
        } else {
            Toast.makeText(this, getString(R.string.main_internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the Schedule screen for a program entry, passing the channel name, logo and position
     * under the same extra keys that openNowPlaying uses.
     */
    private void openSchedule(ProgramItem item) {
        if (ServiceUtils.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, Schedule.class);
            intent.putExtra("MediaName", item.getChannelName());
            intent.putExtra("MediaLogo", item.getLogoUrl());
            intent.putExtra("MediaPosition", item.getPosition());
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.main_internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as openSchedule, except that the name passed as "MediaName" comes from the item's title
     * rather than a channel name.
     */
    private void openNowPlaying(ScheduleItem item) {
        if (ServiceUtils.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, Schedule.class);
            intent.putExtra("MediaName", item.getTitle());
            intent.putExtra("MediaLogo", item.getLogoUrl());
            intent.putExtra("MediaPosition", item.getPosition());
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.main_internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds categoryItems and mediaItems from categoryJson and mediaJson, then refreshes and
     * refilters every tab. Both arrays are parsed before anything is cleared, so malformed array
     * text leaves the old lists untouched. A JSONException inside the loops, such as a missing
     * key, stops the rebuild part way and skips the tab refresh. tempCategoryNos keeps each
     * category number once: the first entry with a given number wins, and later duplicates are
     * ignored.
     */
    private void parseLists() {
        List<String> tempCategoryNos = new ArrayList<>();
        try {
            JSONArray categoryArray = new JSONArray(categoryJson);
            JSONArray mediaArray = new JSONArray(mediaJson);
            JSONObject object;

            categoryItems.clear();
            mediaItems.clear();

            for (int i = 0; i < categoryArray.length(); i++) {
                object = categoryArray.getJSONObject(i);
                String categoryNo = object.getString("CategoryNo");
                String name = object.getString("CategoryName");
                String description = object.getString("Description");
                String logo = object.getString("CategoryLogo");
                // Categories with an empty number are never added; duplicates from the category
                // list are dropped in favor of the first one.
                if (!categoryNo.equals("") && !tempCategoryNos.contains(categoryNo)) {
                    tempCategoryNos.add(categoryNo);
                    categoryItems.add(new CategoryItem(categoryNo, name, description, logo));
                }
            }

            for (int i = 0; i < mediaArray.length(); i++) {
                boolean visible = true;
                object = mediaArray.getJSONObject(i);
                String categoryNumbers = object.getString("CategoryNo");
                String categoryNames = object.getString("CategoryName");

                // Bir yayın "|" ile ayrılmış birden çok kategoriye ait olabilir
                String[] nos = categoryNumbers.split("\\|");
                String[] names = categoryNames.split("\\|");

                // A string with no "|" gives one part and is used whole; an empty CategoryNo also
                // lands here, because splitting "" gives one empty part, and the empty check skips
                // it.
                if (nos.length == 1) {
                    // Channels may name categories that are missing from the category list; these
                    // are added with an empty description and logo.
                    if (!categoryNumbers.equals("") && !tempCategoryNos.contains(categoryNumbers)) {
                        tempCategoryNos.add(categoryNumbers);
                        categoryItems.add(new CategoryItem(categoryNumbers, categoryNames, "", ""));
                    }
                    if (hiddenCategoryNos.contains(categoryNumbers))
                        visible = false;
                } else {
                    // Each number is paired with the name at the same index, so the names string
                    // needs at least as many parts as the numbers string. Example: "3|7" with
                    // "News|Sport" adds categories 3 and 7 if they are new, and if "7" is hidden
                    // the channel is dropped, because any hidden category is enough to hide it.
                    for (int j = 0; j < nos.length; j++) {
                        if (!nos[j].isEmpty() && !tempCategoryNos.contains(nos[j])) {
                            tempCategoryNos.add(nos[j]);
                            categoryItems.add(new CategoryItem(nos[j], names[j], "", ""));
                        }
                        if (hiddenCategoryNos.contains(nos[j]))
                            visible = false;
                    }

                }

                // The ChannelItem keeps the original pipe-joined category number and name strings,
                // not the split parts.
                if (visible)
                    mediaItems.add(new ChannelItem(
                            object.getString("MediaNo"),
                            object.getString("MediaName"),
                            object.getString("CategoryNo"),
                            object.getString("CategoryName"),
                            object.getString("Description"),
                            object.getString("MediaLogo"),
                            object.getString("MediaUrl"),
                            object.getString("MediaType"),
                            object.getString("PlayerType"),
                            object.getString("PlayerControl"),
                            object.getString("OpenType"),
                            object.getString("PatternText"),
                            object.getString("StaticText"),
                            object.getString("LinkIndex"),
                            object.getString("Headers"),
                            object.getString("UserAgent"),
                            object.getString("LastUpdate"),
                            0
                    ));
            }

            // Each tab reloads its data from the rebuilt lists, then the current search text is
            // applied again so the filter survives the reload.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                BaseTabFragment fragment = pagerAdapter.getItem(i);
                fragment.refreshData();
                fragment.applyFilter(searchQuery);
            }

            // "DEFAULT_TAB" holds a tab index as text; for example "2" selects tab 2, and the tab
            // listener then sets currentTab to 2 and moves the pager there.
            int defaultTabIndex = Integer.parseInt(prefs.getString("DEFAULT_TAB", "0"));
            // Taken only from the first tab, so a later parse keeps the tab the user is on
            if (defaultTabIndex > 0 && currentTab == 0) {
                TabLayout.Tab tab = tabLayout.getTabAt(defaultTabIndex);
                if (tab != null) {
                    tab.select();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the consent SDK about the user's status for the stored or built-in publisher id, and
     * calls initAds only once consent handling allows it. With an empty publisher id nothing
     * happens, so ads are never set up. In the EEA or an unknown location with status UNKNOWN, the
     * consent form is shown and initAds runs from its callback. Inside the EEA with a known
     * status, or outside the EEA after the status is reset to UNKNOWN, initAds runs straight away.
     * Failures retry every 10 seconds while the activity is not finishing.
     */
    private void requestConsent() {
        String publisherId = prefs.getString("AdMobPublisherId", getString(R.string.admob_publisherid));
        if (!publisherId.equals("")) {
            String[] publisherIds = {publisherId};
            consentInfo = ConsentInformation.getInstance(this);
            consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    if (consentInfo.isRequestLocationInEeaOrUnknown()) {
                        if (consentStatus == ConsentStatus.UNKNOWN) {
                            if (!isFinishing()) {
                                List adProviders = consentInfo.getAdProviders();
                                if (adProviders != null) {
                                    MediaHelper.showConsentForm(Main.this, adProviders, consentInfo, msg -> {
                                        initAds();
                                        return false;
                                    });
                                } else {
                                    // Sağlayıcı listesi alınamazsa 10 sn sonra tekrar dene, Activity hala açıksa
                                    new Handler().postDelayed(() -> {
                                        if (!isFinishing()) {
                                            requestConsent();
                                        }
                                    }, 10000);
                                }
                            }
                            // Returning here keeps initAds from running before the form callback
                            // or the retry has done so.
                            return;
                        }
                    } else {
                        consentInfo.setConsentStatus(ConsentStatus.UNKNOWN);
                    }
                    initAds();
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // Activity kapanmadıysa 10 sn sonra tekrar dene
                    new Handler().postDelayed(() -> {
                        if (!isFinishing()) {
                            requestConsent();
                        }
                    }, 10000);
                }
            });
        }
    }

    /**
     * Runs the network request on a new thread and moves all list and UI work back to the main
     * thread. The request sends the current time, the last update time and the stored list
     * version. An empty or "error" reply, "pass", or a reply whose hash matches the stored one all
     * keep the current data; in those cases the cached JSON is parsed only if nothing has been
     * parsed yet. Any other reply is decoded, run through MediaHelper.parsePlaylist, stored in
     * preferences and parsed.
     */
    private void fetchMediaList() {
        new Thread(() -> {
            updateTimestamp = System.currentTimeMillis() / 1000;
            String storedHash;
            Map<String, String> params = new HashMap<>();
            params.put("UnixTime", String.valueOf(updateTimestamp));
            params.put("UpdateTime", String.valueOf(prefs.getLong("LastUpdate", 0L)));
            params.put("ListVersion", prefs.getString("ListVersion", ""));
            String responseData = new HttpClient().sendRequest(mediaServerUrl, params, null, MediaHelper.getUserAgent(this, prefs));
            // Falling back to parseLists only when mediaItems is empty covers the first load,
            // where the cached JSON from onCreate has not been parsed yet.
            if (responseData.equals("") || responseData.equals("error")) {
                runOnUiThread(() -> {
                    Toast.makeText(this, getString(R.string.main_server_error), Toast.LENGTH_LONG).show();
                    if (mediaItems.size() == 0)
                        parseLists();
                });
                return;
            }
            // The hash is taken from the raw reply before decoding, so it matches what the server
            // sends and can be compared directly with the stored "MediaListHash".
            String newHash = ServiceUtils.computeHash(responseData);
            storedHash = prefs.getString("MediaListHash", "");
            // "pass" ya da aynı hash: liste değişmemiş
            if (responseData.equals("pass") || storedHash.equals(newHash)) {
                runOnUiThread(() -> {
                    if (mediaItems.size() == 0)
                        parseLists();
                });
                return;
            }
            // The decoded text is expected to be a JSON object with "CategoryList" and/or
            // "MediaList" string fields holding JSON array text.
            final String decodedData = MediaHelper.parsePlaylist(this, prefs, MediaHelper.decodeString(responseData, this));
            final String finalNewHash = newHash;
            runOnUiThread(() -> {
                try {
                    JSONObject jsonObject = new JSONObject(decodedData);
                    if (jsonObject.has("CategoryList")) {
                        try {
                            categoryJson = jsonObject.getString("CategoryList");
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("CategoryListData", categoryJson);
                            editor.apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (jsonObject.has("MediaList")) {
                        try {
                            mediaJson = jsonObject.getString("MediaList");
                            SharedPreferences.Editor editor = prefs.edit();
                            // LastUpdate, the list version and the hash are stored only together
                            // with a MediaList. A reply carrying only a CategoryList therefore
                            // does not update the hash and is processed again the next time it
                            // arrives.
                            editor.putLong("LastUpdate", updateTimestamp);
                            editor.putString("ListVersion", "1.2");
                            editor.putString("MediaListData", mediaJson);
                            editor.putString("MediaListHash", finalNewHash);
                            editor.apply();
                        } catch (Exception e) {
                            // If storing the media list fails, a memory error toast is shown, but
                            // parseLists below still runs with the new mediaJson already in the
                            // field.
                            Toast.makeText(this, getString(R.string.main_MemoryError), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Whichever of categoryJson and mediaJson the reply did not include keeps its
                    // earlier value, so both lists are always rebuilt from a full pair.
                    parseLists();
                } catch (Exception e) {
                    // Reached when the decoded text is not a JSON object; the cached lists are
                    // parsed only if none have been loaded yet.
                    Toast.makeText(this, getString(R.string.main_update_error), Toast.LENGTH_LONG).show();
                    if (mediaItems.size() == 0)
                        parseLists();
                }
            });
        }).start();
    }

    /**
     * Reached only through the consent flow in requestConsent, so no ad request is made before
     * consent handling ends. Each loader checks its own enabled flag.
     */
    private void initAds() {
        MobileAds.initialize(this, getString(R.string.admob_appid));
        loadBannerAd();
        loadInterstitialAd();
    }

    /**
     * Creates a smart banner inside the adMobView container. The container is shown only after an
     * ad loads, and each load failure schedules another request 60 seconds later through
     * adReloadHandler.
     */
    private void loadBannerAd() {
        if (bannerAdsEnabled) {
            adContainer = findViewById(R.id.adMobView);
            bannerAdView = new AdView(this);
            bannerAdView.setAdSize(AdSize.SMART_BANNER);
            bannerAdView.setAdUnitId(bannerAdUnitId);
            bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    adReloadHandler = new Handler();
                    adReloadHandler.postDelayed(() -> {
                        // The view is set to null by onConfigurationChanged and onDestroy, so a
                        // retry that fires after either one does nothing.
                        if (bannerAdView != null) {
                            AdRequest adRequest = MediaHelper.buildAdRequest(Main.this);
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
            // The banner is attached before its first request, so onAdLoaded only has to make the
            // container visible.
            adContainer.addView(bannerAdView);
            AdRequest adRequest = MediaHelper.buildAdRequest(this);
            bannerAdView.loadAd(adRequest);
        }
    }

    /**
     * Creates the interstitial and starts its first load. The enabled flag is cleared before the
     * request and set again by either onAdLoaded or onAdFailedToLoad, which means it only shows
     * that a request has ended; the showX methods still check isLoaded before showing.
     */
    private void loadInterstitialAd() {
        if (interstitialAdsEnabled) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(interstitialAdUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    if (interstitialAd != null) {
                        // While the next ad loads, the flag stays false, so the showX methods skip
                        // ads until onAdLoaded or onAdFailedToLoad sets it again.
                        interstitialAdsEnabled = false;
                        AdRequest adRequest = MediaHelper.buildAdRequest(Main.this);
                        interstitialAd.loadAd(adRequest);
                        // Reklamdan önce seçilen içeriği aç
                        if (pendingMedia != null) {
                            openMedia(pendingMedia);
                            pendingMedia = null;
                        } else if (pendingHoroscope != null) {
                            openHoroscope(pendingHoroscope);
                            pendingHoroscope = null;
                        } else if (pendingSchedule != null) {
                            openSchedule(pendingSchedule);
                            pendingSchedule = null;
                        } else if (pendingNowPlaying != null) {
                            openNowPlaying(pendingNowPlaying);
                            pendingNowPlaying = null;
                        }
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
            // Cleared here so taps during the first load skip the ad path until the listener
            // reports the outcome.
            interstitialAdsEnabled = false;
            AdRequest adRequest = MediaHelper.buildAdRequest(this);
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Reloads every tab and reapplies the search text; used after favorite changes and when
     * onResume finds needsRefresh set.
     */
    private void refreshTabs() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            BaseTabFragment fragment = pagerAdapter.getItem(i);
            fragment.refreshData();
            fragment.applyFilter(searchQuery); // Arama filtresini uygula
        }
    }

    /**
     * Layout click handler: the clicked view's parent must be a RelativeLayout that contains a
     * MediaNo TextView with the channel number. The number is added when it is absent; otherwise
     * every copy of it is removed, with the index stepped back after each removal so the next
     * element is not skipped. The list is then saved as a JSON array and all tabs are refreshed.
     */
    public void FavoriteButton(View view) {
        String mediaNo;
        int msgId;

        RelativeLayout button = (RelativeLayout) view.getParent();
        TextView textView = button.findViewById(R.id.MediaNo);
        mediaNo = textView.getText().toString();

        if (!favoriteNos.contains(mediaNo)) {
            favoriteNos.add(mediaNo);
            msgId = R.string.main_favorite_Added;
        } else {
            for (int i = 0; i < favoriteNos.size(); i++) {
                if (mediaNo.equals(favoriteNos.get(i))) {
                    favoriteNos.remove(i);
                    i--;
                }
            }
            msgId = R.string.main_favorite_Removed;
        }

        Toast.makeText(this, getString(msgId), Toast.LENGTH_SHORT).show();

        JSONArray jsonArray = new JSONArray(favoriteNos);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Favorites", jsonArray.toString());
        editor.apply();

        // Tüm sekmelerin görünümlerini güncelle
        refreshTabs();
    }

    /**
     * Same favorite toggle and save as FavoriteButton, but the tapped row's FavoriteButton icon is
     * updated in place (white icons for the dark theme, red ones otherwise) and only the tabs
     * other than the current one are rebuilt, so the visible list keeps its state.
     */
    public void FavoriteButton2(View view) {
        ImageView imageView;
        RelativeLayout button = (RelativeLayout) view.getParent();
        imageView = button.findViewById(R.id.FavoriteButton);
        TextView textView = button.findViewById(R.id.MediaNo);
        String mediaNo = textView.getText().toString();
        int msgId;

        // 1. Favori listesini güncelle
        if (!favoriteNos.contains(mediaNo)) {
            favoriteNos.add(mediaNo);
            msgId = R.string.main_favorite_Added;
        } else {
            for (int i = 0; i < favoriteNos.size(); i++) {
                if (mediaNo.equals(favoriteNos.get(i))) {
                    favoriteNos.remove(i);
                    i--;
                }
            }
            msgId = R.string.main_favorite_Removed;
        }

        Toast.makeText(this, getString(msgId), Toast.LENGTH_SHORT).show();

        // 2. Favorileri kaydet
        JSONArray jsonArray = new JSONArray(favoriteNos);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Favorites", jsonArray.toString());
        editor.apply();

        // 3. Mevcut butonun görselini güncelle
        imageView.setImageResource(useDarkTheme
                ? (favoriteNos.contains(mediaNo) ? R.drawable.ic_favorite_white_24dp : R.drawable.ic_favorite_border_white_24dp)
                : (favoriteNos.contains(mediaNo) ? R.drawable.ic_favorite_red_24dp : R.drawable.ic_favorite_border_red_24dp));

        // 4. Diğer sekmeleri yenile
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // Aktif sekme dışındakileri yenile
            if (currentTab != i) {
                BaseTabFragment fragment = pagerAdapter.getItem(i);
                fragment.refreshData();
                fragment.applyFilter(searchQuery); // Filtreyi uygula
            }
        }
    }

    /**
     * Layout click handler that toggles the category number in the parent row's CategoryNo
     * TextView in the hidden list, saves it under "InvisibleCategory", and runs parseLists so the
     * channels of hidden categories disappear from mediaItems at once.
     */
    public void VisibilityButton(View view) {
        RelativeLayout button = (RelativeLayout) view.getParent();
        TextView textView = button.findViewById(R.id.CategoryNo);
        String categoryNo = textView.getText().toString();
        if (!hiddenCategoryNos.contains(categoryNo)) {
            hiddenCategoryNos.add(categoryNo);
        } else {
            for (int i = 0; i < hiddenCategoryNos.size(); i++) {
                if (categoryNo.equals(hiddenCategoryNos.get(i))) {
                    hiddenCategoryNos.remove(i);
                    i--;
                }
            }
        }
        JSONArray jsonArray = new JSONArray(hiddenCategoryNos);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("InvisibleCategory", jsonArray.toString());
        editor.apply();
        parseLists();
    }

    /**
     * Opens a horoscope, possibly after an interstitial. Ads are skipped when the interstitial is
     * not ready, missing, or adsPeriod is zero or less. Otherwise an ad is shown only when the
     * countdown has reached zero and lastInterstitialShownTime has passed. If the ad is not loaded
     * yet, a new load starts and the item opens directly.
     */
    public void showHoroscope(HoroscopeItem item) {
        boolean skipInterstitial = false;
        if (!interstitialAdsEnabled || interstitialAd == null || adsPeriod <= 0) {
            skipInterstitial = true;
        }

        if (!skipInterstitial) {
            boolean noWaitTime = (adsRemaining <= 0);
            if (noWaitTime) {
                long currentTime = System.currentTimeMillis() / 1000;
                noWaitTime = (lastInterstitialShownTime < currentTime);
            }

            if (noWaitTime) {
                if (interstitialAd.isLoaded()) {
                    // Showing an ad sets the time gate, stores the item for onAdClosed and resets
                    // the countdown to adsPeriod.
                    lastInterstitialShownTime = (System.currentTimeMillis() / 1000) + adsTimeout;
                    interstitialAd.show();
                    pendingHoroscope = item;
                    adsRemaining = adsPeriod;
                } else {
                    interstitialAdsEnabled = false;
                    AdRequest adRequest = MediaHelper.buildAdRequest(this);
                    interstitialAd.loadAd(adRequest);
                    openHoroscope(item);
                }
            } else {
                openHoroscope(item);
            }
            // The countdown drops on every tap that reaches the ad path, including the one that
            // just reset it. With adsPeriod 5: the ad tap leaves 4, the next four taps take it to
            // 0, and the fifth tap after the ad shows another one.
            adsRemaining--;
        } else {
            openHoroscope(item);
        }
    }

    /**
     * Same ad gate and countdown as showHoroscope; the channel is kept in pendingMedia or opened
     * through openMedia.
     */
    public void showMedia(ChannelItem item) {
        boolean skipInterstitial = false;
        if (!interstitialAdsEnabled || interstitialAd == null || adsPeriod <= 0) {
            skipInterstitial = true;
        }

        if (!skipInterstitial) {
            boolean noWaitTime = (adsRemaining <= 0);
            if (noWaitTime) {
                long currentTime = System.currentTimeMillis() / 1000;
                noWaitTime = (lastInterstitialShownTime < currentTime);
            }

            if (noWaitTime) {
                if (interstitialAd.isLoaded()) {
                    lastInterstitialShownTime = (System.currentTimeMillis() / 1000) + adsTimeout;
                    interstitialAd.show();
                    pendingMedia = item;
                    adsRemaining = adsPeriod;
                } else {
                    interstitialAdsEnabled = false;
                    AdRequest adRequest = MediaHelper.buildAdRequest(this);
                    interstitialAd.loadAd(adRequest);
                    openMedia(item);
                }
            } else {
                openMedia(item);
            }
            adsRemaining--;
        } else {
            openMedia(item);
        }
    }

    /**
     * Same ad gate and countdown as showHoroscope; the program entry is kept in pendingSchedule or
     * opened through openSchedule.
     */
    public void showSchedule(ProgramItem item) {
        boolean skipInterstitial = false;
        if (!interstitialAdsEnabled || interstitialAd == null || adsPeriod <= 0) {
            skipInterstitial = true;
        }

        if (!skipInterstitial) {
            boolean noWaitTime = (adsRemaining <= 0);
            if (noWaitTime) {
                long currentTime = System.currentTimeMillis() / 1000;
                noWaitTime = (lastInterstitialShownTime < currentTime);
            }

            if (noWaitTime) {
                if (interstitialAd.isLoaded()) {
                    lastInterstitialShownTime = (System.currentTimeMillis() / 1000) + adsTimeout;
                    interstitialAd.show();
                    pendingSchedule = item;
                    adsRemaining = adsPeriod;
                } else {
                    interstitialAdsEnabled = false;
                    AdRequest adRequest = MediaHelper.buildAdRequest(this);
                    interstitialAd.loadAd(adRequest);
                    openSchedule(item);
                }
            } else {
                openSchedule(item);
            }
            adsRemaining--;
        } else {
            openSchedule(item);
        }
    }

    /**
     * Same ad gate and countdown as showHoroscope; the item is kept in pendingNowPlaying or opened
     * through openNowPlaying.
     */
    public void showNowPlaying(ScheduleItem item) {
        boolean skipInterstitial = false;
        if (!interstitialAdsEnabled || interstitialAd == null || adsPeriod <= 0) {
            skipInterstitial = true;
        }

        if (!skipInterstitial) {
            boolean noWaitTime = (adsRemaining <= 0);
            if (noWaitTime) {
                long currentTime = System.currentTimeMillis() / 1000;
                noWaitTime = (lastInterstitialShownTime < currentTime);
            }

            if (noWaitTime) {
                if (interstitialAd.isLoaded()) {
                    lastInterstitialShownTime = (System.currentTimeMillis() / 1000) + adsTimeout;
                    interstitialAd.show();
                    pendingNowPlaying = item;
                    adsRemaining = adsPeriod;
                } else {
                    interstitialAdsEnabled = false;
                    AdRequest adRequest = MediaHelper.buildAdRequest(this);
                    interstitialAd.loadAd(adRequest);
                    openNowPlaying(item);
                }
            } else {
                openNowPlaying(item);
            }
            adsRemaining--;
        } else {
            openNowPlaying(item);
        }
    }

    /**
     * Back steps in order: close the drawer, then return to the first tab from any other tab, then
     * exit only on a second press within two seconds.
     */
    @Override
    public void onBackPressed() {
        // Çekmece açıksa önce onu kapat
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (currentTab > 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) {
                tab.select();
            }
        } else if (exitRequested) {
            finish();
        } else {
            exitRequested = true;
            Toast.makeText(this, R.string.main_exit_Message, Toast.LENGTH_SHORT).show();
            // Clears the exit flag after 2000 ms, so a slower second press shows the toast again
            // instead of exiting.
            new Handler().postDelayed(() -> exitRequested = false, 2000);
        }
    }

    /**
     * Tears down the banner and the interstitial and builds them again, so new ads are requested
     * under the new configuration. Pending banner retries are cancelled first so they cannot act
     * on the destroyed view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adReloadHandler != null) {
            adReloadHandler.removeCallbacksAndMessages(null);
            adReloadHandler = null;
        }
        if (bannerAdView != null) {
            adContainer.setVisibility(View.GONE);
            adContainer.removeView(bannerAdView);
            bannerAdView.setAdListener(null);
            bannerAdView.destroy();
            bannerAdView = null;
        }
        // adContainer is set only by an earlier loadBannerAd call, so no banner is built here
        // before consent has allowed ads.
        if (bannerAdsEnabled && adContainer != null) {
            loadBannerAd();
        }
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
            // The flag is set so that loadInterstitialAd passes its check; it clears the flag
            // again until the new request ends.
            interstitialAdsEnabled = true;
            loadInterstitialAd();
        }
    }

    /**
     * Setup runs in this order: theme before setContentView, toolbar and drawer, ad settings and
     * consent, image loader, cached lists, tabs and pager, then background downloads and the
     * socket.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All settings, caches, favorites and hidden categories live in the private "DB"
        // preferences file.
        prefs = getSharedPreferences("DB", MODE_PRIVATE);
        isLiteVersion = prefs.getBoolean("isLiteVersion", false);

        useDarkTheme = prefs.getBoolean("UseDarkTheme", false);
        if (useDarkTheme) {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_main);
        MediaHelper.showRatingDialog(this, prefs);

        searchHandler = new Handler();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        // syncState is posted so it runs after the drawer has been laid out.
        drawerLayout.post(drawerToggle::syncState);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setVerticalScrollBarEnabled(true);
        // Every branch, and any unhandled id, returns true so the item counts as handled.
        navigationView.setNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.nav_Reminder:
                    startActivity(new Intent(this, Reminder.class));
                    return true;
                case R.id.nav_Settings:
                    startActivity(new Intent(this, Settings.class));
                    return true;
                case R.id.nav_Radio:
                    // The radio item is hidden a few lines below, so this toast shows only if it
                    // is made visible again.
                    Toast.makeText(this, "nav_Radio - Bakımda", Toast.LENGTH_SHORT).show();
                    return true;
                case R.id.nav_SleepMode:
                    SleepModeDialog.show(this, useDarkTheme);
                    return true;
                case R.id.nav_Facebook:
                    // Opens a fixed web page in whatever app handles the link.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page")));
                    return true;
                case R.id.nav_Contact:
                    startActivity(new Intent(this, Contact.class));
                    return true;
                case R.id.nav_DMCA:
                    startActivity(new Intent(this, DMCA.class));
                    return true;
                case R.id.nav_RateMe:
                    // Tries the store app scheme first; if no app handles it, startActivity throws
                    // and the same page is opened over the web instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                    return true;
            }
            return true;
        });
        navigationView.getMenu().findItem(R.id.nav_Radio).setVisible(false);
        // The lite version also hides the reminder, settings and social page entries.
        if (isLiteVersion) {
            navigationView.getMenu().findItem(R.id.nav_Reminder).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_Settings).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_Facebook).setVisible(false);
        }

        // When set, the screen follows the sensor between the two landscape orientations only.
        if (prefs.getBoolean("APP_SENSOR_LANDSCAPE", false))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Defaults: an ad every 5 taps and no minimum time gap between interstitials.
        adsPeriod = prefs.getInt("AdsPeriod", 5);
        adsTimeout = prefs.getInt("AdsTimeout", 0);

        bannerAdUnitId = prefs.getString("AdMobBannerAdUnitId", getString(R.string.admob_bannerunitid));
        bannerAdsEnabled = prefs.getBoolean("AdMobBannerAds", false);
        interstitialAdUnitId = prefs.getString("AdMobInterstitialAdUnitId", getString(R.string.admob_interstitialunitid));
        interstitialAdsEnabled = prefs.getBoolean("AdMobInterstitialAds", false);

        // Ads are initialized only through requestConsent, so with both ad types off no ad SDK
        // setup happens.
        if (bannerAdsEnabled || interstitialAdsEnabled) {
            requestConsent();
        }

        // Global image loader setup: a low thread priority, one in-memory size per image, disk
        // cache files named by MD5, a disk cache limit given in bytes, and last-in-first-out
        // loading so the most recently requested images load first.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
        builder.threadPriority(1);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        builder.diskCacheSize(52428800);
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);

        // "[]" defaults let parseLists build empty lists on the first run before anything has been
        // downloaded.
        categoryJson = prefs.getString("CategoryListData", "[]");
        mediaJson = prefs.getString("MediaListData", "[]");
        mediaServerUrl = prefs.getString("MediaServerUrl", "");

        // The static lists may still hold data from an earlier instance; they are cleared so only
        // freshly parsed data is shown.
        categoryItems.clear();
        mediaItems.clear();

        JSONArray jsonArray;
        // Malformed saved JSON is only logged, leaving the list empty or partly filled.
        String invisibleCategories = prefs.getString("InvisibleCategory", "[]");
        try {
            hiddenCategoryNos.clear();
            jsonArray = new JSONArray(invisibleCategories);
            for (int i = 0; i < jsonArray.length(); i++)
                hiddenCategoryNos.add(jsonArray.get(i).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String favorites = prefs.getString("Favorites", "[]");
        try {
            favoriteNos.clear();
            jsonArray = new JSONArray(favorites);
            for (int i = 0; i < jsonArray.length(); i++)
                favoriteNos.add(jsonArray.get(i).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        tabLayout = findViewById(R.id.tab_layout);

        // The full version has six tabs, with channels, categories and favorites at indexes 0 to
        // 2; the lite version has only the last three. The adapter receives the count and the lite
        // flag so its pages match this order.
        if (!isLiteVersion) {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.maintab_media)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.maintab_category)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.maintab_favorite)));
        }
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.maintab_horoscope)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.maintab_now)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.maintab_schedule)));

        if (isLiteVersion) {
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        } else {
            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), isLiteVersion);
        ViewPager viewPager = findViewById(R.id.pager);
        // A limit of 10 keeps every tab's page alive when the user switches tabs, so refreshes and
        // filters reach all of them.
        viewPager.setOffscreenPageLimit(10);
        // The pager drives tab selection and the tab listener below drives the pager, keeping the
        // two in step both ways.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentTab = tab.getPosition();
                viewPager.setCurrentItem(currentTab);
                // Tabs above index 2 are not list tabs, so an open search view is collapsed there.
                if (currentTab > 2 && searchMenuItem != null)
                    searchMenuItem.collapseActionView();
            }
        });

        // Downloads the schedule on a new thread, using the cached copy when the request fails,
        // and stores a fresh copy with the HTML apostrophe entity turned into a plain apostrophe.
        // The pager adapter is attached only after this, so the tab fragments start with
        // scheduleData already set.
        new Thread(() -> {
            String responseData = new HttpClient().sendRequest("http://service.example/schedule/api.php", null, null, null);
            if (responseData.equals("") || responseData.equals("error")) {
                scheduleData = prefs.getString("ScheduleData", "");
            } else {
                scheduleData = responseData.replace("&#39;", "'");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ScheduleData", scheduleData);
                editor.apply();
            }
            runOnUiThread(() -> {
                // Skips attaching the adapter if the activity was closed while the request ran.
                if (!isFinishing()) {
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setCurrentItem(currentTab);
                }
            });
        }).start();

        // The lite version never downloads the media list, so its channel and category lists stay
        // empty.
        if (!isLiteVersion)
            fetchMediaList();

        // The socket is forced to be a new connection, reconnects on its own and uses a secure
        // connection on port 8080 of the app host. If creating it throws, the catch below also
        // skips the analytics and push setup that follow.
        try {
            IO.Options opt = new IO.Options();
            opt.forceNew = true;
            opt.reconnection = true;
            opt.secure = true;

            socket = IO.socket("https://" + getString(R.string.app_host) + ":8080", opt);

            // On each connect, including reconnects, the device registers with its stored number
            // and hash, token, user id, device and OS details, locale, current time in seconds,
            // time zone, app label and package, and a fixed version code and name. Null build
            // fields are sent as empty strings.
            socket.on("connect", args -> {
                Log.i("export", "EVENT_CONNECT");
                try {
                    String deviceManufacturer = Build.MANUFACTURER;
                    String deviceModel = Build.MODEL;
                    String osVersion = Build.VERSION.RELEASE;
                    PackageManager packageManager;
                    String appName = "";

                    deviceManufacturer = deviceManufacturer == null ? "" : deviceManufacturer;
                    deviceModel = deviceModel == null ? "" : deviceModel;
                    osVersion = osVersion == null ? "" : osVersion;

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("DeviceNo", prefs.getLong("DeviceNo", 0));
                    jsonObject.put("DeviceHash", prefs.getString("DeviceHash", ""));
                    jsonObject.put("Token", ServiceUtils.getToken(this));
                    jsonObject.put("UserID", ServiceUtils.getUserId(this));
                    jsonObject.put("DeviceManufacturer", deviceManufacturer);
                    jsonObject.put("DeviceModel", deviceModel);
                    jsonObject.put("OsLanguage", Locale.getDefault().toString());
                    jsonObject.put("OsVersion", osVersion);
                    jsonObject.put("Time", System.currentTimeMillis() / 1000);
                    jsonObject.put("TimeZone", ServiceUtils.getTimeZone());
                    try {
                        packageManager = getPackageManager();
                        // If the package lookup fails, AppName is sent as an empty string.
                        appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(getPackageName(), 0)).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    jsonObject.put("AppName", appName);
                    jsonObject.put("PackageName", getPackageName());
                    jsonObject.put("VersionCode", 4);
                    jsonObject.put("VersionName", "1.2");

                    socket.emit("deviceRegister", jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            socket.on("disconnect", args -> {
                Log.i("export", "EVENT_DISCONNECT");
            });

            // Answers the server's location query with the result of MediaHelper.getGeoInfo.
            socket.on("getIP2Location", args -> {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("result", MediaHelper.getGeoInfo(this, prefs));
                    socket.emit("responseIP2Location", jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // Only the "contentReport" key of the settings payload is read and stored; other keys
            // are ignored.
            socket.on("setSettings", args -> {
                try {
                    JSONObject jsonObject = new JSONObject(args[0].toString());
                    if (jsonObject.has("contentReport")) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("contentReport", jsonObject.getBoolean("contentReport"));
                        editor.apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // Shows a notification described by the payload, optionally depending on whether
            // another package is installed. With an empty "package" it always shows. Otherwise it
            // shows only when "packageExists" matches the real state; for example, packageExists
            // false with that package installed means it is skipped. A missing key throws and the
            // whole event is dropped.
            socket.on("showNotification", args -> {
                try {
                    JSONObject params = new JSONObject(args[0].toString());
                    String pkg = params.getString("package");
                    boolean packageOk = true;
                    // Bildirim, belirtilen paketin yüklü olup olmamasına göre gösterilir
                    if (!pkg.equals("")) {
                        PackageManager packageManager = getPackageManager();
                        boolean installed = false;
                        try {
                            packageManager.getPackageInfo(pkg, PackageManager.GET_META_DATA);
                            installed = true;
                        } catch (Exception ignored) {
                        }
                        if (params.getBoolean("packageExists") == installed) {
                            packageOk = true;
                        } else {
                            packageOk = false;
                        }
                    }
                    if (packageOk) {
                        MediaHelper.showNotificationWithImage(getBaseContext(),
                                params.getString("setNotificationID"),
                                params.getString("setTicker"),
                                params.getString("setContentIcon"),
                                params.getString("setContentTitle"),
                                params.getString("setContentText"),
                                params.getBoolean("NoClearEnabled"),
                                params.getBoolean("SoundEnabled"),
                                params.getBoolean("VibrationEnabled"),
                                params.getBoolean("openedReport"),
                                params.getBoolean("receivedReport"),
                                params.getString("setUri"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // Starts SleepMode as a new task and clears the existing task, so this activity's back
            // stack is removed.
            socket.on("shutdown", args -> {
                Intent intent = new Intent(this, SleepMode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            });
            socket.connect();

            FirebaseAnalytics.getInstance(this);
            // Push notifications that arrive while the app is open are shown as system
            // notifications, and the device unsubscribes when notifications are disabled.
            OneSignal.Builder oneSignalBuilder = OneSignal.startInit(this);
            oneSignalBuilder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
            oneSignalBuilder.unsubscribeWhenNotificationsAreDisabled(true);
            oneSignalBuilder.init();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the search menu, which is hidden in the lite version. Typing updates searchQuery and
     * schedules a filter of every tab.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.main_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_Search);
        if (isLiteVersion)
            searchMenuItem.setVisible(false);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        // Focusing the search resets the title and, from any tab above index 2, jumps to the first
        // tab so the search acts on a list tab.
        searchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> {
            setTitle(getString(R.string.app_name));
            if (hasFocus && currentTab > 2) {
                TabLayout.Tab tab = tabLayout.getTabAt(0);
                if (tab != null) {
                    tab.select();
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke cancels the previous filter and schedules a new one 250 ms later;
                // typing "abc" quickly therefore filters once, with "abc". The runnable reads
                // searchQuery when it runs, not the text captured at that keystroke.
                searchQuery = s;
                if (searchRunnable != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }

                // Yazma bitince filtrele (250 ms gecikme)
                searchRunnable = () -> {
                    searchHandler.post(() -> {
                        for (int i = 0; i < pagerAdapter.getCount(); i++) {
                            BaseTabFragment fragment = pagerAdapter.getItem(i);
                            fragment.applyFilter(searchQuery);
                        }
                    });
                };
                searchHandler.postDelayed(searchRunnable, 250);
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });

        return true;
    }

    /**
     * Disconnects the shared socket and clears the static field, cancels banner retries, destroys
     * the banner view and drops the interstitial reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
        if (adReloadHandler != null) {
            adReloadHandler.removeCallbacksAndMessages(null);
            adReloadHandler = null;
        }
        if (bannerAdView != null) {
            bannerAdView.setAdListener(null);
            bannerAdView.destroy();
            bannerAdView = null;
        }
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through the same steps as the back key.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // needsRefresh is cleared before the refresh, so the tabs are rebuilt once for each time
        // the flag is set.
        super.onResume();
        if (needsRefresh) {
            needsRefresh = false;
            refreshTabs();
        }
    }
}
