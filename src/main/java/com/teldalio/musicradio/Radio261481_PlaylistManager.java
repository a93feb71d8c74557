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
 * Intent service that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Its status is mirrored into shared
 * preferences, so other components can query it without binding.
 */
public class Radio261481_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.teldalio.musicradio.Radio261481.PlaylistManager.";

	/** Prefix of the keys of the extras supported by the service's intents. */
	private static final String EXTRA_PREFIX = "com.teldalio.musicradio.PlaylistManager.";

	/** Name of the shared preferences holding the service's status. */
	private static final String PREFS_NAME = "com.teldalio.musicradio.Radio261481.PlaylistManager";

	private static final String
		/** Loads and generates the list of items to play. */
		ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD",
		/** Expands the current playlist with the tracks given in resource arrays. */
		ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND",
		/** Saves the playlist to storage. */
		ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE",
		/** Cancels the ongoing loading or expansion request. */
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
		/** Notifies all listeners that a playlist load is complete. */
		BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		/** Notifies all listeners that an attempted playlist load failed. */
		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		/** Notifies all listeners that a playlist expansion is complete. */
		BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		/** Notifies all listeners that a playlist save is complete. */
		BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
		/** Notifies all listeners that an operation requested failed or was cancelled. */
		BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Constants for the valid keys for any extras that are supported by the service's intents.
	private static final String
		/** The state of the playlist (the PlaylistStatus enum). */
		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
		/** The ID for a playlist. */
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
		/** The maximum age of the playlist in milliseconds. */
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
		/** The filename for a playlist. */
		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
		/** Indicates whether to save the playlist after expanding or not. */
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
		/** The res ID of the string array containing the filenames of the playlist's tracks. */
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
		/** The res ID of the string array containing the titles of the playlist's tracks. */
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
		/** The res ID of the string array containing the descriptions of the playlist's tracks. */
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
		/** The res ID of the string array containing the types of the playlist's tracks. */
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private LocalBroadcastManager broadcastManager;

	/** Current playing list. */
	private static Playlist currentPlaylist;

	/** Current status of the service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The object currently loading a playlist. */
	private volatile Playlist.PlaylistLoader loader;

	/** The object currently expanding a playlist. */
	private volatile Playlist.PlaylistBuilder expander;

	/** Indicates if the stop request is received. */
	private volatile boolean cancelled;

	/**
	 * Creates a new intent to trigger loading of a playlist.
	 * @param context the current instance of the calling component.
	 * @param filename the filename for retrieving the playlist definition.
	 * @return a new intent for loading a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component means only this service receives the intent, whatever the action
		// string.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio261481_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the staleness check in loadPlaylist, so a playlist from this
		// intent loads whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Constructor.
	 */
	public Radio261481_PlaylistManager() {
		super("Radio261481_PlaylistManager");
	}

	/**
	 * Gets the current status of the service.
	 * @param context the current instance of the calling component.
	 * @return the status of the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// With no status stored yet, for example before the service has first run, callers get
		// UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
			// constant, so renaming a constant breaks reading values already stored.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Gets the prefix that is added to all the service's actions and broadcasts.
	 * @return the action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the reference to the current playlist.
	 * @param playlist the current playing list.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the reference to the current playlist.
	 * @return the current playing list.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Saves the playlist with the specified filename to permanent storage.
	 * @param playlist the playlist to save.
	 * @param filename the filename to use for the playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename or a null playlist fails at once with ERROR_SAVING, and the
		// save is never attempted.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The field loader is replaced here, so onDestroy sees a save loader whose status is
			// SAVING and leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// Status changes to SAVED only after save returns without an IOException.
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
	}

	/**
	 * Indicates whether the service is currently expanding the current playlist.
	 * @param context the current instance of the calling component.
	 * @return {@code true} if this component is currently expanding the current playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the instance field, so it also works from
		// components that hold no reference to the service.
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if (status != null) {
			switch (status) {
				case EXPANDING:
					result = true;
					break;
				default:
					break;
			}
		}
		return result;
	}

	/**
	 * Indicates whether the service is currently loading or expanding the current playlist.
	 * @param context the current instance of the calling component.
	 * @return {@code true} if this component is currently loading or expanding the current playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if (status != null) {
			switch (status) {
				case LOADING:
				case EXPANDING:
					result = true;
					break;
				default:
					break;
			}
		}
		return result;
	}

	/**
	 * Indicates whether the service is currently saving or expanding the current playlist.
	 * @param context the current instance of the calling component.
	 * @return {@code true} if this component is currently saving or expanding the current playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if (status != null) {
			switch (status) {
				case SAVING:
				case EXPANDING:
					result = true;
					break;
				default:
					break;
			}
		}
		return result;
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save is never cancelled on destroy, so a half-written playlist file does not result;
		// loads still pending or running are marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// we're possibly stopping an ongoing load operation, so only cancel
			// that in case we're not trying to save the playlist to file
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancelling the expander lets a build that is still running see the flag and stop.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The system may hand a null intent to the service when it restarts it, and that case is
		// ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// load the playlist definition from the file specified in the extra
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra defaults to one day, 24 * 60 * 60 * 1000 = 86,400,000 ms;
			// createLoadIntent always passes 0 instead.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day
			Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A cancel checked after loading takes priority over the result, so a playlist that
			// finished loading is still reported as cancelled.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				// Load failures such as STALE or NOT_FOUND go out as a NOT_LOADED broadcast
				// carrying the status set in loadPlaylist, not as an error broadcast.
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra(EXTRA_STATUS, status.name());
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(loadedIntent);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Takes a local copy of the static field so the checks and the expansion below all
			// work on the same playlist even if it is replaced meanwhile.
			Playlist inputPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (inputPlaylist != null) {
				String playlistID = inputPlaylist.id;
				Resources resources = null;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, so saving still happens when the flag is set;
				// savePlaylist then reports ERROR_SAVING.
				boolean savePlaylist = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before expansion starts skips the resource reads entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (inputPlaylist != null && (resources = getResources()) != null) {
					expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
					if (expander != null) {
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						// Each res ID defaults to 0 when the extra is missing, and getStringArray
						// throws Resources.NotFoundException for an ID that does not exist, so all
						// four extras must be given.
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						// carry over the properties of the playlist being expanded
						expander.description = inputPlaylist.description;
						expander.genre = inputPlaylist.genre;
						expander.category = inputPlaylist.category;
						expander.coverArt = inputPlaylist.coverArt;
						expandedPlaylist = expander
							.addTracks(files, titles, descriptions, trackTypes)
							.build();
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService and listeners of the broadcast both get the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Broadcasting first also makes the expanded playlist current, and only then
					// is it saved.
					broadcastPlaylistExpanded(filename, expandedPlaylist);
					if (savePlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// save the current playlist to the file specified in the extra
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here because onStartCommand runs on the main thread while
		// onHandleIntent may be busy, whereas an intent queued for onHandleIntent would only run
		// after the current job.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag stays set for the life of this instance, so any later load or expand it
				// handles is also reported as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the cancel intent, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a playlist from the specified filename and returns it.
	 * @param filename the filename from which to retrieve the playlist definition.
	 * @param maxAgeMillisecs the maximum age of the playlist. If the stored playlist is older
	 * than this value, it is reported as stale and not loaded.
	 * @return the playlist loaded; or {@code null} if some problem occurred while loading it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is captured before reading, so a slow read does not add to the computed
				// age.
				long currentMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMillisecs = currentMillisecs - loader.timestamp;
					// A timestamp in the future, a negative age, also counts as stale. Example:
					// max age 86,400,000 and a playlist saved 90,000,000 ms ago gives STALE.
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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
	 * Sets the current status of the service.
	 * @param status the status of the service.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts and onDestroy, and the stored copy feeds the static
		// queries; both must stay in step.
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the next step,
				// where apply would write it later.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast message with the specified playlist information.
	 * @param filename the filename from which the playlist was loaded.
	 * @param playlist the playlist loaded.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// A successful load replaces the shared current playlist before listeners are told about
		// it.
		currentPlaylist = playlist;
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * Sends a broadcast message with the specified expanded playlist information.
	 * @param filename the filename given for the expanded playlist, if any.
	 * @param playlist the playlist expanded.
	 */
	private void broadcastPlaylistExpanded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename parameter is not put into this broadcast; only the playlist ID is sent.
		currentPlaylist = playlist;
		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * Sends a broadcast message with the specified playlist information that the playlist has been saved
	 * to permanent storage.
	 * @param filename the filename to which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * Sends a broadcast message indicating an error occurred with any of the service's operations.
	 * @param filename the filename of the playlist being handled, if any.
	 * @param playlistID the ID of the playlist being handled, if any.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast reports the status as it was set just before the call, so setStatus must
		// come first.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

}
