package com.teldalio.musicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the cache file FILENAME (written by AudioCacheSaver), registers the map with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.teldalio.musicradio.extra.FILENAME");
        String result = "LOADED";
        // The map is registered only when the whole file parses; after any error no map is put.
        try {
            AudioCacheService.putCache(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.teldalio.musicradio.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    /** The map in the app's file fileName: one line per entry, uri TAB state TAB cached TAB key TAB position. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // There is no delete listener, so an entry dropped over the size limit while reading
        // reports to no one.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Limit -1 keeps trailing empty fields. For example "u\tS\tfalse\t\t0" gives five
                // fields, the fourth "".
                String[] field = line.split("\t", -1);
                // Lines are stored least recently used first, so adding them in turn restores the
                // access order.
                CacheItem item = map.item(field[0]);
                item.state = CacheItem.CacheState.valueOf(field[1]);
                // Anything other than "true", in any case, reads as false.
                item.pinned = Boolean.parseBoolean(field[2]);
                item.fileName = field[3].isEmpty() ? null : field[3];
                item.progress = Integer.parseInt(field[4]);
            }
        }
        return map;
    }
}
