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
 * Manages loading, expanding and saving playlists using a worker thread.
 * 
 * Intents should be used as follows:
 *  ACTION_LOAD: used to start a request to load a playlist. The playlist is loaded,
 *    then, if successful, it becomes the current playlist and a local broadcast is
 *    sent containing the file name and the playlist id.
 *  ACTION_EXPAND: used to de-reference resources in the current playlist,
 *    to make the playlist usable. The expanded playlist can optionally be saved.
 *  ACTION_SAVE: used to save the current playlist back to a file.
 *  ACTION_CANCEL: used to cancel a load or expansion in progress.
 */
public class Radio261568_PlaylistManager extends IntentService {
	
	// Intent action to load a playlist from a text file.
	private static final String ACTION_LOAD =
			"com.teldalio.musicradio.Radio261568.PlaylistManager.action.LOAD";
	// Intent action to save a playlist to a text file
	private static final String ACTION_SAVE =
			"com.teldalio.musicradio.Radio261568.PlaylistManager.action.SAVE";
	// Intent action to expand a playlist.
	private static final String ACTION_EXPAND =
			"com.teldalio.musicradio.Radio261568.PlaylistManager.action.EXPAND";
	// Intent action to cancel loading or expanding a playlist.
	private static final String ACTION_CANCEL =
			"com.teldalio.musicradio.Radio261568.PlaylistManager.action.CANCEL";

	// Name of the intent extra that specifies the file containing the AudioItems
	// that will be used to create a playlist.
	static final String EXTRA_FILENAME =
			"com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
	// Name of the intent extra that specifies the id of the playlist.
	static final String EXTRA_PLAYLIST_ID =
			"com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
	// Intent extra corresponding to a String Array resource-id
	// containing a list of urls that will be used in constructing
	// a playlist.
	static final String EXTRA_FILES_RES_ID =
			"com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
	// Intent extra corresponding to a String Array resource-id
	// containing a list of titles corresponding to the entries
	// in the intent extra 'EXTRA_FILES_RES_ID'.
	static final String EXTRA_TITLES_RES_ID =
			"com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
	// Intent extra corresponding to a String Array resource-id
	// containing a list of title descriptions corresponding to the
	// entries in the intent extra 'EXTRA_FILES_RES_ID'.
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Intent extra corresponding to a String Array resource-id
	// containing a list of track-types corresponding to the
	// entries in the intent extra 'EXTRA_FILES_RES_ID'.
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Intent extra indicating if the playlist should be saved after
	// expanding.
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// extra containing the status of the current request.
	static final String EXTRA_STATUS =
			"com.teldalio.musicradio.PlaylistManager.extra.STATUS";
	// Extra specifying the maximum age an existing playlist can be for it to
	// be still considered fresh.
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Action string for the broadcast sent when an ACTION_LOAD is successfully processed.
    static final String BROADCAST_PLAYLIST_LOADED =
    		"com.teldalio.musicradio.Radio261568.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Action string for the broadcast sent when an ACTION_LOAD is not successfully processed.
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		"com.teldalio.musicradio.Radio261568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Action string for the broadcast sent when a playlist has been expanded.
    static final String BROADCAST_PLAYLIST_EXPANDED =
    		"com.teldalio.musicradio.Radio261568.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Action string for the broadcast sent when a playlist has been saved.
    static final String BROADCAST_PLAYLIST_SAVED =
    		"com.teldalio.musicradio.Radio261568.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    // Action string for the broadcast sent when a request fails or is cancelled.
    static final String BROADCAST_ERROR =
    		"com.teldalio.musicradio.Radio261568.PlaylistManager.broadcast.ERROR";

    // Name of the preference file holding the manager status.
    private static final String PREFERENCES_NAME =
    		"com.teldalio.musicradio.Radio261568.PlaylistManager";

    // Preference key under which the manager status is stored.
    private static final String STATUS_KEY = "STATUS";
    
    // Playlist that has been created following successful load.
    private static Playlist currentPlaylist = null;
    
    // Used to send broadcasts related to playlist processing to
    // this application only.
    private LocalBroadcastManager broadcastManager;
    
    // Used to load or save the playlist.
    private volatile Playlist.PlaylistLoader loader;
    // Used to expand the playlist.
    private volatile Playlist.PlaylistBuilder expander;
    
