/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Video tracks within maxVideoBitrate are selected, adaptively when there are several; when none
 * fits, the one of the lowest bitrate, if the constraints may be exceeded.
 */
public class DefaultTrackSelector extends TrackSelector {
    private final TrackSelection.Factory adaptiveVideoTrackSelectionFactory;

    public DefaultTrackSelector(TrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
        this.adaptiveVideoTrackSelectionFactory = adaptiveVideoTrackSelectionFactory;
    }

    @Override
    public TrackSelectionArray selectTracks(TrackGroupArray groups) throws ExoPlaybackException {
        int max = Integer.MAX_VALUE;
        return new TrackSelectionArray(selectVideoTrack(null, groups, new int[groups.length][], max, max, max,
                false, false, max, max, true, adaptiveVideoTrackSelectionFactory, true, true));
    }

    /**
     * Of these parameters only groups, maxVideoBitrate, exceedConstraintsIfNecessary and the
     * factory are read. ExoPlayer's selector also weighs renderer support, size limits, viewport
     * and the adaptiveness flags.
     */
    protected TrackSelection selectVideoTrack(RendererCapabilities rendererCapabilities, TrackGroupArray groups,
                                              int[][] formatSupport, int maxVideoWidth, int maxVideoHeight, int maxVideoBitrate,
                                              boolean allowNonSeamlessAdaptiveness, boolean allowMixedMimeAdaptiveness,
                                              int viewportWidth, int viewportHeight, boolean orientationMayChange,
                                              TrackSelection.Factory adaptiveVideoTrackSelectionFactory, boolean exceedConstraintsIfNecessary,
                                              boolean exceedRendererCapabilitiesIfNecessary) throws ExoPlaybackException {
        // Only the first group is considered, while ExoPlayer's selector looks through every
        // group.
        TrackGroup group = groups.get(0);
        List<Integer> fitting = new ArrayList<>();
        int lowest = 0;
        for (int i = 0; i < group.length; i++) {
            int bitrate = group.getFormat(i).bitrate;
            if (bitrate == Format.NO_VALUE || bitrate <= maxVideoBitrate) {
                fitting.add(i);
            }
            if (bitrate < group.getFormat(lowest).bitrate) {
                lowest = i;
            }
        }
        if (fitting.size() > 1) {
            int[] tracks = new int[fitting.size()];
            for (int i = 0; i < tracks.length; i++) {
                tracks[i] = fitting.get(i);
            }
            return adaptiveVideoTrackSelectionFactory.createTrackSelection(group, tracks);
        }
        if (fitting.isEmpty() && !exceedConstraintsIfNecessary) {
            return null;
        }
        return new AdaptiveTrackSelection(group, new int[] {fitting.isEmpty() ? lowest : fitting.get(0)}, null);
    }
}
