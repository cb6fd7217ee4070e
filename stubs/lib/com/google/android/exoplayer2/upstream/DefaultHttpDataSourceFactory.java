/*
 * Snapshots the default properties when a source is created, while ExoPlayer's sources read them
 * at each open.
 */
package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.9's DefaultHttpDataSourceFactory.
 */
public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    private final String userAgent;
    private final HttpDataSource.RequestProperties defaultRequestProperties = new HttpDataSource.RequestProperties();

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource.RequestProperties getDefaultRequestProperties() {
        return defaultRequestProperties;
    }

    @Override
    public DefaultHttpDataSource createDataSource() {
        return new DefaultHttpDataSource(userAgent, defaultRequestProperties.getSnapshot());
    }
}
