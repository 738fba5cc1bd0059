/*
 * A callback that takes one String and returns nothing.
 */
package com.bravivia.player.components;

public interface StringArgMethod {
    void act(String arg);
}
