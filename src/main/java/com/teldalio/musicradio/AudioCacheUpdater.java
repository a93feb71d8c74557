/*
 * Marks one track as downloaded in a cache file and saves it. It works on the live in-memory map
 * when AudioCacheService holds one for that file, otherwise on a copy read from disk, and saves
 * through the same AudioCacheSaver.write as a normal save.
 */
package com.teldalio.musicradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the file PATH downloaded for KEY in the cache file AUDIO_CACHE_FILENAME
 * (which need not be AudioCacheService's current one) and broadcasts SAVED or ERROR with the
 * request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.teldalio.musicradio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.teldalio.musicradio.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map of the default size, so the first
                    // download for a new cache file is still recorded.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the file's name is kept, since getPath joins the key with the cache directory.
            map.setKey(key, new File(intent.getStringExtra("com.teldalio.musicradio.extra.PATH")).getName());
            map.setCached(key, true);
            // On a map read from disk statusListener is null, so no status callback fires.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.teldalio.musicradio.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
