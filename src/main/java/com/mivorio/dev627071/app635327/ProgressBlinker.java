/*
 * Repeats a runnable on the main looper every 500 ms until stopped; tick reposts itself after each
 * run, so one pending callback keeps the loop going.
 */
package com.mivorio.dev627071.app635327;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its runnable on the main thread every half second while started.
 */
class ProgressBlinker {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    ProgressBlinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    void start() {
        // Removing first means a second start restarts the single loop instead of adding another;
        // the first run comes one interval later.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
