/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts that carry a status name, a filename
 * and a playlist id. The current playlist lives in a static field. Loading and expansion replace
 * it and saving reads it, so an expand or save needs an earlier load or setCurrentPlaylist. Every
 * status change goes both to the volatile field and to shared preferences, so static helpers such
 * as isLoading can read it from any context. A cancel intent is handled in onStartCommand on the
 * main thread: it marks the running loader or builder cancelled, and onHandleIntent checks those
 * flags once the work returns.
 */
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
 * A background service which executes playlist operations like loading, expanding and saving.
 * Operations are called via intents. The service will notify the activity
 * of the load or expansion action's completion or error, using a broadcasted intent.
 */
public class Radio261592_PlaylistManager extends IntentService {
	
    /**
     * Shared preferences file that holds the persisted status; getStatus and persistStatus must
     * use the same name.
     */
    public static final String PREFS_NAME = "com.teldalio.musicradio.Radio261592.PlaylistManager";

	public static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Prefix for the intent actions and, through BROADCAST_PREFIX, for the broadcast actions;
     * receivers match on the full strings built from it.
     */
    public static final String ACTION_PREFIX = "com.teldalio.musicradio.Radio261592.PlaylistManager.";

    // Extras use a prefix without the radio name
    public static final String EXTRA_PREFIX = "com.teldalio.musicradio.PlaylistManager.";

    public static final String ACTION_LOAD_PLAYLIST   = ACTION_PREFIX + "action.LOAD";
    
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    
    public static final String ACTION_SAVE_PLAYLIST   = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";    
    
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Age limit for a loaded file. Zero or a negative value skips the age check in loadPlaylist,
     * and a load intent without this extra uses DEFAULT_MAX_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before it is widened to long.
     */
    public static final long MILLISECS_IN_DAY = (24 * 60 * 60 * 1000);

    public static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_IN_DAY;
    
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Sent instead of BROADCAST_ERROR when a load ends without a playlist and without
     * cancellation; its EXTRA_STATUS, for example NOT_FOUND, STALE or ERROR_LOADING, tells why.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Static, so it is shared with callers and later service instances in the process; set after a
     * successful load or expansion, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Last status this instance set; volatile because onDestroy on the main thread reads it while
     * the worker thread in onHandleIntent writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the current load or save, replaced for each operation and marked cancelled from
     * the main thread on cancel or destroy.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a cancel intent and never reset in this instance, so later load and expand requests
     * handled by it report cancellation.
     */
    private volatile boolean cancelled;

    public Radio261592_PlaylistManager() {
		// Names the IntentService worker thread.
		super("Radio261592_PlaylistManager");
	}

    /**
     * Creates an {@link Intent} from which this service can be invoked to load a playlist.
     * 
     * @return the {@link Intent}
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// Targets this service class explicitly, so only it receives the action.
    	Intent intent = new Intent(Radio261592_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Radio261592_PlaylistManager.class);
    	intent.putExtra(Radio261592_PlaylistManager.EXTRA_FILENAME, filename);
    	// A max age of 0 disables the age check
    	intent.putExtra(Radio261592_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);        
    	return intent;
    }

       
    /**
     * Gets the current playlist (loaded from disk or expanded).
     * 
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Lets other code install the playlist that expand and save act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	Radio261592_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Reads the persisted status rather than an instance field, so it works from any context
     * without a reference to the service.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING);	// Note that loading includes expanding
    }

    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING);	// Note that saving includes expanding
    }

    
    /**
     * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(Radio261592_PlaylistManager.PREFS_NAME, 0);
    	if(settings != null) {
    		if(settings.contains(PREFS_KEY_STATUS)) {
    	    	status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS,
    	    			PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;    	    	
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is current before the
     * broadcast that follows each setStatus.
     */
    private void persistStatus(String key, PlaylistStatus status) {
    	SharedPreferences settings = getSharedPreferences(Radio261592_PlaylistManager.PREFS_NAME, 0);
    	if(settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if(editor != null) {
	    		editor.putString(key, status.name());
	    		editor.commit();
    		}
    	}    	
    }
    
