/*
 * Loads, expands and saves a single shared playlist on the IntentService worker thread, one intent
 * at a time, and reports each outcome through local broadcasts. Every state change goes through
 * setStatus, which keeps it in the volatile status field and also commits it to private shared
 * preferences, so the static getStatus and isXxx helpers can read it from any component with a
 * context. A successful load or expand stores its result in the static currentPlaylist, which
 * ACTION_EXPAND and ACTION_SAVE read, so an expand or save needs an earlier load or
 * setCurrentPlaylist. Cancel intents are handled in onStartCommand, which flags the running loader
 * or builder and stops the service, while onHandleIntent checks those flags after each step.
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

public class Radio261563_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and BROADCAST_ string is built from this prefix, and so is the preferences
     * file name, so changing it changes all of them together.
     */
    static final String ACTION_PREFIX = "com.teldalio.musicradio.Radio261563.PlaylistManager.";

    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The EXTRA_ keys use their own fixed prefix and do not follow ACTION_PREFIX.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager." + "extra.FILENAME";

    static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager." + "extra.FILES_RES_ID";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager." + "extra.MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager." + "extra.PLAYLIST_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager." + "extra.STATUS";

    static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager." + "extra.TITLES_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager." + "extra.TRACK_TYPES_RES_ID";

    /**
     * getStatus parses the stored value with valueOf, so only PlaylistStatus names may be written
     * under this key.
     */
    private static final String CURRENT_STATUS_PREF_KEY = "STATUS";

    /**
     * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named
     * "com.teldalio.musicradio.Radio261563.PlaylistManager".
     */
    private static final String PLAYLIST_MANAGER_PREFS_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * Static, so it outlives each service instance; it is set by a successful load or expand or by
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, which is why it is
     * volatile; nothing shown resets it within an instance.
     */
    private volatile boolean cancelled;

    /**
     * Kept in a field so onStartCommand and onDestroy can cancel a build that is in progress on
     * the worker thread.
     */
    private volatile PlaylistBuilder playlistExpander;

    /**
     * Holds the loader for the current load or save so it can be flagged as cancelled from another
     * thread.
     */
    private volatile PlaylistLoader playlistStore;

    /**
     * The status last passed to setStatus; error broadcasts send it, so status must be set before
     * sendErrorBroadcast is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; every broadcast helper depends on onCreate having already run.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio261563_PlaylistManager() {
        super("Radio261563_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent for this service; a max age of 0 turns off the age check, because
        // loadPlaylist applies it only when maxAgeMillis > 0.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio261563_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This will load a playlist from a file.
     * Returns null if it can't read the file or if the file contains playlist data older than maxAgeMillis.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before load runs, so a cancel from onStartCommand can reach this
        // loader while it reads.
        playlistStore = new PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }
        try {
            // now is taken before the read, so the age is measured from when loading started.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);

            if (playlistStore.isCancelled()) {
                //We were interrupted
                return null;
            }

            if (playlistStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            long age = now - playlistStore.timestamp;

            // Example: with the one-day default of 86,400,000 ms and a file timestamp 90,000,000
            // ms before now, age exceeds the limit and the result is STALE; a timestamp later than
            // now gives a negative age and is also STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistStore.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // Status becomes FRESH before AudioService is notified; currentPlaylist is set later,
            // in onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one, since FileNotFoundException is a
            // subclass; both leave playlist null.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(CURRENT_STATUS_PREF_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString(CURRENT_STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio261563_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty playlist or filename is reported as ERROR_SAVING without touching any
        // file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        // SAVING is set before the write so that onDestroy leaves this loader alone and does not
        // cancel the save partway.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new PlaylistLoader(playlist);
        if (playlistStore == null) {
            //Should never happen
            return;
        }

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field serves this instance's broadcasts, while the preference serves the static
        // readers.
        saveStatusPref(CURRENT_STATUS_PREF_KEY, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value as soon as setStatus returns.
                edit.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so each caller sets the status it wants reported first.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read only the committed preference, so they show the last recorded state, not
     * whether the service is currently running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not interrupted; only a pending or running load is flagged as
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        PlaylistBuilder playlistBuilder;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                PlaylistStatus status;

                // LOADING is committed first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 86,400,000 ms (24 hours); createLoadIntent
                // passes 0 to skip the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null filename produces an error broadcast with no EXTRA_FILENAME.
                if (filename == null || "".equals(filename)) {
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // Cancellation overrides whatever loadPlaylist reported, even a playlist that
                // loaded successfully.
                if (cancelled ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    status = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(status);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is updated before the broadcast, so receivers that call
                        // getCurrentPlaylist already get the new playlist.
                        currentPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    return;
                }

                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Sends whatever status loadPlaylist left behind (STALE, NOT_FOUND or
                // ERROR_LOADING), so receivers can tell why nothing was loaded.
                broadcast.putExtra(EXTRA_STATUS, this.status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so that a setCurrentPlaylist call during the expand does not
                // change the playlist being expanded.
                final Playlist current = currentPlaylist;

                if (current != null) {
                    //Used for error broadcasts.
                    final String segmentMapId = current.id;

                    // Each id defaults to 0 when its extra is missing, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off; a null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        sendErrorBroadcast(null, current.id);
                        playlist = null;
                    } else if (current != null) {
                        Resources resources = getResources();

                        playlist = null;
                        if (resources != null) {
                            // The builder starts from the current playlist's id and name, takes
                            // its description, repeat, shuffle and position, and then adds the
                            // four resource arrays in order.
                            playlistExpander = new PlaylistBuilder(current.id, current.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);

                                playlistBuilder = playlistExpander;
                                playlistBuilder.description = current.description;
                                playlistBuilder.repeat = current.repeat;
                                playlistBuilder.shuffle = current.shuffle;
                                playlistBuilder.position = current.position;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancelled builder takes precedence even when build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        //We were interrupted
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        sendErrorBroadcast(null, segmentMapId);
                        return;
                    }

                    // When cancelled is true, the earlier branch has already sent
                    // CANCELLED_EXPANDING, so no second error is sent here.
                    if (playlist == null && !cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, segmentMapId);
                    } else if (playlist != null) {
                        status = PlaylistStatus.EXPANDED;
                        setStatus(status);

                        // AudioService, the broadcast and currentPlaylist all use the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // From here on, the expanded playlist replaces the loaded one for
                            // later expands and saves.
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the expanded broadcast, so status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }

                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is loaded, savePlaylist turns this into ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is busy; super still queues the cancel intent, and
        // onHandleIntent then ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service triggers onDestroy, which also cancels a running loader,
                // unless it is saving, and a running builder.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
