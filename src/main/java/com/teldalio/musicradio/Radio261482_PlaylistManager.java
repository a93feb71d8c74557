/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests act at once on the main thread in onStartCommand. Each step records its
 * PlaylistStatus both in the status field and in shared preferences, so static helpers such as
 * isBusyLoading can answer from any Context without a service instance. A loaded or expanded
 * playlist is kept in the static sharedPlaylist, which later expand and save requests read as
 * their input. Results go out as local broadcasts carrying the filename, playlist id or status
 * name, and AudioService is handed each loaded or expanded playlist before that broadcast.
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

/** Loads, expands and saves playlists in the background.
 * 
 */
public class Radio261482_PlaylistManager extends IntentService  
{
	/**
	 * Set in onCreate, which runs before any onHandleIntent, and used by every send; these
	 * broadcasts reach only receivers inside this app's process.
	 */
	private LocalBroadcastManager broadcaster;
	private static final String PREFS_NAME = "com.teldalio.musicradio.Radio261482.PlaylistManager" ;

	/**
	 * Mirror of the last status written by setStatus; volatile because the worker thread writes it
	 * while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request on the main thread and checked by the worker after loading and
	 * before expanding; nothing resets it, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	// Current playlist loading.
	private static Playlist sharedPlaylist;
	/**
	 * Loader and builder of the current request, kept in fields so onStartCommand and onDestroy
	 * can cancel them from the main thread; savePlaylist also reuses loader for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	// Constants for returning info to Activity and/or user.
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED" ;
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED" ;
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED" ;
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED" ;
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR" ;
	public static final String EXTRA_KEY_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS" ;
	public static final String EXTRA_KEY_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID" ;
	public static final String EXTRA_KEY_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME" ;

	// Extras for load intents.
	public static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS" ;

	// Extras for expand intent.
	public static final String EXTRA_KEY_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID" ;
	public static final String EXTRA_KEY_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID" ;
	public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
	public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
	public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;

	// Key for the status in shared preferences.
	private static final String KEY_STATUS = "STATUS" ;
	/**
	 * One day in milliseconds (24*60*60*1000 = 86,400,000), used when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
	/**
	 * Action strings share getPrefix(), so ACTION_LOAD is
	 * com.teldalio.musicradio.Radio261482.PlaylistManager.action.LOAD; only intents with exactly
	 * these actions are handled.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD" ;
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND" ;
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE" ;
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL" ;

	public Radio261482_PlaylistManager() {
		super("Radio261482_PlaylistManager");
	}

	
	/** Write the current status/state to shared prefs.
	 */
	private void writeStatus(String key, PlaylistStatus status) {

		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so a readStatus call made after
		// this returns sees the new value.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}

	}

