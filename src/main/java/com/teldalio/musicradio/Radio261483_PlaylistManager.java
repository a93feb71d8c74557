/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a playlist
 * file and checks its age. EXPAND rebuilds the current playlist's tracks from string-array
 * resources and may then save it. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a field and in SharedPreferences, which the static readStatus helpers read,
 * and results go out as local broadcasts with filename, playlist id or status extras. The static
 * currentPlaylist holds the last loaded or expanded playlist and is the input for EXPAND and SAVE,
 * while CANCEL is handled in onStartCommand by flagging the loader and builder in flight.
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

public class Radio261483_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; it is written by LOAD and EXPAND results and
	 * by setCurrentPlaylist, and read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last value setStatus persisted; broadcastError and the not-loaded broadcast copy
	 * its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread to cancel work; playlistFile is reused by savePlaylist for writing.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

    public Radio261483_PlaylistManager() {
		super("Radio261483_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check off; the one-day default in onHandleIntent applies
	 * only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261483.PlaylistManager.action.LOAD", null, context, Radio261483_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the load succeeded and passed the age check, otherwise null
	 * with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was cancelled.
	 * Example: maxAgeMillis 86,400,000 and a file timestamp two days old give age 172,800,000,
	 * which exceeds the limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before the load, so time spent reading does not add to the file's age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// A max age of zero or less disables the staleness check
					if (maxAgeMillis > 0 && ((age < 0) || (age > maxAgeMillis))) {
						// A timestamp later than now gives a negative age, which counts as stale
						// too.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the result in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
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
	 * Reads the status that setStatus persisted, so any component can check the worker's progress;
	 * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored string
	 * is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		String s;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.teldalio.musicradio.Radio261483.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			s = preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(s);
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return "com.teldalio.musicradio.Radio261483.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Ends in SAVED with a PLAYLIST_SAVED broadcast, or in ERROR_SAVING with an error broadcast
	 * when the playlist is null, the filename is null or empty, or save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				
				boolean error = false;
				try {
					playlistFile.save(this, filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
	
				if (!error) {
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} else {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
				
			}
		} else {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here, so the field and the persisted copy stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", this.status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.teldalio.musicradio.Radio261483.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		String s;
		SharedPreferences.Editor preferencesEditor;
		SharedPreferences preferences = getSharedPreferences(
				"com.teldalio.musicradio.Radio261483.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				s = status.name();
				preferencesEditor.putString(key, s);
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers must call setStatus first for the
	 * broadcast to name the right outcome.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.teldalio.musicradio.Radio261483.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they need no running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a write in progress is not flagged
		// as cancelled; a running or pending builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		
		// Status is set to LOADING first, so readers see it while the file is read.
		if ("com.teldalio.musicradio.Radio261483.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(
					"com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
			// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used only when the extra is absent.
			long maxAgeMillis = intent.getLongExtra(
					"com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24L);

			if (filename == null || "".equals(filename)) {

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Cancellation is checked after the load and overrides its result: status becomes
			// CANCELLED_LOADING and currentPlaylist keeps its old value.
			if (cancelled
					|| (playlistFile != null && playlistFile.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.teldalio.musicradio.Radio261483.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(
							"com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra(
							"com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else {
				// The STATUS extra carries whatever loadPlaylist left, such as STALE or NOT_FOUND,
				// so receivers can tell why nothing was loaded.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						"com.teldalio.musicradio.Radio261483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.teldalio.musicradio.PlaylistManager.extra.STATUS",
						status.name());
				broadcastIntent.putExtra(
						"com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

		} else if ("com.teldalio.musicradio.Radio261483.PlaylistManager.action.EXPAND".equals(action)) {

			// EXPAND rebuilds currentPlaylist's tracks and keeps its id, title, description,
			// author, genre and language.
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist playlist = null;
			final String playlistId = sourcePlaylist.id;
			
			// All four ids must name string-array resources; the four arrays go together to
			// addTracks.
			int filesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
			// Only an empty string blocks saving here; a null filename passes, and savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			boolean error = false;
			// A cancel seen before building is reported here and error is set; the else-if branch
			// below checks !cancelled, so ERROR_EXPANDING is not reported on top of it.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				error = true;
			} else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = sourcePlaylist.description;
						expander.author = sourcePlaylist.author;
						expander.genre = sourcePlaylist.genre;
						expander.language = sourcePlaylist.language;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						if (playlist == null) {
							error = true;
						}
					} else {
						error = true;
					}
				} else {
					error = true;
				}
			} else {
				error = true;
			}

			// A builder cancelled during build ends as CANCELLED_EXPANDING, even when build
			// returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (!error) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, and this call happens before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(playlist);
			} else if (!cancelled) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (!error) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.teldalio.musicradio.Radio261483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(
							"com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			
			// Saving runs only after the expanded playlist is stored and broadcast, so the status
			// moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
			if (!error && saveAfterExpanding) {
				savePlaylist(playlist, filename);
			}

		} else if ("com.teldalio.musicradio.Radio261483.PlaylistManager.action.SAVE".equals(action)) {

			// SAVE always writes the static currentPlaylist; the intent supplies only the
			// filename.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(Radio261483_PlaylistManager.currentPlaylist,
					intent.getStringExtra(
							"com.teldalio.musicradio.PlaylistManager.extra.FILENAME"));

		} else if ("com.teldalio.musicradio.Radio261483.PlaylistManager.action.CANCEL".equals(action)) {
			
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is still busy with an earlier intent. The CANCEL intent is still queued afterwards, and its
	 * branch in onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.teldalio.musicradio.Radio261483.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			
			cancelled = true;
			
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
