/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through readStatus and the is... helpers. The last loaded or expanded playlist is kept in a
 * static cache shared by all instances. EXPAND and SAVE work only on that cache, so a LOAD or
 * setCachedPlaylist must come first or they end in an error status. Cancel requests arrive through
 * onStartCommand, which flags the running loader or builder that the worker checks.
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
 * Loads, expands and saves playlists in the background and
 * broadcasts the results.
 */
public class Radio261562_PlaylistManager extends IntentService {
	// most recently fetched playlist
	private static Playlist cachedPlaylist;
	
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; holds the loader of the latest load or save and is never cleared.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Holds the builder of the latest expansion, so a CANCEL or onDestroy can stop it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set in onCreate; every broadcast helper depends on it, so none may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the value last stored under STATUS; broadcastError and the not-loaded broadcast send
	 * its name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL request in onStartCommand and never reset, so later intents handled by this
	 * instance also see it.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates a load playlist intent
	 *
	 * @param context package context.
	 * @param filename name of the playlist file.
	 * @return an intent to load a playlist. 
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(
			"com.teldalio.musicradio.Radio261562.PlaylistManager.action.LOAD", 
			null, 
			context, 
			Radio261562_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so any saved playlist that
		// reads without error is accepted; without this extra onHandleIntent would apply its
		// one-day default.
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Gets the stored status of the most recent playlist operation.
	 *
	 * @param context package context. 
	 * @return most recent playlist operation status. 
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Falls back to UNKNOWN when no status has ever been stored under STATUS.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences playlistPreferences = context.getSharedPreferences(
			"com.teldalio.musicradio.Radio261562.PlaylistManager", 
			Context.MODE_PRIVATE);
		if (playlistPreferences != null && playlistPreferences.contains("STATUS")) {
			// The stored string is the enum name written by saveStatus, so valueOf maps it back to
			// the constant.
			result = PlaylistStatus.valueOf(playlistPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Gets prefix of intent actions supported by this playlist manager.
	 *
	 * @return prefix for intent action names.
	 */
	public static String getActionPrefix() {
		// Matches the start of every action and broadcast name used in this class, so receivers
		// can filter on it.
		return "com.teldalio.musicradio.Radio261562.PlaylistManager.";
	}

	/**
	 * Sets the cached playlist.
	 *
	 * @param newPlaylist playlist to cache.
	 */
	static void setCachedPlaylist(final Playlist newPlaylist) {
		// Replaces the static cache that EXPAND and SAVE read; the next successful load or
		// expansion overwrites it again.
		cachedPlaylist = newPlaylist;
	}
	
	/*
	 * Saves given playlist object to given filename.
	 *
	 * @param playlist Playlist to save.
	 * @param filename name of file to create.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// storage; broadcastError omits the filename extra only when it is null.
		if (playlist == null || filename == null || "".equals(filename)) { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); 
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// A loader built from the playlist does the write; keeping it in the field lets onDestroy
		// see it, though onDestroy skips cancelling while status is SAVING.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader == null) return;

		try {
			this.playlistLoader.save(this, filename);
			// SAVED is stored before the broadcast so receivers that call readStatus see the final
			// state.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (final IOException ex) {
			ex.printStackTrace();
			// Any write failure ends as ERROR_SAVING, with the filename in the error broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	public Radio261562_PlaylistManager() { 
		// The name passed to the superclass labels the service's worker thread.
		super("Radio261562_PlaylistManager"); 
	}

	/**
	 * Loads a saved playlist. Any current playlist is replaced.
	 *
	 * @param filename name of the saved playlist file.
	 * @param maxAgeMillis maximum age of saved playlist in order to use it. 
	 * @return loaded Playlist (or null). 
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Stays null for every outcome other than FRESH; the reason is left in status for the
		// caller's broadcast.
		Playlist result = null;
		
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// Time is taken before reading, so the time spent loading does not count toward
				// the playlist's age.
				final long nowMillis = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					// For example, with maxAgeMillis 86,400,000 and a file stamped 3,600,000 ms
					// before nowMillis, the age is 3,600,000, within range, so FRESH; a timestamp
					// later than nowMillis gives a negative age and ends as STALE.
					final long savedPlaylistAgeMillis = nowMillis - this.playlistLoader.timestamp; 
					// A maxAgeMillis of zero or less accepts the saved playlist at any age.
					if (maxAgeMillis <= 0 || (savedPlaylistAgeMillis >= 0 && savedPlaylistAgeMillis <= maxAgeMillis)) {
						// load playlist from saved version
						result = this.playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService receives the playlist before onHandleIntent caches and
						// broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return result;
	}

	/**
	 * Stores playlist manager status for package
	 *
	 * @param newStatus new playlist manager status.
	 */
	private void setStatus(PlaylistStatus newStatus) { 
		// Kept in memory for the broadcasts and persisted for readers in other components.
		status = newStatus;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent resultIntent = new Intent();

		resultIntent.setAction("com.teldalio.musicradio.Radio261562.PlaylistManager.broadcast.PLAYLIST_SAVED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
		// LocalBroadcastManager delivers only to receivers registered in this process.
		broadcastManager.sendBroadcast(resultIntent);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences playlistPreferences = this.getSharedPreferences(
			"com.teldalio.musicradio.Radio261562.PlaylistManager", 
			Context.MODE_PRIVATE);

		if (playlistPreferences != null) {
			final SharedPreferences.Editor playlistPreferencesEditor = playlistPreferences.edit();
			if (playlistPreferencesEditor != null) {
				playlistPreferencesEditor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the matching
				// broadcast goes out.
				playlistPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name plus whichever of filename and playlist id is non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent resultIntent = new Intent();

		resultIntent.setAction("com.teldalio.musicradio.Radio261562.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) resultIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) resultIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(resultIntent);
	}
	
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	
	/**
	 * Checks whether the stored status says the playlist manager is expanding.
	 *
	 * @param context package context for querying preferences. 
	 * @return true if playlist manager is expanding. 
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Counts EXPANDING as loading too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Also true during EXPANDING, since an expansion may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override 
    public void onDestroy() {
		// A save in progress is not cancelled on teardown; a pending or running load is marked
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null 
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		// A running or pending expansion is stopped through the builder's own cancel.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel(); 
		}
        super.onDestroy();
    }
    
    @Override
	protected void onHandleIntent(final Intent intent) {
    	if (intent == null) return;
	    final String action = intent.getAction();
	    
	    if ("com.teldalio.musicradio.Radio261562.PlaylistManager.action.LOAD".equals(action)) {
	    	// LOADING is stored before any check, so isLoading reports true while the file is
	    	// read.
	    	setStatus(PlaylistStatus.LOADING);
	    	final String filename = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
	    	// The default applies only when the extra is absent: 1000 * 60 * 60 * 24 = 86,400,000
	    	// ms, one day; createLoadIntent sends 0 instead.
	    	final long maxAgeMillis = intent.getLongExtra(
	    		"com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 
	    		// by default limit playlist freshness to 1-day
	    		1000L * 60 * 60 * 24);
	    	// Null or empty names fail at once as ERROR_LOADING, before any file access.
	    	if (filename == null || "".equals(filename)) { 
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null); 
	    		return;
	    	}
	    	final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
	    	// A cancel seen here overrides whatever loadPlaylist produced and ends as
	    	// CANCELLED_LOADING, even though AudioService has already received a fresh playlist.
	    	if (cancelled || 
	    		(playlistLoader != null && playlistLoader.isCancelled()) ||
	    		(playlistExpander != null && playlistExpander.isCancelled())) { 
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		Radio261562_PlaylistManager.this.broadcastError(filename, null);
	    		return;
	    	}
	    	if (playlist != null) {
	    		if (playlist != null) {
	    			// announce the loaded playlist
	    			final Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(
	    				"com.teldalio.musicradio.Radio261562.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			// The cache is set before the broadcast so receivers can read it through
	    			// getCachedPlaylist.
	    			cachedPlaylist = playlist;
	    			broadcastIntent.putExtra(
	    					"com.teldalio.musicradio.PlaylistManager.extra.FILENAME", 
	    					filename);
	    			broadcastIntent.putExtra(
	    					"com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID",
	    					playlist.id);
	    			broadcastManager.sendBroadcast(broadcastIntent);
	    		}
	    	}
	    	else {  
	    		// announce that the playlist could not be loaded
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
					"com.teldalio.musicradio.Radio261562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					"com.teldalio.musicradio.PlaylistManager.extra.STATUS",
	    			this.status.name());
				broadcastIntent.putExtra(
					"com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
					filename);
				broadcastManager.sendBroadcast(broadcastIntent);
	    	}

	    	return;
	    }

	    if ("com.teldalio.musicradio.Radio261562.PlaylistManager.action.EXPAND".equals(action)) {
	    	// Expansion starts from the cached playlist, not from a file.
	    	setStatus(PlaylistStatus.EXPANDING);
	    	final Playlist playlist = cachedPlaylist;
	    	if (playlist == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
	    	}
	    	final String playlistId = playlist.id;
	    	// Four string-array resource ids supply the files, titles, descriptions and track
	    	// types handed to addTracks; each defaults to 0 when absent.
	    	final int filesResId = intent.getIntExtra(
	    		"com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", 
	    		0);
	    	final int titlesResId = intent.getIntExtra(
	    		"com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", 
	    		0);
	    	final int descriptionsResId = intent.getIntExtra(
	    		"com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
	    		0);
	    	final int trackTypesResId = intent.getIntExtra(
	    		"com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
	    		0);
	    	final String filename = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
	    	// Saving afterwards needs the flag and a filename other than empty; a null filename
	    	// with the flag still sets saveAfter and then ends as ERROR_SAVING in savePlaylist.
	    	final boolean saveAfter = 
	    		!"".equals(filename) && 
	    		intent.getBooleanExtra(
	    			"com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
	    			false);
	    	
	    	Playlist expandedPlaylist = null;
	    	
	    	// A cancel that arrived before this point skips the build; the !cancelled test further
	    	// down stops an ERROR_EXPANDING from following this broadcast.
	    	if (cancelled) { 
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		Radio261562_PlaylistManager.this.broadcastError(null, playlist.id);
	    	}
	    	else if (playlist != null) {
	    		final Resources resources = getResources();
	    		if (resources != null) {
	    			// The builder takes the id and title, then the metadata fields below, before
	    			// the resource tracks are added and build returns the new playlist.
	    			playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
	    			if (playlistExpander != null) {
	    				final String[] files = resources.getStringArray(filesResId);
	    				final String[] titles = resources.getStringArray(titlesResId);
	    				final String[] descriptions = resources.getStringArray(descriptionsResId);
	    				final String[] trackTypes = resources.getStringArray(trackTypesResId);
	    				playlistExpander.description = playlist.description;
	    				playlistExpander.genre = playlist.genre;
	    				playlistExpander.category = playlist.category;
	        			playlistExpander.language = playlist.language;
	    				expandedPlaylist = 
	    					playlistExpander.addTracks(
	    						files,
	    						titles,
	    						descriptions,
	    						trackTypes).
	    					build();
	    			}
	    		}
	    	}
	    	
	    	// A builder cancelled during the build discards any result and ends as
	    	// CANCELLED_EXPANDING.
	    	if (playlistExpander != null && playlistExpander.isCancelled()) { 
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		Radio261562_PlaylistManager.this.broadcastError(null, playlistId);
	    		return;
	    	}
	    	else {  
		    	
		    	if (expandedPlaylist != null) {
		    		// EXPANDED is stored before AudioService and receivers are told.
		    		setStatus(PlaylistStatus.EXPANDED);

		    		// Receives the expanded playlist.
		    		AudioService.onPlaylistExpanded(expandedPlaylist);
		    		
			    	if (expandedPlaylist != null) {
		    			// announce the expanded playlist
		    			final Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction(
		    				"com.teldalio.musicradio.Radio261562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The expanded playlist replaces the cache, so a later SAVE writes the
		    			// expanded version.
		    			cachedPlaylist = expandedPlaylist;
		    			broadcastIntent.putExtra(
		    					"com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID",
		    					expandedPlaylist.id);
		    			broadcastManager.sendBroadcast(broadcastIntent);
			    	}
			    	// The save runs after the expanded broadcast, moving status on to SAVING and
			    	// then SAVED or ERROR_SAVING.
			    	if (saveAfter) {
			    		this.savePlaylist(expandedPlaylist, filename);
			    	}
		    	}
		    	else if (!cancelled) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		Radio261562_PlaylistManager.this.broadcastError(null, playlistId);
		    	}
		    	
		    	return;
	    	}
	    	
	    }
	    
	    if ("com.teldalio.musicradio.Radio261562.PlaylistManager.action.SAVE".equals(action)) {
	    	// SAVE writes whatever is cached; with nothing cached, savePlaylist reports
	    	// ERROR_SAVING.
	    	setStatus(PlaylistStatus.SAVING);
	    	final Playlist playlist = cachedPlaylist; 
	    	final String filename = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
	    	this.savePlaylist(playlist, filename);
	    	
	    	return;
	    }

	    if ("com.teldalio.musicradio.Radio261562.PlaylistManager.action.CANCEL".equals(action)) {
	    	// no result broadcast for this work, the cancel itself is handled
	    	// in onStartCommand
	    	
	    	return;
	    }
	}

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// onStartCommand runs on the main thread as each intent arrives, ahead of the queued
    	// worker, which lets a CANCEL reach work already in progress.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ("com.teldalio.musicradio.Radio261562.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;
		    	if (playlistLoader != null) {
		    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		    	}
		    	if (playlistExpander != null) {
		    		playlistExpander.cancel();
		    	}
    			stopSelf();
    		}
    	}
    	
    	// Every intent, CANCEL included, is handed to the superclass, which queues it for
    	// onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }
}
