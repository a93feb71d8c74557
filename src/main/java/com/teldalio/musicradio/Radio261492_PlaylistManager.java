/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome to the app through local broadcasts. Each request first records a PlaylistStatus both in
 * the status field and in private shared preferences, so other components can check progress
 * through readStatus and the is-methods without binding. A load reads a file and, if it is recent
 * enough, makes it the static currentPlaylist. An expand needs that currentPlaylist, rebuilds it
 * with tracks from string-array resources, replaces it and can then save it. A cancel intent is
 * caught in onStartCommand on the main thread, where it flags the running loader or expander,
 * which is why those fields are volatile.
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

public class Radio261492_PlaylistManager extends IntentService {
    private static final String ACTION_BASE = "com.teldalio.musicradio.Radio261492.PlaylistManager.";
    private static final String ACTION_LOAD = "com.teldalio.musicradio.Radio261492.PlaylistManager.action.LOAD";  
    private static final String ACTION_EXPAND = "com.teldalio.musicradio.Radio261492.PlaylistManager.action.EXPAND";  
    private static final String ACTION_SAVE = "com.teldalio.musicradio.Radio261492.PlaylistManager.action.SAVE";  
    private static final String ACTION_CANCEL = "com.teldalio.musicradio.Radio261492.PlaylistManager.action.CANCEL";
    
    private static final String BROADCAST_BASE = "com.teldalio.musicradio.Radio261492.PlaylistManager.broadcast.";
    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered inside
     * this app's process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = BROADCAST_BASE + "ERROR";         
    
    /**
     * Name of the private preferences file that holds the latest status under the PREF_STATUS key.
     */
    private static final String PREFS = "com.teldalio.musicradio.Radio261492.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    private static final String EXTRA_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";
    /**
     * Value is in milliseconds; createLoadIntent puts 0, which loadPlaylist reads as no age limit.
     */
    private static final String EXTRA_MAX_AGE = "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";    
    private static final String EXTRA_FILES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds the same key text as EXTRA_FILENAME, so an expand intent's save name and a save
     * intent's file name are read from the same extra.
     */
    private static final String EXTRA_SAVE_FILENAME = "com.teldalio.musicradio.PlaylistManager.extra.FILENAME";    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.teldalio.musicradio.PlaylistManager.extra.PLAYLIST_ID";
        
    private LocalBroadcastManager mgr;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only a cancel intent sets this, and nothing clears it, so later load and expand requests
     * handled by the same instance are also treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Broadcasts report this value in their status extra, and onDestroy reads it so that a save in
     * progress is not flagged as cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /**
     * Static, so it outlives each service instance; a successful load or expand sets it, as does
     * setCurrentPlaylist, and expand and save requests take it as their input.
     */
    private static Playlist currentPlaylist;
    
    public Radio261492_PlaylistManager() {
        super("Radio261492_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Because the max age is 0, loadPlaylist accepts the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String fileName) {     
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio261492_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Loads the playlist file and rejects it as stale if it is older than <code>maxAge</code>.
     *
     * @param fileName name of playlist file to load from internal storage
     * @param maxAge maximum age of playlist file in milliseconds; zero or less accepts any age.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        
        // The assignment stores the loader in the field before load starts, so a cancel arriving
        // on the main thread can mark it cancelled while it reads.
        if (null != (loader = new Playlist.PlaylistLoader())) {        
            try {
                // Age is measured from this moment, taken before the load begins.
                long now = System.currentTimeMillis();
                                
                loader.load(this, fileName);
                
                // A load that was cancelled but did not fail sets no status here, so LOADING stays
                // in place and null is returned.
                if (!loader.isCancelled() &&
                    !loader.hasFailed()) {
                    // Example: a timestamp 3600000 ms before now with maxAge 86400000 gives age
                    // 3600000 and is accepted; a negative age, from a timestamp later than now,
                    // fails the range check and counts as stale unless maxAge is zero or less.
                    long age = now - loader.timestamp;
                    
                    // reject a playlist file older than the maximum age
                    if ((maxAge <= 0) ||
                        (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);

                        // flag status fresh in shared prefs
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service gets the playlist here, before onHandleIntent checks
                        // for a cancel and decides whether to broadcast it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This handler sits ahead of the IOException handler, its superclass, so a missing
                // file gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);                
            }
        }
        
        return playlist;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
     * expand runs.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns UNKNOWN when the key is absent; otherwise valueOf maps the stored text back to a
     * constant, which matches what writeStatus stores with name().
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));          
        }
        return status;
    }
    
    /**
     * commit writes synchronously on the calling thread, so the status is persisted before the
     * request moves to its next step.
     */
    private void writeStatus(String key, PlaylistStatus status) {        
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Keeps the field that broadcasts report and the preference that readStatus reads in step;
     * callers therefore set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }
    
