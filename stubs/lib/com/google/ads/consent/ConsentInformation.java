package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Consent SDK's ConsentInformation: no server. The status is kept in the app's
 * "DB" preferences and is UNKNOWN until set; the location is unknown, so in-EEA-or-unknown is true;
 * the provider list is empty unless a caller adds one.
 */
public class ConsentInformation {
    private static ConsentInformation instance;

    private final List<AdProvider> adProviders = new ArrayList<>();
    private SharedPreferences preferences;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        instance.preferences = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(getConsentStatus()));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public List<AdProvider> getAdProviders() {
        return adProviders;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString("ConsentStatus", consentStatus.name()).apply();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString("ConsentStatus", ConsentStatus.UNKNOWN.name()));
    }
}
