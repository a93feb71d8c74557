/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, each
 * picked by the intent's action, and reports every outcome as a local broadcast that carries the
 * filename, playlist id or status name. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can poll it through readStatus,
 * isLoading and isSaving. A loaded or expanded playlist is kept in the static currentPlaylist, and
 * expand and save read it from there, so a load or setCurrentPlaylist must come first. Cancel
 * intents are caught in onStartCommand on the main thread, where they flag the loader and builder
 * that the worker is using.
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

public class Radio261556_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last status set by this instance; onDestroy reads it, and it is copied into the
	 * error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Loader of the current load or save; the worker thread writes it and the main thread reads it
	 * in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Builder of the current expand, shared across threads in the same way as storage.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	private static final String ACTION_BASE = "com.teldalio.musicradio.Radio261556.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	
	private static final String BROADCAST_BASE = "com.teldalio.musicradio.Radio261556.PlaylistManager.broadcast.";
	private static final String BROADCAST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	
	static final String EXTRA_BASE = "com.teldalio.musicradio.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	
	private static final String PREF_PREFIX = "com.teldalio.musicradio.Radio261556.PlaylistManager.";
	private static final String PREFS_NAME = "com.teldalio.musicradio.Radio261556.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * 86,400,000 ms; used only when a load intent carries no max-age extra.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;
	
	/**
	 * Static, so it outlives the service instance, which stops once its queue is empty; load and
	 * expand replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set on the main thread by a cancel intent and checked by the worker between steps.
	 */
	private volatile boolean cancelled;
	
	public Radio261556_PlaylistManager() {
		super("Radio261556_PlaylistManager");
	}
	
	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age is
	 * loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio261556_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns the playlist, or null when the file is stale, missing, unreadable or the load was
	 * cancelled, with the reason left in status; a cancelled load sets no status and leaves
	 * LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before load, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = now - storage.timestamp;
					// With maxAge at one day, a file saved 25 hours ago gives an age of 90,000,000
					// > 86,400,000 and is STALE; a timestamp in the future gives a negative age
					// and is STALE too.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Null or empty input reports ERROR_SAVING without creating a loader; otherwise status moves
	 * from SAVING to SAVED or ERROR_SAVING, each with its own broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field serves this instance; the preference lets code outside the service read the
	 * status, even after the service has stopped.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus(PREF_STATUS, s);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after it sees the
				// new value.
				e.commit();
			}
		}
	}
	
	public static String getPrefix() {
		return PREF_PREFIX;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// The stored string must be a PlaylistStatus constant name, as setStatus writes
				// it; any other value makes valueOf throw.
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as busy both here and in isSaving, because an expand can end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load that is still running or pending is cancelled on destroy, while a loader in use
		// for a save, which has status SAVING, is left alone.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename check, so pollers see the job as busy from
				// the start.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0, so ONE_DAY applies only to load intents
				// built without this extra.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked first, so a load that was cut short reports
					// CANCELLED_LOADING even though loadPlaylist returned null.
					if (cancelled ||
							(storage != null && storage.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent reply = new Intent();
							reply.setAction(BROADCAST_LOADED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist already see the new playlist.
							currentPlaylist = playlist;
							reply.putExtra(EXTRA_FILENAME, filename);
							reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(reply);
						}
					} else {
						Intent reply = new Intent();
						reply.setAction(BROADCAST_NOT_LOADED);
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here holds the reason left by loadPlaylist, such as STALE or
						// NOT_FOUND.
						reply.putExtra(EXTRA_STATUS, status.name());
						reply.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(reply);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on whatever the last load or setCurrentPlaylist stored; with nothing
				// stored, the expand fails at once.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				
				String playlistId = playlist.id;
				// Each id names a string array resource, and the four arrays are passed together
				// to addTracks.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns the save off; a null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					
				} else if (playlist != null) {
					
					// Now do the real work.
					Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] types = r.getStringArray(typesResId);
							// Folder, album, genre and extras are copied, so the expanded playlist
							// keeps the source playlist's metadata.
							expander.folder = playlist.folder;
							expander.album = playlist.album;
							expander.genre = playlist.genre;
							expander.extras = playlist.extras;
							expanded = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				
				// A cancelled builder wins over any result, and the error broadcast uses the id
				// read before expansion.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent reply = new Intent();
						reply.setAction(BROADCAST_EXPANDED);
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the optional save, which writes the expanded playlist
						// rather than the loaded one.
						currentPlaylist = expanded;
						reply.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(reply);
					}
					if (saveAfterExpand) {
						savePlaylist(expanded, filename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; with no current playlist or no
				// filename, the job ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is still inside a
		// queued job; super still queues this intent, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_SAVED);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(reply);
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, because its name is copied into this broadcast.
		reply.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(reply);
	}
}
