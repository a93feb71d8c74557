package com.teldalio.musicradio;

/** A live stream's status, as its server's 7.html tells it. */
public class StreamStatus {
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    /** Non-zero while the stream is online. */
    public int online;
    private String songTitle = "";

    /** The shared status of a stream that gave none; compared by reference. */
    public static StreamStatus empty() {
        return null;
    }

    /** The song playing; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
