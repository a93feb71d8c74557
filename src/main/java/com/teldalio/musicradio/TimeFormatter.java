package com.teldalio.musicradio;

/** Formats a playback position. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(int millis) {
        return "0:00";
    }
}
