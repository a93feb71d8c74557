/*
 * Reads the chosen player type from the default shared preferences, or STREAM when none is stored;
 * a stored string naming no PlayerType constant makes valueOf throw.
 */
package com.teldalio.musicradio;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings. */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
