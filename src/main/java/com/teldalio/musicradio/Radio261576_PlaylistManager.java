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

public class Radio261576_PlaylistManager extends IntentService {

    /**
     * @brief The name of this service, for threading, etc.
     */
    private static final String tag = "Radio261576_PlaylistManager";

    /**
     * @brief Name of the preferences file holding the status.
     */
    private static final String PREFS_NAME = "com.teldalio.musicradio.Radio261576.PlaylistManager";

    /**
     * @brief Preference key of the stored status.
     */
    private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * @brief Broadcast action prefix.
     */
    public static final String BROADCAST_ACTION_PREFIX = "com.teldalio.musicradio.Radio261576.PlaylistManager.broadcast.";

    /**
     * @brief Intent action prefix.
     */
    public static final String ACTION_PREFIX = "com.teldalio.musicradio.Radio261576.PlaylistManager.action.";

    /**
     * @brief Broadcast intent sent when the playlist is saved.
     * <p>
     * @see BROADCAST_ACTION_PREFIX
     * <p/>
     * <p class="Extras">Extras</p>
     * Key: EXTRA_FILENAME<br />
     * Value: The filename of the playlist saved.
     */
    public static final String PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * @brief Broadcast intent sent when the playlist is loaded.
     * <p>
     * @see BROADCAST_ACTION_PREFIX
     * <p/>
     * <p class="Extras">Extras</p>
     * Key: EXTRA_FILENAME<br />
     * Value: The filename of the playlist loaded.
     * <br />
     * Key: EXTRA_PLAYLIST_ID<br />
     * Value: The ID of the playlist loaded.
     */
    public static final String PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    /**
     * @brief Broadcast intent sent when the playlist is not loaded.
     */
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * @brief Broadcast intent sent after the playlist is expanded.
     */
    public static final String PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * @brief Broadcast intent sent when an error occurs.
     * <p>
     * @see BROADCAST_ACTION_PREFIX
     * <p/>
     * <p class="Extras">Extras</p>
     * Key: EXTRA_FILENAME<br />
     * Value: The filename associated with the playlist, if known.
     * <br />
     * Key: EXTRA_PLAYLIST_ID<br />
     * Value: The playlist ID, if known.
     * <br />
     * Key: EXTRA_STATUS<br />
     * Value: The name of the PlaylistStatus value.
     * @see PlaylistStatus
     */
    public static final String ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * @brief Intent action for loading file-based playlists.
     * @details The loading is done in the service's worker thread, and the
     * caller is notified via a broadcast when the loading completes.
     * <p>
     * @see PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
     * <p/>
     * <p class="Extras">Extras</p>
     * Key: EXTRA_FILENAME<br />
     * Value: The filename of the playlist to load.
     * <br />
     * Key: EXTRA_MAX_AGE_MILLISECS<br />
     * Value: The maximum age of the playlist allowed, in milliseconds.
     * If more than this amount of time has passed since the playlist was
     * saved, then a "not loaded" broadcast is sent.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    /**
     * @brief Intent action to cancel the currently running operation.
     * @details This action is handled in onStartCommand, so it takes effect
     * while another intent is being handled. It cancels the running loader
     * and expander and stops the service.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * @brief Intent action for expanding the currently loaded playlist
     * @details The tracks given by the string array resources in the extras
     * are added to the currently loaded playlist.
     * <p>
     * @see PLAYLIST_EXPANDED
     * <p/>
     * <p class="Extras">Extras</p>
     * Key: EXTRA_FILES_RES_ID<br />
     * Value: The resource ID of the array of track files.
     * <br />
     * Key: EXTRA_TITLES_RES_ID<br />
     * Value: The resource ID of the array of track titles.
     * <br />
     * Key: EXTRA_DESCRIPTIONS_RES_ID<br />
     * Value: The resource ID of the array of track descriptions.
     * <br />
     * Key: EXTRA_TRACK_TYPES_RES_ID<br />
     * Value: The resource ID of the array of track types.
     * <br />
     * Key: EXTRA_SAVE_AFTER_EXPANDING<br />
     * Value: If true, the expanded playlist is saved to EXTRA_FILENAME.
     * If false, the playlist is not saved.
     * <br />
     * Key: EXTRA_FILENAME<br />
     * Value: The filename of the playlist to save.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    /**
     * @brief Intent action for saving the currently loaded playlist
     * @details This action causes the current playlist to be saved to the
     * given file. As an IntentService, multiple requests to save the file are
     * processed sequentially, so concurrent save requests do not overlap.
     * <p/>
     * <p class="Extras">Extras</p>
     * Key: EXTRA_FILENAME<br />
     * Value: The filename of the playlist
     * @see PLAYLIST_SAVED, ERROR
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    /**
     * @brief Intent extra name for the filename of the playlist.
     * @details
     * <p/>
     * <p class="Values">Values</p>
     * Strings
     *
     * @see createLoadIntent
     * @see onHandleIntent
     * @see savePlaylist
     */
    public static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";

