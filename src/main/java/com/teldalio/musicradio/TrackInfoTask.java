package com.teldalio.musicradio;

import android.os.AsyncTask;

/** Looks up a track's info in the background. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Receives a track's tags; empty strings where a tag is missing. */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }
}
