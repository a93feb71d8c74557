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
 * IntentService that loads, expands and saves one playlist on its worker thread, records its state
 * in shared preferences and reports results as local broadcasts.
 */
public class Radio261580_PlaylistManager extends IntentService
{
	/**
	 * Static so the playlist outlives each service instance; set after a successful load or expand
	 * and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;


	/*
	 * Preferences
	 */
	static final String PREFS_NAME = "com.teldalio.musicradio.Radio261580.PlaylistManager";
	/**
	 * Holds the name of a PlaylistStatus constant, written by setStatus and parsed back by
	 * getStatus.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";  // PlaylistStatus
    
	
	/*
	 * Broadcast actions and parameters
	 */
	private static final String ACTION_PREFIX = "com.teldalio.musicradio.Radio261580.PlaylistManager.";
	// Intent extras use a prefix without the station part.
	private static final String EXTRA_PREFIX = "com.teldalio.musicradio.PlaylistManager.";
	/**
	 * Every broadcast adds this category, so receiver filters must match it.
	 */
	private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
	public static final String PARAM_IN_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String PARAM_OUT_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String PARAM_OUT_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/*
	 * Intent actions
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";															
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";		
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/*
	 * Intent parameters
	 */
	private static final String PARAM_IN_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String PARAM_IN_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";							
	private static final String PARAM_IN_TITLES_RES_ID =EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String PARAM_IN_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_IN_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is an empty string; expanding then never saves.
	 */
	public static final String PARAM_IN_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";		
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never reset, so every later LOAD and
	 * EXPAND in this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;


	
	public Radio261580_PlaylistManager()
	{
		super("Radio261580_PlaylistManager");
	}
	

	
	/**
	 * Creates an intent to load a playlist from a playlist file.
	 * @param context
	 * @param filename - filename of the playlist file.
	 * @return intent to load the specified play list.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio261580_PlaylistManager.class);
        intent.putExtra(PARAM_IN_FILENAME,filename);
        // Zero turns off the age check, so a load created here accepts a file of any age; a LOAD
        // intent without this extra defaults to 24 hours instead.
        intent.putExtra(PARAM_IN_MAX_AGE_MILLISECS, 0L);  // Skip the max age check.
        return intent;
	}


	
	/**
	 * Load a playlist.
	 * @param filename - filename of the playlist file.
	 * @return the loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader)
		{
			try 
			{
				// Check the age of the file against the max allowed age.
				long currentAge = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Age is now minus the file's last-modified time; a negative value means a
				// modification time in the future, and that file is treated as stale.
				long playlistAge = currentAge - playlistLoader.timestamp;
				
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					// If loading was cancelled or has failed, return null.
					if (playlistLoader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// If the file age is valid, load the playlist.
					if (maxAgeMillisecs <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMillisecs))
					{
						playlist = playlistLoader.getPlaylist(this);
						
						// FRESH is recorded before null is checked, so a loader that returns null
						// still leaves this status.
						setStatus(PlaylistStatus.FRESH);
				    	// Set the playlist for the audio service.
				    	AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// File is too old to load.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
    	return playlist;
	}
	

	
	/**
	 * Returns the current status for the playlist manager service.
	 * Use this method with caution. The status value could be different after this call returns.
	 * @param context
	 * @return status of the playlist manager service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,0);
		if (null != prefs && prefs.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	
	/**
	 * Returns the action prefix for the playlist manager service.
	 * @return action prefix of the playlist manager service.
	 */
	static public String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	

	
	/**
	 * Sets a reference to the currently loaded playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	
	/**
	 * Workhorse method for saving a playlist to a file.
	 * @param filename - filename of the playlist file.
	 * @param playlist - the playlist to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
	    	setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist );
			if (null == playlistLoader)
			{
				return;
			}

			// Save the playlist to a file.
			try 
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

    			// Send the intent to any currently registered receivers.
    			broadcastPlaylistSaved(filename);
    			// Returning here keeps a successful save from falling through to the error status
    			// and broadcast below.
    			return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
   			} 
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Send the intent to any currently registered receivers.
	    broadcastError(filename, null);
	}
	

	/**
	 * Updates the in-memory field and the preference together, so same-process callers of
	 * getStatus see the service's last state.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) 
	{
    	// Construct a Intent that Receivers using this BroadcastManager can filter for and respond to.
		Intent intent = new Intent();

		// Set the intent action to use for the filter.
    	intent.setAction(BROADCAST_PLAYLIST_SAVED); 
        intent.addCategory(BROADCAST_CATEGORY);
    	
    	// Include parameters to inform the app of the status and any other required data.
    	intent.putExtra(PARAM_IN_FILENAME, filename);

    	// Send the intent to any currently registered receivers.
    	broadcastManager.sendBroadcast(intent); 
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,0);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the caller's
				// following broadcast goes out.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) 
	{
    	// Construct a Intent that Receivers using this BroadcastManager can filter for and respond to.
		Intent intent = new Intent();

		// Set the intent action to use for the filter.
    	intent.setAction(BROADCAST_PLAYLIST_ERROR); 
        intent.addCategory(BROADCAST_CATEGORY);
    	
    	// Include parameters to inform the app of the status and any other required data.
    	intent.putExtra(PARAM_OUT_STATUS, this.status.name());
    	if (filename != null)
    		intent.putExtra(PARAM_IN_FILENAME, filename);
    	if (playlistId != null)
    		intent.putExtra(PARAM_OUT_PLAYLIST_ID, playlistId);
    	
    	// Send the intent to any currently registered receivers.
    	broadcastManager.sendBroadcast(intent); 
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		boolean isExpanding = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			isExpanding = true;
		return isExpanding;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		boolean isLoading = false;
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading and, in isSaving, as saving, because an expand may end with
		// a save.
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING)
			isLoading = true;
		return isLoading;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		boolean isSaving = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING)
			isSaving = true;
		return isSaving;
	}
	
	@Override
    public void onCreate()
    {
        super.onCreate();

    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy()
    {
		// A running save is left to finish; only load and build work is cancelled here.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel any file loading operations.
			if (null != playlistLoader)
			{
				if (playlistLoader.isPending() ||
						playlistLoader.isRunning())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null != playlistBuilder && 
				(playlistBuilder.isPending() ||
						playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}
    	super.onDestroy();
    }
	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (null != intent)
		{
			// First get the action and validate it.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// Handle the LOAD action
				setStatus(PlaylistStatus.LOADING);
				
		    	// Extract the filename and maximum age parameters from this Intent.
				final String filename = intent.getStringExtra(PARAM_IN_FILENAME);
				// Missing age defaults to 24 hours in milliseconds.
				final long maxAgeMillisecs = intent.getLongExtra(PARAM_IN_MAX_AGE_MILLISECS, 
						86400000L);  // 24 hours
				
				if (null == filename || "".equals(filename))
				{
					// Playlist loader was not provided a filename to load.
					// Broadcast BROADCAST_PLAYLIST_ERROR.
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			
		    		// Send the intent to any currently registered receivers.
		    		broadcastError(filename, null);
				}
				else
				{
					// Runs on the IntentService worker thread.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading returns, so a cancel that arrives mid-load turns any
					// loaded playlist into a CANCELLED_LOADING error broadcast.
					if (cancelled ||
							(null != playlistLoader && playlistLoader.isCancelled()) ||
							(null != playlistBuilder && playlistBuilder.isCancelled()))
					{
						// User cancelled the file loading process.
						// Broadcast BROADCAST_PLAYLIST_ERROR.
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);

		    			// Send the intent to any currently registered receivers.
		    			broadcastError(filename, null);
					}
					else
					{
						if (null != playlist)
						{
			    	    	// Construct a Intent that Receivers using this BroadcastManager can filter for and respond to.
							Intent broadcastIntent = new Intent();

							// Use the default category.
		    	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    	    		broadcastIntent.addCategory(BROADCAST_CATEGORY);
		    	    		
	    					// Stored before the broadcast is sent, so receivers that call
	    					// getCurrentPlaylist see the new playlist.
	    					currentPlaylist = playlist;
	    					
	    					// Include parameters to inform the app of the status and any other required data.
	    					broadcastIntent.putExtra(PARAM_IN_FILENAME, filename);
	    					broadcastIntent.putExtra(PARAM_OUT_PLAYLIST_ID, playlist.id);
	    					
				    		// Send the intent to any currently registered receivers.
				    		broadcastManager.sendBroadcast(broadcastIntent); 		    		
						}
						else
						{
	    					// Construct a Intent that Receivers using this BroadcastManager can filter for and respond to.
							Intent broadcastIntent = new Intent();

							// Set the intent action to use for the filter.
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    	    			broadcastIntent.addCategory(BROADCAST_CATEGORY);
	    	    			
	    	    			// Set the status code that may explain why the load failed.
					    	broadcastIntent.putExtra(PARAM_OUT_STATUS, status.name());
					    	
					    	// Include any other relevant parameters.
					    	broadcastIntent.putExtra(PARAM_IN_FILENAME, filename);
	
					    	// Send the intent to any currently registered receivers.
					    	broadcastManager.sendBroadcast(broadcastIntent); 
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				// Handle the EXPAND action
				setStatus(PlaylistStatus.EXPANDING);
				
		    	// Extract the resource IDs, the filename, and save flag parameters from this Intent.

				// Use the current playlist in process.
				Playlist playlist = null;

				// Local copy so the whole expand works on one playlist even if the static field
				// changes meanwhile.
				Playlist currentPlaylist = Radio261580_PlaylistManager.currentPlaylist;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				
				// The current playlist is required.
				if (currentPlaylist == null)
				{
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);

	    			// Send the intent to any currently registered receivers.
		    		broadcastError(null, null);
				}
				else
				{
					playlistId = currentPlaylist.id;
					// Zero is the default for a missing extra; getStringArray with 0 would fail,
					// so callers must supply all four resource ids.
					filesResId = intent.getIntExtra(PARAM_IN_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(PARAM_IN_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(PARAM_IN_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(PARAM_IN_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(PARAM_IN_FILENAME);
					// A null filename keeps the flag, so savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = ("".equals(filename)) ? 
							false :
							intent.getBooleanExtra(PARAM_IN_SAVE_AFTER_EXPANDING, false);

					
					if (cancelled)
					{
						// User cancelled the expanding process.
						// Broadcast BROADCAST_PLAYLIST_ERROR.
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			
		    			// Send the intent to any currently registered receivers.
		    			broadcastError(null, currentPlaylist.id);
					}
					else if (null != currentPlaylist)
					{
						Resources resources;
						resources =  getResources();
						
						if (null != resources)
						{
							
							playlistBuilder = new Playlist.PlaylistBuilder( currentPlaylist.id, currentPlaylist.title );
							if (null != playlistBuilder)
							{
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								
								// Copy the station details into the playlist builder.
								playlistBuilder.stationName = currentPlaylist.stationName;
								playlistBuilder.avatar = currentPlaylist.avatar;
								playlistBuilder.stationCode = currentPlaylist.stationCode;
								playlistBuilder.stationDetails = currentPlaylist.stationDetails;

								// The four arrays are passed in matching order; the builder
								// receives station details first so the built playlist carries
								// them.
								playlist = playlistBuilder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					
					// A builder left from an earlier intent is still checked here, so a past
					// cancel also marks this expand as cancelled.
					if (null != playlistBuilder && playlistBuilder.isCancelled())
					{
						// User cancelled the queue populating process.
						// Broadcast BROADCAST_PLAYLIST_ERROR.
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);

		    			// Send the intent to any currently registered receivers.
		    			broadcastError(null, playlistId);
					}
					else
					{
						if (null != playlist)
						{
							setStatus(PlaylistStatus.EXPANDED);

					    	// Notify the audio service that the playlist was expanded.
					    	AudioService.onPlaylistExpanded(playlist);
					    	
					    	
					    	if (null != playlist)
					    	{
				    	    	// Construct a Intent that Receivers using this BroadcastManager can filter for and respond to.
								Intent broadcastIntent = new Intent();

								// Use the default category.
			    	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    	    		broadcastIntent.addCategory(BROADCAST_CATEGORY);
			    	    		
								// Replaced before broadcasting so receivers and a following save
								// see the expanded playlist.
								Radio261580_PlaylistManager.currentPlaylist = playlist;
		    					
		    					
		    					// Include parameters to inform the app of the status and any other required data.
		    					broadcastIntent.putExtra(PARAM_OUT_PLAYLIST_ID, playlist.id);
		    					
					    		// Send the intent to any currently registered receivers.
					    		broadcastManager.sendBroadcast(broadcastIntent); 		    		
					    	}
					    	
					    	if (saveAfterExpanding)
					    	{
					    		savePlaylist(playlist, filename);
					    	}
						}
						else if (!cancelled)
						{
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
			    			
			    			// Send the intent to any currently registered receivers.
			    			broadcastError(null, playlistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				// Handle the SAVE action
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current, possibly null, which ends in ERROR_SAVING.
				savePlaylist( currentPlaylist, intent.getStringExtra(PARAM_IN_FILENAME) );
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	   @Override
	    public int onStartCommand(Intent intent, int flags, int startId)
	    {
		   // Runs on the main thread as soon as the intent arrives, ahead of queued work, so
		   // cancel can interrupt the current task.
		   final String action = (intent != null) ? intent.getAction() : null;
			if (action != null)
			{ 		
				if (ACTION_CANCEL.equals(action)) 
				{
	   				cancelled = true;
					// Cancel any file loading operations.
					if (null != playlistLoader)
					{
						playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
	   				if (null != playlistBuilder)
					{
	   					playlistBuilder.cancel();
					}
					// Stops the service after the queue drains; the flag and states set above make
					// the running task report cancellation.
					stopSelf();
				}
				
			}
	        return super.onStartCommand(intent, flags, startId);
	    }

	
}
