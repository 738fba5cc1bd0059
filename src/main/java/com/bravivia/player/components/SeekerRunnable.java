package com.bravivia.player.components;

/**
 * Seeks once each time it runs, while a seek button is held. The longer the hold, the bigger the
 * step: once the hold reaches hold[i] tenths of a second, the step is steps[i + 1] seconds.
 */
public class SeekerRunnable implements Runnable {
    public static int[] hold = {10, 30, 60, 100};
    public static int[] steps = {15, 30, 60, 120};

    private final SeekerDelegate delegate;
    private final long start = System.currentTimeMillis();
    private int index;

    public SeekerRunnable(SeekerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        long held = System.currentTimeMillis() - start;
        while (index < hold.length - 1 && held >= hold[index] * 100L) {
            index++;
        }
        delegate.seek(steps[index]);
    }
}
