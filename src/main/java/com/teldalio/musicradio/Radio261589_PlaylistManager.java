/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later EXPAND and SAVE requests read. Every status change goes through
 * setStatus, which sets the volatile field and also writes the enum name to private
 * SharedPreferences. That lets readStatus, isLoading, isExpanding and isSaving check progress from
 * other components without the service instance. CANCEL intents are acted on in onStartCommand on
 * the main thread, which flags the live loader and expander that the worker is using; onDestroy
 * cancels them as well.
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

public class Radio261589_PlaylistManager extends IntentService {

  private static final String ACTION_PREFIX = "com.teldalio.musicradio.Radio261589.PlaylistManager.";
  private static final String PREFS_NAME = "com.teldalio.musicradio.Radio261589.PlaylistManager";

  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  public static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";

  private LocalBroadcastManager broadcastManager;

  /**
   * The worker thread writes loader and expander, while onStartCommand and onDestroy read and
   * cancel them on the main thread, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;

  private static final String BROADCAST_PREFIX = "com.teldalio.musicradio.Radio261589.PlaylistManager.broadcast.";

  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  private static final String PREF_STATUS = "STATUS";

  /**
   * In-memory copy of the last status; setStatus keeps it equal to the value stored under
   * PREF_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives a single service instance. Set by a successful LOAD or EXPAND and by
   * setCurrentPlaylist; read by EXPAND as its base and by SAVE as the playlist to write.
   */
  private static Playlist currentPlaylist;

  public Radio261589_PlaylistManager() {
    super("Radio261589_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist skip the age check. Load intents built without this extra
   * get 86400000 ms, one day, from onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio261589_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the playlist only when it loaded, was not cancelled and passed the age check; that
   * path also sets FRESH and notifies AudioService before returning. Failures set STALE, NOT_FOUND
   * or ERROR_LOADING and return null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    // A non-null playlist indicates success; any other return value is error.
    Playlist playlist = null;
    PlaylistStatus errorStatus = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before load starts, so age is measured from when loading began rather than when it
        // ended.
        long start = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load leaves both playlist and errorStatus null, so the status
        // stays LOADING here and the caller decides what to broadcast.
        if (!loader.isCancelled() && !loader.hasFailed()) { // Allow for possible cancellations
          // Detect playlist age.
          long age = start - loader.timestamp;
          // Example: start 100,000 and timestamp 40,000 give age 60,000, which is accepted under
          // the one-day limit. A timestamp later than start gives a negative age, which is treated
          // as STALE. Any max of 0 or less accepts every age.
          if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            errorStatus = PlaylistStatus.STALE;
          }
        } else if (loader.hasFailed()) {
          errorStatus = PlaylistStatus.ERROR_LOADING;
        }
      } catch (FileNotFoundException fnf) {
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      if (errorStatus != null) {
        setStatus(errorStatus);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing is stored yet. valueOf can parse the stored text because
   * saveStatus writes name(); text that is not an enum name would make valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences playlistPrefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (playlistPrefs != null && playlistPrefs.contains(PREF_STATUS)) {
      String statusPrefValue = playlistPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusPrefValue);
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }

  /**
   * error stays true unless save returns without an IOException. A null playlist, a null or empty
   * filename, or a failed write all end in ERROR_SAVING plus an error broadcast, where a null
   * filename is left out of the broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean error = true;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          error = false;
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit() writes synchronously, so the stored status is current once setStatus returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status =  newStatus;
    saveStatus(PREF_STATUS, newStatus);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String name, PlaylistStatus value) {
    SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (statusPrefs != null) {
      SharedPreferences.Editor editor = statusPrefs.edit();
      if (editor != null) {
        editor.putString(name, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Receivers tell failures apart, for example CANCELLED_LOADING from ERROR_SAVING, by the
   * EXTRA_STATUS taken from the current status. For that reason every caller sets the status
   * first.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Both isLoading and isSaving report true during EXPANDING, so a caller checking either one sees
   * an expansion in progress, which may end with a save.
   */
  static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While status is SAVING, the loader is not marked cancelled, so a save can run on. Otherwise
    // a pending or running load is cancelled by setting its state directly.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          // Passing zero max age means no age check is required.
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // Cancellation covers the flag set by onStartCommand, the loader's own state, and an
          // expander from an earlier EXPAND that is still held in the field.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
            // LOADING if the loader neither failed nor set a result.
            Intent intent2 = new Intent();
            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            intent2.putExtra(EXTRA_STATUS, status.name());
            intent2.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent2);
          } else if (playlist != null) {
            Intent intent2 = new Intent();
            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist
            // see the new playlist.
            currentPlaylist = playlist;
            intent2.putExtra(EXTRA_FILENAME, filename);
            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent2);
          }
        } else {
          // Reached when the filename extra is null or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String lastPlaylistId = null;
        // A non-null playlist indicates success; any other return value is error.
        Playlist playlist = null;
        Playlist existingPlaylist = currentPlaylist;
        if (existingPlaylist != null) {
          lastPlaylistId = existingPlaylist.id;
          boolean save = false;
          // A missing resource id extra defaults to 0.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test too; savePlaylist then rejects it with ERROR_SAVING.
          if (!"".equals(filename)) {
            save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, existingPlaylist.id);
          } else if (existingPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // The new builder keeps the current playlist's id and name and copies its baseUrl,
              // genre, format and mode; the tracks from the four string-array resources are then
              // added to it.
              expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.baseUrl = existingPlaylist.baseUrl;
                expander.genre = existingPlaylist.genre;
                expander.format = existingPlaylist.format;
                expander.mode = existingPlaylist.mode;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // The expander may have been cancelled from onStartCommand while addTracks or build was
          // running.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, lastPlaylistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Notifies with the expanded playlist, which also becomes currentPlaylist below.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent intent2 = new Intent();
              intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(intent2);
              // Broadcast results before attempting to save.
            }
            // The save runs only after the EXPANDED broadcast, so a failed save sends its own
            // ERROR_SAVING broadcast in addition to, not instead of, the expansion result.
            if (save) {
              savePlaylist(playlist, filename);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, lastPlaylistId);
          }
        } else {
          // There is no current playlist to expand; lastPlaylistId is still null, so the broadcast
          // carries no playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, lastPlaylistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds; when it is null, the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Intents other than CANCEL go straight to super, which queues them for onHandleIntent. A
    // CANCEL sets the flag, cancels the live loader and expander, and calls stopSelf, which leads
    // to onDestroy. It is still passed to super, and onHandleIntent does nothing with it.
    if (intent == null || !ACTION_CANCEL.equals(intent.getAction())) {
    } else {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Tidy up.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
