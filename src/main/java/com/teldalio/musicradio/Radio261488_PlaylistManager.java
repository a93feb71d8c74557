package com.teldalio.musicradio;

import static com.teldalio.musicradio.PlaylistStatus.*;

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

/**
 * An {@link IntentService} subclass for handling playlist management requests in
 * a background thread.
 */
public class Radio261488_PlaylistManager extends IntentService {

    // Actions handled by this service

    /** Action for loading a playlist from a file */
	private static final String ACTION_LOAD = "com.teldalio.musicradio.Radio261488.PlaylistManager.action.LOAD";

    /** Action for expanding the loaded playlist from resources */
    private static final String ACTION_EXPAND = "com.teldalio.musicradio.Radio261488.PlaylistManager.action.EXPAND";

    /** Action for saving the loaded playlist to a file */
    private static final String ACTION_SAVE = "com.teldalio.musicradio.Radio261488.PlaylistManager.action.SAVE";

    /** Action for cancelling the current work */
    private static final String ACTION_CANCEL = "com.teldalio.musicradio.Radio261488.PlaylistManager.action.CANCEL";

    /** Broadcast action sent when a playlist has been loaded */
    private static final String ACTION_PLAYLIST_LOADED = "com.teldalio.musicradio.Radio261488.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast action sent when a playlist could not be loaded */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.teldalio.musicradio.Radio261488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast action sent when a playlist has been expanded */
    private static final String ACTION_PLAYLIST_EXPANDED = "com.teldalio.musicradio.Radio261488.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action sent when a playlist has been saved */
    private static final String ACTION_PLAYLIST_SAVED = "com.teldalio.musicradio.Radio261488.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast action sent when an error has occurred */
    private static final String ACTION_ERROR = "com.teldalio.musicradio.Radio261488.PlaylistManager.broadcast.ERROR";


    // Keys for intent extras

    /** Extra key for the file name */
    private static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";

    /** Extra key for the status */
    private static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";

    /** Extra key for the playlist id */
    private static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";

    /** Extra key for the files array resource id */
    private static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";

    /** Extra key for the titles array resource id */
    private static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra key for the descriptions array resource id */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra key for the track types array resource id */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Extra key for the flag to save the playlist after expanding it */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Extra key for the maximum allowed age of a loaded playlist */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Held in a static field so a playlist loaded by one request stays available to later EXPAND
     * and SAVE requests, which each run as separate intents on the worker thread.
     */
    private static Playlist loadedPlaylist = null;

    // variables for handling requests from outside activities

    /** The manager for broadcasts to other activities */
    private LocalBroadcastManager broadcastManager;

    /** Status of the current playlist */
    private volatile PlaylistStatus status = UNKNOWN;

    /** The object used to load the playlist */
    private volatile Playlist.PlaylistLoader loader;

    /** The object used to expand the playlist */
    private volatile Playlist.PlaylistBuilder expander;

    /** Flag to cancel further work in the middle of the operation */
    private volatile boolean cancelled;

    /**
     * IntentService needs a public no-argument constructor; the name passed on is the name of the
     * worker thread.
     */
    public Radio261488_PlaylistManager() {
        super("Radio261488_PlaylistManager");
    }


    /**
     * Creates an intent for loading a playlist in the background.
     *
     * @param context the Context in which the intent is being created.
     * @param filename the name of the file to load.
     * @return an Intent object.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = null;

        i = new Intent(ACTION_LOAD, null, context, Radio261488_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the freshness check off, so a playlist loaded through this
        // intent is accepted however old it is.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }


    /**
     * Returns null when the load is cancelled, fails, finds the file missing, or finds the saved
     * playlist older than maxAgeAllowedMillisecs. In each of these cases the status is set, or
     * left as LOADING on a cancel, and nothing is broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeAllowedMillisecs) {
        Playlist p = null;
        PlaylistLoader l = null;

        // The loader is published in a field so that onStartCommand and onDestroy, which run on
        // the main thread, can cancel it while this worker thread is reading.
        loader = new PlaylistLoader();
        l = loader;

        if (l != null) {
            try {
                // The time is taken before load() so that time spent reading does not count
                // towards the playlist's age.
                long nowInMillisecs = System.currentTimeMillis();

                l.load(this, filename);

                if (!l.isCancelled() && !l.hasFailed()) {
                    long ageMillisecs = nowInMillisecs - l.timestamp;

                    // A non-positive limit accepts any age. A negative age means the save time is
                    // in the future, so it is treated as stale. For example, with a limit of
                    // 86400000 ms (one day), a playlist saved 90000000 ms ago is stale.
                    if ((maxAgeAllowedMillisecs <= 0)
                            || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeAllowedMillisecs))) {
                        p = l.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is notified here, before the LOADED broadcast goes out from
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(STALE);
                    }
                } else if (l.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return p;
    }


    /**
     * Gets the status of the playlist in a way that is safe to call from any thread.
     */
    static PlaylistStatus readStatus(ContextWrapper w) {
        PlaylistStatus s = UNKNOWN;

        SharedPreferences prefs = null;
        // This preference file name must match the one used in writeStatusPref, or readers will
        // see a different file.
        prefs = w.getSharedPreferences("com.teldalio.musicradio.Radio261488.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusStr = prefs.getString("STATUS", UNKNOWN.name());
                s = PlaylistStatus.valueOf(statusStr);
            }
        }

