package com.teldalio.musicradio;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad service: it loads no ads, so the banner container stays empty. */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Leaves the container as it was: no view is added to it.
     */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
