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
 * Handles loading, expanding and saving of playlists.
 */
public class Radio261579_PlaylistManager extends IntentService {

    private static final String PREF_NAME = "com.teldalio.musicradio.Radio261579.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String PREFIX = "com.teldalio.musicradio.Radio261579.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.teldalio.musicradio.PlaylistManager";

    /** Prefix of the playlist manager's actions. */
    static final String ACTION_PREFIX = PREFIX + '.';

    /**
     * This action causes the specified playlist file to be loaded.
     *
     * The following extras are used:
     *
     * EXTRA_FILENAME
     * EXTRA_MAX_AGE_MILLISECS
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * This action causes the current playlist to be expanded using the specified
     * resources.
     *
     * The following extras are used:
     *
     * Extras for specifing the resources that contain the tracks to add to the
     * playlist:
     *
     * EXTRA_FILES_RES_ID
     * EXTRA_TITLES_RES_ID
     * EXTRA_DESCRIPTIONS_RES_ID,
     * EXTRA_TRACK_TYPES_RES_ID,
     *
     * EXTRA_SAVE_AFTER_EXPANDING, and
     * EXTRA_FILENAME (only needed if the playlist should be saved after
     *                 expanding)
     */
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * This action writes a snapshot of the current playlist to a file.
     *
     * The following extras are used:
     *
     * EXTRA_FILENAME
     */
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /** This action causes any pending operations to be cancelled. */
     static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /** Prefix of the playlist manager's broadcasts. */
    static final String BROADCAST_PREFIX = PREFIX + ".broadcast.";
    /** This broadcast indicates that the current playlist has been loaded. */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
                                                    "PLAYLIST_LOADED";
    /**
     * This broadcast indicates that the playlist failed to load.
     *
     * EXTRA_STATUS will be set to the current status and
     * EXTRA_FILENAME will be set to the name of the file that failed to load
     */
    static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX +
                                               "PLAYLIST_NOT_LOADED";
    /** This broadcast indicates that the current playlist has been expanded. */
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
                                                      "PLAYLIST_EXPANDED";
    /** This broadcast indicates that the current playlist has been saved. */
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
                                                   "PLAYLIST_SAVED";
    /** This broadcast is sent when an operation fails or is cancelled. */
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /** The name of the playlist file to load or save. */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * The oldest that a playlist file can be, in milliseconds, before it is
     * treated as stale. Zero or less means that there is no max age.
     *
     * If this extra is not specified in an ACTION_LOAD intent, a default of
     * 24 hours is used.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
                                                  ".extra.MAX_AGE_MILLISECS";
    /** An optional playlist identifier */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * The name of the playlist manager's status when a playlist failed to load
     * or an operation failed or was cancelled.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    /**
     * If this extra is true and EXTRA_FILENAME is not empty, the playlist is
     * saved after expanding has finished.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
                                                     ".extra.SAVE_AFTER_EXPANDING";
    /**
     * A resource id that identifies an array of files that should be added to
     * the playlist when an ACTION_EXPAND intent is sent.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    /**
     * A resource id that identifies an array of titles that will be associated
     * with each track in the playlist when an ACTION_EXPAND intent is sent.
     */
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    /**
     * A resource id that identifies an array of descriptions that will be
     * associated with each track in the playlist when an ACTION_EXPAND intent is
     * sent.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
                                                    ".extra.DESCRIPTIONS_RES_ID";
    /**
     * A resource id that identifies an array of track types that will be
     * associated with each track in the playlist when an ACTION_EXPAND intent is
     * sent.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
                                                   ".extra.TRACK_TYPES_RES_ID";
    /**
     * Static so the loaded playlist outlives one service instance, since an IntentService stops
     * itself once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /** encapsulates loading and/or saving of the current playlist */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Kept volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent changes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand, on the main thread, so the worker thread
     * sees it without waiting for the queued cancel intent. Nothing clears it, so every later load
     * or expand on this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /** Adds tracks to the current playlist when expanding. */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;

    public Radio261579_PlaylistManager() {
        super("Radio261579_PlaylistManager");
    }

