package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.9's DefaultBandwidthMeter: built and handed on, measures nothing.
 */
public final class DefaultBandwidthMeter {
    public DefaultBandwidthMeter() {
    }
}
