package com.teldalio.musicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for asynchronous handling of certain playlist-related tasks,
 * such as loading, expanding and saving playlists.
 *
 * Helper methods are provided for creating intents to perform these tasks. Results and errors
 * are sent as broadcasts on a local broadcast channel. The current status is also saved in
 * shared preferences, where the static methods of this class read it.
 */
public class Radio261472_PlaylistManager extends IntentService {

    //////////////
    // Constants
    //////////////

    public static final String ACTION_LOAD = "com.teldalio.musicradio." +
            "Radio261472.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND = "com.teldalio.musicradio." +
            "Radio261472.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE = "com.teldalio.musicradio." +
            "Radio261472.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.teldalio.musicradio." +
            "Radio261472.PlaylistManager.action.CANCEL";

    static final String PREFERENCES_NAME = "com.teldalio.musicradio." +
            "Radio261472.PlaylistManager";

    static final String PREF_STATUS = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.teldalio.musicradio." +
            "Radio261472.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.teldalio.musicradio." +
            "Radio261472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.teldalio.musicradio." +
            "Radio261472.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.teldalio.musicradio." +
            "Radio261472.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = "com.teldalio.musicradio." +
            "Radio261472.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.teldalio.musicradio." +
            "PlaylistManager.extra.STATUS";

    /**
     * Extra field containing the filename that is associated with the Intent
     */
    public static final String EXTRA_FILENAME = "com.teldalio.musicradio." +
            "PlaylistManager.extra.FILENAME";

    /**
     * Extra field containing the maximum age in milliseconds that a file on disk
     * can have for the load action to use it. Zero means no limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio." +
            "PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio." +
            "PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID ="com.teldalio.musicradio." +
            "PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio." +
            "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio." +
            "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Optional extra field containing the playlist ID, passed along with the
     * loaded, expanded and error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio." +
            "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Optional extra field indicating that after a playlist has been
     * expanded, it should also be saved to disk.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio." +
            "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default age limit of the load action when the intent carries no max-age extra. 86,400,000 ms
     * = 24 h × 60 min × 60 s × 1000 ms.
     */
    private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;


    //////////////
    // Static fields
    //////////////

    /**
     * The current playlist. It gets updated when a playlist is loaded,
     * and it gets set to the expanded playlist after it is expanded.
     */
    private static Playlist currentPlaylist = null;


    //////////////
    // Instance fields
    //////////////

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * The current status, also saved to shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The object that is loading or saving the current playlist
    private volatile Playlist.PlaylistLoader storage;

    // The object that is expanding the current playlist
    private volatile Playlist.PlaylistBuilder expander;

    // Flag indicating that we're about to shut down
    private volatile boolean cancelRequested;


    //////////////
    // Static factory methods
    //////////////

    public Radio261472_PlaylistManager() {
        super("Radio261472_PlaylistManager");
    }

    /**
     * Creates the request to load the playlist with the specified file name,
     * without an age limit.
     * @param filename The name of the file containing the playlist to load
     * @return An intent to load the playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit 0L max age below overrides the one-day default in onHandleIntent, so a
        // playlist loaded through this helper is never rejected as stale.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio261472_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }



    //////////////
    // Static methods
    //////////////

    /**
     * Convenience method obtaining the current status from the preferences file.
     *
     * @param context Any type of context
     * @return The latest status, or UNKNOWN if there is no status
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is read back from the same private preferences file that saveStatus writes,
        // so callers outside the service see what setStatus last stored.
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored text is not an exact
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * @return The prefix shared by the actions and broadcasts of this class.
     */
    public static String getPreferencesName() {
        // This returns the action and broadcast prefix with a trailing dot, not PREFERENCES_NAME,
        // which has no trailing dot.
        return "com.teldalio.musicradio.Radio261472.PlaylistManager.";
    }

