package com.teldalio.musicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handling LOAD, EXPAND and SAVE one at a time on a worker thread; CANCEL is acted
 * on in onStartCommand so it takes effect while another intent is still running.
 */
public class Radio261594_PlaylistManager extends IntentService {

   private static final String ACTION_LOAD = 
         "com.teldalio.musicradio.Radio261594.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = 
         "com.teldalio.musicradio.Radio261594.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = 
         "com.teldalio.musicradio.Radio261594.PlaylistManager.action.SAVE";
   static final String ACTION_CANCEL = 
         "com.teldalio.musicradio.Radio261594.PlaylistManager.action.CANCEL";

   private static final String BROADCAST_PLAYLIST_LOADED = 
         "com.teldalio.musicradio.Radio261594.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
         "com.teldalio.musicradio.Radio261594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = 
         "com.teldalio.musicradio.Radio261594.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = 
         "com.teldalio.musicradio.Radio261594.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = 
         "com.teldalio.musicradio.Radio261594.PlaylistManager.broadcast.ERROR";

   // Extra for the LOAD, EXPAND and SAVE actions.
   private static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";

   // Extras for the LOAD action.
   private static final String EXTRA_MAX_AGE_MILLISECS = 
         "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

   // Extras for the EXPAND action.
   private static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   // Extra for the NOT_LOADED and ERROR broadcasts.
   private static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";

   // Extra for broadcasts that refer to a playlist.
   private static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";

   // The currently active playlist.
   private static Playlist currentPlaylist;

   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * runs on the worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   private volatile boolean cancelled;  // Track whether service was cancelled.

   /**
    * Shared between the worker thread and the main thread, so a cancel request can reach whichever
    * loader or builder is current.
    */
   private volatile Playlist.PlaylistLoader loader; // Loader of the latest load or save.
   private volatile Playlist.PlaylistBuilder builder; // Builder of the latest expansion.

   private android.support.v4.content.LocalBroadcastManager broadcastManager;  // For broadcasting events.

   public Radio261594_PlaylistManager() {
      super("Radio261594_PlaylistManager");
   }

   /**
    * Creates an {@link android.content.Intent} for the LOAD action.
    *
    * @param context The context in which to create the intent.
    * @param filename The filename of the playlist file to load.
    * @return The intent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      // The explicit component keeps the intent aimed at this service regardless of what else
      // declares the action.
      Intent intent = new Intent(ACTION_LOAD, null, context, Radio261594_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 disables the staleness check.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Loads the playlist given by filename. This call will block until the loading completes.
    * Only called from  @onHandleIntent.
    *
    * @param filename The filename of the playlist file to load.
    * @param maxAgeMillis The maximum age in milliseconds the playlist may be before it is deemed
    *        to be out of date.
    * @return The loaded playlist or null if unable to do so.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      // Stays null on every failure path, so callers can treat null as "not loaded" whatever the
      // cause.
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();
      if (loader == null) {
         return null;
      }
      try {
         // Taken before reading so time spent reading does not count toward the playlist's age.
         long now = System.currentTimeMillis();
         loader.load(this, filename);
         if (loader.isCancelled() || loader.hasFailed()) {
            // Playlist loading was cancelled or it failed.
            if (loader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return null;
         }
         long age = now - loader.timestamp;
         // A max age of 0 or less skips the check; a negative age means the file's timestamp is in
         // the future and is treated as stale too. Example: max 86400000 and age 90000000 gives
         // STALE.
         if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
            // Playlist hasn't been updated in a while. Call it STALE for now.
            setStatus(PlaylistStatus.STALE);
            return null;
         }
         // Convert the in-memory data to a playlist and return it.
         playlist = loader.getPlaylist(this);
         // FRESH is set before the hand-off, so a throw from onPlaylistLoaded would still leave FRESH
         // stored.
         setStatus(PlaylistStatus.FRESH);
         // Hand the playlist to the audio service.
         AudioService.onPlaylistLoaded(playlist);

      } catch (FileNotFoundException e) {
         // Not-found is reported through the stored status rather than logged, and the method
         // returns null.
         setStatus(PlaylistStatus.NOT_FOUND);

      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
   }

   /**
    * Gets the current status from SharedPreferences.
    *
    * @param context A context corresponding to the Playlist Manager.
    * @return The current status of Playlist Manager.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      // Read from preferences rather than the field so other components get the last stored
      // status, not only this instance.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs =
            context.getSharedPreferences(
               "com.teldalio.musicradio.Radio261594.PlaylistManager", Context.MODE_PRIVATE);
      // A missing key yields UNKNOWN; a stored name not matching any PlaylistStatus would make
      // valueOf throw.
      if (prefs != null && prefs.contains("STATUS")) {
         String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(statusString);
      }
      return status;
   }

   /**
    * Returns the prefix of the actions and broadcasts of this service.
    */
   public static String getPrefsName() {
      // Only the prefix; the trailing dot means it is not the preferences file name used by
      // getStatus and putStatus.
      return "com.teldalio.musicradio.Radio261594.PlaylistManager.";
   }

