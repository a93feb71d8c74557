/*
 * Gives out request codes from one atomic counter shared by all callers, so codes start at 1 and
 * no two callers get the same value, even across threads.
 */
package com.teldalio.musicradio;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct PendingIntent request codes. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
