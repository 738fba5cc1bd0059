/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2.source.chunk;

/** A loaded piece of media; the stand-in loads none, so queues stay empty. */
public abstract class MediaChunk {
}
