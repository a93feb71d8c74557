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
 * An {@link IntentService} subclass for asynchronously loading, expanding and saving Playlists.
 */
public class Radio261484_PlaylistManager extends IntentService {

    /**
     * Action strings are matched with equals() in onHandleIntent and onStartCommand, so a changed
     * value stops existing intents from being recognised.
     */
    private static final String ACTION_LOAD = "com.teldalio.musicradio.Radio261484.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.teldalio.musicradio.Radio261484.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.teldalio.musicradio.Radio261484.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.teldalio.musicradio.Radio261484.PlaylistManager.action.CANCEL";
    
    private static final String ACTION_PREFIX = "com.teldalio.musicradio.Radio261484.PlaylistManager.";
    /**
     * Broadcast actions share a prefix from getActionPrefix(), so a receiver can tell them apart
     * from the request actions above.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ACTION_ERROR =         BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String BROADCAST_ACTION_LOAD =          BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_NOT_LOADED =    BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_EXPAND =        BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_SAVE =          BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Extra keys use a different base from the actions; senders and receivers must both use these
     * constants, not the action prefix.
     */
    private static final String EXTRA_BASE = "com.teldalio.musicradio.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    
    /**
     * The status is kept in this preferences file so the static isLoading/isSaving checks can read
     * it from any context, including when the service is not running.
     */
    private static final String PREFS_PREFIX = "com.teldalio.musicradio.Radio261484.PlaylistManager";
    private static final String STATUS_NAME = "STATUS";
    
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It fits in an int, but the expression is only widened
     * to long on assignment.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // one day
        
