/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports each
 * outcome to listeners in the same process through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static is...()
 * helpers can query progress from any context without the service instance. The playlist from the
 * latest successful load or expand is held in a static field: expand builds a new playlist from it
 * plus resource arrays, and save writes it to a file. Cancel intents are acted on in
 * onStartCommand, on the delivering thread, by flagging the active loader and builder and stopping
 * the service.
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
public class Radio261476_PlaylistManager extends IntentService {
	/**
	 * The preference group and every action and broadcast string are built from this prefix.
	 */
	private static final String	PACKAGE			= "com.teldalio.musicradio.Radio261476.";
	private static final String	INTENT_ID		= "PlaylistManager";
	/**
	 * Preference file holding the single "STATUS" entry, written by writeStatus and read by
	 * readStatus.
	 */
	private static final String	PREFS_GROUP		= PACKAGE + INTENT_ID;
	/**
	 * Public so receivers can match actions by prefix; getActionPrefix returns the same value.
	 */
	public static final String	ACTION_PREFIX	= PACKAGE + INTENT_ID + ".";
	// Extras are keyed without the station number
	private static final String	EXTRA_PREFIX	= "com.teldalio.musicradio." + INTENT_ID + ".";
	
	// Actions
	public static final String	ACTION_LOAD			= ACTION_PREFIX + "action.LOAD";
	public static final String	ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";
	public static final String	ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";
	public static final String	ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts
	public static final String	BROADCAST_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_SAVED		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_ERROR		= ACTION_PREFIX + "broadcast.ERROR";
	
