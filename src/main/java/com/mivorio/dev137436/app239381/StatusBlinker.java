/*
 * start schedules the first run after 500 ms, and each run does the task and reschedules itself
 * while running holds. stop clears the flag and removes the pending post.
 */
package com.mivorio.dev137436.app239381;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second, from start until stop.
 */
final class StatusBlinker implements Runnable {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    StatusBlinker(Runnable task) {
        this.task = task;
    }

    void start() {
        // The flag keeps repeated starts from queuing a second chain of posts.
        if (!running) {
            running = true;
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    public void run() {
        if (running) {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