    /**
     * Cached copy of the current Playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * replaces these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistBuilder expander;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Set only by a CANCEL intent and never cleared, so once cancelled this service instance
     * treats later requests as cancelled.
     */
    private volatile boolean cancelled;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Intent creator for PlaylistManager. Use this to construct the Intent to start the
     * service.
     *
     * @param context Application context
     * @param filename Filename of the playlist to load.
     * @return The intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio261484_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 disables the staleness check in loadPlaylist, so an explicit load accepts a
        // file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    public Radio261484_PlaylistManager() {
        super("Radio261484_PlaylistManager");
    }
    
    /**
     * Destroy the task. Called by Android
     */
    @Override
    public void onDestroy() {
    	// If we are saving the playlist, don't cancel the loader.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
    	
    	super.onDestroy();
    }
    
    /**
     * Task to call when service is created.
     * Keep a reference to the message broadcaster.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     *
     * @param intent Inbound Intent with all required information.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // An empty or missing filename is reported as an error with a null filename,
                // because broadcastError omits null extras.
                if (filename == null || "".equals(filename)) {
                	updateStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked after loading because the loader and expander can be
                    // cancelled from another thread while the work runs.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    	updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoadedMessage(filename, playlist);
                    } else {
                        // The status here is the one set by loadPlaylist: STALE, NOT_FOUND,
                        // ERROR_LOADING or a cancelled loader's prior state.
                        broadcastNotLoadedMessage(filename, this.status);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlayList = null;
                // The static field is read once so the same playlist is used throughout, even if
                // another thread replaces currentPlaylist.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistToExpandId = playlistToExpand.id;
                    // A missing resource id falls back to 0, which getStringArray rejects by
                    // throwing Resources.NotFoundException.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename gives true from !"".equals, but savePlaylist rejects null
                    // and reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                    	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistToExpand.id);
                    } else {
                    	Resources res = getResources();
                    	if (res != null) {
                    		expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                    		if (expander != null) {
                    			String[] files = res.getStringArray(files_res_id);
                    			String[] titles = res.getStringArray(titles_res_id);
                    			String[] descriptions = res.getStringArray(descriptions_res_id);
                    			String[] track_types = res.getStringArray(track_types_res_id);
                    			
                    			// These fields are copied so the expanded playlist keeps the
                    			// source playlist's metadata; only the tracks come from resources.
                    			expander.description = playlistToExpand.description;
                    			expander.genre = playlistToExpand.genre;
                    			expander.language = playlistToExpand.language;
                    			expander.version = playlistToExpand.version;
                    			
                    			expandedPlayList = expander.addTracks(files, titles, descriptions, track_types).build();
                    		}
                    	}
                    }
                    // The expander can survive from an earlier request, so a previous cancellation
                    // also marks this expansion as cancelled.
                    if ((expander != null && expander.isCancelled())) {
                    	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistToExpandId);
                    } else if (expandedPlayList != null) {
                    	updateStatus(PlaylistStatus.EXPANDED);
                    	// AudioService gets the expanded playlist, and currentPlaylist becomes
                    	// the expanded one in broadcastExpandedMessage.
                    	AudioService.onPlaylistExpanded(expandedPlayList);
                        broadcastExpandedMessage(expandedPlayList);
                        if (saveAfterExpand) {
                        	savePlaylist(expandedPlayList, filename);
                        }
                    } else if (!cancelled) {
                    	updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistToExpandId);
                    }
                } else {
                	updateStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// savePlaylist sets SAVING again itself; the status set here covers the time
            	// before it runs.
            	updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * When the Service is repeatedly started, check whether it is to be cancelled.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// This runs on the main thread and takes effect immediately, without waiting
            	// behind queued intents in onHandleIntent.
            	cancelled = true;
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		
        		// If the service is being cancelled, it should stop itself.
        		stopSelf();
            }
        }
    	// The CANCEL intent is still queued to onHandleIntent, which ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as loading, and isSaving also treats it as saving, because an expansion
    	// may be followed by a save.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_NAME)) {
        	// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
        	// constant.
        	status = PlaylistStatus.valueOf(preferences.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_NAME, status);
    }
    
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so readStatus on another thread sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }

    /**
     * Broadcast a message to indicate successful loading.
     * Called by onHandleIntent thread.
     * 
     * @param filename The filename the playlist was loaded from.
     * @param playlist The loaded playlist.
     */
    private void broadcastLoadedMessage(String filename, Playlist playlist) {
    	if (playlist != null) {
	        final Intent intent = new Intent();
	        intent.setAction(BROADCAST_ACTION_LOAD);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The cached playlist is replaced only on success, just before listeners are told.
	        currentPlaylist = playlist;
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcaster.sendBroadcast(intent);
    	}
    }

    /**
     * Broadcast a message to indicate that no playlist was loaded.
     * Called by onHandleIntent thread.
     * 
     * @param filename The filename the playlist was to be loaded from.
     * @param status The current status.
     */
    private void broadcastNotLoadedMessage(String filename, PlaylistStatus status) {
	    final Intent intent = new Intent();
	    intent.setAction(BROADCAST_ACTION_NOT_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast a message to indicate successful expansion.
     * Called by onHandleIntent thread.
     * 
     * @param expandedPlaylist The expanded playlist.
     */
    private void broadcastExpandedMessage(Playlist expandedPlaylist) {
    	if (expandedPlaylist != null) {
	        final Intent intent = new Intent();
	        intent.setAction(BROADCAST_ACTION_EXPAND);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        currentPlaylist = expandedPlaylist;
	        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	        broadcaster.sendBroadcast(intent);
    	}
    }

    /**
     * Broadcast a message to indicate successful save.
     * Called by onHandleIntent thread.
     * 
     * @param filename The filename to which the playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_SAVE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast a message to indicate load, expand or save error.
     * Note that the existence of a Playlist id indicates an error expanding.
     * The existence of a filename indicates an error saving or loading.
     * 
     * @param filename The filename involved, or null.
     * @param playlist_id The id of the playlist involved, or null.
     */
    private void broadcastError(String filename, String playlist_id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
    	broadcaster.sendBroadcast(intent);
    }

    /**
     * Load the playlist from the given file, unless it is older than
     * max_age_millisecs (when that is positive).
     */
    private Playlist loadPlaylist(final String filename, long max_age_millisecs) {
    	loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	if (loader != null) {
    		try {
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				long age = now - loader.timestamp;
    				// A positive limit rejects files older than the limit, and also files dated in
    				// the future (negative age). A limit of 0 or less accepts any age.
    				if (!(max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs))) {
    					playlist = loader.getPlaylist(this);
    					updateStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(playlist);
    				} else {
    					updateStatus(PlaylistStatus.STALE);
    				}
    			} else if (loader.hasFailed()) {
    				updateStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException fe) {
    			// FileNotFoundException must be caught before IOException, its superclass, or
    			// NOT_FOUND would never be set.
    			updateStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException io) {
    			io.printStackTrace();
    			updateStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }

    /**
     * Save the playlist in a background thread.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	updateStatus(PlaylistStatus.SAVING);
        	// Replacing loader here means a later cancel or onDestroy acts on the saving loader,
        	// not an earlier one.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
        		try {
        			loader.save(this, filename);
        			updateStatus(PlaylistStatus.SAVED);
        			broadcastPlaylistSaved(filename);
        			return;
				} catch (IOException io) {
					io.printStackTrace();
				}
        	} else {
        		// This path returns without setting a status or sending a broadcast.
        		return;
        	}
    	}
    	// Reached for a null playlist, an empty or null filename, or a failed save.
    	updateStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

} // end of PlaylistManager
