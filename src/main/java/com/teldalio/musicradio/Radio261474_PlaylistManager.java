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
 * Loads, expands and saves playlists in a worker thread.
 */
public class Radio261474_PlaylistManager extends IntentService {
	
	/**
	 * The shared preferences file name used by this class.
	 */
	private static final String PREFS_FILE = "com.teldalio.musicradio.Radio261474.PlaylistManager"; //$NON-NLS-1$
	
	/**
	 * Action and broadcast names are all built from this prefix, so getActionPrefix can identify
	 * every one of them; changing it renames every action and broadcast string.
	 */
	private static final String NAMESPACE = "com.teldalio.musicradio.Radio261474.PlaylistManager"; //$NON-NLS-1$
	private static final String ACTION_PREFIX = NAMESPACE + "."; //$NON-NLS-1$
	
	/**
	 * Keys used to store shared preferences values.
	 */
	private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$

	/**
	 * Requests handled in order on the worker thread by onHandleIntent, except CANCEL, which
	 * onStartCommand acts on before it is queued.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process see them.
	 */
	public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$
	
	/**
	 * The name of the Intent extra containing which playlist file to load.
	 */
	public static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	/**
	 * A value of 0 or less disables the staleness check; without this extra,
	 * PLAYLIST_STALE_MILLISECS is used.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	public static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	public static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	/**
	 * The four resource-id extras default to 0 when absent, and each must name a string array for
	 * expansion to succeed.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	/** The hours until saved playlist files should be considered stale. */
	private static final long PLAYLIST_STALE_HOURS = 24;
	
	/** When saved playlist files should be considered stale. Set to 0
	 * to treat all saved playlists as fresh forever. */
	public static final long PLAYLIST_STALE_MILLISECS = PLAYLIST_STALE_HOURS * 60 * 60 * 1000; 

	/**
	 * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist; it is written from the worker thread without synchronization.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The playlist's current status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Indicates if a pending cancel action has been requested.
	 */
	private volatile boolean cancelled;
	
	/** Broadcast Manager used to send Playlist status broadcasts. */
	private LocalBroadcastManager broadcastManager;
	
	/** Currently active Loader if any. */
	private volatile Playlist.PlaylistLoader loader;

