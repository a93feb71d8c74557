package com.teldalio.musicradio;

import android.content.Context;

/** The station name shared when nothing is playing. */
public final class StationNames {
    private StationNames() {
    }

    /**
     * Always the app name string resource, whatever context is passed.
     */
    public static int getDefaultId(Context context) {
        return R.string.app_name;
    }

    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
