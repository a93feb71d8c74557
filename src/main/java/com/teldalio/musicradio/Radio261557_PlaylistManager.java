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
 * Manages playlists used in the app.
 *
 * This service manages a shared Playlist object.
 */

public class Radio261557_PlaylistManager extends IntentService {
	
	// IntentService stuff
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * The prefix is shared by actions and broadcasts. Extras use a different namespace.
	 */
	private static final String ACTION_PREFIX = 
		"com.teldalio.musicradio.Radio261557.PlaylistManager.";
	
	// Actions
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// Extra keys
	
	private static final String EXTRA_FILENAME = 
		"com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// int resource IDs of the string arrays used for expanding.
	private static final String EXTRA_FILES_RES_ID =
		"com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// true if saving expanded playlist after expanding.
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// STATUS in text form, included in error and not-loaded broadcasts.
	private static final String EXTRA_STATUS =
		"com.teldalio.musicradio.PlaylistManager.extra.STATUS";
	// ID of the affected playlist, where known.
	private static final String EXTRA_PLAYLIST_ID = 
		"com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
	
	// Broadcast actions
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	// Details of the status are in the broadcast Extras, not the Action.
	
	// Shared preferences stuff
	
	private static final String PREFS_NAME = 
		"com.teldalio.musicradio.Radio261557.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	// The shared playlist.
	private static Playlist sharedPlaylist;
	
	// Playlist builder and loader objects are created by demand.
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The local broadcast manager.
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio261557_PlaylistManager() {
		super("Radio261557_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(ACTION_LOAD, null, context,
	    		Radio261557_PlaylistManager.class);
	    // Maximum playlist age of zero disables playlist age checking.
	    intent.putExtra(Radio261557_PlaylistManager.EXTRA_FILENAME, filename);
	    // An explicit zero is stored so that the one-day default in onHandleIntent does not apply.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
    }

