package com.teldalio.musicradio;

import android.util.Log;

/** Stand-in for the analytics service: it only logs the screen views. */
final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /**
     * Writes one info line to the log per call; nothing else happens.
     */
    static void logScreenView(String type, String title) {
        Log.i(TAG, "screen view: " + type + " / " + title);
    }
}
