package com.teldalio.musicradio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Looks up a track's info in the background. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Receives a track's tags; empty strings where a tag is missing. */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /** Points the retriever at the source whose tags readTags reads. */
    void setDataSource(MediaMetadataRetriever retriever, P source) {
        // Subclasses that call readTags override this; if they don't, readTags catches this
        // exception and returns four empty tags.
        throw new UnsupportedOperationException();
    }

    /** Title, album, artist and year of the source; all empty when it can't be read. */
    String[] readTags(P source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            // Year tag first; without one, the date's first four digits: 20020115T000000 gives
            // 2002.
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (year == null) {
                String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
                // (?s) lets the date run across lines; a date not starting with four digits gives
                // an empty year.
                year = date.matches("(?s)\\d{4}.*") ? date.substring(0, 4) : "";
            }
            return new String[]{tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST), year};
        } catch (RuntimeException e) {
            // Any failure setting the source or reading tags gives four empty strings, never null.
            return new String[]{"", "", "", ""};
        } finally {
            // release can throw IOException; it is ignored so tags already read are still
            // returned.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // null becomes empty so listeners never get null.
        return value == null ? "" : value;
    }

    /** Hands the tags from readTags to the listener. */
    static void deliver(Listener listener, Object tags) {
        // tags must be the four-element array from readTags, ordered title, album, artist, year.
        String[] t = (String[]) tags;
        listener.onTrackInfo(t[0], t[1], t[2], t[3]);
    }
}
