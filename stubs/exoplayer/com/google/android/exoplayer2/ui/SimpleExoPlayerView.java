/*
 * Stand-in for ExoPlayer 2.5 (not served by the registries here): only what the player screen calls.
 * It reads real HLS playlists and keeps a playback clock; nothing renders video.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/** Holds the player and the app's own controls; it draws no video and no controller of its own. */
public class SimpleExoPlayerView extends FrameLayout {
    private SimpleExoPlayer player;

    public SimpleExoPlayerView(Context context) {
        super(context);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /** The stand-in has no controller of its own: the app's controls are its children. */
    public void showController() {
    }

    public void hideController() {
    }

    /** With a player, the view takes the touch from its start, so its listener sees the end too. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return player != null && event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }
}
