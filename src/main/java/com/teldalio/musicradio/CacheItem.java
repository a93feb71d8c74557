package com.teldalio.musicradio;

/** A track's entry in the download cache. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The file is fully cached and kept. */
    public boolean pinned;
    /** The cached file's name in the cache directory. */
    public String fileName;
    /** The saved playback position (ms). */
    public int progress;

    /**
     * A fresh item in state NONE, unpinned, with no file name and position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
