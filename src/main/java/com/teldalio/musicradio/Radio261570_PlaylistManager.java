package com.teldalio.musicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs as an IntentService, so each LOAD, EXPAND or SAVE Intent is handled in turn on one worker
 * thread, while CANCEL is acted on at once in onStartCommand(). The status is kept both in a field
 * and in SharedPreferences, so other components can query it through readStatus() even while this
 * Service is not running.
 */
public class Radio261570_PlaylistManager extends IntentService {
        /**
         * Action to request that a playlist be loaded from a file specified in the
         * extra com.teldalio.musicradio.PlaylistManager.extra.FILENAME.
         */
        static final String ACTION_LOAD =
            "com.teldalio.musicradio.Radio261570.PlaylistManager.action.LOAD";

        /**
         * Name of String extra holding the filename from which a playlist
         * will be loaded or to which a playlist will be saved.
         */
        static final String EXTRA_FILENAME =
            "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";

        /**
         * Name of long extra holding the maximum age in milliseconds
         * of a playlist file. If the file is older than this when its
         * corresponding playlist is loaded from the file, the status
         * will be set to STALE and the playlist is not loaded.
         * A value of zero or less disables this check.
         */
        static final String EXTRA_MAX_AGE_MILLISECS =
            "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

        /**
         * Default maximum age in milliseconds of a playlist.
         */
        static final long DEFAULT_MAX_AGE_MILLISECS =
           DateUtils.DAY_IN_MILLIS; // 1 day

    //////////////////////////////////////////////////////////////////////////

    /**
     * Action to add items from string array resources to the shared playlist.
     */
    static final String ACTION_EXPAND =
        getPackagePrefix() + "action.EXPAND";

    /**
     * Action to cancel (stop) loading or expanding a playlist.
     */
    static final String ACTION_CANCEL =
        getPackagePrefix() + "action.CANCEL";

    /**
     * Action to save the shared playlist to a file.
     */
    static final String ACTION_SAVE =
        getPackagePrefix() + "action.SAVE";

//////////////////////////////////////////////////////////////////////////////////////
/*
 * message extras (mostly to parameterize actions)
 */
//////////////////////////////////////////////////////////////////////////////////////
    /**
     * Name of int extra holding resource ID of array of filenames to associate with items in the playlist.
     */
    static final String EXTRA_FILES_RES_ID =
        "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Name of int extra holding resource ID of array of titles to associate with items in the playlist.
     */
    static final String EXTRA_TITLES_RES_ID =
        "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Name of int extra holding resource ID of array of descriptions to associate with items in the playlist.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Name of int extra holding resource ID of array of track types to associate with items in the playlist.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of boolean extra to indicate whether this playlist should be saved after expanding.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //////////////////////////////////////////////////////////////////////////
    /*
     * Shared Preferences constants
     */
    //////////////////////////////////////////////////////////////////////////

   /**
    * Shared Preferences key for storing last-known status of PlaylistManager.
    */
    private static final String SHARED_PREFERENCES_STATUS_KEY = "STATUS";

    /**
    * Name of SharedPreferences instance for storing status variables
    */
    private static final String SHARED_PREFERENCES_NAME =
        "com.teldalio.musicradio.Radio261570.PlaylistManager";

    //////////////////////////////////////////////////////////////////////////
    /*
     * LocalBroadcastManager broadcast constants
     */
    //////////////////////////////////////////////////////////////////////////

    /**
     * Action name for broadcast when PlaylistManager was unable to load
     * Playlist state from file.
     */
    static final String PLAYLIST_NOT_LOADED_ACTION =
        getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action name for broadcast when PlaylistManager successfully
     * loaded Playlist state from file.
     */
    static final String PLAYLIST_LOADED_ACTION =
        getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Action name for broadcast when PlaylistManager successfully
     * saved Playlist state to file.
     */
    static final String PLAYLIST_SAVED_ACTION =
        getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Action name for broadcast when PlaylistManager successfully
     * expanded Playlist (added items from resources).
     */
    static final String PLAYLIST_EXPANDED_ACTION =
        getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action name for broadcast when PlaylistManager was unable to
     * read, write or expand a playlist. The
     * current status of the PlaylistManager can be queried by calling
     * readStatus(ContextWrapper) in this class.
     */
    static final String ERROR_ACTION =
        getPackagePrefix() + "broadcast.ERROR";

