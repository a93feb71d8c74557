/*
 * Lists the cache operations callers use, each keyed by the remote uri a file comes from. It also
 * declares a listener that is told when a cached file's state changes.
 */
package com.teldalio.musicradio;

import android.app.PendingIntent;

/** The download cache, as AudioCacheService offers it. */
public interface TrackInfoLoader {

    interface CacheStatusListener {
        /**
         * The changed item is named by its file name here, not by its source uri.
         */
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    boolean downloadItem(String fromUri, boolean overwriteOld, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void setItemProgress(String fromUri, int progress);

    void setItemProgress(String fromUri, int progress, CacheItem.CacheState state);

    void setItemState(String fromUri, CacheItem.CacheState state);

    void setItemFlag(String fromUri, boolean flag);

    CacheItem getItem(String fromUri);

    boolean isItemPresent(String fromUri);

    boolean isItemCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);
}
