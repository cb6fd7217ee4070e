/*
 * Renders nothing, and the controller is a flag shown only by showController, never on touch as in
 * ExoPlayer.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * Stand-in for ExoPlayer 2.9's PlayerView: an empty FrameLayout that holds the player and tells the
 * visibility listener when its (invisible) controller is shown or hidden.
 */
public class PlayerView extends FrameLayout {
    private Player player;
    private boolean useController = true;
    private boolean controllerVisible;
    private int controllerShowTimeoutMs = 5000;
    private PlayerControlView.VisibilityListener controllerVisibilityListener;
    private final Runnable hideAction = this::hideController;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the player, while ExoPlayer's also renders its video and hands it to the
     * controller.
     */
    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) hideController();
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        controllerVisibilityListener = listener;
    }

    public void showController() {
        if (!useController) return;
        removeCallbacks(hideAction);
        if (!controllerVisible) {
            controllerVisible = true;
            if (controllerVisibilityListener != null) controllerVisibilityListener.onVisibilityChange(View.VISIBLE);
        }
        if (controllerShowTimeoutMs > 0) postDelayed(hideAction, controllerShowTimeoutMs);
    }

    public void hideController() {
        removeCallbacks(hideAction);
        if (controllerVisible) {
            controllerVisible = false;
            if (controllerVisibilityListener != null) controllerVisibilityListener.onVisibilityChange(View.GONE);
        }
    }
}