    //////////////////////////////////////////////////////////////////////////
    /*
     * LocalBroadcastManager broadcast message extras
     */
    //////////////////////////////////////////////////////////////////////////

    /**
     * Name of String extra holding status of PlaylistManager.
     */
    static final String EXTRA_STATUS =
        "com.teldalio.musicradio.PlaylistManager.extra.STATUS";

    /**
     * Name of String extra holding the ID of the playlist.
     */
    static final String EXTRA_PLAYLIST_ID =
        "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";

    //////////////////////////////////////////////////////////////////////////
    /*
     * Member attributes
     */
    //////////////////////////////////////////////////////////////////////////

    /**
     * A handle to the PlaylistLoader last used to load or save a playlist,
     * to allow that operation to be cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * A handle to the PlaylistBuilder last used to expand a playlist,
     * to allow expanding to be cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Currently-known status of PlaylistManager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * LocalBroadcastManager to send private messages to running Activity
     * and/or new Activity instances.
     */
    private LocalBroadcastManager broadcaster;

    //////////////////////////////////////////////////////////////////////////
    /**
     * Indicates that loading or expanding a playlist was cancelled. This
     * flag is set in onStartCommand() when a message with an ACTION_CANCEL
     * action is received.
     */
    private volatile boolean cancelled;



    /**
     * Static playlist that was last loaded or expanded by this Service.
     * Expanding adds the entries of a new Playlist instance built from
     * this playlist without re-loading it from file.
     */
    private static Playlist sharedPlaylist;

    //////////////////////////////////////////////////////////////////////////

    /**
     * Constructor that initializes this IntentService instance with a
     * unique name. The instance is started via an Intent with one of the
     * ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL actions.
     */

    public Radio261570_PlaylistManager() {
        // The name given to the base class only labels the worker thread and has no effect on
        // which Intents are handled.
        super("Radio261570_PlaylistManager");
    } // Radio261570_PlaylistManager()



    /**
     * Constructs and returns an Intent that can be used to start
     * this service to load a playlist in the specified file.
     * The maximum age is set to zero, so the file's age is not checked.
     *
     * @param context   the client Context creating the return Intent
     * @param filename  the name of the playlist file to load
     * @return  an Intent that will start this IntentService class
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The component is set explicitly, so only this Service receives the Intent.
        Intent intent = new Intent(ACTION_LOAD,
                                   null,
                                   context,
                                   Radio261570_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the staleness check off, so a file loaded through this Intent
        // is never reported as STALE. Leaving this extra out would make onHandleIntent() fall back
        // to DEFAULT_MAX_AGE_MILLISECS instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                        0L);
        return intent;
    } // createLoadIntent(Context, String)

    //////////////////////////////////////////////////////////////////////////

    /**
     * Loads and returns the playlist stored in the passed file
     * by parsing it using a PlaylistLoader instance.
     *
     * @param   filename    the file storing the playlist
     * @param   maxage      if positive and
     *                      (the file is older than the maximum or
     *                       the elapsed time since the file was modified
     *                       is negative),
     *                      the playlist is not loaded and the status
     *                      is set to STALE.
     * @return  new Playlist instance loaded from the file,
     *          or null if the playlist was not loaded.
     * @see Playlist.PlaylistLoader
     * @see Playlist
     */
    private Playlist loadPlaylist(String filename,
                                  long maxage) {
        // This stays null on every path except a fresh, uncancelled and successful read, and the
        // caller relies on null to mean "not loaded".
        Playlist playlist = null;

        // create a new PlaylistLoader for every load attempt
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                /*
                 * Get the current time before reading the playlist.
                 */
                long now = System.currentTimeMillis();

                // Cancellation reaches this read through the loader's state, which
                // onStartCommand() and onDestroy() can set from another thread. That is why
                // playlistFile is assigned before this call and is volatile.
                playlistFile.load(this, filename);

                // A cancelled read leaves the status at the value set before this call, normally
                // LOADING, and a failed read sets ERROR_LOADING. The caller then reports the
                // outcome through its own checks.
                if (!playlistFile.isCancelled() &&
                    !playlistFile.hasFailed()) {

                    // The time is taken before the read, so a long read does not make the file
                    // look older than it is. For example, with a maxage of 86400000 (one day), a
                    // file modified 90000000 ms before "now" is STALE.
                    long elapsed = now -
                        playlistFile.timestamp;

                    /*
                     * Verify the file isn't older than the maximum
                     * age allowed before loading it.
                     *
                     * Note that if elapsed time is negative,
                     * something is wrong with the system clock,
                     * and no time will be able to be determined.
                     */
                    if (maxage > 0 &&
                        (elapsed < 0 ||
                         elapsed > maxage)) {
                        // A stale playlist is never handed to AudioService or stored as the shared
                        // playlist.
                        setStatus(PlaylistStatus.STALE);
                    }
                    // otherwise, we can load the playlist
                    // as having fresh content
                    else {
                        // The status is set to FRESH only after getPlaylist() returns, so a
                        // failure while building the playlist does not leave a FRESH status
                        // behind.
                        playlist = playlistFile.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } // else we know data is new enough
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } // try
            catch (FileNotFoundException fnfe) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass and would otherwise be reported as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // catch IOException
        } // if PlaylistLoader instance was created successfully

