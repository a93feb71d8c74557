package com.teldalio.musicradio;

/** Reads the title, album, artist and year tags of a remote file. */
public class StreamInfoTask extends TrackInfoTask<String> {
    private final TrackInfoTask.Listener listener;

    public StreamInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        return null;
    }
}
