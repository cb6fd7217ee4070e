/*
 * Checks Splash's start-up paths: posting the device to the config endpoint and storing the reply,
 * the server-error dialog when no config comes back, falling back to a stored config, and the
 * update notice. startSplash builds a new Splash and waits until it either starts an activity or
 * shows a dialog newer than the last one, giving the intent or null. dialog and click then read
 * and press that dialog. Tests start Splash several times and rely on preferences and StubServers
 * data kept from earlier starts in the same test.
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;
import com.garvimex.canlitv.activity.Main;
import com.garvimex.canlitv.activity.Splash;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private Splash splash;

    @Before
    public void setUp() throws Exception {
        servers();
    }

    /**
     * Reads config.json from the folder in system property stubs.data, defaulting to stubs/data,
     * and returns it with the update fields set; an empty pkg means no installed app to launch.
     */
    private static String update(String pkg) throws Exception {
        return new JSONObject(Files.readString(Path.of(System.getProperty("stubs.data", "stubs/data"), "config.json")))
                .put("updateStatus", true).put("updateMessage", "Yeni sürüm").put("updatePackageName", pkg)
                .put("updateServer", "http://garvimex.com/update").toString();
    }

    private SharedPreferences db() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DB", 0);
    }

    /**
     * The dialog shown before this start is kept so an older dialog does not end the wait; next[0]
     * stays null when only a dialog appears.
     */
    private Intent startSplash() throws Exception {
        android.app.Dialog old = ShadowDialog.getLatestDialog();
        splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null
                || ShadowDialog.getLatestDialog() != old, 20000));
        return next[0];
    }

    private AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /**
     * Presses a dialog button, then runs the main looper once; waitFor with a condition already
     * true returns after a single idle.
     */
    private void click(AlertDialog d, int which) throws Exception {
        d.getButton(which).performClick();
        waitFor(() -> true, 0);
    }

    @Test
    public void splashPostsDeviceAndStoresConfigThenOpensMain() throws Exception {
        Intent next = startSplash();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Map<String, String> post = StubServers.posts("https://garvimex.com/api/config.php").get(0);
        // A first start sends DeviceNo "0" and an empty DeviceHash; the reply must give a positive
        // number and a 32-character hash.
        assertEquals("0", post.get("DeviceNo"));
        assertEquals("", post.get("DeviceHash"));
        assertEquals("com.garvimex.canlitv", post.get("PackageName"));
        assertEquals("4", post.get("VersionCode"));
        assertEquals("1.2", post.get("VersionName"));

        SharedPreferences db = db();
        long no = db.getLong("DeviceNo", 0);
        assertTrue(no > 0);
        assertEquals(32, db.getString("DeviceHash", "").length());
        assertFalse(db.getBoolean("isLiteVersion", true));
        assertFalse(db.getBoolean("UpdateStatus", true));
        assertEquals(5, db.getInt("AdsPeriod", 0));
        assertEquals("stand-in-banner", db.getString("AdMobBannerAdUnitId", ""));
        assertEquals("stand-in-interstitial", db.getString("AdMobInterstitialAdUnitId", ""));
        assertEquals("http://garvimex.com/api/media.php", db.getString("MediaServerUrl", ""));
        assertEquals("http://garvimex.com/api/report.php", db.getString("ReportServerUrl", ""));

        // A second Splash must send back the number and hash saved by the first.
        startSplash();
        Map<String, String> again = StubServers.posts("https://garvimex.com/api/config.php").get(1);
        assertEquals(String.valueOf(no), again.get("DeviceNo"));
        assertEquals(db.getString("DeviceHash", ""), again.get("DeviceHash"));
    }

    @Test
    public void noConfigShowsServerErrorDialog() throws Exception {
        // An empty config makes Splash show the server-error dialog and start nothing.
        StubServers.setData("config.json", "");
        assertNull(startSplash());
        AlertDialog d = dialog();
        assertEquals(splash.getString(R.string.servererror_Message),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // The positive button restarts Splash and finishes the current one; the negative button
        // below only finishes.
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Splash.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        startSplash();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void storedConfigOpensMainWhenServerIsDown() throws Exception {
        // The first start stores a config, so when the server then returns nothing Splash still
        // opens Main.
        startSplash();
        StubServers.setData("config.json", "");
        assertEquals(Main.class.getName(), startSplash().getComponent().getClassName());
    }

    @Test
    public void updateNoticeOffersUpdateOrLaunchesInstalledApp() throws Exception {
        // With no package name, the positive button opens the update address through ACTION_VIEW.
        StubServers.setData("config.json", update(""));
        assertNull(startSplash());
        AlertDialog d = dialog();
        assertEquals("Yeni sürüm", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        click(d, DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://garvimex.com/update", view.getDataString());
        assertTrue(splash.isFinishing());

        startSplash();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());

        // Registers an installed package with a launcher activity; when updatePackageName names
        // it, Splash must launch that activity at once instead of showing the notice.
        String pkg = "com.example.yenitv";
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        ComponentName launcher = new ComponentName(pkg, pkg + ".Start");
        shadowOf(splash.getPackageManager()).installPackage(info);
        shadowOf(splash.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(splash.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        StubServers.setData("config.json", update(pkg));
        Intent launch = startSplash();
        assertEquals(launcher, launch.getComponent());
        assertTrue(splash.isFinishing());
    }
}
