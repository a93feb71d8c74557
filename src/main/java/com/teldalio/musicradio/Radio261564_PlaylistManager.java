/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in an
 * instance field and also in private shared preferences, so the static helpers can query progress
 * from any Context. A playlist that is loaded or expanded goes into a static field that outlives
 * the service instance. Expand and save both read that field, so a load or a setCurrentPlaylist
 * call must come first. Cancel requests are handled in onStartCommand on the main thread, which
 * flags the instance and cancels the active loader or builder while the worker is still busy.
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

public class Radio261564_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.teldalio.musicradio.Radio261564.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used only when a load intent lacks EXTRA_MAX_AGE_MS: 1 × 24 × 60 × 60 × 1000 = 86,400,000
	 * ms.
	 */
	private static final long DEFAULT_MAX_AGE_MS = 1L * 24L * 60L * 60L * 1000L; //one day

	/**
	 * Status is persisted under this preference file so readStatus and the is... helpers can see
	 * it from any Context, not just this service instance.
	 */
	private static final String PREFS_NAME = "com.teldalio.musicradio.Radio261564.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	private static final String ACTION_SAVE = "com.teldalio.musicradio.Radio261564.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.teldalio.musicradio.Radio261564.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_EXPAND = "com.teldalio.musicradio.Radio261564.PlaylistManager.action.EXPAND";
	/**
	 * Each broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so
	 * receivers must register with LocalBroadcastManager for these actions.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.teldalio.musicradio.Radio261564.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.teldalio.musicradio.Radio261564.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.teldalio.musicradio.Radio261564.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.teldalio.musicradio.Radio261564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_ERROR = "com.teldalio.musicradio.Radio261564.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Assigned in onCreate; every broadcast path relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	// Keep the playlist past the service's lifetime.
	// When the service is re-launched, the playlist will still be there.
	private static Playlist currentPlaylist;
	// But if we killed the whole app, there wouldn't be a playlist.

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio261564_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted; the one-day default applies only to intents built without this extra.
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
	 * volatile makes the current loader or builder visible there so it can be cancelled mid-run.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio261564_PlaylistManager() {
		// The name is given to IntentService's worker thread.
		super("Radio261564_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the file loaded and is fresh. Every other path returns null
	 * after recording why (ERROR_LOADING, STALE, NOT_FOUND), except a cancelled load, which leaves
	 * status at LOADING for onHandleIntent to turn into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load, so the time spent loading doesn't count toward the file's
				// age.
				long nowMillisecs = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Age in ms. With a max of 86,400,000, a file stamped two days ago gives
				// 172,800,000, which is above the max, so it is STALE. A timestamp later than now
				// gives a negative age, which is also STALE. A max of 0 or below skips both
				// checks.
				long fileMillisecs = nowMillisecs - playlistFile.timestamp;
				if (maxAgeMillisecs > 0
						&& (fileMillisecs < 0 || fileMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent checks for
					// cancellation and before it becomes the current playlist.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing was stored; a stored string must be a PlaylistStatus constant
	 * name, since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			String statusString = prefs.getString(PREFS_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * One slot shared by all instances and static callers; successful loads and expands overwrite
	 * it, so the last writer wins.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio261564_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise
	 * status goes SAVING, then either SAVED with a saved broadcast or ERROR_SAVING with an error
	 * broadcast if writing throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This loader becomes the one onDestroy inspects, and onDestroy leaves it alone while
		// status is SAVING.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the next broadcast
	 * reads the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS_KEY, status);
	}

	static Playlist getCurrentPlaylist() {
		return Radio261564_PlaylistManager.currentPlaylist;
	}

	/**
	 * Intents are handled one at a time in arrival order, so a load, an expand and a save queued
	 * back to back run in sequence against the same static playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading finishes because a cancel can arrive on the main
					// thread while the load runs; any one of these being set turns the result into
					// CANCELLED_LOADING.
					if (!cancelled
							&& (playlistFile == null || !playlistFile.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							processLoadedPlaylist(playlist, filename);
						} else {
							//broadcast not loaded
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers why nothing loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					} else { // cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else { // no filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static playlist is read once, and the rest of the expansion uses this
				// snapshot.
				Playlist playlistSnapshot = Radio261564_PlaylistManager
						.getCurrentPlaylist();
				if (playlistSnapshot != null) {
					final String playlistIdleName = playlistSnapshot.id;
					// Each array id defaults to 0 when missing, and getStringArray throws
					// Resources.NotFoundException for an id that doesn't exist, so callers must
					// pass all four.
					final int fileArrayRes = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesArrayRes = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayRes = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayRes = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					final boolean fileProvided = !"".equals(filename);
					// Saving happens only when the intent asks for it and the filename is not
					// empty.
					final boolean saveAfterExpanding = fileProvided
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) { // cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistSnapshot.id);
						playlist = null;
					} else if (playlistSnapshot != null) {
						Resources res = getResources();
						if (res != null) {
							expander = (new Playlist.PlaylistBuilder(
									playlistSnapshot.id, playlistSnapshot.name));
							if (expander != null) {
								final String[] filenames = res
										.getStringArray(fileArrayRes);
								final String[] titles = res
										.getStringArray(titlesArrayRes);
								final String[] descriptions = res
										.getStringArray(descriptionsArrayRes);
								final String[] trackTypes = res
										.getStringArray(trackTypesArrayRes);
								Playlist.PlaylistBuilder builder = expander;
								// The builder keeps the snapshot's id and name and copies its
								// version, lastModified, comments and order, so only the track
								// list comes from the resource arrays.
								builder.version = playlistSnapshot.version;
								builder.lastModified = playlistSnapshot.lastModified;
								builder.comments = playlistSnapshot.comments;
								builder.order = playlistSnapshot.order;
								Playlist expanded = builder.addTracks(filenames,
										titles, descriptions, trackTypes)
										.build();
								playlist = expanded;
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// Checked before success so a build cancelled from the main thread reports
					// CANCELLED_EXPANDING even if a playlist came back.
					if (expander != null && expander.isCancelled()) { // cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdleName);
						return;
					} else if (playlist != null) {
						// Playlist successfully expanded
						setStatus(PlaylistStatus.EXPANDED);

						// Passes the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							//broadcast expanded playlist
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, so receivers calling getCurrentPlaylist see
							// the expanded playlist.
							Radio261564_PlaylistManager.setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Runs in this same worker pass, so status moves EXPANDED, then SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) { // playlist == null
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdleName);
						return;
					}
				} else { // currentPlaylist == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null static playlist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = Radio261564_PlaylistManager
						.getCurrentPlaylist();

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Set only in onStartCommand and stays true for the rest of this instance, so load or expand
	 * intents still queued behind the cancel are reported as cancelled.
	 */
	private volatile boolean cancelled;

	private void processLoadedPlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			//send broadcast
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored as current before the broadcast, which carries the filename and playlist id.
			Radio261564_PlaylistManager.setCurrentPlaylist(playlist);
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Carries the current status name, which every caller sets just before; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		//send broadcast
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * These read the persisted status, so they work from any Context and return the last status
	 * written, even after the service instance is gone.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not touched; otherwise a running or pending loader
		// is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before super queues the intent, so cancellation takes effect
			// while the worker is busy; the cancel intent still reaches onHandleIntent afterwards.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Ending the service leads to onDestroy, which cancels any builder still pending
				// or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
}
