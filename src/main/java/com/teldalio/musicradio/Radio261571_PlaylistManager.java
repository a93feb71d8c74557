/*
 * Runs playlist requests one at a time on the IntentService worker thread: LOAD reads a playlist
 * file through Playlist.PlaylistLoader, EXPAND rebuilds the cached current playlist with tracks
 * from four string-array resources, and SAVE writes the cached playlist to a file. Each step
 * records a PlaylistStatus in the status field and also in private SharedPreferences, so
 * activities can poll it through readStatus, isLoading, isSaving and isExpanding while the service
 * runs. Results go out as local broadcasts that carry the file name, playlist ID or status name as
 * extras. The last loaded or expanded playlist is kept in a static field that the rest of the
 * package reads with getCurrentPlaylist, and AudioService is told of each new one. CANCEL is acted
 * on in onStartCommand on the main thread, which flags the loader and expander that the worker
 * thread checks after each step.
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
 * Loads, expands and saves playlists on a worker thread, and reports the
 * results with local broadcasts.
 * 
 * The name of the playlist file is indicated in the 
 * EXTRA_FILENAME extra.
 */
public class Radio261571_PlaylistManager extends IntentService {
	
	/**
	 * Shared by the request and broadcast action names below, and returned by getActionPrefix; the
	 * extra names use the shorter EXTRA_PREFIX instead.
	 */
	public static final String ACTION_PREFIX = "com.teldalio.musicradio.Radio261571.PlaylistManager." ;
	private static final String BROADCAST_PREFIX = 
			ACTION_PREFIX + "broadcast." ;
	private static final String EXTRA_PREFIX = "com.teldalio.musicradio.PlaylistManager." ;
	
	// Broadcasted Events:
	public static final String 
		ACTION_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED" ;
	public static final String 
		ACTION_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED" ;
	public static final String 
		ACTION_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" ;
	public static final String 
		ACTION_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED" ;
	public static final String 
		ACTION_ERROR = BROADCAST_PREFIX + "ERROR" ;
	
	
	
	// Intents ("pending events", which are processed by this IntentService)
	
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD" ;
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE" ;
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL" ;
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND" ;

	// Extras (parameters for the intents) 
	public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME" ;
    public static final String EXTRA_PLAYLIST_ID =
    		EXTRA_PREFIX + "extra.PLAYLIST_ID" ;
    public static final String EXTRA_STATUS =
    		EXTRA_PREFIX + "extra.STATUS" ;
    public static final String EXTRA_MAX_AGE_MILLISECS =
    		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS" ;
    public static final String EXTRA_FILES_RES_ID =
    		EXTRA_PREFIX + "extra.FILES_RES_ID" ;
    public static final String EXTRA_TITLES_RES_ID =
    		EXTRA_PREFIX + "extra.TITLES_RES_ID" ;
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID" ;
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID" ;
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING" ;
	
    /**
     * Static, so the playlist outlives each service instance; LOAD and EXPAND replace it and SAVE
     * reads it.
     */
    private static Playlist currentPlaylist = null ;
	
