/*
 * Background service that loads a saved playlist, expands the current playlist with tracks from
 * string-array resources, and saves a playlist to a file, each in answer to a queued intent
 * action. onHandleIntent does the work on the IntentService worker thread, one intent at a time.
 * onStartCommand and onDestroy run on the main thread and reach into the same volatile loader,
 * builder and cancel flag to stop work in progress. Results go out as local broadcasts, and each
 * status change is also written to shared preferences so readStatus and the is* helpers can report
 * it. The static current playlist links the actions: a load or expand stores it and a later expand
 * or save reads it, so one of them, or setCurrentPlaylist, must come first.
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

public class Radio261490_PlaylistManager extends IntentService {

  /**
   * Last status passed to setStatus; the error and not-loaded broadcasts send its name, so it must
   * be set before they are built, and it is volatile because onDestroy reads it from the main
   * thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so it outlives each service instance, since IntentService stops itself once its queue
   * is empty, and so callers can read it through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Set by onStartCommand on ACTION_CANCEL and read by the worker; nothing clears it, so for the
   * rest of this instance a later load with a filename or a later expand with a current playlist
   * ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Loader of the most recent load or save; each call replaces it, so a cancel from the main
   * thread reaches only the one now in use.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  /**
   * Builder of the most recent expansion, kept here so onStartCommand and onDestroy can cancel it
   * while addTracks runs.
   */
  private volatile Playlist.PlaylistBuilder expander;

  private LocalBroadcastManager broadcastManager;

  public Radio261490_PlaylistManager() {
    super("Radio261490_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A load still pending or running is marked cancelled; while status is SAVING the store is
    // left alone, so a save in progress is not marked cancelled.
    if (status != PlaylistStatus.SAVING && playlistStore != null
        && (playlistStore.isPending() || playlistStore.isRunning())) {
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
      // Load: read the file, reject it if too old, then publish it as the current playlist.
      if (Radio261490_PlaylistManager.ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(
            Radio261490_PlaylistManager.EXTRA_FILENAME);
        // Without the extra the limit is 86400000 ms, one day; createLoadIntent passes 0, which
        // turns the age check off.
        final long maxage = intent.getLongExtra(
            Radio261490_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            86400000L);
        Playlist playlist = null;
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxage);
          // Checked after loading because a cancel arrives from the main thread while loadPlaylist
          // runs; the flag, the loader or the builder being cancelled each count.
          if (cancelled
              || (playlistStore != null && playlistStore.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(Radio261490_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so receivers of the loaded broadcast can fetch it with
            // getCurrentPlaylist; the broadcast itself carries only the filename and id.
            Radio261490_PlaylistManager.currentPlaylist = playlist;
            broadcast.putExtra(Radio261490_PlaylistManager.EXTRA_FILENAME, filename);
            broadcast.putExtra(Radio261490_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          // Error loading playlist.
          final Intent broadcast = new Intent();
          broadcast.setAction(Radio261490_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The status sent is whatever loadPlaylist left, such as NOT_FOUND, STALE or
          // ERROR_LOADING.
          broadcast.putExtra(Radio261490_PlaylistManager.EXTRA_STATUS, status.name());
          broadcast.putExtra(Radio261490_PlaylistManager.EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        }
      } else if (Radio261490_PlaylistManager.ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expand works from the static current playlist, so with none set it falls to the
        // ERROR_EXPANDING branch at the end.
        Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;
        if (playlist != null) {
          final String playlistId = playlist.id;
          final int filesResId = intent.getIntExtra(
              Radio261490_PlaylistManager.EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(
              Radio261490_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(
              Radio261490_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(
              Radio261490_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(
              Radio261490_PlaylistManager.EXTRA_FILENAME);
          // Saving after expansion needs the extra set to true and a filename that isn't empty.
          final boolean saveAfter =
              (!"".equals(filename))
                  && intent.getBooleanExtra(
                      Radio261490_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel that came before this point skips building; expandedPlaylist stays null, and
          // the !cancelled guard below keeps a second error broadcast from going out.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
          } else {
            if (playlist != null) {
              final Resources res = getResources();
              if (res != null) {
                // The builder starts from the current playlist's id and title and copies its
                // description, author, image URL and genre, so only the tracks come from the four
                // resource arrays.
                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (expander != null) {
                  final String[] files = res.getStringArray(filesResId);
                  final String[] titles = res.getStringArray(titlesResId);
                  final String[] descriptions = res.getStringArray(descriptionsResId);
                  final String[] trackTypes = res.getStringArray(trackTypesResId);

                  expander.description = playlist.description;
                  expander.author = playlist.author;
                  expander.imageUrl = playlist.imageUrl;
                  expander.genre = playlist.genre;

                  expandedPlaylist = expander.addTracks(
                      files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          // A cancel during building reaches the builder through onStartCommand or onDestroy, and
          // it overrides any result that was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service is told before the broadcast is sent, and the expanded playlist
            // then replaces the current one for later saves and expands.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(Radio261490_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              Radio261490_PlaylistManager.currentPlaylist = expandedPlaylist;
              broadcast.putExtra(Radio261490_PlaylistManager.EXTRA_PLAYLIST_ID,
                  expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // If asked to save it.
            if (saveAfter) {
              // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the last persisted
              // status is the save's, not EXPANDED.
              savePlaylist(expandedPlaylist, filename);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No current playlist, so the error broadcast carries neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (Radio261490_PlaylistManager.ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(
            Radio261490_PlaylistManager.EXTRA_FILENAME);
        // Saves whatever playlist is current; a null playlist or a missing or empty filename ends
        // in ERROR_SAVING.
        savePlaylist(Radio261490_PlaylistManager.currentPlaylist, filename);
      } else if (Radio261490_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Do nothing.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel acts at once instead of
    // waiting behind the work it is meant to stop.
    if (intent != null && Radio261490_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistStore != null) {
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent still goes to super and is queued, and onHandleIntent does nothing with
    // it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns the playlist, or null with status left as NOT_FOUND, ERROR_LOADING or STALE, or
   * unchanged if the loader was cancelled; on success it sets FRESH and tells the audio service
   * before returning.
   */
  private Playlist loadPlaylist(String filename, long maxage) {
    Playlist ret = null;
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null) {
      try {
        // Taken before load, so the age is measured from the stored timestamp to the start of
        // loading.
        long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if (playlistStore.isCancelled()) {
          return ret;
        }
        if (playlistStore.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return ret;
        }
        // Example: maxage 86400000 and a timestamp 90000000 ms before now give age 90000000, over
        // the limit, so the result is STALE; a timestamp in the future gives a negative age and is
        // stale too, and maxage 0 or less skips the check.
        long age = now - playlistStore.timestamp;
        if (maxage > 0 && (age < 0 || age > maxage)) {
          // Discard stale playlist.
          setStatus(PlaylistStatus.STALE);
          return ret;
        }
        ret = playlistStore.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(ret);
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return ret;
  }

  /**
   * Writes through a new loader built around the playlist and replaces playlistStore with it,
   * which is why onDestroy must not cancel the store while status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    playlistStore = new Playlist.PlaylistLoader(playlist);
    if (playlistStore == null) {
      return;
    }
    try {
      playlistStore.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
      return;
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    // Reached only when save throws IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The status name is always sent; filename and id are added only when non-null, so receivers
   * must allow for either being absent.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(Radio261490_PlaylistManager.BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(Radio261490_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(Radio261490_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(Radio261490_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastSaved(String filename) {
    final Intent broadcast = new Intent();
    broadcast.setAction(Radio261490_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(Radio261490_PlaylistManager.EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Keeps the field and the persisted copy in step; commit writes synchronously, so the value is
   * stored before the worker moves on.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(Radio261490_PlaylistManager.STATUS_KEY, status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    final SharedPreferences settings = getSharedPreferences(Radio261490_PlaylistManager.PREFS_NAME, 0);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * All action and broadcast names share this prefix, while the extras and preference name use
   * their own fixed strings.
   */
  public static String getActionPrefix() { return "com.teldalio.musicradio.Radio261490.PlaylistManager."; }

  static final String ACTION_LOAD = Radio261490_PlaylistManager.getActionPrefix() + "action.LOAD";
  static final String ACTION_SAVE = Radio261490_PlaylistManager.getActionPrefix() + "action.SAVE";
  static final String ACTION_EXPAND = Radio261490_PlaylistManager.getActionPrefix() + "action.EXPAND";
  static final String ACTION_CANCEL = Radio261490_PlaylistManager.getActionPrefix() + "action.CANCEL";
  static final String BROADCAST_PLAYLIST_LOADED = Radio261490_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = Radio261490_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = Radio261490_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio261490_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_ERROR = Radio261490_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
  static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";
  static final String PREFS_NAME = "com.teldalio.musicradio.Radio261490.PlaylistManager";
  static final String STATUS_KEY = "STATUS";

  /**
   * Creates an intent to load a playlist.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        Radio261490_PlaylistManager.ACTION_LOAD,
        null, context, Radio261490_PlaylistManager.class);
    intent.putExtra(Radio261490_PlaylistManager.EXTRA_FILENAME, filename);
    // A max age of 0 accepts a saved playlist of any age.
    intent.putExtra(Radio261490_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns UNKNOWN when nothing is stored; a stored string that names no PlaylistStatus constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences settings = contextWrapper.getSharedPreferences(
        Radio261490_PlaylistManager.PREFS_NAME, 0);
    if (settings != null && settings.contains(Radio261490_PlaylistManager.STATUS_KEY)) {
      status = PlaylistStatus.valueOf(settings.getString(
          Radio261490_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Radio261490_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * These checks read the persisted status rather than the service's field, so any component with
   * a context can use them without a reference to the running service.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = Radio261490_PlaylistManager.readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = Radio261490_PlaylistManager.readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = Radio261490_PlaylistManager.readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING);
  }

}
