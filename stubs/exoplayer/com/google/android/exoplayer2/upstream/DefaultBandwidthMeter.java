/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2.upstream;

import android.os.Handler;

/** The estimate is the bitrate of the latest transfer; each one is reported to the listener. */
public final class DefaultBandwidthMeter implements BandwidthMeter {
    private final Handler eventHandler;
    private final EventListener eventListener;
    private volatile long bitrateEstimate = NO_ESTIMATE;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public long getBitrateEstimate() {
        return bitrateEstimate;
    }

    void onTransfer(final long bytes, long elapsedMs) {
        final int elapsed = (int) Math.max(1, elapsedMs);
        final long bitrate = bytes * 8000 / elapsed;
        bitrateEstimate = bitrate;
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onBandwidthSample(elapsed, bytes, bitrate);
                }
            });
        }
    }
}