    /**
     * The volatile fields are written on the worker thread and read or changed on the main thread
     * by onStartCommand and onDestroy, which cancel work through the loader and expander held
     * here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader ;
    private volatile Playlist.PlaylistBuilder playlistExpander ;
    private volatile boolean cancelled ;
	private LocalBroadcastManager localBroadcastManager ;
    /**
     * In-memory copy of the last status passed to setStatus; sendErrorBroadcast and the NOT_LOADED
     * broadcast put its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;


	public Radio261571_PlaylistManager() {
		super("Radio261571_PlaylistManager") ;  // Worker thread name.
	}

    /**
     * Asynchronously attempts to load the playlist with the given file name.
     * 
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {    	
		// A maximum age of 0 turns the staleness check off; without this extra, onHandleIntent
		// would use a one-day default.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio261571_PlaylistManager.class) ;
		intent.putExtra(EXTRA_FILENAME, playlistFileName) ;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L) ;
		return intent;
    }

	
	/**
	 * Read the source.
	 * @param filename name of the playlist file.
	 * @param maxAgeMillis 0 or the maximum permitted age in milliseconds of the cached list.
	 * @return the list, or null if it could not be loaded or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null ;
		// Kept in a field so a CANCEL handled on the main thread can mark this loader cancelled
		// while load runs.
		playlistLoader = new Playlist.PlaylistLoader() ;
    	if (playlistLoader == null) {
    		return playlist ;
    	}

    	try {
        	// Worked example: with maxAgeMillis 3,600,000 and a loader timestamp two hours before
        	// now, age is 7,200,000, which exceeds the limit, so the status becomes STALE and null
        	// is returned.
        	long now = System.currentTimeMillis() ;
			playlistLoader.load(this, filename) ;	// attempt to load the file.

			if (playlistLoader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING) ;
			// A cancelled load returns null without a status change; onHandleIntent then sees
			// isCancelled and reports CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return playlist ;	// cancelled or failed
			
			long age = now - playlistLoader.timestamp ;
			if (maxAgeMillis > 0)		// 0 means don't check.
			{
				// A negative age, meaning a timestamp later than now, is treated as stale too.
				if (age < 0 || age > maxAgeMillis)
					{
						setStatus(PlaylistStatus.STALE) ;
						return playlist;
					}
			}
			
			playlist = playlistLoader.getPlaylist(this) ;		
			setStatus(PlaylistStatus.FRESH) ;
			
			// AudioService hears of every accepted load here, before onHandleIntent caches the
			// playlist and broadcasts LOADED.
			AudioService.onPlaylistLoaded(playlist) ;
		} catch (FileNotFoundException e) {
			// A missing file gets its own status, so receivers of NOT_LOADED can tell it apart
			// from a read error.
			setStatus(PlaylistStatus.NOT_FOUND) ;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING) ;
		}

		return playlist;
	}
	
	/**
	 * Reads the status that saveStatus persisted, from the same preferences file and key, so any
	 * activity or service context can see what the worker is doing; it returns UNKNOWN until a
	 * status has been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		SharedPreferences p = wrapper.getSharedPreferences(
				"com.teldalio.musicradio.Radio261571.PlaylistManager", Context.MODE_PRIVATE) ;

    	PlaylistStatus result = PlaylistStatus.UNKNOWN ;
    	
    	if (p != null) {
    		if (p.contains("STATUS")) {
    			String st = p.getString("STATUS", PlaylistStatus.UNKNOWN.name()) ;
    			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
    			// constant, for example after a constant is renamed.
    			result = PlaylistStatus.valueOf(st) ;
    		}
    	}
    	return result ;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX ;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist ;
	}

	/**
	 * Writes the playlist through a new PlaylistLoader held in the loader field; while status is
	 * SAVING, onDestroy leaves that loader alone. Success ends in SAVED plus a SAVED broadcast,
	 * while a null playlist, a null or empty name, or an IOException ends in ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING) ;
    		sendErrorBroadcast(filename, null) ;
			return ;
		}
		
    	setStatus(PlaylistStatus.SAVING) ;

		playlistLoader = new Playlist.PlaylistLoader(playlist) ;
		if (playlistLoader == null) {
			return ;
		}
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED) ;
			sendSavedBroadcast(filename) ;
			// Returning here keeps the success path from falling through to the error handling
			// below.
			return ;
		} catch (IOException e) {
			e.printStackTrace();
		}		

    	// Error:
		setStatus(PlaylistStatus.ERROR_SAVING) ;
		sendErrorBroadcast(filename, null) ;
	}

	/**
	 * The field feeds broadcast extras on this instance, and the persisted copy lets other
	 * components poll the status through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status ;
		saveStatus("STATUS", status) ;
	}

	/**
	 * Receivers match on the action, and the file name tells them which save finished.
	 */
	private void sendSavedBroadcast(String filename) {
		Intent savedIntent = new Intent() ;
		savedIntent.setAction(ACTION_SAVED) ;
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
		
		// Include the filename:
		savedIntent.putExtra(EXTRA_FILENAME, filename) ;
		
		localBroadcastManager.sendBroadcast(savedIntent) ;		
	}

	/**
	 * commit writes synchronously, so once setStatus returns, a readStatus call sees the new
	 * value; the file name and key must match the ones readStatus uses.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences p = getSharedPreferences(
				"com.teldalio.musicradio.Radio261571.PlaylistManager", Context.MODE_PRIVATE) ;
    	if (p != null) {
    		SharedPreferences.Editor e = p.edit() ;
    		if (e != null) {
    			e.putString(key, value.name()) ;
    			e.commit() ;
    		}
    	}
	}

	/**
	 * Failures and cancellations all go out with ACTION_ERROR; receivers tell the cases apart by
	 * the status name in EXTRA_STATUS, such as ERROR_SAVING or CANCELLED_EXPANDING.
	 */
	private void sendErrorBroadcast(String filename, String playlistID) {
		Intent errorIntent = new Intent() ;
		errorIntent.setAction(ACTION_ERROR) ;
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT) ;

