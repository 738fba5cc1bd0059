/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2;

/** One variant of a stream: id is its playlist's URI. */
public final class Format {
    public static final int NO_VALUE = -1;
    public final String id;
    public final int bitrate;

    public Format(String id, int bitrate) {
        this.id = id;
        this.bitrate = bitrate;
    }

    @Override
    public String toString() {
        return id + "@" + bitrate;
    }
}