	// Indicates what the manager is currently doing or last attempted.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Set if a request to cancel the current load or expansion request has been received.
    private volatile boolean cancelled = false;
	
	/**
	 * Creates an Intent object to load a playlist from a text file.
	 * @param context
	 * @param filename name of the file containing the URLs to be included in the playlist.
	 * @return new Intent object to load a list from a text file.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio261568_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero disables the freshness check in loadPlaylist, so a load started
		// through this helper accepts a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads a playlist from the specified file.
	 * @param filename playlist to be loaded.
	 * @param maxAgeMillisecs max age the saved playlist can be to be still fresh.
	 * @return the loaded playlist, or null if it was not loaded or is stale.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillisecs) {
		Playlist playlist = null;

		// Create the loader before reading from the file.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Load the playlist from the named file.
				long millis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// Age is measured from just before the load began, so a file saved during
						// the load gives a negative age and is treated as stale unless the age
						// limit is zero or less.
						long age = millis - loader.timestamp;
						// Return the loaded playlist if the one saved is
						// within the maximum age allowed.
						if (maxAgeMillisecs <= 0L ||
								(age >= 0L && age <= maxAgeMillisecs)) {
							// Only a fresh, uncancelled and successful load produces a playlist;
							// every other path returns null, a cancelled load leaves the status at
							// LOADING and a failed one sets ERROR_LOADING.
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException must be caught before IOException, since it is a subclass
				// and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Read the status of the playlist manager service.
	 * @param context
	 * @return status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences sharedPreferences =
	    		context.getSharedPreferences(PREFERENCES_NAME,
	    				MODE_PRIVATE);
  		
		if (sharedPreferences != null &&
			sharedPreferences.contains(STATUS_KEY)) {
			String statusIntRep =
					sharedPreferences.getString(STATUS_KEY,
							PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant, so renaming a constant affects statuses already saved on
			// the device.
			status = PlaylistStatus.valueOf(statusIntRep);
		}
		
		return status;
	}
	
	/**
	 * Return the common prefix string.
	 * @return prefix for actions of the Playlist Manager.
	 */
	static public String getActionPrefix() {
		return "com.teldalio.musicradio.Radio261568.PlaylistManager.";
	}

	/**
	 * Set the current playlist to a new value.
	 * @param playlist if load or expansion is successful, the new playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The playlist is held in a static field, so it outlives individual service instances and
		// is shared by every request this process handles.
		currentPlaylist = playlist;
	}

	/**
	 * Save the playlist.
	 * @param playlist playlist to be saved.
	 * @param filename name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty file name, or no playlist, is reported as ERROR_SAVING without touching
		// any file.
		if (playlist == null ||
			filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Re-instantiate the loader so it contains the correct
			// data to be saved.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sets the status of the playlist manager.
	 * @param newStatus new status of the playlist manager.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The status is kept both in memory and in preferences, so static callers such as
		// readStatus can see it from outside the service instance.
		putStatus(STATUS_KEY, newStatus);
	}

	/**
	 * Notify receivers that the playlist has been saved.
	 * @param filename name of the saved file.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Store value key-value pair that identifies the playlist
	 * manager status.
	 * @param key defined above e.g. 'STATUS_KEY'.
	 * @param value value to be associated with key.
	 */
    private void putStatus(String key, PlaylistStatus value) {
		// Get a reference to stored preferences
	    SharedPreferences sharedPreferences =
	    		getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	    
	    // Put values into preference if it is accessible.
  		if (sharedPreferences != null) {
  	    	// Create a new sharedPreferences editor.
  	    	SharedPreferences.Editor editor = sharedPreferences.edit();
  	    	if (editor != null) {
  	    		editor.putString(key, value.name());
  	    		// Write changes to disk.
  	    		editor.commit();
  	    	}
  		}
	}

