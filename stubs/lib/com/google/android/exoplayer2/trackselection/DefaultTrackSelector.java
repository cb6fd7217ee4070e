package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2.9's DefaultTrackSelector: built and handed to the player, which selects nothing.
 */
public class DefaultTrackSelector {
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
