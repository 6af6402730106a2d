/*
 * Runs a task every 500 ms on the main looper between start() and stop(). The tick runnable
 * reposts itself after each run. The running flag keeps a second start() from queuing a second
 * chain, and the first run comes one interval after start(), not at once.
 */
package net.WeltaFen.quranmp3;

import android.os.Handler;
import android.os.Looper;

/** Runs its task every half second on the main thread while started. */
class BlinkHandler {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that runs after stop() has cleared the flag neither runs the task nor reposts
            // itself.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    BlinkHandler(Runnable task) {
        this.task = task;
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
