/*
 * Tests Playlist.PlaylistBuilder against the stub radio server, which is started once for the
 * class. An entry of type playlist is replaced by the tracks of the m3u file it points to. A
 * playlist entry that cannot be read makes build return null. A builder cancelled before addTracks
 * builds an empty playlist.
 */
package com.teldalio.musicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teldalio.musicradio.Playlist.PlaylistBuilder;
import com.teldalio.musicradio.stub.StubRadioServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric, so that the stub server is the one instance of the sandbox that the other tests use
@RunWith(RobolectricTestRunner.class)
public class PlaylistBuilderTest {
    /**
     * Matches files(): the first entry is an asset and the second a playlist file on the stub
     * server.
     */
    private static final String[] TYPES = {"asset", "playlist"};

    @BeforeClass
    public static void startServer() {
        StubRadioServer.start();
    }

    private static String[] files(String playlistPath) {
        return new String[] {"asset_track.mp3", StubRadioServer.url(playlistPath)};
    }

    private static String describe(AudioItem item) {
        return item.uri + "|" + item.type + "|" + item.title + "|" + item.description;
    }

    @Test
    public void aPlaylistEntryExpandsIntoTheTracksOfItsM3u() {
        PlaylistBuilder builder = new PlaylistBuilder("Radio261577/radio_playlist_49", "Radio");
        builder.genre = "Jazz";
        // A new builder counts as pending. After build it is neither running, pending nor
        // cancelled.
        assertTrue(builder.isPending());
        Playlist playlist = builder.addTracks(files("/playlist.m3u"), new String[] {"Asset", "More"},
                new String[] {"Bundled", "From the web"}, TYPES).build();
        assertFalse(builder.isRunning() || builder.isPending() || builder.isCancelled());
        assertEquals("Radio261577/radio_playlist_49|Radio|Jazz", playlist.id + "|" + playlist.name + "|" + playlist.genre);
        // Two entries give three tracks. The m3u adds a live stream and a remote file, whose
        // titles come from the m3u and replace the title More, while both keep the entry's
        // description, From the web.
        assertEquals(3, playlist.size());
        assertEquals("asset_track.mp3|ASSET|Asset|Bundled", describe(playlist.getItem(0)));
        assertEquals(StubRadioServer.url("/stream") + "|LIVE_STREAM|Stub Live|From the web", describe(playlist.getItem(1)));
        assertEquals(StubRadioServer.url("/remote_track.mp3") + "|REMOTE_FILE|Remote Song|From the web",
                describe(playlist.getItem(2)));
    }

    @Test
    public void anUnreadablePlaylistEntryFailsTheBuild() {
        // Null titles and descriptions are accepted. The missing m3u alone makes build return
        // null.
        assertNull(new PlaylistBuilder("id", "name").addTracks(files("/missing.m3u"), null, null, TYPES).build());
    }

    @Test
    public void aCancelledBuilderAddsNoMoreEntries() {
        PlaylistBuilder builder = new PlaylistBuilder("id", "name");
        builder.cancel();
        // Cancelled before addTracks, the builder still builds a playlist, but an empty one rather
        // than null, and it stays cancelled.
        assertEquals(0, builder.addTracks(files("/playlist.m3u"), null, null, TYPES).build().size());
        assertTrue(builder.isCancelled());
    }
}
