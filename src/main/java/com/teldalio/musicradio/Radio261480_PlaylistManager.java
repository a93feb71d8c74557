/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by action
 * intents, and reports each outcome as a local broadcast. Every step records its PlaylistStatus
 * through setStatus, both in a volatile field and in SharedPreferences, so static helpers such as
 * readStatus and isExpanding can query progress from any ContextWrapper. The last loaded or
 * expanded playlist lives in a static field, and expand works on that field, so a load or
 * setCurrentPlaylist call must come first. Cancel intents are acted on in onStartCommand on the
 * main thread, where they flag the service and cancel the active loader or expander that the
 * worker is using.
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

public class Radio261480_PlaylistManager extends IntentService {
	
	// the intent Actions handled by this service
	private final static String ACTION_PREFIX =
		"com.teldalio.musicradio.Radio261480.PlaylistManager.";
	
	/**
	 * Load requires extra_filename; expand reads the four resource-id extras plus optional save
	 * extras; save reads extra_filename.
	 */
	final static String action_load = ACTION_PREFIX + "action.LOAD";
	final static String action_expand = ACTION_PREFIX + "action.EXPAND";
	final static String action_save = ACTION_PREFIX + "action.SAVE";
	private final static String action_cancel = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, and error and
	 * not-loaded broadcasts carry the status name in extra_status.
	 */
	final static String broadcast_error = ACTION_PREFIX + "broadcast.ERROR";
	final static String broadcast_playlist_loaded = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String broadcast_playlist_not_loaded = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String broadcast_playlist_saved = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String broadcast_playlist_expanded = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// the Intent extras handled by this service
	private final static String EXTRA_PREFIX =
		"com.teldalio.musicradio.PlaylistManager.";

	final static String extra_filename = EXTRA_PREFIX + "extra.FILENAME";
	final static String extra_playlist_id = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	final static String extra_status = EXTRA_PREFIX + "extra.STATUS";
	final static String extra_max_age_millisecs = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	final static String extra_files_res_id = EXTRA_PREFIX + "extra.FILES_RES_ID";
	final static String extra_titles_res_id = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	final static String extra_descriptions_res_id = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	final static String extra_track_types_res_id = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	final static String extra_save_after_expanding = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// the SharedPreferences
	final static String pref_name = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * Key of the status name inside the preferences file pref_name, which is ACTION_PREFIX without
	 * its trailing dot.
	 */
	private final static String pref_status = "STATUS";
	
