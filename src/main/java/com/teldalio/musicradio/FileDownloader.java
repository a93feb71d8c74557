/*
 * Runs download requests one at a time on the IntentService worker thread, writing each body to a
 * ".part" file beside TO_PATH, renaming it when complete and reporting each stage as a local
 * broadcast. A cancel is recorded in a shared map as soon as it arrives, and the copy loop checks
 * that map before every read. A download stops when its URI's recorded cancel time is at or after
 * its own TIMESTAMP, so later requests for the same URI still run.
 */
package com.teldalio.musicradio;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR, each with the request's extras. Action CANCEL stops the downloads of FROM_URI requested
 * before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.teldalio.musicradio.extra.";
    private static final String CANCEL = "com.teldalio.musicradio.FileDownloader.action.CANCEL";
    /** URI -> time of its latest cancel request. */
    private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here, as the running download would hold a queued cancel back until it ends
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // Each cancel overwrites the URI's earlier entry; a missing TIMESTAMP stores 0.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already recorded on arrival, so its queued copy has nothing left to do.
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // The side file keeps a partial body from appearing at TO_PATH; it is deleted on cancel or
        // error.
        File part = new File(toPath + ".part");
        send(result(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + ": " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lowercased: "Text/HTML;
            // charset=UTF-8" is checked as "text/html". With no header or no list the check is
            // skipped.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable type " + type + ": " + fromUri);
            }
            // total is -1 when the server sends no length; reported starts at 0, so the first
            // chunk normally triggers a PROGRESS broadcast.
            long total = connection.getContentLength(), done = 0, reported = 0;
            boolean cancelled;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int n;
                // Checking before each read stops a cancelled copy within one 16 KB chunk;
                // cancelled stays false only when the stream reaches its end.
                while (!(cancelled = isCancelled(fromUri, timestamp)) && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Limits PROGRESS broadcasts to at most one per 500 ms of elapsed real time.
                    if (SystemClock.elapsedRealtime() - reported >= 500) {
                        reported = SystemClock.elapsedRealtime();
                        send(result(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                part.delete();
                send(result(intent, "CANCELLED"));
            } else if (part.renameTo(new File(toPath))) {
                send(result(intent, "DOWNLOADED"));
            } else {
                // The catch below then deletes the part file and reports ERROR with this message.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancels.get(fromUri);
        // A cancel at 1000 stops a request with TIMESTAMP 1000 but not one with 1001.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private static Intent result(Intent request, String what) {
        // Receivers get the stage as the action suffix, and all request extras, so they can match
        // it to FROM_URI and TO_PATH.
        return new Intent("com.teldalio.musicradio.FileDownloader.broadcast." + what)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
