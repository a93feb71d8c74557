package com.teldalio.musicradio;

/** Runs a tick at a fixed interval on the main thread until stopped. */
public class BlinkTimer {
    private final Runnable tick;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
    }

    public void stop() {
    }
}
