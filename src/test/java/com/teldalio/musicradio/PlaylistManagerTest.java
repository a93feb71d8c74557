/*
 * Tests Radio261577_PlaylistManager by building the service, calling onHandleIntent directly with
 * an action and its extras, and then draining the main looper so its local broadcasts arrive. Each
 * broadcast is stored as its short name, a space and the STATUS extra, and getStoredStatus is read
 * after each run. The tests cover a missing file, a file older than the allowed age, a missing
 * file name, EXPAND without a current playlist, SAVE with and without a file name, and passing an
 * expanded playlist to a running AudioService.
 */
package com.teldalio.musicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** A playlist manager's statuses and broadcasts for LOAD, EXPAND and SAVE (Radio261577's). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of this manager's actions and broadcasts. Actions add action. and broadcasts add
     * broadcast. after it.
     */
    static final String P = "com.teldalio.musicradio.Radio261577.PlaylistManager.";
    static final String X = "com.teldalio.musicradio.PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in the order the broadcasts arrive, and compared as a whole at the
     * end of each test.
     */
    final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(P + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra 10 characters skip broadcast., so P + broadcast.PLAYLIST_SAVED is
                // stored as PLAYLIST_SAVED. A missing status is stored as null.
                broadcasts.add(intent.getAction().substring(P.length() + 10) + " " + intent.getStringExtra(X + "STATUS"));
            }
        }, filter);
    }

    void run(String action, Intent extras) {
        Intent intent = new Intent(P + "action." + action, null, app, Radio261577_PlaylistManager.class).putExtras(extras);
        Radio261577_PlaylistManager manager = Robolectric.buildService(Radio261577_PlaylistManager.class, intent).create().get();
        // onHandleIntent is called directly, so the work runs on the test thread, and the idle
        // afterwards delivers the broadcasts it sent.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A playlist built from the app context with only its name set. It serves both as a file to
     * load and as the manager's current playlist.
     */
    Playlist seed() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Radio261577/radio_playlist_49";
        return builder.build();
    }

    @Test
    public void aMissingFileIsNotLoadedAndAStaleOneIsRefused() throws Exception {
        run("LOAD", new Intent().putExtra(X + "FILENAME", "none.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Radio261577_PlaylistManager.getStoredStatus(app));
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(seed());
        saver.save(app, "old.json");
        // The sleep makes the saved file older than the 1 ms maximum age given next.
        Thread.sleep(5);
        run("LOAD", new Intent().putExtra(X + "FILENAME", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistStatus.STALE, Radio261577_PlaylistManager.getStoredStatus(app));
        // A maximum age of 0 accepts the same file, so here 0 does not act as a limit.
        run("LOAD", new Intent().putExtra(X + "FILENAME", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 0L));
        assertEquals(PlaylistStatus.FRESH, Radio261577_PlaylistManager.getStoredStatus(app));
        // With no FILENAME extra the load is an error and not NOT_FOUND.
        run("LOAD", new Intent());
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio261577_PlaylistManager.getStoredStatus(app));
        // The successful load carries no STATUS extra, so it is stored with null.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED null",
                "ERROR ERROR_LOADING"), broadcasts);
    }

    @Test
    public void expandWithoutASeedOrSaveWithoutAFileIsAnError() {
        Radio261577_PlaylistManager.setCurrentPlaylist(null);
        run("EXPAND", new Intent().putExtra(X + "FILENAME", "x.json"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio261577_PlaylistManager.getStoredStatus(app));
        Radio261577_PlaylistManager.setCurrentPlaylist(seed());
        run("SAVE", new Intent());
        assertEquals(PlaylistStatus.ERROR_SAVING, Radio261577_PlaylistManager.getStoredStatus(app));
        // The same current playlist saves once a file name is given.
        run("SAVE", new Intent().putExtra(X + "FILENAME", "x.json"));
        assertEquals(PlaylistStatus.SAVED, Radio261577_PlaylistManager.getStoredStatus(app));
        assertEquals(List.of("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "PLAYLIST_SAVED null"), broadcasts);
    }

    @Test
    public void expandHandsTheAudioServiceTheExpandedPlaylist() {
        // The manager hands the expanded playlist to a running AudioService, so the service is
        // created and given the seed first.
        StubMedia.register(app);
        AudioService audio = Robolectric.setupService(AudioService.class);
        Playlist seed = seed();
        audio.setPlaylist(seed);
        Radio261577_PlaylistManager.setCurrentPlaylist(seed);
        // EXPAND takes its tracks from four parallel array resources: files, titles, descriptions
        // and types.
        run("EXPAND", new Intent().putExtra(X + "FILES_RES_ID", R.array.Radio261577_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Radio261577_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio261577_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio261577_track_types));
        assertEquals(List.of("PLAYLIST_EXPANDED null"), broadcasts);
        // The service ends up holding the very playlist object the manager now has as current.
        assertSame(Radio261577_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
    }
}
