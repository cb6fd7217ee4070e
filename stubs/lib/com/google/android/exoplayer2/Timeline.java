package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.9's Timeline: only named in a listener callback.
 */
public abstract class Timeline {
}
