package com.teldalio.musicradio;

import android.content.Context;

import java.io.IOException;

/** The tracks of a station, with the current index and the shuffle and repeat modes. */
public class Playlist extends PlaylistMetadata {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Who made the playlist. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Why the playlist moves on to another track. */
    public enum AdvanceReason {
        MANUAL, TRACK_COMPLETED
    }

    /** Identity of the playlist, e.g. "Radio261577/radio_playlist_49". */
    public String id;
    /** Display name. */
    public String name;
    /** Asset sub-folder of the asset tracks. */
    public String folder;
    public String ownerClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** True if the track arrays hold entries that are resolved over the network on EXPAND. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        return false;
    }

    /** Runs before a screen reconciles its playlist with the service's. */
    public static void ensureInitialized() {
    }

    public int size() {
        return 0;
    }

    /** The item at an index, or null. */
    public AudioItem getItem(int index) {
        return null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public int getCurrentIndex() {
        return -1;
    }

    public void setCurrentIndex(int index) {
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentIndex(int index) {
        return index == getCurrentIndex();
    }

    public int indexOf(AudioItem item) {
        return -1;
    }

    public int indexOfUri(String uri) {
        return -1;
    }

    /** The uri, which is also the cache key, of the item at an index. */
    public String getUri(int index) {
        return null;
    }

    /** Same logical playlist (same id); other may be null. */
    public boolean isSameAs(Playlist other) {
        return false;
    }

    /** The same playlist object. */
    public boolean matches(Object other) {
        return this == other;
    }

    public void previous() {
    }

    /** Moves on, following the shuffle and repeat modes. */
    public void advance(AdvanceReason reason) {
    }

    /** Builds a playlist from a station's track arrays. */
    public static class PlaylistBuilder extends PlaylistMetadata {
        /** Becomes the playlist's id. */
        public String name;
        public String ownerClassName;
        public String folder;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.name = id;
        }

        public PlaylistBuilder addTracks(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            return this;
        }

        /** Adds the tracks, resolving playlist entries over the network. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return this;
        }

        public Playlist build() {
            return new Playlist();
        }

        public void cancel() {
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isPending() {
            return false;
        }

        public boolean isRunning() {
            return false;
        }
    }

    /** Saves a playlist to a file and loads it back. */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in epoch milliseconds. */
        public long timestamp;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
        }

        public void load(Context context, String fileName) throws IOException {
        }

        public Playlist getPlaylist(Context context) {
            return null;
        }

        public void save(Context context, String fileName) throws IOException {
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