	// the cached Playlist
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;			// loader/expander cancelled
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile so that onStartCommand and onDestroy on the main thread see the object the worker
	 * thread currently holds.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, whereas an intent without
	 * this extra gets a one-day limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(action_load, null, context, com.teldalio.musicradio.Radio261480_PlaylistManager.class);
		intent.putExtra(extra_filename, filename);
		intent.putExtra(extra_max_age_millisecs, 0L);
		
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the data is
	 * fresh enough; otherwise it returns null after setting STALE, ERROR_LOADING or NOT_FOUND, or
	 * leaves the status at LOADING when cancelled so onHandleIntent decides.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge_millisecs) {
		Playlist playlist = null;
		// The assignment stores the loader in the field so a cancel arriving meanwhile can reach
		// it.
		if (null != (loader = new Playlist.PlaylistLoader())) {
			try {
				// Taken before loading, so the age compares the stored timestamp with the start of
				// the load.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// only access the Playlist if the loader was not cancelled
					final long age = now - loader.timestamp;
					// With a limit of 86400000 and a timestamp 90000000 ms before now, age exceeds
					// the limit and the playlist is marked STALE without being read; a timestamp
					// in the future also counts as stale.
					if ((0 < maxAge_millisecs) && ((0 > age) || (age > maxAge_millisecs))) {
						setStatus(PlaylistStatus.STALE);					
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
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
	 * Returns UNKNOWN when the key is absent; a stored string that names no enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(pref_name, MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(pref_status)) {
				status = PlaylistStatus.valueOf(prefs.getString(pref_status, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public Radio261480_PlaylistManager() {
		super("Radio261480_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((null == playlist) || (null == filename) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the wrapping loader in the field ties into onDestroy, which leaves the
			// loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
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
	 * Must run before broadcastError, since that method sends the field's current value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(pref_status, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(broadcast_playlist_saved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra_filename, filename);
		
		broadcaster.sendBroadcast(intent);		
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(pref_name, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus called right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(broadcast_error);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra_status, status.name());
		if (null != filename) {
			intent.putExtra(extra_filename, filename);
		}
		if (null != playlist_id) {
			intent.putExtra(extra_playlist_id, playlist_id);
		}

		broadcaster.sendBroadcast(intent);				
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);	
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);	
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active save is allowed to finish when the service is destroyed; only a load is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((null != loader) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			}
		}
			
		if ((null != expander) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		
		if (intent != null) {
			final String action = intent.getAction();

			if (action_load.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(extra_filename);
				// The fallback is one day, 1000 * 3600 * 24 = 86400000 ms, which fits in an int
				// before widening.
				final long maxAge_millisecs = intent.getLongExtra(extra_max_age_millisecs, (1000 * 3600 * 24));
				
				if ((null != filename) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge_millisecs);
					
					// Any cancellation signal wins, even if loadPlaylist already returned a
					// playlist.
					if (cancelled || ((null != loader) && loader.isCancelled()) ||
						((null != expander) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {
						if (null != playlist) {
							Intent loadIntent = new Intent();
							loadIntent.setAction(broadcast_playlist_loaded);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							loadIntent.putExtra(extra_filename, filename);
							loadIntent.putExtra(extra_playlist_id, playlist.id);
							broadcaster.sendBroadcast(loadIntent);
						}
					} else {
						Intent loadIntent = new Intent();
						loadIntent.setAction(broadcast_playlist_not_loaded);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra(extra_status, status.name());
						loadIntent.putExtra(extra_filename, filename);
						broadcaster.sendBroadcast(loadIntent);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			
			} else if (action_expand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so the whole expansion works on one object even if the
				// static field changes.
				final Playlist playlist = currentPlaylist;
				if (null != playlist) {
					final String playlist_id = playlist.id;
					Playlist expanded = null;
					
					// Each id defaults to 0, which is not a valid resource id, so callers must
					// supply all four.
					final int files_res_id = intent.getIntExtra(extra_files_res_id, 0);
					final int titles_res_id = intent.getIntExtra(extra_titles_res_id, 0);
					final int descriptions_res_id = intent.getIntExtra(extra_descriptions_res_id, 0);
					final int track_types_res_id = intent.getIntExtra(extra_track_types_res_id, 0);
					final String save_filename = intent.getStringExtra(extra_filename);
					// A missing filename gives null, which passes the empty-string test;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean should_save = !"".equals(save_filename) && intent.getBooleanExtra(extra_save_after_expanding, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (null != playlist) {
						final Resources resources = getResources();
						if (null != resources) {
							// The builder keeps the source playlist's id and name, and the
							// following lines copy its metadata onto it.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (null != expander) {
								final String[] files = resources.getStringArray(files_res_id);
								final String[] titles = resources.getStringArray(titles_res_id);
								final String[] descriptions = resources.getStringArray(descriptions_res_id);
								final String[] track_types = resources.getStringArray(track_types_res_id); 

								expander.baseUrl = playlist.baseUrl;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expanded = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}
					
					// Checked after the build, because a cancel from onStartCommand can arrive
					// while tracks are added.
					if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (expanded != null) {
						// Order matters: the status becomes EXPANDED and AudioService is told
						// before the static playlist is replaced and the broadcast goes out, and
						// an optional save then moves the status on to SAVING and SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);

						if (null != expanded) {
							Intent expandIntent = new Intent();
							expandIntent.setAction(broadcast_playlist_expanded);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							expandIntent.putExtra(extra_playlist_id, expanded.id);
							broadcaster.sendBroadcast(expandIntent);
						}
						
						if (should_save) {
							savePlaylist(expanded, save_filename);
						}

					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
						
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				}

			} else if (action_save.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra(extra_filename);
				
				savePlaylist(playlist, filename);
			
			} else if (action_cancel.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startID) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker; the intent is still passed to super and reaches the empty branch
		// in onHandleIntent.
		if ((null != intent) && action_cancel.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startID);
	}
}
