package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer 2.9's TrackGroupArray: only named in a listener callback.
 */
public final class TrackGroupArray {
}
