package com.garvimex.canlitv.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.garvimex.canlitv.R;

public class AppPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void T() {
        super.T();
        p0().h().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void U() {
        super.U();
        p0().h().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                          final String key) {

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.p0().a("DB");
        this.a(R.xml.fragment_preference, rootKey);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        SwitchPreference UseDarkThemePreference = (SwitchPreference) a("UseDarkTheme");
        if(UseDarkThemePreference != null) {
            UseDarkThemePreference.a((preference, newValue) -> {
                Toast.makeText(e(), a(R.string.preferences_AppSettings_UseDarkTheme_Message), Toast.LENGTH_SHORT).show();
                return true;
            });
        }

        SwitchPreference NOTIFICATION_STATUS = (SwitchPreference) a("NOTIFICATION_STATUS");
        SwitchPreference NOTIFICATION_FOOTBALL = (SwitchPreference) a("NOTIFICATION_FOOTBALL");
        SwitchPreference NOTIFICATION_NEWS = (SwitchPreference) a("NOTIFICATION_NEWS");
        SwitchPreference NOTIFICATION_MEDIA = (SwitchPreference) a("NOTIFICATION_MEDIA");
        SwitchPreference NOTIFICATION_ENTERTAINMENT = (SwitchPreference) a("NOTIFICATION_ENTERTAINMENT");
        SwitchPreference NOTIFICATION_UPDATES = (SwitchPreference) a("NOTIFICATION_UPDATES");
        if(NOTIFICATION_STATUS!=null&&NOTIFICATION_FOOTBALL!=null&&NOTIFICATION_NEWS!=null&&NOTIFICATION_MEDIA!=null&&NOTIFICATION_ENTERTAINMENT!=null&&NOTIFICATION_UPDATES!=null) {
            NOTIFICATION_STATUS.a((preference, newValue) -> {
                boolean disabled = !NOTIFICATION_STATUS.R();
                NOTIFICATION_FOOTBALL.d(disabled);
                NOTIFICATION_NEWS.d(disabled);
                NOTIFICATION_MEDIA.d(disabled);
                NOTIFICATION_ENTERTAINMENT.d(disabled);
                NOTIFICATION_UPDATES.d(disabled);
                return true;
            });
        }
    }
}