	/** Get status from shared prefs.
	 * 
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			// With no stored key the result stays UNKNOWN, as it does before the service has ever
			// written a status.
			if (prefs.contains(KEY_STATUS)) {
				String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}


	/** Creates an intent for load.
	 */
	static Intent createLoadIntent(Context context, String url) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Radio261482_PlaylistManager.class);
		intent.putExtra(EXTRA_KEY_FILENAME, url);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is accepted however old its timestamp is.
		intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/** Loads a playlist from the given file; returns null if it is stale, missing or unreadable.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				// The time is taken before loading, so the load's own duration does not count
				// towards the playlist's age.
				long current = System.currentTimeMillis();

				loader.load(this, filename);       // does all loading/parsing of playlist

				// A cancelled load that has not failed sets no status here; onHandleIntent detects
				// the cancel afterwards.
				if (!(loader.isCancelled() || loader.hasFailed())) {

					long age = current - loader.timestamp;

					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds the
					// limit, STALE is set and null is returned; a negative age, from a timestamp
					// later than now, counts as stale too.
					if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent stores it
						// as the shared playlist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND; any other I/O error becomes
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}


		return playlist;
	}


	/** Save a playlist 
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, such as a save before anything was loaded, or a null or empty filename
		// skips writing and ends in ERROR_SAVING below.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Write playlist.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);

					// Success returns early, so the error status and broadcast below are reached
					// only on rejected input or an IOException.
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
					return;

				} catch (IOException ioex) {
					ioex.printStackTrace();
				}

			} else {
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);

	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_KEY_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}


	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name lets receivers tell a cancel from a load, expand or save error,
		// since all of them share this one action.
		intent.putExtra(EXTRA_KEY_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Static, so the playlist outlives this service instance and stays visible to other classes in
	 * the process.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}



	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as busy both here and in isBusySaving; an expand can end with a save when
	 * EXTRA_KEY_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isBusyLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusySaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();       // Intent service.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// This runs on the main thread, so a cancel reaches the loader or builder while the
			// worker is still inside an earlier request.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;     // cancel the loading/parsing start above.
				}
				if (expander != null) {
					expander.cancel();		// cancel the expanding (which may take some seconds to complete).
				}
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it
		// when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// A missing extra falls back to DEFAULT_MAX_AGE, unlike createLoadIntent, which
				// sets 0 to accept any age.
				long maxAge = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Any cancel, by the flag, the loader or the builder, wins over the load
					// result: even a loaded playlist is dropped and CANCELLED_LOADING is reported.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Notify Activity.
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so a receiver can fetch it at once
								// with getSharedPlaylist.
								setSharedPlaylist(playlist);
								intent2.putExtra(EXTRA_KEY_FILENAME, filename);
								intent2.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(intent2);
							}
						} else {
							// Generate Broadcast to tell client not to wait anymore.
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name is whatever loadPlaylist set, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							intent2.putExtra(EXTRA_KEY_STATUS, status.name());
							intent2.putExtra(EXTRA_KEY_FILENAME, filename);
							broadcaster.sendBroadcast(intent2);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion takes its input from the shared playlist, so a load must have
				// completed first; without one it ends in ERROR_EXPANDING with no id.
				Playlist preExpandPlaylist = getSharedPlaylist();

				if (preExpandPlaylist != null) {
					String id = preExpandPlaylist.id;

					Playlist playlist = null;
					// Each resource id must name a string array; the default 0 names none, and
					// getStringArray then throws Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
					int typeIds = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
					// A null filename passes the empty-string check, so with the save flag set,
					// savePlaylist later rejects it and reports ERROR_SAVING.
					boolean needsWriting = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, preExpandPlaylist.id);
					} else {
						if (preExpandPlaylist != null) {
							Resources res = getResources();

							if (res != null) {
								// The rebuilt playlist keeps the id, title, link, checksum,
								// version and subtitle of the one being expanded, with its tracks
								// taken from the four resource arrays.
								expander = new Playlist.PlaylistBuilder(preExpandPlaylist.id, preExpandPlaylist.title);
								if (expander != null) {
									String files[] = res.getStringArray(filesId);
									String titles[] = res.getStringArray(titlesId);
									String descriptions[] = res.getStringArray(descriptionsId);
									String types[] = res.getStringArray(typeIds);
									expander.link = preExpandPlaylist.link;
									expander.checksum = preExpandPlaylist.checksum;
									expander.version = preExpandPlaylist.version;
									expander.subTitle = preExpandPlaylist.subTitle;
									playlist = expander.addTracks(files, titles, descriptions, types).build();
								}

							}
						}
					}

					// If the cancel flag was set before building, the error broadcast has already
					// gone out; playlist is still null and the !cancelled test below keeps it from
					// being sent twice.
					if ((expander != null && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, id);
					} else {
						if (playlist != null) {

							setStatus(PlaylistStatus.EXPANDED);

							// Notified with the newly built, expanded playlist.
							AudioService.onPlaylistExpanded(playlist);

							// Notify Activity.
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the shared playlist, so a later save request writes the
								// expanded version.
								setSharedPlaylist(playlist);
								intent2.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(intent2);
							}

							// The save runs inside this same worker call, so it finishes before
							// the next queued intent is handled.
							if (needsWriting) {
								// continue to save the expanded playlist under the given filename.
								savePlaylist(playlist, filename);
							}

						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever getSharedPlaylist holds; if nothing has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = getSharedPlaylist();

				String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);

				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel is done via onStartCommand (above) but trap here as well.

			}
		}


	}


	/** Returns the prefix for the actions and broadcasts of this service.
	 */
	public static String getPrefix() {
		return "com.teldalio.musicradio.Radio261482" + ".PlaylistManager.";
	}


	@Override
	public void onDestroy() {
		// A running save is left alone so its write is not marked cancelled; otherwise a pending
		// or running load is cancelled.
		if ((status != PlaylistStatus.SAVING) && ((loader != null) && (loader.isPending() || loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
