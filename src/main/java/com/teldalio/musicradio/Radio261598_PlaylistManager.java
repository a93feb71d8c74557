/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a stored playlist if it is
 * fresh enough, EXPAND builds a new playlist from four string-array resources plus the current
 * playlist's metadata and can then save it, and SAVE writes the current playlist to a named file.
 * Results go out as local broadcasts. Each step's status is also committed to shared preferences,
 * so readStatus and the is* helpers can report progress from any context. The current playlist
 * lives in a static field that is shared by LOAD, EXPAND and SAVE. CANCEL is handled in
 * onStartCommand on the calling thread, so it can flag and stop a task already running.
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

public class Radio261598_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds only the last status name, under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.teldalio.musicradio.Radio261598.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    protected static final String SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
    protected static final String PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
    protected static final String STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";
    protected static final String TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXPAND = "com.teldalio.musicradio.Radio261598.PlaylistManager.action.EXPAND";
    protected static final String CANCEL = "com.teldalio.musicradio.Radio261598.PlaylistManager.action.CANCEL";
    protected static final String SAVE = "com.teldalio.musicradio.Radio261598.PlaylistManager.action.SAVE";
    protected static final String LOAD = "com.teldalio.musicradio.Radio261598.PlaylistManager.action.LOAD";
    protected static final String PLAYLIST_EXPANDED = "com.teldalio.musicradio.Radio261598.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String PLAYLIST_SAVED = "com.teldalio.musicradio.Radio261598.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String PLAYLIST_LOADED = "com.teldalio.musicradio.Radio261598.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String PLAYLIST_NOT_LOADED = "com.teldalio.musicradio.Radio261598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String ERROR = "com.teldalio.musicradio.Radio261598.PlaylistManager.broadcast.ERROR";
    /**
     * Static, so it outlives a single service instance and can be read through getCurrentPlaylist
     * while no intent is being handled.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last setStatus call; volatile because onDestroy reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds whichever loader was last created for load or save, so onStartCommand and onDestroy
     * can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true by a CANCEL intent and never set back to false in this class, so every later
     * check on this instance sees the cancellation.
     */
    private volatile boolean cancelled;

    public Radio261598_PlaylistManager() {
        super("Radio261598_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; the persisted status keeps its old value
        // until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored copy however old it is, unlike the
     * one-day default (86400000 ms = 24 × 60 × 60 × 1000) that onHandleIntent uses when the extra
     * is missing.
     */
    static Intent createLoadIntent(Context paramContext, String paramString) {
        Intent localIntent = new Intent(LOAD, null, paramContext, Radio261598_PlaylistManager.class);
        localIntent.putExtra(FILENAME, paramString);
        localIntent.putExtra(MAX_AGE_MILLISECS, 0L);
        return localIntent;
    }

    /**
     * Returns the stored playlist only when loading succeeds and the copy is fresh enough; it
     * returns null on cancellation, failure, a missing file, an I/O error or staleness. Each case
     * except cancellation sets its own status, and the caller handles cancellation.
     */
    private Playlist loadPlaylist(String paramString, long paramLong) {
        playlistStore = new Playlist.PlaylistLoader();
        // This local shadows the static field; only the caller copies a successful result into the
        // static field.
        Playlist currentPlaylist = null;
        if (playlistStore != null) {
            try {
                // The clock is read before loading, so the time spent loading does not add to the
                // age.
                long l1 = System.currentTimeMillis();
                playlistStore.load(this, paramString);
                // A cancelled load sets no status here; onHandleIntent sees the cancelled loader
                // and reports CANCELLED_LOADING.
                if ((playlistStore.isCancelled())
                        || (playlistStore.hasFailed())) {
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return currentPlaylist;
                }

                // Age of the stored copy. For example, with a max age of 86400000 and a timestamp
                // 1000 ms before the clock read, l2 is 1000 and the copy is FRESH; a timestamp
                // after the clock read gives a negative l2, which is STALE unless the max age is 0
                // or less.
                long l2 = l1 - playlistStore.timestamp;

                // A non-positive max age accepts the stored copy regardless of its age
                if ((paramLong <= 0L) || ((l2 >= 0L) && (l2 <= paramLong))) {
                    currentPlaylist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller replaces the static current playlist
                    // and broadcasts.
                    AudioService.onPlaylistLoaded(currentPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException localFileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException localIOException) {
                localIOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any component
     * even when the service is not running. A missing key gives UNKNOWN, and a stored name that
     * matches no enum constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
        PlaylistStatus demo11_PlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences;
        localSharedPreferences = paramContextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if ((localSharedPreferences != null)
                && (localSharedPreferences.contains(PREF_STATUS))) {
            demo11_PlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return demo11_PlaylistStatus;
    }

    /**
     * Matches the start of the action and broadcast names, but not the extra keys, which lack the
     * Radio261598 segment.
     */
    public static String getActionPrefix() {
        return "com.teldalio.musicradio.Radio261598.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist paramPlaylist) {
        currentPlaylist = paramPlaylist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING, with an error
     * broadcast that carries the filename when it is not null.
     */
    private void savePlaylist(Playlist paramPlaylist, String paramString) {
        if ((paramPlaylist == null)
                || (paramString == null)
                || ("".equals(paramString))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(paramString, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save loader is stored in playlistStore like a load loader, but onDestroy leaves it
        // alone while the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(paramPlaylist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, paramString);
            setStatus(PlaylistStatus.SAVED);
            // SAVED is set before the broadcast, so a receiver calling readStatus sees the final
            // state.
            broadcastSaved(paramString);
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(paramString, null);
        }
    }

    /**
     * commit() writes synchronously, so other components calling readStatus see the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus) {
        status = paramPlaylistStatus;

        String _STATUS = PREF_STATUS;
        PlaylistStatus _status = paramPlaylistStatus;
        SharedPreferences localSharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString(_STATUS, _status.name());
                localEditor.commit();
            }
        }
    }

    private void broadcastSaved(String paramString) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_SAVED);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(FILENAME, paramString);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The STATUS extra carries the in-memory status, so callers set the error status first; the
     * filename and the playlist id are added only when they are non-null.
     */
    private void broadcastError(String paramString1, String paramString2) {
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(STATUS, status.name());
        if (paramString1 != null) {
            localIntent.putExtra(FILENAME, paramString1);
        }
        if (paramString2 != null) {
            localIntent.putExtra(PLAYLIST_ID, paramString2);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, which stays in preferences after the service stops.
     */
    static boolean isExpanding(ContextWrapper paramContextWrapper) {
        return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = Radio261598_PlaylistManager.readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.LOADING)
                || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING)
                || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before the service handles any intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, so a save
        // is not interrupted by the service stopping.
        if ((status != PlaylistStatus.SAVING)
                && (playlistStore != null)
                && ((playlistStore.isRunning())
                || (playlistStore.isPending()))) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The builder is cancelled only when it is pending or running; in every case
        // super.onDestroy runs exactly once.
        if ((expander == null)
                || ((!expander.isPending())
                && (!expander.isRunning()))) {
            super.onDestroy();
            return;
        }
        expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent) {
        // Null intents are ignored.
        if (paramIntent == null) {
            return;
        }

        String str1 = paramIntent.getAction();
        if (LOAD.equals(str1)) {
            setStatus(PlaylistStatus.LOADING);
            String str2 = paramIntent.getStringExtra(FILENAME);
            // Without the extra, a stored copy older than one day counts as stale.
            long l1 = paramIntent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
            if ((str2 == null)
                    || ("".equals(str2))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(str2, null);
                return;
            }

            Playlist localPlaylist = loadPlaylist(str2, l1);
            // Cancellation is checked after loading and wins over the result, so even a
            // successfully loaded playlist is dropped and reported as CANCELLED_LOADING.
            if ((cancelled)
                    || ((playlistStore != null)
                    && (playlistStore.isCancelled()))
                    || ((expander != null)
                    && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(str2, null);
                return;
            }

            if (localPlaylist != null) {
                // The shared current playlist changes only after a load that succeeded and was not
                // cancelled.
                currentPlaylist = localPlaylist;
                Intent localIntent1 = new Intent();
                localIntent1.setAction(PLAYLIST_LOADED);
                localIntent1.addCategory("android.intent.category.DEFAULT");
                localIntent1.putExtra(FILENAME, str2);
                localIntent1.putExtra(PLAYLIST_ID, localPlaylist.id);
                broadcastManager.sendBroadcast(localIntent1);
                return;
            }

            // The STATUS extra tells receivers why nothing loaded, for example STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_NOT_LOADED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(STATUS, status.name());
            intent.putExtra(FILENAME, str2);
            broadcastManager.sendBroadcast(intent);
            return;
        }

        if (EXPAND.equals(str1)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a current playlist from an earlier LOAD, EXPAND or
            // setCurrentPlaylist call.
            Playlist localPlaylist = currentPlaylist;
            if (localPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
                return;
            }

            // The id is kept for error broadcasts. The local is cleared so it is non-null further
            // down only if the build succeeds.
            String str2 = localPlaylist.id;
            localPlaylist = null;

            // Each resource id defaults to 0 when its extra is absent.
            int i = paramIntent.getIntExtra(FILES_RES_ID, 0);
            int j = paramIntent.getIntExtra(TITLES_RES_ID, 0);
            int k = paramIntent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int m = paramIntent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String str4_1 = paramIntent.getStringExtra(FILENAME);
            // A save after expanding is requested only when the flag is set and the filename is
            // not empty. A null filename passes this test, and savePlaylist then reports
            // ERROR_SAVING.
            boolean localBoolean = (!"".equals(str4_1))
                    && (paramIntent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

            // If a CANCEL arrived before this point, no building is attempted and the error
            // broadcast is sent here.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, currentPlaylist.id);
                localPlaylist = null;
            } else {
                if (currentPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The builder takes the id and name from the current playlist, and the
                        // other metadata fields are copied onto it before the tracks are added.
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] arrayOfStrFiles = r.getStringArray(i);
                            String[] arrayOfStrTitles = r.getStringArray(j);
                            String[] arrayOfStrDescriptions = r.getStringArray(k);
                            String[] arrayOfStrTrackTypes = r.getStringArray(m);
                            Playlist.PlaylistBuilder e = expander;
                            e.description = currentPlaylist.description;
                            e.artwork = currentPlaylist.artwork;
                            e.author = currentPlaylist.author;
                            e.category = currentPlaylist.category;
                            localPlaylist = e.addTracks(arrayOfStrFiles, arrayOfStrTitles, arrayOfStrDescriptions, arrayOfStrTrackTypes).build();
                        }
                    }
                }
            }

            // A CANCEL handled on the main thread during the build cancels the builder, so its
            // state is checked after the build, before the result is used.
            if ((expander != null)
                    && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, str2);
                return;
            }

            if (localPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the expanded playlist before it replaces the current
                // one.
                AudioService.onPlaylistExpanded(localPlaylist);
                currentPlaylist = localPlaylist;
                Intent localIntent2 = new Intent();
                localIntent2.setAction(PLAYLIST_EXPANDED);
                localIntent2.addCategory("android.intent.category.DEFAULT");
                localIntent2.putExtra(PLAYLIST_ID, localPlaylist.id);
                broadcastManager.sendBroadcast(localIntent2);
                // The save runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                // before PLAYLIST_SAVED or ERROR.
                if (localBoolean) {
                    savePlaylist(localPlaylist, str4_1);
                    return;
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, str2);
            }
            return;
        }
        if (SAVE.equals(str1)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING on bad input, so this first write
            // only marks the start.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, paramIntent.getStringExtra(FILENAME));
            return;
        }
    }

    /**
     * This runs on the main thread as each intent arrives, before queueing, so a CANCEL can reach
     * the loader and builder while onHandleIntent is busy. The CANCEL intent is still passed to
     * super and queued, but it matches no branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        if ((paramIntent != null)
                && (CANCEL.equals(paramIntent.getAction()))) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
