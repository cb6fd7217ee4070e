package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2.9's SimpleExoPlayer: it plays nothing. prepare opens the source's address
 * on a worker thread; when it answers, the main thread gets STATE_BUFFERING then STATE_READY,
 * otherwise onPlayerError. setPlayWhenReady and stop report a changed state at once, as the real one does.
 */
public class SimpleExoPlayer implements Player {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    // Raised by prepare, stop and release, so the answer of an older prepare is dropped.
    private int generation;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        int prepared = ++generation;
        new Thread(() -> {
            ExoPlaybackException error = null;
            try {
                mediaSource.maybeThrowSourceInfoRefreshError();
            } catch (IOException e) {
                error = ExoPlaybackException.createForSource(e);
            } catch (RuntimeException e) {
                error = ExoPlaybackException.createForUnexpected(e);
            }
            ExoPlaybackException result = error;
            mainHandler.post(() -> {
                if (prepared != generation) return;
                if (result == null) {
                    setState(STATE_BUFFERING);
                    setState(STATE_READY);
                } else {
                    playbackState = STATE_IDLE;
                    for (EventListener listener : listeners) listener.onPlayerError(result);
                }
            });
        }).start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            for (EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void stop() {
        generation++;
        setState(STATE_IDLE);
    }

    public void release() {
        generation++;
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            for (EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
