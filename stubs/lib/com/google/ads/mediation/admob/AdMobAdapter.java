package com.google.ads.mediation.admob;

/**
 * Stand-in for Google Mobile Ads' AdMobAdapter: only named as the receiver of network extras.
 */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
