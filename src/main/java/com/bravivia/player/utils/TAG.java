/*
 * Single log tag used by the utility classes' Log calls.
 */
package com.bravivia.player.utils;

public class TAG {
    public final static String TAG = "bgtv-on";
}
