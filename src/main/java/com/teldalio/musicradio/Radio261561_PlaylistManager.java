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
 * IntentService that loads, expands and saves the playlist one intent at a time on a worker
 * thread, storing each status in SharedPreferences under "STATUS" and announcing results by local
 * broadcast.
 */
public class Radio261561_PlaylistManager extends IntentService
{
  /**
   * Loads a playlist from a file and broadcasts an Intent when playlist is loaded.
   * Broadcasts a not-loaded or error Intent if playlist is not loaded.
   * Broadcasts an Intent when playlist is saved.
   */
  public Radio261561_PlaylistManager()
  {
    super ("Radio261561_PlaylistManager");
  }

  /**
   * Volatile because cancel requests arrive on the main thread in onStartCommand while
   * onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set once by a cancel intent and never cleared, so every later load or expand handled by this
   * instance reports cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  private static final String actionPrefix = "com.teldalio.musicradio.Radio261561.PlaylistManager.";
  /**
   * Static so the playlist survives between service instances; save and expand read it, and load
   * and expand replace it.
   */
  private static Playlist currentPlaylist;

  protected static final String actionCancel = actionPrefix + "action.CANCEL",
          actionSave = actionPrefix + "action.SAVE",
          actionLoad = actionPrefix + "action.LOAD",
          actionExpand = actionPrefix + "action.EXPAND";

  protected static final String broadcastError = actionPrefix + "broadcast.ERROR",
          broadcastExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED",
          broadcastSaved = actionPrefix + "broadcast.PLAYLIST_SAVED",
          broadcastLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED",
          broadcastNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

  protected static final String   extraStatus = "com.teldalio.musicradio.PlaylistManager.extra.STATUS",
          extraFileName = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
          extraPlaylistId = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID",
          extraMaxAge = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
          extraFilesResId = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID",
          extraTitlesResId = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID",
          extraDescriptionsResId = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          extraTrackTypesResId = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          extraSaveAfterExpanding = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Returns an intent to load a playlist without an age limit.
   * @param context Activity context
   * @param filesAssetName Name of the playlist file.
   */
  static Intent createLoadIntent(Context context, String filesAssetName)
  {
    // A max age of 0 means no age limit, which overrides the 24 hour default used when the extra
    // is absent.
    Intent intent = new Intent(actionLoad, null, context, Radio261561_PlaylistManager.class);
    intent.putExtra(Radio261561_PlaylistManager.extraFileName, filesAssetName);
    intent.putExtra(Radio261561_PlaylistManager.extraMaxAge, 0L);
    return intent;
  }

