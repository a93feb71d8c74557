/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist file with
 * an optional age limit, expanding the current playlist from string-array resources, and saving
 * the current or newly expanded playlist. Each job records its progress through setStatus, which
 * keeps a volatile copy for this instance and also writes the name to private shared preferences,
 * so the static getStatus and is... helpers can read it from any context. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name. Successful loads and expansions
 * replace the static currentPlaylist and notify AudioService. Cancel intents are handled on the
 * calling thread in onStartCommand, which flags the loader, the builder and the cancelled field
 * that the worker checks once a long step returns.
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
 * An {@link IntentService} subclass for loading, saving and expanding playlists.
 * Intents to be handled are passed in to the {@code onHandleIntent} method, for example:
 * <pre type="code">
 * // load a playlist
 * Intent playlistManagerIntent = Radio261574_PlaylistManager.createLoadIntent(activity, filename);
 * activity.startService(playlistManagerIntent);
 *
 * // cancel a playlist load
 * Intent playlistManagerIntent = new Intent(Radio261574_PlaylistManager.CANCEL_ACTION, null, activity, Radio261574_PlaylistManager.class);
 * activity.startService(playlistManagerIntent);
 * </pre>
 * <p>
 * How intents are processed:
 * <ul>
 * <li> LOAD, EXPAND and SAVE intents are processed one at a time by onHandleIntent()
 * on the service's worker thread.
 * <li> The service keeps a local reference to the current playlistFile and/or
 * expander, if any. CANCEL intents are handled in onStartCommand() and use this
 * reference to cancel the current job.
 * </ul>
 */
public class Radio261574_PlaylistManager extends IntentService {
    /**
     * Action names routed by onHandleIntent; CANCEL_ACTION is acted on earlier, in onStartCommand.
     */
    public static final String LOAD_ACTION = "com.teldalio.musicradio.Radio261574.PlaylistManager.action.LOAD";
    public static final String EXPAND_ACTION = "com.teldalio.musicradio.Radio261574.PlaylistManager.action.EXPAND";
    public static final String CANCEL_ACTION = "com.teldalio.musicradio.Radio261574.PlaylistManager.action.CANCEL";
    public static final String SAVE_ACTION = "com.teldalio.musicradio.Radio261574.PlaylistManager.action.SAVE";
    /**
     * Local broadcast actions sent through broadcaster; every one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.teldalio.musicradio.Radio261574.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.teldalio.musicradio.Radio261574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.teldalio.musicradio.Radio261574.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.teldalio.musicradio.Radio261574.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.teldalio.musicradio.Radio261574.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys shared by request intents and result broadcasts; their prefix differs from the
     * one returned by getPrefix.
     */
    public static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";
    /**
     * Key under which setStatus persists the status name and getStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives any one service instance and is what SAVE saves and EXPAND expands;
     * it is replaced only when a load or expansion is broadcast, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * another thread to cancel the job; savePlaylist reuses it for the save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * updated in setStatus()
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate; every broadcast helper depends on it, so they must not run before onCreate.
     */
    private LocalBroadcastManager broadcaster;

    public Radio261574_PlaylistManager() {
        super("Radio261574_PlaylistManager");
    }

