/*
 * Background worker that loads, expands and saves one shared playlist, handling one queued intent
 * at a time and reporting each outcome as a local broadcast. A LOAD intent reads a cached playlist
 * file, checks its age and stores it in the static currentPlaylist. An EXPAND intent rebuilds that
 * stored playlist with tracks from four string-array resources and can then save it. A SAVE intent
 * writes the stored playlist to a file. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so other components can check progress through the static helpers without
 * binding to the service. Cancellation arrives through onStartCommand, which sets flags on the
 * loader, the builder and the cancelled field; onHandleIntent checks these after its work.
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

public class Radio261485_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives service instances; it is set by LOAD, EXPAND and setCurrentPlaylist,
     * and both EXPAND and SAVE work on whatever it holds. A SAVE while it is still null reaches
     * savePlaylist with a null playlist and ends in ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by a CANCEL intent on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; the shown code only ever sets it to true, so it lasts for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The same field holds the loader for loading and for saving; onDestroy and CANCEL cancel
     * whichever one is current by writing its state directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The builder of the EXPAND in progress; it is kept here so that onDestroy and CANCEL can call
     * cancel() on it from another thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
     * its name, so the failing status must be set before they run.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;

    /**
     * The action chooses the branch in onHandleIntent; CANCEL is acted on in onStartCommand
     * instead, because a queued intent would only run after the work it is meant to stop.
     */
    private static final String ACTION_LOAD = "com.teldalio.musicradio.Radio261485.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.teldalio.musicradio.Radio261485.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.teldalio.musicradio.Radio261485.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.teldalio.musicradio.Radio261485.PlaylistManager.action.CANCEL";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_LOADED = "com.teldalio.musicradio.Radio261485.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.teldalio.musicradio.Radio261485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.teldalio.musicradio.Radio261485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.teldalio.musicradio.Radio261485.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.teldalio.musicradio.Radio261485.PlaylistManager.broadcast.ERROR";
    /**
     * MAX_AGE is in milliseconds; the four RES_ID extras must name string-array resources for
     * EXPAND.
     */
    private static final String EXTRA_MAX_AGE = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";
    /**
     * Key under which the status enum name is stored in the PREFS_NAME preferences file.
     */
    private static final String PREFS_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.teldalio.musicradio.Radio261485.PlaylistManager";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefsName() {
        // This is the same as PREFS_NAME, which readStatus and saveStatus use.
        return PREFS_NAME;
    }

    /**
     * The string names the worker thread. The status starts as UNKNOWN in memory only; preferences
     * keep the last saved value until the first setStatus.
     */
    public Radio261485_PlaylistManager()
    {
        super("Radio261485_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent. The max age of 0 turns off the age check in loadPlaylist, so
     * a cached file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio261485_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, (long)0);
        return intent;
    }

    /**
     * Attempts to load a cached playlist from the specified file.
     * @param filename The name of the file containing the playlist.
     * @param maxAgeMillis The maximum age of the playlist in milliseconds.
     * @return The playlist that was loaded, or null if the playlist could not be loaded or if it is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Try to load the playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled during load, no status is set here and null is
                // returned; onHandleIntent then sees the cancelled loader and records
                // CANCELLED_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long playlistAge = now - loader.timestamp;
                        // For example, timestamp 1000 and now 5000 give an age of 4000, accepted
                        // under the one-day default. A timestamp later than now gives a negative
                        // age, which is rejected as STALE unless maxAgeMillis is 0 or less.
                        if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before this returns, but currentPlaylist is
                            // only updated later in onHandleIntent, and only if no cancel arrived
                            // in between.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty name goes straight to ERROR_SAVING with an error
     * broadcast. Otherwise the status moves from SAVING to SAVED and BROADCAST_SAVED is sent; an
     * IOException leaves saved false, so it also ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String outFile) {
        boolean saved = false;

        // Validate arguments
        if (playlist != null && outFile != null && !"".equals(outFile)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any earlier loading loader; while the status is SAVING, onDestroy
            // leaves it alone, but a CANCEL in onStartCommand still marks it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, outFile);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(outFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outFile, null);
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so once this returns, readStatus from
     * any component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the current status name; the file name and playlist id are attached only when not
     * null, so a load error carries the file name, an expand error carries the id, and a failure
     * with no current playlist carries neither.
     */
    private void broadcastError(String filename, String playlistId) {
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
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored name goes back to the enum through
     * valueOf, which throws IllegalArgumentException for a string that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String statusStr = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the stored status, not the field, so any component with a context can
     * call them while the service runs on its own thread.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoadingOrExpanding = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }

        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSavingOrExpanding = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }

        return isSavingOrExpanding;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio261485_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled; every broadcast path in onHandleIntent depends on
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when no save is in progress, so a file being written is not
        // marked cancelled; a running or pending builder is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } else if (loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A missing or empty file name skips loading and reports ERROR_LOADING with an
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // This is checked after loading returns, so a CANCEL that arrived during the
                    // load discards even a loaded playlist. Its FRESH status becomes
                    // CANCELLED_LOADING, although AudioService was already notified.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on this accepted path; a NOT_LOADED
                                // result keeps whatever it held before.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind (STALE, NOT_FOUND or
                            // ERROR_LOADING).
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                // The status is EXPANDING before the current playlist is checked, so a missing
                // playlist still moves from EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // All four extras must be supplied: a missing one defaults to 0, and
                    // getStringArray throws Resources.NotFoundException for that id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so saving then depends only
                    // on the boolean extra, and savePlaylist rejects the null name with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder starts with the current playlist's id and name, then
                                // gets its description, genre, image and language before the four
                                // parallel arrays are added.
                                expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descsResId);
                                    String[] trackTypes = res.getStringArray(typesResId);
                                    expander.description = currentPlaylist.description;
                                    expander.genre = currentPlaylist.genre;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    expander.language = currentPlaylist.language;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                    }
                    // A builder cancelled during addTracks or build overrides any result: the
                    // expanded playlist is dropped and currentPlaylist keeps the unexpanded one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // This passes the expanded playlist, which is also stored in
                            // currentPlaylist just below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio261485_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving comes after the EXPANDED broadcast, so receivers get EXPANDED
                            // first and then SAVED or an error; the stored status then ends as
                            // SAVED or ERROR_SAVING, not EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is neither an id nor a file name to report,
                    // so the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here first also covers the
                // case where validation fails at once.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued. A CANCEL
     * therefore takes effect while a LOAD or EXPAND is still running; the CANCEL intent still goes
     * to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service whatever is queued, so intents
                // still waiting behind the running one are not handled, and onDestroy cancels the
                // loader and builder again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
