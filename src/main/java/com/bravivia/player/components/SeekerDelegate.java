/*
 * Receives each seek step, in seconds, while a seek button is held.
 */
package com.bravivia.player.components;

public interface SeekerDelegate {
    void seek(int step);
}
