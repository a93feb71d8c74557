/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step's PlaylistStatus is stored in shared
 * preferences, so other components can poll it through readStatus and the is... helpers. A load
 * reads a cached file through PlaylistLoader and checks the file's age; on success it stores the
 * result in the static currentPlaylist. An expand needs that currentPlaylist and rebuilds it with
 * tracks from four string-array resources, then may save the result; a save writes currentPlaylist
 * to a file. A cancel intent takes effect in onStartCommand on the main thread, setting volatile
 * flags and loader or builder state that the worker checks after each step.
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
 * An {@link IntentService} that loads, expands and saves playlists on its handler thread
 * and reports the results by local broadcast.
 */
public class Radio261558_PlaylistManager extends IntentService {

	/**
	 * Request actions for onHandleIntent; CANCEL instead takes effect in onStartCommand, and its
	 * queued copy does nothing once it reaches onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.teldalio.musicradio.Radio261558.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.teldalio.musicradio.Radio261558.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.teldalio.musicradio.Radio261558.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.teldalio.musicradio.Radio261558.PlaylistManager.action.CANCEL";

	// Broadcasts sent by this service
	public static final String ACTION_PLAYLIST_LOADED = "com.teldalio.musicradio.Radio261558.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * NOT_LOADED carries EXTRA_STATUS and EXTRA_FILENAME, LOADED carries the filename and playlist
	 * id, and ERROR carries the status plus whichever of filename or id is known.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.teldalio.musicradio.Radio261558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.teldalio.musicradio.Radio261558.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.teldalio.musicradio.Radio261558.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.teldalio.musicradio.Radio261558.PlaylistManager.broadcast.ERROR";

	// Extras
	public static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 24 * 60 * 60 * 1000 ms; used only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS, and
	 * buildLoadIntent always sets 0.
	 */
	private static final long DEF_MAX_AGE_MILLISECS = 86400000L;	//  1 day
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

		
	// Parameters for ACTION_EXPAND
	public static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Each id must name a string-array resource; getIntExtra yields 0 for any that is absent.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Saving also needs a filename that is not the empty string; a null filename passes that test,
	 * and savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * it is never reset, so while this instance lives every later LOAD ends as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load or save so that onStartCommand and onDestroy, on another thread, can
	 * mark the current one CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader; // used by ACTION_LOAD and ACTION_SAVE
	private volatile Playlist.PlaylistBuilder expander; // created only by ACTION_EXPAND

	/**
	 * Last status written by setStatus; broadcastError and the NOT_LOADED broadcast read it for
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 	
	/**
	 * Set in onCreate, which must run before any broadcast is sent.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio261558_PlaylistManager() {
		super("Radio261558_PlaylistManager");
	}


	/**
	 * Builds an intent that makes this service perform action ACTION_LOAD with the given
	 * file. If the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// An explicit component intent, so startService delivers it to this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio261558_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// a max age of 0 accepts the file at any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}


	/**
	 * Loads a playlist out of a given file.
	 * 
	 * If an exception occurs (e.g. file not found), this method catches the error
	 * and updates status accordingly.
	 * 
	 * @param filename
	 *            The file the playlist is cached in.
	 * @param maxAgeMillis
	 *            How old may the file be, in milliseconds? 0 or less accepts any age.
	 * @return If maxAgeMillis > 0 and file is too old to accept, returns null. Otherwise returns the playlist
 	*/
	private Playlist loadPlaylist(String filename, long maxAgeMillis ){
		// Stays null on cancellation, failure, a stale file or an exception.
		Playlist playlist=null;

		// Stored in the field before loading so a concurrent cancel can reach this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		try {
			// Taken before the load, so age is measured against when loading started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			// A cancelled load leaves playlist null and the status unchanged, still LOADING; a
			// failed load sets ERROR_LOADING.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
				// exceeds the limit and the status becomes STALE; a negative age is also treated
				// as stale when the limit is positive.
				long age = now - loader.timestamp;
				if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told only about an accepted playlist, before onHandleIntent
					// sends its broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}


		return playlist;
	}

	/**
	 * Reads the persisted value rather than the service field, so it works from any context even
	 * when the service is not running; it returns UNKNOWN if nothing has been written, and
	 * writeStatus stores name() so valueOf can read the value back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.teldalio.musicradio.Radio261558.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Matches the start of every action and broadcast string above, but not the extra keys.
	 */
	public static String getActionPrefix() {
		return "com.teldalio.musicradio.Radio261558.PlaylistManager.";
	}