  /**
   * Loads the playlist from the given file and updates the status.
   * @param filesAssetName Name of file to use
   * @param maxAgeMillis Playlist can be this many milliseconds old (0 if no limit)
   * @return Playlist, or null if not loaded
   */
  private Playlist loadPlaylist (String filesAssetName, long maxAgeMillis)
  {
    Playlist pl = null;
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null)
    {
      try
      {
        // Read local file
        long now = System.currentTimeMillis();
        playlistFile.load(this, filesAssetName);

        // A failed read sets ERROR_LOADING; a cancelled read returns null without setting a status,
        // so the status stays LOADING unless the caller changes it.
        if (playlistFile.hasFailed())
          setStatus (PlaylistStatus.ERROR_LOADING);
        if (playlistFile.isCancelled() ||
            playlistFile.hasFailed())
          return pl;

        // Example: a file saved 25 hours ago with a 24 hour limit gives 90000000 > 86400000 ms and
        // is STALE; a negative age means a saved time in the future, which is also treated as
        // STALE.
        long playlistFileTime = now - playlistFile.timestamp;
        if ((maxAgeMillis > 0) && (playlistFileTime < 0 || playlistFileTime > maxAgeMillis))
        {
          setStatus (PlaylistStatus.STALE);
          return pl;
        }
        pl = playlistFile.getPlaylist(this);
        setStatus (PlaylistStatus.FRESH);

        // Hand the loaded playlist to AudioService
        AudioService.onPlaylistLoaded(pl);

      } 
      catch (FileNotFoundException e) 
      {
        // A missing file gets its own status so receivers can tell it apart from a read error.
        setStatus (PlaylistStatus.NOT_FOUND);
      } 
      catch (IOException e) 
      {
        e.printStackTrace();
        setStatus (PlaylistStatus.ERROR_LOADING);
      }
      return pl;
    }
    return pl;
  }

  /**
   * Get current status of PlaylistManager.
   * @param context Activity context
   * @return The stored status, UNKNOWN if none
   */
  static PlaylistStatus readStatus (ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Mode 0 is MODE_PRIVATE; this file name must match the one in putStatus or status reads will
    // not see the writes.
    SharedPreferences settings = context.getSharedPreferences("com.teldalio.musicradio.Radio261561.PlaylistManager", 0);
    if (settings != null)
    {
      if (settings.contains("STATUS"))
      {
        String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException if the stored name is not a current
        // PlaylistStatus constant.
        status = PlaylistStatus.valueOf (statusStr);
      }
    }
    return status;
  }

  /**
   * Returns the prefix of the actions and broadcasts.
   * @return The prefix
   */
  public static String getActionPrefix()
  {
    return actionPrefix;
  }

  /**
   * Stores the current playlist used by the save and expand actions.
   * @param pl Current playlist
   */
  static void setCurrentPlaylist(Playlist pl)
  {
    currentPlaylist = pl;
  }

  /**
   * Saves the given playlist to the given file.
   * @param pl The Playlist
   * @param filesFileName Name of the file.
   */
  private void savePlaylist(Playlist pl, String filesFileName)
  {
    // Null or empty input fails with ERROR_SAVING and an error broadcast, and nothing is written.
    if (pl == null || filesFileName == null || "".equals(filesFileName))
    {
      setStatus (PlaylistStatus.ERROR_SAVING);
      broadcastError(filesFileName, null);
      return;
    }
    setStatus (PlaylistStatus.SAVING);

    playlistFile = new Playlist.PlaylistLoader(pl);
    if (playlistFile == null)
      return;

    try
    {
      playlistFile.save(this, filesFileName);
      setStatus (PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filesFileName);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus (PlaylistStatus.ERROR_SAVING);
      broadcastError(filesFileName, null);
    }
  }

  /**
   * Keeps the in-memory status and the stored copy the same, so static readers such as isExpanding
   * see the same state.
   */
  private void setStatus (PlaylistStatus status)
  {
    this.status = status;
    putStatus ("STATUS", status);
  }

  /**
   * Broadcasts result of saving playlist.
   * @param fileName Name of the saved file.
   */
  private void broadcastPlaylistSaved (String fileName)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(broadcastSaved);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(Radio261561_PlaylistManager.extraFileName, fileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * The first argument is used as the preference key; every caller passes "STATUS".
   */
  private void putStatus (String broadcast, PlaylistStatus status)
  {
    SharedPreferences settings = getSharedPreferences("com.teldalio.musicradio.Radio261561.PlaylistManager", 0);
    if (settings == null)
      return;

    SharedPreferences.Editor settingsEditor = settings.edit();
    if (settingsEditor == null)
      return;

    String statusStr = status.name();
    settingsEditor.putString (broadcast, statusStr);
    // commit writes synchronously, so the status is stored before any broadcast that follows it.
    settingsEditor.commit();
  }

  /**
   * Broadcasts an error with the current status.
   * @param fileName Name of the file, or null
   * @param playlistId ID of the playlist, or null
   */
  private void broadcastError (String fileName, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(broadcastError);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers read the failure reason from the status extra, so setStatus must run before this.
    String statusStr = status.name();
    broadcastIntent.putExtra(Radio261561_PlaylistManager.extraStatus, statusStr);
    if (fileName != null)
      broadcastIntent.putExtra(Radio261561_PlaylistManager.extraFileName, fileName);
    if (playlistId != null)
      broadcastIntent.putExtra(Radio261561_PlaylistManager.extraPlaylistId, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Returns the current playlist or null if not set.
   * @return The Playlist
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns true if the playlist is being expanded.
   * @param context Activity
   * @return True or false
   */
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus (context);
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if the playlist is being loaded or expanded.
   * @param context Activity
   * @return True or false
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus (context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if the playlist is being saved or expanded.
   * @param context Activity
   * @return True or false
   */
  static boolean isSavingOrExpanding (ContextWrapper context)
  {
    PlaylistStatus status = readStatus (context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance (this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is not cancelled, so a partly written file is not abandoned when the service
    // stops.
    if (status != PlaylistStatus.SAVING &&
        playlistFile != null &&
        (playlistFile.isPending() ||
         playlistFile.isRunning()))
      playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if (playlistBuilder != null &&
        (playlistBuilder.isPending() ||
         playlistBuilder.isRunning()))
      playlistBuilder.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) 
  {
    if (intent == null)
      return;

    final String action = intent.getAction();
    if (Radio261561_PlaylistManager.actionLoad.equals (action)) 
    {
      setStatus (PlaylistStatus.LOADING);
      final String fileName = intent.getStringExtra(Radio261561_PlaylistManager.extraFileName);
      // Default age limit of 24 hours, given in milliseconds, applies when the extra is missing.
      final long playlistMaxAge = intent.getLongExtra(Radio261561_PlaylistManager.extraMaxAge, 1000*60*60*24 /* 24 hours */);
      if (fileName == null || "".equals(fileName))
      {
        setStatus (PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      
      Playlist pl = loadPlaylist (fileName, playlistMaxAge);
      // Cancellation is checked after loading because a cancel intent can arrive while the read is
      // running.
      boolean plLoadingCancelled = (cancelled ||
                                    (playlistFile != null && playlistFile.isCancelled()) ||
                                    (playlistBuilder != null && playlistBuilder.isCancelled()));
      if (plLoadingCancelled)
      {
        setStatus (PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (pl != null)
      {
        if (pl != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(broadcastLoaded);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The static current playlist is replaced before the broadcast, so receivers that call
          // getCurrentPlaylist get the new one.
          currentPlaylist = pl;
          broadcastIntent.putExtra(Radio261561_PlaylistManager.extraFileName, fileName);
          broadcastIntent.putExtra(Radio261561_PlaylistManager.extraPlaylistId, pl.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        return;
      }
      else
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastNotLoaded);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
        String statusStr = status.name();
        broadcastIntent.putExtra(Radio261561_PlaylistManager.extraStatus, statusStr);
        broadcastIntent.putExtra(Radio261561_PlaylistManager.extraFileName, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
    } 
    if (Radio261561_PlaylistManager.actionExpand.equals(action)) 
    {
      setStatus (PlaylistStatus.EXPANDING);
      final Playlist pl = Radio261561_PlaylistManager.currentPlaylist;
      if (pl == null)
      {
        setStatus (PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String plId = pl.id;
      final int filesResId = intent.getIntExtra(Radio261561_PlaylistManager.extraFilesResId, 0);
      final int titlesResId = intent.getIntExtra(Radio261561_PlaylistManager.extraTitlesResId, 0);
      final int descriptionsResId = intent.getIntExtra(Radio261561_PlaylistManager.extraDescriptionsResId, 0);
      final int trackTypesResId = intent.getIntExtra(Radio261561_PlaylistManager.extraTrackTypesResId, 0);
      final String savedPlaylistFileName = intent.getStringExtra(Radio261561_PlaylistManager.extraFileName);
      // A missing file name gives null, which does not equal "", so saving can still be requested;
      // savePlaylist then rejects it.
      final boolean savePlaylistAfterExpanding = (!"".equals(savedPlaylistFileName) &&
          intent.getBooleanExtra(Radio261561_PlaylistManager.extraSaveAfterExpanding, false));

      Playlist playlist = null;
      if (cancelled)
      {
        // No return here: the error branch below is skipped when cancelled
        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, (pl != null) ? pl.id : null);
      }
      else if (pl != null)
      {
        Resources res = getResources();
        if (res != null)
        {
          // The new list keeps the current playlist's id, title, details, options, metadata and
          // extras, and takes its tracks from the four resource arrays.
          playlistBuilder = new Playlist.PlaylistBuilder (pl.id, pl.title);
          if (playlistBuilder != null) 
          {
            String[] urls = res.getStringArray(filesResId),
                     titles = res.getStringArray(titlesResId),
                     descriptions = res.getStringArray(descriptionsResId),
                     trackTypes = res.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder builder = playlistBuilder;
            builder.details = pl.details;
            builder.options = pl.options;
            builder.metadata = pl.metadata;
            builder.extras = pl.extras;
            playlist = builder.addTracks(urls, titles, descriptions, trackTypes)
                    .build();
          }
        }
      }
      // A builder cancelled during the build reports CANCELLED_EXPANDING instead of a success.
      if (playlistBuilder != null && playlistBuilder.isCancelled())
      {
        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, plId);
        return;
      }
      if (playlist != null)
      {
        setStatus (PlaylistStatus.EXPANDED);

        // Hand the playlist to AudioService
        AudioService.onPlaylistExpanded(playlist);

        if (playlist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(broadcastExpanded);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcastIntent.putExtra(Radio261561_PlaylistManager.extraPlaylistId, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        // The save runs only after the expanded broadcast has been sent, and saves the expanded
        // playlist.
        if (savePlaylistAfterExpanding)
          savePlaylist(playlist, savedPlaylistFileName);
      }
      else if (!cancelled)
      {
        setStatus (PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, plId);
      }
      return;
    }
    if (Radio261561_PlaylistManager.actionSave.equals(action)) 
    {
      setStatus (PlaylistStatus.SAVING);
      savePlaylist(Radio261561_PlaylistManager.currentPlaylist,
              intent.getStringExtra(Radio261561_PlaylistManager.extraFileName));
      return;
    }
    // Cancelling is done in onStartCommand; this branch only consumes the queued intent.
    if (Radio261561_PlaylistManager.actionCancel.equals(action)) 
    {
      return;
    }
  }

  @Override
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    // Handled here on the main thread because onHandleIntent would not reach the cancel intent
    // until the current work finishes.
    if (intent != null && 
        Radio261561_PlaylistManager.actionCancel.equals (intent.getAction()))
    {
      cancelled = true;
      if (playlistFile != null)
      {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistBuilder != null)
        playlistBuilder.cancel();
      // The cancel intent is still passed to super below, so it is queued as well.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
