package com.teldalio.musicradio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state. It takes no Context: the first station screen (AndromoActivity)
 * hands it the application context. Until then (e.g. a service running alone) it cannot see the
 * network and reports no connection.
 */
public final class NetworkState {
    private static volatile Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        // Only the application context is kept, so no screen's context is held after that screen
        // closes.
        appContext = context.getApplicationContext();
    }

    /** True while a network connection is up. */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** True while connected over Wi-Fi, where downloads are allowed. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // Only Wi-Fi counts. Mobile data and other network types give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        Context context = appContext;
        // Before init() there is no context, and callers see no network.
        if (context == null) return null;
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