	/**
	 * Static, so it outlives a service instance; successful loads and expands set it, and expand
	 * and save read it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so a cancelled or failed step stays visible (for
	 * example CANCELLED_LOADING) until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context ) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * SAVING is set again here because the expand path calls this method directly, without going
	 * through ACTION_SAVE.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The field is replaced so onDestroy can see the saving loader; onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the field and the preferences in step; commit() writes synchronously, so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus pStatus){
		status = pStatus;
		writeStatus("STATUS", pStatus);
	}

	private void broadcastPlaylistSaved( String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);

	}

	/**
	 * setStatus always passes the key "STATUS", which readStatus looks up.
	 */
	private void writeStatus(String key, PlaylistStatus pStatus) {
		SharedPreferences prefs = this.getSharedPreferences("com.teldalio.musicradio.Radio261558.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, pStatus.name());
				editor.commit();
			}
		}
	}


	/**
	 *
	 * @param filename - only put if not null
	 * @param playlistID - only put if not null
	 */
	private void broadcastError(String filename, String playlistID) {
		// send broadcast
		Intent broadcastIntent = new Intent();
		// EXTRA_STATUS comes from the status field, so callers set the error status before calling
		// this.
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		
		// LocalBroadcastManager delivers these broadcasts only to receivers registered in this
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
 	}
  
	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while status is SAVING; a running or pending builder is
		// always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * @param intent
	 *            if not null and action is ACTION_CANCEL, then best effort will
	 *            be made to cancel the current operation. Always calls the
	 *            super method.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can reach the task the worker
		// is running right now.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() with no start id asks to stop the service even if other intents are still
			// queued.
			stopSelf();
			 
 		}

		// The superclass queues every intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @param intent
	 *            depending on its action, loads, expands or saves the playlist
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written first, so readStatus reports it during the load; an empty
				// filename then turns it into ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist( filename, maxAgeMillis);
   
				// Checked after the load returns, so a cancel that arrives during loading yields
				// CANCELLED_LOADING and no playlist broadcast; a cancelled builder from an earlier
				// expand also matches here.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
 
				// A null result means the status is STALE, NOT_FOUND or ERROR_LOADING, and
				// EXTRA_STATUS tells receivers which.
				if(playlist == null ) {
					// send broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Might want to load a backup copy from the built-in XML file via another thread, at this point
				} else  if (playlist != null) {
					// send broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers can read it through
					// getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);

				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier successful load or from
				// setCurrentPlaylist.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				String oldPlaylistID = null;
				if (oldPlaylist != null) {
					oldPlaylistID = oldPlaylist.id;
				}
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
 				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
 				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						&& !"".equals(filename);

				// Check required parameters
				if(cancelled) {
					// The builder is skipped and playlist stays null; because cancelled is true,
					// the final else-if sends no ERROR_EXPANDING.
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
				} else if (oldPlaylist == null) {
					playlist = null;
				} else {
					Resources res = getResources();
					if (res == null) {
						playlist = null;
					} else {
						// Keeps the old id and title and copies the remaining metadata; stored in
						// the field so a cancel can reach it while it builds.
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
						if (expander == null) {
							playlist = null;
						} else {
							String[] filesArray = res.getStringArray(filesResID);
							String[] titlesArray = res.getStringArray(titlesResID);
							String[] descriptionsArray = res.getStringArray(descriptionsResID);
 							String[] trackTypesArray = res.getStringArray(trackTypesResID);
							expander.description = oldPlaylist.description;
							expander.sourceUrl = oldPlaylist.sourceUrl;
							expander.imageUrl = oldPlaylist.imageUrl;
							expander.updated = oldPlaylist.updated;
							playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}

				// A builder cancelled during build gives CANCELLED_EXPANDING and drops any
				// playlist it returned.
				if(expander!= null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistID);
					return;
				}


				if (playlist != null) {
					// The steps run in this order: EXPANDED status, AudioService notice,
					// currentPlaylist update and broadcast, then the optional save, which moves
					// status on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// The playlist passed here is the expanded one.
					AudioService.onPlaylistExpanded(playlist);
					// send broadcast
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else if (!cancelled)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistID);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If currentPlaylist is null, savePlaylist reports ERROR_SAVING with the filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		   	} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}

	}


}