        return playlist;
    } // loadPlaylist(String, long)



    /**
     * Retrieves from SharedPreferences the last stored
     * PlaylistManager status.
     *
     * @param   context Context needed to call getSharedPreferences()
     * @return  current status of PlaylistManager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        /*
         * Use UNKNOWN if value cannot be read from SharedPreferences.
         */
        PlaylistStatus state = PlaylistStatus.UNKNOWN;

        SharedPreferences data = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                                                              Context.MODE_PRIVATE);
        if (data != null &&
            data.contains(SHARED_PREFERENCES_STATUS_KEY)) {
            // valueOf() throws if a stored name no longer matches a PlaylistStatus constant, so
            // renaming a constant affects values that are already persisted.
            state = PlaylistStatus.valueOf(data.getString(SHARED_PREFERENCES_STATUS_KEY,
                                                          PlaylistStatus.UNKNOWN.name()));
        } // if got PlaylistManager state from SharedPreferences successfully

        return state;
    } // readStatus(ContextWrapper)



    public static String getPackagePrefix() {
        // Several action and broadcast names are built from this prefix during static
        // initialization. Changing it changes those Intent actions for every sender and receiver.
        return "com.teldalio.musicradio.Radio261570.PlaylistManager.";
    }



    /**
     * Sets the static Playlist instance operated upon by this Service.
     *
     * @param playlist  the new Playlist instance to be operated upon
     *                  by this Service
     */
    static void setSharedPlaylist(Playlist playlist) {
        // This is static and unsynchronized. It is shared by all instances and read from both the
        // worker thread and callers.
        sharedPlaylist = playlist;
    } // setSharedPlaylist(Playlist)



    /**
     * Saves the passed Playlist to the specified file.
     *
     * @param playlist  Playlist to be saved in file
     * @param filename  filename to which playlist is to be saved
     * @see Playlist
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        // An empty or null filename is reported as ERROR_SAVING without touching any file. The
        // error broadcast then carries the filename extra only when the filename is non-null.
        if ((playlist == null) ||
            (filename == null) ||
            ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // create PlaylistLoader and initialize it with the passed Playlist
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    // Only IOException is caught here, so cancelling the loader does not send
                    // ERROR_SAVING.
                    playlistFile.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } // try
                catch (IOException ie) {
                    ie.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                } // catch IOException
            } // if PlaylistLoader instance was created successfully
        } // else file was specified and playlist exists
    } // savePlaylist(Playlist, String)



    /**
     * Sets the status of PlaylistManager based on the event that just
     * occurred and stores it in SharedPreferences.
     *
     * @param   newStatus   the most recent event that occurred
     */
    private void setStatus(PlaylistStatus newStatus) {
        /*
         * Save current status.
         */
        status = newStatus;

        /*
         * Save status in specified SharedPreference, so it can be read
         * even when this Service is stopped.
         */
        writeStatus(SHARED_PREFERENCES_STATUS_KEY, newStatus);
    } // setStatus(PlaylistStatus)



    /**
     * Sends a private local Intent broadcast that the playlist
     * was saved, with the filename as an extra.
     */
    private void broadcastPlaylistSaved(String filename) {
        // Only receivers registered with LocalBroadcastManager in this process receive the
        // broadcast.
        Intent intentSaved = new Intent();

        intentSaved.setAction(PLAYLIST_SAVED_ACTION);

        intentSaved.addCategory(Intent.CATEGORY_DEFAULT);

        intentSaved.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intentSaved);
    } // broadcastPlaylistSaved(String)



    /**
     * Stores the current known PlaylistStatus to specified
     * SharedPreference.
     *
     * @param   key key within SharedPreferences to which status is saved
     */
    private void writeStatus(String key,
                             PlaylistStatus value) {

        SharedPreferences data = getSharedPreferences(SHARED_PREFERENCES_NAME,
                                                      Context.MODE_PRIVATE);
        if (data != null) {
            SharedPreferences.Editor edit = data.edit();
            if (edit != null) {
                edit.putString(key, value.name());

                // commit() writes synchronously. Callers on other threads can read the new status
                // as soon as setStatus() returns.
                edit.commit();
            } // if got editor successfully
        } // if got SharedPreferences successfully
    } // writeStatus(String, PlaylistStatus)



    ///////////////////////////////////////////////////////////////////////
    // broadcast methods and constants
    ///////////////////////////////////////////////////////////////////////



    /**
     * Sends a private local Intent broadcast that an error occurred.
     * The broadcast includes the current status and, if given,
     * the filename and playlist ID as extras.
     *
     * @param   filename    name of playlist file that was not loaded
     * @param playlistId    ID of playlist that was not expanded or saved
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent intentError = new Intent();

        intentError.setAction(ERROR_ACTION);

        intentError.addCategory(Intent.CATEGORY_DEFAULT);

        /*
         * Add status of this PlaylistManager.
         */
        intentError.putExtra(EXTRA_STATUS,
                             status.name());

        if (filename != null) {
            intentError.putExtra(EXTRA_FILENAME,
                                 filename);
        } // if got filename successfully

        if (playlistId != null) {
            intentError.putExtra(EXTRA_PLAYLIST_ID,
                                 playlistId);
        } // if got playlist ID successfully

        broadcaster.sendBroadcast(intentError);
    } // broadcastError(String, String)



    ///////////////////////////////////////////////////////////////////////
    // accessors and status queries
    ///////////////////////////////////////////////////////////////////////

    /**
     * Returns static Playlist instance operated upon by this Service.
     *
     * @return  Playlist instance operated upon by this Service, if any.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    } // getSharedPlaylist()



    /**
     * Returns true if the last stored status of this Service
     * is EXPANDING.
     *
     * @param   context context in which readStatus() should
     *                  be called to get the most recently-stored PlaylistStatus of this app
     * @return  true if a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted status, so it can still report EXPANDING after the process died
        // in the middle of an expansion.
        return readStatus(context) ==
                    PlaylistStatus.EXPANDING;
    } // isExpanding(ContextWrapper)



    /**
     * Returns true if the last stored status of this Service
     * is LOADING or EXPANDING.
     *
     * @param   context context in which readStatus() should
     *                  be called to get the most recently-stored PlaylistStatus of this app
     * @return  true if a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus state = readStatus(context);

        return (state ==
                   PlaylistStatus.LOADING) ||
               (state ==
                   PlaylistStatus.EXPANDING);
    } // isLoadingOrExpanding(ContextWrapper)



    /**
     * Returns true if the last stored status of this Service
     * is SAVING or EXPANDING.
     *
     * @param context context in which readStatus() should
     *                be called to get the most recently-stored PlaylistStatus of this app
     * @return  true if a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus state = readStatus(context);

        return (state ==
                   PlaylistStatus.SAVING) ||
               (state ==
                   PlaylistStatus.EXPANDING);
    } // isSavingOrExpanding(ContextWrapper)

    @Override
    public void onCreate() {
        super.onCreate();

        /*
         * Get a local manager to broadcast within the same process.
         */
        broadcaster = LocalBroadcastManager.getInstance(this);
    } // onCreate()



    @Override
    public void onDestroy() {
        /*
         * Service is being destroyed, so cancel the PlaylistLoader
         * if it is currently active and the status is not SAVING.
         */
        if ((status !=
                PlaylistStatus.SAVING) &&
            (playlistFile != null) &&
            (playlistFile.isRunning() ||
             playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } // if playlist file is currently being processed

        if ((expander != null) &&
            (expander.isPending() ||
             expander.isRunning())) {
            expander.cancel();
        } // if playlist is currently being built

        super.onDestroy();
    } // onDestroy()



   /**
    * This method is invoked on the worker thread with a request to
    * process. Only one Intent is processed at a time, but the
    * processing happens on a worker thread that runs independently
    * from other application logic. So, if this code takes a long
    * time, it will hold up other requests to the same
    * IntentService, but it will not hold up anything else.
    *
    * @param   intent  the Intent that started this Service
    */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The status is persisted as LOADING before the filename is validated, so readers can
            // see LOADING briefly even for an invalid request.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

                // When this extra is absent, the default is one day rather than 0, so playlists
                // older than a day are rejected.
                long maxage =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) &&
                    ( ! "".equals(filename))) {

                    /*
                     * Load playlist from file; it is null if the file
                     * was not found, could not be read, or is stale.
                     */
                    Playlist newPlaylist = loadPlaylist(filename,
                                                        maxage);

                    // The cancel checks come before the null-playlist check, so a cancelled load
                    // is reported as CANCELLED_LOADING rather than as not loaded. A leftover
                    // expander that was cancelled earlier also makes the load count as cancelled.
                    if ((cancelled) ||
                        ((playlistFile != null) &&
                        playlistFile.isCancelled()) ||
                        ((expander != null) &&
                         expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            /*
                             * Send the message to the local Fragment that the
                             * Playlist was loaded.
                             */
                            Intent intentLoaded = new Intent();

                            intentLoaded.setAction(PLAYLIST_LOADED_ACTION);

                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            /*
                             * Store reference to this shared Playlist instance,
                             * so if it is subsequently expanded, each new entry
                             * can be appended to this instance, and then this
                             * Playlist instance can be broadcast to any
                             * listening Activities and/or they can retrieve
                             * a reference to this shared Playlist through
                             * getSharedPlaylist().
                             */
                            setSharedPlaylist(newPlaylist);

                            intentLoaded.putExtra(EXTRA_FILENAME,
                                                  filename);

                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID,
                                                  newPlaylist.id);

                            broadcaster.sendBroadcast(intentLoaded);
                        } // if playlist was loaded
                    } // else if playlist was loaded
                    else {
                        /*
                         * Send the message to the local Fragment that the
                         * Playlist was NOT loaded (eg, file was not found or
                         * error occurred while loading).
                         */
                        Intent intentNotLoaded = new Intent();

                        intentNotLoaded.setAction(PLAYLIST_NOT_LOADED_ACTION);

                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        /*
                         * Add status of this PlaylistManager.
                         */
                        intentNotLoaded.putExtra(EXTRA_STATUS,
                                                 status.name());

                        intentNotLoaded.putExtra(EXTRA_FILENAME,
                                                 filename);

                        broadcaster.sendBroadcast(intentNotLoaded);
                    } // else playlist was not loaded
                } // if got filename successfully
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } // else did not get filename successfully
            } // if loading playlist file
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist currentPlaylist =
                    getSharedPlaylist();
                if (currentPlaylist != null) {
                    Playlist newPlaylist = null;

                    final String currentPlaylistId =
                        currentPlaylist.id;

                    // A missing extra yields 0, which is not a valid resource ID. getStringArray()
                    // then throws Resources.NotFoundException, and nothing here catches it.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    /*
                     * Filename to which the expanded playlist is saved
                     * if EXTRA_SAVE_AFTER_EXPANDING is set.
                     */
                    final String filenameToSave =
                        intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this check. savePlaylist() then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        ( ! "".equals(filenameToSave)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancelled flag is never reset in this instance. After a CANCEL, every
                    // later EXPAND, and every LOAD through its own check, is reported as cancelled
                    // until the Service is recreated.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylist.id);
                    }
                    else if (currentPlaylist != null) {
                        /*
                         * Create PlaylistBuilder for the current playlist;
                         * the new items are taken from string array resources.
                         */
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the current playlist's ID and title, so the
                            // expanded playlist keeps the same identity for receivers.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                                                    currentPlaylist.title);
                            if (expander != null) {
                                // load String resources to associate with tracks
                                final String[] files =
                                    resources.getStringArray(filesResId);
                                final String[] titles =
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                                expander.creator = currentPlaylist.creator;
                                expander.info = currentPlaylist.info;
                                expander.annotation = currentPlaylist.annotation;
                                expander.image = currentPlaylist.image;

                                // create Playlist with each track,
                                // and return it
                                newPlaylist =
                                    expander.addTracks(files,
                                                      titles,
                                                      descriptions,
                                                      trackTypes).build();
                            } // if PlaylistBuilder instance was created successfully
                        } // if got localized resources successfully
                    } // if got static Playlist object successfully

                    // A cancel can arrive while addTracks() or build() runs. That cancel takes
                    // precedence even when build() returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // pass the playlist that was expanded to AudioService
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            /*
                             * Send the message to the local Fragment that the
                             * Playlist was expanded.
                             */
                            Intent intentExpanded = new Intent();

                            intentExpanded.setAction(PLAYLIST_EXPANDED_ACTION);

                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            /*
                             * Store reference to this shared Playlist instance,
                             * so if it is subsequently expanded, each new entry
                             * can be appended to this instance, and then this
                             * Playlist instance can be broadcast to any
                             * listening Activities and/or they can retrieve
                             * a reference to this shared Playlist through
                             * getSharedPlaylist().
                             */
                            Radio261570_PlaylistManager.setSharedPlaylist(newPlaylist);

                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID,
                                                    newPlaylist.id);

                            broadcaster.sendBroadcast(intentExpanded);
                        } // if playlist was expanded

                        /*
                         * Create file of the expanded Playlist.
                         */
                        if (saveAfterExpanding) {
                            // Saving happens after the EXPANDED broadcast, so receivers see
                            // EXPANDED and then, separately, SAVED or an error.
                            savePlaylist(newPlaylist,
                                         filenameToSave);
                        } // if playlist is to be saved in a file after creation
                    } // else if playlist was expanded
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, currentPlaylistId);
                    }
                } // if there is a shared playlist
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                } // else there is no shared playlist to expand
            } // else if expanding the current playlist
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist() sets SAVING again, or sets ERROR_SAVING for bad input.
                setStatus(PlaylistStatus.SAVING);

                /*
                 * Create file of the shared Playlist.
                 */
                savePlaylist(Radio261570_PlaylistManager.getSharedPlaylist(),
                                     intent.getStringExtra(EXTRA_FILENAME));
            } // else if saving the current playlist to a file
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            } // else if cancelling
        } // if got Intent successfully
    } // onHandleIntent(Intent)



    /**
     * Handles cancelling of this Service if the Intent's action is
     * ACTION_CANCEL, then returns the result of the base class's
     * onStartCommand(Intent, int, int).
     *
     * @param intent    the Intent that started this Service.
     * @param flags     additional data about this start request
     * @param startId   unique integer representing this specific request to start.
     * @return  return code of the base class method
     *
     * @see android.app.IntentService
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // CANCEL is handled here, on the main thread, because onHandleIntent() runs queued Intents
        // one at a time and would only reach a CANCEL after the work it is meant to stop.
        if ((intent != null) &&
            ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            } // if PlaylistLoader instance was created

            if (expander != null) {
                expander.cancel();
            } // if PlaylistBuilder instance was created

            // stopSelf() is still followed by the base call below, which queues this CANCEL
            // Intent. onHandleIntent() then ignores it.
            stopSelf();
        } // if action was ACTION_CANCEL

        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand(Intent, int, int)

} // Radio261570_PlaylistManager class
