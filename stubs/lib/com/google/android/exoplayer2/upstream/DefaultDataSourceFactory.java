/*
 * Unlike ExoPlayer's DefaultDataSource, a file path under /android_asset/ opens as a file, and any
 * scheme other than http(s), asset or file goes to the content resolver, not only content.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/**
 * Stand-in for ExoPlayer 2.9's DefaultDataSourceFactory: http(s) addresses go through
 * DefaultHttpDataSource, asset:// to the app's assets, a path or file:// to the file, others to the
 * content resolver.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private DataSource httpDataSource;
            private InputStream inputStream;

            @Override
            public void open(Uri uri) throws IOException {
                String scheme = uri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    httpDataSource = new DefaultHttpDataSource(userAgent, Collections.emptyMap());
                    httpDataSource.open(uri);
                } else if ("asset".equals(scheme)) {
                    inputStream = context.getAssets().open(uri.getPath().substring(1));
                } else if (scheme == null || "file".equals(scheme)) {
                    inputStream = new FileInputStream(uri.getPath());
                } else {
                    inputStream = context.getContentResolver().openInputStream(uri);
                }
            }

            @Override
            public void close() throws IOException {
                if (httpDataSource != null) httpDataSource.close();
                if (inputStream != null) inputStream.close();
            }
        };
    }
}