    /**
     * Any path that does not reach the return after a successful save ends in ERROR_SAVING and an
     * error broadcast, including a null playlist or a null or empty file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // don't save an invalid playlist
        if (playlist != null &&
        	fileName != null &&
        	!"".equals(fileName)) {
        	
	        // ensure status is correct
	        setStatus(PlaylistStatus.SAVING);
	                
	        // The loader field now wraps the playlist being saved; onDestroy leaves it unflagged
	        // while status is SAVING.
	        if (null != (loader = new Playlist.PlaylistLoader(playlist))) {        
	            try {
                    loader.save(this, fileName);
	
	                // flag status saved in shared prefs
	                setStatus(PlaylistStatus.SAVED);
	                
	                // inform listener(s) of saved playlist
	                broadcastPlaylistSaved(fileName);
	                return;
	            }
	            catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);                
        broadcastError(fileName, null);
    }
    
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the saved file name under the file name key.
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        mgr.sendBroadcast(broadcastIntent);        
    }
            
    /**
     * The status extra comes from the status field, so the caller sets the specific error status
     * first; a null file name or playlist ID is simply left out of the intent.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        mgr.sendBroadcast(broadcastIntent);        
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since the request handlers and the broadcast
        // helpers all send through it.
        mgr = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or expand still running is flagged cancelled before the service goes away, but a
        // running save is left alone.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                (loader.isRunning() ||
                 loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
            (expander.isRunning() ||
             expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {        
        // IntentService calls this on its worker thread, one queued intent at a time, so a load,
        // expand and save never overlap.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {       
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, which is 24 × 60 × 60 × 1000, one
                // day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            
               if (filename != null && 
                   !"".equals(filename)) {         
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // A cancel seen by the flag, the loader or the expander turns the result into
                    // CANCELLED_LOADING, even if a playlist was already read and handed to the
                    // audio service.
                    if (!cancelled &&
                        (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // inform listener(s) of loaded playlist
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before sending, so a receiver can fetch
                                // it with getCurrentPlaylist when the broadcast arrives.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                mgr.sendBroadcast(broadcastIntent);
                            }
                            return;
                        }
                        else {
                            // inform listener of failed load
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell why nothing loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            mgr.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty file name is reported as a load error without reading
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
            
                // Expansion works on whatever the last load or expand left in currentPlaylist;
                // with none, it reports ERROR_EXPANDING with neither a file name nor an ID.
                final Playlist playlist = currentPlaylist;
                
                if (playlist != null) {
                    final String playlistID = playlist.id;                    
                    // A missing resource extra gives 0, which is not a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException; senders must supply
                    // all four.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_SAVE_FILENAME);
                    // Saving after expansion needs the flag set and a file name that is not the
                    // empty string.
                    final boolean save = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);   
                                        
                    Playlist expanded = null;
                    // After an earlier cancel the build is skipped and expanded stays null; the
                    // !cancelled test further down then stops a second error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else {
                        if (playlist != null) {
                            Resources r = getResources();
                            
                            if (r != null) {
                                // The builder is stored in the field before tracks are added, so a
                                // cancel from onStartCommand or onDestroy can reach it while
                                // addTracks runs.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                
                                if (expander != null) {
                                    String[] files = r.getStringArray(filesResID);
                                    String[] titles = r.getStringArray(titlesResID);
                                    String[] descriptions = r.getStringArray(descriptionsResID);
                                    String[] trackTypes = r.getStringArray(trackTypesResID);

                                    // The expanded copy keeps the source playlist's id, name,
                                    // category, genre, summary and artwork, and adds tracks built
                                    // from the resource arrays.
                                    expander.category = playlist.category;
                                    expander.genre = playlist.genre;
                                    expander.summary = playlist.summary;
                                    expander.artwork = playlist.artwork;
                                    
                                    expanded = expander.addTracks(files, 
                                                          titles, 
                                                          descriptions, 
                                                          trackTypes).
                                                        build();
                                }
                            }
                        }
                    }
    
                    // If the builder was cancelled, any playlist it built is neither announced nor
                    // saved.
                    if (expander != null &&
                        expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
                        broadcastError(null, playlistID);
                    }
                    else {                        
                        if (expanded != null) {
                            // flag status as expanded in shared prefs
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // The service is given the expanded playlist, and currentPlaylist is
                            // switched to the same expanded copy below.
                            AudioService.onPlaylistExpanded(expanded);
                            
                            // inform listener(s) of expanded playlist
                            if (expanded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                mgr.sendBroadcast(broadcastIntent);
                            }
                            
                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so after an expand with a save, readStatus no longer
                            // shows EXPANDED.
                            if (save) {
                                savePlaylist(expanded, fileName);
                            }
                        }
                        else if (!cancelled) {
                            // Reached when no playlist was built and no cancel was seen, for
                            // example when getResources returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist checks currentPlaylist and the file name itself, and reports
                // ERROR_SAVING if either is missing.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before the base class queues it, so
        // a cancel takes effect while the worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which runs onDestroy; the cancel intent is still
                // passed to super, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns the prefix shared by the LOAD, EXPAND, SAVE and CANCEL action strings.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }
}
