/*
 * Unit tests for AudioItem, run under Robolectric so that a working android.os.Parcel exists. They
 * check that a parcel round trip keeps the uri, the type and all text fields. They check that the
 * shared empty item never matches anything, not even itself, while areSame treats two nulls as
 * equal and matches items by uri and type even when their titles differ. They also check that the
 * strings given to parseType decide whether an item can be downloaded or shared.
 */
package com.teldalio.musicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.teldalio.musicradio.AudioItem.TrackType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    @Test
    public void parcelKeepsEveryField() {
        AudioItem item = new AudioItem("http://localhost:18080/remote_track.mp3", TrackType.REMOTE_FILE, "Song", "About");
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2002";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding is needed before reading, because writing leaves the position at the end of
        // the data and createFromParcel would start from there.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item.uri, copy.uri);
        assertSame(TrackType.REMOTE_FILE, copy.type);
        // Joining the five text fields checks them all in one assertion, and a failure shows which
        // field changed.
        assertEquals("Song|Artist|Album|2002|About",
                copy.title + "|" + copy.artist + "|" + copy.album + "|" + copy.year + "|" + copy.description);
    }

    @Test
    public void theEmptyItemMatchesNothing() {
        AudioItem empty = AudioItem.empty(), noUri = new AudioItem();
        assertSame(empty, AudioItem.empty());
        // Even the same instance is not the same as itself, so code that compares against empty()
        // can never match a real track.
        assertFalse(empty.isSameAs(empty));
        assertFalse(empty.isSameAs(noUri));
        assertFalse(noUri.isSameAs(empty));
        assertFalse(AudioItem.areSame(null, empty));
        assertTrue(AudioItem.areSame(null, null));
        assertTrue(AudioItem.areSame(new AudioItem("a.mp3", TrackType.ASSET, null, null),
                new AudioItem("a.mp3", TrackType.ASSET, "other title", null)));
    }

    @Test
    public void onlyRemoteFilesDownloadAndOnlyWebLinksAreShared() {
        AudioItem live = new AudioItem("http://localhost:18080/stream", AudioItem.parseType("live"), null, null);
        AudioItem file = new AudioItem("https://localhost/remote_track.mp3", AudioItem.parseType("file"), null, null);
        AudioItem asset = new AudioItem("asset_track.mp3", AudioItem.parseType("asset"), null, null);
        assertFalse(live.isDownloadable());
        assertTrue(file.isDownloadable());
        assertFalse(asset.isDownloadable());
        // The live stream and the remote file both have web uris and can both be shared, but only
        // the file counts as downloadable; the bundled asset can do neither.
        assertTrue(live.hasShareableUri());
        assertTrue(file.hasShareableUri());
        assertFalse(asset.hasShareableUri());
        assertTrue(asset.isAsset());
    }
}
