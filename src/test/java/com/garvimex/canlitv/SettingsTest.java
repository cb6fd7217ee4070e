/*
 * Drives the Settings screen reached from Main's navigation drawer, tapping or picking each
 * preference and checking the value written to the "DB" shared preferences, then rebuilds Settings
 * and Main to see that stored values take effect. The helpers tap and pick act on the field
 * screen, so it must hold the preference fragment before they run. Each helper follows its click
 * with a short looper pause so handlers and dialogs settle. The test is one ordered sequence:
 * later checks rely on values left by earlier steps, such as NOTIFICATION_STATUS being off and
 * DEFAULT_TAB being 4 when Main starts again.
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;
import com.garvimex.canlitv.activity.Main;
import com.garvimex.canlitv.activity.Settings;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private PreferenceFragmentCompat screen;

    /**
     * Clicks the preference under key and runs the main looper; waitFor with a condition that is
     * never true gives false after about 100 ms, so this is a timed pause, not a check. A key that
     * is not on the screen throws NullPointerException.
     */
    private Preference tap(String key) throws Exception {
        Preference preference = screen.findPreference(key);
        preference.performClick();
        waitFor(() -> false, 100);
        return preference;
    }

    /**
     * Opens a list preference and clicks the row at index in the newest dialog; the row view,
     * position and id are all given as index, so index must be a row already laid out.
     */
    private void pick(String key, int index) throws Exception {
        tap(key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(index), index, index);
        waitFor(() -> false, 100);
    }

    @Test
    public void everySettingIsStoredWhereTheAppReadsIt() throws Exception {
        servers();
        Main main = startMain().setup().get();
        // Waits until Main has loaded more than one media item, so the drawer action below acts on
        // a ready activity.
        assertTrue(waitFor(() -> Main.mediaItems.size() > 1, 20000));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_Settings, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());
        // Builds Settings from the intent Main started, not directly; next is kept and reused
        // below for a second Settings.
        Settings settings = Robolectric.buildActivity(Settings.class, next).setup().get();
        screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.preferenceFragment);
        SharedPreferences db = settings.getSharedPreferences("DB", 0);

        tap("UseDarkTheme");
        assertTrue(db.getBoolean("UseDarkTheme", false));
        assertEquals(settings.getString(R.string.preferences_AppSettings_UseDarkTheme_Message), ShadowToast.getTextOfLatestToast());

        String[] others = {"NOTIFICATION_FOOTBALL", "NOTIFICATION_NEWS", "NOTIFICATION_MEDIA", "NOTIFICATION_ENTERTAINMENT", "NOTIFICATION_UPDATES"};
        // The reads use the opposite default, so each assertion passes only if the value was
        // really written; switching the master off must disable every key in others, and switching
        // it back on re-enables them.
        tap("NOTIFICATION_STATUS");
        assertFalse(db.getBoolean("NOTIFICATION_STATUS", true));
        for (String key : others) assertFalse(key, screen.findPreference(key).isEnabled());
        tap("NOTIFICATION_STATUS");
        assertTrue(db.getBoolean("NOTIFICATION_STATUS", false));
        for (String key : others) assertTrue(key, screen.findPreference(key).isEnabled());
        tap("NOTIFICATION_NEWS");
        assertFalse(db.getBoolean("NOTIFICATION_NEWS", true));

        for (String key : new String[] {"APP_SENSOR_LANDSCAPE", "PLAYER_SENSOR_LANDSCAPE", "ALLOW_BACKGROUND_PLAY", "UseMXPlayer"}) {
            tap(key);
            assertTrue(key, db.getBoolean(key, false));
        }
        // Index 4 is stored as the string "4", and index 1 of the list position stores "right";
        // the user agent list stores the resource text, not an index.
        pick("DEFAULT_TAB", 4);
        assertEquals("4", db.getString("DEFAULT_TAB", "0"));
        pick("PLAYER_LIST_DEFAULT_POSITION", 1);
        assertEquals("right", db.getString("PLAYER_LIST_DEFAULT_POSITION", "left"));
        pick("DefaultUserAgent", 2);
        assertEquals(settings.getString(R.string.settings_AndroidTabletUserAgent), db.getString("DefaultUserAgent", ""));

        // Leaves the master switch off, then builds a fresh Settings from the same intent, so the
        // disabled state must come from storage and not from the earlier fragment.
        tap("NOTIFICATION_STATUS");
        screen = (PreferenceFragmentCompat) Robolectric.buildActivity(Settings.class, next).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.preferenceFragment);
        for (String key : others) assertFalse(key, screen.findPreference(key).isEnabled());

        // the list (unchanged since the first start) answers before the first frame makes the options menu
        ActivityController<Main> started = startMain().create();
        // The tab position must reach 4 from DEFAULT_TAB before start and resume; the pager is
        // checked after the activity is visible, so later lifecycle steps must not reset it.
        TabLayout tabs = started.get().findViewById(R.id.tab_layout);
        assertTrue(waitFor(() -> tabs.getSelectedTabPosition() == 4, 20000));
        started.start().resume().visible();
        assertEquals(4, ((ViewPager) started.get().findViewById(R.id.pager)).getCurrentItem());
    }
}
