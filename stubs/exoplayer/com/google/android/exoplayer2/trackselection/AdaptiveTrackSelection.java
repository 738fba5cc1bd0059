/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

import java.util.List;

/**
 * Picks the first of its tracks (highest first, as the playlist lists them) whose bitrate fits
 * three quarters of the bandwidth estimate, else the last. Without a meter it is fixed.
 */
public class AdaptiveTrackSelection implements TrackSelection {
    private static final long DEFAULT_ESTIMATE = 1000000;

    public static final class Factory implements TrackSelection.Factory {
        private final BandwidthMeter bandwidthMeter;

        public Factory(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }

        @Override
        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new AdaptiveTrackSelection(group, tracks, bandwidthMeter);
        }
    }

    private final TrackGroup group;
    private final int[] tracks;
    private final BandwidthMeter bandwidthMeter;
    private int selectedIndex;
    private int reason = C.SELECTION_REASON_INITIAL;

    /**
     * The tracks keep the order given here, while ExoPlayer's track selections sort their tracks
     * by descending bitrate.
     */
    AdaptiveTrackSelection(TrackGroup group, int[] tracks, BandwidthMeter bandwidthMeter) {
        this.group = group;
        this.tracks = tracks;
        this.bandwidthMeter = bandwidthMeter;
        selectedIndex = idealIndex();
    }

    private int idealIndex() {
        if (bandwidthMeter == null) {
            return 0;
        }
        long estimate = bandwidthMeter.getBitrateEstimate();
        long allowed = (estimate == BandwidthMeter.NO_ESTIMATE ? DEFAULT_ESTIMATE : estimate) * 3 / 4;
        for (int i = 0; i < tracks.length; i++) {
            if (getFormat(i).bitrate <= allowed) {
                return i;
            }
        }
        return tracks.length - 1;
    }

    @Override public TrackGroup getTrackGroup() { return group; }
    @Override public int length() { return tracks.length; }
    @Override public Format getFormat(int index) { return group.getFormat(tracks[index]); }
    @Override public int getIndexInTrackGroup(int index) { return tracks[index]; }

    @Override
    public int indexOf(Format format) {
        for (int i = 0; i < tracks.length; i++) {
            if (getFormat(i) == format) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int indexOf(int indexInTrackGroup) {
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] == indexInTrackGroup) {
                return i;
            }
        }
        return -1;
    }

    @Override public Format getSelectedFormat() { return getFormat(selectedIndex); }
    @Override public int getSelectedIndexInTrackGroup() { return tracks[selectedIndex]; }
    @Override public int getSelectedIndex() { return selectedIndex; }
    @Override public int getSelectionReason() { return reason; }
    @Override public Object getSelectionData() { return null; }

    /**
     * bufferedDurationUs is ignored, so the estimate alone decides. ExoPlayer also stays below a
     * higher track until enough is buffered, and keeps the current track on a drop while the
     * buffer is ample.
     */
    @Override
    public void updateSelectedTrack(long bufferedDurationUs) {
        int ideal = idealIndex();
        if (ideal != selectedIndex) {
            selectedIndex = ideal;
            reason = C.SELECTION_REASON_ADAPTIVE;
        }
    }

    @Override
    public int evaluateQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue) {
        return queue.size();
    }

    /**
     * No track is ever excluded, unlike ExoPlayer, which excludes it for the given duration.
     */
    @Override
    public boolean blacklist(int index, long blacklistDurationMs) {
        return false;
    }
}
