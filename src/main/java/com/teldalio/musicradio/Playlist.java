package com.teldalio.musicradio;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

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

    /**
     * Package-visible so PlaylistBuilder and PlaylistLoader can fill it.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. A new playlist starts there, and advance() returns there when a
     * completed track ends the playlist.
     */
    private int currentIndex = -1;
    /** Picks the next track in SHUFFLE mode. */
    Random random = new Random();

    /** True if the track arrays hold entries that are resolved over the network on EXPAND. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        return Arrays.asList(context.getResources().getStringArray(typesArrayId)).contains("playlist");
    }

    /** Runs before a screen reconciles its playlist with the service's. */
    public static void ensureInitialized() {
        // Nothing to prepare: playlists share no state that must be set up before they are compared.
    }

    public int size() {
        return items.size();
    }

    /** The item at an index, or null. */
    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentIndex(int index) {
        return index == getCurrentIndex();
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A null uri never matches, not even an item whose uri is null.
        for (int i = 0; i < items.size(); i++)
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        return -1;
    }

    /** The uri, which is also the cache key, of the item at an index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Same logical playlist (same id); other may be null. */
    public boolean isSameAs(Playlist other) {
        // A playlist without an id is never the same as any other, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist object. */
    public boolean matches(Object other) {
        // Compares identity, unlike isSameAs, which compares ids.
        return this == other;
    }

    /** Moves back one; from the first track to the last with ALL_TRACKS, else it stays on the first. */
    public void previous() {
        // From index 0 of 5 this goes to 4 with ALL_TRACKS, else stays at 0. From -1 the same rule
        // applies.
        if (size() > 0)
            currentIndex = currentIndex > 0 ? currentIndex - 1 : repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
    }

    /**
     * Moves on, following the shuffle and repeat modes. A completed track is played again with
     * ONE_TRACK. SHUFFLE picks another track at random. Past the last track ALL_TRACKS wraps to the
     * first; otherwise a completed track ends the playlist (index -1) and a manual move stays on the last.
     */
    public void advance(AdvanceReason reason) {
        int size = size();
        boolean valid = isValidIndex(currentIndex);
        // With no tracks, or with ONE_TRACK after a valid track completes, the index is left
        // unchanged.
        if (size == 0 || valid && repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_COMPLETED)
            return;
        // A one-track playlist falls through to the sequential rule.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // Draws among the other tracks and skips over the current one, so shuffle never
            // repeats it. With 5 tracks and current 2, draws 0..3 map to 0, 1, 3, 4.
            int other = random.nextInt(valid ? size - 1 : size);
            currentIndex = valid && other >= currentIndex ? other + 1 : other;
        } else if (currentIndex + 1 < size)
            currentIndex++;
        else
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? 0 : reason == AdvanceReason.MANUAL ? size - 1 : -1;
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

        private final String displayName;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel() from another thread is seen by the loops in addTracks and
         * addPlaylistTracks.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(Context context) {
            displayName = null;
        }

        /**
         * The first argument becomes the playlist's id, held in name. The second becomes the
         * display name.
         */
        public PlaylistBuilder(String id, String name) {
            this.name = id;
            displayName = name;
        }

        /** Adds the tracks of a station's arrays; titles and descriptions may be missing (id 0). */
        public PlaylistBuilder addTracks(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            // The types array is always read, so typesArrayId must be nonzero.
            return addTracks(resources.getStringArray(filesArrayId),
                    titlesArrayId != 0 ? resources.getStringArray(titlesArrayId) : null,
                    descriptionsArrayId != 0 ? resources.getStringArray(descriptionsArrayId) : null,
                    resources.getStringArray(typesArrayId));
        }

        /**
         * Adds the tracks, resolving playlist entries over the network. If a playlist entry cannot be
         * read the build fails: build() then returns null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder already cancelled or failed keeps that state, since moveTo never leaves
            // it.
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            // Stops at the first failed entry or at a cancel. Tracks added before that stay in
            // items.
            for (int i = 0; i < files.length && isRunning(); i++) {
                // types must be at least as long as files.
                AudioItem.TrackType type = AudioItem.parseType(types[i]);
                String title = at(titles, i), description = at(descriptions, i);
                // A playlist entry is replaced by the tracks it lists.
                if (type != AudioItem.TrackType.PLAYLIST)
                    items.add(new AudioItem(files[i], type, title, description));
                else if (!addPlaylistTracks(files[i], title, description))
                    moveTo(PlaylistLoader.LoaderState.FAILED);
            }
            // Has no effect after FAILED or CANCELLED, so build() still sees a failure.
            moveTo(PlaylistLoader.LoaderState.FINISHED);
            return this;
        }

        private static String at(String[] values, int index) {
            // A missing or short array gives null for that track's field.
            return values != null && index < values.length ? values[index] : null;
        }

        /** Adds the tracks of an extended M3U playlist: #EXTINF:-1 marks a live stream. */
        private boolean addPlaylistTracks(String url, String title, String description) {
            List<AudioItem> found = new ArrayList<>();
            try {
                URL base = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) base.openConnection();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String info = null;
                    // A cancel stops reading, but the tracks found so far are still added.
                    for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                        line = line.trim();
                        // Holds the latest #EXTINF line for the next URL line only.
                        if (line.startsWith("#EXTINF:"))
                            info = line;
                        else if (line.length() > 0 && !line.startsWith("#")) {
                            // The title is the text after the first comma of #EXTINF. Without one,
                            // the entry's own title is used.
                            int comma = info != null ? info.indexOf(',') : -1;
                            // A relative line such as "a.mp3" is resolved against the playlist's
                            // URL. A negative #EXTINF duration marks a live stream.
                            found.add(new AudioItem(new URL(base, line).toString(),
                                    info != null && info.startsWith("#EXTINF:-") ? AudioItem.TrackType.LIVE_STREAM
                                            : AudioItem.TrackType.REMOTE_FILE,
                                    comma >= 0 ? info.substring(comma + 1).trim() : title, description));
                            info = null;
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // Added only after the whole file is read, so a read error adds none of its tracks.
            items.addAll(found);
            return true;
        }

        /** The playlist, or null when a playlist entry could not be read. */
        public Playlist build() {
            // A cancelled build still returns a playlist with the tracks added so far.
            if (state == PlaylistLoader.LoaderState.FAILED)
                return null;
            Playlist playlist = new Playlist();
            copyMetadataTo(playlist);
            // The builder's name is the id. displayName becomes the shown name.
            playlist.id = name;
            playlist.name = displayName;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The item list is copied; the AudioItem objects are shared.
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * Synchronized with cancel(), so a concurrent move cannot overwrite CANCELLED. CANCELLED
         * and FAILED are final.
         */
        private synchronized void moveTo(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED && state != PlaylistLoader.LoaderState.FAILED)
                state = next;
        }

        /**
         * May be called from another thread. addTracks stops at the next entry and
         * addPlaylistTracks at the next line.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /** Saves a playlist to a file and loads it back. */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Only CANCELLED is final here, so a FAILED loader can run again.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads a file written by save(); the playlist is then ready in getPlaylist(). */
        public void load(Context context, String fileName) throws IOException {
            moveTo(LoaderState.RUNNING);
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
                try {
                    for (String line; (line = reader.readLine()) != null; )
                        text.append(line).append('\n');
                } finally {
                    reader.close();
                }
                JSONObject json = new JSONObject(text.toString());
                Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                // save() leaves null fields out of the file, as JSONObject.put with null removes
                // the key. has() decides, and they load as null.
                p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                // An unknown name makes valueOf throw IllegalArgumentException, which is reported
                // as a bad file.
                p.shuffleMode = json.has("shuffleMode") ? ShuffleMode.valueOf(json.getString("shuffleMode")) : null;
                p.repeatMode = json.has("repeatMode") ? RepeatMode.valueOf(json.getString("repeatMode")) : null;
                // currentIndex is required; a missing key fails the load.
                p.currentIndex = json.getInt("currentIndex");
                JSONObject metadata = json.getJSONObject("metadata");
                // Every public field of PlaylistMetadata is taken to be a String. Any other type
                // fails the load with IllegalArgumentException.
                for (Field field : PlaylistMetadata.class.getFields())
                    field.set(p, metadata.optString(field.getName(), null));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null),
                            o.has("type") ? AudioItem.TrackType.valueOf(o.getString("type")) : null,
                            o.optString("title", null), o.optString("description", null));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                // timestamp and playlist are set only after everything parsed, so a failed load
                // keeps the previous ones.
                timestamp = json.getLong("timestamp");
                playlist = p;
                moveTo(LoaderState.FINISHED);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            } catch (JSONException | IllegalAccessException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
                // Parse and reflection errors surface as IOException, so callers handle one
                // exception type.
                throw new IOException("Bad playlist file " + fileName, e);
            }
        }

        /** The loaded playlist, or the one given to the constructor. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist as JSON, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            moveTo(LoaderState.RUNNING);
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                // Enums are stored by name, matching the valueOf calls in load().
                json.put("source", playlist.source != null ? playlist.source.name() : null);
                json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
                json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
                json.put("currentIndex", playlist.currentIndex);
                JSONObject metadata = new JSONObject();
                // Writes the same fields by name that load() restores.
                for (Field field : PlaylistMetadata.class.getFields())
                    metadata.put(field.getName(), field.get(playlist));
                json.put("metadata", metadata);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                    items.put(new JSONObject().put("uri", item.uri).put("type", item.type != null ? item.type.name() : null)
                            .put("title", item.title).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("description", item.description));
                json.put("items", items);
                // The timestamp is updated even if the write below fails.
                json.put("timestamp", timestamp = System.currentTimeMillis());
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveTo(LoaderState.FINISHED);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            } catch (JSONException | IllegalAccessException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Ignores moves only after CANCELLED.
         */
        private void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED)
                state = next;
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
