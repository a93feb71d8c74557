/*
 * Loads, expands and saves one playlist on an IntentService worker thread, keeps the result in a
 * static current-playlist field and reports each outcome by local broadcast. onHandleIntent picks
 * the work from the intent action. Load reads a saved file through PlaylistLoader and accepts it
 * only if its timestamp is within the maximum age. Expand rebuilds the current playlist through
 * PlaylistBuilder from four string-array resources and can save it afterwards. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, where the static
 * readStatus helpers poll it. Cancel requests take effect in onStartCommand, which flags the
 * loader and builder the worker is using.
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

import static com.teldalio.musicradio.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio261590_PlaylistManager extends IntentService {

    /**
     * The returned text ends with a period, so it differs from PREFS_NAME, the preferences file
     * the status is actually written to.
     */
    public static String getPrefsName() {
        return "com.teldalio.musicradio.Radio261590.PlaylistManager.";
    }

    /**
     * Assigned in onCreate; every result and error goes out through it, so only receivers in this
     * process get them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile to make the write visible.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, whether it was used for loading or saving, so onStartCommand
     * and onDestroy can cancel it from another thread; it is not cleared after use.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder from the last expand so a cancel can reach it while addTracks or build
     * runs; it stays set after the expand finishes.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Mirrors the last status written by setStatus; broadcasts send its name, and it starts as
     * UNKNOWN until the first request.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    public Radio261590_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Radio261590_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs the service context, which is only usable from onCreate onward, not in a field
        // initializer.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the extras are read so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always puts 0, which accepts a file of any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && ! "".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns, so a cancel that lands mid-read still
                    // reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                    else {
                        // The status sent here was set by loadPlaylist and lets receivers tell a
                        // stale file from a missing or failed one, e.g. a file saved two days ago
                        // with a one-day limit arrives as STALE.
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, this.status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expanding needs an existing current playlist; without one the error broadcast
                // carries neither a filename nor an id.
                final Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null) {
                    Playlist playlist = null;
                    final String oldId = oldPlaylist.id;
                    // A missing id extra gives 0, which Resources.getStringArray rejects with
                    // NotFoundException, so all four extras must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test: with the flag set, savePlaylist then gets
                    // null, sets ERROR_SAVING and sends an error with no filename.
                    final boolean saveAfterExpanding = ! "".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the arrays are read so a cancel arriving
                            // during the build can reach it; it starts from the old id and name,
                            // so the result keeps the same id.
                            builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.description = oldPlaylist.description;
                                builder.source = oldPlaylist.source;
                                builder.category = oldPlaylist.category;
                                builder.artwork = oldPlaylist.artwork;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Tested before the result, so a builder cancelled mid-build reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    }
                    else if (playlist != null) {
                        setStatus(EXPANDED);
                        // Notified with the expanded playlist, before the current
                        // playlist is replaced below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        }
                        // Runs after the expanded broadcast, so receivers get that first and then
                        // a saved or error broadcast, and the status ends as SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // A null current playlist or a missing filename makes savePlaylist end with
                // ERROR_SAVING.
                setStatus(SAVING);
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Wraps the playlist in a new PlaylistLoader to write it; the status SAVING lets onDestroy
     * leave this loader running. Success returns after the saved broadcast, and every other path,
     * including an IOException, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the calling thread, so a component polling readStatus sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * The status helpers read preferences rather than the field, so they work without a service
     * instance, and they return whatever status the last run left.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * The current status is always attached; filename and playlist id are added only when
     * non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write can finish; a loading loader is
        // marked cancelled.
        if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Writes the enum name so readStatus can map it back with valueOf.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus foundStatus = UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                foundStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, UNKNOWN.name()));
            }
        }
        return foundStatus;
    }

    /**
     * Returns a playlist only when the load succeeded, was not cancelled and passed the age test;
     * each other outcome returns null with its status set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With the one-day limit, a timestamp 90,000,000 ms before now gives an age
                    // above 86,400,000 and the status STALE; a timestamp after now gives a
                    // negative age, also STALE.
                    long age = now - loader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        // Cancelled loads leave the status at LOADING and return null.
                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sent only after loader.save returned without an exception.
     */
    private void broadcastSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The first four select the work a request does; the rest are the broadcast actions receivers
     * register for.
     */
    public static final String ACTION_LOAD = "com.teldalio.musicradio.Radio261590.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.teldalio.musicradio.Radio261590.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.teldalio.musicradio.Radio261590.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.teldalio.musicradio.Radio261590.PlaylistManager.action.CANCEL";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.teldalio.musicradio.Radio261590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_LOADED = "com.teldalio.musicradio.Radio261590.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.teldalio.musicradio.Radio261590.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.teldalio.musicradio.Radio261590.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = "com.teldalio.musicradio.Radio261590.PlaylistManager.broadcast.ERROR";

    /**
     * These keys are private, so code outside this class fills them only through createLoadIntent.
     */
    private static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.teldalio.musicradio.Radio261590.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Builds an explicit intent aimed at this service; the maximum age of 0 turns the staleness
     * check off.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Radio261590_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives each service instance; it is written on the worker thread by load and
     * expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist without any broadcast or status change.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
