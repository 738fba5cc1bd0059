/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;

import java.io.IOException;

public interface MediaSource {
    /** Loads the stream's description: its video variants as one track group. */
    TrackGroupArray prepare() throws IOException;

    /** Loads the chosen variant: its duration and whether it is live. */
    Timeline load(Format variant, int selectionReason) throws IOException;
}
