/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is kept in a field and also written to private SharedPreferences, so other
 * components can read it through the static readers without a running instance. Results go out as
 * local broadcasts. The playlist lives in a static field: load and expand replace it, and save
 * writes it out. A cancel intent is handled in onStartCommand on the main thread, so it can set
 * the flag and cancel the current loader or builder while the worker is still busy.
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
 * An {@link IntentService} subclass for handling asynchronous playlist requests.
 */
public class Radio261491_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives the service instance and is shared with callers of getLoadedPlaylist.
	 * It is replaced on a successful load or expand, and the SAVE and EXPAND actions read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * the worker thread uses it. It holds the loader from the most recent load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only a CANCEL intent sets this, and nothing resets it, so it stays true for the rest of this
	 * instance's work.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError copies it into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio261491_PlaylistManager()
	{
		super("Radio261491_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted as FRESH.
	 */
	static Intent createLoadIntent(Context ctx, String filename) 
	{
		Intent intent = new Intent("com.teldalio.musicradio.Radio261491.PlaylistManager.action.LOAD", null, ctx, Radio261491_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when status ends as FRESH. Otherwise it returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled without failing, it returns
	 * null and leaves status unchanged, and onHandleIntent then detects the cancellation.
	 * AudioService is told about the load here, before onHandleIntent checks for cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			PlaylistStatus errorStatus = null; // STATUS IF EXCEPTION THROWN
			try {
				// The time is taken before load, so time spent loading does not count toward the
				// playlist's age.
				long nowMillis = System.currentTimeMillis();
				playlistStore.load(Radio261491_PlaylistManager.this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// CHECK lastModified DATE
					long ageMillis = nowMillis - playlistStore.timestamp;
					// Example: maxAgeMillis 1000 and a timestamp 1500 ms before now give age 1500
					// > 1000, so STALE. A timestamp in the future gives a negative age, also
					// STALE. With maxAgeMillis 0 the check is skipped entirely.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE); // PLAYLIST TOO OLD BUT MIGHT ALSO JUST HAVE HAD FUTURE DATE - NOT NECESSARILY ERROR CONDITION
					}
					else {
						playlist = playlistStore.getPlaylist(Radio261491_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Exceptions only record the status, so it is set in this one place after the try.
			if (errorStatus != null) setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.teldalio.musicradio.Radio261491.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	public static String getActionPrefix()
	{
		return "com.teldalio.musicradio.Radio261491.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		Radio261491_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING plus an
	 * error broadcast. Success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			try {
				setStatus(PlaylistStatus.SAVING);
				playlistStore = new Playlist.PlaylistLoader(playlist);
				if (playlistStore == null) return;
				playlistStore.save(Radio261491_PlaylistManager.this, filename); // SaVE TO FILE
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set before persisting, so a broadcastError that follows reports the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.teldalio.musicradio.Radio261491.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.teldalio.musicradio.Radio261491.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees this value.
				editor.commit();
			}
		}
	}

	/**
	 * setStatus must run first, because the STATUS extra is taken from the current field.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.teldalio.musicradio.Radio261491.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * These readers use the persisted status, so they reflect the last recorded step even from
	 * contexts that hold no service instance.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this); // this refers to Radio261491_PlaylistManager.this, a Context
	}

	/**
	 * A loader is left alone while SAVING so that an in-progress save is not cut off. A running
	 * expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() 
	{
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) { // IF ASYNC LOADING/DOWNLOADING
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // CANCEL LOAD/DOWNLOAD OPERATION
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) { // IF ASYNC EXPANDING
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.teldalio.musicradio.Radio261491.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
				// The default applies only when the extra is absent; createLoadIntent always
				// supplies 0.
				final long maxAgeMillis = intent.getLongExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns, and it wins over
					// any playlist that was loaded.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction("com.teldalio.musicradio.Radio261491.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers calling
							// getLoadedPlaylist get the new one.
							setLoadedPlaylist(playlist);
							playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
							playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(playlistIntent);
						}
						return;
					}
					else {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.teldalio.musicradio.Radio261491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status here is the one loadPlaylist left: NOT_FOUND, ERROR_LOADING or
						// STALE.
						errorIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name());
						errorIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(errorIntent);
						return;
					}
				}
				else {
					// A null or empty filename is reported as ERROR_LOADING without trying to
					// load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.teldalio.musicradio.Radio261491.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever load or earlier expand last stored.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// A missing extra leaves 0, which names no resource, so getStringArray below
					// would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean savingAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder gets id and title here, the remaining metadata is
								// copied below, and tracks come from four parallel arrays.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled builder takes precedence over any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED); // THE PLAYLIST HAS BEEN RESOLVED
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.teldalio.musicradio.Radio261491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(expandedPlaylist);
							expandedIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (savingAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.teldalio.musicradio.Radio261491.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and saves the static playlist, not anything
				// carried in the intent.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.teldalio.musicradio.Radio261491.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * that is already running. The CANCEL intent is still passed to super and later reaches the
	 * empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) {
			if ("com.teldalio.musicradio.Radio261491.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the system to stop the service, which leads to onDestroy and its own
				// cancellation of the loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