	/** Currently active Expander if any. */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Creates an Intent that may be used to start this Service to load
	 * the given playlist file.
	 * 
	 * @param context the context to which this service belongs
	 * @param filename the name of the file to be loaded 
	 * @return an Intent to launch this service to load the given file
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component makes sure this service receives the intent whatever the action
        // string is.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio261474_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 treats any saved playlist as fresh
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		// The returned intent carries a max age of 0, so a playlist loaded through it is never
		// reported STALE.
		return intent;
	}
	
	/**
	 * Loads the specified playlist.
	 * 
	 * @param filename the name of the file where the
	 * 	playlist has been saved.
	 * @param maxAgeMillis if filename exists but was saved longer ago than this 
	 * 	timespan in milliseconds, the saved playlist is considered stale
	 * @return the loaded playlist if the playlist was loaded successfully,
	 * 	<code>null</code> if an error occurred or if the playlist was
	 * 	too old to load
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Stays null on cancel, failure, staleness or a missing file; the caller tells these apart
		// through status and the cancel flags.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before loading, so the time spent loading is not added to the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Loaded OK?
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Was it loaded recently enough?
					final long ageMillis = now - loader.timestamp;
					// With a positive limit, a save time in the future (negative age) also counts
					// as stale. Example: limit 86,400,000 and age 90,000,000 gives STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						// Too old
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only on a fresh, successful load, not on stale or
					// failed ones.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException fnfx) {
				// Checked before IOException because FileNotFoundException is its subclass, which
				// keeps NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the most recently saved {@link PlaylistStatus}, or
	 * <code>UNKNOWN</code> if no status was saved.
	 * 
	 * @param contextWrapper the ContextWrapper to which this service is attached
	 * @return the playlist status
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// Stays UNKNOWN when the preferences hold no status.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name matches no current
				// enum constant.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Gets the prefix that identifies the Actions and Broadcasts related
	 * to playlists.
	 * 
	 * @return the common prefix for Playlist-related Actions and Broadcasts
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the given Playlist as the current playlist.
	 *   
	 * @param playlist the Playlist to be set as the current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {		
		// Replaces the playlist that later EXPAND and SAVE actions work on.
		Radio261474_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Constructs this Service.
	 */
	public Radio261474_PlaylistManager() {
		// Name the worker thread for debugging purposes
		super("Radio261474_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * Saves the given Playlist to the specified file.
	 * 
	 * @param playlist the playlist to save
	 * @param filename the name of the file to which the playlist should be
	 * 	written
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename sends ERROR_SAVING with no filename extra.
		if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field, so onDestroy and a cancel can see this loader while saving.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (final IOException iox) {
					iox.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the playlist status, and saves the status to permanent storage.
	 * @param status the status to save
	 */
	private void setStatus(final PlaylistStatus status) {
		// Set in memory before it is persisted, so broadcastError reads the new value at once.
		this.status = status;
		// Persisted so the static isBusyLoading, isExpanding and isSaving queries can read the
		// status without a service instance.
		writeStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcasts the BROADCAST_SAVED Intent.
	 * 
	 * @param filename the name of the file to which the playlist 
	 * 	was saved
	 */
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Include the filename in the Intent
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Writes the given status to shared preferences that will
	 * survive across multiple instances of the Service.
	 * 
	 * @param key the name of the shared preference corresponding
	 * 	to the given status enum value
	 * @param status the status to save in shared prefs
	 */
	private void writeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, 
				Context.MODE_PRIVATE );
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Save the status name
				prefsEditor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus that follows sees the new value.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the BROADCAST_ERROR Intent.
	 * 
	 * @param filename the name of the file being loaded or saved, or
	 * 	<code>null</code> if this Intent is not associated with a file
	 * @param playlistId the id of the playlist related to the BROADCAST_ERROR
	 * 	or <code>null</code> if none is specified
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Send the calling page the current status
		intent.putExtra(EXTRA_STATUS, status.name());
		// Also send the filename/playlist Id if available
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * May be null before any load or expand has succeeded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gets a value indicating if the Playlist Manager is expanding a Playlist.
	 * This method returns <code>true</code> if the status is currently
	 * <code>Expanding</code>. Note that this is different from the meaning
	 * of {@link #isBusyLoading(ContextWrapper)}. isBusyLoading is more
	 * general because it returns <code>true</code> when expanding a Playlist,
	 * since expanding is a kind of loading.
	 * 
	 * @param contextWrapper the ContextWrapper to which this service is attached
	 * @return <code>true</code> if the status is currently
	 * 	<code>Expanding</code>
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// Reads the persisted status, so this can stay true after the service stops partway
		// through expanding.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets a value indicating if the Playlist Manager is busy 
	 * loading or expanding.
	 * 
	 * @param contextWrapper the ContextWrapper to which this service is attached
	 * @return <code>true</code> if the status is currently
	 * 	<code>Loading</code> or <code>Expanding</code>
	 */
	static boolean isBusyLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus taskStatus = readStatus(contextWrapper);
		return (taskStatus == PlaylistStatus.LOADING || taskStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets a value indicating if the Playlist Manager is busy 
	 * saving.
	 * 
	 * @param contextWrapper the ContextWrapper to which this service is attached
	 * @return <code>true</code> if the status is currently
	 * 	<code>Saving</code> or <code>Expanding</code>
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus taskStatus = readStatus(contextWrapper);
		// EXPANDING counts as saving too, because an expand may end with a save.
		return (taskStatus == PlaylistStatus.SAVING || taskStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Called when this Service is created.
	 */
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must be set here; every broadcast helper dereferences it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Called when this service is destroyed.
     */
    @Override
    public void onDestroy() {
    	// Only cancel if not in the process of saving
    	if (status != PlaylistStatus.SAVING) {
    		// If a Loader is currently busy, tell it to cancel
        	if (loader != null) {
                // Loads are cancelled even during SAVING status unless the service-level status is
                // SAVING, so a save in progress is left to finish.
                if (loader.isRunning() || loader.isPending()) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
        	}
    	}
        // If an Expander is currently running, tell it to cancel
        if (expander != null) {
        	// Expansion is cancelled whatever the status is.
        	if (expander.isPending() || expander.isRunning()) {
        		expander.cancel();
        	}
        }
        // Called last, after the workers have been told to stop.
        super.onDestroy();
    }

    /**
     * Handles Actions for this service. These are called in a worker
     * thread.
     * 
     * @param intent the Intent to handle
     */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Sanity
		if (intent != null) {
			// Get the Action from the Intent
			final String action = intent.getAction();
			// What Action is this?
			if (ACTION_LOAD.equals(action)) {
				// Loading...
				setStatus(PlaylistStatus.LOADING);
				// Get the filename from the Intent
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Get the max age from the Intent
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_STALE_MILLISECS);
				// An empty or missing filename fails before any loader is created.
				if (filename == null || "".equals(filename)) { //$NON-NLS-1$
					// Invalid filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Load and parse the file
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked before the null result, so a cancel is reported as CANCELLED_LOADING
					// and not as NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						// A cancel has been requested
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// Playlist does not exist on disk
						// OR playlist was stale
						// OR an error occurred loading the playlist
						final Intent responseIntent = new Intent();
						// Status tells the receiver why: STALE, NOT_FOUND, ERROR_LOADING or a
						// failed loader.
						responseIntent.setAction(BROADCAST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Send the caller the current status
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						// Also send the filename
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(responseIntent);
					}
					else { 
						if (playlist != null) {
							// Tell the client that the playlist was loaded
							// with a Broadcast Intent
							final Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the loaded playlist as the current one
							Radio261474_PlaylistManager.currentPlaylist = playlist;
							// Send the filename
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							// Also send the id of the playlist that was loaded
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expanding...
				setStatus(PlaylistStatus.EXPANDING);
				// Get the currently loaded playlist
				final Playlist source = Radio261474_PlaylistManager.currentPlaylist;
				// Stays null when no playlist is loaded, so the error broadcast then carries no
				// id.
				String playlistId = null;
				// Was there an active playlist?
				if (source != null) {
					// Get the Id to be broadcast in the response Intent when
					// expansion is complete 
					playlistId = source.id;
					// A playlist is currently loaded, so expand it!
					// Get the requested resource IDs from the Intent
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A resource id of 0 makes getStringArray throw Resources.NotFoundException,
					// which this method does not catch.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Should the playlist be saved after expanding?
					final boolean saveAfterExpanding = !("".equals(filename)) && //$NON-NLS-1$
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);  
					// Stays null if resources or the expander are unavailable, which leads to
					// ERROR_EXPANDING.
					Playlist result = null;
					// Was a cancel requested?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					}
					else if (source != null) {
						// The expander is constructed from the
						// source playlist's id and name
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expansion starts so a cancel arriving
							// meanwhile can reach it.
							expander = new Playlist.PlaylistBuilder(source.id, source.name);
							if (expander != null) {
								// Get the requested arrays from resources
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);
								// Copy the source playlist's settings
								// to the expander
								expander.category = source.category;
								expander.genre = source.genre;
								expander.language = source.language;
								expander.artwork = source.artwork;
								// Make the expanded playlist
								result = expander
									.addTracks(
										files, titles, descriptions, types)
										.build();
							}
						}
					}
					// Was a cancel requested?
					if (expander != null && expander.isCancelled()) {
						// A cancel has been requested...
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null) {
						// Status is set before the broadcast so receivers that query it see
						// EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the AudioService about the
						// expanded playlist
						AudioService.onPlaylistExpanded(result);
						// Send the expanded Playlist to the client with a 
						// Broadcast Intent
						if (result != null) {
							// Create the response Intent
							final Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the expanded playlist as the current one
							Radio261474_PlaylistManager.currentPlaylist = result;
							// Send the playlist Id
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
						// Runs only after a successful expand; a null filename still gets through
						// the check above, and savePlaylist then reports the error.
						if (saveAfterExpanding) {
							// Saving is not part of the expansion task, 
							// and it is called only if the expansion completed
							// successfully
							// Save the result
							savePlaylist(result, filename);
						}
					}
					else if (!cancelled) {
						// Playlist expander failed to return a result
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist was loaded to be expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saving...
				setStatus(PlaylistStatus.SAVING);
				// Save the currently loaded playlist
				savePlaylist(
					// Use the most recently loaded/expanded
					// playlist with the specified filename
					Radio261474_PlaylistManager.currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}    
	
	/**
	 * Runs on the main thread, so CANCEL takes effect at once rather than waiting behind queued
	 * work in onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// Get the Action
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel requested
				// Flag the event just in case 
				// we can't preempt the loader,
				// expander, etc.
				cancelled = true;
				// If there is a currently active Loader,
				// cancel the load immediately
				if (loader != null) {
					// Setting the state directly preempts a load that is running on the worker
					// thread.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// If there is a currently active Expander,
				// cancel the expansion immediately
				if (expander != null) {
					expander.cancel();
				}
				// Stop
				stopSelf();
			}
		}
		// Each intent, CANCEL included, is still passed on to the queue; the CANCEL branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
