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
 * An {@link IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Radio261582_PlaylistManager extends IntentService {
	/**
	 * Held statically so the playlist outlives each service instance; load and expand replace it
	 * on success, and expand and save read it.
	 */
	static private Playlist currentPlaylist   = null; 
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader         loader = null; // To manage the playlist loader
	private volatile Playlist.PlaylistBuilder        expander = null; // To manage the playlist expander
	
	// Prefix of the actions, broadcasts and the preferences name
	private static final String PREFIX 				= "com.teldalio.musicradio.Radio261582.PlaylistManager.";

	public static String getActionPrefix() { return PREFIX; } // Gives access to activities etc

	// Intents to start the loader/expander IntentService
	private static final String ACTION_LOAD  		= PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND    	= PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE  		= PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL  		= PREFIX + "action.CANCEL";
	
	// data extras of the intents; their prefix does not contain the app id
	private static final String EXTRA_PREFIX 		= "com.teldalio.musicradio.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME  	= EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS  	    = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS	= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID	= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID	= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID  	= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Intents sent by the IntentService to pass info back to the activity(s)
	static final String BROADCAST_PLAYLIST_LOADED		 = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED	 = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED		 = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED	 	 = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR	                 = PREFIX + "broadcast.ERROR";
	
		
	/**
	 * Removing the trailing dot gives a preferences file name ending in "PlaylistManager".
	 */
	private static final String SHARED_PREFS_NAME    = PREFIX.substring(0, PREFIX.length() - 1); // trim trailing dot
	private static final String PREF_STATUS  	     = "STATUS";
	
	private LocalBroadcastManager broadcastManager = null; 
	
	public Radio261582_PlaylistManager() {
		super("Radio261582_PlaylistManager");
	}
	
	/**
	 * Mirrors the last value written to shared preferences; broadcasts report this field, so
	 * setStatus must run before each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset to false, so after one cancel every later load or expand handled by this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled = false; // flag set from onStartCommand when a cancel is requested
	/**
	 * Creates an intent to load a playlist file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio261582_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		
		// a max age of zero means the age of the file is not checked
		long   maxAge  = 0;
		
		// Stored explicitly so the one-day default in onHandleIntent never applies to intents made
		// here.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		
		return result;
	}
	
	/**
	 * Loads the playlist from the named file, unless it is older than maxAge
	 * (a maxAge of zero or less disables the age check)
	 */
	private Playlist loadPlaylist(String location, long maxAge) {
		Playlist result = null;
	    
		loader = new Playlist.PlaylistLoader();
		
		try {
			if (loader != null) {
				// The time is taken before reading, so a slow read does not count against the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, location);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check the age of the file to see if it has expired
					long age = now - loader.timestamp;
					// A negative age means the file timestamp is in the future and is treated as
					// expired. Example: maxAge 86400000 and age 90000000 gives STALE.
					if ((maxAge <= 0) || (age >= 0) && (age <= maxAge)) {
						result = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told only about fresh playlists; stale or failed loads
						// return null without notifying it.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because it is a subclass; reversing the order would not
			// compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}
	
	/**
	 * Reads the last status saved in the shared preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if ((sp != null) && sp.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus ps = getStatus(wrapper);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus ps = getStatus(wrapper);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String name, PlaylistStatus status) {	
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so another component calling getStatus right after
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		
		// Attempt to cancel the loader and expander
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	      final String action = intent.getAction();
	      Intent broadcast;
	      if (ACTION_LOAD.equals(action)) {
	    	  setStatus(PlaylistStatus.LOADING);
	    	  Playlist playlist = null;

	    	  // Extract the playlist filename
	    	  String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	  // The one-day default applies only when the intent has no max age extra.
	    	  long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // defaults to one day
	    	  
	    	  if ((filename != null) && !"".equals(filename)) {
	    		  // Attempt to load the named file ...
	    		  playlist = loadPlaylist(filename, maxAge);
	    	  } else {
	    		  setStatus(PlaylistStatus.ERROR_LOADING);
	    		  broadcastError(filename, null);
	    		  return;
	    	  }

	    	  // Report a cancelled load as an error
	    	  if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
	    		  setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		  broadcastError(filename, null);
	    		  return;
	    	  }
	    	  
	    	  // Broadcast what happened with the loading of the playlist file
	    	  if (playlist != null) {
	    		  if (playlist != null) {
	    			  // On success, broadcast the loaded playlist id and filename
	    			  broadcast = new Intent();
	    			  broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	    			  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			  // The cached playlist is replaced only on success; a failed load keeps the
	    			  // previous one.
	    			  currentPlaylist = playlist;
	    			  broadcast.putExtra(EXTRA_FILENAME, filename);
	    			  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    			  broadcastManager.sendBroadcast(broadcast);
	    		  }
	    	  } else {
	    		  // Otherwise, broadcast information about the failure to load the playlist
	    		  broadcast = new Intent();
	    		  broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    		  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		  // status carries the reason for the failure, such as STALE, NOT_FOUND or
	    		  // ERROR_LOADING, set inside loadPlaylist.
	    		  broadcast.putExtra(EXTRA_STATUS, status.name());
	    		  broadcast.putExtra(EXTRA_FILENAME, filename);
				  broadcastManager.sendBroadcast(broadcast);
	    	  }
	      } 
	      else if (ACTION_EXPAND.equals(action)) {
	    	  setStatus(PlaylistStatus.EXPANDING);
	    	  Playlist playlist = null;
	    	  
	    	  // Extract the parameters of the playlist expander
	    	  Playlist loadedPlaylist = currentPlaylist;
	    	  
	    	  if (loadedPlaylist != null) {
		    	  String playlist_id     = loadedPlaylist.id;
		    	  // Zero is passed on to getStringArray when the extra is missing, which makes
		    	  // that call throw.
		    	  int filesId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	  int titlesId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	  int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	  int trackTypesId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	  String filename    = intent.getStringExtra(EXTRA_FILENAME);
		    	  // A null filename still allows save here; savePlaylist then rejects it and
		    	  // reports ERROR_SAVING.
		    	  boolean save       = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    	  
		    	  if (cancelled) {
			    	  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					  broadcastError(null, loadedPlaylist.id); // pass the id of the loaded playlist
					  return;
		    	  } 
		    	  else if (loadedPlaylist != null) {
		    		  // Load the string arrays from the resources
		    		  Resources resources = getResources();
		    		  if (resources != null) {
		    			  // First create a builder from the loaded playlist's header fields
		    			  expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
		    			  if (expander != null) {
		    				  String files[]        = resources.getStringArray(filesId);
		    				  String titles[]       = resources.getStringArray(titlesId);
		    				  String descriptions[] = resources.getStringArray(descriptionsId);
		    				  String types[]        = resources.getStringArray(trackTypesId);
		    				  
		    				  expander.description   = loadedPlaylist.description;
		    				  expander.author        = loadedPlaylist.author;
		    				  expander.genre         = loadedPlaylist.genre;
		    				  expander.version       = loadedPlaylist.version;
		    				  playlist = expander.addTracks(files, titles, descriptions, types).build();
		    			  }
		    		  }
		    	  }
		    	  
		    	  // If the user cancelled the expansion, report it as an error
		    	  if ((expander != null) && (expander.isCancelled())) {
		    		  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		  broadcastError(null, playlist_id); // pass the id of the loaded playlist
		    		  return;
		    	  }
		    	  
		    	  // Broadcast what happened with the expansion of the playlist
		    	  if (playlist != null) {
		    		  setStatus(PlaylistStatus.EXPANDED);
		    		  // AudioService receives the expanded playlist, which also becomes
		    		  // currentPlaylist.
		    		  AudioService.onPlaylistExpanded(playlist);
		    		  
		    		  if (playlist != null)  {
		    			  // On success, broadcast the id of the expanded playlist
		    			  broadcast = new Intent();
		    			  broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    			  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    			  currentPlaylist = playlist;
		    			  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    			  broadcastManager.sendBroadcast(broadcast);
		    		  }
		    		  
		    		  // Saving happens after the expanded broadcast, so listeners see EXPANDED
		    		  // before SAVED or an error.
		    		  if (save) {
		    			  // Save the expanded playlist before returning
		    			  savePlaylist(playlist, filename);
		    		  }
		    	  } else {
		    		  // Otherwise, broadcast information about the failure to expand the playlist
		    		  setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		  broadcastError(null, playlist_id);
		    	  }
		    	  return;
	    	  }
	    	  
	    	  // There is no loaded playlist to expand
	    	  setStatus(PlaylistStatus.ERROR_EXPANDING);
	    	  broadcastError(null, null);
	      } 
	      else if (ACTION_SAVE.equals(action)) {
	    	  setStatus(PlaylistStatus.SAVING);
	    	  
	    	  // Get the parameters of the playlist to save
	    	  String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	  savePlaylist(currentPlaylist, filename);
	      } 
	      else if (ACTION_CANCEL.equals(action)) {
	    	  // Handled in onStartCommand
	      }
	    }
	}
	
	@Override
	 public int onStartCommand (Intent intent, int flags, int startId) {
	     // Handle the cancel request
		 if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
	    	 // Runs on the main thread before the intent is queued, so it reaches work already
	    	 // running in onHandleIntent.
	    	 cancelled = true;
	    	 
	    	 if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	 if (expander != null) expander.cancel();
	    	 // The cancel intent is still passed to super, so it is queued and reaches the empty
	    	 // branch in onHandleIntent.
	    	 stopSelf();
		 }
	     return super.onStartCommand(intent, flags, startId);
	 }
	
	private void savePlaylist(final Playlist playlist, String filename)  {
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Replaces the shared loader field, which is why onDestroy skips cancelling while the
	    	// status is SAVING.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null)
	    		return;
	    	try {
	    		loader.save(this, filename);
	    		
	    		// Notify the listeners that the playlist was saved
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastPlaylistSaved(filename);
	    		return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
    	}
    	// Reached when the playlist or filename is missing or empty, and also when the write
    	// fails.
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status name, so the caller must set the status
		// first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Replaces the cached static playlist instance
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gives access to the cached static playlist instance (temporary storage solution)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
}
