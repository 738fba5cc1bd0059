/*
 * Stream quality choices, each paired with the string resource that names it.
 */
package com.bravivia.player.model;

import com.bravivia.player.R;

public enum QualityOptions {
    Auto(R.string.qty_auto),
    Hi(R.string.qty_hi),
    Low(R.string.qty_low);

    public final int nameId;

    QualityOptions(int nameId) {
        this.nameId = nameId;
    }
}
