/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a field and in private shared preferences under "STATUS", so the static helpers can read
 * progress from any ContextWrapper. The static currentPlaylist links the steps: a successful load
 * sets it, expand reads and replaces it, and save writes it out. Expand and save therefore need an
 * earlier load, or a call to setCurrentPlaylist. Cancel intents are acted on in onStartCommand on
 * the main thread, which flags and cancels the loader or builder that the worker thread is using.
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

/**
 * Service that loads, expands and saves playlists.
 * 
 * The results are reported through local broadcasts, and the current status
 * is kept in the shared preferences.
 */
public class Radio261475_PlaylistManager extends IntentService {

	// Prefix of the action and broadcast names
	private static final String ACTION_PREFIX = "com.teldalio.musicradio.Radio261475.PlaylistManager.";
	// Prefix of the extra names
	private static final String EXTRA_PREFIX = "com.teldalio.musicradio.PlaylistManager.";
	// Name of the shared preferences that hold the status
	private static final String PREFS_NAME = "com.teldalio.musicradio.Radio261475.PlaylistManager";
	
	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Sent by the {@code PlaylistManager} when a playlist has been loaded
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	// Sent by the {@code PlaylistManager} when a playlist has been saved
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// Sent by the {@code PlaylistManager} when an error occurred saving, loading, expanding, etc
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// Sent by the {@code PlaylistManager} when a playlist could not be loaded
	private static final String BROADCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	// Sent by the {@code PlaylistManager} when a playlist has been expanded
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// Parameters
	private static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Read with a default of one day (86400000 ms) when a load intent lacks it; loadPlaylist skips
	 * the age check for 0 or less.
	 */
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Holds PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts, so receivers can map it back
	 * with valueOf.
	 */
	private static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * This and the next three extras are resource ids of string arrays read when expanding; a
	 * missing extra gives 0.
	 */
	private static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string; savePlaylist then sets
	 * ERROR_SAVING for a null filename.
	 */
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Every broadcast goes through this instance, so only receivers registered with the app's
	 * LocalBroadcastManager see them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaced by each load and each save; volatile so onStartCommand and onDestroy, on the main
	 * thread, see the worker's current instance when cancelling.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Builder of the expand in progress, null until the first expand; kept in a field so a cancel
	 * can reach it during addTracks.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * broadcastError reads this field, so each path calls setStatus before broadcasting an error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never set back here, so later load and expand requests on
	 * this instance take their cancelled branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio261475_PlaylistManager() {
		super("Radio261475_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast helper can rely on this
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	

	/** Called when this service is destroyed */
	@Override
	public void onDestroy() {

		// A loader is cancelled by setting its state directly, but not while status is SAVING, so
		// a save in progress is left to finish; the builder is cancelled through cancel().
		if ( status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ( playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// With no action there is nothing to handle, and no status is written.
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {

			// LOADING is recorded before the filename is checked, so even a rejected request moves
			// the saved status from its previous value.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

			Playlist loadedPlaylist = null;


			// See if there is a 'max age' parameter
			final long maxAgeMillisec = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000L);
			
			// A missing or empty filename gives ERROR_LOADING without touching any file.
			if ( filename == null || "".equals(filename) ) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
			} else {
				
				loadedPlaylist = loadPlaylist(filename,  maxAgeMillisec);
			
				// Checked after loadPlaylist returns, so a cancel that arrives mid-load is
				// reported as CANCELLED_LOADING even if a playlist was read.
				if ( cancelled || (playlistLoader != null && playlistLoader.isCancelled() ) || ( playlistExpander != null && playlistExpander.isCancelled()) ) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
				} else if ( loadedPlaylist != null ) {
					
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set only on success, so a failed load keeps the previous playlist for later
					// expand and save requests.
					currentPlaylist = loadedPlaylist;
					
					broadcast.putExtra(EXTRA_PARAM_FILENAME	, filename);
					broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID	, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
					
				} else {

					// The status extra tells receivers why the load gave no playlist, for example
					// STALE for a file older than the max age or NOT_FOUND for a missing file.
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
					broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}

			
		} else if (ACTION_SAVE.equals(action)) {

			// Always saves the static currentPlaylist, which is whatever the last load, expand or
			// setCurrentPlaylist left.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
			
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// A local copy, so a setCurrentPlaylist call during the expand does not change which
			// playlist is expanded.
			final Playlist playlistToExpand = currentPlaylist;
			
			Playlist expandedPlaylist = null;
			
			if (playlistToExpand != null) {
				
				final String playlistId = playlistToExpand.id;
				final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
				
				final String saveToFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false) );
				
				if (cancelled) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					
				} else if (playlistToExpand != null) {
					
					// Get the filenames, titles, descriptions from the raw resources
					final Resources resources = getResources();
					
					if (resources != null) {
						
						// A new builder is made for each expand; it gets only the id and name
						// here, so the other properties are copied below.
						playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
						
						if ( playlistExpander != null ) {
							
							// Each id must name a string-array resource; getStringArray throws
							// Resources.NotFoundException for an unknown id such as the default 0,
							// and nothing here catches it.
							final String[] filenames = resources.getStringArray(filesResId);
		
							final String[] titles = resources.getStringArray(titlesResId);
		
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							
							final String[] types = resources.getStringArray(trackTypesResId);
			
							// Copy the playlist's properties to the builder and add the tracks
							playlistExpander.description = playlistToExpand.description;
							playlistExpander.artist = playlistToExpand.artist;
							playlistExpander.genre = playlistToExpand.genre;
							playlistExpander.coverArt = playlistToExpand.coverArt;
							
							// All four arrays go to addTracks together, and build produces the
							// expanded playlist.
							expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, types).build();

						}

					}	
				
				}
				
				// A cancel during addTracks or build takes precedence over any playlist that was
				// produced.
				if ( playlistExpander != null && playlistExpander.isCancelled() ) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
				} else if (expandedPlaylist != null) {

					// EXPANDED is recorded before AudioService is told and before the broadcast
					// goes out.
					setStatus(PlaylistStatus.EXPANDED);
			    	
					// Passes the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist replaces the current one, so a later ACTION_SAVE
						// writes the expanded tracks.
						currentPlaylist = expandedPlaylist;
						
						broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcast);
					}

					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
					// then SAVED or ERROR_SAVING.
					if ( saveAfterExpanding ) {
						
						// Save the expanded playlist
						savePlaylist(expandedPlaylist, saveToFilename);
					}
					
				} else if (!cancelled) {

					// Reached when no cancel happened but no playlist was built, for example when
					// getResources returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			
			} else {
				
				// With no current playlist there is nothing to expand, so the error broadcast
				// carries no filename and no id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach work that the worker thread is doing now.
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() )) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		// The cancel intent is still queued by the superclass; when it reaches onHandleIntent it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
	
    /**
     * Reads the value that setStatus stored with name(); when nothing has been stored yet, the
     * result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			final String statusKey = "STATUS";
			if (prefs.contains(statusKey)) {
				status = PlaylistStatus.valueOf( prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()) );
			}
		}
		
		return status;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Lets a caller supply the playlist that the next expand or save uses, without loading one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Intent loadIntent(Context context, String filename) {
   	
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio261475_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted.
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	// Also true while EXPANDING, since an expand also builds the playlist that is about to be
    	// used.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return(getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	// Also true while EXPANDING, because an expand may end in a save.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}

	}

    /**
     * Keeps the field and the stored value in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus("STATUS" , status);
    }
    
	/**
	 * Load the playlist from the given file
	 * 
	 * @param filename The file to load the playlist from
	 * @param maxAgeMillisec The maximum age of the file, or 0 for no limit
	 * @return The loaded playlist, or null if it could not be loaded or is too old
	 */
	private Playlist loadPlaylist(
			final String filename,
			final long maxAgeMillisec) {
		
		Playlist playlist = null;
		
		// A fresh loader for each load, stored in the field so cancel and onDestroy can reach it
		// while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load runs, so reading time does not count toward the
				// age. Example: timestamp 1000, now 5000, max 3000 gives age 4000, which is over
				// 3000, so STALE.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
					
					long age = now - playlistLoader.timestamp;

					// A negative age (a timestamp after now) is also treated as stale, but only
					// when a positive max age is given.
					if ( maxAgeMillisec > 0 && ( age < 0 || age > maxAgeMillisec ) ) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						
						playlist = playlistLoader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);										
					}
				} else if ( playlistLoader.hasFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass; a
				// missing file gets NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Save the playlist to the given file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A missing playlist or filename gives ERROR_SAVING and an error broadcast, and no file is
		// written.
		if ( playlist == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {
			
			// Set again here because the expand path calls this method directly; onDestroy checks
			// for SAVING so it does not cancel this loader.
			setStatus(PlaylistStatus.SAVING);
			
			// The loader wraps the playlist to be written and replaces any load loader in the
			// field.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
	
			if (playlistLoader != null) {
				
				try {
					
					playlistLoader.save(this, filename);
					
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

	private void broadcastPlaylistSaved(String filename) {
		// Tell any listeners that the playlist has been saved
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the filename only; the playlist id is not included.
		broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status extra comes from the current field, and filename and id are added only when not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
		
	}

}
