/*
 * getSnapshot gives a mutable copy here, while ExoPlayer's gives an unmodifiable one.
 */
package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ExoPlayer 2.9's HttpDataSource: its Factory and the request properties it sends.
 */
public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
        RequestProperties getDefaultRequestProperties();
    }

    final class RequestProperties {
        private final Map<String, String> requestProperties = new HashMap<>();

        public synchronized void set(String name, String value) {
            requestProperties.put(name, value);
        }

        public synchronized Map<String, String> getSnapshot() {
            return new HashMap<>(requestProperties);
        }
    }
}
