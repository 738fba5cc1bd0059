/*
 * Turns a horizontal swipe on the screen into a slide animation that hides a shown view or reveals
 * a hidden one. A VisibilityController reports whether swiping is enabled and whether the view is
 * visible, and performs the actual show and hide. delegate records the touch-down point, judges
 * the swipe on touch-up, and calls act, which callers may also invoke directly.
 */
package com.bravivia.player.activities;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SwiperDelegate {

    private static final int ANIMATION_DURATION = 200;

    private static final float HORIZ_RATIO = 0.2f;
    private static final float VERT_RATIO = 0.15f;

    /**
     * Screen size captured once in the constructor; it is used both for the swipe thresholds and
     * as the full slide distance.
     */
    private int HORIZONTAL_SIZE;
    private int VERTICAL_SIZE;
    private float HORIZONTAL_SWIPE_THRESHOLD;
    private float VERTICAL_SWIPE_THRESHOLD;


    private VisibilityController controller;
    private View view;

    private int xStart;
    private int yStart;

    public SwiperDelegate(Activity context, View view, VisibilityController controller) {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        HORIZONTAL_SIZE = size.x;
        VERTICAL_SIZE = size.y;

        // For example, on a 1920x1080 display a swipe must travel more than 384 px sideways while
        // drifting less than 162 px vertically.
        HORIZONTAL_SWIPE_THRESHOLD = HORIZONTAL_SIZE * HORIZ_RATIO;
        VERTICAL_SWIPE_THRESHOLD = VERTICAL_SIZE * VERT_RATIO;

        setProperties(view, controller);

    }

    public void setProperties(View view, VisibilityController controller) {
        this.view = view;
        this.controller = controller;
    }

    /**
     * xStart and yStart are only updated on ACTION_DOWN, so the check on ACTION_UP relies on the
     * down event having passed through here first. Returns true only when a swipe triggered an
     * animation.
     */
    public boolean delegate(MotionEvent motionEvent) {
        boolean ret = false;

        if (controller.enabled()) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                xStart = (int) motionEvent.getX();
                yStart = (int) motionEvent.getY();
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                int xEnd = (int) motionEvent.getX();
                int yEnd = (int) motionEvent.getY();

                if (Math.abs(xEnd - xStart) > HORIZONTAL_SWIPE_THRESHOLD && Math.abs(yEnd - yStart) < VERTICAL_SWIPE_THRESHOLD) {
                    act(xEnd - xStart > 0, null);
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * positive means a swipe toward larger x. A shown view slides off by one screen width in that
     * direction and is hidden when the slide ends. A hidden view is shown first and slides in from
     * the opposite side. dy is 0, so the motion is horizontal only.
     */
    public void act(boolean positive, Runnable animationEndCallback) {
        final boolean showing = controller.isVisible();
        int sign = positive ? 1 : -1;

        final TranslateAnimation animation;
        float dy = 0;
        if (showing) {
            animation = new TranslateAnimation(0, HORIZONTAL_SIZE * sign, 0, VERTICAL_SIZE * dy);
        } else {
            animation = new TranslateAnimation(-HORIZONTAL_SIZE * sign, 0, -VERTICAL_SIZE * dy, 0);
        }
        animation.setDuration(ANIMATION_DURATION);
        animation
                .setAnimationListener(
                        new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Calling show before the first frame keeps the view visible while
                                // it slides in.
                                if (!showing) {
                                    controller.show();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The callback runs only after a hide; a reveal never invokes it.
                                if (showing) {
                                    controller.hide();

                                    if (animationEndCallback != null) {
                                        animationEndCallback.run();
                                    }
                                }
                            }
                        });

        view.startAnimation(animation);
    }
}
