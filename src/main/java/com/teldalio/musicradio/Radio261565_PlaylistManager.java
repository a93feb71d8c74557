/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * outcomes as local broadcasts. Each step goes through setStatus, which keeps the status in a
 * field and also writes its name to shared preferences, so other components can query it through
 * the static helpers without a service instance. LOAD reads a file through PlaylistLoader, rejects
 * it if its timestamp is too old, and stores the result in the static currentPlaylist. EXPAND
 * builds a new playlist from that current one plus four string-array resources through
 * PlaylistBuilder, and can then save it. CANCEL is caught in onStartCommand on the main thread,
 * where it flags the loader and builder so the worker thread sees the cancel once the long call
 * returns.
 */
package com.teldalio.musicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.teldalio.musicradio.Playlist.PlaylistBuilder;
import com.teldalio.musicradio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio261565_PlaylistManager extends IntentService {
    public static final String ACTION_SAVE = "com.teldalio.musicradio.Radio261565.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.teldalio.musicradio.Radio261565.PlaylistManager.action.CANCEL";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String BROADCAST_ERROR = "com.teldalio.musicradio.Radio261565.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.teldalio.musicradio.Radio261565.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_EXPAND = "com.teldalio.musicradio.Radio261565.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.teldalio.musicradio.Radio261565.PlaylistManager.action.LOAD";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.teldalio.musicradio.Radio261565.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.teldalio.musicradio.Radio261565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.teldalio.musicradio.Radio261565.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String PREFS_NAME = "com.teldalio.musicradio.Radio261565.PlaylistManager";
    public static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";
    public static final String PREF_STATUS = "STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Every ACTION_ and BROADCAST_ constant starts with this prefix, and PREFS_NAME is the same
     * text without the final dot; the EXTRA_ constants use a different prefix without Radio261565.
     */
    public static String getActionPrefix() {
        return "com.teldalio.musicradio.Radio261565.PlaylistManager.";
    }

    public Radio261565_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio261565_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * when maxAge > 0; a LOAD intent without this extra defaults to 86400000 ms instead.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio261565_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) (0));
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this instance, so it must exist before
        // onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING because savePlaylist reuses the loader field for
        // the save, and marking it cancelled would hit the write. The builder is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once even while onHandleIntent is busy with an earlier request. The volatile fields make
        // the flags visible to the worker thread. The cancelled field is never reset, so later
        // LOAD or EXPAND requests to this same instance also report a cancel.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null)
                loader.state = PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        // The cancel intent is still queued, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String path = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null path sends an error without a filename extra, because sendError skips null
            // values.
            if (path == null || "".equals(path)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(path, null);
                return;
            }

            Playlist playlist = loadPlaylist(path, maxAge);

            // The cancel may arrive from the main thread while the load is running. A cancelled
            // load returns null without changing the status, which stays LOADING, so
            // CANCELLED_LOADING is set here.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(path, null);
                return;
            }

            if (playlist != null) {
                // broadcastPlaylistLoaded also makes this the static currentPlaylist.
                broadcastPlaylistLoaded(path, playlist);
            }
            else {
                // loadPlaylist left the reason in status, such as STALE, NOT_FOUND or
                // ERROR_LOADING, and it is sent so receivers can tell these apart.
                Intent localIntent = new Intent();

                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, path);
                broadcaster.sendBroadcast(localIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            final String playlistID;
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is read once, so the rest of this branch uses one playlist even if
            // setCurrentPlaylist replaces it meanwhile.
            final Playlist loadedPlaylist = currentPlaylist;
            Playlist playlist;

            if (loadedPlaylist != null) {
                playlistID = loadedPlaylist.id;
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }

            // Missing extras default to 0. Each of the four ids must still name a string-array
            // resource, because getStringArray is called on every one of them.
            int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, because only "" is excluded here; savePlaylist
            // then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // The error is sent here, and the final else branch below is skipped because it checks
            // !cancelled.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistID);
                playlist = null;
            }
            else if (loadedPlaylist != null) {
                final Resources res = getResources();

                if (res == null) {
                    playlist = null;
                }
                else {
                    // The builder is kept in a field so that onStartCommand and onDestroy can
                    // cancel it while addTracks runs. It gets the loaded id and name, so the
                    // expanded playlist keeps the same id.
                    expander = new PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);

                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResID);
                        final String[] titles = res.getStringArray(titlesResID);
                        final String[] descriptions = res.getStringArray(descriptionsResID);
                        final String[] types = res.getStringArray(typesResID);

                        // These metadata fields are copied so the expanded playlist describes the
                        // same playlist as the loaded one.
                        expander.category = loadedPlaylist.category;
                        expander.description = loadedPlaylist.description;
                        expander.genre = loadedPlaylist.genre;
                        expander.source = loadedPlaylist.source;
                        playlist = expander.addTracks(files, titles, descriptions, types).build();
                    }
                    else {
                        playlist = null;
                    }
                }
            }
            else {
                playlist = null;
            }

            // The builder can be cancelled from another thread while addTracks runs, and that outcome
            // takes precedence over a successful result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistID);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service receives the expanded playlist. The expanded playlist also
                // replaces currentPlaylist in broadcastPlaylistExpanded.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    broadcastPlaylistExpanded(playlist);
                }

                // This runs after the status is set to EXPANDED and the expanded broadcast is
                // sent. savePlaylist then moves the status on to SAVING, and finally to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
            else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistID);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This saves the static currentPlaylist. If nothing has been loaded or expanded yet it
            // is null, and the result is ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Returns null when the load is cancelled, stale, missing or fails. The reason is left in
     * status, except after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so time spent in load counts toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(Radio261565_PlaylistManager.this, filename);

                // A cancelled load keeps status LOADING here, and onHandleIntent sets
                // CANCELLED_LOADING itself.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                final long age = (now - loader.timestamp);

                // A negative age means timestamp is in the future, and that is treated as stale as
                // well. Example: with maxAge 86400000, an age of 90000000 is STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // This sets FRESH and notifies AudioService, but currentPlaylist changes only
                // later, in broadcastPlaylistLoaded.
                playlist = loader.getPlaylist(Radio261565_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void broadcastPlaylistLoaded(String path, Playlist playlist) {
        Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The field is set before the broadcast goes out, so a receiver that calls
        // getLoadedPlaylist gets the new playlist.
        currentPlaylist = playlist;
        localIntent.putExtra(EXTRA_FILENAME, path);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is assigned before sending for the same reason as in broadcastPlaylistLoaded.
        currentPlaylist = playlist;
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(localIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Each of these cases broadcasts ERROR_SAVING. The filename extra is left out when it is
        // null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // A save loader replaces whatever loader the field held, which is why onDestroy checks for
        // SAVING.
        loader = new PlaylistLoader(playlist);

        if (loader == null)
            return;

        try {
            loader.save(Radio261565_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus s) {
        // The field feeds the EXTRA_STATUS of later broadcasts. The persisted copy serves
        // getStatus and the is* helpers.
        status = s;
        saveStatus(PREF_STATUS, s);
    }

    private void saveStatus(String pref, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (prefsEdit != null) {
                prefsEdit.putString(pref, s.name());
                // commit writes at once. When called from onHandleIntent it runs on the worker
                // thread, not the main thread.
                prefsEdit.commit();
            }
        }
    }

    /**
     * This returns UNKNOWN until some instance has stored a status. The stored value outlives the
     * service, so it reports the last status set by any instance.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The EXTRA_STATUS comes from the field, so callers call setStatus before this.
     */
    private void sendError(String filename, String playlistID) {
        Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * The playlist is static, so it is shared by every service instance and caller in the process.
     * It is set by a load, by an expand, or through setCurrentPlaylist.
     */
    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, not the status field, so they work from any
     * ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * These fields are volatile because the main thread (onStartCommand, onDestroy) and the worker
     * thread (onHandleIntent) both read and write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
}
