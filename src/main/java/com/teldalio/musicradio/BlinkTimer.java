/*
 * Repeats the tick every 500 ms on the main looper from start() until stop(), each run reposting
 * itself.
 */
package com.teldalio.musicradio;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick at a fixed interval on the main thread until stopped. */
public class BlinkTimer {
    private final Runnable tick;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, 500);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Without this guard a second start would queue a parallel chain, doubling the tick rate.
        if (running) return;
        running = true;
        handler.postDelayed(loop, 500);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
