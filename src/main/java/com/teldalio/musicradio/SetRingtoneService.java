/*
 * Handles each request on the IntentService worker thread. It reads the item and sound type from
 * the extras, inserts a MediaStore audio row flagged for that type, copies the track's bytes into
 * it, and then makes that row the default sound. On Android Q and later, MediaStore places the
 * file by relative path and the bytes go through the content resolver. Before Q, the service
 * creates the directory and writes the file at the path recorded in DATA. A live stream, an
 * IOException or a SecurityException ends in ERROR, and the broadcast carries back all of the
 * request's extras.
 */
package com.teldalio.musicradio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to the public
 * directory of that type, adds it to MediaStore and broadcasts RINGTONE_SET or ERROR with the
 * request's extras. A live stream has no file to copy (ERROR).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Both the extra keys and the broadcast actions are built on this prefix, for example PREFIX +
     * "RINGTONE_SET".
     */
    private static final String PREFIX = "com.teldalio.musicradio.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // Without the extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            if (!item.type.isLiveStream()) {
                // The name is everything after the last slash, so "songs/a.mp3" gives "a.mp3"; a
                // uri with no slash is used whole, because lastIndexOf returns -1.
                String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
                // Any type other than alarm or notification goes to the ringtones directory.
                String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
                File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                // For each of the three known types exactly one flag is true; any other type
                // leaves all three false.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                if (scoped) {
                    // Scoped storage: MediaStore makes the file in the public directory
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                } else {
                    file.getParentFile().mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                }
                // The row exists before any bytes are written, so a failed copy below has to
                // delete it again.
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                try (InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
                     OutputStream out = scoped ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException | SecurityException e) {
                    // Removes the half-written row, then rethrows so the outer catch leaves the
                    // result as ERROR.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
                // This is reached only after a complete copy; the MediaStore uri, not a file path,
                // becomes the default for this type.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | SecurityException e) {
            // result stays ERROR
        }
        // The broadcast is sent on every path, whether the request succeeded or failed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    /** The track's bytes: an asset (under folder, or at the top) or a remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            try {
                // An asset is looked up under the folder first, then at the assets root if that
                // open fails.
                return getAssets().openFd(folder + "/" + item.uri).createInputStream();
            } catch (IOException e) {
                return getAssets().openFd(item.uri).createInputStream();
            }
        }
        // Any item that is not an asset is read from its uri over the network.
        return new URL(item.uri).openStream();
    }
}
