/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2;

/** How much is buffered; the stand-in loads playlists only, so nothing asks it. */
public interface LoadControl {
}
