package com.google.android.exoplayer2.ui;

/**
 * Stand-in for ExoPlayer 2.9's PlayerControlView: only its VisibilityListener is used.
 */
public class PlayerControlView {
    private PlayerControlView() {
    }

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }
}