    /**
     * Sets the playlist that is currently active
     *
     * @param playlist The playlist to set
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param context Any context
     * @return True if the service is loading
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so one expand request
        // reports both.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context Any context
     * @return True if the service is expanding
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context Any context
     * @return True if the service is saving
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    //////////////
    // Lifecycle overrides
    //////////////

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish when the service is destroyed; only a loader
        // that is still loading is marked cancelled.
        if (status != PlaylistStatus.SAVING && storage != null &&
                (storage.isRunning() || storage.isPending()))
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Only an expander that is running or queued is cancelled, so a finished one keeps its
        // state.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is saved to preferences so that other components can check on it
                setStatus(PlaylistStatus.LOADING);
                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the max-age extra gets the one-day limit, while
                // createLoadIntent always sends 0 (no limit).
                long ageThreshold = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_IN_MILLISECONDS);
                // An empty or missing file name fails at once, so loadPlaylist is never called and
                // no loader is created.
                if (playlistName == null || "".equals(playlistName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, null);
                } else {
                    // A null return value here means that the playlist was not loaded
                    final Playlist playlist = loadPlaylist(playlistName, ageThreshold);

                    // If one of a rather complex set of conditions came about, don't continue
                    if (cancelRequested || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistName, null);
                    } else if (playlist == null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set the status to let the user know why the playlist couldn't load
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, playlistName);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist changes only after a successful,
                            // uncancelled load.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, playlistName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy so that a concurrent setCurrentPlaylist cannot change the
                // source halfway through expanding.
                final Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist;
                    final String currentPlaylistId = current.id;

                    // 0 is the fallback for a missing resource id. getStringArray then throws
                    // Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding;
                    // A missing (null) file name still passes this test, but savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    if (!"".equals(playlistName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    } else {
                        saveAfterExpanding = false;
                    }

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                    } else if (current != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(current.id, current.baseUrl);
                            if (expander != null) {
                                // The four arrays are expected to describe the same tracks in
                                // parallel. How mismatched lengths are handled is up to
                                // PlaylistBuilder.addTracks.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The title, description, source, and kind come from
                                // the current playlist
                                expander.title = current.title;
                                expander.description = current.description;
                                expander.source = current.source;
                                expander.kind = current.kind;
                                playlist = expander.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // An expander cancelled from onStartCommand or onDestroy during build wins
                    // over a non-null result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is given the expanded playlist, before
                        // currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saving sets the status to SAVING and then to SAVED or ERROR_SAVING,
                            // replacing EXPANDED.
                            savePlaylist(playlist, playlistName);
                        }
                    } else if (!cancelRequested) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing was loaded yet, the null playlist makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(playlist, playlistName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent may be busy on the worker
                // thread, so the flag and the cancel marks take effect mid-task.
                cancelRequested = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels whatever the loader or expander is
                // still doing.
                stopSelf();
            }
        }

        // The cancel intent is still queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    //////////////
    // Private helpers
    //////////////

    /**
     * Loads the playlist with the given file name. If the maximum age is greater than zero,
     * the playlist is only loaded if the file on disk is not older than this time.
     *
     * @param filename The name of the playlist to load from disk
     * @param maxAgeMillis The maximum age in milliseconds (not seconds!) that the file can be,
     *                     or zero for no limit. {@link #ONE_DAY_IN_MILLISECONDS} is the
     *                     default of the load action.
     *
     * @return The playlist if it was loaded, otherwise null
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (storage != null) {
            try {
                final long currentTime = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled()) {
                    if (!storage.hasFailed()) {
                        // A file timestamp in the future gives a negative age and is treated as
                        // stale. With a one-day limit, a file 90,000,000 ms old is stale.
                        final long age = currentTime - storage.timestamp;
                        if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                            // The status becomes FRESH only after load returns, so an IOException
                            // from load leaves ERROR_LOADING instead.
                            playlist = storage.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (final FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is stored in the field so that onDestroy can see that a save is in
            // progress.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                success = true;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }


    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set just before the call, so setStatus must come first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }
}
