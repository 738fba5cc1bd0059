/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2;

/** What a renderer can play; the stand-in has no renderers. */
public interface RendererCapabilities {
}