	/**
	 * Send broadcast specifying the filename or playlist id that
	 * resulted in the error broadcast.
	 * @param filename name of the file being processed if applicable.
	 * @param playlistId id of the playlist being processed if applicable.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status in the broadcast is whatever setStatus last stored, so callers must set the
		// status before broadcasting an error.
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
	
	/**
	 * Check if an attempt to expand a playlist is currently in progress.
	 * @param context
	 * @return true if a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Get the current playlist manager status and
		// check if it is currently expanding.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if an attempt to load or expand a playlist is currently
	 * in progress.
	 * @param context
	 * @return true if a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Get the current playlist manager status and
		// check if it is currently loading or expanding.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if an attempt to save or expand a list is currently in progress.
	 * @param context
	 * @return true if a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// Get the current playlist manager status and
		// check if it is currently saving or expanding.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
    
	public Radio261568_PlaylistManager() {
		super("Radio261568_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Create a broadcastManager to send local broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so that a partly written file is not left behind;
		// only loading and expansion are cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			// Stop the loader if it is loading or about to load.
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
	   	}
		// Stop the expander if it is expanding or about to expand.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename, playlistId, action;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Request to load a playlist.
				setStatus(PlaylistStatus.LOADING);

				// Get the name of the file specifying the playlist.
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the limit defaults to 24 hours, i.e. 24 * 60 * 60 * 1000 =
				// 86,400,000 ms; intents from createLoadIntent always pass 0 instead.
				long MaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 60L * 60L * 1000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the named playlist.
					Playlist playlist = loadPlaylist(filename, MaxAgeMillisecs);
					
		    		// Check if user requested cancel while loading.
		    		if (cancelled || (loader != null && loader.isCancelled()) ||
		    			(expander != null && expander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
		    		} else {
						if (playlist == null) {
							// Notify receivers that the playlist could not be loaded.
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_STATUS, status.name());
							intent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intent);
						} else {
							// Notify receivers of the newly loaded playlist.
							if (playlist != null) {
								intent = new Intent();
								intent.setAction(BROADCAST_PLAYLIST_LOADED);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								// The new playlist becomes current before the broadcast is sent,
								// so receivers that call getCurrentPlaylist see it.
								currentPlaylist = playlist;
								intent.putExtra(EXTRA_FILENAME, filename);
								intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent);
							}
						}
		    		}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Request to expand the resources of the current playlist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				
				Playlist defaultPlaylist = currentPlaylist;
				if (defaultPlaylist != null) {
					playlistId = defaultPlaylist.id;
					// A missing resource id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so every EXPAND intent must supply all four
					// ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, so saving can still be requested with no
					// file name; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
					
		    		// This check happens once, before expansion; a cancel that arrives later is
		    		// detected through expander.isCancelled below.
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, defaultPlaylist.id);
		    		} else {
						// Get reference to resources to expand.
						Resources res = getResources();
						if (res != null) {
							// Indicate playlist is about to be expanded.
							expander = new Playlist.PlaylistBuilder(
									defaultPlaylist.id, defaultPlaylist.name);
							if (expander != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								// Merge the default playlist with the playlist
								// specified in the resources.
								expander.baseUrl = defaultPlaylist.baseUrl;
								expander.defaultDescription = defaultPlaylist.defaultDescription;
								expander.defaultTitle = defaultPlaylist.defaultTitle;
								expander.defaultTrackType = defaultPlaylist.defaultTrackType;
								playlist = expander.addTracks(files,
										titles, descriptions, trackTypes).build();
							}
						}
		    		}
					
					if (expander != null && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, defaultPlaylist.id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Set the default playlist for the service when music is played.
                            AudioService.onPlaylistExpanded(playlist);
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						
						if (playlist != null) {
							// Notify receivers that the playlist has been expanded.
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the current playlist is replaced before receivers
							// are notified.
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent);
						}

						// Save the expanded playlist if requested.
						if (saveAfterExpanding && playlist != null) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Request to save the current playlist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand.
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		// Cancel is handled here rather than in onHandleIntent because IntentService runs
    		// intents one at a time on its worker thread and would queue the cancel behind the job
    		// it means to stop.
    		if (ACTION_CANCEL.equals(action)) {
    			// User has requested to cancel any subsequent
    			// load or expand request.
    			cancelled = true;
    			// If the request to cancel is made during loading
    			// ensure that this is stopped also.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// If a cancel request is made during expansion ensure
				// that this stops.
				if (expander != null) {
					expander.cancel();
				}
    			// Stop the service.
    			stopSelf();
    		}
    	}

    	// Passing the cancel intent to super also queues it for onHandleIntent, where it has no
    	// effect.
    	return super.onStartCommand(intent, flags, startId);
    }
}
