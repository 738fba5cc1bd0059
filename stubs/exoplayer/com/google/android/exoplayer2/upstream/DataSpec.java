/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + "]";
    }
}
