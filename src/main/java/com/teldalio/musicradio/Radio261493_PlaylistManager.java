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

// An IntentService runs on a background thread, so doesn't manage the UI
public class Radio261493_PlaylistManager extends IntentService {

	// Prefix for all actions
	private static final String PREFIX = "com.teldalio.musicradio.Radio261493.PlaylistManager.";

	// Name of the shared preferences holding the status
	private static final String PREFERENCES_NAME = "com.teldalio.musicradio.Radio261493.PlaylistManager";

	// Shared preferences key of the status
	private static final String KEY_STATUS = "STATUS";
    
    // Actions

    // Load a playlist asynchronously
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    // Expand a playlist asynchronously
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	// Save the current playlist under the given file name
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	// Cancel loading/expanding of a playlist
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Broadcast actions
    
	// Playlist loaded
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	// Playlist not loaded
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// Playlist expanded
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Playlist saved
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	// An error occurred
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// Intent extras
	
	// File path of the playlist to load
	static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";

	// Max age in milliseconds of a playlist file to be still considered fresh
	static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// A playlist status
	public static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";
	
	// A playlist ID
	public static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
	
	// Resource ID for the array of file paths
	public static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
	
	// Resource ID for the array of sound titles
	public static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
	
	// Resource ID for the array of sound descriptions
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// Resource ID for the array of sound track types
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Whether to save the playlist after expanding it
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Current playlist
	private static Playlist currentPlaylist;

	// Current playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Sends the local broadcasts
	private LocalBroadcastManager broadcastManager;

	// Used to cancel running the service
	private volatile boolean cancelled;

	// Storage
    private volatile Playlist.PlaylistLoader storage;
	
    // Builder
    private volatile Playlist.PlaylistBuilder expander;

	// Creates the playlist manager service
	public Radio261493_PlaylistManager() {
		super("Radio261493_PlaylistManager");
	}
	
	// Returns the shared playlist manager prefix
	public static String getPrefix() {
		return PREFIX;
	}

	// Creates an intent that loads a playlist from the given playlist file
	// asynchronously (meaning: in the background, on another
	// thread)
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio261493_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	// Loads a playlist from the given file if it is not older than the given age
	// If the given age is zero, then the playlist is always loaded
	private Playlist loadPlaylist(String file, long maxAgeMilliSecs) {
		Playlist result = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Record the current time
				long loadingTime = System.currentTimeMillis();
				// Load the playlist
				storage.load(this, file);
				// Do not proceed if cancelled or failed
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Inspect the loading time
					long age = loadingTime - storage.timestamp;
					// A zero or negative maximum age accepts any file; a negative age (timestamp
					// in the future) counts as not fresh.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						// The playlist is fresh (no maximum age, or not older than the maximum age)
	                	result = storage.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
    					// Publish the loaded playlist
    					AudioService.onPlaylistLoaded(result);
					} else {
						// The playlist file is older than the maximum age
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Not found (no stored playlist)
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Read error
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	// Save the given playlist under the given file name
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null name or no current playlist is reported as ERROR_SAVING without
		// touching storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	// Send a local broadcast stating that a playlist was saved
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Send a local broadcast
		broadcastManager.sendBroadcast(intent);	
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name; the file name and playlist ID are added
	 * only when not null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		// Send a local broadcast
		broadcastManager.sendBroadcast(intent);	
	}

	
	// Reads a status stored in the shared preferences
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(KEY_STATUS)) {
				// valueOf throws if the stored text is not a PlaylistStatus name.
				result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));		
			}
		}
		return result;
	}

	// Returns whether a playlist is being expanded
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	// Returns whether a playlist is being loaded or being expanded
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// Returns whether a playlist is being saved or being expanded
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Returns the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Sets the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
	    super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only loads are cancelled when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isRunning() || storage.isPending())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();		
	}

	// Sets and stores the status
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}
	
	// Stores a value in the shared preferences
	private void saveStatus(String name, PlaylistStatus newStatus) {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, newStatus.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast is sent.
				editor.commit();
			}
		}
	}
	 
    // Command logic
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age defaults to one day (24 * 60 * 60 * 1000 =
				// 86400000 ms); createLoadIntent always passes 0, so it loads regardless of age.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (file != null && !"".equals(file)) {
					// Load the playlist
					Playlist currentPlaylist = loadPlaylist(file, maxAgeMilliSecs);
					// Do not proceed if cancelled
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
						return;
					}
					// The loading file was proper and not cancelled
					if (currentPlaylist != null) {
						if (currentPlaylist != null) {
							// Send a local broadcast stating that a playlist was loaded
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared current playlist is replaced only on a successful,
							// uncancelled load, before the broadcast, so receivers reading it see
							// the new one.
							Radio261493_PlaylistManager.setCurrentPlaylist(currentPlaylist);
							localIntent.putExtra(EXTRA_FILENAME, file);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							// Send a local broadcast
							broadcastManager.sendBroadcast(localIntent);	
						}
					} else {
						// Send a local broadcast stating that a playlist was not loaded
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carried here tells receivers why nothing loaded: STALE,
						// NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, file);
						// Send a local broadcast
						broadcastManager.sendBroadcast(localIntent);	
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the playlist
				Playlist currentPlaylist = Radio261493_PlaylistManager.getCurrentPlaylist();
				String playlistId = currentPlaylist != null ? currentPlaylist.id : null;
				if (currentPlaylist != null) {
					// Expand
					Playlist result = null;
					boolean save = false;
					// Obtain the resource IDs
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check, so saving can still be requested;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
        					// Expand the playlist
		    				expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
	    					if (expander != null) {
		        				String[] files = resources.getStringArray(filesResourceId);   
		        				String[] titles = resources.getStringArray(titlesResourceId);
		        				String[] descriptions = resources.getStringArray(descriptionsResourceId);
		        				String[] trackTypes = resources.getStringArray(trackTypesResourceId);
		        				// Populate from the current playlist
		        				expander.currentTrack = currentPlaylist.currentTrack;
		        				expander.shuffle = currentPlaylist.shuffle;
		        				expander.repeat = currentPlaylist.repeat;
		        				expander.currentPosition = currentPlaylist.currentPosition;
                				result = expander.addTracks(files, titles, descriptions, trackTypes).build();
	        				}
	    				}
					}
					// Checked before the result so a cancel during addTracks or build reports
					// CANCELLED_EXPANDING even if a playlist came back.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							// Send a local broadcast stating that a playlist was expanded
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current only after the audio service
							// has been told.
							Radio261493_PlaylistManager.setCurrentPlaylist(result);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							// Send a local broadcast
							broadcastManager.sendBroadcast(localIntent);	
						}
						if (save) {
							// Saving runs after the broadcast, so the status moves from EXPANDED
							// on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(result, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
					// The status is set to SAVING here and again inside savePlaylist, so readers
					// see SAVING even before the null checks.
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(Radio261493_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing (cancelling is handled in onStartCommand)
			}
		}
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the worker
		// while an earlier intent is still being handled.
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The cancel intent is still passed on below and later reaches onHandleIntent, where
			// it does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
