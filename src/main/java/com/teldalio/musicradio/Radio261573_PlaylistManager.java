/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it back to a file. onHandleIntent picks
 * the job by comparing the intent action with getActionPrefix() plus a suffix. Every step stores a
 * PlaylistStatus both in a field and in private shared preferences, so the static helpers such as
 * readStatus and isLoadingOrExpanding can report progress to other components. Outcomes go out as
 * local broadcasts carrying the file name, the playlist id or the status name. A successful load
 * or expand replaces the static currentPlaylist and notifies AudioService, and a CANCEL intent is
 * caught in onStartCommand so it can flag the running loader or builder.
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
 * Intents are handled one at a time on the worker thread, while onStartCommand and onDestroy run
 * on the main thread, which is why the fields both sides touch are volatile.
 */
public class Radio261573_PlaylistManager extends IntentService {
	
    /**
     * Loader of the latest load or save, replaced on each call so that onStartCommand and
     * onDestroy can mark the running one CANCELLED.
     */
    private volatile Playlist.PlaylistLoader store = null;
    /**
     * Builder of the latest expansion, kept so that a CANCEL or onDestroy can call cancel() on it.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Set only by a CANCEL intent and never cleared, so afterwards every LOAD with a file name and
     * every EXPAND with a current playlist in this instance ends as cancelled.
     */
    private volatile boolean cancelled = false;     
    /**
     * Mirrors the value last written to preferences; its name is sent as the STATUS extra of error
     * and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it is shared across service instances; replaced after a successful load or expand
     * and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Assigned in onCreate, so broadcasting works only after the service is created;
     * LocalBroadcastManager keeps the broadcasts inside the app process.
     */
    private LocalBroadcastManager broadcaster;
    
	public Radio261573_PlaylistManager() {
		super("Radio261573_PlaylistManager");
	}
	
     /**
     * Helper method for use by calling Activities.  Creates an explicit Intent
     * that loads the given playlist file without checking its age.
     * @param c            Calling context
     * @param fileName     Name of the file to load.
     */
    static Intent createLoadIntent(Context c, String fileName){
	    // A MAX_AGE of 0 turns off the stale check, because loadPlaylist compares ages only when
	    // the limit is above zero; an intent without this extra gets the one-day default in
	    // onHandleIntent instead.
	    Intent i = new Intent(Radio261573_PlaylistManager.getActionPrefix() + "action.LOAD", null, c, Radio261573_PlaylistManager.class);
	    i.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", fileName);
	    i.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return i;
	}

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader failed or was
     * cancelled. Each of these null cases except cancellation sets its own status; on cancellation
     * the status stays LOADING and onHandleIntent reports it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        
        // Create a new PlaylistLoader for reading the file
        store = new Playlist.PlaylistLoader();
        
