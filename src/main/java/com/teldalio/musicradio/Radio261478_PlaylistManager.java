/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through LocalBroadcastManager broadcasts. Each step
 * records a PlaylistStatus both in the status field and in SharedPreferences, so the static
 * readStatus helpers can query progress from other components without a service instance. A loaded
 * or expanded playlist is stored in the static currentPlaylist field, which callers share through
 * getCurrentPlaylist and setCurrentPlaylist, and is passed to AudioService. A cancel request is
 * caught in onStartCommand, which marks the shared loader and builder as cancelled while the
 * worker may be using them; this is why those fields are volatile.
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
 * A simple {@link IntentService} subclass for processing playlists.
 */
public class Radio261478_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and callers; it is replaced after a successful load or expansion and
     * is the playlist that ACTION_SAVE and ACTION_EXPAND start from.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;

    public Radio261478_PlaylistManager() {
        super("Radio261478_PlaylistManager");
    }

    // service actions
    private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    // service broadcasts
    private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    // extra parameter names
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Creates an intent that loads the given playlist file whatever its age.
     * <p/>
     * If the playlist is successfully loaded then BROADCAST_PLAYLIST_LOADED is broadcast, otherwise
     * BROADCAST_PLAYLIST_NOT_LOADED or BROADCAST_ERROR is broadcast.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio261478_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip its age check, so the file is accepted however
        // old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, unreadable or the load
     * was cancelled; the reason is left in status for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long start;
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The time is taken before load runs, so age is measured from the start of the
                // load rather than its end.
                start = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load changes no status here and returns null, so onHandleIntent
                // reports it as CANCELLED_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long timestamp = playlistStore.timestamp;
                    long age = start - timestamp;

                    // Example: with maxAge 86400000 and a file timestamp 100000000 ms before
                    // start, age exceeds the limit and the file counts as STALE; a timestamp later
                    // than start gives a negative age and is also STALE.
                    if (maxAgeMillisecs > 0
                            && (age < 0 || age > maxAgeMillisecs)) {
                        // not loaded - file too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch has to come before the IOException catch because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }


    /**
     * Reads the value that writeStatus persists under the "STATUS" key and returns UNKNOWN when
     * nothing has been stored; the stored string has to name a PlaylistStatus constant because
     * valueOf is used.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.teldalio.musicradio.Radio261478.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return "com.teldalio.musicradio.Radio261478.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio261478_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * with an error broadcast; a successful save returns early so it never reaches the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore lets onDestroy and a cancel request act on the saver instead
            // of an earlier loader.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached either on invalid arguments or after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }

    // need to update status variable and SharedPreference
    private void setStatus(PlaylistStatus status) {
        // Broadcasts read the field for EXTRA_STATUS and onDestroy reads it, while the persisted
        // copy serves the static readers.
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.teldalio.musicradio.Radio261478.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Callers set status before calling this, so receivers get the reason for the failure.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks use only the persisted status, so they also work when no service instance is
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcastManager is set before any
        // broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel the loaders
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            // A save that is in progress is not cancelled, so destroying the service does not
            // abandon a write.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the limit defaults to 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename is reported as ERROR_LOADING without attempting a load.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }

                // Cancellation is checked first, so a load that was cancelled is reported as
                // CANCELLED_LOADING even though loadPlaylist may have left status unchanged.
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String) null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    return;
                } else {
                    // A null playlist that was not cancelled carries STALE, NOT_FOUND or
                    // ERROR_LOADING in EXTRA_STATUS, or LOADING if the loader gave up without
                    // failing.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local copy shadows the static field, so the expansion works from the
                // playlist as it was when expanding started.
                Playlist currentPlaylist = Radio261478_PlaylistManager.currentPlaylist;
                String playlistId = null;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // A missing resource id extra defaults to 0 and is passed to getStringArray as
                    // it is.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a missing filename
                    // still lets save be true, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, currentPlaylist.id);
                        playlist = null;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the current id and title and copies its
                            // metadata, then takes its tracks from the four resource arrays.
                            playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.description = currentPlaylist.description;
                                playlistBuilder.language = currentPlaylist.language;
                                playlistBuilder.genre = currentPlaylist.genre;
                                playlistBuilder.artworkUrl = currentPlaylist.artworkUrl;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation that happens during the build takes priority over a built
                    // result.
                    if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; the static field is
                        // swapped for the expanded one afterwards.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            Radio261478_PlaylistManager.currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // The save runs after the expanded broadcast, so receivers learn about the
                        // expansion before the saved or error broadcast.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    // Expansion needs an existing playlist; without one, the error carries a null
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared static playlist currently is; when it is null the
                // result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check for cancel
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread while onHandleIntent may be working, so these
            // flags take effect inside the running load or expansion.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // stopSelf ends the service once its queue is empty, and onDestroy then cancels any
            // loader or builder that is still active.
            stopSelf();
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
