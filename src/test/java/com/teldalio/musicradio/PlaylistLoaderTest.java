/*
 * Tests PlaylistLoader: saving a playlist to a file in the app's private storage, loading it back,
 * and how a load fails. The round-trip test sets every builder field it can reach, changes the
 * current index, edits an item after build, and checks that all of this survives, together with
 * the FINISHED state and a timestamp inside the test's time window. The failure test expects
 * FileNotFoundException for a missing file and another IOException for truncated JSON, and checks
 * the failed or cancelled state in each case.
 */
package com.teldalio.musicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.teldalio.musicradio.Playlist.PlaylistLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void saveAndLoadKeepTheWholePlaylist() throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Radio261577/radio_playlist_49", "Radio");
        builder.ownerClassName = "com.teldalio.musicradio.Radio261577";
        builder.folder = "music";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.title = "Station";
        builder.trackFormat = "mp3";
        // Only one title for two tracks, so the asset has a null title after the round trip.
        Playlist playlist = builder.addTracks(new String[] {"http://localhost:18080/stream", "asset_track.mp3"},
                new String[] {"Live"}, new String[] {"On air", "Bundled"}, new String[] {"live", "asset"}).build();
        playlist.setCurrentIndex(1);
        // The artist is set after build, so the save has to read the playlist's current items and
        // not only what the builder was given.
        playlist.getItem(1).artist = "Asset Artist";
        long before = System.currentTimeMillis();
        new PlaylistLoader(playlist).save(context, "test_playlist.json");

        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.getPlaylist(context);
        assertEquals(PlaylistLoader.LoaderState.FINISHED, loader.state);
        // The timestamp must fall between just before the save and the moment of the check, so it
        // comes from this save or load and not from an earlier file.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals("Radio261577/radio_playlist_49|Radio|com.teldalio.musicradio.Radio261577|music|Station|mp3",
                loaded.id + "|" + loaded.name + "|" + loaded.ownerClassName + "|" + loaded.folder + "|" + loaded.title
                        + "|" + loaded.trackFormat);
        assertSame(Playlist.PlaylistSource.AUTOMATIC, loaded.source);
        assertSame(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertSame(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(2, loaded.size());
        AudioItem live = loaded.getItem(0), asset = loaded.getItem(1);
        assertEquals("http://localhost:18080/stream|LIVE_STREAM|Live|On air", live.uri + "|" + live.type + "|" + live.title + "|" + live.description);
        // The null title prints as the text null, which shows that a missing title stays missing
        // and is not replaced by the uri.
        assertEquals("asset_track.mp3|ASSET|null|Bundled|Asset Artist",
                asset.uri + "|" + asset.type + "|" + asset.title + "|" + asset.description + "|" + asset.artist);
    }

    @Test
    public void aMissingOrBadFileFailsTheLoadUnlessCancelled() throws IOException {
        PlaylistLoader loader = new PlaylistLoader();
        try {
            loader.load(context, "no_such_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }
        try (FileOutputStream out = context.openFileOutput("bad_playlist.json", Context.MODE_PRIVATE)) {
            // The JSON stops right after the items array opens, so reading it cannot complete.
            out.write("{\"id\": \"x\", \"items\": [".getBytes("UTF-8"));
        }
        loader = new PlaylistLoader();
        try {
            loader.load(context, "bad_playlist.json");
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
        loader = new PlaylistLoader();
        // The state is set to CANCELLED before the load starts.
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
        // There is no fail() here: a quiet return is accepted, and isCancelled is checked only if
        // an IOException is thrown.
        try {
            loader.load(context, "bad_playlist.json");
        } catch (IOException expected) {
            assertTrue(loader.isCancelled());
        }
    }
}
