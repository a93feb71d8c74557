/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * choosing the work from action strings built on BASE_ACTION and reporting each outcome through
 * local broadcasts. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static query helpers can read progress from any ContextWrapper. The
 * loaded or expanded playlist is held in a static field that later EXPAND and SAVE requests work
 * on, so EXPAND needs a prior successful LOAD or a call to setCurrentPlaylist. A CANCEL intent is
 * acted on in onStartCommand on the main thread, where it flags the instance and cancels the
 * current loader and builder while queued work may still be running.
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

public class Radio261575_PlaylistManager extends IntentService {
	
	/**
	 * Name of the preferences file holding the status; putStatus writes it and getStatus reads it
	 * under KEY_STATUS.
	 */
	static private final String FEATURE_PREFS = "com.teldalio.musicradio.Radio261575.PlaylistManager";
	static private final String KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	static private Playlist currentPlaylist;
	static private final String BASE_ACTION = "com.teldalio.musicradio.Radio261575.PlaylistManager.";
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread; savePlaylist also replaces the loader.
	 */
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by a CANCEL intent and never reset here, so it holds for the rest of this instance.
	 */
	volatile private boolean cancelled;
	/**
	 * Mirrors the last status written; broadcastError, the not-loaded broadcast and onDestroy read
	 * it.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio261575_PlaylistManager() {
		super("Radio261575_PlaylistManager");
	}
	
	/**
	 * Max age 0 makes loadPlaylist skip the staleness check, unlike an intent without the extra,
	 * which gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Radio261575_PlaylistManager.BASE_ACTION + "action.LOAD", null, context, Radio261575_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}	
	
	/**
	 * Returns null when the file is stale, missing, unreadable or the load was cancelled, after
	 * recording the matching status. Example: maxAgeMillis 86400000 and a timestamp 25 hours old
	 * give age 90000000, which is over the limit, so STALE and null; a timestamp in the future
	 * gives a negative age and is also STALE; maxAgeMillis of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus status;
			try {
				// Taken before load so the time spent loading does not add to the age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load leaves the status at LOADING and returns null; onHandleIntent
				// then records CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = timeNow - loader.timestamp;
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(FEATURE_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * These helpers read the persisted value, so they report the last recorded state even when no
	 * service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Runs on the worker thread; LOAD, EXPAND and SAVE each set a starting status first so any
	 * error broadcast carries a status.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Radio261575_PlaylistManager.BASE_ACTION + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String fileName = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// An empty or missing name is reported as ERROR_LOADING; broadcastError then
				// leaves the filename extra out when it is null.
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after the load because CANCEL may arrive through
					// onStartCommand while loadPlaylist runs, from the flag, the loader or the
					// builder.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(Radio261575_PlaylistManager.BASE_ACTION + "broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers can fetch the playlist
								// through getCurrentPlaylist using the id sent.
								setCurrentPlaylist(playlist);
								playlistLoadedIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", fileName);
								playlistLoadedIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								localBroadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(Radio261575_PlaylistManager.BASE_ACTION + "broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist recorded, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							playlistNotLoadedIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", fileName);
							localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if ((Radio261575_PlaylistManager.BASE_ACTION + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion starts from the static current playlist; without one the outer else
				// records ERROR_EXPANDING with no filename or id.
				Playlist playlist = Radio261575_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", 0);			// Do these need validating?
					int titlesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", 0);			// Do these need validating?
					int descriptionsResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);	// Do these need validating?
					int trackTypesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);	// Do these need validating?
					String fileName = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
					// Saving is requested only with a non-empty filename and the extra set to
					// true; a null filename passes this test and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// When cancelled, no builder is made here and expandedPlaylist stays null, so
					// the checks below send no second error.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the current playlist's id, title and other
							// metadata and adds tracks from the four resource arrays, read index
							// by index as parallel lists.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.language = playlist.language;
								expander.category = playlist.category;
								expander.version = playlist.version;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Builder cancellation is checked before the result, so a cancelled build is
					// reported as cancelled.
					if (((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(Radio261575_PlaylistManager.BASE_ACTION + "broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							playlistExpandedIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						if (saveAfterExpanding) {
							// savePlaylist moves the status on to SAVING and then SAVED or
							// ERROR_SAVING, replacing EXPANDED.
							savePlaylist(expandedPlaylist, fileName);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((Radio261575_PlaylistManager.BASE_ACTION + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; a null playlist or filename ends as
				// ERROR_SAVING.
				savePlaylist(Radio261575_PlaylistManager.currentPlaylist, intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME"));
			} else if ((Radio261575_PlaylistManager.BASE_ACTION + "action.CANCEL").equals(action)) {
			}
		}
	}
	
	/**
	 * Wraps the playlist in a new loader kept in the field, so onDestroy sees it; while status
	 * stays SAVING, onDestroy does not cancel that loader.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean success = false;
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, fileName);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (success) {
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Both writes are needed: the field feeds broadcasts and onDestroy, the preferences feed the
	 * static queries from other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(KEY_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(Radio261575_PlaylistManager.BASE_ACTION + "broadcast.PLAYLIST_SAVED");
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
	/**
	 * commit writes synchronously, so the status is stored before the caller goes on to broadcast.
	 */
	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(FEATURE_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Status is always included; filename and playlist id only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorLoadingIntent = new Intent();
		errorLoadingIntent.setAction(Radio261575_PlaylistManager.BASE_ACTION + "broadcast.ERROR");
		errorLoadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorLoadingIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errorLoadingIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorLoadingIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(errorLoadingIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets receivers build the broadcast actions, for example the prefix followed by
	 * "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return BASE_ACTION;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any intent is handled, since every broadcast goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If a save is carried out normally then status will be SAVED when the Manager is destroyed,
		// and if not, it will be SAVING
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				// The loader is cancelled by setting its state directly.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int returned = 0;
		// Handled here because IntentService queues intents, so onHandleIntent would see CANCEL
		// only after the current work finished; the intent still reaches super and is queued,
		// where its branch in onHandleIntent does nothing.
		if ((intent != null) && ((Radio261575_PlaylistManager.BASE_ACTION + "action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		returned = super.onStartCommand(intent, flags, startId);
		return returned;
	}
}
