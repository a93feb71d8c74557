/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while onStartCommand handles CANCEL on the main thread as soon as it arrives by setting a flag
 * and cancelling any loader or builder in progress. Each step records its progress through
 * setStatus, which keeps the status field and a private SharedPreferences entry in step, so static
 * helpers such as isLoading and isBusy can answer from any Context. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE then read, so EXPAND needs a
 * successful LOAD or a setCurrentPlaylist call first.
 */
package com.teldalio.musicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service that loads, expands and saves playlists.
 * <p/>
 * Called with these intent actions (all prefixed with getActionPrefix()):<br>
 * 
 * action.LOAD - filename, and max age of file to load in milliseconds
 *   (<= 0 = don't care about the age)<br>
 * 
 * action.EXPAND - resource ids of the files, titles, descriptions and
 *   track types arrays, filename, and whether to save after expanding<br>
 * 
 * action.SAVE - filename<br>
 * 
 * action.CANCEL - cancel loading/expanding/saving<br>
 */

public class Radio261487_PlaylistManager extends IntentService {
  
  // Intent actions/extras and broadcasts
  private static final String ACTION_PREFIX =
      "com.teldalio.musicradio.Radio261487.PlaylistManager.";
  private static final String EXTRA_PREFIX =
      "com.teldalio.musicradio.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX 
                                                            + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX 
                                                            + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX 
                                                           + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX 
                                                          + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX 
                                                    + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX 
                                                    + "extra.SAVE_AFTER_EXPANDING";
  /**
   * Public so that receivers of the LOADED, EXPANDED and ERROR broadcasts can read the playlist id
   * with the same key.
   */
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  // for broadcasting status
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  /* 
   * Broadcasts sent when a playlist has been loaded, expanded or saved,
   * or when something went wrong.
   */
  private static final String BROADCAST_LOADED = 
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_NOT_LOADED = 
    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_EXPANDED = 
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_SAVED = 
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = 
      ACTION_PREFIX + "broadcast.ERROR";
  
  // named SharedPreferences file
  private static final String PREFERENCES_FILE = 
      "com.teldalio.musicradio.Radio261487.PlaylistManager";
  /**
   * Key under which writeStatus stores the status enum's name in PREFERENCES_FILE.
   */
  private static final String STATUS = "STATUS";
  
  /*
   * Last loaded or expanded playlist, shared by all instances.
   */
  private static Playlist currentPlaylist;
  /**
   * Last status set by this instance; sendErrorBroadcast and the NOT_LOADED broadcast put its name
   * into EXTRA_STATUS, and onDestroy checks it. It is volatile because onDestroy reads it on the
   * main thread while onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The builder and loader in use are kept in fields so that a CANCEL in onStartCommand, or
   * onDestroy, can reach them from the main thread.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader fileStore;
	/**
	 * Only onStartCommand sets this, and nothing in this class clears it, so once set it holds for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The name passed to super becomes the name of the IntentService worker thread.
	 */
	public Radio261487_PlaylistManager() {
    super("Radio261487_PlaylistManager");
  }
	
	// Builds an intent that loads the given playlist file whatever its age.
	static Intent buildLoadIntent(Context context, String filename) {
		
	  Intent result =
 
	      new Intent(ACTION_LOAD, null, context,
 
	          Radio261487_PlaylistManager.class);
 
	  result.putExtra(EXTRA_FILENAME, filename);
 
	  // A maximum age of 0 makes loadPlaylist skip the age test. An intent without this extra
	  // would get onHandleIntent's one-day default instead.
	  result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

	  return result;
	}
	
	
	/**
	 * Returns the playlist only if the load was neither cancelled nor failed and the file is new
	 * enough. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or, on
	 * cancel, without changing the status.
	 */
	private Playlist loadPlaylist(String file, long maxMilliseconds) {
	  
    final long now;
    Playlist result = null;
    
    // Stored in the field before load starts, so that a CANCEL arriving during the load can mark
    // it cancelled.
    fileStore = new Playlist.PlaylistLoader();
    if (fileStore != null) {
      try {
          // Age is measured from this time back to the loader's timestamp. With a one-day maximum
          // (86,400,000 ms), a file 90,000,000 ms old gives 90,000,000 > 86,400,000, so it is
          // STALE and null is returned.
          now = System.currentTimeMillis();
          fileStore.load(this, file);
          // Only a load that was neither cancelled nor failed goes on to build;
          // otherwise null is returned, with ERROR_LOADING set for a failed load.
          if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
              final long date = fileStore.timestamp; 
              // A maxMilliseconds of 0 or less makes the whole test false, so a file of any age is
              // accepted. A timestamp later than now also counts as STALE.
              if (maxMilliseconds > 0L && 
                (now - date < 0L || now - date > maxMilliseconds)) {
                  setStatus(PlaylistStatus.STALE);
              } else {
                  result = fileStore.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);                 
                  // AudioService is told before onHandleIntent sets currentPlaylist and sends
                  // BROADCAST_LOADED.
                  AudioService.onPlaylistLoaded(result);
              }
          } else if (!fileStore.isCancelled()) {
              setStatus(PlaylistStatus.ERROR_LOADING);
          }
      } catch (FileNotFoundException fnf) {
        // FileNotFoundException extends IOException, so its catch must come first; otherwise a
        // missing file would be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
     } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
    
	}
	
	/**
	 * Reads the status persisted by writeStatus and returns UNKNOWN when no status has been stored
	 * yet. Because writeStatus stores enum names, valueOf can map the string back to the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	  PlaylistStatus result = PlaylistStatus.UNKNOWN;
	  SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE, 
	      Context.MODE_PRIVATE);
	  if (settings != null && settings.contains(STATUS)) {
	      result = PlaylistStatus.valueOf(settings.getString(STATUS, 
	          PlaylistStatus.UNKNOWN.name()));
	  }
	  return result;
	}

	/**
	 * All broadcast actions start with this prefix, so receivers can build their filters from it.
	 */
	public static String getActionPrefix() {
	  return ACTION_PREFIX;
	}
	
	/**
	 * Sets the playlist that a later EXPAND or SAVE will act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
	  Radio261487_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * error starts true, so any path that does not finish a save reports failure: a null playlist,
	 * a null or empty name, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist toSave, String fileName) {
      boolean error = true;
      if (toSave != null && fileName != null && !"".equals(fileName)) {
          setStatus(PlaylistStatus.SAVING);
          fileStore = new Playlist.PlaylistLoader(toSave);
          if (fileStore != null) {
            try {
              fileStore.save(this, fileName);
              setStatus(PlaylistStatus.SAVED);
              // Cleared only after save has returned without throwing. The SAVED broadcast is sent
              // only on this path.
              error = false;
              sendSavedBroadcast(fileName);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
      }
      if (error) {
          setStatus(PlaylistStatus.ERROR_SAVING);
          sendErrorBroadcast(fileName, null);
      }
	}
	
	private void setStatus(PlaylistStatus newStatus) {
	    status = newStatus;
	    writeStatus(STATUS, newStatus);
	}
	
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, blocking the calling thread, which is the worker
				// thread for every setStatus call here.
				editor.commit();
			}
		}
	}
	
	private void sendSavedBroadcast(String filename) {
        Intent
                buffer =
                new Intent();
        buffer.setAction(BROADCAST_SAVED);
        buffer.addCategory(Intent.CATEGORY_DEFAULT);
        buffer.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(buffer);
    }

	/**
	 * The status name tells receivers which stage failed. The filename and playlist id are added
	 * only when they are non-null.
	 */
	private void sendErrorBroadcast( String file, String playlistId) {
		Intent
	            buffer =
			new Intent();
		buffer.setAction(BROADCAST_ERROR);
		buffer.addCategory(Intent.CATEGORY_DEFAULT);
		buffer.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			buffer.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			buffer.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(buffer);
	}
	
	static Playlist getCurrentPlaylist() {
	  return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
	  return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading here, and isBusy below counts it too, together with SAVING.
	 */
	static boolean isLoading(ContextWrapper context) {
	  final PlaylistStatus status = readStatus(context);
	  return (status == PlaylistStatus.LOADING || 
	          status == PlaylistStatus.EXPANDING);
	}	   
	
	static boolean isBusy(ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING || 
              status == PlaylistStatus.EXPANDING);
  }
	
	@Override 
	public void onCreate() {
      super.onCreate();
      // Every broadcast helper uses broadcastManager, so it must be created here, before any
      // intent is handled.
      broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override 
    public void onDestroy() {
      // A save in progress is not marked cancelled, so the file write can finish. A load that is
      // running or pending is flagged CANCELLED.
      if (status != PlaylistStatus.SAVING) {
        if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
          fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
      // A builder in progress is cancelled whatever the status.
      if (expander != null && (expander.isRunning() || expander.isPending())) {
        expander.cancel();
      }
      super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {

        final String action;
        if (intent == null) {
        } else {
            action = intent.getAction();
            /* Load */
            if (ACTION_LOAD.equals(action)) {
              // LOADING is persisted before the extras are checked, so isLoading is true for the
              // whole request.
              setStatus(PlaylistStatus.LOADING);
              final String file = intent.getStringExtra(EXTRA_FILENAME);
              // The default of one day applies only when the extra is missing; buildLoadIntent
              // passes 0 instead.
              final long maxMilliseconds = intent.getLongExtra(
                 EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
              if (file == null || "".equals(file)) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  sendErrorBroadcast(file, null);
              } else {
                  final Playlist loaded = loadPlaylist(file, maxMilliseconds);
                  // Any of the three cancel signals turns the request into CANCELLED_LOADING, even
                  // if a playlist was loaded. The expander check sees a builder left over from an
                  // earlier EXPAND on this instance.
                  if (cancelled || 
                   (fileStore != null && fileStore.isCancelled()) ||
                   (expander != null && expander.isCancelled())) {
                      setStatus(PlaylistStatus.CANCELLED_LOADING);
                      sendErrorBroadcast(file, null);
                  } else {
                      // null without a cancel means STALE, NOT_FOUND or ERROR_LOADING, which
                      // receivers tell apart through EXTRA_STATUS.
                      if (loaded == null) {
                            // just because not being loaded doesn't mean it's an error... 
                            Intent
                                    buffer =
                                    new Intent();

                            buffer.setAction(BROADCAST_NOT_LOADED);
                            buffer.addCategory(Intent.CATEGORY_DEFAULT);
                            buffer.putExtra(EXTRA_STATUS, status.name());
                            buffer.putExtra(EXTRA_FILENAME, file);
                            broadcastManager.sendBroadcast(buffer);
                      } else {
                            if (loaded != null) {

                                Intent
                                        buffer =
                                        new Intent();
                                buffer.setAction(BROADCAST_LOADED);
                                buffer.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so a receiver
                                // calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = loaded;
                                buffer.putExtra(EXTRA_FILENAME, file);
                                buffer.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                                broadcastManager.sendBroadcast(buffer);
                            }
                       }
                   }
               }
              
            } else if (ACTION_EXPAND.equals(action)) {
              setStatus(PlaylistStatus.EXPANDING);
              Playlist result = null;
  			  // The request works on this snapshot, so a setCurrentPlaylist call during the expand
  			  // does not change which playlist is being expanded.
  			  final Playlist current = currentPlaylist;
              if (current == null) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  sendErrorBroadcast(null, null);                  
              } else {
                // playlist id of the playlist being expanded
                final String playlistId = current.id; 
                // R.array.files ...
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
                // R.array.titles ...
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                // R.array.descriptions ...
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                // R.array.trackTypes ...
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // saveIt requires the flag and a name that is not empty. A null name still yields
                // true, and savePlaylist then reports ERROR_SAVING.
                final boolean saveIt = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // cancelled is checked only once, before building; a cancel during the build
                // reaches the builder through expander.cancel().
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, current.id);
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                  	  // The builder takes its id and title, and below its artist, genre, album and
                  	  // year, from the current playlist. Each of the four resource ids must name a
                  	  // string array, because getStringArray throws Resources.NotFoundException
                  	  // otherwise, including for the default 0.
                  	  expander = new Playlist.PlaylistBuilder(current.id, current.title);
                  	  if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.artist = current.artist;
                            expander.genre = current.genre;
                            expander.album = current.album;
                            expander.year = current.year;
                            result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                  	  }
                    }
                }
                
                // With no builder created (cancelled early or no resources), result is null and
                // ERROR_EXPANDING is reported unless the request was cancelled.
                if (expander == null || !expander.isCancelled()) {
                   if (result == null) {
                     if (!cancelled) {
                       setStatus(PlaylistStatus.ERROR_EXPANDING);
                       sendErrorBroadcast(null, playlistId); 
                     }
                   } else {
                       // The status becomes EXPANDED before AudioService is told and the broadcast
                       // is sent. If saveIt is set, savePlaylist then moves it on to SAVED or
                       // ERROR_SAVING.
                       setStatus(PlaylistStatus.EXPANDED);
                       // tell anyone else who cares...
                       AudioService.onPlaylistExpanded(result);
                       if (result != null) {
                           Intent
                                   buffer =
                                   new Intent();
                           buffer.setAction(BROADCAST_EXPANDED);
                           buffer.addCategory(Intent.CATEGORY_DEFAULT);
                           // Replacing currentPlaylist means a later SAVE writes the expanded
                           // version.
                           currentPlaylist = result;
                           buffer.putExtra(EXTRA_PLAYLIST_ID, result.id);
                           broadcastManager.sendBroadcast(buffer);
                       }
                       if (saveIt) {
                      	 savePlaylist(result, fileName);
                       }
                   }
               } else {
                   // The builder reported cancellation, so CANCELLED_EXPANDING is set even if
                   // build() returned a playlist.
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   sendErrorBroadcast(null, playlistId);
               }                  
              }
         } else if (ACTION_SAVE.equals(action)) {
        	 // SAVING is set here even when the arguments are invalid, and savePlaylist sets it
        	 // again when they are valid.
        	 setStatus(PlaylistStatus.SAVING);
             final String fileName = intent.getStringExtra(EXTRA_FILENAME);
             // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
             // reports ERROR_SAVING.
             savePlaylist(currentPlaylist, fileName);
          } else if (ACTION_CANCEL.equals(action)) {
        	   /* nothing to do.... */
          }            
    }
  }

  /**
   * This runs on the main thread for every start, so a CANCEL takes effect while earlier intents
   * are still being handled on the worker thread. The CANCEL intent is still passed to super and
   * queued, and onHandleIntent then does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

        /*
         * Set a flag so that whoever is running can carry on, but then 
         * check it before returning a result.
         */
      final String action;
      if (intent != null) {
          action = intent.getAction();
          if (ACTION_CANCEL.equals(action)) {
              // The flag covers the window before a loader or builder exists; onHandleIntent
              // checks it after loading and before building.
              cancelled = true;
              if (fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
              }
              if (expander != null) {
            	expander.cancel();
              }
              // Asks the system to stop the service, which leads to onDestroy cancelling whatever
              // is still running.
              stopSelf();
          }
      }

      return super.onStartCommand(intent, flags, startId);
  } 
	
}
