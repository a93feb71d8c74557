package com.teldalio.musicradio;

/** Reads a live stream's status from its server's 7.html. */
public class StreamInfoTask2 extends TrackInfoTask<String> {

    public interface Listener {
        /** The stream's status, or StreamStatus.empty() when the server gave none. */
        void onStreamStatus(StreamStatus status);
    }

    private final Listener listener;

    public StreamInfoTask2(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        return null;
    }
}
