/*
 * Reads a remote file's tags on a background thread through readTags, which it inherits. The
 * retriever is given the uri with an empty header map, and the four strings reach the listener on
 * the main thread.
 */
package com.teldalio.musicradio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title, album, artist and year tags of a remote file. */
public class StreamInfoTask extends TrackInfoTask<String> {
    private final TrackInfoTask.Listener listener;

    public StreamInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }

    @Override
    protected Object doInBackground(String... uris) {
        // Only the first uri is read.
        return readTags(uris[0]);
    }

    @Override
    protected void onPostExecute(Object tags) {
        deliver(listener, tags);
    }
}
