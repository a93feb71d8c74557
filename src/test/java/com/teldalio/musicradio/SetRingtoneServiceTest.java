/*
 * Runs SetRingtoneService's handler on the test thread with an intent holding one AudioItem,
 * collects the local broadcasts it answers with, and reads back the system default for the
 * ringtone type. An asset must become the default with its full length copied, while a live stream
 * must yield only an error and leave the default unset.
 */
package com.teldalio.musicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.teldalio.musicradio.stub.StubRadioServer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the broadcast actions and the intent extra keys.
     */
    private static final String PREFIX = "com.teldalio.musicradio.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Outcome actions with the prefix stripped, in the order they arrive.
     */
    private final List<String> results = new ArrayList<>();

    private void set(AudioItem.TrackType type, String uri, int ringtoneType) {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        AudioItem item = new AudioItem();
        item.type = type;
        item.uri = uri;
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Radio261577").putExtra(PREFIX + "RINGTONE_TYPE", ringtoneType);
        // create() runs onCreate, then onHandleIntent is called directly on the test thread rather
        // than on a worker; idling the main looper afterwards delivers the queued local
        // broadcasts, so results is filled before the assertions.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetAsTheDefaultRingtone() throws IOException {
        set(AudioItem.TrackType.ASSET, "asset_track.mp3", RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of("RINGTONE_SET"), results);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = app.getContentResolver().openInputStream(uri)) {
            // Equal byte counts show the stored ringtone is a full copy of the asset file.
            assertEquals(app.getAssets().openFd("asset_track.mp3").getLength(), copy.readAllBytes().length);
        }
    }

    @Test
    public void refusesALiveStream() {
        set(AudioItem.TrackType.LIVE_STREAM, StubRadioServer.url("/stream"), RingtoneManager.TYPE_ALARM);

        assertEquals(List.of("ERROR"), results);
        // After the refusal no default alarm sound is set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
