/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;

public final class DefaultHlsDataSourceFactory implements HlsDataSourceFactory {
    private final DefaultDataSourceFactory dataSourceFactory;

    public DefaultHlsDataSourceFactory(DefaultDataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public byte[] load(Uri uri) throws IOException {
        return dataSourceFactory.load(uri);
    }
}
