package com.teldalio.musicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each intent on one worker thread in arrival order, but the cancel action is
 * also seen early in onStartCommand on the main thread, which is why the shared fields are
 * volatile.
 */
public class Radio261559_PlaylistManager extends IntentService {

    /** Broadcast actions (Intents used when broadcasting to local broadcast listeners). */
    /** Playlist successfully loaded event. */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /** Playlist not loaded event. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Playlist successfully saved event. */
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /** Playlist successfully expanded event. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** Error event. */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** Actions (Intents sent to this intent service). */
    /** Load playlist if newer than max age (milliseconds) (equivalent to a TTL). */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** Expand the current playlist (optionally saving it afterwards). */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /** Save playlist to the file system. */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** Cancel any operation and stop service. */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** Parameters (to the intent service). */
    // Filename (playlist persistent storage file)
    public static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
    // Status of the manager
    public static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";
    // Playlist ID
    public static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
    // Playlist resource IDs
    public static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Flag to save playlist
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Max age of playlist (milliseconds)
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Currently loaded playlist. */
    private static Playlist currentPlaylist;

    /** Playlist file loader. */
    private volatile Playlist.PlaylistLoader fileLoader;

    /** Playlist expander. */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /** Current status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Flag indicating a cancel operation has been requested. */
    private volatile boolean cancelRequested;
    /** Local broadcast manager to use. */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Creates the service, naming its worker thread.
     */
    public Radio261559_PlaylistManager() {
        super("Radio261559_PlaylistManager");
    }

    /**
     * Create load intent.
     *
     * @param filename The filename to load.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio261559_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns off the staleness check in loadPlaylist, so any stored playlist
        // is accepted regardless of its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load playlist - don't load stale playlists.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        Playlist playlist = null;

        // Create the loader
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {

            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                final long now = System.currentTimeMillis();
                // Load the stored playlist
                fileLoader.load(this, filename);

                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {

                    // Check playlist age
                    final long age = now - fileLoader.timestamp;
                    // A negative age means the stored timestamp is in the future; it is treated as
                    // stale rather than trusted. With a max age of 3600000 and an age of 3600001
                    // the playlist is stale.
                    if (maxAge > 0
                            && (age < 0 || age > maxAge)) {
                        // If playlist is stale and a max age is defined
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Create playlist instance
                        playlist = fileLoader.getPlaylist(this);
                        // FRESH is set only after getPlaylist returns, so a stored FRESH status
                        // implies a playlist was built.
                        setStatus(PlaylistStatus.FRESH);
                        // Tell the audio service about the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (final FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separately from other read failures.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    /**
     * Get status.
     *
     * @param context The context to use.
     *
     * @return Status value.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences file name is the action prefix without its trailing dot, so this read
        // and storeStatus always use the same file.
        final SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null
                && preferences.contains("STATUS")) {
            // The stored string is an enum name written by storeStatus; a name not in
            // PlaylistStatus would make valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return(status);
    }

    /**
     * Get action prefix.
     *
     * @return Action prefix string.
     */
    public static String getActionPrefix() {
        return("com.teldalio.musicradio.Radio261559.PlaylistManager.");
    }

