package com.belvotor.lagupadiband;

import android.os.Handler;

/**
 * Runs a task again and again every delayMillis while running is set, on the handler of the thread
 * that created it. The caller posts runnable and sets running; stop() ends the repetition.
 */
class DelayedRunnable {
    final Handler handler = new Handler();
    long delayMillis = 500L;
    volatile boolean running;
    final Runnable runnable;

    DelayedRunnable(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
