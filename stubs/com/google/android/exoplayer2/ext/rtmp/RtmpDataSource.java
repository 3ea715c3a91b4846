package com.google.android.exoplayer2.ext.rtmp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's RTMP extension, which is not served (its RTMP client is native Android
 * code that a JVM can't load). Its data sources fail to open, so an rtmp:// link ends in the
 * player's error path.
 */
public final class RtmpDataSource extends BaseDataSource {

    public static final class Factory implements DataSource.Factory {
        @Override
        public RtmpDataSource createDataSource() {
            return new RtmpDataSource();
        }
    }

    public RtmpDataSource() {
        super(true);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        throw new IOException("RTMP is not available here: " + dataSpec.uri);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        throw new IOException("RTMP is not available here");
    }

    @Override
    public Uri getUri() {
        // This is always null here, since no open succeeds; ExoPlayer's RtmpDataSource returns the
        // URI it opened.
        return null;
    }

    @Override
    public void close() {
    }
}
