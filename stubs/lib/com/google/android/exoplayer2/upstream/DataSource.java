package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2.9's DataSource: opens an address (the real open takes a DataSpec) and closes it.
 */
public interface DataSource {
    void open(Uri uri) throws IOException;

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
