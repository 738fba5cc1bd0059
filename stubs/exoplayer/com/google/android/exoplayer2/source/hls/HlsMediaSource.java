/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A master playlist gives one variant per #EXT-X-STREAM-INF (its BANDWIDTH, then its URI on the
 * next line); a media playlist is its own single variant. The media playlist's #EXTINF durations
 * add up to the stream's duration; #EXT-X-ENDLIST marks it finished.
 */
public final class HlsMediaSource implements MediaSource {
    private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");
    private static final Pattern EXTINF = Pattern.compile("(?m)^#EXTINF:([\\d.]+)");

    private final Uri uri;
    private final HlsDataSourceFactory dataSourceFactory;
    private final Handler eventHandler;
    private final AdaptiveMediaSourceEventListener eventListener;
    private String playlist;

    /**
     * minLoadableRetryCount is ignored, so a failed playlist load throws at once, whereas
     * ExoPlayer retries a failing load at least that many times before it reports the error.
     */
    public HlsMediaSource(Uri uri, HlsDataSourceFactory dataSourceFactory, int minLoadableRetryCount,
                          Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public TrackGroupArray prepare() throws IOException {
        playlist = new String(dataSourceFactory.load(uri), StandardCharsets.UTF_8);
        List<Format> variants = new ArrayList<>();
        String[] lines = playlist.split("\\r?\\n");
        for (int i = 0; i < lines.length - 1; i++) {
            if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
                Matcher bandwidth = BANDWIDTH.matcher(lines[i]);
                String variant = URI.create(uri.toString()).resolve(lines[i + 1].trim()).toString();
                variants.add(new Format(variant, bandwidth.find() ? Integer.parseInt(bandwidth.group(1)) : Format.NO_VALUE));
            }
        }
        if (variants.isEmpty()) {
            variants.add(new Format(uri.toString(), Format.NO_VALUE));
        }
        return new TrackGroupArray(new TrackGroup(variants.toArray(new Format[0])));
    }

    @Override
    public Timeline load(final Format variant, final int selectionReason) throws IOException {
        final long start = SystemClock.elapsedRealtime();
        final byte[] bytes = variant.id.equals(uri.toString())
                ? playlist.getBytes(StandardCharsets.UTF_8) : dataSourceFactory.load(Uri.parse(variant.id));
        String media = new String(bytes, StandardCharsets.UTF_8);
        double seconds = 0;
        Matcher extinf = EXTINF.matcher(media);
        while (extinf.find()) {
            seconds += Double.parseDouble(extinf.group(1));
        }
        final long durationMs = (long) (seconds * 1000);
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    long now = SystemClock.elapsedRealtime();
                    eventListener.onLoadCompleted(new DataSpec(Uri.parse(variant.id)), C.DATA_TYPE_MANIFEST,
                            C.TRACK_TYPE_VIDEO, variant, selectionReason, null, 0, durationMs, now, now - start, bytes.length);
                }
            });
        }
        return Timeline.of(durationMs * 1000, !media.contains("#EXT-X-ENDLIST"));
    }
}
