package com.bravivia.player.model;

/**
 * What the player screen asks of the video player. Positions and durations are in milliseconds,
 * steps in seconds.
 */
public interface Player {
    String getCurrentUrl();
    void play(ChannelChange cc);
    void toggleMute();
    void seekBackBy(int step);
    void seekBack();
    void seekAheadBy(int step);
    void seekAhead();
    void backToLive();
    void showControls();
    void togglePause();
    void show();
    void hide();
    void release();
    void stop();
    long getCurrentPosition();
    /** The live edge, or 0 when it is not known. */
    long getDefaultPosition();
    long getDuration();
    void seekTo(long position);
    int getState();
    void showSeekBar();
    /** Where the stream is to start once ready, or null. */
    Long getDesiredPosition();
    void desiredPositionSet();
}