    /**
     * @brief Intent extra name for the playlist ID.
     * @details This value is set as an extra of the broadcast Intent and
     * identifies the current playlist to receivers.
     * <p/>
     * <p class="Values">Values</p>
     * String
     *
     * @see onHandleIntent
     */
    public static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * @brief Intent extra name for the maximum allowed age of playlist files.
     * @details If the playlist being loaded was saved more recently than this
     * time, then it is still considered "available" for this call. If the
     * playlist is older than this time, then a not-loaded broadcast is sent.
     * A value of zero or less disables the check.
     * <p/>
     * <p class="Values">Values</p>
     * long integer, representing the number of milliseconds
     *
     * @see onHandleIntent
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * @brief Intent extra name for the resources of the array containing track
     * files for the expander.
     * @details
     * <p/>
     * <p class="Values">Values</p>
     * resource ID
     *
     * @see ACTION_EXPAND
     * @see onHandleIntent
     */
    public static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";

    /**
     * @brief Intent extra name for the resources of the array containing track
     * titles.
     * @details This is a parallel array of the track title for every track in
     * the track file array (extra EXTRA_FILES_RES_ID).
     * <p/>
     * <p class="Values">Values</p>
     * resource ID
     *
     * @see ACTION_EXPAND
     * @see onHandleIntent
     */
    public static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * @brief Intent extra name for the resources of the array containing track
     * descriptions.
     * @details This is a parallel array of the track description for every
     * track in the track file array (extra EXTRA_FILES_RES_ID).
     * <p/>
     * <p class="Values">Values</p>
     * resource ID
     *
     * @see ACTION_EXPAND
     * @see onHandleIntent
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * @brief Intent extra name for the resources of the array containing
     * track types.
     * @details This is a parallel array to the track file array.
     * <p/>
     * <p class="Values">Values</p>
     * resource ID
     *
     * @see ACTION_EXPAND
     * @see onHandleIntent
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * @brief The extra Flag that indicates the PlaylistManager should save after expanding.
     * <p/>
     * <p class="Values">Values</p>
     * boolean
     * @see onHandleIntent
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * @brief Intent extra name for status code.
     * <p/>
     * @details This is the name of one of the values of PlaylistStatus.

     * <p class="Values">Values</p>
     * Names of the PlaylistStatus enumeration values.
     * @see onHandleIntent
     * @see PlaylistStatus
     **/
    public static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";

    /**
     * @brief Global status code.
     * @see PlaylistStatus, getStatus
     */
    private volatile PlaylistStatus status;
    /**
     * @brief The Broadcast Manager object.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * @brief The loader object, so it can be cancelled.
     * @see ACTION_CANCEL
     * @see Playlist.PlaylistLoader
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * @brief The builder object, so it can be cancelled.
     * @see ACTION_CANCEL
     * @see Playlist.PlaylistBuilder
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * @brief Set when a cancel request arrives.
     */
    private volatile boolean cancelled = false;
    /**
     * Held in a static field, so the playlist outlives this service instance and is shared with
     * callers of getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * @brief Constructor for a regular Android IntentService
     */
    public Radio261576_PlaylistManager() {
        super(tag);
        // The field starts as UNKNOWN, but nothing is written to preferences until the first
        // setStatus call, so getStatus keeps returning the last stored value until then.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * @brief Helper method to create an Intent to load a playlist.
     * <p/>
     * @details The Intent carries a maximum age of zero, so the age of the
     * playlist file is not checked.
     * <p/>
     * @param context           The Context used to address this service.
     * @param filename          The playlist filename to load.
     * @return The Intent ready to be sent to the PlaylistManager.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent out
                = new Intent(ACTION_LOAD, null, context, Radio261576_PlaylistManager.class);
        out.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero turns off the staleness check in loadPlaylist, which only compares
        // ages when maxAge is greater than zero.
        out.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return out;
    }

