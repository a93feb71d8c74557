/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action, and reports each outcome through local broadcasts.
 * Each step records a PlaylistStatus both in the volatile field and in private SharedPreferences,
 * so the static query methods can read progress from any Context without holding the service. A
 * loaded or expanded playlist goes into a static field that later EXPAND and SAVE requests work
 * from, and it is also handed to AudioService. A CANCEL intent is caught in onStartCommand on the
 * calling thread, where it flags the running loader or builder and stops the service. The worker
 * checks those flags after each long step.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio261566_PlaylistManager extends IntentService {
    /**
     * Shared across instances and threads: set by a successful load or expand and by
     * setCurrentPlaylist, and read as the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status, kept in step with the stored preference by setStatus;
     * broadcastError reads it, so the status must be set before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and checked by the LOAD and EXPAND branches; nothing here clears
     * it.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast goes through it, so results are delivered only inside
     * the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio261566_PlaylistManager() {
        super("Radio261566_PlaylistManager");
    }

    /**
     * Returns an Intent to load the playlist with the specified filename
     */
    static Intent createLoadIntent( Context context, String filename ) {
        // MAX_AGE of 0 turns off the staleness check in loadPlaylist, so the 24-hour default in
        // onHandleIntent applies only when the extra is absent.
        Intent intent = new Intent( "com.teldalio.musicradio.Radio261566.PlaylistManager.action.LOAD", null,
                context, Radio261566_PlaylistManager.class );
        intent.putExtra( "com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename );
        intent.putExtra( "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
        return intent;
    }

    /**
     * Returns null when loading has failed or is cancelled, when the file is stale, missing or
     * unreadable; the status is set to match in every case except cancelled.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMilliSecs ) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if ( store == null )
            return playlist;

        try {
            long sys = System.currentTimeMillis();
            store.load( this, filename );
            if ( store.hasFailed() )
                setStatus( PlaylistStatus.ERROR_LOADING );
            // A cancelled load leaves the status at LOADING here; onHandleIntent then sees
            // store.isCancelled() and records CANCELLED_LOADING.
            if ( store.hasFailed() || store.isCancelled() )
                return playlist;
            long age = sys - store.timestamp;
            // A positive limit enables the check, and a negative age (a timestamp in the future)
            // also counts as stale. Example: with a limit of 86,400,000 ms (24 h) and a file saved
            // 25 h ago, age is 90,000,000, so STALE is set and null is returned.
            if ( ( maxAgeMilliSecs > 0 ) && ( age < 0 || age > maxAgeMilliSecs ) ) {
                //it's too old
                setStatus( PlaylistStatus.STALE );
                return playlist;
            }
            playlist = store.getPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
            // AudioService gets the playlist here, before onHandleIntent checks for cancellation
            // or broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded( playlist );
        } catch ( FileNotFoundException e ) {
            setStatus( PlaylistStatus.NOT_FOUND );
        } catch ( IOException e ) {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }

        return playlist;
    }

    /**
     * Reads the stored status so callers need only a Context; the result is UNKNOWN if nothing has
     * been written yet. valueOf throws IllegalArgumentException for text that is not a constant
     * name, but setStatus only ever writes name().
     */
    static PlaylistStatus getStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences( "com.teldalio.musicradio.Radio261566.PlaylistManager", Context.MODE_PRIVATE );
        if ( prefs != null ) {
            if ( prefs.contains( "STATUS" ) )
                status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    /**
     * Matches the start of the action and broadcast names used in this class.
     */
    public static String getPackagePrefix() {
        return "com.teldalio.musicradio.Radio261566.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    private void savePlaylist( Playlist playlist, String filename ) {
        // A null playlist (nothing loaded yet) or a null or empty name fails at once with
        // ERROR_SAVING and an ERROR broadcast, which carries the name if there is one.
        if ( ( playlist == null ) || ( filename == null ) || ( "".equals( filename ) ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }

        setStatus( PlaylistStatus.SAVING );

        // Replacing store with a loader that wraps this playlist means onDestroy now sees a saving
        // store, and it skips cancelling it while the status is SAVING.
        store = new Playlist.PlaylistLoader( playlist );
        if ( store == null )
            return;

        try {
            store.save( this, filename );
            setStatus( PlaylistStatus.SAVED );
            broadcastSaved( filename );
        } catch ( IOException e ) {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * Every status change goes through here so that the field and the preference stay in step for
     * readers of getStatus.
     */
    private void setStatus( PlaylistStatus playlistStatus ) {
        status = playlistStatus;
        saveStatusPref( "STATUS", status );
    }

    private void broadcastSaved( String filename ) {
        Intent intent = new Intent();
        intent.setAction( "com.teldalio.musicradio.Radio261566.PlaylistManager.broadcast.PLAYLIST_SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * commit() writes synchronously, so getStatus called right after sees the new value; a null
     * prefs or editor silently skips the write.
     */
    private void saveStatusPref( String name, PlaylistStatus playlistStatus ) {
        SharedPreferences prefs = getSharedPreferences( "com.teldalio.musicradio.Radio261566.PlaylistManager", Context.MODE_PRIVATE );
        if ( prefs == null )
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if ( editor == null )
            return;
        editor.putString( name, playlistStatus.name() );
        editor.commit();
    }

    /**
     * STATUS is taken from the field, so callers set the status first. FILENAME and PLAYLIST_ID
     * are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent intent = new Intent();
        intent.setAction( "com.teldalio.musicradio.Radio261566.PlaylistManager.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name() );
        if ( filename != null )
            intent.putExtra( "com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename );
        if ( playlistId != null )
            intent.putExtra( "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        broadcastManager.sendBroadcast( intent );
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the stored status, so they report the last recorded step even after the
     * service has stopped.
     */
    static boolean isExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading is marked cancelled, but one is left alone while a save
        // is in progress; an active builder is told to cancel.
        if ( status != PlaylistStatus.SAVING  && store != null && ( store.isRunning() || store.isPending() ) ) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( expander != null && ( expander.isRunning() || expander.isPending() ) )
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        // Runs on the worker thread, handling one intent at a time in arrival order.
        if ( intent == null )
            return;
        final String action = intent.getAction();
        if ( "com.teldalio.musicradio.Radio261566.PlaylistManager.action.LOAD".equals( action ) ) {
            setStatus( PlaylistStatus.LOADING );
            final String filename = intent.getStringExtra( "com.teldalio.musicradio.PlaylistManager.extra.FILENAME" );
            // The 24-hour default applies only when the extra is absent; a value of 0 or below
            // disables the age check.
            final long maxAgeMilliSecs = intent.getLongExtra( "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24 );
            if ( filename == null || "".equals( filename ) ) {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( filename, null );
                return;
            }
            Playlist playlist = loadPlaylist( filename, maxAgeMilliSecs );
            // Cancellation is checked before the null result, so a load stopped by CANCEL reports
            // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
            if ( cancelled || ( store != null && store.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( filename, null );
                return;
            }
            // A null result without cancellation carries NOT_FOUND, STALE or ERROR_LOADING, and
            // the broadcast includes that status name so receivers can tell the cases apart.
            if ( playlist == null ) {
                final Intent myIntent = new Intent();
                myIntent.setAction( "com.teldalio.musicradio.Radio261566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                myIntent.addCategory( Intent.CATEGORY_DEFAULT );
                myIntent.putExtra( "com.teldalio.musicradio.PlaylistManager.extra.STATUS", status.name() );
                myIntent.putExtra( "com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename );
                broadcastManager.sendBroadcast( myIntent );
            } else {
                broadcastLoaded( playlist, filename );
            }
        } else if ( "com.teldalio.musicradio.Radio261566.PlaylistManager.action.EXPAND".equals( action ) ) {
            setStatus( PlaylistStatus.EXPANDING );
            // work on a snapshot of the current playlist
            final Playlist source = currentPlaylist;
            Playlist playlist = null;
            if ( source != null ) {
                final String playlistId = source.id;
                // Each id defaults to 0 when its extra is missing, and 0 is not a valid resource
                // id, so callers must supply all four.
                final int resFileNamesArrayId = intent.getIntExtra( "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", 0 );
                final int resTitlesArrayId = intent.getIntExtra( "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", 0 );
                final int resDescriptionsArrayId = intent.getIntExtra( "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                final int resTrackTypesArrayId = intent.getIntExtra( "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                final String filename = intent.getStringExtra( "com.teldalio.musicradio.PlaylistManager.extra.FILENAME" );
                // An empty name turns saving off; a null name still allows it, and savePlaylist
                // then records ERROR_SAVING.
                final boolean save = !"".equals( filename ) && intent.getBooleanExtra( "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                if ( cancelled ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, source.id );
                    playlist = null;
                } else if ( source != null ) {
                    Resources res = getResources();
                    if ( res != null ) {
                        // The builder is stored in the field before work starts so that a CANCEL
                        // arriving on the main thread can reach it.
                        expander = new Playlist.PlaylistBuilder( source.id, source.name );
                        if ( expander != null ) {
                            String[] resFileNamesArray = res.getStringArray( resFileNamesArrayId );
                            String[] resTitlesArray = res.getStringArray( resTitlesArrayId );
                            String[] resDescriptionsArray = res.getStringArray( resDescriptionsArrayId );
                            String[] resTrackTypesArray = res.getStringArray( resTrackTypesArrayId );
                            // The builder starts from the source's own track arrays, which are
                            // assigned by reference, and is then given the four resource arrays
                            // through addTracks.
                            expander.trackFiles = source.trackFiles;
                            expander.trackDescriptions = source.trackDescriptions;
                            expander.trackTitles = source.trackTitles;
                            expander.trackTypes = source.trackTypes;
                            playlist = expander.addTracks( resFileNamesArray, resTitlesArray, resDescriptionsArray, resTrackTypesArray ).build();
                        }
                    }
                }
                // Checked after build so that a cancel during addTracks drops the result and skips
                // AudioService, the broadcast and the save.
                if ( expander != null && expander.isCancelled() ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistId );
                    return;
                }
                if ( playlist != null ) {
                    setStatus( PlaylistStatus.EXPANDED );
                    // AudioService, the broadcast and the static field all get the expanded one.
                    AudioService.onPlaylistExpanded( playlist );
                    broadcastExpanded( playlist );
                    // The save runs after the broadcast and moves the status through SAVING to
                    // SAVED or ERROR_SAVING.
                    if ( save )
                        savePlaylist( playlist, filename );
                } else if ( !cancelled ) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
                }
            } else {
                // Nothing has been loaded yet, so the error broadcast carries neither a filename
                // nor an id.
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
            }
        } else if ( "com.teldalio.musicradio.Radio261566.PlaylistManager.action.SAVE".equals( action ) ) {
            setStatus( PlaylistStatus.SAVING );
            // Saves the playlist that is current when this intent is handled, not the one current
            // when it was sent.
            savePlaylist( currentPlaylist, intent.getStringExtra( "com.teldalio.musicradio.PlaylistManager.extra.FILENAME" ) );
        } else if ( "com.teldalio.musicradio.Radio261566.PlaylistManager.action.CANCEL".equals( action ) ) {
            // cancellation is handled in onStartCommand
        }
    }

    private void broadcastExpanded( Playlist playlist ) {
        if ( playlist != null ) {
            Intent intent = new Intent();
            intent.setAction( "com.teldalio.musicradio.Radio261566.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            // Set before sending so that receivers calling getCurrentPlaylist find the expanded
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra( "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
            broadcastManager.sendBroadcast( intent );
        }
    }

    private void broadcastLoaded( Playlist playlist, String filename ) {
        if ( playlist != null ) {
            Intent intent = new Intent();
            intent.setAction( "com.teldalio.musicradio.Radio261566.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            // Set before sending so that receivers calling getCurrentPlaylist find the loaded
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra( "com.teldalio.musicradio.PlaylistManager.extra.FILENAME", filename );
            intent.putExtra( "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
            broadcastManager.sendBroadcast( intent );
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which is how CANCEL can
     * reach work already running on the worker. The intent is still passed to super and later
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( "com.teldalio.musicradio.Radio261566.PlaylistManager.action.CANCEL".equals( action ) ) {
                cancelled = true;
                if ( store != null )
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if ( expander != null )
                    expander.cancel();
                // Stopping leads to onDestroy, which marks the loader and builder cancelled again
                // if they are still active.
                this.stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }
}
