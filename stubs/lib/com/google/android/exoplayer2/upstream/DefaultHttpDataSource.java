/*
 * Takes request properties as a plain map where ExoPlayer's takes RequestProperties, and open only
 * checks the response code because no read exists.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in for ExoPlayer 2.9's DefaultHttpDataSource: requests the address with the user agent and
 * request properties; a response outside 2xx is an error, as in the real one.
 */
public class DefaultHttpDataSource implements HttpDataSource {
    private final String userAgent;
    private final Map<String, String> requestProperties;
    private HttpURLConnection connection;

    public DefaultHttpDataSource(String userAgent, Map<String, String> requestProperties) {
        this.userAgent = userAgent;
        this.requestProperties = requestProperties;
    }

    @Override
    public void open(Uri uri) throws IOException {
        connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        for (Map.Entry<String, String> property : requestProperties.entrySet()) {
            connection.setRequestProperty(property.getKey(), property.getValue());
        }
        connection.setRequestProperty("User-Agent", userAgent);
        int responseCode = connection.getResponseCode();
        if (responseCode < 200 || responseCode > 299) {
            throw new IOException("Response code: " + responseCode);
        }
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
