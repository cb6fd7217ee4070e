package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.9's PlaybackParameters: only named in a listener callback.
 */
public final class PlaybackParameters {
}
