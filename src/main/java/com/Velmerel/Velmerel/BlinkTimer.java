/*
 * Runs a task repeatedly from the main looper. start() posts a runnable that runs the task and
 * then posts itself again after 500 ms, and stop() removes the pending post, which ends the chain.
 */
package com.Velmerel.Velmerel;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread at a fixed interval until stopped. One on-off cycle of a blinking
 * view takes two ticks.
 */
final class BlinkTimer {

    /** Time between two ticks, in milliseconds. */
    private static final long INTERVAL_MS = 500L;

    /**
     * The handler is bound to the main looper, so the task runs on the UI thread whichever thread
     * calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts ticking. Calling it while running restarts the interval, so it never ticks twice. */
    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
