/*
 * Reads one asset's tags on a background thread and hands them to the listener once the task
 * finishes; the caller opens the descriptor and this task closes it.
 */
package com.teldalio.musicradio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the title, album, artist and year tags of an asset. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoTask.Listener listener;

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
        // An asset descriptor may cover only a slice of a larger file, hence the offset and
        // length.
        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        try {
            return readTags(files[0]);
        } finally {
            // Runs whether readTags returns or throws.
            try {
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object tags) {
        deliver(listener, tags);
    }
}
