/*
 * Static helpers with no shared state. They cover network and running-service checks through
 * system services, device and push identifiers, hashing and encoding of strings, and window flags
 * for full-screen display. Each method reads what it needs on every call and keeps nothing.
 */
package app.media.launch;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.TimeZone;

public class ServiceUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager counts as no network, as does a network that is present but not
        // connected.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getTimeZone() {
        // The id of the device's current default zone, such as "Europe/London".
        return TimeZone.getDefault().getID();
    }

    // The push token that MessagingService stores
    public static String getToken(Context context) {
        // Gives "" until a token has been stored under firebaseToken.
        return context.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("firebaseToken", "");
    }

    // The device's Android id; "" when there is none
    public static String getUserId(Context context) {
        String userId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return userId == null ? "" : userId;
    }

    // A stable id for playlist items and categories: the MD5 of the name
    public static String createId(String text) {
        return md5(text);
    }

    /**
     * Gives the same result as createId for the same text.
     */
    public static String computeHash(String text) {
        return md5(text);
    }

    // URL-safe Base64 of the package name, used as a file name
    public static String encodePackageName(String packageName) {
        // The URL-safe alphabet uses - and _ in place of + and /, and the flags drop = padding and
        // line breaks, so the result holds no path separators.
        return Base64.encodeToString(packageName.getBytes(Charset.forName("UTF-8")), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Matching is by fully qualified class name. On newer Android versions
            // getRunningServices only reports the caller's own services.
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void showPermissionDialog(Context context, String title, String message,
                                            String positiveText, DialogInterface.OnClickListener positiveListener,
                                            String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);
        // Either listener may be null; that button then just closes the dialog.
        builder.show();
    }

    public static void setFullscreen(boolean fullscreen, Window window) {
        if (fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void hideSystemUi(Window window) {
        // Sticky immersive mode keeps the bars hidden and shows them only briefly after a swipe;
        // the layout flags stop the content from resizing as they come and go.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, so the 16-byte digest gives 32
                // characters; a negative byte prints its low eight bits, for example -1 as ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // If MD5 is unavailable, the fallback is String.hashCode in decimal, which can be
            // negative and is not 32 hex characters.
            return String.valueOf(text.hashCode());
        }
    }
}
