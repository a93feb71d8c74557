package com.teldalio.musicradio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to its clients. */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a client holding the binder does not keep a destroyed service in memory; get() may
     * return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
