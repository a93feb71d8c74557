/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the last playlist with tracks from string-array resources, and saving it back to a
 * file. Each job records its progress through setStatus, which writes a volatile field and shared
 * preferences, then reports through local broadcasts that carry the status, filename or playlist
 * id. The static lastPlaylist links the jobs: a successful load or expand stores its result there,
 * and later expand and save requests work on it. Cancel requests are seen in onStartCommand on the
 * main thread, so they can flag the loader or builder while a job is still running.
 */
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists asynchronously on a background thread.
 */
public class Radio261569_PlaylistManager extends IntentService {
    /*- ################################################################ CONSTANTS #################################################################### -*/
    private static final String ACTION_PREFIX = "com.teldalio.musicradio.Radio261569.PlaylistManager."; //The action prefix

    /**
     * Request actions handled by onHandleIntent; they are private, so intents for them are built
     * inside this class, as createLoadIntent does.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent for every failure or cancellation, with the status name in EXTRA_STATUS and the
     * filename or playlist id when known.
     */
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS"; //the status, sent with the error and not-loaded broadcasts

    /**
     * Read with getLongExtra as a millisecond age; createLoadIntent sets 0, which turns the age
     * check off, while a load intent without it gets the default of 86400000.
     */
    protected static final String EXTRA_MAX_AGE_SECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS"; //the max age in milliseconds
    /**
     * Resource ids of the string arrays that supply files, titles, descriptions and track types
     * for an expand; each defaults to 0 when missing from the intent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String STATUS_KEY = "STATUS";
    /**
     * The prefix without its trailing dot, used as the shared preferences file name:
     * com.teldalio.musicradio.Radio261569.PlaylistManager.
     */
    private static final String PREFS_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /*- ############################################################## END CONSTANTS ################################################################## -*/


    /*- ################################################################# FIELDS ###################################################################### -*/
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getLastPlaylist and setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Also reassigned by savePlaylist to the loader doing the write, which is why onDestroy leaves
     * it alone while saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /*- ############################################################### END FIELDS #################################################################### -*/


    /*- ################################################### CONSTRUCTORS / LIFECYCLE METHODS ########################################################## -*/
    public Radio261569_PlaylistManager() {
        super("Radio261569_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /*- ######################################################## END CONSTRUCTORS ##################################################################### -*/


    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; its outcome arrives as a PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED or ERROR broadcast.
        Intent i = new Intent(ACTION_LOAD, null, context, Radio261569_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_SECS, 0L);
        return i;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                //update status
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; 0 means no age limit in
                // loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_SECS, 86400000L);
                Playlist playlist = null;
                if ((filename == null) || "".equals(filename)) {
                    //a filename is required for loading
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                } else {
                    //try and load it
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel may have landed during the load; it is checked before any result
                    // broadcast, so a cancelled load reports neither success nor not-loaded.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                        return; //early exit
                    }
                }
                // A null result without cancellation means loadPlaylist left STALE, NOT_FOUND or
                // ERROR_LOADING in status, which is passed on so receivers can tell these cases
                // apart.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    //send success broadcast
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so it is already set when receivers handle
                    // PLAYLIST_LOADED.
                    lastPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                //update status
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last load or expand stored, not on a playlist
                // named in the intent.
                Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    //nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving only happens when the flag is set and the filename is not an empty
                // string; a missing filename still passes here and is then turned down by
                // savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                // A cancel received before this job started skips the build entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    final String playlistId2 = playlistId;
                    sendError(null, playlistId2);
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        //Build the expanded playlist
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            //expand the items in the playlist from the given resource arrays
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata is copied from the loaded playlist so the expanded one
                            // keeps its description, artwork, author and settings; id and title go
                            // in through the builder constructor.
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.settings = playlist.settings;

                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The builder can be cancelled from onStartCommand or onDestroy while addTracks or
                // build is running.
                if ((expander != null) && expander.isCancelled()) {
                    //expanding cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    final String playlistId2 = playlistId;
                    sendError(null, playlistId2);
                    return;
                }

                if (expanded != null) {
                    //on success notify AudioService with the playlist that was expanded
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        //send success broadcast
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the stored playlist, so a later save or expand uses the
                        // expanded version.
                        lastPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    //After expanding, if requested, save the expanded playlist to file
                    if (saveAfterExpanding) {
                        // Runs on this same worker thread after the broadcast and reports SAVED or
                        // ERROR_SAVING on its own.
                        savePlaylist(expanded, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    final String playlistId2 = playlistId;
                    sendError(null, playlistId2);
                }
            } else if (ACTION_SAVE.equals(action)) {
                //update status
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the last loaded or expanded playlist; with none stored, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = lastPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job already
        // running on the worker thread instead of waiting behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Marks the load as cancelled; onHandleIntent checks loader.isCancelled after
                // loadPlaylist returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf(); //when handling cancel intent, also cancel current operation and stop self
        }
        // The cancel intent still goes to super, so it is queued and later reaches the empty
        // ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader present while SAVING is the one writing the file in savePlaylist, so it is not
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //cancel a load that is still in progress
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads a playlist from the given file, unless it is older than maxAgeMillis (0 means no age limit).
     *
     * @param filename
     * @param maxAgeMillis
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Published in the field before loading starts so a cancel from the main thread can reach
        // it mid-load.
        Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Time is taken before loading, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) { //check the age against the max age
                    final long maxAgeMillis2 = maxAgeMillis;
                    long ago = now - this.loader.timestamp;
                    // A timestamp in the future gives a negative age and counts as stale.
                    // For example, with a max age of 86400000 and a file changed 90000000 ms ago,
                    // the playlist is stale.
                    if ((maxAgeMillis > 0) && ((ago < 0) || (ago > maxAgeMillis2))) { //check that ago is not <0 too
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is built and handed to AudioService; a stale one
                        // leaves the result null with status STALE.
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND instead of a loading error;
                // FileNotFoundException has to be caught before its parent IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every status change goes to both the field, read by sendError and the not-loaded broadcast,
     * and shared preferences, read by the static helpers; call it before sendError so the error
     * carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new value is stored before the job goes on.
                editor.commit();
            }
        }
    }

    /**
     * Returns the last status any instance wrote, even when no service is running; the stored
     * string must be a PlaylistStatus name for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        //get last status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Counts an expansion as loading too.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // LOADING is not counted as busy, only saving and expanding.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Callers pass null for the extras they do not have; a null value is left out of the intent.
     */
    private void sendError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        //add any extra
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            //update status
            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused for writing, which the SAVING check in onDestroy relies
            // on.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                    // Returning here keeps the error steps below from running after a successful
                    // save.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // Reached only when save threw an IOException.
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    private void sendPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Lets other code replace the playlist that the next expand or save will use.
     */
    static void setLastPlaylist(Playlist lastPlaylist) {
        Radio261569_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * Gets the action prefix for the PlaylistManager's broadcast intents
     * @return the action prefix
     */
    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

}