    /**
     * @brief Returns the status last stored in preferences by this service.
     * @details This is a static method, so it can be called outside the
     * context of the service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus out = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // Only a stored key is parsed. A stored string that names no PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException here.
        if (prefs != null && prefs.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
            out = PlaylistStatus.valueOf(
                    prefs.getString(
                            PREF_PLAYLIST_MANAGER_STATUS,
                            out.name()));
        }
        return out;
    }

    /**
     * @brief Based on the values in preferences, returns a flag indicating whether the PlaylistManager is currently
     * expanding a playlist
     *
     * @param context The context used to get app preferences.
     * @return True if currently expanding.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @brief Returns whether either loading or expanding is currently set in updatable preferences.
     *
     * @param context   The context to get app preferences from.
     * @return True if the service is currently loading OR expanding.
     * @see Radio261576_PlaylistManager#getStatus
     * @see PlaylistStatus
     **/
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return
                status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @brief Indicates whether a playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return
                status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @brief Returns the prefix shared by the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        return "com.teldalio.musicradio.Radio261576.PlaylistManager.";
    }

    /**
     * @brief Saves the playlist to the given file.
     * @param playlist      The playlist to save.
     * @param filename      The filename where the playlist will be saved.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to the ERROR_SAVING status and its broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reassigned for the save. As a result, a cancel that arrives
            // during the save sets this loader's state, and onDestroy looks at the SAVING status
            // to decide whether to cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (final IOException exn) {
                exn.printStackTrace();
            }
        }
        // This is reached both when the input is rejected and when save throws IOException. The
        // error broadcast carries the filename as given, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is in the middle of saving is left alone, so destroying the service does
        // not cancel a save that is still writing.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(final String filename, final String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so setStatus must run before this method for
        // receivers to see the matching error code.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        broadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist out = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) try {
            // The time is taken before load. A file saved while load runs can therefore give a
            // negative age, and that is treated as stale below.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long loadAge = now - loader.timestamp;
                // For example, with maxAge 86400000 (one day) and a save made 90000000 ms ago, the
                // playlist is stale. A save time in the future is also treated as stale.
                if (maxAge > 0 && (loadAge < 0 || maxAge < loadAge)) {
                    setStatus(PlaylistStatus.STALE);
                    // A stale playlist returns null with status STALE. The caller then sends
                    // PLAYLIST_NOT_LOADED with that status.
                    return out;
                }
                out = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(out);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException exn) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException exn) {
            exn.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return out;
    }

    /**
     * @brief Handles the load, expand and save requests.
     * <p/>
     * @details The intent's action and extras determine what to do.
     * @see ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is one day in milliseconds (24 * 60 * 60 *
                // 1000 = 86400000). Intents built by createLoadIntent always pass 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // This check runs before the null test on the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read. The expander's cancelled flag
                // also counts here.
                if (cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadIntent
                                = new Intent();
                        loadIntent.setAction(PLAYLIST_LOADED);
                        loadIntent.addCategory( Intent.CATEGORY_DEFAULT);
                        // The shared current playlist is replaced only after the cancel check has
                        // passed.
                        currentPlaylist = playlist;
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadIntent);
                    }
                } else {
                    final Intent loadIntent
                            = new Intent();
                    loadIntent.setAction(PLAYLIST_NOT_LOADED);
                    loadIntent.addCategory( Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    loadIntent.putExtra(EXTRA_STATUS, status.name());
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                // The ID is captured before expansion, so error broadcasts name the playlist that
                // was being expanded.
                final String currentPlaylistID = current.id;
                // A missing extra defaults to resource ID 0. Passing 0 to getStringArray throws
                // Resources.NotFoundException, so all four extras are required.
                final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean save = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, current.id);
                    playlist = null;
                } else if (current != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the current playlist's ID and title, and its
                        // metadata fields are copied below, so the expanded playlist keeps its
                        // identity and settings.
                        expander = new Playlist.PlaylistBuilder(current.id, current.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesID);
                            final String[] titles = resources.getStringArray(titlesID);
                            final String[] descriptions = resources.getStringArray(descriptionsID);
                            final String[] types = resources.getStringArray(typesID);
                            expander.description = current.description;
                            expander.options = current.options;
                            expander.format = current.format;
                            expander.flags = current.flags;
                            // The four arrays are handed to addTracks as parallel arrays, indexed
                            // together per track.
                            playlist = expander.addTracks(files, titles, descriptions, types).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistID);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the expanded playlist. The
                    // expanded one is published through currentPlaylist and the broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent loadIntent
                                = new Intent();
                        loadIntent.setAction(PLAYLIST_EXPANDED);
                        loadIntent.addCategory( Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the current one before any save, so a
                        // later ACTION_SAVE writes the expanded version.
                        currentPlaylist = playlist;
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadIntent);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. Setting it here also marks the status
                // when the current playlist is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled here because onStartCommand runs on the main thread while
                // onHandleIntent is busy on the worker. The flag is checked between steps of load
                // and expand.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service once queued work drains. The CANCEL intent is still
                // queued to onHandleIntent, which ignores it.
                stopSelf();
            }
        }

        // The super call queues every intent, including CANCEL, onto the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The status is written to preferences as well as the field, so the static getStatus
        // helpers can read it from outside the service.
        putStatus(PREF_PLAYLIST_MANAGER_STATUS, status);
    }

    /**
     * @brief Stores a status value in application preferences.
     * @param key The key that will be used to find the value in the map.
     * @param value The value to insert into the map.
     */
    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs
                = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // a broadcast sees the status that matches it.
                editor.commit();
            }
        }
    }
}