   /**
    * Sets the current playlist managed by this service.
    *
    * @param playlist The currently active playlist.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Saves the playlist given by currentPlaylist to file given by filename. This call will block
    * until the saving completes. Only called from @onHandleIntent.
    *
    * @param playlist The playlist to save, or null if none.
    * @param filename The filename of the playlist file in which to save the playlist.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      // Null or empty inputs fail before SAVING is stored, so the status goes straight to
      // ERROR_SAVING.
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);
      // Stored in the shared field so onStartCommand can cancel it; onDestroy leaves it alone
      // while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist); // Use loader so it can be cancelled.
      if (loader == null) {
         return;
      }

      try {
         loader.save(this, filename);
         // Reached only when write returns without throwing; a cancelled write is still reported
         // as SAVED.
         setStatus(PlaylistStatus.SAVED);
         broadcastSaved(filename);

      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Sets the status and stores it.
    *
    * @param newStatus The new status to set.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      // Persisted on every change so static status checks from other components see it.
      putStatus("STATUS", status);
   }

   /**
    * Broadcasts the result of running the SAVE action.
    *
    * @param filename The filename of the playlist file in which the playlist was (to be) saved.
    */
   private void broadcastSaved(String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Puts the status in SharedPreferences so it can be retrieved from an activity.
    *
    * @param key The SharedPreferences key for the status.
    * @param status The current status of the Playlist Manager to put in SharedPreferences.
    */
   private void putStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs =
            getSharedPreferences("com.teldalio.musicradio.Radio261594.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit is synchronous, so the status is on disk before the next step or broadcast.
            editor.commit();
         }
      }
   }

   /**
    * Broadcasts an error.
    *
    * @param filename The filename of the playlist file, or null if not applicable.
    * @param playlistName The id of the playlist, or null if not applicable.
    */
   private void broadcastError(String filename, String playlistName) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Sent with the status at call time, so callers must set the error status before calling
      // this.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistName != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Gets the current playlist managed by this service.
    *
    * @return The currently active playlist.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Checks whether the Playlist Manager is in the process of expanding a playlist.
    *
    * @param context A context corresponding to the Playlist Manager service.
    *
    * @return True if the Playlist Manager is in the process of expanding a playlist.
    */
   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * Checks whether the Playlist Manager is currently loading and/or expanding a playlist.
    *
    * @param context A context corresponding to the Playlist Manager service.
    *
    * @return True if the Playlist Manager is in the process of loading and/or expanding a playlist.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Checks whether the Playlist Manager is currently saving and/or expanding a playlist.
    *
    * @param context A context corresponding to the Playlist Manager service.
    *
    * @return True if the Playlist Manager is in the process of saving and/or expanding a playlist.
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this); 
   }

   @Override
   public void onDestroy() {
      // Cancel the playlist loader and/or builder if running. Don't cancel the loader during a save.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (builder != null && (builder.isPending() || builder.isRunning())) {
         builder.cancel();
      }
      super.onDestroy();
   }

   /**
    * Handles the LOAD, EXPAND, SAVE and CANCEL actions.
    *
    * @param intent The Intent with detail about which action should be performed.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) {
         return;
      }
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
         // LOADING is stored before validation so status checks report activity straight away.
         setStatus(PlaylistStatus.LOADING);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // One day by default.
         long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

         if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }

         Playlist playlist = loadPlaylist(filename, maxAgeMillis);

         // Loading may have been cancelled. If none of the cancel requests were fulfilled,
         // broadcast the result.
         if (!cancelled && (loader == null || !loader.isCancelled()) &&
               (builder == null || !builder.isCancelled())) {
            if (playlist != null) {
               broadcastLoaded(playlist, filename);
            } else {
               // Covers stale, not found, read errors and failed loads alike; EXTRA_STATUS tells
               // them apart.
               broadcastNotLoaded(filename);
            }
         } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
         }

      } else if (ACTION_EXPAND.equals(action)) {

         setStatus(PlaylistStatus.EXPANDING);
         final Playlist currentPlaylist = getCurrentPlaylist();
         if (currentPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         // Captured before building so error broadcasts can still name the playlist.
         String playlistName = currentPlaylist.id;
         // A missing resource id extra defaults to 0, which getStringArray rejects by throwing.
         final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         boolean saveExpandedPlaylist = false;
         Playlist expandedPlaylist = null;

         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // A null filename passes this test, so saving may still be requested; savePlaylist then
         // reports an error.
         if (!"".equals(filename)) {
            saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         }

         // Checked once before building; a cancel arriving later is seen through
         // builder.isCancelled.
         if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;

         } else if (currentPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
               builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
               if (builder != null) {
                  // Read in the new data for the playlist.
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);

                  // Set the collection properties before setting the elements.
                  builder.description = currentPlaylist.description;
                  builder.author = currentPlaylist.author;
                  builder.category = currentPlaylist.category;
                  builder.extras = currentPlaylist.extras;

                  // Now set the elements.
                  expandedPlaylist = builder.addTracks(
                        files, titles, descriptions, trackTypes).build();
               }
            }
         }

         // No point broadcasting anything if we were just cancelled.
         if (builder != null && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistName);

         } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Let the audio service know the expanded playlist that replaces the current one.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            // Now broadcast the expanded playlist.
            broadcastExpanded(expandedPlaylist);
            // Done expanding. If requested, do the save here.
            if (saveExpandedPlaylist) {
               // Runs only after a successful expansion, saving the expanded playlist rather than
               // the one read before.
               savePlaylist(expandedPlaylist, filename);
            }
         } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistName);
         }

      } else if (ACTION_SAVE.equals(action)) {

         setStatus(PlaylistStatus.SAVING);
         // SAVING is stored here and again inside savePlaylist unless the inputs are invalid.
         savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {
         // Cancelling is handled in onStartCommand.
      }
   }

   /**
    * Broadcasts the result of running the LOAD action.
    *
    * @param playlist The loaded playlist.
    * @param filename The filename of the playlist file.
    */
   private void broadcastLoaded(Playlist playlist, String filename) {
      if (playlist != null) {
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         // Set the current playlist to the one that was just read in.
         setCurrentPlaylist(playlist);
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         broadcastManager.sendBroadcast(broadcastIntent);
      }
   }

   /**
    * Broadcasts when a playlist was not loaded.
    *
    * @param filename The filename of the playlist file.
    */
   private void broadcastNotLoaded(String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Broadcasts the result of running the EXPAND action.
    *
    * @param playlist The expanded playlist.
    */
   private void broadcastExpanded(Playlist playlist) {
      if (playlist != null) {
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         // Set the current playlist to the one that was just expanded.
         setCurrentPlaylist(playlist);
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         broadcastManager.sendBroadcast(broadcastIntent);
      }
   }

   /**
    * Handles requests to cancel pending actions. This is the only method call that will be
    * called for an intent of ACTION_CANCEL.
    *
    * @param intent The Intent with detail about which action should be performed.
    * @param onCreate Additional data about this start request.
    * @param startId A unique integer representing this specific request to start.
    *
    * @return The result of {@link android.app.IntentService#onStartCommand}.
    */
   @Override
   public int onStartCommand(Intent intent, int onCreate, int startId) {
      // CANCEL never reaches onHandleIntent's queue position first; flags are set here at once on
      // the main thread.
      if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;
         // Cancel the playlist loader and/or builder.
         if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (builder != null) {
            builder.cancel();
         }
         // Stopping the service triggers onDestroy, which also cancels pending work.
         stopSelf();
      }
      // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
      return super.onStartCommand(intent, onCreate, startId);
   }
}
