/*
 * Runs playlist load, expand and save jobs in a background service, one queued intent at a time,
 * and reports each outcome through local broadcasts. Each step of a job records a PlaylistStatus
 * both in the instance and in private SharedPreferences, so the static helpers such as
 * isLoadingOrExpanding can answer from any context. The playlist last loaded or expanded is kept
 * in a static field, and expand and save jobs read it as their input. A loaded playlist goes to
 * AudioService before it is broadcast, an expanded one likewise through onPlaylistExpanded, and an
 * expansion can chain straight into a save. A cancel intent is acted on in onStartCommand, which
 * flags the running loader or builder and stops the service.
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
 * IntentService handles intents one by one on a single worker thread, so onHandleIntent never runs
 * two jobs at once, while onStartCommand and onDestroy run on the main thread; the fields shared
 * between these threads are volatile.
 */
public class Radio261585_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.teldalio.musicradio.Radio261585.PlaylistManager.";
    private static final String ACTION_CANCEL = Radio261585_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD_PLAYLIST = Radio261585_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = Radio261585_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = Radio261585_PlaylistManager.ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = Radio261585_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio261585_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Radio261585_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = Radio261585_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = Radio261585_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The extra keys use their own prefix rather than ACTION_PREFIX, so senders and receivers must
     * use these exact strings.
     */
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";

    /**
     * PREF_STATUS is the single key under which setStatus stores the status name in the PREFS_FILE
     * preferences.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String PREFS_FILE = "com.teldalio.musicradio.Radio261585.PlaylistManager";

    /**
     * Static, so the playlist stays reachable through the static getters and by later intents
     * after this service instance is destroyed, for as long as the process lives; set by
     * successful loads and expansions and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast report it, so each caller sets the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent in onStartCommand and checked by onHandleIntent between steps;
     * nothing in this class clears it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio261585_PlaylistManager() {
        super("Radio261585_PlaylistManager");
    }

    /**
     * Builds a load intent with a maximum age of 0, which makes loadPlaylist skip its staleness
     * check and accept a file of any age.
     */
    static Intent createLoadIntent(final Context ctx,
                                   final String playlistFile) {
        final Intent intent = new Intent(Radio261585_PlaylistManager.ACTION_LOAD_PLAYLIST, null, ctx,
                Radio261585_PlaylistManager.class);
        intent.putExtra(Radio261585_PlaylistManager.EXTRA_FILENAME, playlistFile);
        intent.putExtra(Radio261585_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the read finished and is fresh enough; otherwise returns null
     * and leaves the reason in status (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
     * cancelled). The loader is kept in a field so onStartCommand and onDestroy can cancel it
     * mid-read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            PlaylistStatus loaded = null;

            try {
                // The time is taken before the read, so the age is measured from when loading
                // started.
                final long now = System.currentTimeMillis();

                this.loader.load(this, filename);
                // A cancelled read leaves the status as LOADING; onHandleIntent then decides what
                // to broadcast. An aborted read is an ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed())
                        loaded = PlaylistStatus.ERROR_LOADING;
                } else {
                    final long ageMillis = now - this.loader.timestamp;

                    // Staleness applies only when maxAgeMillis is positive. Example: with 86400000
                    // and a timestamp 90000000 ms before now, ageMillis exceeds the limit, so the
                    // status is STALE and null is returned; a timestamp later than now gives a
                    // negative age and is stale too.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // Stale
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // Fresh
                        playlist = this.loader.getPlaylist(this);

                        this.setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                loaded = PlaylistStatus.NOT_FOUND;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                loaded = PlaylistStatus.ERROR_LOADING;
            }

            // loaded stays null after a cancelled read and after a stale or fresh result, whose
            // status is already set, so only failures are written here.
            if (loaded != null) {
                this.setStatus(loaded);
            }
        }

        return playlist;
    }

    /**
     * Before any status has been stored this returns UNKNOWN. A stored name must match a
     * PlaylistStatus constant, since Enum.valueOf rejects any other string.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = null;
        final SharedPreferences prefs = ctx.getSharedPreferences(Radio261585_PlaylistManager.PREFS_FILE, MODE_PRIVATE);

        if (prefs != null && prefs.contains(Radio261585_PlaylistManager.PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Radio261585_PlaylistManager.PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        } else {
            // No status has been stored yet
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }

    public static String getActionPrefix() {
        return Radio261585_PlaylistManager.ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Radio261585_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it, ending in SAVED with a saved
     * broadcast or ERROR_SAVING with an error broadcast. A null playlist or a null or empty
     * filename fails at once without touching the file. The loader field is replaced here, and
     * onDestroy leaves that loader alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Each change is also persisted, so the static status queries see it from other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(Radio261585_PlaylistManager.PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Radio261585_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio261585_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit() writes synchronously on the calling thread, so the status is stored before the next
     * step, such as a broadcast, runs.
     */
    private void saveStatus(final String prefName, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences(Radio261585_PlaylistManager.PREFS_FILE, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name; filename and playlist id are added only when non-null, so
     * receivers must allow either to be absent.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Radio261585_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio261585_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(Radio261585_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Radio261585_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return Radio261585_PlaylistManager.currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work without a
     * running service instance.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return Radio261585_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = Radio261585_PlaylistManager.readStatus(ctx);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = Radio261585_PlaylistManager.readStatus(ctx);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is flagged as cancelled unless a save is under way, and a
        // running or pending builder is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist;
        String filename, playlistId;

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (Radio261585_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
            // Status passes through LOADING before the filename is checked, so a missing or empty
            // filename goes from LOADING to ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(Radio261585_PlaylistManager.EXTRA_FILENAME);
            // When the extra is absent the maximum age defaults to 86400000 ms (24 hours);
            // createLoadIntent always sets 0.
            final long maxAgeMillis = intent.getLongExtra(
                    Radio261585_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            } else {
                playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked first, so a cancelled read reports CANCELLED_LOADING
                // through an error broadcast even though loadPlaylist returned null.
                if (this.cancelled
                        || this.loader != null && this.loader.isCancelled()
                        || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Radio261585_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist get the new playlist.
                        Radio261585_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(Radio261585_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcast.putExtra(Radio261585_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null playlist without cancellation means the file was stale, not found or
                    // unreadable; EXTRA_STATUS tells receivers which.
                    final Intent broadcast = new Intent();

                    broadcast.setAction(Radio261585_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Radio261585_PlaylistManager.EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(Radio261585_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if (Radio261585_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the current playlist; with none, the job ends in ERROR_EXPANDING
            // with an error broadcast that carries no filename or id.
            playlist = Radio261585_PlaylistManager.currentPlaylist;
            if (playlist != null) {
                playlistId = playlist.id;
                final Resources r = this.getResources();
                Playlist expanded = null;

                final int filesResId = intent.getIntExtra(
                        Radio261585_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        Radio261585_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        Radio261585_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        Radio261585_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(Radio261585_PlaylistManager.EXTRA_FILENAME);
                // A null filename still passes the emptiness test, so with the flag set
                // savePlaylist runs and ends in ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                        Radio261585_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point ends the job here with expanded left
                // null; the !cancelled test further down then keeps a second error broadcast from
                // being sent.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                } else if (playlist != null && r != null) {
                    this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (this.expander != null) {
                        final String[] files = r.getStringArray(filesResId);
                        final String[] titles = r.getStringArray(titlesResId);
                        final String[] descriptions = r.getStringArray(descriptionsResId);
                        final String[] trackTypes = r.getStringArray(trackTypesResId);

                        this.expander.source = playlist.source;
                        this.expander.modified = playlist.modified;
                        this.expander.created = playlist.created;
                        this.expander.version = playlist.version;
                        expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A builder cancelled from onStartCommand or onDestroy is reported as
                // CANCELLED_EXPANDING, whatever build() returned.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist before it becomes current and is
                    // broadcast.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Radio261585_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        Radio261585_PlaylistManager.currentPlaylist = expanded;
                        broadcast.putExtra(Radio261585_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs in the same job right after the expanded broadcast, so status
                    // moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                    }
                } else if (!this.cancelled) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if (Radio261585_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            this.savePlaylist(Radio261585_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(Radio261585_PlaylistManager.EXTRA_FILENAME));
        } else if (Radio261585_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Nothing to do here; cancelling is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * cancel reaches a job that is already running. It sets the shared flag, marks the loader and
     * builder cancelled and stops the service, then still hands the intent to
     * super.onStartCommand, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null && Radio261585_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
