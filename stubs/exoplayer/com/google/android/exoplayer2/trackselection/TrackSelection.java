/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;

import java.util.List;

public interface TrackSelection {
    interface Factory {
        TrackSelection createTrackSelection(TrackGroup group, int... tracks);
    }

    TrackGroup getTrackGroup();
    int length();
    Format getFormat(int index);
    int getIndexInTrackGroup(int index);
    int indexOf(Format format);
    int indexOf(int indexInTrackGroup);
    Format getSelectedFormat();
    int getSelectedIndexInTrackGroup();
    int getSelectedIndex();
    int getSelectionReason();
    Object getSelectionData();
    void updateSelectedTrack(long bufferedDurationUs);
    int evaluateQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue);
    boolean blacklist(int index, long blacklistDurationMs);
}
