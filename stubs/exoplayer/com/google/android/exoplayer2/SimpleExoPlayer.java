/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * prepare loads the playlist on a thread of its own: the variants go to the track selector, the
 * chosen variant's media playlist gives the duration, then the listeners hear READY on the main
 * looper. The position follows the clock while playing; a finished playlist (with
 * #EXT-X-ENDLIST) ends with ENDED, a live one keeps to its live edge.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private final TrackSelector trackSelector;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable ending = new Runnable() {
        @Override
        public void run() {
            positionMs = getDuration();
            state = STATE_ENDED;
            notifyState();
        }
    };
    private volatile int generation;
    private volatile boolean released;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long anchorMs;
    private float volume = 1f;
    private Timeline timeline = Timeline.EMPTY;
    private final Timeline.Window window = new Timeline.Window();
    private TrackSelection selection;

    SimpleExoPlayer(TrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(final MediaSource mediaSource) {
        final int prepared = ++generation;
        main.removeCallbacks(ending);
        timeline = Timeline.EMPTY;
        selection = null;
        positionMs = 0;
        state = STATE_BUFFERING;
        notifyState();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TrackGroupArray groups = mediaSource.prepare();
                    final TrackSelection chosen = trackSelector.selectTracks(groups).get(0);
                    final Timeline loaded = mediaSource.load(chosen.getSelectedFormat(), chosen.getSelectionReason());
                    post(prepared, new Runnable() {
                        @Override
                        public void run() {
                            selection = chosen;
                            timeline = loaded;
                            timeline.getWindow(0, window);
                            positionMs = window.defaultPositionUs / 1000;
                            anchorMs = SystemClock.elapsedRealtime();
                            state = STATE_READY;
                            notifyState();
                            scheduleEnding();
                        }
                    });
                } catch (final Exception e) {
                    post(prepared, new Runnable() {
                        @Override
                        public void run() {
                            state = STATE_IDLE;
                            for (EventListener listener : listeners) {
                                listener.onPlayerError(new ExoPlaybackException(e));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /** Runs on the main looper unless a later prepare or a release came first. */
    private void post(final int prepared, final Runnable r) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (prepared == generation && !released) {
                    r.run();
                }
            }
        });
    }

    private void notifyState() {
        final boolean when = playWhenReady;
        final int now = state;
        post(generation, new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(when, now);
                }
            }
        });
    }

    private boolean advancing() {
        return state == STATE_READY && playWhenReady;
    }

    private void scheduleEnding() {
        main.removeCallbacks(ending);
        if (advancing() && !window.isDynamic) {
            main.postDelayed(ending, Math.max(0, getDuration() - getCurrentPosition()));
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        positionMs = getCurrentPosition();
        anchorMs = SystemClock.elapsedRealtime();
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
        scheduleEnding();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void seekTo(long ms) {
        // A seek made before the timeline loads is dropped here, unlike ExoPlayer, which keeps it
        // pending and applies it once the timeline arrives.
        if (timeline.getWindowCount() == 0) {
            return;
        }
        positionMs = Math.max(0, Math.min(ms, getDuration()));
        anchorMs = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED) {
            state = STATE_READY;
            notifyState();
        }
        scheduleEnding();
        post(generation, new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPositionDiscontinuity();
                }
            }
        });
    }

    @Override
    public void seekToDefaultPosition() {
        if (timeline.getWindowCount() > 0) {
            seekTo(window.defaultPositionUs / 1000);
        }
    }

    @Override
    public long getCurrentPosition() {
        if (timeline.getWindowCount() == 0) {
            return 0;
        }
        long position = positionMs + (advancing() ? SystemClock.elapsedRealtime() - anchorMs : 0);
        return Math.min(position, getDuration());
    }

    @Override
    public long getDuration() {
        return timeline.getWindowCount() == 0 ? C.TIME_UNSET : window.durationUs / 1000;
    }

    @Override
    public int getCurrentWindowIndex() {
        return 0;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return timeline;
    }

    /** The variant that the track selection picks now. */
    public Format getVideoFormat() {
        return selection == null ? null : selection.getSelectedFormat();
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public void release() {
        released = true;
        main.removeCallbacks(ending);
    }
}