    /**
     * The in-memory field feeds EXTRA_STATUS in broadcasts, and the persisted copy feeds the
     * static status queries.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	persistStatus(PREFS_KEY_STATUS, status);
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    @Override
    public void onDestroy() {
    	// While status is SAVING the loader is left running; otherwise a loader that is running or
    	// pending is marked cancelled.
    	if(this.status != PlaylistStatus.SAVING) {
	    	if(this.loader != null) {
	    		if(this.loader.isRunning() ||
	    			this.loader.isPending()) {
	    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	}    	
    	// The builder is cancelled whatever the status.
    	if(this.expander != null) {
    		if(this.expander.isRunning() ||
    			this.expander.isPending()) {
    			this.expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread instead of in onHandleIntent, because queued intents
            // run one at a time and the cancel would only be seen after the current job finished.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            	this.cancelled = true;
            	if(this.loader != null) {
            		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if(this.expander != null) {
            		this.expander.cancel();
            	}
            	// Stopping the service also runs onDestroy, which repeats the cancellation checks.
            	this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent has no branch for it, so
        // it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    
    @Override
    public void onCreate() {
    	super.onCreate();
        // Broadcasts stay inside this process, so receivers must register with the same
        // LocalBroadcastManager.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    

    /**
     * Returns the playlist only when the loader finished without cancellation or failure and the
     * file is young enough; every other path returns null and leaves the reason in status.
     * Example: with a max age of 86,400,000, a file stamped 90,000,000 ms before the start is
     * STALE, and a timestamp later than startTime gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist loadedPlaylist = null;
    	this.loader = new Playlist.PlaylistLoader();
    	if(this.loader != null) {
    		try {
        		// Captured before the load, so the age is measured from when the request began and
        		// not from after a slow read.
        		long startTime = System.currentTimeMillis();
    			this.loader.load(this, filename);
    			// Make sure the loader wasn't cancelled and didn't fail
    			if(!this.loader.isCancelled() &&
    				!this.loader.hasFailed()) {
        			long fileAgeMillisecs = startTime - this.loader.timestamp;
        			
	    			if(maxAgeMillisecs <= 0L ||
	    				(fileAgeMillisecs >= 0L &&
	    				fileAgeMillisecs <= maxAgeMillisecs)) {
	
	        			loadedPlaylist = this.loader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				// AudioService gets the playlist before onHandleIntent sends the loaded
        				// broadcast.
        				AudioService.onPlaylistLoaded(loadedPlaylist);	    					
	    			}
	    			else {	// Stale or invalid age
	        			setStatus(PlaylistStatus.STALE);
	    			}
    			}
    			else if(this.loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
			}
    		catch(FileNotFoundException e) {
    			// Caught before IOException because it is a subclass of it, which gives a missing
    			// file its own NOT_FOUND status.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
			catch (IOException e) {
				e.printStackTrace();				
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}    			
    	}
    	return loadedPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
     * error broadcast; only a completed write sends BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean savedToFile = false;
    	if(playlist != null &&
    		filename != null &&
    		!"".equals(filename)) {
        	this.setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a new loader for writing and replaces this.loader; onDestroy
			// leaves it alone while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader != null) {
				try {
					this.loader.save(this, filename);
	    			this.setStatus(PlaylistStatus.SAVED);
	    			savedToFile = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	
    	if(savedToFile) {	
			sendPlaylistSavedBroadcast(filename);
    	}
    	else {
	        this.setStatus(PlaylistStatus.ERROR_SAVING);
	        sendErrorBroadcast(filename, null);
    	}
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            
            // ############################ ACTION LOAD ############################
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	// Persisted before any work starts, so isLoading reports true while the file is
            	// read.
            	this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the one-day default applies; createLoadIntent passes 0 to turn
                // the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		Radio261592_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                Playlist loadedPlaylist = null;                
                if(filename != null &&
                	!"".equals(filename)) {
                	
                	// Cancellation is checked after the load returns and wins over any result,
                	// even a playlist that finished loading.
                	loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                	// Check if this has been cancelled
                	if(this.cancelled ||
                		(this.loader != null &&
                		this.loader.isCancelled()) ||
                		(this.expander != null &&
                		this.expander.isCancelled())) {
                		
                		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    sendErrorBroadcast(filename, null);
                	}
                	else if(loadedPlaylist == null) {
	                    // Notify the listener of the error
	                    Intent bcast = new Intent();
	                    bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Carries the status that loadPlaylist left, so the receiver can tell a
	                    // missing file from a stale or unreadable one.
	                    bcast.putExtra(EXTRA_STATUS, this.status.name());
	                    bcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(bcast);
                	}
                	else {	// Not NULL
                		if(loadedPlaylist != null) {
	            			// Notify the listener that the playlist was loaded
	            			sendPlaylistLoadedBroadcast(filename, loadedPlaylist);
                		}
                	}
                }
                else {	// No filename/or empty filename
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    // Notify the listener of the error
                    sendErrorBroadcast(filename, null);
                }
            }
            // ############################ ACTION EXPAND ############################
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	Playlist expandedPlaylist = null;
            	// Set first, so isLoading and isSaving both report true during expansion.
            	this.setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = getCurrentPlaylist();
            	if(playlist != null) {
	                String playlistId = null;
	            	if(playlist != null) {
	                	playlistId = playlist.id;
	                }
	                // All four resource id extras are needed; a missing one reads as 0, and
	                // getStringArray throws Resources.NotFoundException for it.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                boolean saveAfterExpanding = false;
	                // A null filename passes this test too, so the extra alone decides;
	                // savePlaylist then turns a null name into ERROR_SAVING.
	                if(!"".equals(filename)) {
		                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                }
	                // A cancel that arrived before this point skips expansion entirely.
	                if(this.cancelled) {
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		sendErrorBroadcast(null, playlist.id);
	                }
	                else if(playlist != null) {
		                // Expand the files from the string array resources
		        		Resources resources = getResources();
		        		if(resources != null) {
		    	        	// The builder takes the current playlist's id and name and copies its
		    	        	// description, category, genre and version, so only the tracks come
		    	        	// from the resources.
		    	        	this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
		    	        	if(this.expander != null) {
			    	        	String[] files = resources.getStringArray(filesResId);
			    	        	String[] titles = resources.getStringArray(titlesResId);
			    	        	String[] descriptions = resources.getStringArray(descriptionsResId);
			    	        	String[] trackTypes = resources.getStringArray(trackTypesResId);
			    	        	this.expander.description = playlist.description;
			    	        	this.expander.category = playlist.category;
			    	        	this.expander.genre = playlist.genre;
			    	        	this.expander.version = playlist.version;
			    	        	// Blocks on the worker thread; a cancel from onStartCommand
			    	        	// reaches the builder through expander.cancel and is checked right
			    	        	// after.
			    	        	expandedPlaylist = this.expander
			    	    			.addTracks(files, titles, descriptions, trackTypes)
			    	    			.build();
		    	        	}
		        		}
	                }
	        		
	                // The builder's own cancel flag is checked first, so a cancel during build
	                // reports CANCELLED_EXPANDING even if build returned a playlist.
	                if(this.expander != null &&
	        			this.expander.isCancelled()) {
	                	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	sendErrorBroadcast(null, playlistId);
	                }
	                else if(expandedPlaylist != null) {
	                	this.setStatus(PlaylistStatus.EXPANDED);
	                	// The audio service receives the expanded playlist.
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
	                	if(expandedPlaylist != null) {
		                    // Notify the listener of the completion
		                    Intent bcast = new Intent();
		                    bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Replaces the static current playlist before the broadcast, so a
		                    // receiver calling getCurrentPlaylist sees the expanded one.
		                    this.currentPlaylist = expandedPlaylist;
		                    bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        this.broadcastManager.sendBroadcast(bcast);
	                	}
	        			// Runs after the expanded broadcast within the same intent, moving status
	        			// through SAVING to SAVED or ERROR_SAVING.
	        			if(saveAfterExpanding) {
	        				savePlaylist(expandedPlaylist, filename);
	        			}
	        		}
	                else if(!this.cancelled) {	// Expanded Playlist==null
	                	// A null result without a cancel flag is reported as ERROR_EXPANDING.
	                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	sendErrorBroadcast(null, playlistId);
	                }
            	}
            	else {	// Playlist==null
                	// Expansion needs an earlier load or setCurrentPlaylist.
                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, null);
            	}
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	// Save does not check the cancelled flag, and it uses whatever the current
            	// playlist is when the intent is handled.
            	this.setStatus(PlaylistStatus.SAVING);
            	// Use the global reference to the current playlist
            	Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }    
    
    /**
     * EXTRA_STATUS always carries the current status; the filename and playlist id are added only
     * when non-null, so receivers must allow either to be missing.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
        	bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
        	bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(bcast);
    }
    
    private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_PLAYLIST_LOADED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so getCurrentPlaylist returns the loaded playlist by the time
        // receivers get the broadcast.
        currentPlaylist = playlist;
        bcast.putExtra(EXTRA_FILENAME, filename);
        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(bcast);
    }
    
    private void sendPlaylistSavedBroadcast(String filename) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(bcast);    	
    }
}
