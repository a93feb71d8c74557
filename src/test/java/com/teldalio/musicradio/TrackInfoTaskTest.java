/*
 * Tests the background tasks that read a stream's status page and a track's tags, running under
 * Robolectric against the local HTTP server from StubMedia. Each test starts a task with
 * execute(), and await() blocks on its future and then drains the main looper, so that the
 * listener's value lands in the shared one-slot result array before it is read. Tag results come
 * back as a four-string array in the order title, album, artist, year; status results come back as
 * a StreamStatus.
 */
package com.teldalio.musicradio;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.teldalio.musicradio.stub.StubRadioServer;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * One slot, so the anonymous listeners can hand back a value; await() returns whatever was
     * stored last, so a callback that never runs leaves the previous value in place.
     */
    private final Object[] result = new Object[1];
    private final TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfo(String title, String album, String artist, String year) {
            result[0] = new String[]{title, album, artist, year};
        }
    };

    @Before
    public void setUp() {
        // Also starts the stub server, which the status tests connect to on localhost.
        StubMedia.register(RuntimeEnvironment.getApplication());
    }

    /** Waits for the started task and returns what its listener got on the main thread. */
    private Object await(AsyncTask<?, ?, ?> task) throws Exception {
        // Throws a TimeoutException if the background work takes longer than 10 s; otherwise it
        // only waits for the work, not for the listener.
        task.get(10, TimeUnit.SECONDS);
        // Runs what is queued on the main looper, including the post-execute callback that fills
        // result[0].
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    private StreamStatus status(String stream) throws Exception {
        return (StreamStatus) await(new StreamInfoTask2(new StreamInfoTask2.Listener() {
            @Override
            public void onStreamStatus(StreamStatus status) {
                result[0] = status;
            }
        }).execute(stream));
    }

    @Test
    public void parsesTheStatusPageAndRefusesOthers() {
        // There are six integers, then the title; the title itself has a comma and the entities
        // &amp;, &quot;, &lt;, &gt; and &#39;, so this checks that everything after the sixth
        // comma is kept and decoded.
        StreamStatus s = StreamStatus.parse(
                "<HTML><head></head><body>3,1,7,100,2,128,Tom &amp; Jerry, &quot;Live&quot; &lt;1&gt; &#39;99</body></html>");
        assertArrayEquals(new int[]{3, 1, 7, 100, 2, 128},
                new int[]{s.currentListeners, s.online, s.peakListeners, s.maxListeners, s.uniqueListeners, s.bitrate});
        assertEquals("Tom & Jerry, \"Live\" <1> '99", s.getSongTitle());
        assertNull(StreamStatus.parse("<html><body>Not Found</body></html>"));
        // "x" in the third field is not an integer, so the whole page is refused.
        assertNull(StreamStatus.parse("<html><body>1,1,x,4,5,6,t</body></html>"));
    }

    @Test
    public void readsTheLiveStreamStatus() throws Exception {
        // The server sends the title as given, comma included, as the last field of its status
        // page.
        StubRadioServer.start().setSongTitle("Artist - Song, Part 2");
        StreamStatus s = status(StubRadioServer.url("/stream"));
        assertEquals("Artist - Song, Part 2", s.getSongTitle());
        // The server's status page always puts 1 in this second field.
        assertNotEquals(0, s.online);
    }

    @Test
    public void aBadPageOrAnHttpErrorGivesEmpty() throws Exception {
        // A /bad/ path gets a 200 welcome page with no status fields, and other unknown paths get
        // a 404; assertSame checks that both give the shared empty instance rather than a new
        // object.
        assertSame(StreamStatus.empty(), status(StubRadioServer.url("/bad/stream")));
        assertSame(StreamStatus.empty(), status(StubRadioServer.url("/missing/dir/stream")));
    }

    @Test
    public void readsTheTagsOfARemoteFileAndOfAnAsset() throws Exception {
        assertArrayEquals(new String[]{"Remote Song", "Remote Album", "Remote Artist", "2002"},
                (String[]) await(new StreamInfoTask(tagListener).execute(StubRadioServer.url("/remote_track.mp3"))));
        // openFd gives a new descriptor, but StubMedia keys descriptors by their offset, so this
        // one still matches the registered tags.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("asset_track.mp3");
        assertArrayEquals(new String[]{"Asset Song", "Asset Album", "Asset Artist", "2001"},
                (String[]) await(new AssetInfoTask(tagListener).execute(afd)));
    }

    @Test
    public void takesTheYearFromTheDateAndGivesEmptyTagsOnFailure() throws Exception {
        String url = StubRadioServer.url("/dated.mp3");
        // These are keyed by the bare URL string and carry no YEAR tag, so the year must come from
        // the first four characters of the DATE value (2002); the missing album and artist come
        // back as "", not null.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Dated");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_DATE, "20020101T000000.000Z");
        assertArrayEquals(new String[]{"Dated", "", "", "2002"}, (String[]) await(new StreamInfoTask(tagListener).execute(url)));
        // Makes the retriever throw on this source, and the task then reports four empty strings.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        assertArrayEquals(new String[]{"", "", "", ""}, (String[]) await(new StreamInfoTask(tagListener).execute(url)));
    }
}
