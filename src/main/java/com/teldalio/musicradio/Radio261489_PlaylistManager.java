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
 * This intent service asynchronously manages playlists.
 * 
 * <p>
 * Instances of this class are not directly accessible. This class can be
 * managed via the following methods:
 * <ul>
 * <li>{@link #createLoadIntent(Context, String)}</li>
 * <li>{@link #setCurrentPlaylist(Playlist)}</li>
 * </ul>
 * <p>
 * Instances of this class provide a {@link PlaylistStatus}, provide the
 * active/last known playlist, and broadcast the following types of events:
 * <ul>
 * <li>{@link #ACTION_PLAYLIST_LOADED}</li>
 * <li>{@link #ACTION_PLAYLIST_NOT_LOADED}</li>
 * <li>{@link #ACTION_PLAYLIST_EXPANDED}</li>
 * <li>{@link #ACTION_PLAYLIST_SAVED}</li>
 * <li>{@link #ACTION_ERROR}</li>
 * </ul>
 * 
 */
public class Radio261489_PlaylistManager extends IntentService
{
    /**
     * Process-wide playlist shared by all callers; replaced only by setCurrentPlaylist or by a
     * successful load or expansion in onHandleIntent.
     */
    private static Playlist currentPlaylist;

    /**
     * Name of the shared preferences holding the status.
     */
    static private final String PREFERENCES_NAME = "com.teldalio.musicradio.Radio261489.PlaylistManager";

    /**
     * Starts this service to load the playlist with the given file name.
     * Expects a playlist file name extra that is a String and a
     * max-age-in-milliseconds extra that is a long.
     * 
     */
    static private final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /**
     * Broadcast intent action indicating the playlist was saved successfully.
     * Notifies the caller that the given playlist was successfully saved. This
     * broadcast intent will have a (String) {@link #EXTRA_FILENAME} extra to
     * identify the playlist file name that was saved.
     * 
     */
    static private final String ACTION_PLAYLIST_SAVED = getPrefix()
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast intent action indicating the playlist was not loaded. Notifies
     * the receiver that the playlist was not loaded successfully. This
     * broadcast intent will have a (String) {@link #EXTRA_FILENAME} extra to
     * identify the playlist file name that failed to load.
     * 
     */
    static private final String ACTION_PLAYLIST_NOT_LOADED = getPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Starts this service to expand the current playlist. Expects several
     * String array resource IDs as intent extras.
     * 
     */
    static private final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /**
     * Intent extra indicating whether or not to save the playlist after
     * expanding. Value type: boolean. Defaults to false. Applies only to the
     * "ACTION_EXPAND" ACTION.
     * 
     */
    static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Starts this service to save the currently active playlist.
     * 
     */
    static private final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * Starts this service to stop the currently running thread(s) in this
     * intent service.
     * 
     */
    static private final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Broadcast intent action indicating the playlist is invalid and cannot be
     * expanded, or the file name is invalid and cannot be loaded (or saved), or
     * the expansion or save or load process failed or was cancelled. Notifies
     * the receiver that the playlist file name and/or playlist items is
     * invalid. This broadcast intent will have an {@link #EXTRA_STATUS} extra
     * to identify the {@link #status}.
     * 
     */
    static private final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Broadcast intent action indicating the playlist was loaded successfully.
     * Notifies the caller that the given playlist was loaded successfully. This
     * broadcast intent will have a (String) {@link #EXTRA_PLAYLIST_ID} extra to
     * identify the playlist and a (String) {@link #EXTRA_FILENAME} extra to
     * identify the file name that was loaded.
     * 
     */
    static private final String ACTION_PLAYLIST_LOADED = getPrefix()
            + "broadcast.PLAYLIST_LOADED";

    /**
     * String extra passed as a broadcast intent providing the
     * {@link #status} of the playlist manager.
     * 
     */
    static private final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";

    /**
     * Broadcast intent action indicating the playlist was expanded
     * successfully. Notifies the caller that the given playlist was expanded
     * successfully. This broadcast intent will have a (String)
     * {@link #EXTRA_PLAYLIST_ID} extra to identify the playlist.
     * 
     */
    static private final String ACTION_PLAYLIST_EXPANDED = getPrefix()
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * String extra providing the playlist ID in broadcast intents.
     * 
     */
    static private final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * String extra providing the playlist file name.
     * 
     */
    static private final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";

    /**
     * Long extra used internally to identify max age in milliseconds. A
     * maximum age of zero disables the expiration check.
     * 
     */
    static private final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Integer extra providing the array resource ID for the file names. Applies
     * only to {@link #ACTION_EXPAND} intent.
     * 
     */
    static private final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Integer extra providing the array resource ID for the track titles.
     * Applies only to {@link #ACTION_EXPAND} intent.
     * 
     */
    static private final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Integer extra providing the array resource ID for the track types.
     * Applies only to {@link #ACTION_EXPAND} intent.
     * 
     */
    static private final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Integer extra providing the array resource ID for the track descriptions.
     * Applies only to {@link #ACTION_EXPAND} intent.
     * 
     */
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Assigned in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * once set it is never cleared for this instance.
     */
    private volatile boolean cancelled;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread so
     * a cancel can reach an expansion in progress.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * In-memory copy of the last status; setStatus also persists it so static readers in other
     * components can see it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor.
     * 
     */
    public Radio261489_PlaylistManager()
    {
        // The name labels the single worker thread; intents are handled one at a time in arrival
        // order.
        super("Radio261489_PlaylistManager");
    }

    /**
     * Creates an intent for loading the playlist with the given file name. See
     * the {@link #ACTION_PLAYLIST_LOADED} action for more information.
     * 
     * @param context
     *            the Context
     * @param filename
     *            the playlist file name to load
     * @return the intent
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // An explicit component target means only this service receives the load request.
        final Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Radio261489_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero disables the expiration check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        // Because zero is always put, loads started through this intent never become STALE; the
        // one-day default in onHandleIntent applies only when the extra is absent.
        return intent;
    }

    /**
     * Returns null on cancel, failure, expiry or I/O error, with status set to STALE, NOT_FOUND or
     * ERROR_LOADING; the caller decides which broadcast to send.
     */
    private Playlist loadPlaylist(final String filename,
            final long expirationMillisecs)
    {
        Playlist playlist = null;
        PlaylistStatus loadErrorCause = PlaylistStatus.ERROR_LOADING;
        // Stored in the field before loading so a cancel arriving through onStartCommand can mark
        // this loader CANCELLED.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
            try
            {
                // Despite its name this is the current time, taken before loading; elapsed is this
                // time minus the file's timestamp.
                final long fileAge = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled()
                        || playlistFile.hasFailed())
                {
                    // Status is left at LOADING for a cancel; the caller detects the cancel and
                    // reports it.
                    if (!playlistFile.isCancelled())
                    {
                        setStatus(loadErrorCause);
                    }
                    return playlist;
                }
                // Check expiration, if applicable.
                final long elapsed = fileAge - playlistFile.timestamp;
                // A negative elapsed means the file's timestamp is in the future, which is also
                // treated as stale. Example: limit 86400000, elapsed 90000000 gives STALE.
                if (expirationMillisecs > 0
                        && (elapsed < 0
                        || elapsed > expirationMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is notified before the caller publishes the playlist as
                // current and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (final FileNotFoundException e)
            {
                loadErrorCause = PlaylistStatus.NOT_FOUND;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
            // Reached only after an exception; NOT_FOUND for a missing file, otherwise
            // ERROR_LOADING.
            setStatus(loadErrorCause);
        }
        return playlist;
    }

    /**
     * Reads the persisted status so callers outside the service, with no instance, can query it;
     * UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper
                .getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null
                && preferences.contains("STATUS"))
        {
            final String s = preferences.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws if the stored name is not a current enum constant, such as a name
            // persisted before a constant was renamed.
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * 
     * @return the PREFIX string
     */
    public static String getPrefix()
    {
        // Every action and broadcast name starting with this prefix must stay unchanged, because
        // receivers match on these exact strings.
        return "com.teldalio.musicradio.Radio261489.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     * 
     * @param playlist
     *            the current playlist; may be null
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips saving and goes straight to ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean errorSaving = false;
        if (playlist == null
                || filename == null
                || "".equals(filename))
        {
            errorSaving = true;
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy and cancel now see this saver; onDestroy
            // leaves it running while status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (final IOException ex)
                {
                    ex.printStackTrace();
                    errorSaving = true;
                }
            }
        }
        if (errorSaving)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The file name may be null here; broadcastError then omits the extra.
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes to both the volatile field and shared preferences, keeping the two
     * in agreement.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences sharedPreferences = getSharedPreferences(
                PREFERENCES_NAME,
                MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(
                        key,
                        status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistID)
    {
        final Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the failure kind from the status set just before this call, so callers
        // must call setStatus first.
        error.putExtra(
                EXTRA_STATUS,
                status.name());
        if (filename != null)
        {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * 
     * @return the current playlist or null iff the current playlist does not
     *         (yet) exist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Indicates whether or not the current playlist is being expanded.
     * 
     * @param contextWrapper
     *            the context
     * @return returns true iff the current playlist is being expanded
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    /**
     * Indicates whether or not the current playlist is being loaded.
     * 
     * @param contextWrapper
     *            the context
     * @return returns true iff the current playlist is being loaded or
     *         expanded
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading, and also as saving in isSaving, since an expansion can end
        // in a save.
        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Indicates whether or not the current playlist is being saved.
     * 
     * @param contextWrapper
     *            the context
     * @return returns true iff the current playlist is being saved or
     *         expanded
     */
    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is not interrupted, so a partly written file is not left behind on
        // destroy.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isRunning()
                || playlistFile.isPending()))
        {
            // Cancel the loader unless it is saving.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning()
                || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null
                        || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(
                            filename,
                            maxAgeMillisecs);
                    // Cancellation is checked before the null result, so a cancelled load is
                    // reported as CANCELLED_LOADING, not NOT_LOADED.
                    if (cancelled
                            || playlistFile != null
                            && playlistFile.isCancelled()
                            || playlistExpander != null
                            && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        final Intent result = new Intent();
                        result.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here comes from loadPlaylist, telling STALE, NOT_FOUND or
                        // ERROR_LOADING apart.
                        result.putExtra(
                                EXTRA_STATUS,
                                status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(result);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast, so receivers
                            // calling getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            intent2.putExtra(
                                    EXTRA_FILENAME,
                                    filename);
                            intent2.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistID = null;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    playlistID = playlist.id;
                    // A missing resource ID defaults to 0, and getStringArray then throws
                    // Resources.NotFoundException on this worker thread.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveIt = false;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false))
                    {
                        saveIt = true;
                    }
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                playlistExpander = new Playlist.PlaylistBuilder(
                                        playlist.id,
                                        playlist.name);
                                if (playlistExpander != null)
                                {
                                    final String[] files = resources
                                            .getStringArray(filesResID);
                                    final String[] trackTitles = resources
                                            .getStringArray(titlesResID);
                                    final String[] trackDescriptions =
                                            resources.getStringArray(descriptionsResID);
                                    final String[] trackTypes = resources
                                            .getStringArray(trackTypesResID);
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.genre = playlist.genre;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.artwork = playlist.artwork;
                                    expandedPlaylist = playlistExpander
                                            .addTracks(files, trackTitles, trackDescriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // The builder is checked even when the cancelled flag skipped building;
                    // playlistExpander may still hold a cancelled builder from an earlier intent.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service is passed the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null)
                            {
                                final Intent intent2 = new Intent();
                                intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist is published before the optional save, so
                                // a save failure does not roll it back.
                                currentPlaylist = expandedPlaylist;
                                intent2.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                            if (saveIt)
                            {
                                savePlaylist(
                                        expandedPlaylist,
                                        filename);
                            }
                        }
                        else if (!cancelled)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(
                        playlist,
                        filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            // Handled here on the main thread because onHandleIntent would queue the cancel behind
            // the work it should stop.
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels anything still running, but the
                // remaining queued intents are still delivered.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
