package com.bravivia.player.model;

/**
 * One broadcast of a recordings or programme list. The server is the address that the list gives
 * for the broadcast (its "url"), where the recording is played from.
 */
public class Broadcast {
    public final String time;
    public final int timeStamp;
    public final String name;
    public final String server;
    public final Integer bid;

    public Broadcast(String time, int timeStamp, String name, String url, Integer bid) {
        this.time = time;
        this.timeStamp = timeStamp;
        this.name = name;
        this.server = url;
        this.bid = bid;
    }
}
