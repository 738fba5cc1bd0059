/*
 * Contract SwiperDelegate uses to toggle visibility and check enablement.
 */
package com.bravivia.player.activities;

public interface VisibilityController {
    void show();
    void hide();
    boolean isVisible();
    boolean enabled();
}