	// Extras
	public static final String	EXTRA_STATUS		= EXTRA_PREFIX	+ "extra.STATUS";
	public static final String	EXTRA_FILENAME		= EXTRA_PREFIX	+ "extra.FILENAME";
	/**
	 * Resource IDs of string arrays that ACTION_EXPAND reads and passes, in this order, as files,
	 * titles, descriptions and track types to the builder.
	 */
	public static final String	EXTRA_FILES_RES_ID	= EXTRA_PREFIX	+ "extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID	= EXTRA_PREFIX	+ "extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX	+ "extra.TRACK_TYPES_RES_ID";
	/**
	 * Maximum playlist age for ACTION_LOAD. A value of 0 or below disables the staleness check in
	 * loadPlaylist, and when the extra is absent onHandleIntent uses 86400000 ms (24 hours).
	 */
	public static final String	EXTRA_MAX_AGE_MILISECS		= EXTRA_PREFIX	+ "extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Only read for ACTION_EXPAND, and forced off when the filename extra is the empty string.
	 */
	public static final String	EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX	+ "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives each request. It is set by a successful load or expand or by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrored to preferences by setStatus and copied into the error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written by a cancel intent in onStartCommand and read on the worker thread, hence volatile;
	 * it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Loader of the current load or save, kept so onStartCommand and onDestroy can mark it
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set in onCreate; every send method uses it, so none may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Build an intent for {@link #ACTION_LOAD}.
	 * 
	 * @param context
	 *         The context
	 * @param filename
	 *         The file name
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent load = new Intent(ACTION_LOAD, null, context, Radio261476_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 fails the maxAge > 0 test in loadPlaylist, so the stale check never
		// applies.
		load.putExtra(EXTRA_MAX_AGE_MILISECS, 0L); // Load it regardless of age
		return load;
	}
	/**
	 * Loads the playlist with the given file name.
	 * 
	 * @param filename
	 *         The file name
	 * @param maxAge
	 *         The maximum age of the playlist in milliseconds
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null for every outcome except FRESH; the reason stays in status, which the
		// caller puts into the not-loaded broadcast.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading is not counted in
				// the playlist's age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status unchanged; onHandleIntent detects the
				// cancellation itself and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or errored out
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before timeNow,
					// the age exceeds maxAge, so the status is STALE and null is returned. A
					// timestamp in the future gives a negative age and is also STALE.
					long playlistAge = timeNow - loader.timestamp;
					if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND rather than ERROR_LOADING. This catch must
				// precede the IOException one because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads, parses, and returns the playlist status from the preferences.
	 * 
	 * @param context
	 *         The context
	 * @return The status, or {@link PlaylistStatus#UNKNOWN} if not set
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_GROUP, Context.MODE_PRIVATE);
		// Only a present key is parsed; the stored string is the enum name written by writeStatus,
		// so valueOf maps it back.
		if ((prefs != null) && prefs.contains("STATUS")) {
			readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the playlist that later EXPAND and SAVE intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist.
	 * 
	 * @param playlist
	 *         The playlist
	 * @param filename
	 *         The file name
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Check the file name and the playlist
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			// A null playlist or a null or empty filename ends in ERROR_SAVING plus an error
			// broadcast, and no file is written.
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			// Save it
			setStatus(PlaylistStatus.SAVING);
			// Saving goes through the loader field, which onDestroy leaves running while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is stored before the broadcast, so receivers that call readStatus already
				// see it.
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
			}
		}
	}
	
	/**
	 * Sets the status.
	 * 
	 * @param status
	 *         The status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds this instance's broadcasts; the preference copy lets the static helpers
		// read progress.
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	/**
	 * Sends a suitable broadcast indicating that the playlist has been
	 * successfully saved.
	 */
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Broadcast it
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Writes the string key and value to the preferences.
	 * 
	 * @param key
	 *         The preference key
	 * @param value
	 *         The value
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_GROUP, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends an error broadcast carrying the current status.
	 */
	private void sendError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before each call, such as ERROR_SAVING or
		// CANCELLED_EXPANDING, so receivers can tell failures apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Both extras are optional: load and save errors pass the filename, and expand errors pass
		// the base playlist id.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		// Broadcast it
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns whether we are currently expanding the playlist.
	 * 
	 * @param context
	 *         The context
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Reads the stored preference, not the field, so it works from any context without a
		// service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether we are currently loading or expanding the playlist.
	 * 
	 * @param context
	 *         The context
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whether we are currently saving or expanding the playlist.
	 * 
	 * @param context
	 *         The context
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Creates an Radio261476_PlaylistManager.
	 */
	public Radio261476_PlaylistManager() {
		// Names the worker thread that IntentService creates.
		super("Radio261476_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a running or pending loader is marked
		// cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load, including the filename check.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading, through the service flag or either
				// worker's state, and overrides the result: the playlist is not stored in
				// currentPlaylist or broadcast as loaded.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers calling getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// This path covers NOT_FOUND, STALE and ERROR_LOADING, and the status extra
					// tells them apart.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the rest of the expansion uses one base even if
				// currentPlaylist changes.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				String id = basePlaylist.id;
				Playlist expandedPlaylist = null;
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off; a null filename keeps the flag, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, id);
					return;
				}
				if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder copies the base's id, name, description, source, category
						// and version; the base's tracks are not passed to it, only the four
						// resource arrays.
						expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							expander.description = basePlaylist.description;
							expander.source = basePlaylist.source;
							expander.category = basePlaylist.category;
							expander.version = basePlaylist.version;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Catches a cancel that arrived while the tracks were being built; the earlier
				// flag check only covers cancels received before.
				if ((expander != null) && expander.isCancelled()) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, id);
					return;
				}
				if (expandedPlaylist != null) {
					// EXPANDED is stored before AudioService and the broadcast receivers see the
					// new playlist.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving then replaces EXPANDED with SAVING, then with SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, id);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist turns this into ERROR_SAVING and an error
				// broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation was already applied in onStartCommand when this intent was
				// delivered.
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs when the intent is delivered, so a cancel takes effect while an earlier intent
		// is still being handled instead of waiting behind it in the queue.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The intent is still passed to super, which queues it like any other.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
