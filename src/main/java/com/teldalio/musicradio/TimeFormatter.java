package com.teldalio.musicradio;

import java.util.Locale;

/** Formats a playback position. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(int millis) {
        // Rounds down to whole seconds: 3725999 ms gives 1:02:05 and 59999 ms gives 0:59.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        // Locale.US keeps the digits ASCII.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
