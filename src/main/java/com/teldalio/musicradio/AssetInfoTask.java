package com.teldalio.musicradio;

import android.content.res.AssetFileDescriptor;

/** Reads the title, album, artist and year tags of an asset. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoTask.Listener listener;

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        return null;
    }
}
