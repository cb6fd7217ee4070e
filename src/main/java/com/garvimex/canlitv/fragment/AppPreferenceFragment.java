/*
 * Shows the settings screen from R.xml.fragment_preference, backed by the "DB" shared preferences
 * file the rest of the app reads. The fragment listens for preference changes only between
 * onResume and onPause. After the activity is created it wires two kinds of switch. The dark-theme
 * switch shows a toast when changed. The master notification switch enables or disables the five
 * per-category notification switches.
 */
package com.garvimex.canlitv.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.garvimex.canlitv.R;

public class AppPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so changes are not delivered while the fragment
        // is paused.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                          final String key) {

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before setPreferencesFromResource, so the inflated preferences read and write
        // "DB" rather than the default preferences file.
        this.getPreferenceManager().setSharedPreferencesName("DB");
        this.setPreferencesFromResource(R.xml.fragment_preference, rootKey);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // findPreference returns null when the key is absent from the XML, hence the null check
        // before wiring.
        SwitchPreference UseDarkThemePreference = (SwitchPreference) findPreference("UseDarkTheme");
        if(UseDarkThemePreference != null) {
            UseDarkThemePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Toast.makeText(getActivity(), getString(R.string.preferences_AppSettings_UseDarkTheme_Message), Toast.LENGTH_SHORT).show();
                // Returning true lets the new value be saved; the toast only shows the message
                // resource.
                return true;
            });
        }

        SwitchPreference NOTIFICATION_STATUS = (SwitchPreference) findPreference("NOTIFICATION_STATUS");
        SwitchPreference NOTIFICATION_FOOTBALL = (SwitchPreference) findPreference("NOTIFICATION_FOOTBALL");
        SwitchPreference NOTIFICATION_NEWS = (SwitchPreference) findPreference("NOTIFICATION_NEWS");
        SwitchPreference NOTIFICATION_MEDIA = (SwitchPreference) findPreference("NOTIFICATION_MEDIA");
        SwitchPreference NOTIFICATION_ENTERTAINMENT = (SwitchPreference) findPreference("NOTIFICATION_ENTERTAINMENT");
        SwitchPreference NOTIFICATION_UPDATES = (SwitchPreference) findPreference("NOTIFICATION_UPDATES");
        // All six switches must be found; if any one is missing, none of the wiring is done.
        if(NOTIFICATION_STATUS!=null&&NOTIFICATION_FOOTBALL!=null&&NOTIFICATION_NEWS!=null&&NOTIFICATION_MEDIA!=null&&NOTIFICATION_ENTERTAINMENT!=null&&NOTIFICATION_UPDATES!=null) {
            NOTIFICATION_STATUS.setOnPreferenceChangeListener((preference, newValue) -> {
                // The change listener runs before the new value is stored, so isChecked() still
                // gives the old state and negating it gives the new one. Example: the switch was
                // checked and is turned off, so the value is false and the five category switches
                // become disabled.
                boolean disabled = !NOTIFICATION_STATUS.isChecked();
                NOTIFICATION_FOOTBALL.setEnabled(disabled);
                NOTIFICATION_NEWS.setEnabled(disabled);
                NOTIFICATION_MEDIA.setEnabled(disabled);
                NOTIFICATION_ENTERTAINMENT.setEnabled(disabled);
                NOTIFICATION_UPDATES.setEnabled(disabled);
                return true;
            });
        }
    }
}