    /**
     * Gets the current playlist, or null if no playlist is loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Gets the prefix for playlist manager Intent actions and broadcast names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Builds an Intent that can be passed to startService in order to load the
     * playlist from the given file without a max age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio261579_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check, unlike the 24 hour default applied when the extra is
        // missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from a file.
     * @param filename the name of the file from which to load the playlist
     * @param maxAgeMillisecs the oldest that a playlist file can be in milliseconds;
     *                        zero or less means that there is no max age
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // A fresh loader for each call, so a cancel from onStartCommand reaches only the load that
        // is running now.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before load so that slow I/O does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled()) {
                    if (!fileLoader.hasFailed()) {
                        long age = now - fileLoader.timestamp;
                        // A timestamp in the future gives a negative age and is treated as stale.
                        // For example, with a max age of 86400000 a file written 90000000 ms ago
                        // is stale.
                        if (maxAgeMillisecs <= 0L || age >= 0L && age <= maxAgeMillisecs) {
                            result = fileLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // The audio service hears about the new playlist before the load
                            // broadcast is sent by the caller.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND, not as a load error, so listeners can
                // tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Gets playlist status from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, 0);
        if (preferences != null && preferences.contains(STATUS)) {
            // valueOf throws if the stored name is no longer a PlaylistStatus constant.
            result = PlaylistStatus.valueOf(preferences.getString(STATUS,
                                                                  PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to a file.
     * @param playlist the playlist to write to a file
     * @param filename the name of the file in which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // A null playlist, a null filename or an empty filename counts as a failure and falls
        // through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The SAVED status is written before the broadcast, so a receiver that calls
                // readStatus sees it.
                broadcastSaved(filename);
                success = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // A failed write sends an error broadcast with no playlist id.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the playlist status and puts it in shared preferences for when it is
     * queried by other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisted so other components can read the status through the static helpers without
        // binding to the service.
        writeStatus(STATUS, status);
    }

    /**
     * Broadcasts an Intent to indicate that a playlist has been saved.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Writes playlist status to shared preferences.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit is synchronous, so the status is on disk before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an Intent to indicate that an error has occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so the caller must call setStatus before
        // broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        switch (status) {
            case LOADING:
            case EXPANDING:
                result = true;
        }
        return result;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = readStatus(context);
        switch (status) {
            case SAVING:
            case EXPANDING:
                result = true;
        }
        return result;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed, so the file is not
        // left half written.
        if (status != PlaylistStatus.SAVING) {
             if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to 24 hours
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // The status was already set to LOADING above, so it is overwritten with
                // ERROR_LOADING here.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel during the load takes priority over a loaded result, which is then
                    // dropped and never made current.
                    if (cancelled ||
                        (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent savedIntent = new Intent();
                                savedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current only when the load was not
                                // cancelled.
                                currentPlaylist = loadedPlaylist;
                                savedIntent.putExtra(EXTRA_FILENAME, filename);
                                savedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(savedIntent);
                            }
                        } else {
                            Intent savedIntent = new Intent();
                            savedIntent.setAction(BROADCAST_NOT_LOADED);
                            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status from loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            savedIntent.putExtra(EXTRA_STATUS, status.name());
                            savedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(savedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so the playlist being expanded stays fixed if the static field
                // is replaced during the work.
                final Playlist currentPlaylist = Radio261579_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = currentPlaylist.id;
                    // An id of 0 makes getStringArray throw Resources.NotFoundException, which
                    // nothing here catches.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename reads as null, which is not "", so it can still enable a
                    // save. savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                                    false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                    // copy fields from current playlist into expander
                                    expander.header = currentPlaylist.header;
                                    // These fields are shared with the current playlist, not
                                    // copied.
                                    expander.attributes = currentPlaylist.attributes;
                                    expander.metadata = currentPlaylist.metadata;
                                    expander.properties = currentPlaylist.properties;
                                    // add the tracks and build the expanded playlist
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel takes priority even when a playlist was built, and that playlist is
                    // then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service is passed the expanded playlist,
                            // and this happens before the static field is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent savedIntent = new Intent();
                                savedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio261579_PlaylistManager.currentPlaylist = expandedPlaylist;
                                savedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(savedIntent);
                            }
                            if (saveAfterExpanding) {
                                // The save runs only after the expanded playlist has become
                                // current, so the file matches it.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. Any failure in it leaves ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel is handled here, not in onHandleIntent, because intents are queued behind the
            // running operation and would arrive only after it finished.
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf makes onDestroy cancel the expander as well.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
