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
 * PlaylistManager service handles playlist loading, expanding and saving
 */
public class Radio261479_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and caller; set by a successful load or expand and read by later
	 * expand and save requests.
	 */
	private static Playlist currentPlaylist = null;
	
	// Action prefix and action names
	private static final String ACTION_PREFIX = "com.teldalio.musicradio.Radio261479.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras (intent parameters)
	public static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";

	// Preferences for saving state
	private static final String PREFS_NAME = "com.teldalio.musicradio.Radio261479.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	// Broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private LocalBroadcastManager localBroadcastManager;

	// Flag for canceling running work
	private volatile boolean cancelled = false;
	
	// Playlist loader/expander
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;

	/**
	 * Mirrored into shared preferences by setStatus so the static is* checks can read it without a
	 * service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Construct the service by calling the super constructor
	 * and providing a name used when debugging threading
	 */
	public Radio261479_PlaylistManager() {
		super("Radio261479_PlaylistManager");
	}

	/**
	 * Create a PlaylistManager intent for loading an existing playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio261479_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero disables the freshness check in loadPlaylist, so the one-day default
		// applied when the extra is absent never takes effect for intents built here.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}
	
    /** 
     * This method is invoked on the worker thread with a request to process.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A restarted service may be handed a null intent, which carries no work.
		if (intent == null) return;

    	String action = intent.getAction();

    	// Load an existing playlist
		if (ACTION_LOAD.equals(action)) {
			
    		// Set loading status
    		setStatus(PlaylistStatus.LOADING);
    		
			// Get filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Get maximum age for an existing playlist (one day by default)
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// Is the filename missing?
			if (filename == null || "".equals(filename)) {

				// Set status
				setStatus(PlaylistStatus.ERROR_LOADING);

				// Broadcast error loading
				broadcastError(filename, null);
				
				return;
			}

			// Try to load the playlist from local file if possible
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// If it's been cancelled, stop here
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// If no playlist could be loaded, broadcast it with the current status
			if (playlist == null) {

				// Send failed to load broadcast
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(i);
			
			}
			// Otherwise broadcast playlist loaded
			else {
				
				if (playlist != null) {

					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(i);

				}
				
			}

		}
		// Expand a playlist into tracks from resource arrays
		else if (ACTION_EXPAND.equals(action)) {

    		// Set expanding status
    		setStatus(PlaylistStatus.EXPANDING);

    		// Get current playlist
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept as a reference to the playlist before it is replaced by the expanded copy below.
			Playlist original = playlist;
			// Captured before expanding so error broadcasts can still name the playlist after
			// playlist is set to null.
			String playlistId = playlist.id;
			
    		// Get resource IDs for track data
    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
    		// Get filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Get save after expanding flag
			boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// Has it been cancelled?
			if (cancelled) {
				
				// Set status
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				// Broadcast cancelled expanding
				broadcastError(null, playlist.id);
				playlist = null;
				
			}
			else if (playlist != null) {

				Resources resources = getResources();
				if (resources != null) {

					// New expander
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (expander != null) {
						
	    				// Read track data arrays
	    				String[] files = resources.getStringArray(filesResId);
	    				String[] titles = resources.getStringArray(titlesResId);
	    				String[] descriptions = resources.getStringArray(descriptionsResId);
	    				String[] types = resources.getStringArray(typesResId);

	    				// Initialize general playlist properties
	    				expander.description = playlist.description;
	    				expander.coverImage = playlist.coverImage;
	    				expander.author = playlist.author;
	    				expander.genre = playlist.genre;
	    				
	    				// Expand audio files
	    				playlist = expander.addTracks(files, titles, descriptions, types).build();
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}						
			}

			// If it's been cancelled, stop here
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Did it expand?
			if (playlist != null) {

				// Set status
				setStatus(PlaylistStatus.EXPANDED);
				
				// Hand the expanded playlist to the audio service
				AudioService.onPlaylistExpanded(playlist);

				// Send broadcast
				if (playlist != null) {

					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(i);

				}

				// Save the expanded playlist, if requested
				if (saveAfterExpanding) {

					// Saving happens after the expanded broadcast, so receivers see EXPANDED
					// before SAVING and SAVED.
					savePlaylist(playlist, filename);

				}

			}
			else if (!cancelled) {
				
				// Set status
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				// Broadcast error expanding
				broadcastError(null, playlistId);

			}
		}
		// Save the current playlist
		else if (ACTION_SAVE.equals(action)) {

    		// Set saving status
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
		}
		// Handle cancel command
		else if (ACTION_CANCEL.equals(action)) {
			
			// Does nothing here - see onStartCommand()
			
		}
	}
	
	/**
	 * Cancel command is sent here to make sure it's processed
	 * before anything else is done.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// IntentService handles intents one at a time on a worker thread, so a queued cancel would
		// only run after the current work; checking here on the main thread flags the running
		// loader and expander at once.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			
			// Stop any running work
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Stop the service
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load a playlist with freshness checking
	 * 
	 * @param filename file to load the playlist from
	 * @param maxAgeMillis maximum age of the file, or 0 for no limit
	 * @return the loaded playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		// New loader
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		Playlist playlist = null;
		
		try {

			// Get current time
			long now = System.currentTimeMillis();
			
			// Load and freshness check the playlist
			loader.load(this, filename);
			// A cancelled load returns null with the status still LOADING; a failed one sets ERROR_LOADING.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: with a timestamp 90,000,000 ms old and the one-day limit of 86,400,000
				// ms, the playlist is stale; a negative age from a timestamp in the future is
				// treated as stale too.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
		    		setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Hand the playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
			}
			else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
    		e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Get status from preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
			String statusName = settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save a playlist
	 * 
	 * @param playlist playlist to save
	 * @param filename file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
        
    	// Set saving status
    	setStatus(PlaylistStatus.SAVING);
    	
    	// New loader used to write the playlist
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {

			loader.save(this, filename);
			
			// Set status
			setStatus(PlaylistStatus.SAVED);

			// Broadcast playlist saved
			broadcastPlaylistSaved(filename);
	
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the current status and save it to preferences
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Save a status under the given key in preferences
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a status read right after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Check if playlist is currently expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check if playlist is currently loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check if playlist is currently saving or expanding
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any intent is handled, since every broadcast uses this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Handle service destroy
	 */
	@Override
	public void onDestroy() {
		
		// Cancel loading
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// Cancel expanding
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		// Call superclass
		super.onDestroy();
		
	}
}
