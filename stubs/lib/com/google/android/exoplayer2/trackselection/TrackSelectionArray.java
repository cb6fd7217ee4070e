package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2.9's TrackSelectionArray: only named in a listener callback.
 */
public final class TrackSelectionArray {
}
