/*
 * Checks how Playlist moves its current index under each repeat and shuffle mode, how previous()
 * stops or wraps, and when two playlists count as the same. Every case builds its own three-track
 * playlist through the helpers, so no state carries between tests, and advance() reports only the
 * index left after one move.
 */
package com.teldalio.musicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.teldalio.musicradio.Playlist.AdvanceReason;
import com.teldalio.musicradio.Playlist.RepeatMode;

import org.junit.Test;

public class PlaylistTest {

    /**
     * Builds a.mp3, b.mp3 and c.mp3 at indices 0 to 2, all of type asset, with the two middle
     * arrays left null; the repeat mode goes on the builder before build(), and the start index,
     * -1 included, is set afterwards.
     */
    private static Playlist playlist(RepeatMode repeat, int current) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Radio/radio_playlist_1", "Radio");
        builder.repeatMode = repeat;
        Playlist playlist = builder.addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, null, null,
                new String[] {"asset", "asset", "asset"}).build();
        playlist.setCurrentIndex(current);
        return playlist;
    }

    private static int advance(RepeatMode repeat, int current, AdvanceReason reason) {
        Playlist playlist = playlist(repeat, current);
        playlist.advance(reason);
        return playlist.getCurrentIndex();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        // With repeat off, completion moves 0 to 1, a manual advance from -1 starts at 0,
        // completion on the last index 2 leaves -1, and a manual advance there stays on 2.
        assertEquals(1, advance(RepeatMode.OFF, 0, AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, advance(RepeatMode.OFF, -1, AdvanceReason.MANUAL));
        assertEquals(-1, advance(RepeatMode.OFF, 2, AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, advance(RepeatMode.OFF, 2, AdvanceReason.MANUAL));
        // ALL_TRACKS wraps 2 to 0, while ONE_TRACK replays 1 when the track completes but still
        // moves on to 2 on a manual advance.
        assertEquals(0, advance(RepeatMode.ALL_TRACKS, 2, AdvanceReason.TRACK_COMPLETED));
        assertEquals(1, advance(RepeatMode.ONE_TRACK, 1, AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, advance(RepeatMode.ONE_TRACK, 1, AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleAdvancePicksAnotherTrackAndNeverEnds() {
        Playlist playlist = playlist(RepeatMode.OFF, 2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Starting on the last index with repeat off, each of 30 completions must land on a
        // different valid index, so shuffle never repeats the current track and never runs off the
        // end.
        for (int i = 0; i < 30; i++) {
            int before = playlist.getCurrentIndex();
            playlist.advance(AdvanceReason.TRACK_COMPLETED);
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }

    @Test
    public void previousStopsAtTheFirstTrackUnlessRepeatingAll() {
        Playlist playlist = playlist(RepeatMode.OFF, 2);
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void sameIdIsTheSamePlaylistButOnlyItselfMatches() {
        Playlist one = playlist(RepeatMode.OFF, 0), copy = playlist(RepeatMode.OFF, 0);
        // Two playlists built from the same arguments are the same playlist, but matches() holds
        // only for the object itself, and indexOf finds no item taken from another playlist even
        // though indexOfUri finds that URI at 1.
        assertTrue(one.isSameAs(copy));
        assertFalse(one.isSameAs(null));
        assertFalse(one.isSameAs(new Playlist()));
        assertTrue(one.matches(one));
        assertFalse(one.matches(copy));
        assertEquals(1, copy.indexOfUri("b.mp3"));
        assertEquals(-1, copy.indexOf(one.getItem(1)));
    }
}
