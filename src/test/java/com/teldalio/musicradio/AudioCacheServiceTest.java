/*
 * Robolectric tests of AudioCacheService against a local stub server. Commands enter through
 * onStartCommand. Each helper service it starts is then built and its onHandleIntent run by hand,
 * and main-looper idling delivers local broadcasts into a list that the checks search from newest
 * to oldest. AsyncTask work runs inline, so a command has finished when drive returns. The cases
 * cover a download, a repeated download, deletion, saving and loading the cache file, and the
 * downloader refusing a missing file or a web page.
 */
package com.teldalio.musicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.teldalio.musicradio.stub.StubRadioServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Command actions are this prefix plus a name such as DOWNLOAD; extras are EXTRA plus a name
     * such as FROM_URI.
     */
    private static final String ACTION = "com.teldalio.musicradio.AudioCache.action.";
    private static final String EXTRA = "com.teldalio.musicradio.extra.";
    /**
     * remote_track.mp3 is also a test resource, so the cached copy's length can be compared with
     * it.
     */
    private static final String URI = StubRadioServer.url("/remote_track.mp3");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService cache;

    @Before
    public void setUp() {
        StubRadioServer.start();
        NetworkState.init(app);
        // Makes AsyncTask work run synchronously on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The receiver is registered before the service is created, so none of its broadcasts are
        // missed.
        listen("com.teldalio.musicradio.AudioCache.broadcast.DOWNLOADED", "com.teldalio.musicradio.AudioCache.broadcast.DELETED",
                "com.teldalio.musicradio.AudioCache.broadcast.SAVED", "com.teldalio.musicradio.AudioCache.broadcast.LOADED",
                "com.teldalio.musicradio.FileDownloader.broadcast.ERROR");
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Adding DEFAULT lets broadcasts that carry that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Matches on the action suffix, so "ERROR" finds the FileDownloader error; returns null when
     * nothing matched.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** Runs one intent of a helper service the way its worker thread would. */
    @SuppressWarnings("unchecked")
    private static void handle(Intent intent) throws ClassNotFoundException {
        // The component's class is loaded by name, so any helper service can be run this way; the
        // intent goes both to buildService and to onHandleIntent.
        Service service = Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create().get();
        // onHandleIntent is protected, so it is called by reflection on the test thread instead of
        // a worker thread.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
    }

    /** Runs the services started so far and delivers their broadcasts, until none is left. */
    private void drive() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        // A handled service may start another one, so the loop runs until no started service is
        // left, idling after each to deliver its broadcasts.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            handle(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void command(String action, String extra, String value) throws ClassNotFoundException {
        // The call passes flags 0 and startId 1.
        cache.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
        drive();
    }

    @Test
    public void downloadCachesTheRemoteFile() throws Exception {
        command("DOWNLOAD", "FROM_URI", URI);

        // DOWNLOADED reports the source uri and the destination path, which must equal
        // getItemPath.
        assertEquals(URI, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(URI).state);
        assertTrue(cache.isItemCached(URI));
        File file = new File(cache.getItemPath(URI));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // Equal byte lengths show that the whole file was written.
        assertEquals(new File(getClass().getResource("/com/teldalio/musicradio/stub/remote_track.mp3").toURI()).length(), file.length());
    }

    @Test
    public void aCachedFileIsNotFetchedAgainAndLeavesTheForeground() throws Exception {
        command("DOWNLOAD", "FROM_URI", URI);
        // Registered only now, so only the second request can produce the ALREADY_IN_CACHE
        // broadcast it captures.
        listen("com.teldalio.musicradio.AudioCache.broadcast.ALREADY_IN_CACHE");

        command("DOWNLOAD", "FROM_URI", URI);

        assertEquals(URI, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        // The second request ends with the service out of the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheItem() throws Exception {
        command("DOWNLOAD", "FROM_URI", URI);
        File file = new File(cache.getItemPath(URI));

        command("DELETE", "FROM_URI", URI);

        assertFalse(file.exists());
        assertFalse(cache.isItemCached(URI));
        // Deleting keeps the entry in the map, with state READY, instead of removing it.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(URI).state);
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void saveThenLoadRestoresTheMap() throws Exception {
        // Saving and loading use this file name instead of the default one.
        cache.changeCurrentFile("test_cache.dat");
        command("DOWNLOAD", "FROM_URI", URI);
        cache.setItemProgress(URI, 1234);
        command("SAVE_CACHE", "FILENAME", "test_cache.dat");
        assertEquals("test_cache.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        cache.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 1);
        // Only the loader service runs, with no idling, so the map read from the file can be
        // inspected first.
        handle(shadowOf(app).getNextStartedService());
        // the map read from the file, before the service merges its current states into it
        CacheItem loaded = AudioCacheService.getCache("test_cache.dat").getItem(URI);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);
        // The downloaded item comes back pinned, with the progress that was set after the
        // download.
        assertTrue(loaded.pinned);
        assertEquals(1234, loaded.progress);
        assertEquals(cache.getItemFileName(URI), loaded.fileName);
        drive();
        assertNotNull(last("LOADED"));
        // Once loading is done, the service's entry is the very object that was read from the
        // file.
        assertSame(loaded, cache.getItem(URI));
    }

    @Test
    public void downloaderRejectsMissingFilesAndWebPages() throws Exception {
        for (String path : new String[] {"/missing.mp3", "/bad/track.mp3"}) {
            // Both attempts write to the same cache path, and it must not exist afterwards.
            String toPath = new File(app.getCacheDir(), "track.mp3").getPath();
            ArrayList<String> refused = new ArrayList<>();
            refused.add("text/html");
            // Runs FileDownloader directly and tells it to refuse text/html responses.
            handle(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", StubRadioServer.url(path))
                    .putExtra(EXTRA + "TO_PATH", toPath).putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", refused));
            shadowOf(Looper.getMainLooper()).idle();

            // The error message names the requested path; clearing the list lets the next pass
            // find its own error.
            assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(path));
            assertFalse(new File(toPath).exists());
            broadcasts.clear();
        }
    }
}
