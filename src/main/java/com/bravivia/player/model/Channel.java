/*
 * Holds one channel's state for the menu: its fixed cid, the row view that shows it, its name and
 * logo, the current broadcast's title and time, and broadcastStartTime for progress. The
 * recordings and programme flags can only be switched on and never back off. Once a channel is
 * marked, it keeps the mark for the life of the object.
 */
package com.bravivia.player.model;

import android.graphics.Bitmap;
import android.view.View;

public class Channel {
    public final int cid;
    /** Start of the current broadcast in milliseconds since midnight. */
    public long broadcastStartTime;
    /**
     * The menu row showing this channel; it stays null until setView is called.
     */
    private View view;
    private String name;
    private Bitmap logo;
    private boolean hasRecordings;
    private boolean hasProgram;
    private String currentBroadcast;
    private String currentBroadcastTime;

    public Channel(int cid) {
        this.cid = cid;
    }

    public View getView() { return view; }
    public void setView(View view) { this.view = view; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Bitmap getLogo() { return logo; }
    public void setLogo(Bitmap logo) { this.logo = logo; }
    public boolean hasRecordings() { return hasRecordings; }
    public void setHasRecordings() { hasRecordings = true; }
    public boolean hasProgram() { return hasProgram; }
    public void setHasProgram() { hasProgram = true; }
    public String getCurrentBroadcast() { return currentBroadcast; }
    public void setCurrentBroadcast(String currentBroadcast) { this.currentBroadcast = currentBroadcast; }
    public String getCurrentBroadcastTime() { return currentBroadcastTime; }
    public void setCurrentBroadcastTime(String currentBroadcastTime) { this.currentBroadcastTime = currentBroadcastTime; }
}
