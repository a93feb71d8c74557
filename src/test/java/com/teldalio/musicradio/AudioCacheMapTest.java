/*
 * Tests AudioCacheMap with room for two entries. Its delete callback records its arguments in
 * events, and the status listener writes to the same list. The cases cover state, progress and
 * cached-flag updates, file keys and paths, merging another map, and dropping the least recently
 * used entry together with its file.
 */
package com.teldalio.musicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teldalio.musicradio.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String A = "http://host/a/track.mp3", B = "http://host/b/track.mp3";

    private final List<String> events = new ArrayList<>();
    /**
     * The capacity of 2 is what makes the third and fourth distinct uris in the last test evict
     * entries.
     */
    private final AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> events.add("deleted " + uri + " " + deleted));

    @Test
    public void statesAndCachedFlag() {
        map.statusListener = (uri, state) -> events.add(uri + " " + state);
        // An unknown uri is not stored and reads as NONE.
        assertFalse(map.contains(A));
        assertEquals(CacheState.NONE, map.getState(A));
        map.setState(A, CacheState.QUEUED);
        map.setProgress(A, 500, CacheState.DOWNLOADING);
        assertTrue(map.contains(A));
        assertEquals(CacheState.DOWNLOADING, map.getItem(A).state);
        assertEquals(500, map.getItem(A).progress);
        assertFalse(map.isCached(A));
        map.setCached(A, true);
        assertTrue(map.isCached(A));
        // Only the two state changes are reported; setCached and the reads add no event.
        assertEquals(List.of(A + " QUEUED", A + " DOWNLOADING"), events);
    }

    @Test
    public void keysAndPaths() {
        // A uri without a key has an empty path.
        assertEquals("", map.getPath(A));
        // Keys differ for two uris with the same file name, yet each still ends with that name.
        assertNotEquals(map.generateKey(A), map.generateKey(B));
        assertTrue(map.generateKey(A).endsWith("track.mp3"));
        map.setKey(A, map.generateKey(A));
        assertEquals(map.generateKey(A), map.getFileName(A));
        assertEquals(new File(map.getDirectory(), map.generateKey(A)).getPath(), map.getPath(A));
    }

    @Test
    public void mergeTakesOtherStatesAndTheFilesItKnows() {
        map.setKey(A, "a.mp3");
        map.setCached(A, true);
        map.setState(B, CacheState.DOWNLOADED);
        map.setKey(B, "b.mp3");
        map.setCached(B, true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState(A, CacheState.PLAYING); // state only: A's file stays
        other.setState(B, CacheState.READY);   // B's file deleted there
        other.setKey(B, "b.mp3");

        // States come from the other map. A stays cached because the other map has no key for it.
        // B is known there by key but not as cached, so it loses its cached flag.
        map.merge(other);

        assertEquals(CacheState.PLAYING, map.getState(A));
        assertTrue(map.isCached(A));
        assertEquals("a.mp3", map.getFileName(A));
        assertEquals(CacheState.READY, map.getState(B));
        assertFalse(map.isCached(B));
    }

    @Test
    public void dropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
        // AsyncTask work runs on the calling thread, so the file deletion happens inside the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File file = new File(map.getDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.setKey(A, "a.mp3");
        map.setCached(A, true);
        map.setState(B, CacheState.READY);
        // Reading A's state counts as a use, which leaves B as the least recently used entry.
        map.getState(A);
        map.setState("http://host/c.mp3", CacheState.READY); // drops B, used before A

        assertFalse(map.contains(B));
        map.setState("http://host/d.mp3", CacheState.READY); // drops A and deletes its file
        // Idles the main looper before the deletion record and the file are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(map.contains(A));
        assertFalse(file.exists());
        // B's eviction adds no event; the single event is A's, with true because its file was
        // deleted.
        assertEquals(List.of("deleted " + A + " true"), events);
    }
}
