package com.bravivia.player.model;

/**
 * A stream to play and, optionally, the position to seek to once it is ready.
 */
public class ChannelChange {
    public final String url;
    public Long position;

    public ChannelChange(String url) {
        this(url, null);
    }

    public ChannelChange(String url, Long position) {
        this.url = url;
        this.position = position;
    }
}
