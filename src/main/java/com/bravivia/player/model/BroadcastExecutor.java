/*
 * Starts playback of a given broadcast on the channel with the given cid.
 */
package com.bravivia.player.model;

public interface BroadcastExecutor {
    void startBroadcast(Broadcast broadcast, String cid);
}
