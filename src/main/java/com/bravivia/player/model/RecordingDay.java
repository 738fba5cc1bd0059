/*
 * Groups one day's broadcasts with the date text shown for that day and its day stamp.
 */
package com.bravivia.player.model;

import java.util.List;

public class RecordingDay {
    public final String date;
    public final List<Broadcast> broadcasts;
    /** Whole days since the epoch. */
    public final int stamp;

    public RecordingDay(String date, List<Broadcast> broadcasts, int stamp) {
        this.date = date;
        this.broadcasts = broadcasts;
        this.stamp = stamp;
    }
}
