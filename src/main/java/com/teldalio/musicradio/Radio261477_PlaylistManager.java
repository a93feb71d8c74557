/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records a status name in private shared
 * preferences, which other components poll through readStatus and the is* helpers. A successful
 * load or expand replaces the static current playlist, which outlives each service instance. An
 * expand adds tracks from four string-array resources to that playlist and may then save it, and a
 * save writes it to a named file. Cancel intents are acted on in onStartCommand on the main
 * thread, so they can flag the loader or builder while onHandleIntent is still busy.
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
 * The loader, expander, status and cancelled fields are written on the worker thread and read from
 * the main thread in onStartCommand and onDestroy, so the mutable ones are volatile for
 * cross-thread visibility.
 */
public class Radio261477_PlaylistManager extends IntentService {
	private static final String _KEY_STATUS = "STATUS";
	// Actions
	private static final String _ACTION = "com.teldalio.musicradio.Radio261477.PlaylistManager.";
	private static final String ACTION_LOAD = _ACTION + "action.LOAD";
	private static final String BROADCAST_ERROR = _ACTION + "broadcast.ERROR";
	private static final String ACTION_CANCEL = _ACTION + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = _ACTION + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = _ACTION + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPAND = _ACTION + "action.EXPAND";
	private static final String BROADCAST_PLAYLIST_EXPANDED = _ACTION + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVE = _ACTION + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = _ACTION + "broadcast.PLAYLIST_SAVED";
	// In/Out variables
	public static final String _EXTRA = "com.teldalio.musicradio.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = _EXTRA + "FILENAME";
	static final String EXTRA_FILES_RES_ID = _EXTRA + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = _EXTRA + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = _EXTRA + "PLAYLIST_ID";
	static final String EXTRA_STATUS = _EXTRA + "STATUS";
	/**
	 * When this extra is absent, onHandleIntent uses a one-day default; createLoadIntent always
	 * sets it to 0, which turns the age check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = _EXTRA + "MAX_AGE_MILLISECS";
	/**
	 * Replaced for every load and save; onStartCommand and onDestroy set its state to CANCELLED to
	 * stop a running load.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder from the most recent expand, kept so a cancel can reach it during the build.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	// Manager variables
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate, so it exists before any intent is handled; broadcasts stay within the app
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcaster;
	// Cross-thread variables
	private volatile boolean cancelled;
	// Persistent variables
	private static Playlist currentPlaylist;
	
	/**
	 * The name passed to IntentService labels its worker thread.
	 */
	public Radio261477_PlaylistManager() {
		super("Radio261477_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for this service; the max age of 0 fails the maxAgeMillisecs > 0
	 * test in loadPlaylist, so a playlist of any age loads.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Radio261477_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	/**
	 * Returns null for a stale, cancelled, failed, missing or unreadable file, leaving the cause
	 * in status; a cancelled load keeps the caller's LOADING status, and onHandleIntent then
	 * changes it to CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		try {
			// The time is taken before loading, so age is measured from the start of the request.
			// For example, with the one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
			// old, the playlist is STALE; a timestamp in the future gives a negative age and is
			// also treated as stale.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long ageMillisecs = now - loader.timestamp;
				if (maxAgeMillisecs > 0
						&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// AudioService receives the playlist before onHandleIntent stores it as current
				// and broadcasts it.
				playlist = loader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(errorStatus);
		return playlist;
	}
	/**
	 * Static so callers can query status through any ContextWrapper without a running service; a
	 * missing key gives UNKNOWN, and a stored name that is not a PlaylistStatus constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot, the same name
		// putStatus writes to.
		SharedPreferences prefs = wrapper.getSharedPreferences(
				_ACTION.substring(0, _ACTION.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	public static String getActionPrefix() {
		return _ACTION;
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * A null or empty filename or null playlist fails at once with ERROR_SAVING; otherwise status
	 * goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast on
	 * IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader here means onDestroy and onStartCommand see the saving loader;
		// onDestroy leaves it alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Keeps the in-memory value, which broadcastError and onDestroy read, in step with the stored
	 * copy, which readStatus reads from other components.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(_KEY_STATUS, status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				_ACTION.substring(0, _ACTION.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus after this
				// returns sees the new value.
				editor.commit();
			}
		}
	}
	/**
	 * Sends the current status name as the error reason, so callers must call setStatus first;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(final ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
	 * expand.
	 */
	static boolean isLoading(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}
	/**
	 * A running or pending load is marked cancelled unless a save is in progress; a running
	 * expansion is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isRunning() || loader.isPending())) {
			// stop a running load
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so pollers see the request at
			// once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the extra is
			// absent.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loadPlaylist returns, so a cancel that arrived during the load
			// overrides whatever status it set.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is STALE, NOT_FOUND or ERROR_LOADING here, which lets receivers tell
				// why nothing loaded.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist currentPlaylist = Radio261477_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = currentPlaylist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final boolean saveExpansion;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final Playlist expandedPlaylist;
			// An empty filename turns saving off whatever the extra says; a null filename does
			// not, and savePlaylist then rejects it with ERROR_SAVING.
			if ("".equals(filename)) {
				saveExpansion = false;
			} else {
				saveExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				expandedPlaylist = null;
			} else if (currentPlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(
							currentPlaylist.id,
							currentPlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The builder starts from the current playlist's four track arrays and
						// keeps its id and title, then addTracks receives the four resource
						// arrays.
						expander.files = currentPlaylist.files;
						expander.titles = currentPlaylist.titles;
						expander.descriptions = currentPlaylist.descriptions;
						expander.trackTypes = currentPlaylist.trackTypes;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
			} else {
				expandedPlaylist = null;
			}
			// A cancel that reaches the builder during the build overrides a successful result,
			// and the expanded playlist is dropped.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// The audio service is told with the expanded playlist, before the
				// static reference is replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Replaced before the broadcast, so receivers reading getCurrentPlaylist get
					// the expanded playlist.
					Radio261477_PlaylistManager.currentPlaylist = expandedPlaylist;
					
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcaster.sendBroadcast(broadcastIntent);
				}
				// savePlaylist sets its own statuses and broadcasts, so after a saved expansion
				// the stored status ends as SAVED or ERROR_SAVING, not EXPANDED.
				if (saveExpansion) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (!cancelled) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist or missing filename ends in ERROR_SAVING with an error
			// broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches work in progress instead
	 * of waiting in the queue; the cancel intent is still passed to super and later reaches
	 * onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
