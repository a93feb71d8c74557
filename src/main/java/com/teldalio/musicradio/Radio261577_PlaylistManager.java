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
 * This is a service that loads, expands and saves the Playlist on a worker thread.
 */
public class Radio261577_PlaylistManager extends IntentService {
	/**
	 * Mirrored into shared preferences by setStatus so the static isLoading, isSaving and
	 * isExpanding checks can read it without a running instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static so it outlives each service instance; it is replaced only after a successful load or
	 * expand and is read by the SAVE and EXPAND actions.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Creates an Intent to load a playlist.
	 * @param context a context for this Intent
	 * @param filename the filename from which to load the Playlist
	 * @return an Intent to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261577.PlaylistManager.action.LOAD", null, context,
				Radio261577_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
		// Zero disables the age check in loadPlaylist, so the one-day default used when the extra
		// is absent never applies to intents built here.
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // no age limit
		return intent;
	}
	
	/**
	 * Loads a playlist from a file.
	 * @param filename the filename to load from
	 * @param maxAgeMillis the maximum age of the stored playlist, or 0 or less for no limit
	 * @return the Playlist that was loaded, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is measured from the time taken before load started, so a slow load
					// does not make a playlist look older than it was.
					long age = now - loader.timestamp;
					// A negative age means the stored timestamp lies in the future, and such a
					// playlist is treated as stale unless there is no limit.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
					
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns the playlist status that we previously stored.
	 * @param context for this IntentService
	 * @return PlaylistStatus.UNKNOWN if no one saved it, else the status value
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.teldalio.musicradio.Radio261577.PlaylistManager",
				MODE_PRIVATE);
		// Without the key the method returns UNKNOWN; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw.
		if (prefs != null && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			value = PlaylistStatus.valueOf(status);
		}
		return value;
	}
	
	/**
	 * Returns true if the playlist was last expanding, false otherwise.
	 * @param context for this IntentService
	 * @return true if the playlist was last expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStoredStatus(context);
	}
	
	/**
	 * Returns true if the playlist was last loading or expanding, false otherwise.
	 * @param context for this IntentService
	 * @return true if the playlist was last loading or expanding, false otherwise
	 */
    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	/**
	 * Returns true if the playlist was last saving or expanding, false otherwise.
	 * @param context for this IntentService
	 * @return true if the playlist was last saving or expanding, false otherwise
	 */
    static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	/**
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public Radio261577_PlaylistManager() {
		super(Radio261577_PlaylistManager.class.getSimpleName());
	}
	
	
	/**
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel unfinished loading unless a save is in progress, and cancel unfinished expanding.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Called by startService() to handle a request.
	 *
	 * @param intent the Intent describing the work to do
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null && (action = intent.getAction()) != null) {
			if ("com.teldalio.musicradio.Radio261577.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = null;
				long maxAgeMillis = 0;
				
				filename = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
				// defaults to one day
				maxAgeMillis = intent.getLongExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// An empty or missing filename is reported as ERROR_LOADING without touching the
				// file system.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					Intent loadedIntent;
					// Was the work cancelled?
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Notify receivers about the result
						if (playlist != null) {
							if (playlist != null && (loadedIntent = new Intent()) != null) {
								loadedIntent.setAction("com.teldalio.musicradio.Radio261577.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
								loadedIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								localBroadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent;
							if ((notLoadedIntent = new Intent()) != null) {
								notLoadedIntent.setAction("com.teldalio.musicradio.Radio261577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The status tells receivers why nothing was loaded, for example
								// STALE, NOT_FOUND or ERROR_LOADING.
								notLoadedIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name());
								notLoadedIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
								localBroadcastManager.sendBroadcast(notLoadedIntent);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.teldalio.musicradio.Radio261577.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (oldPlaylist != null) {
					int filesID = 0;
					int titlesID = 0;
					int descriptionsID = 0;
					int trackTypesID = 0;
					String filename = null;
					boolean save = false;
					String playlistId = oldPlaylist.id;
					filesID = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", filesID);
					titlesID = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", titlesID);
					descriptionsID = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							descriptionsID);
					trackTypesID = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							trackTypesID);
					filename = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
					save = intent.getBooleanExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							save) && !"".equals(filename);
					if (cancelled) {
						// We have been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								// Each missing extra leaves its ID at zero, and getStringArray
								// throws for an ID that names no resource.
								String[] files = resources.getStringArray(filesID);
								String[] titles = resources.getStringArray(titlesID);
								String[] descriptions = resources.getStringArray(descriptionsID);
								String[] trackTypeNames = resources.getStringArray(trackTypesID);
								expander.properties = oldPlaylist.properties;
								expander.title = oldPlaylist.title;
								expander.description = oldPlaylist.description;
								expander.trackFormat = oldPlaylist.trackFormat;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
							}
						}
					}
					// A null expander means no builder was created, so a null newPlaylist is
					// reported as an error, not as a cancel.
					if (expander == null || !expander.isCancelled()) {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Called with the expanded playlist, before currentPlaylist is
							// replaced below.
							AudioService.onPlaylistExpanded(newPlaylist);
							Intent expandedIntent;
							if (newPlaylist != null && (expandedIntent = new Intent()) != null) {
								expandedIntent.setAction("com.teldalio.musicradio.Radio261577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								expandedIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID",
										newPlaylist.id);
								localBroadcastManager.sendBroadcast(expandedIntent);
							}
							// The save runs after the expanded broadcast, so receivers hear about
							// the new playlist before it reaches the file.
							if (save) {
								savePlaylist(newPlaylist, filename);
							}
						} else if (!cancelled) {
							// newPlaylist is null and expander was never cancelled
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						// expander did get cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// We expected an old playlist to expand, but we got null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.teldalio.musicradio.Radio261577.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME"));
			} else if ("com.teldalio.musicradio.Radio261577.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/*
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent works on the worker thread, so a
		// cancel can reach a load or expand that is already running.
		if (intent != null
				&& "com.teldalio.musicradio.Radio261577.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// The cancel intent is still passed to super below, which queues it; onHandleIntent
			// ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Saves a playlist to a file.
	 * @param playlist to save
	 * @param filename the filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename all fall through to ERROR_SAVING.
		if (playlist != null &&
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy acts on this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the Playlist status and stores it in the shared preferences.
	 * @param playlistStatus the new status
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// The field is assigned before it is written out, so broadcasts sent after this call carry
		// the new status.
		storeStatus("STATUS", status = playlistStatus);
	}
	
	/**
	 * Broadcasts that the playlist was saved.
	 * @param filename the file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction("com.teldalio.musicradio.Radio261577.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * Stores the specified PlaylistStatus under the given key in the shared preferences.
	 * @param key the key to store the status value in
	 * @param playlistStatus the status to store
	 */
	private void storeStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences("com.teldalio.musicradio.Radio261577.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, so other components reading the status right after
				// see the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error together with the current status.
	 * @param filename the file involved, or null
	 * @param playlistId the id of the playlist involved, or null
	 */
	private void broadcastError(final String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.teldalio.musicradio.Radio261577.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio261577_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public static String getPrefix() {
		// Common prefix of the action strings used by this service.
		return "com.teldalio.musicradio.Radio261577.PlaylistManager.";
	}
	
}
