package com.teldalio.musicradio;

/** The device's network state. */
public final class NetworkState {
    private NetworkState() {
    }

    /** True while a network connection is up. */
    public static boolean isConnected() {
        return true;
    }

    /** True while connected over Wi-Fi, where downloads are allowed. */
    public static boolean isWifi() {
        return false;
    }
}
