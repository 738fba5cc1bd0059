/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2;

/** One window at most: the loaded media playlist. */
public class Timeline {
    public static final Timeline EMPTY = new Timeline(null);

    public static final class Window {
        public long defaultPositionUs;
        public long durationUs;
        /** A live playlist: it has no end, and its default position is the live edge. */
        public boolean isDynamic;
    }

    private final Window window;

    Timeline(Window window) {
        this.window = window;
    }

    public static Timeline of(long durationUs, boolean isDynamic) {
        Window window = new Window();
        window.durationUs = durationUs;
        window.isDynamic = isDynamic;
        window.defaultPositionUs = isDynamic ? durationUs : 0;
        return new Timeline(window);
    }

    public int getWindowCount() {
        return window == null ? 0 : 1;
    }

    public Window getWindow(int windowIndex, Window out) {
        if (windowIndex >= getWindowCount()) {
            throw new IndexOutOfBoundsException("No window " + windowIndex);
        }
        out.defaultPositionUs = window.defaultPositionUs;
        out.durationUs = window.durationUs;
        out.isDynamic = window.isDynamic;
        return out;
    }
}
