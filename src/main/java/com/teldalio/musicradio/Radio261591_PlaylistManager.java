/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist from four resource string arrays, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in the volatile field and in
 * shared preferences under STATUS, so the static isLoading, isSaving and isExpanding queries can
 * read it without a service instance. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The static currentPlaylist holds the last loaded or expanded
 * playlist, and EXPAND and SAVE work on it. CANCEL is caught in onStartCommand on the main thread,
 * so it can flag and stop a loader or expander already running on the worker thread; onDestroy
 * does the same, except that it leaves the loader alone while the status is SAVING.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio261591_PlaylistManager extends IntentService {
	// loads and saves playlist files
	private volatile Playlist.PlaylistLoader playlistLoader;
	// expands the current playlist from resource arrays
	private volatile Playlist.PlaylistBuilder playlistExpander;
	// set when a cancel request arrives; no further playlist is built then
	private volatile boolean cancelled;
	// holds recently loaded or merged playlist
	private static Playlist currentPlaylist;
	// sends local broadcasts about the results
	private LocalBroadcastManager localBroadcastManager;
	// current status, also kept in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates a playlist manager (an IntentService) with its intent-processing thread identifier 
	 *  set by the super constructor
	 */
	public Radio261591_PlaylistManager() {
		super("Radio261591_PlaylistManager");
	}
	
	/**
	 * Creates an Intent with the LOAD action for the given playlist file.
	 *  Its max age is 0, so the file is loaded whatever its age.
	 *
	 * @param context the context the intent is created in
	 * @param playlistFilename the playlist file to load
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(
				"com.teldalio.musicradio.Radio261591.PlaylistManager.action.LOAD", 
				null, 
				context, 
				Radio261591_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", playlistFilename);
		// Put as a long literal so that getLongExtra in onHandleIntent finds it; an int extra
		// would not be returned there, and the one-day default would apply instead.
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	
	/**
	 * Returns the playlist only when the read neither failed nor was cancelled and the loader's
	 * timestamp is within maxAgeMillis of the start time; every other outcome returns null, after
	 * setting a status in all cases except cancel, which leaves LOADING for onHandleIntent to turn
	 * into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {
		// Kept in the field, not a local, so that onStartCommand and onDestroy can mark this
		// loader cancelled while it is still reading.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		
		try {
			// Taken before the read, so the age is measured against the moment the request
			// started.
			final long startTime = System.currentTimeMillis();
			
			playlistLoader.load(this, playlistFilename);
			
			Playlist playlist = null;
			// A cancelled read yields no playlist and leaves the status unchanged, here LOADING; a
			// failed one is ERROR_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				playlist = null;
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				// For example, with maxAgeMillis 86400000 and a timestamp 1000 ms before
				// startTime, cacheElapsed is 1000 and the playlist is accepted; a timestamp later
				// than startTime gives a negative value and counts as stale.
				final long cacheElapsed = startTime - playlistLoader.timestamp;
				// A max age of 0 or less skips the age check entirely, which is how
				// createLoadIntent forces a load.
				if (maxAgeMillis <= 0 || (cacheElapsed >= 0 && cacheElapsed <= maxAgeMillis)) {
					playlist = playlistLoader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService hears of the playlist here, before onHandleIntent makes it
					// current and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// A stale file gives null, and onHandleIntent then broadcasts
					// PLAYLIST_NOT_LOADED carrying the STALE status.
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
			}
			
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}
	
	/**
	 * Reads what setStatus persisted, so any component can call it; the result is UNKNOWN when
	 * nothing was stored. The stored text must match a current constant name, since valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.teldalio.musicradio.Radio261591.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						sp.getString(
								"STATUS", 
								PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	
	/**
	 * Every action and broadcast string in this class is this prefix followed by action. or
	 * broadcast.; the extras use a different prefix, one without Radio261591.
	 */
	public static String getActionPrefix() {
		return "com.teldalio.musicradio.Radio261591.PlaylistManager.";
	}
	
	/**
	 * Sets the playlist that the next EXPAND or SAVE request works on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
	 * broadcast, and nothing is written; otherwise the status goes to SAVING, then to SAVED with a
	 * PLAYLIST_SAVED broadcast, or to ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field, which onDestroy checks; while the status is SAVING, onDestroy does
		// not cancel it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent response = new Intent();
		response.setAction("com.teldalio.musicradio.Radio261591.PlaylistManager.broadcast.PLAYLIST_SAVED");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(response);
	}
	
	/**
	 * commit writes synchronously, which suits the worker thread, and the new value is visible to
	 * getStatus as soon as setStatus returns.
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(
				"com.teldalio.musicradio.Radio261591.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				
				editor.commit();
			}
		}
	}
	
	/**
	 * The field is set first, because broadcastError reads this.status; the broadcast then reports
	 * the same value that was persisted.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * The status extra is always sent; the filename and playlist id extras are added only when
	 * they are non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent response = new Intent();
		response.setAction("com.teldalio.musicradio.Radio261591.PlaylistManager.broadcast.ERROR");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			response.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			response.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(response);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving here, just as it counts as loading in isLoading.
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before the first onHandleIntent call, which uses it for every broadcast.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled by setting its state directly, and this is skipped during SAVING
		// so that a destroy does not stop a write partway through.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null 
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.teldalio.musicradio.Radio261591.PlaylistManager.action.LOAD".equals(action)) {
			// Set before the filename check, so isLoading reports true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
			// When the extra is missing, the default of one day (86400000 ms) applies;
			// createLoadIntent always sends 0.
			final long maxAgeMillis = intent.getLongExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
			// Cancellation beats any loaded result. For example, a read cancelled partway returns
			// null with the status still LOADING, and this check turns it into CANCELLED_LOADING
			// with an error broadcast.
			if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent response = new Intent();
					response.setAction("com.teldalio.musicradio.Radio261591.PlaylistManager.broadcast.PLAYLIST_LOADED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast is sent, so receivers that call getCurrentPlaylist
					// get the new playlist.
					currentPlaylist = playlist;
					response.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", playlistFilename);
					response.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcastManager.sendBroadcast(response);
				}
			} else {
				Intent response = new Intent();
				response.setAction("com.teldalio.musicradio.Radio261591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				response.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name tells receivers why nothing loaded: STALE, NOT_FOUND or
				// ERROR_LOADING.
				response.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name());
				response.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", playlistFilename);
				localBroadcastManager.sendBroadcast(response);
			}
			
		} else if ("com.teldalio.musicradio.Radio261591.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist currentPlaylist = 
					Radio261591_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				final String originalPlaylistId = currentPlaylist == null ? null : currentPlaylist.id;
				// All four ids must be sent; a missing one stays 0, and getStringArray cannot
				// resolve 0.
				final int filesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
				// True only when the flag is true and the filename is not empty. A null filename
				// with the flag set still gives true, because "".equals(null) is false, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = 
						"".equals(filename) || !intent
						.getBooleanExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? false : true;
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					expandedPlaylist = null;
				} else if (currentPlaylist == null) {
					expandedPlaylist = null;
				} else {
					Resources res = this.getResources();
					if (res == null) {
						expandedPlaylist = null;
					} else {
						// Kept in the field so that a CANCEL arriving during addTracks or build
						// can call cancel on it.
						playlistExpander = 
								new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						if (playlistExpander == null) {
							expandedPlaylist = null;
						} else {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Only id and name go through the constructor, so the remaining header
							// fields are copied here to carry them over to the expanded playlist.
							playlistExpander.title = currentPlaylist.title;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.imageUrl = currentPlaylist.imageUrl;
							expandedPlaylist = playlistExpander
									.addTracks(
											files, 
											titles, 
											descriptions, 
											trackTypes)
									.build();
						}
					}
				}
				
				// Checked after build, so a cancel that lands during expansion throws away the
				// result and reports CANCELLED_EXPANDING.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// The playlist handed on here is the expanded one; it only becomes current
					// below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent response = new Intent();
						response.setAction("com.teldalio.musicradio.Radio261591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, so
						// receivers and a later SAVE see it.
						Radio261591_PlaylistManager.currentPlaylist = expandedPlaylist;
						response.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(response);
					}
					// The save runs after the PLAYLIST_EXPANDED broadcast, so the status moves
					// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else {
				// With no current playlist there is nothing to expand, and no playlist id to
				// report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			
		} else if ("com.teldalio.musicradio.Radio261591.PlaylistManager.action.SAVE".equals(action)) {
			// With a null current playlist, savePlaylist turns this SAVING status into
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(
					Radio261591_PlaylistManager.getCurrentPlaylist(),
					intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME"));
		} else if ("com.teldalio.musicradio.Radio261591.PlaylistManager.action.CANCEL".equals(action)) {
			// handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, so CANCEL takes effect even while the
		// worker thread is busy. The CANCEL intent still goes to super and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null) {
			if ("com.teldalio.musicradio.Radio261591.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// stop any running loader or expander
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = 
										Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	
}
