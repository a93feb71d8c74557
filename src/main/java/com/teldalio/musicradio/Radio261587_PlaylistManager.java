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
 * An {@link IntentService} that loads, expands and saves the current playlist
 * and reports the results with local broadcasts.
 */
public class Radio261587_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives each service instance and can be read through
     * getCurrentPlaylist() by callers without a service reference.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; the same holds for loader, expander and cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

	public Radio261587_PlaylistManager() {
		super("Radio261587_PlaylistManager");
	}
	
	/**
	 * Returns an intent that makes this service load the playlist file with the
	 * specified file name, whatever the age of the file.
	 * 
	 * @param context a context to create the intent against
	 * @param filename the name of the file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		//create the intent to load a playlist file
		Intent intent = new Intent("com.teldalio.musicradio.Radio261587.PlaylistManager.action.LOAD", null,
				context, Radio261587_PlaylistManager.class);
		//set the extra parameters describing the task
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, so the file loads however
		// old it is; without this extra the one-day default from onHandleIntent would apply.
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	/**
	 * Returns null when loading was cancelled or failed, when the file is stale, missing or
	 * unreadable; in each failure but cancellation the status is set before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		// Works on a local copy because onStartCommand and onDestroy can touch the loader field
		// from the main thread meanwhile.
		Playlist.PlaylistLoader localLoader = loader;
		if (localLoader != null) {
			long now = System.currentTimeMillis();
			PlaylistStatus newStatus;
			try {
				//open the file and set the timestamp
				localLoader.load(this, filename);
				if (localLoader.isCancelled() || localLoader.hasFailed()) {
					if (!localLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long lastModified = localLoader.timestamp;
				
				//with a positive maximum age, reject files that are too old or dated in the future
				long fileAge = now - lastModified;
				// Example: with maxAge 86400000 (one day), a file modified 25 hours ago gives
				// fileAge 90000000, which is over the limit and so STALE; a negative age means a
				// timestamp later than now.
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				//load the playlist
				playlist = localLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				//notify any waiting AudioService that a playlist has been loaded
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			} catch (IOException e) {
				newStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status saved by saveStatus, so it reflects the last operation even from another
	 * component or after the service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		//try to open the shared file
		SharedPreferences playlistState = context.getSharedPreferences("com.teldalio.musicradio.Radio261587.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistState != null) {
			//read the status
			if (playlistState.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a constant
				// of PlaylistStatus.
				status = PlaylistStatus.valueOf(playlistState.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Gets the prefix for action strings that need to be handled by this service.
	 * @return the prefix for all action strings
	 */
	public static String getActionPrefix() {
		return "com.teldalio.musicradio.Radio261587.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /*
    Save a playlist to a file.

    @param playlist the playlist to save
    @param filename the file name to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus newStatus;
        // An empty or null file name is rejected before a loader is made, and the failure is both
        // saved and broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            newStatus = PlaylistStatus.ERROR_SAVING;
            setStatus(newStatus);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel arriving now marks this saving loader rather
            // than the one used for loading.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                newStatus = PlaylistStatus.SAVED;
                setStatus(newStatus);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_SAVING;
                setStatus(newStatus);
                broadcastError(filename, null);
            }
        }
    }

    /*
    Update the status of the loader.

    @param newStatus the new status of the loader
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory status is what broadcastError and the NOT_LOADED broadcast report; the
        // persisted copy is what readStatus and the is* checks see.
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /*
    Send an Intent to indicate that a playlist was saved.

    @param filename the name of the file that was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        //notify any waiting activity that the playlist was saved
        Intent broadcast = new Intent();
        broadcast.setAction("com.teldalio.musicradio.Radio261587.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /*
    Store a status value under the given name in the shared preferences,
    so that it persists even if the application stops.
    */
    private void saveStatus(String name, PlaylistStatus status) {
        //try to open the shared preferences file
        final int MODE = Context.MODE_PRIVATE;
        SharedPreferences playlistState = getSharedPreferences("com.teldalio.musicradio.Radio261587.PlaylistManager", MODE);
        if (playlistState != null) {
            //write the status value
            SharedPreferences.Editor editor = playlistState.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so the status is on disk before the next step's
                // broadcast goes out.
                editor.commit();
            }
        }
    }

    /*
    Send a broadcast notifying anyone listening that a load, expand or
    save operation failed or was cancelled.

    @param filename the filename that caused the error, if any
    @param playlistId the id of the playlist associated with the error, if any
     */
    private void broadcastError(String filename, String playlistId) {
        //notify any waiting activity that an error occurred
        //  we pass the playlist status to indicate the problem
        Intent broadcast = new Intent();
        broadcast.setAction("com.teldalio.musicradio.Radio261587.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it stands, so setStatus must be called before this method
        // for listeners to get the right cause.
        broadcast.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
    Determine from the status in the shared preferences if a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*
    Determine from the status in the shared preferences if a playlist is being loaded
    or expanded.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*
    Determine from the status in the shared preferences if a playlist is being saved
    or expanded.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
    	// A loader that is saving is left running so a cancel or teardown does not interrupt a
    	// write halfway.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isRunning() || loader.isPending())) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}	        
    	}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
    	
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// gets called on a background thread
        if (intent == null) {
            return;
        }

		final String action = intent.getAction();
		if ("com.teldalio.musicradio.Radio261587.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
			// With no max-age extra, files older than one day (86400000 ms) are rejected as stale.
			final long maxAge = intent.getLongExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			//we can only load a valid file
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				//try to load the file
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				//did the thread get stopped?
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							//notify any waiting activity that playlist loading went OK
							Intent broadcast = new Intent();
							broadcast.setAction("com.teldalio.musicradio.Radio261587.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						//indicate that there was a problem loading the playlist
						Intent broadcast = new Intent();
						broadcast.setAction("com.teldalio.musicradio.Radio261587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
        } else if ("com.teldalio.musicradio.Radio261587.PlaylistManager.action.EXPAND".equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	//expand an already loaded playlist using the specified resources as part of this app
        	String playlistId;
			Playlist loaded = currentPlaylist;
			if (loaded != null) {
				playlistId = loaded.id;
	        	final int filesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", 0);
	        	final int titlesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
	        	final int descriptionsResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        	final int trackTypesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        	final String filename = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
	        	// Only saves when a file name was given and the caller asked; a null file name
	        	// still passes this check and is rejected later in savePlaylist.
	        	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        	
	        	Playlist playlist = null;
	    		if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					playlist = null;
	    		} else {
	    			if (loaded != null) {
				        Resources res = getResources();
				        if (res != null) {
				        	expander = new Playlist.PlaylistBuilder(loaded.id, loaded.name);
				        	if (expander != null) {
				        		//load the resource arrays
				        		String[] fileNames = res.getStringArray(filesResId);
				        		String[] titles = res.getStringArray(titlesResId);
				        		String[] descriptions = res.getStringArray(descriptionsResId);
				        		String[] trackTypes = res.getStringArray(trackTypesResId);
				        		
			            		//first put in the original track information so we don't lose file names
			            		expander.fileNames = loaded.fileNames;
			            		expander.titles = loaded.titles;
			            		expander.descriptions = loaded.descriptions;
			            		expander.trackTypes = loaded.trackTypes;
				        		
		            			//then expand it using the resource arrays
		            			playlist = expander
		            					.addTracks(fileNames, titles, descriptions, trackTypes).build();
				        	}
				        }	    				
	    			}
	    		}
	    		
	    		// A cancel during build returns without an EXPANDED status or a save.
	    		if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
	    		
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					//notify any waiting AudioService about the expansion of the loaded playlist
					AudioService.onPlaylistExpanded(playlist);

					//notify any waiting activity that playlist expansion went OK
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.teldalio.musicradio.Radio261587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					//save the playlist if the caller asked
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
        } else if ("com.teldalio.musicradio.Radio261587.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filename);
        }
	}
	
	@Override
	public int onStartCommand(Intent moreIntent, int flags, int startId) {
		// a cancel request is handled here on the main thread so it can
		// interrupt the task running in onHandleIntent
        if (moreIntent != null) {
            final String action = moreIntent.getAction();
            if ("com.teldalio.musicradio.Radio261587.PlaylistManager.action.CANCEL".equals(action)) {
                // Sets the flag and cancels the workers here on the main thread, because a worker
                // busy in onHandleIntent would otherwise receive the cancel only after the current
                // task had finished.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() triggers onDestroy, which again cancels any loader or expander still
                // active unless a save is running.
                stopSelf();
            }
		}
		return super.onStartCommand(moreIntent, flags, startId);
	}
}
