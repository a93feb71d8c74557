/*
 * Saves the in-memory cache map named by the request to the app's private files, one tab-separated
 * line per entry, then reports the outcome with a local broadcast. The service enters the
 * foreground in onCreate, and AudioCacheUpdater reuses write and startInForeground.
 */
package com.teldalio.musicradio;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes AudioCacheService.getCache(FILENAME) to the app's file FILENAME and broadcasts SAVED or
 * ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, before any intent is handled, because a service started with
        // startForegroundService must call startForeground soon after it starts.
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.teldalio.musicradio.extra.FILENAME");
        String result = "SAVED";
        try {
            // If getCache returns null, the synchronized block in write throws
            // NullPointerException, which the catch below turns into ERROR.
            write(this, fileName, AudioCacheService.getCache(fileName));
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.teldalio.musicradio.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.teldalio.musicradio.extra.FILENAME", fileName));
    }

    /** Writes map in the form AudioCacheLoader.read reads, through a temporary file. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(fileName), part = new File(file.getPath() + ".part");
        // The synchronized AudioCacheMap methods take this same lock, so entries cannot change
        // while they are written.
        synchronized (map) {
            try (Writer out = new OutputStreamWriter(new FileOutputStream(part), "UTF-8")) {
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.write(entry.getKey() + "\t" + item.state + "\t" + item.pinned + "\t"
                            + (item.fileName != null ? item.fileName : "") + "\t" + item.progress + "\n");
                }
            }
            // The old file is replaced only after every line is written; if writing throws, only
            // the .part file is touched.
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        }
    }

    /** Puts service in the foreground, as a start by startForegroundService requires. */
    static void startInForeground(Service service) {
        String title = service.getString(R.string.audio_manager_notification_channel);
        // Notification channels exist only from Android 8.0 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_cache", title, NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(title).setSmallIcon(android.R.drawable.stat_sys_download).build());
    }
}
