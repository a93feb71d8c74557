/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step's status goes into a volatile
 * field and into private shared preferences, so the static helpers can read it through any
 * ContextWrapper even when no service instance exists. A static current playlist links the
 * actions: LOAD and EXPAND replace it, EXPAND builds from it, and SAVE writes it. CANCEL is
 * handled on the main thread in onStartCommand. It sets a flag and marks the active loader or
 * builder cancelled, and onHandleIntent checks for that after the blocking work returns.
 */
package com.teldalio.musicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio261572_PlaylistManager extends IntentService {
	
	/**
	 * Serves as the root of the action names and also as the shared preferences file name.
	 */
	public static final String PLAYLIST_MANAGER_PACKAGE = "com.teldalio.musicradio.Radio261572.PlaylistManager";
	public static final String ACTION_PREFIX = PLAYLIST_MANAGER_PACKAGE + ".";
	
	public static final String EXTRA_PREFIX = "com.teldalio.musicradio.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences key under which the status enum name is stored.
	 */
	private static final String PLAYLIST_STATUS_EXTRA = "STATUS";
	private static final String PLAYLIST_PREFS = PLAYLIST_MANAGER_PACKAGE;
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Applies only when a LOAD intent has no max-age extra. createLoadIntent always passes 0,
	 * which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Static, so it outlives each service instance and is shared by all callers in the process. It
	 * is the base for EXPAND and the playlist that SAVE writes.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * The worker thread assigns the expander and the loader. onStartCommand and onDestroy read
	 * them on the main thread to cancel the running work.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Nothing in this class sets it back to false, so after a CANCEL every later intent handled by
	 * the same instance sees it as set.
	 */
	private volatile boolean cancelled;
	
	// Methods -----------------------------------------------------------------
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when the key is absent. A stored string that is not an enum constant
		// name makes valueOf throw IllegalArgumentException.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_EXTRA)) {
			s = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_EXTRA, PlaylistStatus.UNKNOWN.name()));
		}
		
		return s;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status, so it reflects the last value any service instance wrote.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// For example, a stored EXPANDING makes both this and isLoadingOrExpanding return true.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Creates an intent to load the specified playlist
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio261572_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 makes loadPlaylist skip the staleness check. Without this extra, the
		// one-day default would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Radio261572_PlaylistManager() {
		super("Radio261572_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this manager. onCreate runs before any intent is
		// handled, so it is always set by then.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
			
	// Records the current status and persists it to the preferences
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Updates the in-memory field first, then the persisted copy.
		saveStatus(PLAYLIST_STATUS_EXTRA, status);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect at once
		// instead of waiting behind work in progress. The intent still goes to super, which queues
		// it, and onHandleIntent ignores CANCEL.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// The stop request leads to onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Unless the playlist is being saved, cancel any running load
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// If the playlist is currently being expanded, cancel that
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
			
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread. A null intent does nothing.
		if (intent != null) {
			String playlistFilename;
			final String action = intent.getAction();

			// ---- LOAD PLAYLIST -- loads a stored playlist
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so a blank name moves the
				// status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				Playlist playlist = null;
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					playlist = loadPlaylist(playlistFilename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				
				// Checked after loadPlaylist returns and overrides whatever status it set. An
				// expander left cancelled by an earlier EXPAND on this instance also takes this
				// path.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(playlistFilename, null);
					return;
				}
				
				// Non-null only when loadPlaylist found the stored playlist fresh.
				if (playlist != null) {
					if (playlist != null) {
						String playlistId = playlist.id;
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The current playlist is replaced before the broadcast is sent, so
						// receivers that call getCurrentPlaylist get the loaded playlist.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
						
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The broadcast carries the status loadPlaylist left behind, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			
				// ---- EXPAND PLAYLIST -- creates a new playlist from the supplied resource arrays
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean saveAfterExpanding = false;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				android.content.res.Resources resources = null;
				String playlistId = null;
				
				// Without a current playlist, the code reaches the else branch below and
				// broadcasts ERROR_EXPANDING with no filename or id.
				Playlist basePlaylist = currentPlaylist;
				Playlist playlist = null;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still counts
					// as save-after. savePlaylist then rejects it with ERROR_SAVING. A name such
					// as "a.pls" with the flag set saves, and "" never does.
					saveAfterExpanding = !"".equals(playlistFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Load the list of files from the specified resource
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								// All four extras must name existing string-array resources. The
								// default of 0 is not a valid id, so getStringArray throws
								// Resources.NotFoundException, and this method does not catch it.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The new playlist takes its id and title from the base through
								// the constructor, and its description, source, category and
								// artwork here.
								expander.description = basePlaylist.description;
								expander.source = basePlaylist.source;
								expander.category = basePlaylist.category;
								expander.artwork = basePlaylist.artwork;
								
								playlist = expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Check for cancellation
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// Broadcast the expanded playlist
				if (playlist != null) {
					// EXPANDED is persisted before AudioService and the receivers are told.
					setStatus(PlaylistStatus.EXPANDED);
					
					// Receives the newly built playlist, not the base one.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist replaces the base, so a later SAVE writes the
						// expanded version.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The status then goes EXPANDED, SAVING, then SAVED or ERROR_SAVING, and the
					// EXPANDED broadcast has already gone out.
					if (saveAfterExpanding) {
						this.savePlaylist(playlist, playlistFilename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			
				// ---- SAVE PLAYLIST -- saves the current playlist
			} else if (ACTION_SAVE.equals(action)) {
				// A null current playlist or a blank filename is rejected in savePlaylist with
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Save the playlist
				savePlaylist(currentPlaylist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
		
	// Loads a playlist from storage
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;

		// The new loader is also stored in the field so the main thread can cancel it during the
		// load. The local copy keeps this method on the same loader even if the field is
		// reassigned.
		Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Ensure the playlist isn't too old
				boolean playlistValid;
				// The time is read before the load, so the load's own duration is not counted as
				// age.
				long timeMillis = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				
				// True means the load was cancelled or failed. Only false goes on to the age
				// check.
				playlistValid = loader.isCancelled() || loader.hasFailed();
				if (!playlistValid) {
					long age = timeMillis - loader.timestamp;
					// For example, with a max age of 86,400,000 ms and a timestamp 25 hours old,
					// age is 90,000,000, so the status is STALE and null is returned. A timestamp
					// in the future gives a negative age and is also STALE. A max age of 0 always
					// accepts.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Create and load the new playlist
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// This happens before onHandleIntent checks for cancellation, so
						// AudioService can receive a playlist whose load is then reported as
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fne) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught
				// before it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Saves a playlist to storage
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist or a null or empty filename broadcasts ERROR_SAVING, and nothing is
		// written.
		if (playlist == null 
				|| playlistFilename == null 
				|| "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		
		// Save the playlist to a file
		loader = new Playlist.PlaylistLoader(playlist);
		// The loader field now holds a saving loader that wraps the playlist, and onDestroy leaves
		// it alone while the status is SAVING.
		try {
			loader.save(this, playlistFilename);
			this.setStatus(PlaylistStatus.SAVED);
			
			this.broadcastPlaylistSaved(playlistFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}
	
	// Broadcasts an error to the specified client
	private void broadcastError(String responseFilename, String basePlaylistId) {
		// The status name tells receivers which step failed or was cancelled. The filename and
		// playlist id extras are added only when non-null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (responseFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, responseFilename);
		}
		if (basePlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
		}
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// Writes and commits the specified status value
	private void saveStatus(String key, PlaylistStatus status) {
		// commit writes synchronously on the calling thread, so the value is stored before the
		// caller's next step.
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	// Broadcasts that the playlist is saved
	private void broadcastPlaylistSaved(String playlistFilename) {
		// Sent only after save returns without an IOException.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

}
