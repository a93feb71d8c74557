/*
 * Runs playlist work one intent at a time on the IntentService worker thread. ACTION_LOAD reads a
 * file through Playlist.PlaylistLoader, ACTION_EXPAND rebuilds currentPlaylist with extra tracks
 * from resource string arrays through Playlist.PlaylistBuilder and can then save it, and
 * ACTION_SAVE writes currentPlaylist to a file. Each step goes through setStatus, which keeps the
 * latest PlaylistStatus in a field and in private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read it from any Context. Results go out as local
 * broadcasts, and ACTION_CANCEL is acted on in onStartCommand on the main thread while the worker
 * may still be running.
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
 * IntentService queues the intents and hands them to onHandleIntent one after another in arrival
 * order, so a load, an expand and a save never run at the same time in one instance.
 */
public class Radio261584_PlaylistManager extends IntentService { // loads, expands and saves playlists
	// actions this IntentService can perform
	private static final String	ACTION_LOAD		= "com.teldalio.musicradio.Radio261584.PlaylistManager.action.LOAD";

	private static final String	ACTION_EXPAND	= "com.teldalio.musicradio.Radio261584.PlaylistManager.action.EXPAND";

	private static final String	ACTION_SAVE		= "com.teldalio.musicradio.Radio261584.PlaylistManager.action.SAVE";
	/**
	 * Intercepted in onStartCommand before it is queued; when it later reaches onHandleIntent
	 * nothing happens.
	 */
	private static final String	ACTION_CANCEL	= "com.teldalio.musicradio.Radio261584.PlaylistManager.action.CANCEL";

	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String	BROADCAST_PLAYLIST_LOADED		= "com.teldalio.musicradio.Radio261584.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED	= "com.teldalio.musicradio.Radio261584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_SAVED		= "com.teldalio.musicradio.Radio261584.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED		= "com.teldalio.musicradio.Radio261584.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_ERROR					= "com.teldalio.musicradio.Radio261584.PlaylistManager.broadcast.ERROR"; // used for cancelled, error loading, error saving or error expanding

	/**
	 * Used both as input (file to load or save, or the save target after expanding) and as output
	 * in the loaded, not-loaded, saved and error broadcasts.
	 */
	public static final String	EXTRA_FILENAME				= "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns the age check off; when the extra is absent,
	 * DEFAULT_MAX_AGE_MILLISECS applies.
	 */
	public static final String	EXTRA_MAX_AGE				= "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_PLAYLIST_ID			= "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_FILES_RES_ID			= "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID			= "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID	= "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID	= "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE					= "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds PlaylistStatus.name(), so receivers can rebuild the status with
	 * PlaylistStatus.valueOf.
	 */
	public static final String	EXTRA_STATUS				= "com.teldalio.musicradio.PlaylistManager.extra.STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic before it is widened
	 * to long.
	 */
	private static final long	DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // = 24 hours

	/**
	 * Serves both as the SharedPreferences file name and, with a trailing dot, as the prefix
	 * returned by getActionPrefix.
	 */
	private static final String	PREFERENCES_NAME	= "com.teldalio.musicradio.Radio261584.PlaylistManager";
	private static final String	STATUS_KEY			= "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus		status				= PlaylistStatus.UNKNOWN;

	/**
	 * Written on the worker thread and cancelled from onStartCommand or onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader	playlistFile;
	private volatile Playlist.PlaylistBuilder	playlistExpander;
	/**
	 * Only ever set to true, in onStartCommand; nothing shown resets it for the life of this
	 * service instance.
	 */
	private volatile boolean			cancelled;

	/**
	 * Static, so it outlives the service instance, which stops once its queue is empty; a later
	 * ACTION_EXPAND or ACTION_SAVE works on it.
	 */
	private static Playlist				currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	public Radio261584_PlaylistManager() {
		super("Radio261584_PlaylistManager");
	}