    /**
     * Builds a LOAD request; without the zero max age below, onHandleIntent would fall back to its
     * 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio261574_PlaylistManager.LOAD_ACTION, null, context, Radio261574_PlaylistManager.class);
        intent.putExtra(Radio261574_PlaylistManager.EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        intent.putExtra(Radio261574_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Action and broadcast names start with this string; the EXTRA_ keys do not.
     */
    static public String getPrefix() {
        return "com.teldalio.musicradio.Radio261574.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status any instance wrote, even
     * after the service has stopped; once a job reaches EXPANDED or an error status this returns
     * false.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Retrieve the shared preferences entry for "STATUS".
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one used in putStatus, or every lookup falls back to
        // UNKNOWN.
        SharedPreferences prefs = ctx.getSharedPreferences("com.teldalio.musicradio.Radio261574.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(Radio261574_PlaylistManager.STATUS_KEY)) {
            String statusName;
            statusName = prefs.getString(Radio261574_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // Only setStatus writes this key and it stores PlaylistStatus names, so valueOf
            // receives a constant name.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not mark an
        // in-progress save as cancelled; the builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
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
            // 1000 × 60 × 60 × 24 = 86,400,000 ms, used only when a LOAD intent has no max-age
            // extra.
            final long DEFAULT_MILLISEC_TIME_TO_CACHE = 1000L * 60L * 60L * 24L; // 24h
            final String action = intent.getAction();


            if (Radio261574_PlaylistManager.LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Radio261574_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMillisc = intent.getLongExtra(Radio261574_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MILLISEC_TIME_TO_CACHE);

                // A null or empty filename is reported as ERROR_LOADING before any loader is
                // created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }

                Playlist tempPlaylist = loadPlaylist(filename, maxAgeMillisc);

                // A cancel can arrive while loadPlaylist is running; any cancel flag wins over the
                // loaded result, so a playlist loaded just before the cancel is dropped and no
                // loaded broadcast is sent.
                if (this.cancelled
                        || ((playlistFile != null)
                        && playlistFile.isCancelled())
                        || ((expander != null)
                        && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }

                if (tempPlaylist != null) {
                    broadcastPlaylistLoaded(filename, tempPlaylist);
                } else {
                    // Reached for STALE, NOT_FOUND or a failed load; the broadcast carries
                    // whichever status loadPlaylist left in this.status.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (Radio261574_PlaylistManager.EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // the unexpanded playlist is the current one
                Playlist unexpandedPlaylist = Radio261574_PlaylistManager.getCurrentPlaylist();
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                // Kept so that error broadcasts can name the playlist that failed to expand.
                String unexpandedId = unexpandedPlaylist.id;

                // These extras must be string-array resource ids; each is passed directly to
                // getStringArray.
                int filesResId = intent.getIntExtra(Radio261574_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Radio261574_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Radio261574_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Radio261574_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Radio261574_PlaylistManager.EXTRA_FILENAME);
                // An explicit empty filename turns saving off, but a missing one does not: with no
                // extra, filename is null, the flag follows EXTRA_SAVE_AFTER_EXPANDING, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(Radio261574_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

                // reset expanded playlist
                Playlist expandedPlaylist = null;

                // A cancel already received by this instance skips building; the error is sent
                // here, which is why the later else-branch checks cancelled before sending
                // another.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, unexpandedId);
                } else if (unexpandedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before the long addTracks call so that
                        // onStartCommand can cancel it mid-build.
                        expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // copy settings from the unexpanded playlist
                            expander.options = unexpandedPlaylist.options;
                            expander.attributes = unexpandedPlaylist.attributes;
                            expander.properties = unexpandedPlaylist.properties;
                            expander.metadata = unexpandedPlaylist.metadata;

                            // The four arrays are handed to the builder together; build produces
                            // the expanded playlist, which stays null if the resources were not
                            // read.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after building because expander.cancel() may have been called from
                // onStartCommand while addTracks ran; a cancelled build is never broadcast or
                // saved.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, unexpandedId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService and listeners receive the expanded playlist, and
                    // currentPlaylist is replaced by it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        // Saving happens after the expanded broadcast, so listeners see EXPANDED
                        // first, then SAVING and SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!this.cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, unexpandedId);
                    return;
                }
            } else if (Radio261574_PlaylistManager.SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the static currentPlaylist; savePlaylist rejects a null
                // playlist or filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(Radio261574_PlaylistManager.EXTRA_FILENAME));
            } else if (Radio261574_PlaylistManager.CANCEL_ACTION.equals(action)) {
                // ignore it, handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the calling thread, unlike onHandleIntent, so a cancel takes effect while a
        // queued job is still running on the worker thread.
        if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
            // try to cancel any running jobs
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; every other outcome returns
     * null with the reason left in this.status, which the caller then broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisc) {
        PlaylistStatus errorStatus = null;
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Sampled before the load so that the age is measured against when the request
                // started, not when reading finished.
                long time = System.currentTimeMillis();

                // open an existing playlist input stream
                playlistFile.load(this, filename);

                // A cancelled load returns null without touching the status, so the caller's
                // cancel check can report CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (!playlistFile.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                long age = (time - playlistFile.timestamp);

                // With max age 86,400,000 and a timestamp 90,000,000 ms before time, age exceeds
                // the limit and the result is STALE; a timestamp in the future gives a negative
                // age and is also STALE, while a max age of 0 or less accepts any age.
                if (maxAgeMillisc > 0 && (age < 0 || age > maxAgeMillisc)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller broadcasts and sets currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Applied after both catch blocks so that either exception ends with exactly one
            // status write.
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any missing input ends as ERROR_SAVING with an error broadcast; nothing is written.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Assigned to the shared field so onDestroy sees it; because the status is SAVING,
        // onDestroy leaves it running.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    /**
     * Both copies must be set before any broadcast, since the broadcast helpers read this.status
     * for EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus pStatus) {
        this.status = pStatus;
        putStatus(STATUS_KEY, pStatus);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist tempPlaylist) {
        if (tempPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending so receivers calling getCurrentPlaylist
            // see the new playlist.
            currentPlaylist = tempPlaylist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when non-null; the status extra is always present.
     */
    private void sendError(String filename, String playlistId) {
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

    private void putStatus(String key, PlaylistStatus pStatus) {
        SharedPreferences prefs = getSharedPreferences("com.teldalio.musicradio.Radio261574.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, pStatus.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }
}
