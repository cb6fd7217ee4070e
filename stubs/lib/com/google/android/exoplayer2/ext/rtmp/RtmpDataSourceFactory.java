package com.google.android.exoplayer2.ext.rtmp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for ExoPlayer 2.9's RtmpDataSourceFactory: opening connects to the rtmp host's port
 * (1935 when none is given) and speaks no RTMP.
 */
public final class RtmpDataSourceFactory implements DataSource.Factory {
    public RtmpDataSourceFactory() {
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private final Socket socket = new Socket();

            @Override
            public void open(Uri uri) throws IOException {
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 1935 : uri.getPort()), 8000);
            }

            @Override
            public void close() throws IOException {
                socket.close();
            }
        };
    }
}
