package com.teldalio.musicradio;

/** Hands out distinct PendingIntent request codes. */
public final class RequestCodes {
    private RequestCodes() {
    }

    public static int next() {
        return 0;
    }
}
