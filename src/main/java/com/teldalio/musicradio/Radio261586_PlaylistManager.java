/*
 * Runs playlist work on the IntentService worker thread in response to LOAD, EXPAND and SAVE
 * intents, and reports each outcome to the app through local broadcasts. A load reads a file
 * through a PlaylistLoader, rejects it if it is older than an age limit, and publishes it in the
 * static currentPlaylist. An expand rebuilds currentPlaylist from four string-array resources and
 * can save the result, and a save writes currentPlaylist to a file. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll it through
 * readStatus and the is* helpers. Expand and save need a playlist already set by a load or by
 * setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand, which marks the active loader
 * and builder as cancelled; the worker checks those marks between steps.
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

public class Radio261586_PlaylistManager extends IntentService {

    /**
     * Loader from the most recent load or save. It is volatile because onStartCommand and
     * onDestroy reach it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Builder from the most recent expand. It stays set afterwards, so its cancelled state is
     * still checked by later loads.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * broadcastError reads this field for EXTRA_STATUS, so setStatus has to run before every
     * broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The playlist that is currently being expanded/loaded/saved (may be null)
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate. Every broadcast helper dereferences it, so broadcasts can only be sent
     * after onCreate.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL intent and never cleared. Once it is set, every later load or expand
     * handled by this service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public static final String ACTION_LOAD = "com.teldalio.musicradio.Radio261586.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.teldalio.musicradio.Radio261586.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.teldalio.musicradio.Radio261586.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.teldalio.musicradio.Radio261586.PlaylistManager.action.CANCEL";
    public static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Age limit for a load. A value of zero or less turns the check off, and a missing extra falls
     * back to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";
    /**
     * Also used as the prefix returned by getActionPrefix.
     */
    private static final String PREFS_NAME = "com.teldalio.musicradio.Radio261586.PlaylistManager";
    private static final String STATUS = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.teldalio.musicradio.Radio261586.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.teldalio.musicradio.Radio261586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.teldalio.musicradio.Radio261586.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.teldalio.musicradio.Radio261586.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.teldalio.musicradio.Radio261586.PlaylistManager.broadcast.ERROR";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before it is widened to long.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day


    public Radio261586_PlaylistManager() {
        super("Radio261586_PlaylistManager");
    }


    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
     * accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent ret = new Intent(ACTION_LOAD, null, ctx,
                Radio261586_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return ret;
    }


    /**
     * Returns null on cancellation, loader failure, a missing file, an I/O error or a stale file,
     * and sets NOT_FOUND, ERROR_LOADING or STALE to match. On a plain cancellation the status is
     * left as LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }
        Playlist ret;

        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            long ageInMilliseconds = now - playlistStore.timestamp;
            // Example: with a limit of 86,400,000 and a timestamp saved 25 hours ago, the age is
            // 90,000,000 and the playlist is STALE. A negative age, from a timestamp later than
            // now, is also STALE.
            if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                ret = null;
            }
            else {
                ret = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent checks for
                // cancellation and before any broadcast is sent.
                AudioService.onPlaylistLoaded(ret);
            }
            return ret;
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }


    /**
     * Reads the status persisted by writeStatus and returns UNKNOWN if none was ever written. The
     * stored string must be an exact PlaylistStatus name, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * Each helper reads SharedPreferences on every call, so it reflects the last committed
     * setStatus and not the instance field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Static, so callers outside the service share the same reference. A successful load or expand
     * replaces it, and expand and save read it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns the preferences name followed by a dot.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist, or a null or empty filename, reports ERROR_SAVING and sends an error
     * broadcast without creating a loader. Otherwise it wraps the playlist in a new loader, writes
     * it, and broadcasts SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces playlistStore, so onDestroy sees the saving loader. It skips that
            // loader while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * Keeps the in-memory field and the persisted copy in step. The field feeds the broadcasts and
     * the persisted copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }


    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }


    private void writeStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value; this runs on the worker thread.
                editor.commit();
            }
        }
    }


    /**
     * Load errors pass the filename, and expand errors pass the playlist id (or nothing). Each
     * extra is added only when it is non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // While the status is SAVING the loader is left alone. Otherwise a loader that is pending
        // or running is marked CANCELLED by setting its state directly.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
				
                // Set before validation, so isLoadingOrExpanding is true even for a request that
                // fails immediately.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_PLAYLIST_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                if (playlist != null) {
                    // Checked after loadPlaylist has already set FRESH and told AudioService. A
                    // cancellation then turns the result into CANCELLED_LOADING and no LOADED
                    // broadcast is sent.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The builder checked here may belong to an earlier expand, so a cancelled
                    // earlier expand also makes this load report cancellation.
                    if ((playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(newIntent);
                    }
                }
                else {
                    // The same cancellation checks run when nothing loaded, so a cancelled load
                    // reports CANCELLED_LOADING rather than NOT_LOADED.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if ((playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    newIntent.putExtra(EXTRA_STATUS, this.status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(newIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist;
                // Expanding works only on a playlist already set. Without one, ERROR_EXPANDING is
                // broadcast with neither a filename nor an id.
                Playlist playlist = currentPlaylist;
                String playlistId;

                if (playlist != null) {
                    playlistId = playlist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Missing resource ids default to 0. getStringArray throws
                // Resources.NotFoundException for an id that does not exist, and that exception is
                // not caught here, so callers must supply all four ids.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the extra is true and the filename is not empty. A null filename
                // still passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                        && !"".equals(filename);

                // A cancellation that is already set broadcasts here and leaves expandedPlaylist
                // null. The later else-if on cancelled then keeps a second error from being sent.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                }
                else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // The new playlist keeps the id and title. The tracks come only from
                            // the resource arrays, and description, source, category and format
                            // are copied below.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.title);
                            if (playlistExpander != null) {

                                String[] rawFiles =
                                        resources.getStringArray(filesResourceId);
                                String[] titles =
                                        resources.getStringArray(titlesResourceId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResourceId);

                                // Copy the playlist's settings and do the expand
                                playlistExpander.description = playlist.description;
                                playlistExpander.source = playlist.source;
                                playlistExpander.category = playlist.category;
                                playlistExpander.format = playlist.format;

                                // The four arrays are passed to addTracks together. addTracks
                                // returns the builder, so build is chained directly onto it.
                                expandedPlaylist = playlistExpander
                                        .addTracks(rawFiles, titles, descriptions, trackTypes)
                                        .build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }

                // A builder cancelled during build wins over its result, so even a built playlist
                // is discarded as CANCELLED_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, the same one that gets
                    // published below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers that call getCurrentPlaylist
                        // get the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(newIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers see EXPANDED before
                    // SAVED or the save error.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when
                // they are not.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment. If it is null, the save
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or builder
                // that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
