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
 * Manages playlists.
 * 
 * An IntentService with the following responsibilities:
 * 
 * 1. Commands: Listen to action on intents to load, save and expand playlists.
 * Save or restore the status of the current operation to/from SharedPreferences. 
 * 
 * 2. Broadcasts: Send local Broadcasts to notify any listening BroadcastReceivers
 * (such as Activities) of loaded or expanded or saved playlists, or of errors.
 * 
 * 3. Current playlist: Allow the currently loaded or expanded playlist to be queried.
 * 
 * 4. Cancellation: Allow any of the load or expand operations to be cancelled, 
 * and notify listeners if they were.
 */
public class Radio261581_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; an IntentService stops itself once its queue
	 * is empty, and later commands still see this playlist.
	 */
	private static Playlist currentPlaylist; // The loaded or expanded playlist
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; both read and cancel these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a cancel command it is never cleared in this instance, so every later command
	 * queued to the same instance also reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
		
	private LocalBroadcastManager broadcastManager;
	
	public Radio261581_PlaylistManager() {
		super("Radio261581_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio261581_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist from disk.
	 * @param maxAgeMillisecs if positive, any existing playlist older than this is considered stale and not loaded. 
	 * @return the playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stays null on every failure path; callers tell not-found, stale, error and cancelled
		// apart by the status field, not by the return value.
		Playlist result = null;
		// Stored in the field before load() runs so that a cancel arriving on the main thread can
		// reach this loader.
		loader = new Playlist.PlaylistLoader();		
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the computed
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				
				loader.load(this, filename);
					
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
					
				// A negative age means the file claims a save time in the future; with a positive
				// limit it is then treated as stale.
				long ageMillisecs = currentTimeMillis - loader.timestamp;
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService gets the playlist here, before the caller checks cancellation, so a
				// load cancelled after this point has already handed it over.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the status persisted by setStatus, so other components can query it without binding to
	 * the service; returns UNKNOWN when nothing is stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = caller.getSharedPreferences("com.teldalio.musicradio.Radio261581.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));		
		
		return status;
	}
	
	public static String  getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Set the currently-loaded or expanded Playlist
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio261581_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * @param playlist the playlist to save
	 * @param filename the name of the file to save it in
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// An empty or missing filename is refused before any file work, and the error broadcast
		// then has no filename extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {		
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
		}
	}
	
	/**
	 * The field and SharedPreferences are kept in step: the field feeds the broadcasts, and the
	 * stored copy feeds readStatus in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void saveStatus(String field, PlaylistStatus value) {
			SharedPreferences prefs = getSharedPreferences("com.teldalio.musicradio.Radio261581.PlaylistManager",
					Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
				 prefsEditor.putString(field, value.name());
				 // commit() writes synchronously, so the status is on disk before any broadcast
				 // that follows, and readStatus agrees with it.
				 prefsEditor.commit();
				}
			}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus stored last, so callers must set the status before
		// broadcasting the error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper caller) {
		return (readStatus(caller) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
    	
    	// Cancel any loading still in progress, unless a playlist is being saved
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	// Cancel any expanding still in progress
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is persisted first so that isLoadingOrExpanding reports true while the
				// file is read.
				setStatus(PlaylistStatus.LOADING);
					
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {					
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
					// Cancellation is checked before the null result, so a cancelled load is
					// reported as an error rather than as not loaded.
					if (cancelled || ((loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
								
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
					}
					else {
						Intent intent2 = new Intent();
						intent2.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING, so listeners can tell why the load failed.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
					}
				}				
			}				
			else if (ACTION_EXPAND.equals(action))  {
				
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = currentPlaylist;
					if (playlist != null) {
						String currentPlaylistId = playlist.id;
						
						Playlist newPlaylist = null;
						
						// A missing extra gives 0; getStringArray then fails for that id, so all
						// four ids must be supplied.
						int templateRId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesRId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsRId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesRId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);		
						String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
						boolean saveAferExpanding = false;
						// A null filename still passes this test; saving it then fails inside
						// savePlaylist with ERROR_SAVING.
						if (!"".equals(saveAsFilename))
							saveAferExpanding = 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
						}
						else if (playlist != null) {
							Resources r = getResources();
							if (r != null) {
								// The builder is stored in the field before building, so a cancel
								// command can stop the expansion while it runs.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (expander != null) {
									String[] fileNames = r.getStringArray(templateRId);
									String[] displayNames = r.getStringArray(titlesRId);
									String[] descriptions = r.getStringArray(descriptionsRId);
									String[] trackTypes = r.getStringArray(trackTypesRId);
									
									expander.baseUrl = playlist.baseUrl;
									expander.fileTemplate = playlist.fileTemplate;
									expander.titleTemplate = playlist.titleTemplate;
									expander.descriptionTemplate = playlist.descriptionTemplate;
									newPlaylist = expander.addTracks(fileNames, displayNames, descriptions, 
											trackTypes)
											.build();
								}
							}
						}
						
						if (this.expander != null && this.expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
						else {
							if (newPlaylist != null) {
								setStatus(PlaylistStatus.EXPANDED);
							    
							    // AudioService is handed the expanded playlist,
							    // and currentPlaylist is replaced only after this call.
							    AudioService.onPlaylistExpanded(newPlaylist);
								
								if (newPlaylist != null) {
									Intent intent2 = new Intent();
									intent2.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
									intent2.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = newPlaylist;
									intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
									broadcastManager.sendBroadcast(intent2);
								}
								
								// Saving runs after the expanded broadcast, so listeners hear of
								// the expansion before the save result.
								if (saveAferExpanding) {
									savePlaylist(newPlaylist, saveAsFilename);
								}
							}
							else if (!cancelled) {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, currentPlaylistId);
							}
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
			}
			else if (ACTION_SAVE.equals(action)) {
				
				// SAVING is set here, and again inside savePlaylist when the arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME) );
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here: cancellation is handled in onStartCommand(), before the intent is queued.
			}
		}
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the command arrives, before it is
				// queued, so work already running on the worker thread sees the flag.
				cancelled = true;
				
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				
				// stopSelf ends the service once queued commands are done; onDestroy then cancels
				// any loader or expander still active.
				stopSelf();
			}
		}
		
		// The super call queues the intent, cancel included; onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Intent actions on which this IntentService is listening
	private final static String ACTION_PREFIX = "com.teldalio.musicradio.Radio261581.PlaylistManager.";
	
	private final static String 	
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD", // Load the playlist file named in EXTRA_FILENAME; it is stale if older than EXTRA_MAX_AGE_MILLISECS (when positive)
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND", // Expand the current playlist with the tracks given by string-array resources
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE", // Save the current playlist to a file
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; // Cancel any loading, expanding or saving
	
	private final static String
		// Sent when the Playlist has been loaded; carries the filename and the playlist ID
		BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED",
		// Sent when the Playlist has not been loaded from a file; carries the status and the filename
		BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED",
		// Sent when the Playlist has been saved to a file; carries the filename
		BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED",
		// Sent when the Playlist has been expanded; carries the playlist ID
		BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED",
		// Sent to notify listeners that an operation failed or was cancelled; carries the status
		BROADCAST_ERROR = "broadcast.ERROR";
	
	final static String 
		EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
		EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS",
		EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;
	
	private final static String
		STATUS = "STATUS";
}