	/**
	 * @param filename Name of the playlist file
	 * @param maxAgeMilliSecs Maximum age of the saved playlist; zero or less disables the check
	 * @return Loaded playlist object or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the computed age does not include the read
				// duration.
				long millisecondsSince = System.currentTimeMillis();
				loader.load(this, filename);
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					// Age of the saved playlist.
					millisecondsSince -= loader.timestamp;
	    			// A non-positive maximum age skips the check. A negative age, meaning the save
	    			// time lies in the future, counts as stale like an over-age file. For example,
	    			// with a limit of 86400000 ms, a file saved 90000000 ms ago is stale and no
	    			// playlist is returned.
	    			if (maxAgeMilliSecs > 0L 
	    					&&(millisecondsSince < 0L 
	    							|| millisecondsSince > maxAgeMilliSecs)) {
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
	    				newPlaylist = loader.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				AudioService.onPlaylistLoaded(newPlaylist);
	    			}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Gets a PlaylistStatus from shared preferences. If the status can't be got,
	 * returns PlaylistStatus.UNKNOWN.
	 * 
	 * @param clientContext
	 * @return The status.
	 */
	static PlaylistStatus readStatus(ContextWrapper clientContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			clientContext.getSharedPreferences(PREFS_NAME,
					MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREFS_STATUS)) {
				// Retrieve the current status from shared preferences, using
				// the status enum label as default.
				String statusString = settings.getString(PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not an enum
				// constant name, for example after a constant is renamed.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	/**
	 * @return The shared playlist object.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

    /**
     * @param playlist The playlist to share.
     */
    static void setSharedPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist;
    }

	/**
	 * Saves the playlist.
	 * 
	 * @param playlist
	 * @param filename Pathname of the file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			// Status is set to SAVING again even when ACTION_SAVE already set it, because
			// expand-then-save also arrives here.
			setStatus(PlaylistStatus.SAVING);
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
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * @param status
	 *            The status is saved in shared preferences and in an instance
	 *            variable.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}
	
	/**
	 * Broadcasts that the playlist was saved ok.
	 * 
	 * @param filename Name of the saved file.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Saves a status in shared preferences.
	 * 
	 * @param key
	 * @param status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(key, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// status as soon as setStatus returns.
				settingsEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts that an error has occurred. The status must have been set to
	 * the appropriate error status before this method is called.
	 * 
	 * @param fileName
	 *            Name of the affected playlist file.
	 * @param playlistId
	 *            ID of the affected playlist
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the error status first, because this broadcasts the instance field's current
		// value.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Checks the service status. If the service is not running then the status
	 * is not relevant.
	 * 
	 * @param clientContext
	 *            An object that is an instance of, or inherits from,
	 *            ContextWrapper, usually this.
	 * @return true if expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper clientContext) {
		return readStatus(clientContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the service status. If the service is not running then the status
	 * is not relevant.
	 * 
	 * @param clientContext
	 *            An object that is an instance of, or inherits from,
	 *            ContextWrapper, usually this.
	 * @return true if loading or expanding, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper clientContext) {
		PlaylistStatus status = readStatus(clientContext);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the service status. If the service is not running then the status
	 * is not relevant.
	 * 
	 * @param clientContext
	 *            An object that is an instance of, or inherits from,
	 *            ContextWrapper, usually this.
	 * @return true if saving or expanding, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper clientContext) {
		PlaylistStatus status = readStatus(clientContext);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialise the local broadcast manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If the playlist loader or expander are running, cancel them.
       	if (status != PlaylistStatus.SAVING 
       			&& loader != null
       			&& (loader.isPending() || loader.isRunning())) {
       		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
       	}
       	if (expander != null && (expander.isPending() || expander.isRunning())) {
       		expander.cancel();
       	}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    final long maxAgeMilliSecs = intent.getLongExtra(
			    		EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			    if (filename != null && ! "".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMilliSecs);
					// Check whether the tasks have been cancelled.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// A cancel always overrides the load result, even if a playlist was read,
						// and the shared playlist is left unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// Playlist loaded. Broadcast it.
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Make the loaded playlist the shared one.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast playlist not loaded message.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name()
								);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
			    }
			    // Reached only when the filename is null or empty.
			    setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Playlist to be expanded.
				Playlist playlistToBeExpanded = sharedPlaylist;
				if (playlistToBeExpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = playlistToBeExpanded.id;
				// The resource IDs of the relevant string arrays.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Filename (if saving new playlist)
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For signalling a save after the playlist is expanded
				boolean saveAfterExpanding = ! "".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToBeExpanded.id);
				} else if (playlistToBeExpanded == null) {
					expandedPlaylist = null;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(playlistToBeExpanded.id,
								playlistToBeExpanded.name);
						if (expander != null) {
							// A missing extra yields resource ID 0, and getStringArray throws
							// Resources.NotFoundException for it, which is not caught here.
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(
									descriptionsId);
							String[] trackTypes = resources.getStringArray(
									trackTypesId);
							// Add metadata to the new playlist
							expander.creator = playlistToBeExpanded.creator;
							expander
							.info = playlistToBeExpanded.info;
							expander
							.annotation = playlistToBeExpanded.annotation;
							expander
							.image = playlistToBeExpanded.image;
							expandedPlaylist = expander.
									addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// This check comes after build, so a cancel during addTracks discards the result
				// instead of sharing it.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notify the media player service
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Make the expanded playlist the shared one
						sharedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// A failed save here leaves the status at ERROR_SAVING even though
						// expansion succeeded.
						savePlaylist(expandedPlaylist, filename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
			    savePlaylist(sharedPlaylist,
			    		intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, on the main thread, because onHandleIntent runs queued intents
		// one at a time. A cancel routed through it would only run after the current load or
		// expand had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
       		if (loader != null) {
       			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
       		}
       		if (expander != null) {
       			expander.cancel();
       		}
       		stopSelf();
		}
		// The cancel intent is still passed on and queued. onHandleIntent deliberately does
		// nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
			
}
