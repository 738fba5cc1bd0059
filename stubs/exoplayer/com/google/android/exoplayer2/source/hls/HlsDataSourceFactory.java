/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import java.io.IOException;

public interface HlsDataSourceFactory {
    /** The whole resource at the URI. */
    byte[] load(Uri uri) throws IOException;
}
