/*
 * Starts playback of a resolved media entry in the component named by playerType. The targets are
 * another app through a view intent, an installed app checked by package name, a browser or custom
 * tab, the in-app web and main player activities, or the background and popup player services.
 * Some branches rewrite the url and call launchPlayer again with another type, so one call can
 * pass through several cases. Service players are restarted by stopping the service, then checking
 * half a second later on a Handler and starting it again only if it is no longer running. The "DB"
 * shared preferences choose between the main player and an external launcher, and they also carry
 * the popup player's parameters.
 */
package app.media.launch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import com.garvimex.canlitv.R;
import com.garvimex.canlitv.playertype.BackgroundPlayer;
import com.garvimex.canlitv.playertype.MainPlayer;
import com.garvimex.canlitv.playertype.PopupPlayer;
import com.garvimex.canlitv.playertype.WebPlayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has no state; all work happens in the static launchPlayer.
 */
public class PlayerLauncher {

    /**
     * The service cases create a Handler without a Looper argument, so the call must come from a
     * thread that has a Looper, normally the main thread. A null playerType throws in the switch,
     * and a string that matches no case does nothing.
     */
    public static void launchPlayer(Context context, String playerType, String playerControl, String mediaNo,
                              String mediaName, String mediaUrl, String mediaType, String headers,
                              String userAgent) {
        switch (playerType) {
            case "actionview": {
                try {
                    // Hands the url to whichever app claims it; if no app does, startActivity
                    // throws and the failure is only logged.
                    Intent view = new Intent(Intent.ACTION_VIEW);
                    view.setData(Uri.parse(mediaUrl));
                    context.startActivity(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case "applaunch": {
                // Media url has the form "<package>#<target>"
                Matcher matcher = Pattern.compile("(.*?)#(.*?)$").matcher(mediaUrl);
                if (matcher.find()) {
                    PackageManager pm = context.getPackageManager();
                    String packageStr = matcher.group(1);
                    String scheme = matcher.group(2);
                    boolean isInstalled;
                    if (packageStr != null) {
                        try {
                            // getPackageInfo throws when the package is absent, so the catch
                            // serves as the not-installed test.
                            pm.getPackageInfo(packageStr, PackageManager.GET_META_DATA);
                            isInstalled = true;
                        } catch (Exception e) {
                            isInstalled = false;
                        }
                        if (isInstalled) {
                            // Re-enters with "actionview" and only the part after '#' as the url,
                            // leaving the other arguments unchanged.
                            launchPlayer(context, "actionview", playerControl, mediaNo, mediaName, scheme, mediaType, headers, userAgent);
                        } else {
                            // The dialog offers the store page for the missing package, and "not
                            // now" only closes it.
                            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                            dialog.setIcon(android.R.drawable.ic_dialog_alert);
                            dialog.setTitle(R.string.playertypes_app_Notinstalled);
                            dialog.setMessage(R.string.playertypes_app_Message);
                            dialog.setPositiveButton(R.string.playertypes_app_Install, (dialogInterface, i) -> {
                                Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageStr));
                                context.startActivity(storeIntent);
                            });
                            dialog.setNegativeButton(R.string.playertypes_app_NotNow, null);
                            dialog.show();
                        }
                    } else {
                        String strIncompatibleContent = context.getString(R.string.playertypes_IncompatibleContent);
                        Toast.makeText(context, strIncompatibleContent, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String strIncompatibleContent = context.getString(R.string.playertypes_IncompatibleContent);
                    Toast.makeText(context, strIncompatibleContent, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "openbrowser": {
                // Accepts only urls that contain "://"; anything else gets the incompatible toast.
                Matcher matcher = Pattern.compile("(.*?)://(.*?)$").matcher(mediaUrl);
                if (matcher.find()) {
                    try {
                        // http and https urls open in a custom tab with a black toolbar, but only
                        // when playerControl is exactly "true"; any other url or flag value goes
                        // to a plain view intent.
                        if (mediaUrl.startsWith("http") && playerControl.equals("true")) {
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            builder.setStartAnimations(context, android.R.anim.fade_in, android.R.anim.fade_out);
                            builder.setExitAnimations(context, android.R.anim.fade_in, android.R.anim.fade_out);
                            builder.setToolbarColor(Color.BLACK);
                            CustomTabsIntent customTabsIntent = builder.build();
                            customTabsIntent.launchUrl(context, Uri.parse(mediaUrl));
                        } else {
                            Intent browser = new Intent(Intent.ACTION_VIEW);
                            browser.setData(Uri.parse(mediaUrl));
                            context.startActivity(browser);
                        }
                    } catch (Exception e) {
                        // No app handles the url: map known schemes to web addresses
                        String type = null;
                        String id = null;
                        String newMediaUrl;
                        matcher = Pattern.compile("(.*?)://(.*?)[/|-](.*?)$").matcher(mediaUrl);
                        if (matcher.find()) {
                            type = matcher.group(1);
                            id = matcher.group(3);
                        }
                        // An http url that failed to open is retried unchanged in the in-app web
                        // player. For the two mapped schemes playerType stays "openbrowser", so
                        // the rebuilt https address runs through this case again; if that fails
                        // too, its "https" type sends it to the web player.
                        if (matcher.groupCount() > 1 && type != null && type.startsWith("http")) {
                            newMediaUrl = mediaUrl;
                            playerType = "webplayer";
                        } else if (matcher.groupCount() == 3 && type != null && type.startsWith("fb") && id != null && !id.equals("")) {
                            newMediaUrl = "https://www.facebook.com/" + id;
                        } else if (matcher.groupCount() == 3 && type != null && type.startsWith("vnd.youtube") && id != null && !id.equals("")) {
                            newMediaUrl = "https://www.youtube.com/watch?v=" + id;
                        } else {
                            String strIncompatibleContent = context.getString(R.string.playertypes_IncompatibleContent);
                            Toast.makeText(context, strIncompatibleContent, Toast.LENGTH_SHORT).show();
                            // This break leaves the whole switch, so no further launch is tried.
                            break;
                        }
                        launchPlayer(context, playerType, playerControl, mediaNo, mediaName, newMediaUrl, mediaType, headers, userAgent);
                    }
                } else {
                    String strIncompatibleContent = context.getString(R.string.playertypes_IncompatibleContent);
                    Toast.makeText(context, strIncompatibleContent, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "webplayer": {
                // Passes only the seven playback extras; PlayerType, OpenType and the pattern
                // fields do not reach the web player.
                Intent webPlayer = new Intent(context, WebPlayer.class);
                webPlayer.putExtra("MediaNo", mediaNo);
                webPlayer.putExtra("MediaName", mediaName);
                webPlayer.putExtra("MediaUrl", mediaUrl);
                webPlayer.putExtra("MediaType", mediaType);
                webPlayer.putExtra("PlayerControl", playerControl);
                webPlayer.putExtra("Headers", headers);
                webPlayer.putExtra("UserAgent", userAgent);
                context.startActivity(webPlayer);
                break;
            }
            case "backgroundplayer":
            case "defaultserviceplayer":
            case "vitamioserviceplayer": {
                // Three type names share one service class. Stopping it and waiting 500 ms lets a
                // running instance shut down, so the new intent starts a fresh service with these
                // extras; if the service is still running after the delay, nothing is started.
                context.stopService(new Intent(context, BackgroundPlayer.class));
                final Handler handler = new Handler();
                handler.postDelayed(() -> {
                    boolean serviceRunning = ServiceUtils.isServiceRunning(context, BackgroundPlayer.class);
                    if (!serviceRunning) {
                        Intent svc = new Intent(context, BackgroundPlayer.class);
                        svc.putExtra("MediaNo", mediaNo);
                        svc.putExtra("MediaName", mediaName);
                        svc.putExtra("MediaUrl", mediaUrl);
                        svc.putExtra("MediaType", mediaType);
                        svc.putExtra("PlayerControl", playerControl);
                        svc.putExtra("Headers", headers);
                        svc.putExtra("UserAgent", userAgent);
                        // AutoStart and HeadSet travel as the strings "true" and "false", not as
                        // booleans.
                        svc.putExtra("AutoStart", "true");
                        svc.putExtra("HeadSet", "false");
                        MediaHelper.startServiceCompat(context, svc);
                    }
                }, 500);
                break;
            }
            case "mediaplayer":
            case "vitamioplayer":
            case "mainplayer":
            case "defaultplayer":
                // Four type names share this path. When the boolean preference read below is true,
                // only the url, headers and user agent reach the external launcher; otherwise the
                // main player activity gets the full set of extras.
                SharedPreferences preferences = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
                boolean useMxPlayer = preferences.getBoolean("UseMXPlayer", false);
                if (useMxPlayer) {
                    MxPlayerLauncher.launch(context, mediaUrl, headers, userAgent);
                } else {
                    Intent mediaPlayer = new Intent(context, MainPlayer.class);
                    mediaPlayer.putExtra("MediaNo", mediaNo);
                    mediaPlayer.putExtra("MediaName", mediaName);
                    mediaPlayer.putExtra("MediaUrl", mediaUrl);
                    mediaPlayer.putExtra("MediaType", mediaType);
                    mediaPlayer.putExtra("PlayerControl", playerControl);
                    mediaPlayer.putExtra("Headers", headers);
                    mediaPlayer.putExtra("UserAgent", userAgent);
                    context.startActivity(mediaPlayer);
                }
                break;
            case "popupplayer": {
                // Restarted the same way as the background player, with the same 500 ms delay and
                // running check.
                context.stopService(new Intent(context, PopupPlayer.class));
                final Handler handler = new Handler();
                handler.postDelayed(() -> {
                    boolean serviceRunning = ServiceUtils.isServiceRunning(context, PopupPlayer.class);
                    if (!serviceRunning) {
                        boolean allow = true;
                        // From API 23 on, the popup needs permission to draw over other apps.
                        // Without it, a dialog offers the system settings page for this package
                        // and nothing is started, so the user must launch again after granting.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.canDrawOverlays(context)) {
                                allow = false;
                                Intent permission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                                DialogInterface.OnClickListener positiveListener = (dialog, whichButton) -> {
                                    try {
                                        context.startActivity(permission);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                };
                                DialogInterface.OnClickListener negativeListener = (dialog, which) -> { };
                                ServiceUtils.showPermissionDialog(context, context.getString(R.string.standoutplayer_Permission_Title),
                                        context.getString(R.string.standoutplayer_Permission_Message),
                                        context.getString(android.R.string.ok), positiveListener,
                                        context.getString(android.R.string.cancel), negativeListener);
                            }
                        }
                        if (allow) {
                            Toast.makeText(context, context.getString(R.string.standoutplayer_ToastMessage), Toast.LENGTH_LONG).show();
                            // Parameters are stored in "DB" under PopupPlayer_ keys instead of
                            // intent extras; the start intent below carries none.
                            SharedPreferences popupPreferences = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = popupPreferences.edit();
                            editor.putString("PopupPlayer_MediaNo", mediaNo);
                            editor.putString("PopupPlayer_MediaName", mediaName);
                            editor.putString("PopupPlayer_MediaUrl", mediaUrl);
                            editor.putString("PopupPlayer_MediaType", mediaType);
                            editor.putString("PopupPlayer_PlayerControl", playerControl);
                            editor.putString("PopupPlayer_Headers", headers);
                            editor.putString("PopupPlayer_UserAgent", userAgent);
                            // commit writes synchronously and reports success, so the values are
                            // stored before the service starts, and a failed write starts nothing.
                            if (editor.commit()) {
                                MediaHelper.startServiceCompat(context, new Intent(context, PopupPlayer.class));
                            }
                        }
                    }
                }, 500);
                break;
            }
        }
    }
}
