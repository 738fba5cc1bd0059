/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class TrackSelector {
    /** One selection for the video group, the first of the groups. */
    public abstract TrackSelectionArray selectTracks(TrackGroupArray groups) throws ExoPlaybackException;
}
