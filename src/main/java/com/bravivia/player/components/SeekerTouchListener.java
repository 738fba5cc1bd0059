package com.bravivia.player.components;

import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holding the button seeks again and again with growing steps until it is released. The event is
 * never consumed, so a short tap still reaches the click listener.
 */
public class SeekerTouchListener implements View.OnTouchListener {
    private static final long REPEAT_MS = 500;
    private static final ScheduledExecutorService repeater = new ScheduledThreadPoolExecutor(1);

    private final SeekerDelegate delegate;
    private ScheduledFuture<?> seeking;

    public SeekerTouchListener(SeekerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stop();
                seeking = repeater.scheduleAtFixedRate(new SeekerRunnable(delegate), REPEAT_MS, REPEAT_MS, TimeUnit.MILLISECONDS);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stop();
                break;
        }
        return false;
    }

    private void stop() {
        if (seeking != null) {
            seeking.cancel(false);
            seeking = null;
        }
    }
}
