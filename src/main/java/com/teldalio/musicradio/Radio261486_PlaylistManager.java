/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, and reports each result through local broadcasts. Every status change is written to
 * SharedPreferences as well as to a field, so the static readStatus and is* helpers can report
 * progress without a running instance. A successful LOAD or EXPAND stores its playlist in a static
 * field; a later EXPAND or SAVE reads it from there. A CANCEL intent is handled in onStartCommand
 * on the main thread. It marks the volatile loader, expander and cancelled flag, which the worker
 * checks after loading or building.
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

public class Radio261486_PlaylistManager  extends IntentService {

	/**
	 * Max age 0 makes loadPlaylist skip the staleness check, so a saved file of any age is
	 * accepted; the one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlist) {
		Intent I = new Intent(ACTION_LOAD, null, context, Radio261486_PlaylistManager.class);
		I.putExtra(EXTRA_FILENAME, playlist);
		I.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return I;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or the loader ends cancelled or
	 * failed; the status is set to match in each of those cases.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// A new loader is made for each call and kept in the field, so onStartCommand and
		// onDestroy can mark it cancelled from the main thread while load runs.
		loader = new Playlist.PlaylistLoader();
		if (this.loader == null) return playlist;
		// FileNotFoundException is caught before IOException, its superclass, so a missing file
		// gives NOT_FOUND and any other I/O error gives ERROR_LOADING.
		try {
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			// A loader that is cancelled but not failed leaves the status at LOADING and returns
			// null; onHandleIntent then sees the cancellation itself.
			if (this.loader.isCancelled() == false && this.loader.hasFailed() == false) {
				long loadTime = this.loader.timestamp;
				// Age is measured from the time taken before load, so a load time in the
				// future gives a negative age and counts as stale.
				long age = now - loadTime;
				// Example: with maxAge 86400000 and an age of 90000000, the file is STALE and null
				// is returned; a maxAge of 0 or less accepts any age.
				if (maxAge > 0) {
					if (age < 0L || age > maxAge) {setStatus(PlaylistStatus.STALE); return playlist;}
				}
				playlist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent sets the static
				// playlist and sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} else if (this.loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnf) { setStatus(PlaylistStatus.NOT_FOUND); 
		} catch (IOException e) {  e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		return playlist;
	}
	
	/**
	 * Reads the status last written by any instance; a missing key gives UNKNOWN, and valueOf
	 * throws if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
						status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefsPrefix() {
		return "com.teldalio.musicradio.Radio261486.PlaylistManager.";
	}
	
	/**
	 * The static playlist is shared across service instances in the process; LOAD and EXPAND write
	 * it, EXPAND and SAVE read it.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Radio261486_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING, as does an
	 * IOException from save; only success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field supplies EXTRA_STATUS for broadcasts, and the stored preference is what the static
	 * is* checks read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored by the time setStatus returns.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) { 
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The status is always included. EXPAND errors pass the playlist id and LOAD or SAVE errors
	 * pass the filename, and each extra is added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() { return Radio261486_PlaylistManager.loadedPlaylist; }

	/**
	 * The is* checks read the persisted status, not a live instance, so they give the last status
	 * written even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.EXPANDING;
		}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The loader and expander are volatile because onHandleIntent on the worker thread and
	 * onStartCommand or onDestroy on the main thread both use them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set to true only by a CANCEL intent; a new service instance starts with false.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio261486_PlaylistManager() {
		super("Radio261486_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While saving, the loader is left alone so the file write can finish; otherwise a running or
	 * pending loader is marked cancelled. An active expander is cancelled in either case.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
			super.onDestroy();
	}

	final static String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";
	final static String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Names the private preferences file that holds the STATUS key.
	 */
	final static String PLAYLIST_MANAGER_PREFS = "com.teldalio.musicradio.Radio261486.PlaylistManager";
	final static String BROADCAST_ERROR = "com.teldalio.musicradio.Radio261486.PlaylistManager.broadcast.ERROR";
	final static String BROADCAST_PLAYLIST_SAVED = "com.teldalio.musicradio.Radio261486.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_PLAYLIST_LOADED = "com.teldalio.musicradio.Radio261486.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.teldalio.musicradio.Radio261486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.teldalio.musicradio.Radio261486.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String ACTION_LOAD = "com.teldalio.musicradio.Radio261486.PlaylistManager.action.LOAD";
	final static String ACTION_SAVE = "com.teldalio.musicradio.Radio261486.PlaylistManager.action.SAVE";
	final static String ACTION_CANCEL = "com.teldalio.musicradio.Radio261486.PlaylistManager.action.CANCEL";
	final static String ACTION_EXPAND = "com.teldalio.musicradio.Radio261486.PlaylistManager.action.EXPAND";

	private static Playlist loadedPlaylist;


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so is* callers see it at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); return;}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loadPlaylist returns, so a cancel during a load
				// reports CANCELLED_LOADING rather than NOT_LOADED.
				if (this.cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null); return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(playlist);
						intent2.putExtra(EXTRA_FILENAME, filename);
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(intent2);
					}
				} else {
					// The status extra carries the reason set by loadPlaylist, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(EXTRA_STATUS, this.status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(intent2);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loaded = getLoadedPlaylist();
				// EXPAND needs a playlist left by an earlier LOAD or EXPAND in this process.
				if (loaded == null) {setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return;}
				String playlistId = loaded.id;
				Playlist expanded = null;
				// Each id must name a string-array resource, because each one is passed to
				// getStringArray.
				int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expanding needs the flag and a filename. An empty filename turns
				// the save off, while a missing one lets savePlaylist end with ERROR_SAVING.
				final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, loaded.id); expanded = null;
				} else {
					if (loaded != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder starts with the loaded playlist's id, title and track
							// lists, and the resource tracks are then passed to addTracks.
							this.expander = new Playlist.PlaylistBuilder(loaded.id, loaded.title);
							if (this.expander != null) {
								String[] strFiles = res.getStringArray(files);
								String[] strTitles = res.getStringArray(titles);
								String[] strDescriptions = res.getStringArray(descriptions);
								String[] strTypes = res.getStringArray(types);
								this.expander.files = loaded.files;
								this.expander.titles = loaded.titles;
								this.expander.descriptions = loaded.descriptions;
								this.expander.trackTypes = loaded.trackTypes;
								expanded = this.expander.addTracks(strFiles, strTitles, strDescriptions, strTypes).build();
							}
						}
					}
				}
				// A cancel during the build drops the expanded playlist and reports
				// CANCELLED_EXPANDING with the original id.
				if (expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId); return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the new playlist before the static playlist is replaced
					// and the EXPANDED broadcast is sent.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(expanded);
						intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						this.broadcaster.sendBroadcast(intent2);
					}
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (save) { savePlaylist(expanded, filename); return; } 
				} else if (!cancelled) { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId); }
			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist is loaded, savePlaylist ends with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches a busy
		// worker at once. The intent still goes to super and later to onHandleIntent, where
		// nothing happens.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
