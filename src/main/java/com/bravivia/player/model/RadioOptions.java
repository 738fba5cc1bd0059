/*
 * A two-valued option, Yes or No, with no data of its own.
 */
package com.bravivia.player.model;

public enum RadioOptions {
    Yes,
    No
}
