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

public class Radio261578_PlaylistManager extends IntentService {

    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelRequested;

    /**
     * Constructor - needed so Android can instantiate service
     */
    public Radio261578_PlaylistManager() {
        super("Radio261578_PlaylistManager");
    }

    /**
     * Action to load a playlist and broadcast it
     */
    private static final String ACTION_LOAD = "com.teldalio.musicradio.Radio261578.PlaylistManager.action.LOAD";
    /**
     * Action to expand the current playlist, optionally saving it to file
     */
    private static final String ACTION_EXPAND = "com.teldalio.musicradio.Radio261578.PlaylistManager.action.EXPAND";
    /**
     * Action for saving the current playlist
     */
    private static final String ACTION_SAVE = "com.teldalio.musicradio.Radio261578.PlaylistManager.action.SAVE";
    /**
     * Action to cancel a running load or expansion
     */
    private static final String ACTION_CANCEL = "com.teldalio.musicradio.Radio261578.PlaylistManager.action.CANCEL";
    /**
     * Prefix of the names of the intent extras
     */
    private static final String EXTRA_PREFIX = "com.teldalio.musicradio.PlaylistManager.extra.";

    /**
     * Intent for starting the loading of a playlist
     *
     * @param context  the context to use when constructing the intent
     * @param filename the name of the file containing the playlist
     * @return the intent that starts the loading
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Radio261578_PlaylistManager.ACTION_LOAD,
                null, context, Radio261578_PlaylistManager.class);

        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // A zero max age disables the staleness check in loadPlaylist, so load intents built here
        // never report STALE; an intent without this extra gets the one-day default in
        // onHandleIntent instead.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * @return the prefix used when creating names for actions and broadcasts
     */
    public static String getActionPrefix() {
        return "com.teldalio.musicradio.Radio261578.PlaylistManager.";
    }

    /**
     * Called by ACTION_LOAD to load the specified playlist
     *
     * @param filename  the name of the file containing the playlist
     * @param maxMillis maximum age allowed for the playlist (0 for no limit)
     * @return the playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxMillis) {
        // load the playlist
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // load the playlist
                long currentTime = System.currentTimeMillis();
                // The current time is taken before loading, so the time spent reading the file
                // does not count toward the playlist's age.
                playlistStore.load(this, filename);
                // A cancelled load returns null without setting a status, so the caller
                // must check the cancel flags before treating null as a failure.
                if (playlistStore.isCancelled()) {
                    // the task has been stopped so don't try to do anything
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // check the age of the playlist
                    long timeStamp = currentTime - playlistStore.timestamp;
                    // A negative age means the saved timestamp is later than the load start time,
                    // which is treated as stale too. Example: maxMillis 86400000, age 90000000
                    // gives STALE.
                    if (maxMillis > 0 && (timeStamp < 0 || timeStamp > maxMillis)) {
                        // the playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // the playlist loaded ok
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the PLAYLIST_LOADED broadcast goes out
                        // from onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass;
                // reversing the order would report NOT_FOUND as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Retrieve the saved status value from shared preferences
     *
     * @param wrapper the ContextWrapper through which to get the shared settings
     * @return the saved status value
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences("com.teldalio.musicradio.Radio261578.PlaylistManager", 0);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a current
            // PlaylistStatus name, for example after a constant is renamed.
            readStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the in-memory field, so they work from
     * other components without a service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // set up to send local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // never interrupt a save that is in progress
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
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
                // get any required parameters from the intent
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // The default of 86400000 ms is 24 hours; it applies only when the extra is
                // absent, and createLoadIntent always puts 0.
                long maxMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxMillis);

                    // check whether the work was cancelled
                    if (cancelRequested ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // the task has been stopped so don't try to do anything
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (playlist != null) {
                            // broadcast the playlist
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static current playlist is replaced just before the
                                // broadcast so receivers reading it see the new one.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                                loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // broadcast the failure
                            Intent failedIntent = new Intent();
                            failedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // add extras to indicate what the outcome was so that
                            // the user interface can take appropriate action
                            failedIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
                            failedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcastManager.sendBroadcast(failedIntent);
                        }
                    }
                } else {
                    // the filename was not specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    final String id = sourcePlaylist.id;
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    String filename = null;
                    boolean saveAfterExpanding = false;
                    Playlist expandedPlaylist = null;

                    // - get the required parameters
                    filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null filename passes the empty-string check here, but savePlaylist rejects
                    // it and reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                // A resource id of 0 from a missing extra makes getStringArray
                                // throw Resources.NotFoundException.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.storageType = sourcePlaylist.storageType;
                                expander.setName = sourcePlaylist.setName;
                                expander.title = sourcePlaylist.title;
                                // Metadata is assigned by reference, so the expanded playlist and
                                // the source share the same object.
                                expander.metadata = sourcePlaylist.metadata;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        // the task has been stopped so don't try to do anything
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        // broadcast the playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs only after EXPANDED is set and the expansion broadcast is
                        // sent, so receivers see the expansion before the save result.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelRequested) {
                        // the expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // no current playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist so onDestroy will not cancel the store while
                // the save runs.
                setStatus(PlaylistStatus.SAVING);
                // save the playlist
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Save a playlist to file
     *
     * @param p        the playlist to be saved
     * @param filename the name of the file into which the playlist is to be
     *                 saved
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean failed = false;
        // A null playlist, or a null or empty filename, produces ERROR_SAVING and an error
        // broadcast rather than an exception.
        if (p == null || filename == null || "".equals(filename)) {
            failed = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(p);
            try {
                if (playlistStore != null) {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast the action so that the UI can respond
                    broadcastPlaylistSaved(filename);
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Update the status (both variable and stored value)
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preference is written, so broadcastError on this thread
        // always reports the newest status.
        this.status = status;
        // write the status to shared preferences
        writeStatus("STATUS", this.status);
    }

    /**
     * Broadcast an intent to say that we're done saving
     *
     * @param filename the playlist file that has been saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Save the specified value to shared preferences
     *
     * @param settingName the name to use for the setting
     * @param status      the status value
     */
    private void writeStatus(String settingName, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences("com.teldalio.musicradio.Radio261578.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(settingName, status.name());
                // commit writes synchronously, so another process that reads the status just after
                // this call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an intent to say that an error has occurred
     *
     * @param filename           the name of the playlist file
     * @param currentPlaylistRef the id of the current playlist
     */
    private void broadcastError(String filename, String currentPlaylistRef) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (currentPlaylistRef != null) {
            errorIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", currentPlaylistRef);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // process the cancel request here, outside the service thread
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // stop any in-progress loading or expanding operation
                cancelRequested = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf triggers onDestroy, which cancels any pending loader or expander work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startid);
    }
}
