/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with tracks from string-array resources and
 * can save the result, and SAVE writes the current playlist. Results go out as local broadcasts,
 * while the playlist itself sits in a static field shared with AudioService callbacks and the
 * static accessors. Each status change is also persisted to SharedPreferences, so other components
 * can query progress through the static helpers. CANCEL is caught in onStartCommand on the main
 * thread and flags the running loader or builder, and the worker checks those flags after each
 * job.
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

public class Radio261567_PlaylistManager extends IntentService
{
	/**
	 * These fields are written on the main thread in onStartCommand and onDestroy and read on the
	 * worker thread, so they are volatile and each side sees the other's latest value.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND consult it to report a cancelled result instead
	 * of success or a plain error.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance; LOAD and EXPAND replace it on success, EXPAND
	 * and SAVE read it, and the package-level accessors expose it.
	 */
	private static Playlist currentPlaylist;
    
	public Radio261567_PlaylistManager()
	{
        super("Radio261567_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
	    super.onCreate();

	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is a save job, so it is left alone; an unfinished load
		// or builder is cancelled so the job reports itself cancelled.
		if( status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) )
    	{
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

		if( expander != null && ( expander.isRunning() || expander.isPending() ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if( intent != null )
		{
			final String action = intent.getAction();

			// Handled here because onStartCommand runs on the main thread as soon as the intent
			// arrives, whereas onHandleIntent would only see it after the current job returns.
			if( "com.teldalio.musicradio.Radio261567.PlaylistManager.action.CANCEL".equals(action) )
			{
				cancelled = true;

				if( loader != null )
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if( expander != null )
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The super call still queues every intent, CANCEL included, for onHandleIntent, where
		// CANCEL does nothing.
		return(super.onStartCommand(intent, flags, startId));
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if( intent != null )
		{
			final String action = intent.getAction();

			if( "com.teldalio.musicradio.Radio261567.PlaylistManager.action.LOAD".equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours; 0 or less disables the age check in
				// loadPlaylist, and createLoadIntent sends 0.
				final long maxAgeMilliSecs = intent.getLongExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A missing or empty filename goes out through the general ERROR broadcast with
				// ERROR_LOADING, not through PLAYLIST_NOT_LOADED.
				if( filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// loadPlaylist returns null on cancel without setting a status, so cancellation is
				// detected here before a null result is treated as not loaded.
				if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if( playlist != null )
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.teldalio.musicradio.Radio261567.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The static playlist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist see the new one.
					Radio261567_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
				{
					// A null result here means loadPlaylist already set STALE, NOT_FOUND or
					// ERROR_LOADING, and the STATUS extra lets receivers tell these apart.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.teldalio.musicradio.Radio261567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if( "com.teldalio.musicradio.Radio261567.PlaylistManager.action.EXPAND".equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// This local snapshot shadows the static field, so the whole expansion works on
				// one playlist even if setCurrentPlaylist runs meanwhile.
				Playlist currentPlaylist = Radio261567_PlaylistManager.currentPlaylist;

				if( currentPlaylist == null )
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = currentPlaylist.id;
				boolean savePlaylist = false;

				// All four resource ids must be supplied; a missing extra becomes 0, and
				// Resources.getStringArray throws Resources.NotFoundException for an id it cannot
				// resolve.
				final int filesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME");

				// A null filename also passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if( "".equals(filename) == false )
				{
					savePlaylist = intent.getBooleanExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}

				if( cancelled )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					expandedPlaylist = null;
				}
				else if( currentPlaylist != null )
				{
					final Resources resources = getResources();

					if( resources != null )
					{
						// The builder goes into the field before addTracks runs, so a CANCEL
						// arriving mid-build reaches it. It starts from the current id and name
						// and copies description, source, category and options, so only the track
						// list changes.
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

						if( expander != null )
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.description = currentPlaylist.description;
							expander.source = currentPlaylist.source;
							expander.category = currentPlaylist.category;
							expander.options = currentPlaylist.options;

							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancelled builder sends the job to the CANCELLED_EXPANDING branch; otherwise a
				// non-null result counts as success.
				if( expander == null || expander.isCancelled() == false )
				{
					if( expandedPlaylist != null )
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Status goes to EXPANDED first, then AudioService is told, then the
						// broadcast, and the optional save runs last. A save therefore moves
						// status on to SAVING and then SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if( expandedPlaylist != null )
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.teldalio.musicradio.Radio261567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Radio261567_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if( savePlaylist )
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if( !cancelled )
					{
						// The !cancelled guard avoids a second error broadcast after the early
						// cancel branch already sent CANCELLED_EXPANDING.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if( "com.teldalio.musicradio.Radio261567.PlaylistManager.action.SAVE".equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds; a null playlist or filename ends in
				// ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME"));			
			}
			else if( "com.teldalio.musicradio.Radio261567.PlaylistManager.action.CANCEL".equals(action) )
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A rejected argument or an IOException falls through to ERROR_SAVING with the filename;
		// only a successful save returns early.
		if( playlist != null && filename != null && "".equals(filename) == false )
		{
			setStatus(PlaylistStatus.SAVING);
			// The save loader is stored in the shared field, and the SAVING status just set makes
			// onDestroy leave it running.
			loader = new Playlist.PlaylistLoader(playlist);

			if( loader == null )
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	/**
	 * Returns the playlist only when the load succeeds and, given a positive maxAgeMilliSecs, the
	 * file is no older than that. Otherwise it returns null after setting NOT_FOUND, ERROR_LOADING
	 * or STALE, or with no status change on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if( loader != null )
		{
			PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;

			try
			{
				// The clock is read before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load returns null without calling setStatus, leaving the caller to
				// report it; a failed load sets the error status first.
				if( loader.isCancelled() || loader.hasFailed() )
				{
					if( loader.hasFailed() )
					{
						setStatus(errorStatus);
					}
					return(null);
				}

				long age = now - loader.timestamp;

				// Example: with the 86400000 ms default, a timestamp 90000000 ms before now gives
				// an age over the limit and yields STALE. A timestamp in the future gives a
				// negative age, which is also STALE.
				if( maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs) )
				{
					setStatus(PlaylistStatus.STALE);
					return(null);
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return(playlist);
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// instead of the generic ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			setStatus(errorStatus);
		}

		return(playlist);
	}

	private void broadcastPlaylistSaved(String filename)
	{
	    Intent broadcastIntent = new Intent();

	    broadcastIntent.setAction("com.teldalio.musicradio.Radio261567.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
	    Intent broadcastIntent = new Intent();

	    broadcastIntent.setAction("com.teldalio.musicradio.Radio261567.PlaylistManager.broadcast.ERROR");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Receivers learn the reason only from this STATUS extra, so each caller sets the status
	    // before calling here.
	    broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name());

	    if( filename != null )
	    {
	    	broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
	    }

	    if( playlistId != null )
	    {
	    	broadcastIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }

	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus status)
	{
	    // The field feeds the broadcasts, and the persisted copy feeds the static getStatus used
	    // by other components.
	    this.status = status;
	    saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.teldalio.musicradio.Radio261567.PlaylistManager", MODE_PRIVATE);

		if( prefs == null )
		{
			return;
		}

	    SharedPreferences.Editor editor = prefs.edit();

	    if( editor == null )
	    {
	    	return;
	    }

	    editor.putString(key, status.name());
	    // commit writes synchronously on the worker thread, so the status is stored before the
	    // next broadcast goes out.
	    editor.commit();
	}

	public static String getActionPrefix()
	{
		// This prefix starts every action and broadcast string used here; the extra keys use a
		// different prefix without Radio261567.
		return("com.teldalio.musicradio.Radio261567.PlaylistManager.");
	}

	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.teldalio.musicradio.Radio261567.PlaylistManager", MODE_PRIVATE);

	    if( prefs != null && prefs.contains("STATUS") )
	    {
		    // Falls back to UNKNOWN when nothing is stored; valueOf needs an enum constant name,
		    // and saveStatus writes only those.
		    status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }

	    return(status);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Radio261567_PlaylistManager.getStatus(contextWrapper);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Radio261567_PlaylistManager.getStatus(contextWrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Radio261567_PlaylistManager.getStatus(contextWrapper);
		return(status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.teldalio.musicradio.Radio261567.PlaylistManager.action.LOAD", null, context, Radio261567_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 skips the staleness test, so intents built here load a playlist of any
		// age.
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return(intent);
	}
}
