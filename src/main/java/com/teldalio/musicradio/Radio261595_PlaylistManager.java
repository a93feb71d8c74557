/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is recorded in a private SharedPreferences file, and each outcome is
 * reported as a local broadcast. A load reads a file through PlaylistLoader, may reject it as
 * stale, and on success becomes the static current playlist. An expand rebuilds that current
 * playlist with tracks from four string-array resources and can then save it. Cancel requests are
 * caught in onStartCommand on the main thread: they set the shared cancelled flag and mark the
 * loader and builder cancelled, and the worker checks these after each long step.
 */
package com.teldalio.musicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.teldalio.musicradio.Playlist.PlaylistBuilder;
import com.teldalio.musicradio.Playlist.PlaylistLoader;
import com.teldalio.musicradio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio261595_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and by callers through the static accessors; set after a successful
	 * load or expand, and read by expand and save requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Loader for the request in progress, replaced on each load or save; volatile because
	 * onStartCommand and onDestroy mark it cancelled from the main thread while the worker uses
	 * it.
	 */
	private volatile PlaylistLoader fileStore;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast report this field, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and cleared nowhere here, so later load or expand requests
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	
	private final static String PREFIX = "com.teldalio.musicradio.Radio261595.PlaylistManager.";

	// Actions Intents
	private final static String ACTION_PREFIX = "com.teldalio.musicradio.Radio261595.PlaylistManager.action.";
	/**
	 * Actions dispatched in onHandleIntent; ACTION_CANCEL does its work earlier, in
	 * onStartCommand.
	 */
	public final static String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "LOAD";
	public final static String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "EXPAND";
	public final static String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// Extras Intents
	public final static String EXTRA_PREFIX = "com.teldalio.musicradio.PlaylistManager.extra.";
	public final static String EXTRA_FILE_NAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * The expand branch reads each of these with a default of 0 and passes the value straight to
	 * getStringArray, so each must name a string-array resource.
	 */
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Zero or negative disables the staleness check; a load intent without this extra defaults to
	 * one day (86400000 ms).
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public final static String BROADCAST_PREFIX = "com.teldalio.musicradio.Radio261595.PlaylistManager.broadcast.";
	/**
	 * Replies are sent through LocalBroadcastManager, so only receivers in this process get them;
	 * each carries CATEGORY_DEFAULT.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	//Shared Prefs
	public final static String SHAREDPREFS_NAME = "com.teldalio.musicradio.Radio261595.PlaylistManager";
	/**
	 * Holds the PlaylistStatus name() string; readStatus turns it back into a constant with
	 * valueOf.
	 */
	public final static String SHAREDPREFSKEY_STATUS = "STATUS";
	
	public Radio261595_PlaylistManager() {
		super("Radio261595_PlaylistManager");
	}

	/* *************************************************************** */
	/* ************** Intent creation methods ************************ */
	static Intent createOpenIntent(Context appContext, String fileName){
		// Builds an explicit load intent for this service; the zero max age set below overrides
		// onHandleIntent's one-day default.
		Intent intent = 
				new Intent(ACTION_PLAYLIST_LOAD, null, appContext, Radio261595_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		// a max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads fileName through a fresh PlaylistLoader and returns the playlist, or null when the
	 * load is cancelled, fails, is stale or finds no file. The status records which case occurred,
	 * except that a cancelled load leaves LOADING for onHandleIntent to handle.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		fileStore = new PlaylistLoader();
		Playlist playlist = null;
        if (fileStore != null) {
			try {
                 // The clock is read before loading, so the age is measured from when the request
                 // began, not after the file IO.
                 long systemTime = System.currentTimeMillis();

                 fileStore.load(this, fileName);
                 if (!(fileStore.isCancelled() || fileStore.hasFailed())) {
                    // If load is interrupted, return null

                    //this avoid loading old deserialized objects
                    long age = systemTime - fileStore.timestamp;
                    // A timestamp in the future (negative age) or older than maxAge counts as
                    // stale. Example: maxAge 86400000 with a file written 90000000 ms before
                    // systemTime gives age 90000000 > 86400000, so the status becomes STALE and
                    // null is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    	setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = fileStore.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // The audio service receives the playlist here, before onHandleIntent
                        // checks for cancellation and before it sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                 }
                 else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                 }
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is caught before IOException because it is a subclass;
            	// this order keeps a missing file reported as NOT_FOUND.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last recorded step even after the service has
	 * stopped; EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; a stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
				contextWrapper.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(SHAREDPREFSKEY_STATUS)) {
        	String statusStr =
        			sharedPrefs.getString(SHAREDPREFSKEY_STATUS, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusStr);

        }
        
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio261595_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}
	
	/* *************************************************************** */

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty file name, fails at once with ERROR_SAVING, before
		// any loader is created.
		if (playlist == null || fileName == null || "".equals(fileName)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
        	return;
		}
		
		setStatus(PlaylistStatus.SAVING);

        // A PlaylistLoader built around the playlist does the writing; storing it in fileStore
        // lets onDestroy see that the loader belongs to a save.
        fileStore = new PlaylistLoader(playlist);
		if (fileStore == null) return;

        try {
			fileStore.save(this, fileName);
	    	// SAVED and the saved broadcast follow only a save that returned without IOException.
	    	setStatus(PlaylistStatus.SAVED);
        	broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
			e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
        }
	}
	
    /**
     * Stores the current status in shared preferences.
     */
	private void setStatus(PlaylistStatus status) {
		// Keeps the field and the persisted copy in step: the field feeds this instance's
		// broadcasts, and the preference feeds the static query helpers.
		this.status = status;
		storeStatus(SHAREDPREFSKEY_STATUS, status);
	}
	
    private void broadcastPlaylistSaved(String fileName) {
    	Intent responseIntent = new Intent();
    	responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	responseIntent.putExtra(EXTRA_FILE_NAME, fileName);
    	localBroadcastManager.sendBroadcast(responseIntent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs =
				 getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status as soon as setStatus returns.
                editor.commit();
            }
        }
	}

    private void broadcastError(String fileName, String playlistID) {
    	Intent responseIntent = new Intent();
    	responseIntent.setAction(BROADCAST_ERROR);
    	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The reported status comes from the field, not from a parameter, so every caller sets the
    	// status before calling this.
    	responseIntent.putExtra(EXTRA_STATUS, status.name());
    	// File name and playlist id are added only when known: expand errors pass the id, while
    	// load and save errors pass the file name.
    	if (fileName != null) {
        	responseIntent.putExtra(EXTRA_FILE_NAME, fileName);
    	}
    	if (playlistID != null) {
        	responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    	}
    	localBroadcastManager.sendBroadcast(responseIntent);
	}

	@Override
    public void onCreate() {
        super.onCreate();
        // Created here because the broadcast helpers depend on it, and onHandleIntent runs only
        // after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While the status is SAVING the loader is not marked cancelled, so a save in progress is
    	// left to finish; a pending or running builder is cancelled in any status.
    	if (status != PlaylistStatus.SAVING) {
    		if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
    			fileStore.state = LoaderState.CANCELLED;
    		}
    	}
    	if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while an
    	// earlier request is still running on the worker instead of waiting behind it.
    	if (intent != null) {
	    	String action = intent.getAction();
	    	boolean isCancelIntent = ACTION_CANCEL.equals(action);
	    	if (isCancelIntent) {
	    		cancelled = true;
	    		if (fileStore != null) {
	    			fileStore.state = LoaderState.CANCELLED;
	    		}
	    		if (playlistBuilder != null) {
	                playlistBuilder.cancel();
	            }
	    		// stopSelf leads to onDestroy, which also cancels a pending or running loader or
	    		// builder; the cancel intent still goes to super and is queued, and onHandleIntent
	    		// ignores it.
	    		stopSelf();
	    	}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            boolean isLoadIntent = ACTION_PLAYLIST_LOAD.equals(action);
            boolean isExpandIntent = ACTION_PLAYLIST_EXPAND.equals(action);
            boolean isSaveIntent = ACTION_PLAYLIST_SAVE.equals(action);
            boolean isCancelIntent = ACTION_CANCEL.equals(action);
            if (isLoadIntent) {
            	// LOADING is persisted before the file name is validated, so isLoading reports
            	// true for the whole request.
            	setStatus(PlaylistStatus.LOADING);
            	String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (fileName == null || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                	return;
            	}

            	// Cancellation is checked after the load, from the flag or from a loader or
            	// earlier builder marked cancelled, and it takes precedence over any playlist that
            	// was read.
            	Playlist newPlaylist = loadPlaylist(fileName, maxAge);
            	
            	//check for cancel
            	if (cancelled
            			|| (this.fileStore != null && this.fileStore.isCancelled())
            			|| (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                	// A cancelled load discards the playlist it read, and currentPlaylist keeps
                	// its previous value.
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(fileName, null);
                	return;
            	}
            	
            	//check that a playlist was loaded
        		if (newPlaylist != null) {
                	Intent responseIntent = new Intent();
                	responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// currentPlaylist is replaced only on this success path.
                	currentPlaylist = newPlaylist;
                	responseIntent.putExtra(EXTRA_FILE_NAME, fileName);
                	responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                	localBroadcastManager.sendBroadcast(responseIntent);
        			return;
        		}
        		else {
                	Intent responseIntent = new Intent();
                	responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                	// ERROR_LOADING, so receivers can tell why no playlist came back.
                	responseIntent.putExtra(EXTRA_STATUS, status.name());
                	responseIntent.putExtra(EXTRA_FILE_NAME, fileName);
                	localBroadcastManager.sendBroadcast(responseIntent);
            		return;
        		}
            } else if (isExpandIntent) {
            	// Only the current playlist is expanded; with none set, the request ends as
            	// ERROR_EXPANDING with neither an id nor a file name.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
                	String playlistID = playlist.id;
            		
	               	int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	               	int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	               	int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	               	int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	               	String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
	               	
	               	// An empty file name turns saving off. A missing one (null) still lets save be
	               	// true, and savePlaylist then reports ERROR_SAVING.
	               	boolean save = 
	               			!"".equals(fileName) &&
	               			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	               		
	               	
	               	Playlist newPlaylist = null;
	               	if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
	                	return;
	               	}
	               	else if (playlist != null) {
	               		Resources res = getResources();
	               		if (res != null) {
		               		// The builder starts from the current playlist's id, title and
		               		// metadata, and the four resource arrays supply the tracks.
		               		playlistBuilder = new PlaylistBuilder(playlist.id, playlist.title);
		                    if (playlistBuilder != null) {
		                        playlistBuilder.description = playlist.description;
		                        playlistBuilder.category = playlist.category;
		                        playlistBuilder.author = playlist.author;
		                        playlistBuilder.artwork = playlist.artwork;
		                        String[] files = res.getStringArray(filesResID);
			                	String[] titles = res.getStringArray(titlesResID);
			                	String[] descriptions = res.getStringArray(descriptionsResID);
			                	String[] trackTypes = res.getStringArray(trackTypesResID);
			                   newPlaylist = 
		                			playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
		                    }
	               		}
	               	}

	               	// Builder cancellation is checked before the null result, so a cancelled
	               	// expand reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
	               	if (playlistBuilder != null && playlistBuilder.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistID);
	               	}
	               	else if (newPlaylist == null) {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistID);
	               	}
	               	else {
	               		setStatus(PlaylistStatus.EXPANDED);

                        // The service is refreshed with the expanded playlist object, and
                        // currentPlaylist is switched to it further down.
                        AudioService.onPlaylistExpanded(newPlaylist);
                    	
                    	//check that a playlist was loaded
                		if (newPlaylist != null) {
                        	Intent responseIntent = new Intent();
                        	responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// currentPlaylist switches to the expanded playlist here, so later
                        	// save intents write the expanded version.
                        	currentPlaylist = newPlaylist;
                        	responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        	localBroadcastManager.sendBroadcast(responseIntent);
                		}
                		
	                	// The save runs in the same worker call, so after the expanded broadcast
	                	// the status moves from EXPANDED to SAVING and then to SAVED or
	                	// ERROR_SAVING.
	                	if (save) {
	                		savePlaylist(newPlaylist, fileName);
	                	} 
	               	}
            	}
            	else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, null);
	               	}
            } else if (isSaveIntent) {
            	// savePlaylist sets SAVING again; an invalid file name there replaces it with
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);

            	//note we always use current playlist to save
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
            } else if (isCancelIntent) {
            	// handled in onStartCommand
            }
        }
    }

}
