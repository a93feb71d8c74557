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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists one request at a time on its worker
 * thread, recording progress in shared preferences and reporting results through local broadcasts.
 */
public class Radio261560_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_NAME = "com.teldalio.musicradio.";
	private static final String BASE_ACTION = "Radio261560_PlaylistManager"; 
	private static final String SERVICE_PREFIX = PACKAGE_NAME + "Radio261560.PlaylistManager";
	private static final String EXTRA_PREFIX = PACKAGE_NAME + "PlaylistManager";
    
	//actions for commands to the service
    public static final String ACTION_LOAD              = SERVICE_PREFIX + ".action.LOAD"; 
    public static final String ACTION_EXPAND            = SERVICE_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE              = SERVICE_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL            = SERVICE_PREFIX + ".action.CANCEL";

    //extras
    public static final String EXTRA_FILES_RES_ID       = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID      = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME           = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS             = EXTRA_PREFIX + ".extra.STATUS";

    //messages broadcast by the service for various purposes
    public static final String BROADCAST_PLAYLIST_LOADED    = SERVICE_PREFIX + ".broadcast.PLAYLIST_LOADED"; 
    public static final String BROADCAST_PLAYLIST_NOT_LOADED= SERVICE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED"; 
    public static final String BROADCAST_PLAYLIST_EXPANDED  = SERVICE_PREFIX + ".broadcast.PLAYLIST_EXPANDED"; 
    public static final String BROADCAST_PLAYLIST_SAVED     = SERVICE_PREFIX + ".broadcast.PLAYLIST_SAVED";
    
    public static final String BROADCAST_ERROR              = SERVICE_PREFIX + ".broadcast.ERROR";
    
	//SharedPreferences to store status of service
	private static final String PREFS_NAME = SERVICE_PREFIX;

	private static final String STATUS = "STATUS";

	//fields
	private static Playlist loadedPlaylist;
	
    //to enable sending msgs to anyone interested on completion events
	private LocalBroadcastManager broadcastManager;
	
	//services related fields
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile PlaylistBuilder expander;
	private volatile PlaylistLoader loader;
	private volatile boolean cancelled;
	
	
   /**
	*  Constructor
	*/
	public Radio261560_PlaylistManager() {
		// The worker thread is named after BASE_ACTION, which is not one of the action strings the
		// service handles.
		super(BASE_ACTION);
    }

	
   /**
	* Helper method for creating intents for starting this service with action ACTION_LOAD.
    *
    * @param filename filename to be loaded
    */
   static Intent createLoadIntent(Context context, String filename) {
       // Setting the class as the component makes this an explicit intent, so only this service
       // receives it.
       Intent intent = new Intent(ACTION_LOAD, null, context, Radio261560_PlaylistManager.class);
       intent.putExtra(EXTRA_FILENAME, filename);
       //max age of playlist 0=don't care
       intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
       return intent;
   }

   
   /**
    * Loads a playlist and checks to see if it is fresh enough to be used.
    * Use is defined as either MAX_AGE_MILLISECS <= 0 or age <= MAX_AGE_MILLISECS.
    * The file is loaded before its age is checked.
    * <p>
    * @param filename       filename and path information for file
    * @param maxAgeMillisecs if supplied, represents number of milliseconds after which a Playlist
    * is considered stale (ignored it it's <= 0)
    * @return the loaded Playlist, or null if it couldn't be loaded or is too old
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
       // Stays null on every failure path, so callers only have to check the return value and read
       // the status.
       Playlist p = null;
       
       loader = new PlaylistLoader();
       if (loader==null) {
           return null;
       }

       try {
           // The time is taken before loading, so a slow load does not count towards the
           // playlist's age.
           long now = System.currentTimeMillis();
           loader.load(this, filename);
           if (!loader.isCancelled() && !loader.hasFailed()) {
	           // Example: a timestamp 90000000 ms in the past with a maximum of 86400000 is stale;
	           // a negative age means a timestamp in the future, which is also rejected.
	           long age = now - loader.timestamp;
	           if (maxAgeMillisecs>0 && (age<0 || age>maxAgeMillisecs)) {
	        	   //loaded playlist is too old
	               setStatus(PlaylistStatus.STALE);
	               p = null;
	           }
	           else {
	        	   //loaded playlist not too old
	        	   p = loader.getPlaylist(this);
			       // The status is set before AudioService is notified, so a status read from
			       // inside that callback already shows FRESH.
			       setStatus(PlaylistStatus.FRESH);
			       
			       //send Playlist to our media Service
			       AudioService.onPlaylistLoaded(p);
			   }
           } else if (loader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
           }
       } catch (FileNotFoundException e) {
    	   // A missing file is a normal outcome, so no stack trace is printed; the null return
    	   // leads to a NOT_LOADED broadcast.
    	   setStatus(PlaylistStatus.NOT_FOUND);
       } catch (IOException e) {
           e.printStackTrace();
           setStatus(PlaylistStatus.ERROR_LOADING);
       }
       return p;
    }


   /**
    * Reads current service status stored in preferences
    * @return latest playlist service status stored in preferences
    */
   static PlaylistStatus readStatus(ContextWrapper cw) {
	   PlaylistStatus status = PlaylistStatus.UNKNOWN;
	   SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	   // Without a stored value the result is UNKNOWN; a stored name that matches no enum constant
	   // makes valueOf throw.
	   if (prefs!=null && prefs.contains(STATUS)) {
		   status = PlaylistStatus.valueOf(
				   prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
	   }
	   return status;
   }
   
   
   public static String getActionPrefix() {
	   // Every action and broadcast built from SERVICE_PREFIX starts with this string, so
	   // receivers can match on the prefix.
	   return SERVICE_PREFIX + ".";
   }
   

   static void setLoadedPlaylist(Playlist p) {
	   loadedPlaylist = p;
   }
   
   
   /**
    * Saves the supplied Playlist to the given filename.
    * 
    * @param playlist the Playlist to be saved
    * @param filename filename within app's private dir
    */
   private void savePlaylist(Playlist playlist, String filename) {
	   try {
		   // A null playlist or an empty filename gives ERROR_SAVING without touching any file.
		   if (playlist != null && filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new PlaylistLoader(playlist);
				if (loader!=null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
		   }
	    }
	    catch (IOException e) {
		   e.printStackTrace();
	    }
	    // Reached on IOException and on rejected input; a successful save returns before this
	    // point.
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
   		return;
   }

   
   private void setStatus(PlaylistStatus status) {
	   this.status = status;
	   // Every status change is written to preferences, so the static is* helpers can read it from
	   // other components without binding to the service.
	   writeStatus(STATUS, status);
   }
   
   
   private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();

		// The Action defines what this Intent is broadcasting
		// Action categories help receivers filter broadcasts
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);

		// Required for broadcasts from an IntentService to a Service or Activity
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add filename to extras
		localIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(localIntent);
   }

   
   private void writeStatus(String key, PlaylistStatus status) {
	   SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	   if (prefs!=null) {
		   SharedPreferences.Editor prefsEd = prefs.edit();
		   if (prefsEd!=null) {
			   prefsEd.putString(key, status.name());
			   // commit() writes synchronously; because this runs on the worker thread, the status
			   // is on disk before the next step starts.
			   prefsEd.commit();
		   }
	   }
   }


   
   private void broadcastError(String filename, String playlistId) {
	   Intent localIntent = new Intent();
	
	   // The Action defines what this Intent is broadcasting
	   // Action categories help receivers filter broadcasts
	   localIntent.setAction(BROADCAST_ERROR);
	
	   // Required for broadcasts from an IntentService to a Service or Activity
	   localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
	   // Add our status to the data
	   localIntent.putExtra(EXTRA_STATUS, status.name());
	
	   // Add filename to extras if we have it
	   if (filename != null){
	       localIntent.putExtra(EXTRA_FILENAME, filename);
	   }
	   // Add playlistId to extras if we have it
	   if (playlistId != null){
	       localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	   }
	   
	   // Broadcasts the Intent to receivers
	   broadcastManager.sendBroadcast(localIntent);
   }

   
   /**
    * Returns most recently loaded or expanded Playlist.  The BROADCAST_PLAYLIST_LOADED
    * or BROADCAST_PLAYLIST_EXPANDED broadcast should already have been received
    * before this method is called.
    * @return most recently loaded or expanded Playlist
    */
   static Playlist getLoadedPlaylist() {
	   // This is a static field shared by all callers; it holds whatever the last load or expand
	   // stored, and may be null.
	   return loadedPlaylist;
   }
   
   
   /**
    * Checks shared preferences for result of last action of this service and returns a true if it is PlaylistStatus.EXPANDING
    * @return true if status is PlaylistStatus.EXPANDING
    */
   static boolean isExpanding(ContextWrapper cw) {
	   PlaylistStatus status = readStatus(cw);
       return status == PlaylistStatus.EXPANDING;
   }
   
   
   /**
    * Checks shared preferences for result of last action of this service and returns a true if it is
    * PlaylistStatus.LOADING or PlaylistStatus.EXPANDING
    * @return true if status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING
    */
   static boolean isLoading(ContextWrapper cw) {
	   PlaylistStatus status = readStatus(cw);
       // EXPANDING counts as loading because expanding replaces the loaded playlist.
       return status == PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
   }
   
   
   /**
    * Checks shared preferences for result of last action of this service and returns a true if it is
    * PlaylistStatus.SAVING or PlaylistStatus.EXPANDING
    * @return true if status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING
    */
   static boolean isSaving(ContextWrapper cw) {
	   PlaylistStatus status = readStatus(cw);
       // EXPANDING counts as saving because an expand request may save its result afterwards.
       return status == PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
   }


   /* (non-Javadoc)
    * @see android.app.IntentService#onCreate()
    */
   @Override
   public void onCreate() {
	   super.onCreate();
	   //get reference to broadcast manager
	   broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   
   /* (non-Javadoc)
    * @see android.app.IntentService#onDestroy()
    */
   @Override
    public void onDestroy() {
		//cancel any activity that hasn't completed processing if we're not actually saving to file
   	   if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending())) {
			// A save in progress is left running so the file is not left half written.
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
	    if (expander!=null && (expander.isRunning() || expander.isPending())) {
		    expander.cancel();
	    }
	    super.onDestroy();
    }

 
   /**
    * Processes requests to load, expand and save playlists.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
	   if (intent != null) {
		   String action = intent.getAction();
		   
		   if (ACTION_LOAD.equals(action)) {
		       setStatus(PlaylistStatus.LOADING);
			   Playlist pl = null;
			   final String filename = intent.getStringExtra(EXTRA_FILENAME);
			   // Without the extra the maximum age is one day (86400000 ms); createLoadIntent
			   // passes 0 to disable the check.
			   final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			   if (filename != null && !"".equals(filename)) {
				   pl = loadPlaylist(filename, maxAge);
			   }
			   else {
			       setStatus(PlaylistStatus.ERROR_LOADING);
			       broadcastError(filename, null);
			       return;
			   }

			   //cancel if asked to
			   if (cancelled || loader!=null && loader.isCancelled() || expander!=null && expander.isCancelled()) {
			       setStatus(PlaylistStatus.CANCELLED_LOADING);
			       broadcastError(filename, null);
			       return;
			   }
			   
			   if (pl!=null) {
				   // Broadcasts the Intent to notify we're done loading playlist
				   if (pl != null) {
					   Intent localIntent = new Intent();
					
					   // The Action defines what this Intent is broadcasting
					   // Action categories help receivers filter broadcasts
					   localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					
					   // Required for broadcasts from an IntentService to a Service or Activity
					   localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					   // set loadedPlaylist so whoever can use it
					   loadedPlaylist = pl;
					   
					   // Add filename and playlist id to extras if we have them
					   localIntent.putExtra(EXTRA_FILENAME, filename);
				       localIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					   
					   // Broadcasts the Intent to receivers
					   broadcastManager.sendBroadcast(localIntent);
				   }
			   }
			   else {
				   // Broadcast notification that we have failed loading playlist
				   {
					   Intent localIntent = new Intent();
					
					   // The Action defines what this Intent is broadcasting
					   // Action categories help receivers filter broadcasts
					   localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					
					   // Required for broadcasts from an IntentService to a Service or Activity
					   localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					   // Add our status to the data
					   localIntent.putExtra(EXTRA_STATUS, status.name());
					
					   // Add filename to extras if we have it
					   if (filename != null){
					       localIntent.putExtra(EXTRA_FILENAME, filename);
					   }
					   // Broadcasts the Intent to receivers
					   broadcastManager.sendBroadcast(localIntent);
				   }
			   }
	   	   }
		   else if (ACTION_EXPAND.equals(action)) {
			   setStatus(PlaylistStatus.EXPANDING);
			   // Expansion works on the current static playlist, so a load must have finished
			   // first.
			   Playlist source = loadedPlaylist;
			   if (source != null) {
			       String sourcePlaylistId = source.id;
				   Playlist expanded = null;
				   int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				   int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				   int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				   int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				   String filenameToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
				   // A null filename passes the empty-string test here, but savePlaylist still
				   // rejects it.
				   boolean saveAfterExpanding = (!"".equals(filenameToSaveTo) && (boolean) intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				   
				   if (cancelled) {
					   expanded = null;
				       setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				       broadcastError(null, source.id);
				   }
				   else if (source != null){
					   Resources res = getResources();
					   if (res != null) {
						   // The builder keeps the source playlist's id, name, title, location and
						   // label, and only adds tracks from the resource arrays.
						   expander = new PlaylistBuilder(source.id, source.name);
						   if (expander!=null) {
							   expander.baseUrl = source.baseUrl;
							   expander.directory = source.directory;
							   expander.title = source.title;
							   expander.label = source.label;
							   // A resource id missing from the intent defaults to 0, which is not
							   // a valid resource id, so getStringArray throws.
							   expanded = expander
			                   .addTracks(
			                		   res.getStringArray(playlistFilesResId), 
			                		   res.getStringArray(playlistTitlesResId),
			                		   res.getStringArray(playlistDescriptionsResId),
			                		   res.getStringArray(playlistTrackTypesResId)
								   )
			                   .build();
						   }
					   }
				   }
				   
				   //cancel if asked to
				   if (expander!=null && expander.isCancelled()) {
				       setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				       broadcastError(null, sourcePlaylistId);
				       return;
				   }
				   
				   if (expanded != null){
				       setStatus(PlaylistStatus.EXPANDED);

				       //pass the expanded Playlist to our media Service
				       AudioService.onPlaylistExpanded(expanded);

				       // Broadcasts the Intent to notify we're done expanding
				       {
						   Intent localIntent = new Intent();
						
						   // The Action defines what this Intent is broadcasting
						   // Action categories help receivers filter broadcasts
						   localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						
						   // Required for broadcasts from an IntentService to a Service or Activity
						   localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						   // set loadedPlaylist so whoever can use it
						   loadedPlaylist = expanded;
						   
						   // Add playlist id to extras
						   localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						
						   // Broadcasts the Intent to receivers
						   broadcastManager.sendBroadcast(localIntent);
				       }
				       
				       //save the expanded playlist if asked to
				       if (saveAfterExpanding) {
				    	   // The save runs after the EXPANDED broadcast, so receivers first learn
				    	   // of the expansion and later of the save result.
				    	   savePlaylist(expanded, filenameToSaveTo);
						}
				   }
				   else if (!cancelled) {
				       setStatus(PlaylistStatus.ERROR_EXPANDING);
				       // Broadcast notification that we have seen an error expanding playlist
				       broadcastError(null, sourcePlaylistId);
				   }
				}
			   else {
				   setStatus(PlaylistStatus.ERROR_EXPANDING);
				   // Broadcast notification that we have seen an error expanding playlist
				   broadcastError(null, null);
			   }
		   }
		   else if (ACTION_SAVE.equals(action)) {
			   setStatus(PlaylistStatus.SAVING);
			   // Saves whatever playlist is currently loaded; with none loaded, this ends in
			   // ERROR_SAVING.
			   savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		   }
		   else if (ACTION_CANCEL.equals(action)) {
			   //cancelling is handled in onStartCommand()
		   }
		}
	}
	

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				//cancel lengthy ops
				cancelled = true;
				if (loader!=null) {
					// The loader is stopped by writing its state directly; no method call is used.
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
				    expander.cancel();
				}
				// Stopping the service drops any queued requests; onDestroy then cancels any work
				// still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