	// Helper
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns staleness off, so a load started through this helper accepts a file
		// of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio261584_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	// can return null
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return null;
		}

		try {
			// Taken before load() so the time spent reading is not counted in the file's age.
			long currentTime = System.currentTimeMillis();
			playlistFile.load(this, filename);

			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				// Example: maxAgeMillis 86,400,000 and fileAge 90,000,000 gives STALE; a timestamp
				// in the future gives a negative age, which is also treated as stale.
				long fileAge = currentTime - playlistFile.timestamp;

				// if max age specified (i.e. as non-zero) and file is too old

				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) { // file too old
					setStatus(PlaylistStatus.STALE);
				}
				else { // file OK, load playlist
					playlist = playlistFile.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					// AudioService is handed the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * With no stored key the result is UNKNOWN; a stored string that is no PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		// read from SharedPreferences
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String oldValue = PlaylistStatus.UNKNOWN.name();
			String newValue = prefs.getString(STATUS_KEY, oldValue);
			result = PlaylistStatus.valueOf(newValue);
		}

		return result;
	}

	public static String getActionPrefix() {
		return PREFERENCES_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING with an error broadcast; a null
	 * name is left out of that broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}

		try {
			// Any IOException from save() leads to ERROR_SAVING instead of SAVED, and no saved
			// broadcast is sent.
			playlistFile.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		}
	}

	// Helpers
	private void setStatus(PlaylistStatus status) {
		// The field is set before the broadcasts are built, because broadcastError and the
		// not-loaded broadcast read status from it.
		this.status = status;
		writeStatusPref(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}

		editor.putString(key, status.name());
		// commit() writes synchronously, so a getStatus call from another component sees the new
		// value once setStatus returns.
		editor.commit();
	}

	/**
	 * Either argument may be null and is then left out of the intent; EXTRA_STATUS always holds
	 * the current status field.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast path depends on it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	// cancel any loading or expanding still in progress; saving is left to finish
	@Override
	public void onDestroy() {
		// A running save is left to finish; the loader is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

		if (ACTION_LOAD.equals(action)) { // load playlist file
			setStatus(PlaylistStatus.LOADING);

			Playlist playlist = null;

			// read extras
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// createLoadIntent always sets this to 0, so the 24-hour default applies only to
			// intents built elsewhere.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, (String) null);
				return;
			}

			// load the playlist
			playlist = loadPlaylist(filename, maxAgeMillis);

			// Checked after loadPlaylist returns, so a cancel that arrived at any point during the
			// load wins over a loaded playlist; && binds tighter than ||.
			if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) { // cancelled
				// while loading or expanding
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, (String) null);
				return;
			}
			else if (playlist == null) { // not found, error or stale
				// Status here is whichever of STALE, NOT_FOUND or ERROR_LOADING loadPlaylist set,
				// sent so receivers can tell the cases apart.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
			}
			else { // playlist != null -> no errors, announce the loaded playlist
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// currentPlaylist is replaced only after a successful load.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					localBroadcastManager.sendBroadcast(broadcast);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) { // expand the current playlist with tracks from resource arrays

			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;

			// the current playlist is the one to be expanded
			Playlist oldPlaylist = currentPlaylist;

			if (oldPlaylist == null) { // nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
				return;
			}

			// Captured now because currentPlaylist may be replaced further down, and both the
			// error and the expanded broadcasts need the original id.
			String id = oldPlaylist.id; // id is used for the broadcasts

			// get extras, which are specific to the expansion
			playlist = null;
			// A missing extra gives id 0, and getStringArray rejects that with
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String saveToFilename = intent.getStringExtra(EXTRA_FILENAME); /* may be null if not to be saved */

			// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(saveToFilename)
				&& intent.getBooleanExtra(EXTRA_SAVE, false /* default is not to save */);

			// Checked once before building; a cancel during the build is caught through
			// playlistExpander.isCancelled() below.
			if (cancelled) { // cancelled while loading or expanding
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, oldPlaylist.id);
			}
			else { // no errors, now expand the list
				Resources res = getResources();
				if (res != null) {
					playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
					if (playlistExpander != null) {
						// get resources for tracks to be added
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// expand list, set up with oldPlaylist's settings
						playlistExpander.hosts = oldPlaylist.hosts;
						playlistExpander.baseUrl = oldPlaylist.baseUrl;
						playlistExpander.basePath = oldPlaylist.basePath;
						playlistExpander.defaultTrackType = oldPlaylist.defaultTrackType;

						// The four arrays are passed side by side to addTracks, which builds the
						// new playlist with the old id and name and the copied host, URL, path and
						// track-type settings.
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancelled builder takes precedence even when build() returned a playlist, which is
			// then thrown away.
			if (playlistExpander != null && playlistExpander.isCancelled()) { // cancelled while expanding
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, id);
				return;
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, before currentPlaylist is replaced
				// below.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}

				// The save runs after the expanded broadcast, so status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, saveToFilename);
				}
			}
			else if (!cancelled) {
				// error expanding
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, id);
			}
		}
		else if (ACTION_SAVE.equals(action)) { // saves the current playlist to a file specified in the intent

			setStatus(PlaylistStatus.SAVING);

			// A null currentPlaylist or a missing filename makes savePlaylist fail with
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) { // cancelling is handled in onStartCommand
			// do nothing
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so the cancel
		// reaches work that is already running instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still handed on to IntentService and reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
