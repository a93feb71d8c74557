package com.teldalio.musicradio;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries: track URI -> CacheItem. A cached file lives in the cache directory
 * under its entry's key. Past maxItems the least recently used entry is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean isDeleted);
    }

    /**
     * With maxItems 0, every entry added is dropped again at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public TrackInfoLoader.CacheStatusListener statusListener;
    public FileDeleteListener deleteListener;
    private final int maxItems;
    /** In access order, least recently used first (the order of the cache file). */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, FileDeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /** The entry of uri; a new one is added if there is none. */
    synchronized CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            // The same new item is returned even when the size check below drops it straight away.
            items.put(uri, item = new CacheItem());
            if (items.size() > maxItems) {
                // In access order the first key is the least recently used; get and put both count
                // as use.
                drop(items.keySet().iterator().next());
            }
        }
        return item;
    }

    private void drop(final String uri) {
        // The path is read before removal, because getPath looks the key up in items.
        final String path = getPath(uri);
        // Only pinned entries have their file deleted. The callback reports the uri, the path and
        // whether the delete worked.
        if (items.remove(uri).pinned) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean ok) {
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(uri, path, ok);
                    }
                }
            }).execute(path);
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gives CacheItem.empty() and, unlike item(), adds no entry.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setState(String uri, CacheItem.CacheState state) {
        // Adds an entry if uri has none, which may drop the least recently used one.
        item(uri).state = state;
        // The listener runs while this map's lock is held.
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).pinned = cached;
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).pinned;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setProgress(String uri, int progress, CacheItem.CacheState state) {
        // The progress is stored before the listener hears of the new state.
        setProgress(uri, progress);
        setState(uri, state);
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.teldalio.musicradio/cache").getPath();
    }

    /** A file name for uri: a hash of the whole uri, then its last segment. */
    public String generateKey(String uri) {
        // toHexString prints a negative hash as unsigned hex, so no '-' appears. For example
        // ".../My Song!.mp3" ends in "_My_Song_.mp3".
        return Integer.toHexString(uri.hashCode()) + "_" + uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
    }

    public synchronized void setKey(String uri, String key) {
        item(uri).fileName = key;
    }

    /** The key of uri's file, "" if it has none. */
    public synchronized String getFileName(String uri) {
        String key = getItem(uri).fileName;
        return key != null ? key : "";
    }

    /** The path of uri's file in the cache directory, "" if it has no key. */
    public String getPath(String uri) {
        String key = getFileName(uri);
        // An empty key gives "", never the directory path itself.
        return key.isEmpty() ? "" : new File(getDirectory(), key).getPath();
    }

    /**
     * Copies other's entries into this map: states and positions, and the file (key and cached
     * flag) where other knows one.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Holding both locks keeps both maps from changing during the copy.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Entries missing here are added, which may drop this map's least recently used
                // entries.
                CacheItem from = entry.getValue(), to = item(entry.getKey());
                to.state = from.state;
                to.progress = from.progress;
                // When other has a null key, this map keeps its own file key and cached flag.
                if (from.fileName != null) {
                    to.fileName = from.fileName;
                    to.pinned = from.pinned;
                }
            }
        }
    }
}