        return s;
    }


    public static String getPreferenceName() {
        return "com.teldalio.musicradio.Radio261488.PlaylistManager";
    }


    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param p the playlist object to save to a file.
     * @param filename the name of the file to save.
     */
    private void savePlaylist(Playlist p, String filename) {

        // A null playlist or a null or empty filename skips the save and falls through to the
        // ERROR_SAVING path below.
        if ((p != null) && (filename != null) && !"".equals(filename)) {
            setStatus(SAVING);

            PlaylistLoader l = null;
            // The save also goes through the loader field, so a CANCEL during a save still sets
            // the cancelled state on it. onDestroy leaves the loader alone while the status is
            // SAVING.
            loader = new PlaylistLoader(p);
            l = loader;

            if (l == null) {
                return;
            }

            try {
                l.save(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is stored in the field and also persisted with commit(). commit() writes
     * synchronously, so readStatus on another thread sees the new value once this method returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        writeStatusPref("STATUS", s);
    }

    /**
     * Sends a status broadcast indicating that the playlist has been
     * successfully saved.
     *
     * @param filename the name of the file that was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();

        i.setAction(ACTION_PLAYLIST_SAVED);

        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }


    private void writeStatusPref(String pref, PlaylistStatus s) {
        SharedPreferences prefs = null;
        prefs = getSharedPreferences("com.teldalio.musicradio.Radio261488.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = null;
            editor = prefs.edit();

            if (editor != null) {
                editor.putString(pref, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends a status broadcast indicating that an error has occurred.
     *
     * @param filename the name of the file related to the error.
     * @param errorTag the id of the playlist related to the error.
     */
    private void broadcastError(String filename, String errorTag) {
        Intent i = new Intent();

        i.setAction(ACTION_ERROR);

        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (errorTag != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, errorTag);
        }

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Stores the loaded playlist and sends a broadcast that it has been loaded.
     *
     * @param p the loaded playlist.
     * @param filename the name of the file that was loaded.
     */
    private void broadcastPlaylistLoaded(Playlist p, String filename) {
        if (p != null) {
            Intent i = new Intent();

            i.setAction(ACTION_PLAYLIST_LOADED);

            i.addCategory(Intent.CATEGORY_DEFAULT);

            // The playlist is stored before the broadcast is sent, so receivers that call
            // getLoadedPlaylist() get this playlist.
            loadedPlaylist = p;

            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, p.id);

            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Sends a broadcast that the playlist could not be loaded.
     *
     * @param filename the name of the file that was not loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();

        i.setAction(ACTION_PLAYLIST_NOT_LOADED);

        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Stores the expanded playlist and sends a broadcast that it has been expanded.
     *
     * @param p the expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist p) {
        if (p != null) {
            Intent i = new Intent();

            i.setAction(ACTION_PLAYLIST_EXPANDED);

            i.addCategory(Intent.CATEGORY_DEFAULT);

            // The expanded playlist replaces the loaded one before the broadcast, so a later SAVE
            // writes the expanded version.
            loadedPlaylist = p;

            i.putExtra(EXTRA_PLAYLIST_ID, p.id);

            broadcastManager.sendBroadcast(i);
        }
    }


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    static boolean isExpanding(ContextWrapper w) {
        boolean result = false;

        PlaylistStatus s = readStatus(w);
        result = ((s == EXPANDING));

        return result;
    }


    static boolean isLoadingOrExpanding(ContextWrapper w) {
        boolean result = false;

        PlaylistStatus s = readStatus(w);
        result = ((s == LOADING) || (s == EXPANDING));

        return result;
    }


    static boolean isSavingOrExpanding(ContextWrapper w) {
        boolean result = false;

        PlaylistStatus s = readStatus(w);
        result = ((s == SAVING) || (s == EXPANDING));

        return result;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still saving is not cancelled, so a write in progress can finish when
        // the service is destroyed.
        if (status != SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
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
        Playlist p = null;
        String filename = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (Radio261488_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                long maxAgeAllowedMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        (1000L * 60L * 60L * 24L));

                if ((filename == null) || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                p = loadPlaylist(filename, maxAgeAllowedMillisecs);

                // The check runs after loadPlaylist returns, because a cancel can arrive from the
                // main thread at any point while loading.
                if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (p != null) {
                    broadcastPlaylistLoaded(p, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                    return;
                }
                return;
            } else if (Radio261488_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                p = getLoadedPlaylist();

                if (p == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The playlist as it was before expanding
                final Playlist loaded = p;

                // Each resource id defaults to 0 when its extra is missing, and getStringArray(0)
                // then throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean save = false;
                // A null filename passes this test, so the save is still attempted; savePlaylist
                // then rejects the null name and reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, loaded.id);
                    p = null;
                } else if (p != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new PlaylistBuilder(p.id, p.name);

                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = res.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the id, name and metadata of the loaded
                            // one; only its tracks come from the resource arrays.
                            expander.description = p.description;

                            expander.genre = p.genre;
                            expander.author = p.author;
                            expander.language = p.language;
                            p = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                        } else {
                            p = null;
                        }
                    } else {
                        p = null;
                    }
                }

                if ((expander != null) && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, loaded.id);
                    return;
                }

                if (p != null) {
                    setStatus(EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(p);
                    broadcastPlaylistExpanded(p);
                } else {
                    if (!cancelled) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, loaded.id);
                    }
                    return;
                }

                if (save) {
                    savePlaylist(p, filename);
                }

                return;
            } else if (Radio261488_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                p = getLoadedPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(p, filename);

                return;
            } else if (Radio261488_PlaylistManager.ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /**
     * Called each time a new request is made to this service. A cancel request
     * is handled here right away instead of being queued for
     * {@link #onHandleIntent}.
     *
     * @param intent The Intent supplied to startService() .
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * @return Indicates how to schedule further processing of incoming intents
     * after returning from this method.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // The cancel is handled on the main thread as soon as it arrives. Queuing it behind
            // the running request would make it take effect only after that request had finished.
            if (Radio261488_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The super call still queues the intent, including a CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }



}
