/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, stores
 * each step as a PlaylistStatus in shared preferences, and reports outcomes as local broadcasts.
 * Callers start it with intents carrying the action constants, with createLoadIntent building the
 * load request. onHandleIntent dispatches on the action to loadPlaylist or savePlaylist, or builds
 * an expanded playlist from string-array resources. A successful load or expansion is kept in the
 * static currentPlaylist, which the expand and save actions read, so a playlist must be loaded or
 * set before either can succeed. A cancel request is caught in onStartCommand on the main thread,
 * which sets volatile fields that the worker checks.
 */
package com.teldalio.musicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio261593_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.teldalio.musicradio.Radio261593.PlaylistManager.";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.teldalio.musicradio.PlaylistManager.";
	/**
	 * setStatus persists the status here under STATUS_KEY, and readStatus and the isLoading,
	 * isExpanding and isSaving helpers read it back without a service instance.
	 */
	private static final String SHARED_PREFS_NAME = 
		"com.teldalio.musicradio.Radio261593.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = 
		EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_EXPAND_PLAYLIST = 
		ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RESID = 
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = 
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = 
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACKTYPES_RESID = 
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	protected static final String EXTRA_STATUS_NAME = 
		EXTRA_PREFIX + "extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Kept in memory as well as in preferences because broadcastError and the not-loaded broadcast
	 * report it; volatile because onDestroy reads it on the main thread while the worker writes
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request on the main thread and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds whichever loader was created last, for loading or for saving, so that cancel handling
	 * in onStartCommand and onDestroy can reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static, so the last loaded or expanded playlist outlives a single request and a single
	 * service instance in the process; expand and save both start from it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * Returns an intent that represents a request to load a playlist from a file.
	 * @param context A context from which to start the manager service
	 * @param fileName The name of the file containing the playlist data
	 * @return The created intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio261593_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is accepted however old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load the playlist from the given file.
	 * @param fileName    The name of the playlist file to load.
	 * @param maxAgeMillis the max age a previously loaded file can be
	 * @return The loaded playlist.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Sampled before loading, so ageMillis compares the stored timestamp with the
				// moment the request began.
				long currentTimestamp = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled loader leaves the status unchanged and returns null; onHandleIntent
				// then sees isCancelled and reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = currentTimestamp - loader.timestamp;
					// Example: with maxAgeMillis 5,000 and a file stamped 8,000 ms before the
					// start, ageMillis is 8,000 and the playlist is dropped as STALE; a future
					// timestamp, giving a negative age, is stale too, and a zero or negative limit
					// skips the check.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes the playlist as
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 
				0);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Installs a playlist for the expand and save actions to work on without loading a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio261593_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Each call ends in one broadcast: PLAYLIST_SAVED on success, or ERROR with status
	 * ERROR_SAVING when the playlist or file name is null or empty or the write throws
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the saving loader in the loader field while the status is SAVING keeps
			// onDestroy from marking it cancelled.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastPlaylistSaved(fileName);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Updates the in-memory and persisted copies together, so what readStatus returns matches what
	 * broadcasts carry.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus(STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 
				0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// already sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure from the status name; file name and playlist id are
		// added only when non-null.
		intent.putExtra(EXTRA_STATUS_NAME, this.status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	public Radio261593_PlaylistManager() {
		super("Radio261593_PlaylistManager");
	}

	/**
	 * Gets the current playlist.
	 * @return The playlist instance that was last loaded, expanded or set,
	 * or null if there is none in the current process
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = Radio261593_PlaylistManager.readStatus(context);
		expanding = status == PlaylistStatus.EXPANDING;
		return expanding;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = Radio261593_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so a caller checking either
		// one sees an expansion as busy.
		loading = (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
		return loading;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = Radio261593_PlaylistManager.readStatus(context);
		saving = status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
		return saving;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any intent is handled, since every broadcast helper uses it;
		// LocalBroadcastManager delivers only within this app's process.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so teardown does not mark a save in progress as
		// cancelled; an expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the file name is checked, so a request with no name
				// still passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent always sets 0, which
				// turns the check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				if (null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of three cancellation signals wins over the load result: the cancelled
					// flag, a cancelled loader or a cancelled expander; a playlist that did load
					// is then dropped with CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && 
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null){
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio261593_PlaylistManager.currentPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
										playlist.id);
								this.broadcaster.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why nothing was loaded.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS_NAME, this.status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// With no currentPlaylist the request ends at once in ERROR_EXPANDING, broadcast
				// with neither a file name nor an id.
				Playlist basePlaylist = Radio261593_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					// The caller must supply all four string-array resource ids; they are read
					// with getStringArray further down.
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RESID, 
							0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RESID, 
							0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 
							0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACKTYPES_RESID, 
							0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A save after expanding is honoured only when the file name is not empty;
					// savePlaylist still rejects a null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, 
								false);
					}
					// When the request is already cancelled nothing is built, and the !cancelled
					// guard below keeps the same request from also ending in ERROR_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistBuilder(basePlaylist.id,
									basePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								// The builder keeps the base playlist's id and name and copies its
								// descriptive fields, so the expanded playlist takes over as
								// currentPlaylist under the same id.
								expander.description = basePlaylist.description;
								expander.genre = basePlaylist.genre;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.homepageUrl = basePlaylist.homepageUrl;
								Playlist.PlaylistBuilder builder = expander.addTracks(files, 
										titles, 
										descriptions, 
										trackTypes);
								playlist = builder.build();
							}
						}
					}
					// A cancel that reaches the expander through onStartCommand while tracks are
					// being added is detected here, after building, and wins over a built
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist. This call comes before currentPlaylist is
						// swapped.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null){
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio261593_PlaylistManager.currentPlaylist = playlist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(playlistExpandedIntent);
						}
						// The save runs on this worker after the EXPANDED broadcast and moves the
						// status on to SAVING, then SAVED or ERROR_SAVING.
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
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Radio261593_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because this runs on the main thread right away, while the worker may
			// still be busy with an earlier request; the volatile fields carry the signal across.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
