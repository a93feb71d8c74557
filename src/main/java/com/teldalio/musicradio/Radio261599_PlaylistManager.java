/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts that carry the status name and, where known,
 * the filename or playlist id. Every step records its PlaylistStatus in the status field and in
 * private SharedPreferences, so other components can poll it through readStatus and the isLoading,
 * isExpanding and isSaving helpers. The playlist produced by a load or expand goes into a static
 * field, which expand and save then read and other classes reach through getCurrentPlaylist.
 * Cancel intents are handled in onStartCommand, which flags the loader or builder; the worker
 * checks those flags once its step returns.
 */
package com.teldalio.musicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio261599_PlaylistManager extends IntentService {

    /**
     * Loader for the current load or save. Each call to loadPlaylist or savePlaylist replaces it.
     * It is volatile because onStartCommand and onDestroy read it on the main thread while the
     * worker writes it.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Builder of the most recent expand. It stays assigned after the expand ends, so later cancel,
     * destroy and load checks still look at it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance. A successful load or expand sets it, and
     * expand and save read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent. Once true, later loads handled by this instance end as
     * CANCELLED_LOADING, and later expands with a current playlist skip building.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus. Its name goes into NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio261599_PlaylistManager() {
        super("Radio261599_PlaylistManager");
    }

    public static final String ACTION_LOAD = "com.teldalio.musicradio.Radio261599.PlaylistManager.action.LOAD";
    /**
     * Builds a load request with max age 0, which loadPlaylist treats as no age limit, so any
     * readable file is accepted. Intents without that extra fall back to DEFAULT_MAX_AGE_MILLISEC.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Radio261599_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public static final String ACTION_EXPAND = "com.teldalio.musicradio.Radio261599.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE = "com.teldalio.musicradio.Radio261599.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.teldalio.musicradio.Radio261599.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    public static final long DEFAULT_MAX_AGE_MILLISEC = 86400000L;

    public static final String BROADCAST_PLAYLIST_LOADED = "com.teldalio.musicradio.Radio261599.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.teldalio.musicradio.Radio261599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.teldalio.musicradio.Radio261599.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.teldalio.musicradio.Radio261599.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.teldalio.musicradio.Radio261599.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";

    public static final String SHARED_PREFERENCES_FILENAME = "com.teldalio.musicradio.Radio261599.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every outcome is reported through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running. A pending or running load is marked cancelled by
        // writing the loader state directly.
        if (status!=PlaylistStatus.SAVING && store!=null) {
            if (store.isPending() || store.isRunning()) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, so an expand still under way stops as
        // well.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded first so that readStatus reports LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISEC);
                // A null or empty filename is rejected before any loader is created. The error
                // broadcast then carries only the status, plus the filename when it is empty
                // rather than null.
                if (filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading after a cancel is discarded.
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist==null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist already sees the new one.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist. The new playlist takes its id, name and
                // metadata from it.
                final Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    final String originalPlaylistId = oldPlaylist.id;
                    // Missing extras default to 0, which is never a valid resource ID, so
                    // getStringArray below throws Resources.NotFoundException for them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename that is not empty.
                    final boolean saveAfterExpand = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources!=null) {
                            // The builder reuses the old id and name. It is stored in the field
                            // before building, so a cancel that arrives meanwhile can reach it.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                // The four arrays go to addTracks in the order files, titles,
                                // descriptions, track types.
                                final String[] newFiles = resources.getStringArray(filesResId);
                                final String[] newTitles = resources.getStringArray(titlesResId);
                                final String[] newDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] newTrackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = oldPlaylist.title;
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                newPlaylist =
                                        expander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                            }
                        }
                    }
                    // Checked after building, because a cancel from the main thread may have
                    // cancelled the builder while it ran.
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Called with the expanded playlist, before currentPlaylist is switched
                            // to it.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving goes through savePlaylist, which moves the status on to
                            // SAVING and then SAVED or ERROR_SAVING, so EXPANDED is not the final
                            // status.
                            if (saveAfterExpand)
                                savePlaylist(newPlaylist, filename);
                        } else if (!cancelled) {
                            // Skipped when the cancel flag is set, since that case reports
                            // CANCELLED_EXPANDING above instead.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    // No current playlist: there is nothing to extend and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the intent is handled. A null playlist
                // ends in ERROR_SAVING.
                final Playlist ourPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(ourPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, ahead of the queued work, so a cancel can
        // reach a load or expand that the worker is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio261599_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store!=null)
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander!=null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which repeats the cancellation on the
                // loader and builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough for maxAge. Every other path returns null and leaves the reason in the status;
     * a cancel leaves LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        store = new Playlist.PlaylistLoader();
        if (store!=null) {
            try {
                // Taken before loading, so the time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.hasFailed()) {
                    // Nothing to read, result stays null
                    if (store.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long lmAge = now - store.timestamp;
                    // maxAge of 0 or less disables the age check; a negative age (modification
                    // time in the future) counts as stale. Example: maxAge 86400000 and
                    // timestamp 3600000 ms ago gives lmAge 3600000, which is fresh.
                    if (maxAge<=0 || (lmAge>=0 && lmAge<=maxAge)) {
                        result = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service learns of the playlist here, before the caller makes
                        // it current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist through a new loader that wraps it. A null playlist, or a null or empty
     * filename, fails with ERROR_SAVING before anything is written.
     */
    private void savePlaylist(Playlist ourPlaylist, String filename) {
        if (ourPlaylist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // With the status at SAVING, onDestroy leaves this replacement loader alone.
            store = new Playlist.PlaylistLoader(ourPlaylist);
            if (store==null) {
                return;
            } else {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Static, so any component with a context can read the persisted status. It returns UNKNOWN
     * when nothing has been stored yet. A stored string that is not a PlaylistStatus name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sp!=null && sp.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Status changes made through here keep the field used in broadcasts equal to the persisted
     * copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * The current status gives the reason. The filename and playlist id are added only when they
     * are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio261599_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename!=null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String keyPreference, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sp!=null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor!=null) {
                editor.putString(keyPreference, status.name());
                // commit writes synchronously, so a readStatus call right after setStatus already
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Shared prefix of the ACTION_ and BROADCAST_ constants. The EXTRA_ keys use a different
     * prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.teldalio.musicradio.Radio261599.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist directly, without a load or expand and without any broadcast.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio261599_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // An expand in progress also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // Reports true while expanding as well as while saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