    /**
     * Set the current playlist.
     *
     * @param playlist The playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save playlist.
     *
     * @param playlist The playlist to persist.
     * @param altFilename Filename to save to (if not null).
     *
     */
    private void savePlaylist(final Playlist playlist, String altFilename) {

        String filename = null;
        boolean success = false;
        if (playlist != null) {

            // Try alternate filename
            if (altFilename != null
                    && !"".equals(altFilename)) {
                // Only a non-empty alternate filename is used; a null or empty one leaves filename
                // null and the save falls through to the error path.
                filename = altFilename;
            }

            if (filename != null
                    && !"".equals(filename)) {

                // SAVING is stored before writing so onDestroy can see it and leave the loader
                // running.
                setStatus(PlaylistStatus.SAVING);

                // Create the loader
                fileLoader = new Playlist.PlaylistLoader(playlist);
                if (fileLoader != null) {

                    try {
                        // Save the playlist
                        fileLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                        success = true;
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Set status
        if (!success) {
            // Every path that did not reach a completed save ends here, including a null playlist,
            // an empty filename and an IOException.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(altFilename, null);
        }
    }

    /**
     * Set status.
     *
     * @param status Status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The status is kept both in memory and in shared preferences so static checks like
        // isExpanding can read it from another context.
        storeStatus("STATUS", status);
    }

    /**
     * Broadcast playlist saved event.
     */
    private void broadcastPlaylistSaved(final String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio261559_PlaylistManager.EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Store property value to persistent storage.
     *
     * @param key Property key to store.
     * @param value Property value to store.
     */
    private void storeStatus(final String key, final PlaylistStatus value) {

        final SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {

            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, value.name());
                // commit writes synchronously, so a status read right after this call sees the new
                // value.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcast error.
     *
     * @param filename Playlist filename.
     * @param playlistId Playlist ID.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the currently loaded playlist.
     *
     * @return Current playlist or null if unknown.
     */
    static Playlist getCurrentPlaylist() {

        return(currentPlaylist);
    }

    /**
     * Check for expanding status on current playlist.
     *
     * @param context The context to use.
     *
     * @return True if the current playlist is busy expanding.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // This reads the persisted status, not the in-memory field, so it works without a service
        // instance.
        if (getStoredStatus(context) == PlaylistStatus.EXPANDING) {
            return(true);
        }
        return(false);
    }

    /**
     * Check current loading/expanding status on current playlist.
     *
     * @param context The context to use.
     *
     * @return True if the current is busy loading/expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            return(true);
        }
        return(false);
    }

    /**
     * Check current saving/expanding status on current playlist.
     *
     * @param context The context to use.
     *
     * @return True if the current is busy saving/expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            return(true);
        }
        return(false);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {

        // A save in progress is not cancelled on destroy, to avoid leaving a partly written file;
        // loads are.
        if (status != PlaylistStatus.SAVING) {
            // Cancel any pending load operation
            if (fileLoader != null) {
                if (fileLoader.isPending()
                        || fileLoader.isRunning()) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel any pending expanding operation
        if (playlistExpander != null) {
            if (playlistExpander.isPending()
                    || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the max age defaults to 86400000 ms, which is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                Playlist playlist = null;
                if (filename != null
                        && !"".equals(filename)) {
                    // Load playlist
                    playlist = loadPlaylist(filename, maxAge);

                    // Check for cancel request
                    if (cancelRequested
                            || (fileLoader != null && fileLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        // Continue
                    } else {

                        if (playlist != null) {

                            // Broadcast playlist is ready
                            if (playlist != null) {

                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set the service's current playlist
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }

                        } else {
                            Intent intentNotLoaded = new Intent();
                            intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here explains why nothing was loaded, for example STALE
                            // or NOT_FOUND.
                            intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            intentNotLoaded.putExtra(EXTRA_FILENAME, filename);

                            localBroadcastManager.sendBroadcast(intentNotLoaded);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPANDING is stored first so isExpanding and isSavingOrExpanding report busy for
                // the whole operation.
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist
                final Playlist playlist = currentPlaylist;

                // Expand if there is a current playlist
                if (playlist != null) {

                    final String playlistId = playlist.id;

                    // Track resource ID parameters
                    final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Filename (only required when saving)
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Save after expanding
                    boolean save = false;
                    // A null filename passes this check, in which case savePlaylist later reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }

                    Playlist newPlaylist = null;
                    // If a cancel request has been made - don't attempt an expand operation
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else {
                        // Expand the current playlist
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Create the playlist expander
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (playlistExpander != null) {

                                    // Get resources for expanding
                                    final String[] trackFiles = resources.getStringArray(trackFilesResId);
                                    final String[] trackTitles = resources.getStringArray(trackTitlesResId);
                                    final String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Playback hints and expand mode are copied from the source
                                    // playlist so the expanded one behaves the same way.
                                    playlistExpander.longTrackLength = playlist.longTrackLength;
                                    playlistExpander.longTrackSkipHint = playlist.longTrackSkipHint;
                                    playlistExpander.trackSkipHint = playlist.trackSkipHint;
                                    playlistExpander.expandMode = playlist.expandMode;

                                    // Expand the current playlist
                                    newPlaylist = playlistExpander
                                            .addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Handle interruption to expand in progress
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        // Handle successful expand
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast playlist is ready
                        // Tell the audio service that this playlist was expanded
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist to the newly expanded playlist
                            currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Handle save after expand - if required
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }

                    } else if (!cancelRequested) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    // Handle no current playlist
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is set early; savePlaylist then replaces it with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Get the filename to save to
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requested
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Handled here rather than in onHandleIntent because the worker thread may be busy
            // with a load or expand that this must interrupt.
            cancelRequested = true;

            // Cancel any current operations
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stop (self) service
            stopSelf();
        }

        // The cancel intent is still passed on and queued, so the IntentService bookkeeping stays
        // consistent.
        return(super.onStartCommand(intent, flags, startId));
    }
}