        if (store != null) {
            PlaylistStatus newStatus = null;
            
            try {
                // Taken before the read, so time spent loading does not count toward the file's
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                
                store.load(this, fileName);
    			
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Check if the loaded file is stale, if a max age > 0 is requested
                    boolean fileStale = false;

                    // Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms ago,
                    // the file is stale; a negative age, from a stamp later than now, is stale
                    // too.
                    long ageMillis = currentTimeMillis - store.timestamp;
                    if (maxAgeMillis > 0) {
                        if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                            fileStale = true;
                        }
                    }

                    if (fileStale) {
                        // Don't load the playlist if the file is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Create a Playlist object from the loaded data
                    	playlist = store.getPlaylist(this);
                        // FRESH is stored before AudioService is told, so a status read during
                        // onPlaylistLoaded already sees it.
                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.hasFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            
            // The status is set here for exceptions and for a failed load; the other paths set it
            // inside the try.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return playlist;
    }
    
    /**
     * Read the Status value from the application preferences.
     * @param context
     * @return The last written Status value, or UNKNOWN if a value is not defined
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // valueOf throws IllegalArgumentException for a string that names no constant; saveStatus
        // writes name(), so any value it stored reads back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences file name must match the one in saveStatus, or readStatus only ever
        // sees UNKNOWN.
        SharedPreferences settings = context.getSharedPreferences("com.teldalio.musicradio.Radio261573.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.teldalio.musicradio.Radio261573.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Reports PLAYLIST_SAVED on success. A null playlist, a null or empty name, or an IOException
     * instead sets ERROR_SAVING and sends an error broadcast. Keeping the loader in store lets
     * onStartCommand mark it cancelled, while onDestroy leaves it alone during SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        
        // Update PlaylistManager status
        setStatus(PlaylistStatus.SAVING);

        try {
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            store.save(this, fileName);
        
            // Update PlaylistManager status
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
            
        } catch (IOException e) {
            e.printStackTrace();

            // Update PlaylistManager status
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Callers set the status before any error broadcast, since broadcastError reads this.status
     * for its STATUS extra.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Radio261573_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.teldalio.musicradio.Radio261573.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so a readStatus from another
                // component sees the new value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * fileName and playlistId are optional; a null value leaves its extra out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio261573_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Access the static Playlist which is currently loaded.
     * @return The currently loaded Playlist object.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Convenience method for checking the expand status.
     * @param context
     * @return True if the PlaylistManager's state == Status.EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method for checking the load status.
     * @param context
     * @return True if the PlaylistManager's state is Status.LOADING or Status.EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Convenience method for checking the save status.
     * @param context
     * @return True if the PlaylistManager's state is Status.SAVING or Status.EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
   
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is cancelled, by
        // setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            Playlist playlist = null;
				
			// LOAD ends in one of three ways: PLAYLIST_LOADED with the playlist id,
			// PLAYLIST_NOT_LOADED with the status, or an ERROR broadcast for a missing name or a
			// cancellation.
			if ((Radio261573_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
			    setStatus(PlaylistStatus.LOADING);

			    final String fileName = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
			    // Without the extra the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
			    final long maxAgeMillis = intent.getLongExtra(
			            "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);
			    if (fileName != null && !"".equals(fileName)) {
				    playlist = loadPlaylist(fileName, maxAgeMillis);
			            
                    // Checked after the load returns, because a CANCEL arriving meanwhile only
                    // flips flags; a cancelled builder left from an earlier EXPAND also turns this
                    // load into CANCELLED_LOADING.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
			            if (playlist != null) {
			                if (playlist != null) {
			                    Intent broadcastIntent = new Intent();
			                    broadcastIntent.setAction(Radio261573_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			                    // Assigned before the broadcast is sent, so receivers calling
			                    // getCurrentPlaylist get the new playlist.
			                    currentPlaylist = playlist;
			                    broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", fileName);
			                    broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			                    broadcaster.sendBroadcast(broadcastIntent);
			                }
			            } else {
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(Radio261573_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // The STATUS extra carries the reason loadPlaylist stored, such as
			                // STALE or NOT_FOUND.
			                broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", this.status.name());
			                broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", fileName);
			                broadcaster.sendBroadcast(broadcastIntent);
			            }
                    }
			    } else {
			        setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(fileName, null);
			    }
			} else if ((Radio261573_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
			    // EXPAND rebuilds the current playlist with tracks from four string-array
			    // resources, then optionally saves it.
			    setStatus(PlaylistStatus.EXPANDING);
  
			    // Expand the playlist and possibly save it
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
			    
			    boolean saveAfterExpanding = false;
			    String filePath = "";

			    // Read once into a local, so a setCurrentPlaylist call during the build cannot
			    // swap the source.
			    final Playlist current = currentPlaylist;
			    playlist = null;
			    if (current != null) {
		            final String playlistId = current.id;

		            // All four resource ids must be supplied; the default 0 names no resource, and
		            // getStringArray throws Resources.NotFoundException for it.
		            filesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", 0);
			        titlesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
			        descriptionsResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	
	                filePath = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
	                // A missing FILENAME gives null, which passes the empty-string test; with the
	                // flag set, savePlaylist then reports ERROR_SAVING.
	                saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			        if (cancelled) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, current.id);
			        } else if (current != null) {
			            Resources res = getResources();
			
			            if (res != null) {
			                expander = new Playlist.PlaylistBuilder(current.id, current.name);
			                if (expander != null) {
			                    Playlist.PlaylistBuilder playlistBuilder = expander;
			    
			                    String[] files = res.getStringArray(filesResId);
			                    String[] titles = res.getStringArray(titlesResId);
			                    String[] descriptions = res.getStringArray(descriptionsResId);
			                    String[] trackTypes = res.getStringArray(trackTypesResId);
			    
			                    playlistBuilder.creator = current.creator;
			                    playlistBuilder.location = current.location;
			                    playlistBuilder.annotation = current.annotation;
			                    playlistBuilder.image = current.image;
			    
			                    playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
			                }
			            }
			        }
			
	                // A CANCEL during the build marks the builder cancelled, and that takes
	                // precedence over any playlist the build returned.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                } else {
	                    if (playlist != null) {
	                        // The steps run in this order: EXPANDED status, AudioService notified,
	                        // currentPlaylist replaced and broadcast, then the optional save,
	                        // which moves the status on to SAVING and then SAVED or ERROR_SAVING.
	                        setStatus(PlaylistStatus.EXPANDED);
	                        // The service is passed the newly built, expanded playlist.
	                        AudioService.onPlaylistExpanded(playlist);

	                        if (playlist != null) {
	                            Intent broadcastIntent = new Intent();
	                            broadcastIntent.setAction(Radio261573_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                            currentPlaylist = playlist;
	                            broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                            broadcaster.sendBroadcast(broadcastIntent);
	                        }

	                        if (saveAfterExpanding) {
	                        	savePlaylist(playlist, filePath);
	                        }
	                    } else if (!cancelled) {
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, playlistId);
	                    }
	                }
			    } else {
	                // There is no current playlist to expand, so the error carries neither a file
	                // name nor an id.
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	            }
			} else if ((Radio261573_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
			    setStatus(PlaylistStatus.SAVING);
			    final String fileName = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; a null playlist or a missing file name ends
                // as ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
			} else if ((Radio261573_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL takes effect while
        // onHandleIntent is still busy with an earlier job, instead of waiting its turn in the
        // queue.
        if (intent != null && (Radio261573_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
        	cancelled = true;
        	
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        	
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() without a start id ends the service even with intents still queued;
            // onDestroy then cancels any running load or build.
            stopSelf();
        }
        
        // super queues the intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }
	
}