		// Include the status:
		errorIntent.putExtra(EXTRA_STATUS, this.status.name()) ;
		
		// Include the filename (when relevant):
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename) ;
		
		// Include the "current playlist" ID (when relevant):
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID) ;		
		}
		
		localBroadcastManager.sendBroadcast(errorIntent) ;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist ;
	}

	static boolean isExpanding(ContextWrapper activity) {
		PlaylistStatus otherStatus = Radio261571_PlaylistManager.readStatus(activity) ;
		return (otherStatus == PlaylistStatus.EXPANDING) ;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it too, so both report true during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper activity) {
		
		PlaylistStatus otherStatus = Radio261571_PlaylistManager.readStatus(activity) ;
		
		return otherStatus == PlaylistStatus.LOADING ||
				otherStatus == PlaylistStatus.EXPANDING ;
	}

	/**
	 * An EXPAND request with EXTRA_SAVE_AFTER_EXPANDING set ends by calling savePlaylist, and
	 * EXPANDING is counted here as well.
	 */
	static boolean isSaving(ContextWrapper activity) {
		PlaylistStatus otherStatus = Radio261571_PlaylistManager.readStatus(activity) ;
		
		return otherStatus == PlaylistStatus.SAVING ||
				otherStatus == PlaylistStatus.EXPANDING ;		
	}
	
	@Override
    public void onCreate() {
		super.onCreate() ;
        // Every broadcast in this class goes through this instance, which is set here before any
        // intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING) {
    		// A save in progress is not cancelled.
			if (playlistLoader != null) {
				// Only a loader that is still running or pending is flagged, by setting its state
				// field directly.
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;      				
				}
			}			
    	}
		// The expander is cancelled whatever the status, even when a save would follow the expand.
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel() ;
			}
		}

		super.onDestroy() ;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets called on a worker thread when an Intent is received by startService().
		// Stops the service after handling each Intent (i.e. single-shot)
		
        if (intent == null)
        	return ;
        
        String action = intent.getAction() ;
 
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is persisted first, so isLoading is true for the whole request, including
        	// the missing-name error path.
        	setStatus(PlaylistStatus.LOADING) ;
        	
            String filename = intent.getStringExtra(EXTRA_FILENAME) ;
            // Without EXTRA_MAX_AGE_MILLISECS the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms,
            // one day; createLoadIntent always supplies 0, which disables the check.
            long maxAgeMillis = intent.getLongExtra(
            		EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L) ;
            
            if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING) ;
        		sendErrorBroadcast(filename, null) ;
    			return ;
            }
            
        	Playlist playlist = loadPlaylist(filename, maxAgeMillis) ;

			// Checked after the load because a cancel can arrive from the main thread while
			// loadPlaylist runs; if any of the three flags is set, a loaded result is dropped.
			if (cancelled ||
				(playlistLoader != null && playlistLoader.isCancelled()) ||
				(playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING) ;
				sendErrorBroadcast(filename, null) ;
				return ;
			}
        	
        	// Loaded?
        	if (playlist == null) {
				// A null result leaves the status set by loadPlaylist, such as STALE, NOT_FOUND or
				// ERROR_LOADING, which tells receivers why nothing loaded.
				Intent loadedIntent = new Intent() ;
				loadedIntent.setAction(ACTION_NOT_LOADED) ;
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
				
				// Include the status:
				loadedIntent.putExtra(EXTRA_STATUS, this.status.name()) ;
				
				// Include the filename requested:
				loadedIntent.putExtra(EXTRA_FILENAME, filename) ;
        		
				localBroadcastManager.sendBroadcast(loadedIntent) ;
        	} else {
        		// Broadcast the Intent:
        		if (playlist != null) {
        			// The cache is set before sending, so a receiver that calls getCurrentPlaylist
        			// on LOADED gets this playlist.
        			Intent loadedIntent = new Intent() ;
        			loadedIntent.setAction(ACTION_LOADED) ;
        			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
        			
        			// Cache this for the rest of the app:
        			setCurrentPlaylist(playlist) ;
        			
        			// Include the filename:
        			loadedIntent.putExtra(EXTRA_FILENAME, filename) ;
        			
        			// Include the "current playlist" ID:
        			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id) ;        			
        			localBroadcastManager.sendBroadcast(loadedIntent) ;
        		}
        	}
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING) ;

        	// Unpack the intent data:
        	
        	Playlist current = Radio261571_PlaylistManager.getCurrentPlaylist() ;        	
            // Expanding works on the cached playlist, so a LOAD must have succeeded first; with
            // none cached the request ends as ERROR_EXPANDING.
            if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING) ;
				sendErrorBroadcast(null, null) ;
				return ;
            }
            // Captured now so later error broadcasts can name the playlist even when no expanded
            // one is built.
            String id = current.id ;
        	
            // Each ID defaults to 0, which names no resource, so callers supply all four array
            // resources.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0) ;
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0) ;
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) ;
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) ;
            
            String fileName = intent.getStringExtra(EXTRA_FILENAME) ;
            // An empty name turns saving off; a null name passes this test and is then rejected by
            // savePlaylist with ERROR_SAVING.
            boolean saveAfterwards = !"".equals(fileName) &&
            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ;
            
            // Build the new playlist:
            Playlist playlist = null ;
            // With a cancel already received, nothing is built; playlist stays null, and since
            // cancelled is set, the ERROR_EXPANDING branch below is skipped too.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
				// Broadcast the status...
                sendErrorBroadcast(null, current.id) ;
        	} else {
            	if (current != null) {
                	Resources r = getResources() ;
                    if (r != null) {
                    	// The new playlist keeps the current ID and title and copies the
                    	// description, subtitle, notes and explicit flag before the four arrays
                    	// supply its tracks.
                    	playlistExpander = new Playlist.PlaylistBuilder(
                    			current.id, current.title) ;
                    	if (playlistExpander != null) {
                    		// Unpack the array resources onto a Playlist object:
    	                    String[] files = r.getStringArray(filesResId) ;
    	                    String[] titles = r.getStringArray(titlesResId) ;
    	                    String[] descriptions = r.getStringArray(descriptionsResId) ;
    	                    String[] trackTypes = r.getStringArray(trackTypesResId) ;
    	                    
    	                    // Create a new playlist based on the current playlist.
    	                    playlistExpander.description = current.description ;
    	                    playlistExpander.subtitle = current.subtitle ;
    	                    playlistExpander.notes = current.notes ;
    	                    playlistExpander.explicit = current.explicit ;
    	                    
    	                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build() ;
                    	}
                    }      			
            	}
            }

            // Broadcast the status...
			if (playlistExpander != null) {
				// Covers a cancel that reached the expander from the main thread during addTracks
				// or build; any playlist built is then neither cached nor broadcast.
				if (playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
					sendErrorBroadcast(null, id) ;
	            	return ;
				}
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED) ;
				
				// AudioService is given the expanded playlist, and it is
				// notified before the static cache is replaced.
				AudioService.onPlaylistExpanded(playlist) ;
				
				// For the event bundle 
				if (playlist != null) {
					// Cache the playlist in the shared 'memory':
        			Intent expandedIntent = new Intent() ;
        			expandedIntent.setAction(ACTION_EXPANDED) ;
        			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
        			setCurrentPlaylist(playlist) ;     			
        			// Include the "current playlist" ID:
        			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id) ;        			
        			localBroadcastManager.sendBroadcast(expandedIntent) ;
        		}
				
				// Save to the requested file?
				if (saveAfterwards) {
					// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(playlist, fileName) ;				
				}
			} else if (!cancelled) {
				// Reached when nothing was built and no cancel was seen, for example when
				// getResources returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING) ;
				sendErrorBroadcast(null, id) ;
			}	    		
        } else if (ACTION_SAVE.equals(action)) {
        	// Saves whatever playlist is cached now, from the last LOAD or EXPAND; with none
        	// cached, savePlaylist reports ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING) ;
        	savePlaylist(Radio261571_PlaylistManager.getCurrentPlaylist(),
    			 intent.getStringExtra(EXTRA_FILENAME)) ;        	
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand().
        } 
	}

    /**
     * The worker handles queued intents one at a time and would not reach a CANCEL until the
     * current request finished, so the cancel is applied here on the main thread. Setting
     * cancelled and flagging the loader and expander lets the running request notice, and stopSelf
     * ends the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {   
    	// Gets called on the main thread.
    	
        if (intent != null) {
            final String action = intent.getAction() ;
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true ;
            	if (playlistLoader != null) {
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
            	}
    			if (playlistExpander != null) {
    				playlistExpander.cancel() ;
    			}    			
                stopSelf() ;
            }
        }

        // Every intent, CANCEL included, is passed on so the superclass queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId) ;
    }
}
