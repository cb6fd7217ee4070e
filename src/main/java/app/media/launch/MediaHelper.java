/*
 * Collects static helpers shared across the app. They build ad requests that follow the stored
 * consent choice, and they turn a stream URL plus optional JSON header text into an ExoPlayer
 * media source and prepare a player with it. They also normalize M3U, XML-item and two JSON
 * channel layouts into one JSON object with a MediaList array. Other helpers post notifications,
 * optionally with a downloaded large icon, and report them to a server on a background thread;
 * show the rating and ad-consent dialogs; start services by API level; and fetch geolocation text.
 * The only state involved is the SharedPreferences and Context passed in, plus the ImageLoader
 * singleton that the image notification path initializes.
 */
package app.media.launch;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NotificationCompat;

import app.media.launch.adapter.AdProviderAdapter;
import app.media.launch.adapter.AdProviderItem;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.garvimex.canlitv.R;
import com.garvimex.canlitv.activity.Splash;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no fields, so methods depend only on their arguments
 * and on preferences or resources reached through them.
 */
public class MediaHelper {
    /**
     * Both branches set max_ad_content_rating to G. Only a stored NON_PERSONALIZED status adds
     * npa=1, which asks AdMob for non-personalized ads. Any other status, including UNKNOWN, gets
     * a request without that flag.
     */
    public static AdRequest buildAdRequest(Context context) {
        Bundle bundle;
        AdRequest.Builder builder;
        if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            bundle = new Bundle();
            bundle.putString("max_ad_content_rating", "G");
            bundle.putString("npa", "1");
            builder = new AdRequest.Builder();
        } else {
            bundle = new Bundle();
            bundle.putString("max_ad_content_rating", "G");
            builder = new AdRequest.Builder();
        }
        // The bundle is attached as AdMob network extras, so these keys reach only the AdMob
        // adapter and not other mediation networks.
        builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        return builder.build();
    }
    private static MediaSource createMediaSource(Context context, String url, String type, String headers, String userAgent) {
        DefaultDataSourceFactory dataSourceFactory;
        // A null or empty agent falls back to ExoPlayer's agent string built from the app name, so
        // callers may pass an empty string.
        if (userAgent == null || userAgent.equals("")) {
            userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));
        }

        // The "http" prefix test matches both http and https URLs.
        if (url.startsWith("http")) {
            HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);
            if (headers != null && !headers.equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(headers);
                    // names() is null for an empty object, and length() is then zero, so the loop
                    // body never runs.
                    JSONArray array = jsonObject.names();
                    for (int i = 0; i < jsonObject.length(); i++) {
                        // Range and User-Agent are not taken from the stored headers
                        if (array != null && !array.getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !array.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                            // Default request properties go with every request this factory makes,
                            // so they reach playlists, manifests and segments alike.
                            httpDataSourceFactory.getDefaultRequestProperties().set(array.getString(i), jsonObject.get(array.getString(i)).toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // contains() lets URLs with query strings still match, and a type of "m3u8" forces HLS
            // for URLs that have no extension.
            if (url.contains(".m3u8") || (type != null && type.equals("m3u8"))) {
                return new HlsMediaSource.Factory(httpDataSourceFactory).createMediaSource(Uri.parse(url));
            } else if (url.contains(".mpd") || (type != null && type.equals("mpd"))) {
                // The same HTTP factory serves both the manifest and the chunks, so the custom
                // headers and agent apply to each request.
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(httpDataSourceFactory), httpDataSourceFactory).createMediaSource(Uri.parse(url));
            } else {
                // Any other http URL goes to the progressive extractor, which detects the
                // container from the stream itself.
                return new ExtractorMediaSource.Factory(httpDataSourceFactory).createMediaSource(Uri.parse(url));
            }

        } else if (url.startsWith("rtmp")) {
            // The RTMP path ignores both the headers and the user agent.
            RtmpDataSourceFactory rtmpFactory = new RtmpDataSourceFactory();
            return new ExtractorMediaSource.Factory(rtmpFactory).createMediaSource(Uri.parse(url));

        } else {
            // Reached for any scheme other than http or rtmp; only the extension picks HLS or DASH
            // here, because the type hint is not consulted.
            dataSourceFactory = new DefaultDataSourceFactory(context, userAgent);
            if (url.contains(".m3u8")) {
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
            } else if (url.contains(".mpd")) {
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory).createMediaSource(Uri.parse(url));
            } else {
                return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
            }
        }
    }
    // Converts an M3U, XML or JSON playlist into the MediaList format; returns an empty list when memory runs out
    public static String parsePlaylist(Context context, SharedPreferences preferences, String playlist) {
        // Trimming first lets leading whitespace pass the prefix checks below; a null playlist
        // fails at this call.
        playlist = playlist.trim();
        try {
            // Each #EXTINF line fills the pending fields, and the next non-comment line emits one
            // entry with them. Other # lines, such as #EXTVLCOPT, are skipped.
            if (playlist.startsWith("#EXTM3U")) {
                String[] lines = playlist.split("\n");
                JSONArray mediaArray = new JSONArray();
                // These pending values are carried from one line to the next and last until an
                // entry is emitted.
                String mediaNo = "";
                String mediaName = "";
                String mediaLogo = "";
                String categoryNo = "";
                String categoryName = "";
                // group-title and tvg-logo are searched only in the attribute part (group 1), so a
                // channel title that contains these words is not mistaken for an attribute.
                Pattern groupPattern = Pattern.compile("group-title=\"(.*?)\"");
                // The title follows the first comma outside a quoted attribute value
                Pattern extinfPattern = Pattern.compile("#EXTINF:((?:[^,\"]|\"[^\"]*\"|\")*),(.*?)$");
                Pattern mediaLogoPattern = Pattern.compile("tvg-logo=\"(.*?)\"");
                for (String originalLine : lines) {
                    originalLine = originalLine.trim();
                    if (!originalLine.equals("")) {
                        Matcher extinfMatcher = extinfPattern.matcher(originalLine);
                        if (extinfMatcher.find()) {
                            Matcher groupMatcher = groupPattern.matcher(extinfMatcher.group(1));
                            Matcher mediaLogoMatcher = mediaLogoPattern.matcher(extinfMatcher.group(1));
                            if (groupMatcher.find()) {
                                categoryName = groupMatcher.group(1);
                                // An empty group-title leaves categoryNo unchanged, which is empty
                                // after each emitted entry.
                                if (categoryName != null && !categoryName.equals("")) {
                                    categoryNo = ServiceUtils.createId(categoryName);
                                }
                            } else {
                                categoryNo = "";
                                categoryName = "";
                            }
                            if (mediaLogoMatcher.find()) {
                                mediaLogo = mediaLogoMatcher.group(1);
                            } else {
                                mediaLogo = "";
                            }
                            mediaName = extinfMatcher.group(2);
                            mediaNo = ServiceUtils.createId(mediaName);
                        } else if (!originalLine.startsWith("#")) {
                            // A non-comment line is the stream URL of the preceding #EXTINF entry
                            try {
                                // A URL line with no #EXTINF before it still yields an entry, with
                                // empty name, number, category and logo. Description copies the
                                // category name because M3U has no separate description.
                                JSONObject mediaInfo = new JSONObject();
                                mediaInfo.put("MediaNo", mediaNo);
                                mediaInfo.put("MediaName", mediaName);
                                mediaInfo.put("CategoryNo", categoryNo);
                                mediaInfo.put("CategoryName", categoryName);
                                mediaInfo.put("Description", categoryName);
                                mediaInfo.put("MediaLogo", mediaLogo);
                                mediaInfo.put("MediaUrl", originalLine);
                                mediaInfo.put("MediaType", "");
                                mediaInfo.put("PlayerType", "defaultplayer");
                                mediaInfo.put("PlayerControl", "true");
                                mediaInfo.put("OpenType", "direct");
                                mediaInfo.put("PatternText", "");
                                mediaInfo.put("StaticText", "");
                                mediaInfo.put("LinkIndex", "");
                                mediaInfo.put("Headers", "");
                                // M3U carries no per-entry agent, so every entry gets the stored
                                // or device default agent.
                                mediaInfo.put("UserAgent", MediaHelper.getUserAgent(context, preferences));
                                mediaInfo.put("LastUpdate", "");
                                mediaArray.put(mediaInfo);
                                // Clearing here ties each #EXTINF to one URL only. A second URL
                                // under the same #EXTINF gets empty name and category fields.
                                mediaName = "";
                                mediaNo = "";
                                categoryNo = "";
                                categoryName = "";
                                mediaLogo = "";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("MediaList", mediaArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The result has the form {"MediaList":[...]}, with no CategoryList in this
                // branch.
                return json.toString();
            } else if (playlist.startsWith("<?xml")) {
                JSONArray mediaArray = new JSONArray();
                String mediaNo = "";
                String mediaName = "";
                String mediaLogo = "";
                String mediaUrl = "";
                Pattern pattern = Pattern.compile("<item>(.*?)</item>", Pattern.DOTALL);
                Matcher matcher = pattern.matcher(playlist);
                while (matcher.find()) {
                    String itemText = matcher.group(1);
                    Pattern titlePattern = Pattern.compile("<title>(.*?)</title>");
                    Matcher titleMatcher = titlePattern.matcher(itemText);
                    if (titleMatcher.find()) {
                        mediaName = titleMatcher.group(1);
                        mediaNo = ServiceUtils.createId(mediaName);
                    }
                    Pattern logoPattern = Pattern.compile("<thumbnail>(.*?)</thumbnail>");
                    Matcher logoMatcher = logoPattern.matcher(itemText);
                    if (logoMatcher.find()) {
                        mediaLogo = logoMatcher.group(1);
                    }
                    Pattern linkPattern = Pattern.compile("<link>(.*?)</link>");
                    Matcher linkMatcher = linkPattern.matcher(itemText);
                    if (linkMatcher.find()) {
                        Pattern urlPattern = Pattern.compile("url=(.*?)$");
                        Matcher urlMatcher = urlPattern.matcher(linkMatcher.group(1));
                        if (urlMatcher.find()) {
                            mediaUrl = urlMatcher.group(1);
                        }
                    }
                    if (mediaName != null && !mediaName.equals("")) {
                        if (mediaUrl != null && !mediaUrl.equals("")) {
                            try {
                                JSONObject mediaInfo = new JSONObject();
                                mediaInfo.put("MediaNo", mediaNo);
                                mediaInfo.put("MediaName", mediaName);
                                mediaInfo.put("CategoryNo", "");
                                mediaInfo.put("CategoryName", "");
                                mediaInfo.put("Description", "");
                                mediaInfo.put("MediaLogo", mediaLogo);
                                mediaInfo.put("MediaUrl", mediaUrl);
                                mediaInfo.put("MediaType", "");
                                mediaInfo.put("PlayerType", "defaultplayer");
                                mediaInfo.put("PlayerControl", "true");
                                mediaInfo.put("OpenType", "direct");
                                mediaInfo.put("PatternText", "");
                                mediaInfo.put("StaticText", "");
                                mediaInfo.put("LinkIndex", "");
                                mediaInfo.put("Headers", "");
                                mediaInfo.put("UserAgent", MediaHelper.getUserAgent(context, preferences));
                                mediaInfo.put("LastUpdate", "");
                                mediaArray.put(mediaInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                    }
                    // Resetting after each item stops a title or logo from one item carrying into
                    // the next.
                    mediaName = "";
                    mediaUrl = "";
                    mediaNo = "";
                    mediaLogo = "";
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("MediaList", mediaArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return json.toString();
            } else {
                // Any other text is tried as JSON. Two known layouts are converted, and anything
                // else is returned unchanged, as is text that fails to parse.
                try {
                    JSONObject src = new JSONObject(playlist);
                    // getString also returns an array value as its JSON text, so the channel list
                    // parses whether it is stored as an array or as a string holding one.
                    if (src.has("Kanallar")) {
                        JSONArray sourceChannelArray = new JSONArray(src.getString("Kanallar"));
                        JSONArray targetChannelArray = new JSONArray();
                        int i = 0;
                        // Walks indices 0 to length−1. A missing key in any channel throws
                        // JSONException, and the whole input is then returned unchanged rather
                        // than partly converted.
                        do {
                            int size = sourceChannelArray.length();
                            if (i >= size) break;
                            JSONObject jsonObject = sourceChannelArray.getJSONObject(i);
                            JSONObject channelObject = new JSONObject();
                            // Source keys map one to one onto the MediaList field names, and
                            // MediaType is always left empty.
                            channelObject.put("MediaNo", jsonObject.getString("KanalNo"));
                            channelObject.put("MediaName", jsonObject.getString("KanalAdi"));
                            channelObject.put("CategoryNo", jsonObject.getString("KategoriNo"));
                            channelObject.put("CategoryName", jsonObject.getString("KategoriAdi"));
                            channelObject.put("Description", jsonObject.getString("Aciklama"));
                            channelObject.put("MediaLogo", jsonObject.getString("KanalLogo"));
                            channelObject.put("MediaUrl", jsonObject.getString("ServerUrl"));
                            channelObject.put("MediaType", "");
                            channelObject.put("PlayerType", jsonObject.getString("PlayerType"));
                            channelObject.put("PlayerControl", jsonObject.getString("PlayerControl"));
                            channelObject.put("OpenType", jsonObject.getString("OpenType"));
                            channelObject.put("PatternText", jsonObject.getString("PatternText"));
                            channelObject.put("StaticText", jsonObject.getString("StaticText"));
                            channelObject.put("LinkIndex", jsonObject.getString("LinkIndex"));
                            channelObject.put("Headers", jsonObject.getString("Headers"));
                            channelObject.put("UserAgent", jsonObject.getString("UserAgent"));
                            channelObject.put("LastUpdate", jsonObject.getString("SonGuncellemeTarihi"));
                            targetChannelArray.put(channelObject);
                            ++i;
                        } while (true);
                        JSONObject json = new JSONObject();
                        try {
                            json.put("MediaList", targetChannelArray);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return json.toString();
                    } else if (src.has("X") && src.has("Y")) {
                        // Compact format: X holds the categories, Y the channels, with single-letter keys
                        JSONArray sourceCategoryArray = new JSONArray(src.getString("X"));
                        JSONArray targetCategoryArray = new JSONArray();
                        int i = 0;
                        do {
                            // Category keys A to E become CategoryNo, CategoryName, Description,
                            // CategoryLogo and Sequence, all as strings.
                            int size = sourceCategoryArray.length();
                            if (i >= size) break;
                            JSONObject jsonObject = sourceCategoryArray.getJSONObject(i);
                            JSONObject categoryObject = new JSONObject();
                            categoryObject.put("CategoryNo", jsonObject.getString("A"));
                            categoryObject.put("CategoryName", jsonObject.getString("B"));
                            categoryObject.put("Description", jsonObject.getString("C"));
                            categoryObject.put("CategoryLogo", jsonObject.getString("D"));
                            categoryObject.put("Sequence", jsonObject.getString("E"));
                            targetCategoryArray.put(categoryObject);
                            ++i;
                        } while (true);
                        JSONArray sourceChannelArray = new JSONArray(src.getString("Y"));
                        JSONArray targetChannelArray = new JSONArray();
                        i = 0;
                        do {
                            int size = sourceChannelArray.length();
                            if (i >= size) break;
                            JSONObject jsonObject = sourceChannelArray.getJSONObject(i);
                            JSONObject channelObject = new JSONObject();
                            // Channel letters don't follow the output order: Headers comes from R
                            // and UserAgent from N, while the rest run from A to O.
                            channelObject.put("MediaNo", jsonObject.getString("A"));
                            channelObject.put("MediaName", jsonObject.getString("B"));
                            channelObject.put("CategoryNo", jsonObject.getString("C"));
                            channelObject.put("CategoryName", jsonObject.getString("D"));
                            channelObject.put("Description", jsonObject.getString("E"));
                            channelObject.put("MediaLogo", jsonObject.getString("F"));
                            channelObject.put("MediaUrl", jsonObject.getString("G"));
                            channelObject.put("MediaType", "");
                            channelObject.put("PlayerType", jsonObject.getString("H"));
                            channelObject.put("PlayerControl", jsonObject.getString("I"));
                            channelObject.put("OpenType", jsonObject.getString("J"));
                            channelObject.put("PatternText", jsonObject.getString("K"));
                            channelObject.put("StaticText", jsonObject.getString("L"));
                            channelObject.put("LinkIndex", jsonObject.getString("M"));
                            channelObject.put("Headers", jsonObject.getString("R"));
                            channelObject.put("UserAgent", jsonObject.getString("N"));
                            channelObject.put("LastUpdate", jsonObject.getString("O"));
                            targetChannelArray.put(channelObject);
                            ++i;
                        } while (true);
                        JSONObject json = new JSONObject();
                        try {
                            // Only this layout yields a CategoryList alongside the MediaList.
                            json.put("CategoryList", targetCategoryArray);
                            json.put("MediaList", targetChannelArray);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return json.toString();
                    } else {
                        // JSON that has neither known key is returned as given.
                        return playlist;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return playlist;
                }
            }
        } catch (OutOfMemoryError error) {
            // Running out of memory anywhere in the conversion, such as splitting a huge playlist,
            // yields {"MediaList":[]} instead of crashing.
            JSONObject json = new JSONObject();
            try {
                json.put("MediaList", new JSONArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json.toString();
        }
    }
    // Base64-decodes, XORs with the log key and Base64-decodes again
    public static String decodeString(String string, Context context) {
        // Null input or a null context gives null.
        if (string == null || context == null) {
            return null;
        } else {
            // Flag 0 is Base64.DEFAULT. Invalid Base64 at either decode step throws
            // IllegalArgumentException, which this method does not catch.
            byte[] baBase64 = Base64.decode(string, 0);
            byte[] baXor = MediaHelper.xorBytes(baBase64, context.getString(R.string.log_key).getBytes());
            // The final bytes are read with the platform default charset.
            return new String(Base64.decode(baXor, 0), Charset.defaultCharset());
        }
    }
    /**
     * Applies a repeating key. For a 5-byte buffer and a 2-byte key, the key indices used are
     * 0,1,0,1,0. The output has the same length as buf, and applying the same key again restores
     * the input. An empty key with a non-empty buffer throws ArithmeticException from the modulo.
     */
    private static byte[] xorBytes(byte[] buf, byte[] key) {
        byte[] ba = new byte[buf.length];
        for (int i = 0; i < buf.length; i++) {
            ba[i] = (byte) (buf[i] ^ key[i % key.length]);
        }
        return ba;
    }
    /**
     * A non-empty DefaultUserAgent preference wins. Otherwise the isTablet boolean resource picks
     * the tablet or phone agent string.
     */
    public static String getUserAgent(Context context, SharedPreferences preferences) {
        String userAgent = preferences.getString("DefaultUserAgent", "");
        if (userAgent.equals("")) {
            return context.getString(context.getResources().getBoolean(R.bool.isTablet) ? R.string.settings_AndroidTabletUserAgent : R.string.settings_AndroidPhoneUserAgent);
        } else {
            return userAgent;
        }
    }
    /**
     * If url is exactly "startApp", a tap opens Splash in a new task. Any other value is parsed as
     * a URI for ACTION_VIEW, and a null url throws here.
     */
    private static void showNotification(Context context, String id, String logText, Bitmap image, String text, String title, boolean noClear, boolean playSound, boolean vibrate, boolean reportReceived, boolean reportOpened, String url) {
        // Android reads this as wait 500 ms, vibrate 500, wait 500, vibrate 500.
        long[] vibratePattern = {500, 500, 500, 500};
        Intent notificationIntent;
        if (url.equals("startApp")) {
            notificationIntent = new Intent(context, Splash.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            notificationIntent = new Intent("android.intent.action.VIEW");
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.setData(Uri.parse(url));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means notifications whose intents match in
        // action, data and component share one PendingIntent, refreshed with the latest intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // The parameter named text is used as the heading and title as the body, in both the
        // collapsed and expanded layouts.
        bigTextStyle.bigText(title);
        bigTextStyle.setBigContentTitle(text);
        // The channel id must match the one registered below on Android O and later, or the
        // notification is not shown there.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "MessagingService");
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setTicker(logText);
        notificationBuilder.setContentTitle(text);
        notificationBuilder.setContentText(title);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setShowWhen(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        // Public visibility shows the full content on the lock screen; the setting exists from API
        // 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        if (image != null) {
            notificationBuilder.setLargeIcon(image);
        }
        if (vibrate) {
            notificationBuilder.setVibrate(vibratePattern);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists keeps its importance and the user's
                // settings, so calling this on every notification is harmless.
                NotificationChannel notificationChannel = new NotificationChannel("MessagingService", "Messaging Service", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Notification notification = notificationBuilder.build();
            // These flags are changed on the built Notification. On Android O and later the
            // channel's settings, rather than defaults, decide sound.
            if (noClear) {
                notification.flags |= Notification.FLAG_NO_CLEAR;
            }
            if (playSound) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            // Seconds since a fixed offset serve as a unique notification id
            notificationManager.notify((int) ((System.currentTimeMillis() / 1000L) - 1500000000), notification);

            // A report is sent only for a non-empty id with at least one report flag set, and
            // either flag sends the same report with Action set to received.
            if (id != null && !id.equals("") && (reportReceived || reportOpened)) {
                // Network access runs off the main thread, where Android would throw
                // NetworkOnMainThreadException.
                Thread feedbackThread = new Thread(() -> {
                    try {
                        HashMap<String, String> values = new HashMap<>();
                        values.put("Action", "received");
                        values.put("NotificationID", id);
                        values.put("Locale", Locale.getDefault().toString());
                        // Sent as whole seconds since the Unix epoch.
                        values.put("Time", String.valueOf(System.currentTimeMillis() / 1000));
                        values.put("TimeZone", ServiceUtils.getTimeZone());
                        values.put("Token", ServiceUtils.getToken(context));
                        values.put("UserID", ServiceUtils.getUserId(context));
                        // The endpoint is built from the app_host string resource and the package
                        // name.
                        String query = "https://apps." + context.getString(R.string.app_host) + "/" + context.getPackageName() + "/1.2/notificationFeedback.php";
                        HttpClient httpClient = new HttpClient();
                        String response = httpClient.sendRequest(query, values, null, null);
                        // Retry once when the HTTPS request fails
                        if (response.equals("error")) {
                            httpClient = new HttpClient();
                            httpClient.sendRequest(query, values, null, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                feedbackThread.start();
            }
        }
    }
    /**
     * Builds and shows a RatingDialog. The session and threshold values are handed to its builder
     * as they are.
     */
    public static void showRatingDialog(Context context, SharedPreferences preferences) {
        RatingDialog.Builder builder = new RatingDialog.Builder(context);
        builder.session(15);
        builder.threshold(4.0F);
        builder.title(context.getString(R.string.rating_dialog_experience));
        builder.titleTextColor(R.color.colorBlack);
        builder.positiveButtonText(context.getString(R.string.rating_dialog_maybe_later));
        builder.negativeButtonText(context.getString(R.string.rating_dialog_never));
        builder.positiveButtonTextColor(R.color.colorBlack);
        builder.negativeButtonTextColor(R.color.grey_500);
        builder.formTitle(context.getString(R.string.rating_dialog_feedback_title));
        builder.formHint(context.getString(R.string.rating_dialog_feedback_hint));
        builder.formSubmitText(context.getString(R.string.rating_dialog_submit));
        builder.formCancelText(context.getString(R.string.rating_dialog_cancel));
        builder.ratingBarColor(R.color.colorYellow);
        builder.playstoreUrl("https://play.google.com/store/apps/details?id=" + context.getPackageName());
        builder.onRatingChanged((rating, action) -> {
        });
        builder.onFeedbackSubmitted(feedback -> {
            // The feedback upload runs on its own thread and retries once when HttpClient reports
            // "error". The toast below appears at once and does not wait for the upload's result.
            Thread feedbackThread = new Thread(() -> {
                String query = "https://feedback.example/tv/contact.php?app=demo_tv";
                HashMap<String, String> values = new HashMap<>();
                // Device fields come from preferences, with defaults of 0 and "" when they were
                // never stored.
                values.put("DeviceNo", String.valueOf(preferences.getLong("DeviceNo", 0)));
                values.put("DeviceHash", preferences.getString("DeviceHash", ""));
                values.put("Token", ServiceUtils.getToken(context));
                values.put("UserID", ServiceUtils.getUserId(context));
                values.put("name", "App Rate");
                values.put("email", "feedback");
                values.put("message", feedback);
                HttpClient httpClient = new HttpClient();
                String response = httpClient.sendRequest(query, values, null, null);
                if (response.equals("error")) {
                    httpClient = new HttpClient();
                    httpClient.sendRequest(query, values, null, null);
                }
            });
            feedbackThread.start();
            Toast.makeText(context, context.getString(R.string.rating_dialog_feedback_success), Toast.LENGTH_LONG).show();
        });
        builder.build().show();
    }
    /**
     * The dialog can't be cancelled, so it closes only through accept or reject. Each writes the
     * consent status that buildAdRequest reads later, then calls callback with an empty Message
     * whose return value is ignored.
     */
    public static void showConsentForm(Activity activity, List<AdProvider> privacyProviders, ConsentInformation consentInformation, Handler.Callback callback) {
        List<AdProviderItem> providers = new ArrayList<>();
        for (AdProvider privacyProvider : privacyProviders) {
            // Provider data is copied into AdProviderItem objects for the list adapter, in the
            // same order as privacyProviders.
            AdProviderItem newProvider = new AdProviderItem(privacyProvider.getId(), privacyProvider.getName(), privacyProvider.getPrivacyPolicyUrlString());
            providers.add(newProvider);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(R.layout.dialog_admob_consentform);
        AlertDialog alertDialog = builder.create();
        // The views are looked up after show(), because the layout given by id to setView is
        // inflated only when the dialog is first shown.
        alertDialog.show();
        LinearLayout adMobConsentFormLayout = alertDialog.findViewById(R.id.adMobConsentForm);
        RelativeLayout adMobProviderLayout = alertDialog.findViewById(R.id.adMobProviderLayout);
        ListView providerList = alertDialog.findViewById(R.id.adProviders);
        Button acceptButton = alertDialog.findViewById(R.id.accept);
        Button backButton = alertDialog.findViewById(R.id.back);
        Button rejectButton = alertDialog.findViewById(R.id.reject);
        TextView description = alertDialog.findViewById(R.id.description);
        TextView details = alertDialog.findViewById(R.id.details);
        TextView information = alertDialog.findViewById(R.id.information);
        // Listeners are wired only when every view exists in the inflated layout.
        if (adMobConsentFormLayout != null && adMobProviderLayout != null && providerList != null && acceptButton != null && backButton != null && rejectButton != null && description != null && details != null && information != null) {
            acceptButton.setOnClickListener(v -> {
                alertDialog.dismiss();
                consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                callback.handleMessage(new Message());
            });
            rejectButton.setOnClickListener(v -> {
                alertDialog.dismiss();
                consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                callback.handleMessage(new Message());
            });
            // Back and details switch between the summary layout and the provider list inside the
            // same dialog.
            backButton.setOnClickListener(v -> {
                adMobConsentFormLayout.setVisibility(View.VISIBLE);
                adMobProviderLayout.setVisibility(View.GONE);
            });
            String descriptionText = activity.getString(R.string.admob_consent_form_text3, activity.getString(R.string.app_name));
            description.setText(descriptionText);
            details.setOnClickListener(v -> {
                adMobConsentFormLayout.setVisibility(View.GONE);
                adMobProviderLayout.setVisibility(View.VISIBLE);
            });
            String informationText = activity.getString(R.string.admob_consent_form_text3, activity.getString(R.string.app_name));
            information.setText(informationText);
            AdProviderAdapter providerListAdapter = new AdProviderAdapter(activity, providers);
            providerList.setAdapter(providerListAdapter);
            // Opens the provider's privacy policy in a custom tab
            providerList.setOnItemClickListener((parent, view, position, id) -> {
                CustomTabsIntent.Builder tabsBuilder = new CustomTabsIntent.Builder();
                tabsBuilder.setStartAnimations(activity, android.R.anim.fade_in, android.R.anim.fade_out);
                tabsBuilder.setExitAnimations(activity, android.R.anim.fade_in, android.R.anim.fade_out);
                tabsBuilder.setToolbarColor(Color.BLACK);
                CustomTabsIntent customTabsIntent = tabsBuilder.build();
                // position indexes providers, which matches the adapter's order.
                customTabsIntent.launchUrl(activity, Uri.parse(providers.get(position).getPrivacyPolicyUrl()));
            });
        }
    }
    /**
     * Only the exact string "true" starts playback. Any other value leaves the player's
     * play-when-ready state as it was, and null throws.
     */
    public static void prepareMediaPlayer(Context context, SimpleExoPlayer mediaPlayer, String url, String type, String headers, String userAgent, String playWhenPrepared) {
        mediaPlayer.prepare(MediaHelper.createMediaSource(context, url, type, headers, userAgent));
        if (playWhenPrepared.equals("true")) {
            mediaPlayer.setPlayWhenReady(true);
        }
    }
    /**
     * On Android O and later, a service started this way must call startForeground within a few
     * seconds or the system stops the app with an error.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
    /**
     * Makes a blocking HTTP request on the calling thread, so it must be called off the main
     * thread. A response is accepted only if it contains "country_code"; anything else returns the
     * same "error" string that HttpClient uses for failure.
     */
    public static String getGeoInfo(Context context, SharedPreferences preferences) {
        String query = "https://api.ip2location.com/v2/?key=demo&lang=en&package=WS24&addon=continent,country,region,city,geotargeting,country_groupings,time_zone_info";
        HttpClient httpClient = new HttpClient();
        String response = httpClient.sendRequest(query, null, null, MediaHelper.getUserAgent(context, preferences));
        if (response.contains("country_code")) {
            return response;
        } else {
            return "error";
        }
    }
    /**
     * Without an image URL the notification is posted at once with no large icon. Otherwise it is
     * posted from the loader's callback once loading ends.
     */
    public static void showNotificationWithImage(Context context, String id, String logText, String imageUrl, String text, String title, boolean noClear, boolean playSound, boolean vibrate, boolean reportReceived, boolean reportOpened, String url) {
        if (imageUrl != null && !imageUrl.equals("")) {
            ImageLoaderConfiguration.Builder configurationBuilder = new ImageLoaderConfiguration.Builder(context);
            // Priority 1 is the lowest thread priority, and LIFO handles the newest image requests
            // first.
            configurationBuilder.threadPriority(1);
            configurationBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
            ImageLoaderConfiguration loaderConfiguration = configurationBuilder.build();
            // ImageLoader is a singleton, and after the first init later calls keep the first
            // configuration.
            ImageLoader.getInstance().init(loaderConfiguration);
            // Shows the notification with the loaded image, or without it when loading fails
            ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    showNotification(context, id, logText, loadedImage, text, title, noClear, playSound, vibrate, reportReceived, reportOpened, url);
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    showNotification(context, id, logText, null, text, title, noClear, playSound, vibrate, reportReceived, reportOpened, url);
                }
            });
        } else {
            showNotification(context, id, logText, null, text, title, noClear, playSound, vibrate, reportReceived, reportOpened, url);
        }
    }
}
