/*
 * Runs playlist load, expand and save requests as intents, one at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * readStatus, isLoading, isExpanding and isSaving helpers can check progress from any Context
 * without reaching the service. A successful load or expansion replaces the static lastPlaylist,
 * and expand and save both work on that playlist, so a load (or setCurrentPlaylist) has to come
 * before them. Cancel intents are caught in onStartCommand on the main thread, which flags the
 * running loader or expander.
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

/**
 * Intents are queued and handled one by one in onHandleIntent, so a second load waits until the
 * first has finished.
 */
public class Radio261588_PlaylistManager extends IntentService {

    // Intent actions we handle.
    private static final String ACTION_LOAD_PLAYLIST =
            "com.teldalio.musicradio.Radio261588.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.teldalio.musicradio.Radio261588.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.teldalio.musicradio.Radio261588.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.teldalio.musicradio.Radio261588.PlaylistManager.action.CANCEL";

    private static final String SHARED_PREFERENCES_NAME =
            "com.teldalio.musicradio.Radio261588.PlaylistManager";

    private static final String SHARED_PREFERENCE_STATUS = "STATUS";

    /**
     * Written by the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast send its name, so it must be set before either
     * is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with the static accessors; the
     * expand and save actions read it.
     */
    private static Playlist lastPlaylist;
    /**
     * Replaced by every load and save, so onStartCommand and onDestroy can only reach the most
     * recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel in onStartCommand and checked by both the load and expand paths.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so the broadcast helpers can use
     * it directly.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Builds the {@link android.content.Intent} that should be used to start this service for
     * loading the given playlist file.
     * @param context The {@link android.content.Context} that will be sending the service start intent.
     * @param playlistFile The name of the playlist file to be loaded.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        // A max age of 0 turns off the freshness check in loadPlaylist, so a playlist is accepted
        // however old its timestamp is.
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio261588_PlaylistManager.class);
        result.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", playlistFile);
        result.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return result;
    }

    public Radio261588_PlaylistManager() {
        super("Radio261588_PlaylistManager");
    }

    /**
     * Returns the parsed playlist only when the loader neither failed nor was cancelled and the
     * timestamp passes the age check, otherwise null. Example: with maxAgeMillis 86400000 and a
     * file saved two hours earlier, age is 7200000, so the playlist is returned and status becomes
     * FRESH. If the loader was cancelled without failing, no status is set here and status stays
     * LOADING until onHandleIntent handles the cancel.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, playlistFile);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from before load; a timestamp in the future gives a negative
                    // age and is treated as stale unless the age check is off.
                    long age = now - loader.timestamp;
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        result = loader.getPlaylist(this);
                        // Status becomes FRESH even if getPlaylist returned null, which onHandleIntent
                        // then reports as PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        // Both the action strings and the broadcast actions begin with this prefix, so receivers
        // can match all of them with it.
        return "com.teldalio.musicradio.Radio261588.PlaylistManager.";
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Reading preferences rather than the status field lets callers check progress when no
        // service instance exists.
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SHARED_PREFERENCE_STATUS)) {
            // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Sets the current playlist to be whatever's been given.
     * @param p The new current playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
        lastPlaylist = p;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
     * error broadcast. Only a completed save returns early, with SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist p, String saveFileName) {
        if (p != null) {
            if ((saveFileName != null) && (!"".equals(saveFileName))) {
                setStatus(PlaylistStatus.SAVING);

                // The loader built around the playlist also becomes the field that onDestroy
                // checks, which skips cancelling it while the status is SAVING.
                loader = new Playlist.PlaylistLoader(p);
                if (loader == null) return;
                try {
                    loader.save(this, saveFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(saveFileName);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // When saveFileName is null, broadcastError leaves out the file name extra.
        broadcastError(saveFileName, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The field is updated first and then written with a synchronous commit, so readStatus in
        // another component sees the new value once this returns.
        saveStatus(SHARED_PREFERENCE_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldalio.musicradio.Radio261588.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", fileName);
        // Sent through LocalBroadcastManager, so only receivers registered inside this app's
        // process get it.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFile, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldalio.musicradio.Radio261588.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which operation failed, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name());
        if (playlistFile != null)
            broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
                    playlistFile);
        if (playlistId != null)
            broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so that a save in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action; each branch sets an in-progress status first and ends with
     * a final status and exactly one broadcast, or none for a cancel.
     */
    @SuppressWarnings("ConstantConditions")               // for expander saying it can't be null
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFile = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
                // Without the extra the default max age is 86400000 ms, which is 24 hours;
                // createLoadIntent always passes 0 instead.
                long maxAge = intent.getLongExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((playlistFile == null) || ("".equals(playlistFile))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(playlistFile, maxAge);
                // A cancel that arrives while loading wins even if a playlist was produced: the
                // result is dropped and CANCELLED_LOADING is reported.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }

                // lastPlaylist is replaced before the broadcast goes out, so a receiver that calls
                // getCurrentPlaylist gets the new playlist; status is FRESH at this point.
                if (loadedPlaylist != null) {
                    // success
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.teldalio.musicradio.Radio261588.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
                                playlistFile);
                        broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID",
                                loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // failure: couldn't load this playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.teldalio.musicradio.Radio261588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND, ERROR_LOADING, or FRESH when
                    // getPlaylist returned null, which lets receivers tell these apart.
                    broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
                            playlistFile);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes the current playlist once, so a setCurrentPlaylist call during expansion
                // does not change which playlist is expanded.
                Playlist playlistToExpand = lastPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlistToExpand.id;

                int filesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveAfterExpandingFileName = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
                // A missing file name still passes this test because null does not equal the empty
                // string, and savePlaylist then records ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveAfterExpandingFileName)
                        && intent.getBooleanExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else {
                    // The loop runs at most once; each break leaves the block early with expanded
                    // null, which is then reported as ERROR_EXPANDING.
                    while (true) {
                        if (playlistToExpand == null) {
                            expanded = null;
                            break;
                        }

                        Resources resources = getResources();
                        if (resources == null) {
                            expanded = null;
                            break;
                        }

                        expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                        if (expander == null) {
                            expanded = null;
                            break;
                        }

                        // All four ids must name string-array resources; an id with no such
                        // resource makes getStringArray throw Resources.NotFoundException.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the id, title and metadata of the original
                        // and takes only its tracks from the resource arrays.
                        expander.description = playlistToExpand.description;
                        expander.genre = playlistToExpand.genre;
                        expander.language = playlistToExpand.language;
                        expander.imageUrl = playlistToExpand.imageUrl;
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        break;
                    }
                }

                // A cancel that lands during build is seen here through the expander, before any
                // success is reported.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passes the expanded result to the audio service.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.teldalio.musicradio.Radio261588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, lastPlaylist is replaced before the broadcast so
                        // receivers read the expanded playlist.
                        lastPlaylist = expanded;
                        broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID",
                                expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving afterwards moves the status on from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, saveAfterExpandingFileName);
                    }

                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Setting SAVING here makes isSaving true before savePlaylist checks its
                // arguments.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here because onStartCommand runs on the main thread as soon as the intent
            // arrives, while onHandleIntent would only reach the cancel after the current work
            // finished.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
