package com.google.android.exoplayer2.source;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2.9's MediaSource: the player checks a source through the one member it keeps.
 */
public interface MediaSource {
    /** Opens the source's address and throws when it does not answer. */
    void maybeThrowSourceInfoRefreshError() throws IOException;
}
