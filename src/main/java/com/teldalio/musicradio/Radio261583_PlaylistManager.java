/*
 * Runs playlist work on IntentService's single worker thread: loading a saved playlist from a file
 * with an optional age limit, filling the current playlist with tracks from four string-array
 * resources, and writing a playlist to a file. Callers start it with action intents, and each
 * outcome is reported through in-process local broadcasts; loaded and expanded playlists are also
 * passed to AudioService. The playlist most recently loaded or expanded is kept in a static field
 * that later expand and save requests work on, so a load (or setCurrentPlaylist) has to come
 * first. Every setStatus call also persists the status to SharedPreferences, so static helpers can
 * query progress without a reference to the service. A cancel intent is caught on the main thread
 * in onStartCommand, which flags the service and cancels the active loader and builder.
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

public class Radio261583_PlaylistManager extends IntentService {

    /**
     * Joined with a suffix to build each action and broadcast name; for example, this prefix plus
     * "action.LOAD" gives ACTION_LOAD_PLAYLIST_FILE.
     */
    public static String getActionPrefix() {
        return "com.teldalio.musicradio.Radio261583.PlaylistManager.";
    }

    // intent actions (incoming from caller)
    private final static String ACTION_LOAD_PLAYLIST_FILE = getActionPrefix() + "action.LOAD";
    private final static String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    private final static String ACTION_SAVE_PLAYLIST_FILE = getActionPrefix() + "action.SAVE";
    /**
     * Never leads to work in onHandleIntent: onStartCommand sets the cancel flags and calls
     * stopSelf as soon as the intent arrives.
     */
    private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  
    // intent extras
    public final static String EXTRA_FILE_NAME =
            "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
    /**
     * Int extras naming string-array resources for an expand request; a missing extra reads as 0.
     */
    private final static String EXTRA_FILES_RESOURCE_ID =
            "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RESOURCE_ID =
            "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RESOURCE_ID =
            "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILE_NAME is not the empty string; the expanded playlist is then
     * written to that file.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Long extra. When it is absent, a load accepts playlists up to 24 hours old; 0 or less turns
     * the age check off.
     */
    private final static String EXTRA_MAX_AGE_MSEC =
            "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Public, like EXTRA_FILE_NAME and EXTRA_STATUS, because receivers of the outgoing broadcasts
     * read their values back with these keys.
     */
    public final static String EXTRA_PLAYLIST_ID =
            "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() in not-loaded and error broadcasts; receivers can turn it back
     * into the constant with PlaylistStatus.valueOf.
     */
    public final static String EXTRA_STATUS =
            "com.teldalio.musicradio.PlaylistManager.extra.STATUS";

    // broadcast actions (outgoing from PlaylistManager)
    public final static String BC_ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ran but gave no playlist (stale, missing or unreadable file). The error
     * broadcast covers bad requests, cancellation, expand failures and save failures.
     */
    public final static String BC_ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BC_ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public final static String BC_ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public final static String BC_ACTION_PLAYLIST_MANAGER_ERROR =
            getActionPrefix() + "broadcast.ERROR";
  
    // Most recently loaded or expanded playlist.
    private static Playlist currentPlaylist;
  
    // Keys for saving state.
    private static final String SHARED_PREFS_NAME =
            "com.teldalio.musicradio.Radio261583.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Created in onCreate. Every broadcast below goes through it, so only receivers registered
     * with LocalBroadcastManager in this process see them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * These volatile fields are written by onStartCommand and onDestroy on the main thread and
     * read by onHandleIntent on the worker thread. cancelled is only ever set to true, so once a
     * cancel arrives, every later load and expand request on this instance is treated as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Shared by loading and saving: savePlaylist replaces it with a loader that wraps the playlist
     * to write.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Mirrored to SharedPreferences by setStatus; this in-memory copy is the value the outgoing
     * broadcasts report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio261583_PlaylistManager() {
        super("Radio261583_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(
                this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the field holds the saving loader, which this check leaves uncancelled.
        // Otherwise a pending or running load is forced to CANCELLED before the service goes away.
        if (status != PlaylistStatus.SAVING && null != this.playlistLoader) {
            if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The builder is cancelled through its own cancel method, whatever the status.
        if (null != this.playlistExpander) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning())
                this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load: the status goes to LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING, and this branch chooses the broadcast from the result and the cancel
            // flags.
            if (ACTION_LOAD_PLAYLIST_FILE.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILE_NAME);

                // The default is 86400 * 1000 = 86,400,000 ms; that product fits in an int and is
                // widened to long for getLongExtra.
                final long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MSEC,
                        86400 * 1000); // 24 hrs

                // A missing or empty name fails at once with ERROR_LOADING, before any loader is
                // created.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist newPlaylist = loadPlaylist(filename,
                        maxAgeMilliseconds);

                // A cancel seen on the service, the loader or the builder overrides the result
                // with CANCELLED_LOADING. A playlist loaded in the meantime has already gone to
                // AudioService, but it does not become currentPlaylist, because only
                // broadcastPlaylistLoaded stores it.
                if (!this.cancelled
                        && (null == this.playlistLoader || !this.playlistLoader
                        .isCancelled())
                        && (null == this.playlistExpander || !this.playlistExpander
                        .isCancelled())) {

                    if (null != newPlaylist) {
                        broadcastPlaylistLoaded(filename, newPlaylist);
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING; the broadcast carries
                        // that status so receivers can tell the cases apart.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                // Expanding builds on the static currentPlaylist, so an earlier successful load,
                // expand or setCurrentPlaylist is required. Without one, the request fails with
                // ERROR_EXPANDING and the error carries neither a file name nor an ID.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistTemplate = Radio261583_PlaylistManager.currentPlaylist;

                if (null == playlistTemplate) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so the error broadcasts after this point can name the playlist being
                // expanded.
                final String templatePlaylistId = playlistTemplate.id;

                // Get the identifier of the array inside the R (resource) class
                // Resource array holding the audio URLs
                final int urlsArrayResId = intent.getIntExtra(
                        EXTRA_FILES_RESOURCE_ID, 0);

                // Resource array holding each audio item's title
                final int titlesArrayResId = intent.getIntExtra(
                        EXTRA_TITLES_RESOURCE_ID, 0);

                // Resource array holding each audio item's description
                final int descArrayResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RESOURCE_ID,
                        0);

                // Resource array holding each track's file's type
                final int trackTypesArrayResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RESOURCE_ID,
                        0);

                final Playlist filledPlaylist;
                final String newFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // True only when the boolean extra is set and the name is not the empty string. A
                // null name passes this test and is then rejected inside savePlaylist with
                // ERROR_SAVING.
                final boolean andSave = (!"".equals(newFileName))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                // When already cancelled, nothing is filled, and filledPlaylist stays null.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                    filledPlaylist = null;
                } else {
                    // The arguments follow fillPlaylist's parameter order (files, descriptions,
                    // titles, types), not the order in which the IDs were read above.
                    filledPlaylist = fillPlaylist(playlistTemplate,
                            getResources(),
                            urlsArrayResId,
                            descArrayResId,
                            titlesArrayResId,
                            trackTypesArrayResId);
                }

                // If onStartCommand or onDestroy cancelled the builder while the tracks were being
                // filled, the result becomes CANCELLED_EXPANDING and any built playlist is
                // dropped.
                if (null != this.playlistExpander && this.playlistExpander
                        .isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                    return;
                }

                if (null != filledPlaylist) {
                    // The order matters: AudioService gets the playlist first, the broadcast then
                    // stores it as currentPlaylist, and only after that is it saved, which moves
                    // the status on to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the filled playlist.
                    AudioService.onPlaylistExpanded(filledPlaylist);
                    broadcastPlaylistExpanded(filledPlaylist);

                    if (andSave)
                        savePlaylist(filledPlaylist, newFileName);

                } else if (!this.cancelled) {
                    // Only a null from fillPlaylist with no cancel lands here; the case cancelled
                    // before filling has already broadcast its own error above.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                }

            } else if (ACTION_SAVE_PLAYLIST_FILE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist reports
                // ERROR_SAVING if it is null or if the name is missing or empty.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent
                        .getStringExtra(EXTRA_FILE_NAME);

                savePlaylist(Radio261583_PlaylistManager.currentPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here: onStartCommand() handles ACTION_CANCEL
                // before the intent reaches this queue.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The cancel flags the service, forces the loader's state to CANCELLED and cancels
                // the builder. stopSelf then asks the service to stop, and onDestroy repeats the
                // loader and builder cancellation.
                this.cancelled = true;
                
                if (null != this.playlistLoader) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != this.playlistExpander) {
                    this.playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        // Every intent, including a cancel, is still handed to IntentService and queued;
        // onHandleIntent simply does nothing for the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Generate and return a new instance of PlaylistBuilder with the fields
     * copied from an existing, source playlist instance, so they can be used
     * as the defaults for the new playlist.
     * 
     * @param sourcePlaylistIn the playlist whose fields are copied
     * @return a PlaylistBuilder or null on failure
     */
    private Playlist.PlaylistBuilder newPlaylistBuilder(Playlist sourcePlaylistIn) {
        // A null source gives null, which fillPlaylist passes on as a null playlist.
        if (null == sourcePlaylistIn)
            return null;

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(
                sourcePlaylistIn.id,
                sourcePlaylistIn.title);

        if (null == playlistBuilder)
            return null;

        // Beyond the ID and title, only the description, source, category and artwork are copied;
        // the tracks are added later through addTracks.
        playlistBuilder.description = sourcePlaylistIn.description;
        playlistBuilder.source = sourcePlaylistIn.source;
        playlistBuilder.category = sourcePlaylistIn.category;
        playlistBuilder.artwork = sourcePlaylistIn.artwork;

        return playlistBuilder;
    }

    /**
     * Load a playlist from a file.
     * @param fileNameIn the name of the file to load
     * @param maxAgeMillisecondsIn maximum accepted age of the saved playlist;
     *            0 or less accepts any age
     * @return a new Playlist instance on success; null on failure
     */
    private Playlist loadPlaylist(String fileNameIn,
            long maxAgeMillisecondsIn) {

        Playlist newPlaylist = null;

        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        // Stored in the field before loading starts, so onStartCommand and onDestroy can cancel
        // this load from the main thread.
        this.playlistLoader = new Playlist.PlaylistLoader();

        if (null != this.playlistLoader) {
            try {
                final long loadedDateTicks;

                // Sampled before the file is read, so the time spent loading does not count toward
                // the playlist's age.
                final long nowTicks = System.currentTimeMillis();

                this.playlistLoader.load(this, fileNameIn);

                // On cancellation, returns without changing the status, so the caller reports the
                // cancellation; a failure is recorded as ERROR_LOADING.
                if (this.playlistLoader.isCancelled()
                        || this.playlistLoader.hasFailed()) {

                    if (!this.playlistLoader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;

                }

                loadedDateTicks = this.playlistLoader.timestamp;
                final long playlistAgeMilliseconds = nowTicks
                        - loadedDateTicks;

                // With the 24-hour default, a playlist stamped 90,000,000 ms before now has an age
                // above 86,400,000, so it is STALE. A timestamp later than now gives a negative
                // age, which is also STALE.
                if (maxAgeMillisecondsIn > 0
                        && (playlistAgeMilliseconds < 0 || playlistAgeMilliseconds > maxAgeMillisecondsIn)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Only a fresh playlist reaches AudioService, and it does so before the caller has
                // checked for a cancel.
                newPlaylist = this.playlistLoader
                        .getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(newPlaylist);

                return newPlaylist;

            } catch (FileNotFoundException fnf) {
                // A missing file gives NOT_FOUND rather than ERROR_LOADING. FileNotFoundException
                // has to be caught first because it is a subclass of IOException.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);
        }

        // Reached only after one of the exceptions, when newPlaylist is still null.
        return newPlaylist;

    }

    /**
     * Besides broadcasting, this is where a loaded playlist becomes currentPlaylist. A null
     * playlist sends nothing and leaves currentPlaylist unchanged.
     */
    private void broadcastPlaylistLoaded(String fileNameIn,
            Playlist loadedPlaylistIn) {
        if (null == loadedPlaylistIn)
            return;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BC_ACTION_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Radio261583_PlaylistManager.currentPlaylist = loadedPlaylistIn;

        broadcastIntent.putExtra(EXTRA_FILE_NAME, fileNameIn);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                Radio261583_PlaylistManager.currentPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports the status that loadPlaylist left behind, so it has to be called after loadPlaylist
     * has set it.
     */
    private void broadcastPlaylistNotLoaded(String fileNameIn) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,
                this.status.name());
        broadcastIntent.putExtra(EXTRA_FILE_NAME, fileNameIn);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String toFileNameIn) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BC_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE_NAME, toFileNameIn);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Also makes the expanded playlist the current one, so a later expand builds on it and a later
     * save writes it.
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylistIn) {
        if (null == expandedPlaylistIn)
            return;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BC_ACTION_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Radio261583_PlaylistManager.currentPlaylist = expandedPlaylistIn;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistIn.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is always present, but the file name and ID are added only when non-null,
     * so receivers must treat both as optional.
     */
    private void broadcastError(String fileNameIn, String playlistIdIn) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BC_ACTION_PLAYLIST_MANAGER_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,
                this.status.name());

        if (null != fileNameIn) {
            broadcastIntent.putExtra(EXTRA_FILE_NAME, fileNameIn);
        }

        if (null != playlistIdIn) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdIn);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Write a playlist to a file.
     * @param playlistIn the playlist to be saved
     * @param fileNameIn name of the file to write
     */
    private void savePlaylist(Playlist playlistIn,
                              String fileNameIn) {
        // A null playlist, or a null or empty name, fails before any loader is made, with
        // ERROR_SAVING and an error broadcast.
        if ((null == playlistIn) || (null == fileNameIn)
                || "".equals(fileNameIn)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileNameIn, null);
            return;
        }

        PlaylistStatus newStatus = PlaylistStatus.SAVING;
        setStatus(newStatus);
        // Replaces any earlier loader; while the status is SAVING, onDestroy leaves this one
        // uncancelled.
        this.playlistLoader = new Playlist.PlaylistLoader(playlistIn);

        if (null == this.playlistLoader) {
            return;
        }

        try {
            this.playlistLoader.save(this,
                    fileNameIn);
            // Success returns early; falling through past the catch is what marks the save as
            // failed.
            newStatus = PlaylistStatus.SAVED;
            setStatus(newStatus);
            broadcastPlaylistSaved(fileNameIn);
            return;

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        newStatus = PlaylistStatus.ERROR_SAVING;
        setStatus(newStatus);
        broadcastError(fileNameIn, null);
    }

    /**
     * Generate a new Playlist instance, whose contents are based on arrays of
     * file names, titles, descriptions, and track types in the specified app
     * resources, with the rest of the properties being copied from a specified
     * previously existing, template playlist instance.
     *
     * @param templatePlaylistIn the playlist whose properties are copied
     * @param appResourcesIn the app resources instance
     * @param filesResourceIdIn the resource ID corresponding to the array of
     *            String-type file URLs or filesystem path names
     * @param descriptionsResourceIdIn the resource ID corresponding to the
     *            array of String-type descriptions for each audio item
     * @param titlesResourceIdIn the resource ID corresponding to the array of
     *            String-type titles of each audio item
     * @param trackTypesResourceIdIn the resource ID corresponding to the array
     *            of String-type file type designators for each audio item
     * @return a Playlist instance, or null on failure
     */
    private Playlist fillPlaylist(
            Playlist templatePlaylistIn,
            Resources appResourcesIn,
            int filesResourceIdIn,
            int descriptionsResourceIdIn,
            int titlesResourceIdIn,
            int trackTypesResourceIdIn) {

        if (null == appResourcesIn)
            return null;

        // Stored in the field before the arrays are read, so the builder can be reached for
        // cancelling while the tracks are added and built.
        this.playlistExpander = newPlaylistBuilder(templatePlaylistIn);

        if (null == this.playlistExpander)
            return null;

        // Each ID comes straight from the intent extras, where a missing extra gives 0;
        // getStringArray throws Resources.NotFoundException for an ID with no array behind it.
        String[] files = appResourcesIn.getStringArray(filesResourceIdIn);
        String[] titles = appResourcesIn.getStringArray(titlesResourceIdIn);
        String[] descriptions = appResourcesIn.getStringArray(descriptionsResourceIdIn);
        String[] trackTypes = appResourcesIn.getStringArray(trackTypesResourceIdIn);

        return this.playlistExpander
                .addTracks(files, titles, descriptions, trackTypes).build();
    }

    /**
     * Keeps the in-memory status and its persisted copy in step; every status change in this class
     * goes through this method.
     */
    private void setStatus(PlaylistStatus statusIn) {
        this.status = statusIn;
        saveStatus(STATUS_KEY, statusIn);
    }

    /**
     * Static so other components in the process can read or replace the playlist that expand and
     * save requests use.
     */
    static Playlist getCurrentPlaylist() {
        return Radio261583_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylistIn) {
        Radio261583_PlaylistManager.currentPlaylist = currentPlaylistIn;
    }

    private void saveStatus(String keyIn, PlaylistStatus statusIn) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(keyIn, statusIn.name());
                // commit writes synchronously on the calling thread, which is always the worker
                // thread here, so readStatus sees the new value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * A missing key gives UNKNOWN. A stored value is a PlaylistStatus name written by saveStatus,
     * which valueOf turns back into the constant; any other string would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(
            ContextWrapper thisContextWrapperIn) {
        SharedPreferences settings = thisContextWrapperIn
                .getSharedPreferences(SHARED_PREFS_NAME,
                        Context.MODE_PRIVATE);

        return (null != settings)
                && settings.contains(STATUS_KEY) ? PlaylistStatus
                .valueOf(settings.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN;
    }

    /**
     * An intent without the max-age extra would get the 24-hour default; this one passes 0, so a
     * saved playlist of any age loads as FRESH.
     */
    static Intent newLoadIntent(Context thisContextIn,
            String fileNameIn) {
        return new Intent(ACTION_LOAD_PLAYLIST_FILE, null,
                thisContextIn, Radio261583_PlaylistManager.class)
                .putExtra(EXTRA_FILE_NAME, fileNameIn).putExtra(
                        EXTRA_MAX_AGE_MSEC,
                        0L); // no age limit
    }

    /**
     * These checks read the persisted status rather than a live field, so they reflect the last
     * setStatus call from any instance of the service.
     */
    static boolean isLoadingOrExpanding(
            ContextWrapper thisContextWrapperIn) {
        PlaylistStatus status = readStatus(thisContextWrapperIn);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(
            ContextWrapper thisContextWrapperIn) {
        PlaylistStatus status = readStatus(thisContextWrapperIn);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(
            ContextWrapper thisContextWrapperIn) {
        final PlaylistStatus status = readStatus(thisContextWrapperIn);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }


}
