package com.teldalio.musicradio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as the row click and context menu
 * listener for PlaylistAdapter; refreshList passes this activity for all three roles when it
 * creates the adapter.
 */
public class Radio261571 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Filled in by playerConnection once binding completes and set back to null in onDestroy, so
     * it is null until the service connects and each use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. bindRequested
     * stops onStart from calling bindService again while a bind is still pending, and onStop
     * clears both so the next onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists, and
     * onCreateOptionsMenu then starts it. It is saved and restored with the instance state, so the
     * request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It picks between
     * loading through the manager and building the list locally, and decides whether onStop and
     * onRestart talk to the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTitleText, kept even when no title view exists so it can be saved and
     * shown again after recreation; the Stopped and now-playing handlers compare it with the
     * no_track string.
     */
    private String statusText;
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * Track index asked for by the launching intent's AutoPlayTrack extra, or -1 for none.
     * Whichever of onServiceConnected and refreshList runs with both service and playlist ready
     * consumes it once and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * When true, track 0 is started once both the playlist and the service are ready; onCreate
     * sets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * The list this screen shows. onServiceConnected swaps in the service's own instance when the
     * two are the same list, so index and state changes made by the player appear here.
     */
    private Playlist playlist;
    /**
     * Null when the menu has not been created or the refresh action was removed;
     * startRefreshAnimation then only records startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingDownload;
    private boolean cacheBound;
    private boolean configChanging;
    
    /**
     * Flipped on each blink tick; it starts false, so the first tick hides the time text.
     */
    private boolean textBlinkVisible = false;
    
    /**
     * Cancelled and dropped in onStop; onPostExecute also checks isCancelled, so a cancelled run
     * changes nothing on screen.
     */
    private CacheSyncTask cacheSyncTask;

    // Context menu groups.
    private static final int TRACK_INFO_GROUP      = 6;
    /**
     * The values need only be distinct from each other: onContextItemSelected switches on the
     * group ID to pick the action, while the item ID carries the track index.
     */
    private static final int PAUSE_TRACK_GROUP     = 16;
    private static final int STOP_TRACK_GROUP      = 17;
    private static final int SET_RINGTONE_GROUP    = 1;
    private static final int SET_NOTIFICATION_SOUND_GROUP    = 2;
    private static final int SET_ALARM_GROUP    = 3;
    private static final int SHARE_TRACK_GROUP     = 4;
    private static final int PLAY_TRACK_GROUP      = 14;
    private static final int GOTO_CURRENT_GROUP    = 15;
    private static final int DOWNLOAD_AND_PLAY_GROUP  = 11;
    private static final int DOWNLOAD_TRACK_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int RESET_PROGRESS_GROUP  = 18;
    private static final int DELETE_DOWNLOAD_GROUP  = 19;
    
    // Request codes used when setting ringtones.
    private static final int REQUEST_SET_RINGTONE_PERMISSIONS = 1;
    /**
     * These three codes double as the permission request code and as pendingRequestType;
     * onRequestPermissionsResult and requestStorageThenSet each map them back to a RingtoneManager
     * type.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS = 2;
    private static final int REQUEST_SET_ALARM_PERMISSIONS = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * remembered sound action.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSIONS = 50;
    /**
     * Stays -1 until onCreate resolves the default station name resource; the share actions use it
     * for their fallback text.
     */
    int startupNameRes = -1;
    /**
     * pendingRequestType and pendingTrackIndex remember a ringtone, notification or alarm request
     * across permission dialogs and the settings screen. The value -1 means nothing is pending,
     * and each outcome resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    
    private PlayerType streamMode = PlayerType.STREAM;
    
    /**
     * One Toast reused by showToast, so a new mode message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    // Option menu state.
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The three sound flags start false, so their context menu items are not added and their
     * handlers do nothing unless something sets them.
     */
    private boolean alarmSoundEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    
    private static boolean enabled = true;
    
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the material style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    // Values for our dialogs.
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog IDs for the managed showDialog, onCreateDialog and onPrepareDialog calls: the
     * progress dialog runs the fetch and the info dialog shows the result.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Remembered track info for our track info dialog.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog body. onSaveInstanceState captures it, showTrackInfo resets
     * it to 0 for new info, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    // Item we're trying to get the info for.
    AudioItem trackInfoItem;
    // Task that gets the track info.
    TrackInfoTask infoTask;
    /**
     * The URI that isNewBadHtml compares against; a matching live stream URI is not queried again,
     * and the item's own info is shown instead. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog holds content to show; OK or cancel clears it. A restored true
     * value makes onCreate request the playlist load with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Keys for the instance state Bundle; onSaveInstanceState and onCreate must use the same key
     * for each value.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Keys in this activity's own preferences file, written by savePlaybackState next to the list
     * scroll position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    
    // Local handler we can use to run code on the UI thread.
    private final Handler uiHandler = new Handler();
    
    // Internal field to keep track of device rotation.
    private int displayRotation = -1;

    // Blinks the time text while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick applies the current flag and then inverts it, so visible and invisible
            // alternate. Callers that stop the blink set the text VISIBLE themselves, because the
            // blink may end while it is hidden.
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = (textBlinkVisible == false);
            }
        }
    });

    /**
     * Polls the service once a second while it is playing. It reposts itself only while isPlaying
     * is true, so pausing or stopping ends the loop without a separate cancel, and posting on a
     * view keeps each run on the main thread.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                // Without a seek bar only the time label is updated, and the repost goes through
                // currentTimeView, which setTimeText has just looked up.
                if(seekBar == null)
                {
                    int position = audioService.getPosition();
                    
                    // A position of -1 means the player has none, and the label shows 0:00 instead
                    // of a formatted time.
                    if(position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    
                    if(audioService.isPlaying())
                    {
                        // Come back in one second and update again.
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
                else
                {
                    // With a seek bar, its progress follows the same position value before the
                    // time label is updated.
                    int position = audioService.getPosition();
                    
                    seekBar.setProgress(position);
                    
                    if(position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    
                    if(audioService.isPlaying())
                    {
                        // Come back in one second and update again.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
   
    // Listens for broadcasts from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
            // Broadcasts are ignored unless the player holds a playlist that isSameAs this one, so
            // playback from another screen does not change these controls here.
            String action = broadcastIntent.getAction();
            
            // Are we still playing our playlist?
            if(isPlayingPlaylist() == false)
                return;
            
            if("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as an enum constant name; valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException if the
                // extra is missing.
                String playerStr = broadcastIntent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                broadcastIntent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                
                switch(AudioService.PlaybackState.valueOf(playerStr))
                {
                    case Preparing : 
                    {
                        // Preparing shows the pause button straight away, stops any blink with the
                        // text forced visible, and resets the seek bar and time to zero for the
                        // new track.
                        if(audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        
                        // Display the pause button.
                        updatePlayButtons(true);
                        
                        // Stop blinking the time text.
                        if((blinkController != null) && (currentTimeView != null))
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        // Reset track position text.
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped :
                    {                       
                        // onStop clears seekBar, so it is looked up again here; if the layout has
                        // none, it stays null.
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        
                        if(seekBar != null)
                            seekBar.setProgress(0);
                       
                        setTimeText("0:00");
                        
                        // Display the play button.
                        updatePlayButtons(false);
                        
                        // Stop blinking the time text.
                        if((blinkController != null) && (currentTimeView != null))
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                   
                        // Clear track title display.
                        if((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                            setTitleText("");
                        break;
                    }
                    case Playing :
                    {
                        // Playing refreshes the title and time and restarts the one-second
                        // progress polling through updatePlaybackUi, then switches to the pause
                        // button.
                        updatePlaybackUi();
                        // Display the pause button.
                        updatePlayButtons(true);
                        
                        // Stop blinking the time text.
                        if((blinkController != null) && (currentTimeView != null))
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused keeps the last time text and starts blinking it; within this receiver
                    // the blink stops on the next Preparing, Stopped or Playing state.
                    case Paused :
                    {
                        // Display the play button.
                        updatePlayButtons(false);
                        
                        // Blink the time text.
                        if(blinkController != null)
                            blinkController.start();
                        break;
                    }
                    default : 
                        break;
                }
                
                // After any state change the rows redraw, so each row's play or pause indicator
                // follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update track time indicator and progress bar.
                if(seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when absent, so a broadcast without it resets
                    // the display to the start.
                    int position = broadcastIntent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // Update track time.
                    int position = broadcastIntent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A missing or empty text becomes the no_track string. A real text is blanked when
                // the player is stopped, unless the title already shows no_track, so a late
                // broadcast does not bring back a stopped track's title.
                String newText = broadcastIntent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                
                if((newText == null) || (newText.length() == 0))
                    newText = getString(R.string.no_track);
                else
                {
                    // Player might be stopped when we get here. We don't want to display any text.
                    if(audioService != null)
                       if((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                          (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                        newText = "";
                }
                
                setTitleText(newText);
            }
            else if("com.teldalio.musicradio.broadcast.ERROR".equals(action))
            {
                // Get the error message and display it.
                String message = broadcastIntent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                
                // A null message leaves the current title unchanged.
                if(message != null)
                    setTitleText(message);
            }
        }
    }
   
    // Receiver for audio cache service broadcasts; it takes no action.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
        }
    }
    
    // Listens for broadcasts from the playlist manager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
            boolean currentlyPlaying;
            
            String action = broadcastIntent.getAction();
            
            if("com.teldalio.musicradio.Radio261571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // currentlyPlaying becomes false only when there is no service, or when the
                // service holds a non-null playlist that is not the same as ours; a service with
                // no playlist counts as playing this list.
                currentlyPlaying = true;
                
                // Is the audio service playing the playlist we're loading?
                if((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        (audioService.getPlaylist().isSameAs(playlist) == false)))
                {
                    currentlyPlaying = false;
                }

                // Keep the shuffle and repeat options.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle is read from the current playlist before the field is replaced below,
                // while repeat goes back to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the loaded list through a static; null means nothing was
                // loaded, and the broadcast then changes nothing.
                Playlist loadedPlaylist = Radio261571_PlaylistManager.getCurrentPlaylist();

                // Did we get a playlist?
                if(loadedPlaylist != null)
                {
                    // The field is replaced first, so inside mergePlaylistState the field and the
                    // argument are the same object. mergePlaylistState also hands the new list to
                    // a bound service, unless the service holds a different list.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Migrate playback state and current track, if any.
                    mergePlaylistState(playlist);
                    
                    // Refresh the recycler view, etc.
                    refreshList();
                    // The reloaded list is written back through the manager right away;
                    // savePlaylist sets the static current playlist that the manager reads.
                    savePlaylist();
                    
                    if(currentlyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    // Update player view.
                    updatePlaybackUi();
                    
                    // Blink the time text while paused.
                    if((audioService != null) && isPlayingPlaylist())
                    {
                        // A reload while the player is paused on this list starts the time blink,
                        // as onServiceConnected does.
                        if(audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if(blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            }
            else if("com.teldalio.musicradio.Radio261571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager had no list to load, so the playlist is expanded from the resource
                // arrays, which also starts the refresh animation.
                expandPlaylist();
            }
            else if("com.teldalio.musicradio.Radio261571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same merge as for a loaded list, but the save is left to the manager, because
                // expandPlaylist asks it to save after expanding. The refresh animation stops
                // whether or not a list came back.
                currentlyPlaying = true;
                
                // Is the audio service playing the playlist we're expanding?
                if((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        (audioService.getPlaylist().isSameAs(playlist) == false)))
                {
                    currentlyPlaying = false;
                }

                // Keep the shuffle and repeat options.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio261571_PlaylistManager.getCurrentPlaylist();

                // Did we get a playlist?
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Migrate playback state and current track, if any.
                    mergePlaylistState(playlist);

                    // Refresh the recycler view, etc.
                    refreshList();
                    
                    if(currentlyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if("com.teldalio.musicradio.Radio261571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.teldalio.musicradio.Radio261571.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is an enum constant name. Only ERROR_EXPANDING has an effect,
                // stopping the refresh animation that expandPlaylist started, and an unknown name
                // makes valueOf throw.
                String statusStr = broadcastIntent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                
                if(statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    
                    switch(status)
                    {
                        case ERROR_EXPANDING :
                            stopRefreshAnimation();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }

    // Listens for broadcasts from the set ringtone service.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
            // Both ringtone service actions are recognised, but neither branch acts; the receiver
            // is registered in onStart and removed in onStop.
            String action = broadcastIntent.getAction();

            if("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Called when the connection with the audio service is established.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Reflect the player's state in the UI.
            updatePlaybackUi();
            
            // Blink the time text while paused.
            if((audioService != null) && isPlayingPlaylist())
            {
                if(audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if(blinkController != null)
                        blinkController.start();
                }
            }

            // Make sure the audio service is using the latest playlist.
            if((playlist == null) || (audioService == null))
                return;

            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no playlist, or an empty one, is given ours with auto-play off, so
            // connecting alone starts nothing.
            if((servicePlaylist == null) ||
                    (servicePlaylist.size() == 0))
            {
                // The service does not have a playlist. Pass it ours.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else if(playlist.isSameAs(servicePlaylist))
            {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // Update adapter.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                
                if(adapter != null)
                    adapter.setPlaylist(servicePlaylist);
            }

            // Auto-start a track requested by the launching intent.
            if(autoPlayIndex >= 0)
            {
                // The requested track starts only if the player is stopped, or paused on a
                // different list; a track playing or paused on this list is left alone. Either way
                // the index is cleared so it applies once, and any pendingAutoPlay request is
                // dropped with it.
                if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
                pendingAutoPlay = false;
                return;
            }

            // Reached only without an autoplay index; track 0 starts whatever the player is doing.
            if(pendingAutoPlay)
            {
                // Start playback.
                playTrack(0);
                pendingAutoPlay = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the connection with the audio service closes.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {   // Called when the connection with the cache service is established.
            // On connect, the cache is pointed at its data file and this screen's cache file is
            // preloaded.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261571_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingDownload = null;
        }
    };

    /**
     * Records the action, then either asks for storage permission or, if it is already granted,
     * applies the sound at once. The permission result comes back in onRequestPermissionsResult,
     * which finishes the same action.
     */
    private void requestStorageThenSet(int type, int index)
    {
        pendingRequestType = type;
        pendingTrackIndex = index;
        
        // Check for storage permissions.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the user sees the explanation
            // first and the request is sent only on OK; Cancel or dismissing the dialog clears the
            // pending action.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Warn user file storage is required before asking for access.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE :
                                // pendingRequestType is used here rather than type, because this
                                // listener runs later, after the dialog is answered.
                                ActivityCompat.requestPermissions(Radio261571.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // The type doubles as the request code; for example, REQUEST_SET_ALARM_PERMISSIONS,
            // value 3, leads onRequestPermissionsResult to apply TYPE_ALARM to pendingTrackIndex.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Permission already granted: the request code maps to the RingtoneManager type, and the
        // pending state is cleared because no callback will follow.
        switch(type)
        {
            case REQUEST_SET_RINGTONE_PERMISSIONS :
                applySetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS :
                applySetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_PERMISSIONS :
                applySetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default :
                break;
        }
        
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Shows the explanation dialog, and OK opens the system write-settings screen. The pending
     * action resumes in onActivityResult only if access was granted there.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingRequestType = type;
        pendingTrackIndex = index;

        // Warn user settings access is required before asking.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE :
                    {
                        // The package URI opens the settings page for this app instead of the
                        // whole list of apps.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        Uri uri = Uri.parse("package:com.teldalio.musicradio");
                        intent.setData(uri);
                        
                        // Wait for the result and continue if the user has granted settings access.
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS_PERMISSIONS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE :
                    default :
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * One listener serves both buttons, so each caller switches on which; pressing back or tapping
     * outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);

        AlertDialog alert = builder.create();
        alert.show();
    }
    
    // Synchronizes cache item states with the playlist and player.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Must be set before execute; doInBackground and onPostExecute read the playlist, services
         * and recycler view through it without a null check.
         */
        Radio261571 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after doInBackground; the list is redrawn only when a cache flag
         * or state was changed and the task was not cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Don't update anything if cancelled.
            if(isCancelled())
                return;
            
            // doInBackground returns Boolean.valueOf in every path, so the unboxing here gets a
            // non-null value.
            boolean modified = result.booleanValue();

            if(modified)
            {
                if(activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist and brings each cached item's pin flag and state in line with the
         * files on disk and, when the player is bound, with what it is playing. It returns true
         * when anything was changed, and stops early when cancelled.
         */
        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            String path;
            boolean modified;

            modified = false;

            Playlist currentList = activity.playlist;

            if((currentList != null) && (activity.audioCacheService != null))
            {
                boolean wifi;
                boolean currentPlaylist;
                AudioItem currentTrack, item;
                int i, size;

                // Read once per run; queued downloads start only while on wifi.
                wifi = NetworkState.isWifi();

                if(activity.audioService != null)
                {
                    // currentPlaylist says whether the player's current item can belong to this
                    // list; if not, the empty item stands in for it in the comparison below.
                    currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    if(currentPlaylist)
                        currentTrack = activity.audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.empty();

                    size = activity.playlist.size();

                    for(i = 0; i < size; i++)
                    {
                        if(isCancelled())
                            break;

                        item = activity.playlist.getItem(i);
                        
                        if(item == null)
                            continue;
                        
                        path = item.uri;
                        
                        boolean currentItem = item.isSameAs(currentTrack);
                        
                        if(activity.audioCacheService.isItemPresent(path))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);

                            if(cacheItem.pinned)
                            {   // If the cached file is gone, remove the cache flag.
                                // A pinned item keeps its flag only while its file exists.
                                if(!activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(path, false);
                                    modified = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {   // If the cached file is gone, reset the cache state.
                                // A downloaded item whose file exists is pinned
                                // again; otherwise it drops back to NONE. Both outcomes count as a
                                // change.
                                if(activity.isCachedFilePresent(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(path, true);
                                else
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                modified = true;
                            }

                            // Change any items in the progress states that are not current.
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items start downloading only on wifi, and only when
                            // downloadable and not a live stream; starting a download does not
                            // count as a change.
                            if(wifi && (state == CacheItem.CacheState.QUEUED))
                            {   // Start queued track.
                                if(item.isDownloadable() && (item.type.isLiveStream() == false))
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if(((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                    (!currentPlaylist || (!currentItem)))
                            {   // Stop playback progress.
                                // A row left in PLAYING or STREAMING that is not the player's
                                // current item, or that belongs to a list the player is not using,
                                // goes back to STOPPED. For example, a track still marked PLAYING
                                // after the player moved to the next one is reset here.
                                activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        
                        // The current item's state is rewritten on each run while playing or
                        // paused, and each rewrite counts as a change, so the list redraws; a
                        // stopped current item is left as it is.
                        if(currentPlaylist && currentItem)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.PLAYING);
                                modified = true;
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
                else
                {   // Without a player verify the cache state of all items in the playlist.
                    // Without a player only the pin flags and downloaded states are checked;
                    // progress states are not touched.
                    size = activity.playlist.size();

                    for(i = 0; i < size; i++)
                    {
                        if(isCancelled())
                            break;

                        item = activity.playlist.getItem(i);
                        
                        if(item == null)
                            continue;
                        
                        path = item.uri;

                        if(activity.audioCacheService.isItemPresent(path))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);

                            // A pinned item whose file still exists is skipped without marking a
                            // change; otherwise its pin flag is cleared.
                            if(cacheItem.pinned)
                            {   // If the cached file is gone, remove the cache flag.
                                if(activity.isCachedFilePresent(cacheItem.fileName))
                                    continue;

                                activity.audioCacheService.setItemFlag(path, false);
                            }
                            else
                            {
                                // Only DOWNLOADED items are checked here. With the file present
                                // they are pinned again, without it they fall back to NONE, and
                                // both outcomes count as a change.
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                // If the cached file is gone, reset the cache state.
                                if(activity.isCachedFilePresent(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(path, true);
                                else
                                    activity.audioCacheService.setItemState(path,
                                            CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService cache = activity.audioCacheService;
            }

            return Boolean.valueOf(modified);
        }
    }

    /**
     * Returns false when the cache service is not bound or the name is null or empty; otherwise it
     * checks that the path the cache service gives for the name exists.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Dispatches by view id; the play, pause and stop buttons were given this listener in
     * onCreate.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();

            // Play hands our playlist to the service first, so pressing play moves the player over
            // to this list even if it was on another one.
            if(id == R.id.play)
            {
                // Start or resume playback.
                if(audioService != null)
                {
                    // Pass the current track index.
                    Intent intent;
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // The track index is the playlist's current index, or 0 with no playlist; the
                    // service receives it in the TRACK_INDEX extra.
                    int trackIndex = 0;
                    
                    if(playlist != null)
                       trackIndex = playlist.getCurrentIndex();
                    
                    intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                return;
            }

            if(id == R.id.pause)
            {
                // Pause playback.
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                return;
            }

            if(id == R.id.stop)
            {
                // Stop playback.
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                return;
            }

            // When the player is on this list, the service skips back. Otherwise only this list's
            // cursor moves and the rows redraw, and nothing starts playing.
            if(id == R.id.prev)
            {
                // Skip to the previous track.
                if(isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                return;
            }

            if(id == R.id.next)
            {
                // Skip to the next track.
                if(isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    // As with previous, without the player on this list, advance with MANUAL moves
                    // only the cursor.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                return;
            }

            // Any mode other than SEQUENTIAL counts as on, so a press from that mode turns shuffle
            // off.
            if(id == R.id.indicator_shuffle)
            {
                // Toggle shuffle mode.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat)
            {
                // Cycle the repeat mode.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it starts
                // from OFF, so the first press selects ONE_TRACK.
                switch(mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative indexes, such as -1, are ignored; other indexes go to playTrack, which starts the
     * track only when the service is bound.
     */
    @Override
    public final void onItemClick(int index)
    {
        // Audio list item clicked.
        if(index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index, id;

        // The item ID carries the track index, so an ID of -1 marks an item not built by
        // onCreateContextMenu, and that item goes to the superclass.
        index = item.getItemId();

        if(index == -1)
            return super.onContextItemSelected(item);

        id = item.getGroupId();

        // Group IDs pick the action and item IDs carry the track index; see onCreateContextMenu.
        switch(id)
        {
            // The item is remembered and the progress dialog shown; onPrepareDialog for that
            // dialog starts the fetch for trackInfoItem.
            case TRACK_INFO_GROUP:
            {
                if(playlist != null)
                {
                    AudioItem casted = playlist.getItem(index);

                    if(casted != null)
                    {
                        trackInfoItem = casted;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }

                break;
            }

            case SET_RINGTONE_GROUP:
            {
                if(ringtoneEnabled)
                {
                    // With settings access, the storage check follows at once. Otherwise the
                    // write-settings step runs first, and onActivityResult continues with the
                    // storage check.
                    if(canWriteSettings())
                        requestStorageThenSet(REQUEST_SET_RINGTONE_PERMISSIONS, index);
                    else
                        requestWriteSettings(REQUEST_SET_RINGTONE_PERMISSIONS, index);
                }
                
                break;
            }
            
            case SET_NOTIFICATION_SOUND_GROUP:
            {
                if(notificationSoundEnabled)
                {
                    if(canWriteSettings())
                        requestStorageThenSet(REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS, index);
                    else
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS, index);
                }
                
                break;
            }
            
            case SET_ALARM_GROUP:
            {
                if(alarmSoundEnabled)
                {
                    if(canWriteSettings())
                        requestStorageThenSet(REQUEST_SET_ALARM_PERMISSIONS, index);
                    else
                        requestWriteSettings(REQUEST_SET_ALARM_PERMISSIONS, index);
                }
                
                break;
            }

            case SHARE_TRACK_GROUP:
            {
                Intent shareIntent;

                shareIntent = null;

                // With sharing on, the text comes from describeNowPlaying, with the station name
                // as fallback; a missing item or playlist shows an error toast instead of opening
                // a chooser.
                if(shareEnabled)
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        
                        if(audioItem != null)
                        {
                            // Include title, artist, album, year and url if appropriate.
                            String text = describeNowPlaying(audioItem);

                            if(text.length() == 0)
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, startupNameRes));

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");

                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                    if(shareIntent != null)
                        startActivity(shareIntent);
                }

                break;
            }

            case DOWNLOAD_AND_PLAY_GROUP :
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    // Only downloadable tracks that are not live streams are downloaded; anything
                    // else is ignored without a message.
                    if((audioItem != null) && audioItem.isDownloadable() && (audioItem.type.isLiveStream() == false))
                    {
                        // Fresh request codes keep each PendingIntent distinct; with flags 0, a
                        // matching existing one would be returned with its old extras.
                        int code = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;

                        // Intent that starts playback once the download is ready.
                        Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);

                        if(currentList != null)
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentList.id);

                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio261571_PlaylistManager.getActionPrefix());

                        if((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);

                        // A PendingIntent that starts the playlist manager's load of the saved
                        // playlist file travels inside the play intent.
                        Intent loadIntent = Radio261571_PlaylistManager.createLoadIntent(this, "Radio261571_playlist.json");
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent resultIntent = PendingIntent.getService(this, code, playIntent, 0);

                        if(resultIntent != null)
                        {
                            // With the cache service bound, it is called directly; otherwise a
                            // DOWNLOAD intent starts the cache service with the same autoplay
                            // PendingIntent.
                            if(audioCacheService != null)
                                audioCacheService.downloadItem(audioItem.uri, false, true, resultIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", resultIntent);

                                // Start the cache service, which will start downloading when ready.
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            case DOWNLOAD_TRACK_GROUP :
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if((audioItem != null) && audioItem.isDownloadable() && (audioItem.type.isLiveStream() == false))
                    {
                        // Same two routes as download-and-play, but with AUTOPLAY false and no
                        // play intent.
                        if(audioCacheService == null)
                        {
                            Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                            audioCacheService.download(audioItem.uri);
                    }
                }

                break;
            }

            case CANCEL_DOWNLOAD_GROUP :
            {
                // Cancelling needs the bound cache service; without it, nothing happens.
                if((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if(audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }

                break;
            }

            // Playing a row and going to the current track share one action: playTrack on the
            // row's index.
            case PLAY_TRACK_GROUP:
            case GOTO_CURRENT_GROUP:
            {
                playTrack(index);
                
                getEventName();
                getActivityTitleForAnalytics();
                
                break;
            }

            case PAUSE_TRACK_GROUP:
            {
                // Pause acts only when the row is the player's current track in this list; any
                // other row does nothing, and stop below follows the same rule.
                if((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                
                break;
            }

            case STOP_TRACK_GROUP:
            {
                if((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case RESET_PROGRESS_GROUP :
            {
                if((audioService != null) && (playlist != null))
                {
                    // For the player's current track, playback stops first and then the progress
                    // goes to 0. For any other row only the progress is reset, which needs the
                    // bound cache service, while the current-track path marks a change even
                    // without one.
                    boolean modified = false;
                    
                    // Is this the track currently in our player?
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // Stop the player so we can reset the cache progress.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if(audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        
                        modified = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        
                        modified = true;
                    }
                    
                    // Updating the completion indicator will change the view state.
                    if(modified)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                
                break;
            }
            
            case DELETE_DOWNLOAD_GROUP :
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if(audioItem != null)
                    {
                        // Same two routes as downloading: a DELETE intent when the cache service
                        // is not bound, a direct call when it is.
                        if(audioCacheService == null)
                        {
                            Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                            audioCacheService.deleteItem(audioItem.uri);
                    }
                }

                break;
            }
            // Group IDs this screen does not use go to the superclass, and the method returns the
            // superclass's answer instead of true.
            default :
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Each context menu item uses its own group and the item index as its ID.
        if((playlist != null) && playlist.isValidIndex(index))
        {
            // The item is fetched to get the header title, and the info entry is added only when
            // the item exists.
            AudioItem audioItem = playlist.getItem(index);
            
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_GROUP, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // Need a telephony device for ringtones.
            if(ringtoneEnabled && hasPhoneService())
                menu.add(SET_RINGTONE_GROUP, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            // Only the ringtone entry needs a phone; the notification and alarm entries depend on
            // their flags alone.
            if(notificationSoundEnabled)
                menu.add(SET_NOTIFICATION_SOUND_GROUP, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if(alarmSoundEnabled)
                menu.add(SET_ALARM_GROUP, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            
            if(shareEnabled)
                menu.add(SHARE_TRACK_GROUP, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio261571_activity_title);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() 
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen is handled here. The pending action resumes only if both
        // values are set, and otherwise it is dropped, while the superclass sees every result
        // either way.
        if(requestCode == REQUEST_MANAGE_WRITE_SETTINGS_PERMISSIONS)
        {
            if(canWriteSettings())
            {
                if((pendingRequestType != -1) && (pendingTrackIndex != -1))
                    requestStorageThenSet(pendingRequestType, pendingTrackIndex);
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Created before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio261571_activity_title);
        
        // Initialize player controller buttons.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        
        if(musicControls != null)
        {
            // The stub is replaced by the radio controls layout; with NO_ID, the inflated view
            // keeps the id from its own layout instead of taking the stub's.
            musicControls.setLayoutResource(R.layout.radio_controls);
            
            musicControls.setInflatedId(View.NO_ID);
            
            View inflated = musicControls.inflate();
            
            if(inflated == null)
                musicControls.setVisibility(View.GONE);
        }
        
        // Button views are found once here and later on demand; the activity is their listener,
        // and onClick tells them apart by id.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        
        if(playButton != null)
            playButton.setOnClickListener(this);
        
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        
        // The layout must contain the recycler, because it is used without a null check here and
        // in several handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
       
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if(startupNameRes == -1)
            startupNameRes = StationNames.getDefaultId(this);
        
        // True when a track info dialog was showing or a fetch was under way at save time; either
        // case makes the playlist load below use a max age of 0.
        boolean showingTrackInfoRestored = false;
        
        // Restore any dialogs and track info state.
        if(savedInstanceState != null)
        {
            showingTrackInfoRestored = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = showingTrackInfoRestored;
            
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            
            // The item whose info was being fetched; a non-null item also sets
            // showingTrackInfoRestored.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

            if(trackInfoItem != null)
                showingTrackInfoRestored = true;
            
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // The saved title is shown again at once, so the title does not stay blank until the
            // service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            
            if(statusText != null)
                setTitleText(statusText);
            
            // Restore whether we should show the refresh animation when ready.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();

        if(intent != null)
        {
            // Check if we were asked to start the player as soon as we open.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        
        pendingAutoPlay = false;
        
        // If the manager is not already loading, the list is either requested from it, for
        // expandable lists, or built here. If it is loading, the list arrives by broadcast, and
        // only the flags and the refresh animation are set.
        if(Radio261571_PlaylistManager.isLoading(this) == false)
        {
            // isExpandable reads the track type and file arrays; the answer decides the loading
            // path and whether a refresh action is offered.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261571_track_types,
                    R.array.Radio261571_track_files);
            
            // Do we need to expand tracks with a server query?
            if(playlistExpandable)
            {
                needRefreshAction = true;
                
                // 86400000 = 1 day (24 * 60 * 60 * 1000).
                long maxAge = 24 * 60 * 60 * 1000;
                
                // The max age goes to the manager as MAX_AGE_MILLISECS; it drops to 0 when track
                // info state was restored.
                if(showingTrackInfo || showingTrackInfoRestored)
                    maxAge = 0;
                
                startPlaylistLoad(maxAge);
            }
            else
            {
                // A non-expandable list is built here from the file, title, description and type
                // arrays and shown at once, with no manager or broadcast involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                
                builder.name = "Radio261571/radio_playlist_41";
                
                // Use the track resource arrays to create the playlist.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio261571_track_files,
                        R.array.Radio261571_track_titles, R.array.Radio261571_track_descriptions,
                        R.array.Radio261571_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                
                // Refresh the recycler view.
                refreshList();
            }
        }
        else
        {
            // On a fresh start while loading, the flags are worked out again; after recreation,
            // the restored values stand.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio261571_track_types,
                        R.array.Radio261571_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // A manager that is still expanding shows the animation now; the PLAYLIST_EXPANDED or
            // ERROR broadcast stops it.
            if(Radio261571_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Keep track of our display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if(display != null)
            displayRotation = display.getRotation();
        
        // -1 means no accent colour yet, so applyThemeColor falls back to the toolbar theme's text
        // colour until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch(dialogId)
        {
            // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case TRACK_INFO_DIALOG :
            {
                // Use a custom layout for the track info.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId)
                            {
                                // User has read the text.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {   // Remember when dialog was canceled.
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG : 
            {
                // An indeterminate spinner stays up until showTrackInfo removes it or the user
                // cancels.
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {   // Cancel the info task when dialog is canceled.
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel does its cleanup only while a task exists. cancel(true) may
                        // interrupt the task, and the dialog is removed so the next showDialog
                        // creates a fresh one.
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                
                }
                break;
            default :
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Load the audio menu.
        MenuInflater inflater = getMenuInflater();
        
        // The menu resource is inflated first, and unwanted items are then removed.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // When sharing is shown as an action, it is forced into the toolbar with the share icon;
        // otherwise the item is removed.
        if(showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        
        // The refresh item is kept only for lists that need it; a refresh asked for before the
        // menu existed starts animating here.
        if(needRefreshAction)
        {
            // Get the refresh item so we can animate it while loading.
            refreshMenuItem = menu.findItem(R.id.refresh);
          
            if(startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancel our current track info task.
        if(infoTask != null)
        {
            // The info task and the item it was fetching are dropped, and audioService is cleared,
            // so nothing here uses the service after destruction.
            infoTask.cancel(true);
            infoTask = null;
        }
        
        trackInfoItem = null;
        
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            // Going to the current track only shows a toast here; handled is set so the superclass
            // does not also act.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            
            case R.id.refresh:
            {
                // The list's scroll position and playback state are saved before the expansion
                // replaces the list.
                savePlaybackState();
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            
            // Repeat choices count as handled only with a playlist; without one, the superclass
            // gets the item.
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
                    
            case R.id.share:
            {
                String text = "";
                
                // Sharing prefers the service's now-playing text plus the current item's URI when
                // it can be shared, for example the listening_to text for the title followed by a
                // space and the URI. Otherwise this list's current item is described, and the
                // station name is the last fallback.
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    
                    if((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false))
                        text = getString(R.string.listening_to, title);
                    
                    AudioItem trackItem = audioService.getCurrentItem();
                    
                    if((trackItem != null) && (trackItem.hasShareableUri()))
                    {
                        if(text.length() > 0)
                            text += " ";
                        text += trackItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                    text = describeNowPlaying(playlist.getCurrentItem());
                
                if(text.length() == 0)
                    text = getString(R.string.listening_to, StationNames.getName(this, startupNameRes));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;
                break;
            }
            
            // The shuffle items are not marked handled, so the superclass also receives them after
            // the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            
            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            
            default:
                break;
        }

        if(handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position, playback state and current track are written to preferences, so
        // they persist once the activity is no longer in front.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        TextView textView;
        View heading, line;

        // Called each time a managed dialog is shown, including when the platform shows it again
        // after recreation, so the views are filled here from the remembered fields rather than at
        // creation.
        super.onPrepareDialog(dialogId, dialog);

        switch(dialogId)
        {
            case TRACK_INFO_DIALOG:
            {
                // Content is written only while showingTrackInfo is true. Each optional field's
                // heading, divider line and text are shown together when the value is non-empty
                // and hidden together otherwise.
                if(showingTrackInfo && (trackInfoView != null))
                {
                    // An empty or null title shows the track_has_no_title string instead.
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    
                    if(textView != null)
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Update the artist field.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);

                        if(line != null)
                            line.setVisibility(View.GONE);

                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Update the album field.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);

                        if(line != null)
                            line.setVisibility(View.GONE);

                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Update the year field.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);

                        if(line != null)
                            line.setVisibility(View.GONE);

                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    
                    // Update the shoutcast field.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);

                        if(line != null)
                            line.setVisibility(View.GONE);

                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    
                    // Update the description field.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            
                            // The scroll is restored in a posted runnable, so it runs after the
                            // new text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Restore scroll position.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);

                        if(line != null)
                            line.setVisibility(View.GONE);

                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case GETTING_TRACK_INFO_DIALOG:
            {
                // Preparing the progress dialog starts the fetch for trackInfoItem; the item is
                // copied into a final local for the listeners.
                final AudioItem gettingItem = trackInfoItem;
                
                if(gettingItem != null)
                {
                    // Live streams are queried with StreamInfoTask2 for a StreamStatus. A URI
                    // equal to lastBadHtml is not queried again, and only the item's own info is
                    // shown.
                    if(gettingItem.type.isLiveStream())
                    {
                        // Don't query the same URL again if it failed before.
                        if(isNewBadHtml(gettingItem.uri))
                        {
                            trackInfoItem = gettingItem;
                            
                            StreamInfoTask2.Listener listener = new StreamInfoTask2.Listener()
                            {
                                @Override
                                public void onStreamStatus(StreamStatus status)
                                {
                                    showTrackInfo(gettingItem, status);
                                }
                            };
                       
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            infoTask = task;
                            task.execute(gettingItem.uri);
                        }
                        else
                        {
                            // Display what we have.
                            showTrackInfo(gettingItem, StreamStatus.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = gettingItem;
                        
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year)
                            {
                                // A copy carries the tags, so the playlist item keeps its own title.
                                AudioItem tags = new AudioItem();
                                // An empty fetched title falls back to the item's own title;
                                // album, artist and year come from the fetch, and the description
                                // comes from the item.
                                tags.title = title.length() > 0 ? title : gettingItem.title;
                                tags.album = album;
                                tags.artist = artist;
                                tags.year = year;
                                tags.description = gettingItem.description;
                                showTrackInfo(tags, null);
                            }
                        };

                        // Assets are read through an asset file descriptor, and the path is
                        // prefixed with the playlist folder when there is one; for example, folder
                        // music and uri a.mp3 give music/a.mp3.
                        if(gettingItem.isAsset())
                        {
                            AssetInfoTask task2 = new AssetInfoTask(listener);
                            infoTask = task2;
                            
                            try
                            {
                                String path = gettingItem.uri;
                                
                                String folder = (playlist != null) ? playlist.folder : null;
                                
                                if((folder != null) && !"".equals(folder))
                                    path = folder + "/" + path;
                                
                                task2.execute(getAssets().openFd(path));
                            }
                            catch(IOException e)
                            {
                                // If the asset cannot be opened, the task is dropped and the
                                // item's own info is shown through the handler instead of fetched
                                // tags.
                                e.printStackTrace();
                                
                                // Wipe our task variable to prevent any cleanup.
                                infoTask = null;
                                trackInfoItem = null;
                                
                                if(uiHandler != null)
                                {
                                    Runnable taskComplete = new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Show what we know about the item.
                                            showTrackInfo(gettingItem, StreamStatus.empty());
                                        }
                                    };
                                    
                                    uiHandler.post(taskComplete);
                                }
                            }
                        }
                        else
                        {
                            // Other items go to StreamInfoTask with their URI, and its result uses
                            // the same listener as assets.
                            StreamInfoTask task2 = new StreamInfoTask(listener);
                            infoTask = task2;
                            task2.execute(gettingItem.uri);
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to fetch, so the progress dialog is removed
                    // through a posted runnable rather than while it is being prepared.
                    if(uiHandler != null)
                    {
                        Runnable taskComplete = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        };

                        uiHandler.post(taskComplete);
                    }
                }
                break;
            }
           default: 
               break;
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Each request code maps to one RingtoneManager type, and an empty grant array means the
        // request was cancelled, so nothing is set. Whatever the result, the pending action is
        // cleared afterwards.
        switch(requestCode)
        {
            case REQUEST_SET_RINGTONE_PERMISSIONS :
            {
                // If request is cancelled, the result arrays are empty.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    applySetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS :
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    applySetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_SET_ALARM_PERMISSIONS :
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    applySetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Only expandable lists are re-synced on return. An EXPANDED status starts another
        // expansion, a SAVED status starts a load with a one-day max age, and any other status
        // does nothing.
        if(playlistExpandable)
        {
            AdManager.refresh();
            
            PlaylistStatus status = Radio261571_PlaylistManager.readStatus(this);
            
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
            {
                // 86400000 = 1 day (24 * 60 * 60 * 1000).
                long maxAge = 24 * 60 * 60 * 1000;
                
                startPlaylistLoad(maxAge);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is going away for a configuration change; onPause resets the
        // flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // trackInfoItem is saved only when non-null, and its presence after restore sets
        // showingTrackInfoRestored in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // Save the item whose info we're getting.
        if(trackInfoItem != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        
        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        // Save whether we're showing our track info body.
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        
        // Save current scroll position of any track info dialog.
        if(showingTrackInfo && (trackInfoView != null))
        {
            // The scroll offset is read and saved only while the dialog is showing; otherwise no
            // value is stored, and onCreate reads 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY,  trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        
        // Save whether we should show the refresh animation when ready.
        savedInstanceState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
                
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }
    
    /**
     * Returns true only for a non-null path that differs from lastBadHtml; a null path gives
     * false.
     */
    private boolean isNewBadHtml(String path)
    {
        // True when the path differs from the last one that failed.
        boolean valid = false;
        
        if((path != null) && (path.equals(lastBadHtml) == false))
            valid = true;
        
        return valid;
    }
    
    private void showTrackInfo(final AudioItem gettingItem, final StreamStatus status)
    {
        // No longer getting track info.
        infoTask = null;
        // Clearing these fields first means a later onSaveInstanceState no longer sees a fetch
        // under way. The dialog work is posted to uiHandler, so it runs on the main thread
        // whichever thread calls.
        trackInfoItem = null;
        
        if(uiHandler != null)
        {
            Runnable taskComplete = new Runnable()
            {
                @Override
                public void run()
                {                   
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    
                    StringBuilder strBuilder = new StringBuilder();
                    String info = "";
                    
                    // A null status, or the shared empty instance, gives the title alone; any
                    // other status adds its song title and a block of listener and bitrate lines.
                    if((status == null) ||
                       (status == StreamStatus.empty()))
                    {
                        trackInfoTitle = gettingItem.title;                        
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        
                        trackInfoTitle = gettingItem.title;
                        
                        // The song title follows two line separators: the item title, then a blank
                        // line, then the current song.
                        if(status.getSongTitle().length() > 0)
                            trackInfoTitle += lineSeparator + lineSeparator + status.getSongTitle();
                        
                        String statusText;
                        
                        // A non-zero online value picks the online text.
                        if(status.online != 0)
                           statusText = getString(R.string.metadata_status_online);
                        else
                           statusText = getString(R.string.metadata_status_offline);
                        
                        strBuilder.append(statusText + lineSeparator);
                        
                        statusText = getString(R.string.metadata_current_listeners, 
                                    status.currentListeners,
                                    status.uniqueListeners);

                        strBuilder.append(statusText + lineSeparator);

                        statusText = getString(R.string.metadata_peak_listeners, status.peakListeners);
                        strBuilder.append(statusText + lineSeparator);
                        
                        statusText = getString(R.string.metadata_max_listeners, status.maxListeners);
                        strBuilder.append(statusText + lineSeparator);

                        statusText = getString(R.string.metadata_bitrate, status.bitrate);
                        strBuilder.append(statusText);
                        
                        info = strBuilder.toString();
                    }
                    
                    // The listener counts and bitrate go into the shoutcast field, and artist,
                    // album and year are the item's tags; onPrepareDialog hides empty rows.
                    trackInfoShoutcast = info;
                    trackInfoArtist = gettingItem.artist;
                    trackInfoAlbum = gettingItem.album;
                    trackInfoYear = gettingItem.year;
                    
                    trackInfoDescription = gettingItem.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    
                    showDialog(TRACK_INFO_DIALOG);
                    
                    isNewBadHtml(gettingItem.uri);
                }
            };

            uiHandler.post(taskComplete);
        }
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
                
        streamMode = PodcastPreferences.getPlayerType(this);
        
        // Bind to the audio service.
        if(!serviceBound && !bindRequested)
        {
            // Binding with BIND_AUTO_CREATE creates the service when needed. The result arrives in
            // playerConnection, and bindRequested blocks a second bind until then.
            bindRequested = true;
            
            Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            
            // Binding to the service turns it on.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        
        // Register our broadcast receivers.
        if(audioServiceReceiver == null)
        {
            // Each receiver is registered only while its field is null, and onStop unregisters and
            // clears it, so repeated starts do not register twice.
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261571.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Keep our play/pause and time controls up to date.
        updatePlaybackUi();
    }
   
    @Override
    public void onStop()
    {
        super.onStop();

        // Don't save while the manager service is saving.
        if(playlistExpandable)
        {
            // Only expandable lists are saved, and not while the manager is already saving.
            if(Radio261571_PlaylistManager.isSaving(this) == false)
                savePlaylist();
        }

        // A running cache sync is cancelled before the services go away.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinding clears both flags, so the next onStart binds again.
        if(serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // The views are dropped, so setTitleText and the Stopped handler look them up again later.
        titleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // -1 means no primary colour; otherwise the track controls get it as their background.
        if(primaryColor != -1)
        {
            LinearLayout trackControls;
            toolbarColor = primaryColor;
           
            trackControls = (LinearLayout)findViewById(R.id.music_controls);
            
            if(trackControls != null)
                trackControls.setBackgroundColor(toolbarColor);
        }
        
        // The accent colour, or -1, then goes to applyThemeColor.
        applyThemeColor(accentColor);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    private void applyThemeColor(int accentColor)
    {
        ImageView button;
        
        // With -1, the text colour of the toolbar theme is used; if the attribute is missing,
        // themeColor keeps its previous value.
        if(accentColor == -1)
        {
            int state = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            
            if(state != 0)
            {
                // Fall back on the toolbar color of our theme.
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, state));
            }
        }
        else
            themeColor = accentColor;
        
        this.accentColor = themeColor;
        
        // accentColor is derived from the toolbar theme with themeColor as its default, and the
        // play, pause, stop, title and time views are tinted with themeColor.
        int state = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(state != 0)
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, state), themeColor);
        
        button = (ImageView)findViewById(R.id.play);
        
        if(button != null)
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        
        button = (ImageView)findViewById(R.id.pause);
        
        if(button != null)
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        
        TextView text = (TextView)findViewById(R.id.track_title);
        
        if(text != null)
           text.setTextColor(themeColor);
        
        text = (TextView)findViewById(R.id.time_current);
        
        if(text != null)
           text.setTextColor(themeColor);
        
        button = (ImageView)findViewById(R.id.stop);
        
        if(button != null)
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private boolean hasPhoneService()
    {
        // Returns true when there is no TelephonyManager or its phone type is anything but NONE,
        // so only a device reporting PHONE_TYPE_NONE gives false.
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
    
    private boolean canWriteSettings()
    {
        boolean ready = true;
        
        // Before Android M there is no runtime grant for system settings, so the answer there is
        // true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ready = Settings.System.canWrite(this);
        
        return ready;
    }
    
    private void applySetRingtone(int index, int type)
    {
        // The checks run in order: storage mounted, playlist present, valid index, item found, not
        // a live stream, and a phone for the ringtone type. The first check that fails shows its
        // own toast, and an alarm or notification sound passes the phone check even on a device
        // without telephony.
        if(isStorageMounted())
        {
            AudioItem audioItem = null;
           
            if(playlist != null)
            {
                if(playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);

                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream() == false)
                    {
                        if(hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
    
    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    private String ringtoneTypeName(int type)
    {
        int resId;
        
        // Any other type throws IllegalArgumentException; the callers here pass only these three
        // types.
        switch(type)
        {
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist servicePlaylist;
        
        // The mode goes on our list and on the service's list, which may be the same object, and
        // is written as its enum name under PLAYLIST_MODE; commit writes synchronously.
        if(playlist != null)
            playlist.shuffleMode = mode;

        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = mode; 
        
        // Write the new mode to preferences.
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service gets the repeat mode through its setter and our list gets it directly; the
        // name is stored under REPEAT_MODE.
        if(audioService != null)
            audioService.setRepeatMode(mode);

        if(playlist != null)
            playlist.repeatMode = mode; 

        // Write the new mode to preferences.
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void showToast(String message)
    {
        if((message != null) && (message.length() > 0))
        {
            // The Toast is created once with empty text and then reused.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file, separate from the per-activity file that savePlaybackState
        // uses.
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", MODE_PRIVATE);
    }

    private String describeNowPlaying(AudioItem item)
    {
        // Builds the title with artist, album and year in parentheses, appends the URI when it can
        // be shared, and wraps the result in listening_to. For example, title Song, artist A and
        // year 1999 give Song (A, 1999), and album B alone gives Song (B). With no title the URI
        // alone is used, and a null item gives an empty text inside listening_to.
        String text = "";

        if(item != null)
        {
            String title = item.title;

            if((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if(hasArtist || hasAlbum || hasYear)
                {
                    // Use a space and parentheses to separate additional text from title.
                    text = title + " (";

                    // Artist [, album] [, year].
                    if(hasArtist)
                    {
                        text += artist;

                        if(hasAlbum)
                            text += ", " + album;

                        if(hasYear)
                            text += ", " + year;
                    }
                    else
                    {
                        if(hasAlbum == false)
                        {
                            // Year.
                            if(hasYear)
                                text += year;
                        }
                        else
                        {
                            // Album [, year].
                            text += album;

                            if(hasYear)
                                text += ", " + year;
                        }
                    }

                    title = text + ")";
                }
                
                // title is non-empty in this branch, so the URI follows after a space.
                if(item.hasShareableUri())
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    text = title;
            }
            else
            {
                String url = item.uri;

                if((url != null) && (url.length() > 0))
                    text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    private void updatePlaybackUi()
    {   
        // Sync the UI with the player when it plays our playlist.
        if(audioService != null && isPlayingPlaylist())
        {
            // Runs only when the player holds this list; the title is rewritten only while
            // titleView is null, which happens after onStop or playTrack clears it.
            if(audioService.hasTrack())
            {
                // Refresh the player position view.
                if(titleView == null)
                    setTitleText(audioService.getNowPlayingText());
                int position = audioService.getPosition();
    
                if(position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                
                // Start polling for track progress if playing.
                if(audioService.isPlaying() && (currentTimeView != null))
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else
                setTimeText("0:00");
            
            // The buttons follow isPlaying, so a paused or stopped player shows the play button.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void expandPlaylist()
    {
        // Hands the manager a fresh playlist carrying the name, modes and owner before the EXPAND
        // intent, which names the resource arrays to expand and asks for a save afterwards. The
        // result comes back as PLAYLIST_EXPANDED and is merged in the receiver.
        Intent intent = new Intent("com.teldalio.musicradio.Radio261571.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio261571_PlaylistManager.class);
       
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        
        builder.name = "Radio261571/radio_playlist_41";
        
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        
        Radio261571_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261571_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261571_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261571_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261571_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261571_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        startRefreshAnimation();
    }

    private void setTitleText(String text)
    {
        // statusText is kept even when the view cannot be found, so the text can still be saved
        // and restored.
        statusText = text;
        
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        
        if(titleView != null)
            titleView.setText(text);
    }
    
    private void setTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }
    
    private void playTrack(int index)
    {
        // Set the playlist position.
        if(playlist != null)
            playlist.setCurrentIndex(index);
        
        // The item comes from the adapter, so with no adapter yet nothing is played, though the
        // playlist's index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        
        if((audioItem != null) && (audioService != null))
        {
            Intent intent;

            // The service takes this list with auto-play off, then receives a PLAY intent with the
            // index in TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);

            startService(intent);
            
            // titleView is cleared so updatePlaybackUi writes the new title.
            titleView = null;
            
            // If the service is not bound, the same intent is used to bind, and the UI updates
            // once onServiceConnected runs.
            if(serviceBound == false)
            {
                bindRequested = true;
                
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private void startRefreshAnimation()
    {
        // Animate now if the refresh action is shown, otherwise once it is.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
           android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        
        startProgressWhenReady = false;
    }
    
    /**
     * playing is forced false unless the player holds this list, so the play button shows while
     * another screen's list is playing.
     */
    private void updatePlayButtons(boolean playing)
    {
        // Show either the play or the pause button.
        playing = playing && isPlayingPlaylist();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
       
        if(playButton != null)
        {
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
         
        if(pauseButton != null)
        {
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    private boolean isPlayingPlaylist()
    {
        boolean playing = false;
        
        // True whenever the player holds a playlist that isSameAs this one, whether it is playing,
        // paused or stopped.
        if((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()))
           playing = true;
        
        return playing;
    }
    
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.teldalio.musicradio.Radio261571.PlaylistManager.action.SAVE", null, this,
                Radio261571_PlaylistManager.class);
        
        saveIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261571_playlist.json");
        
        // The manager reads the list from this static, so it is set before the SAVE intent starts
        // the manager.
        Radio261571_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Use the playlist's mode, then the player's, falling back on SEQUENTIAL.
        Playlist.ShuffleMode shuffle = null;
        
        if(shuffle == null)
        {
            if(playlist != null)
                shuffle = playlist.shuffleMode;
            else if(audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return shuffle;
    }
    
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261571.PlaylistManager.action.LOAD", null,
                this, Radio261571_PlaylistManager.class);
        
        // FILENAME names the saved file and MAX_AGE_MILLISECS carries the caller's age; the answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261571_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        
        startService(intent);
    }
    
    private void refreshList()
    {
        if(recyclerView == null)
            return;
        
        // The adapter is created once, with this activity as its listeners and the radio row
        // layout; later calls only swap the playlist.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261571));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        // The saved scroll position is restored on each refresh.
        restoreListPosition();
        
        if((playlist != null) && (audioService != null))
        {
            if(autoPlayIndex >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                
                // Same rule as onServiceConnected: the requested track starts only if the player
                // is stopped, or paused on another list.
                if(audioService.isStopped() || (audioService.isPaused() && (sameList == false)))
                    playTrack(autoPlayIndex);
                
                autoPlayIndex = -1;
            }
            else
            {
                // Without an autoplay request, pendingAutoPlay decides; when it is false, the
                // method returns here.
                if(pendingAutoPlay == false)
                    return;
                
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                
                if(audioService.isStopped() || (audioService.isPaused() && (sameList == false)))
                    playTrack(0);
            }
            
            pendingAutoPlay = false;
        }
    }
    
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            // Stores the first fully visible row, or 0 when no row is fully visible, along with
            // the playback state name and current index when there is a playlist. Nothing is saved
            // when there is no layout manager.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(firstVisibleIndex == -1)
                firstVisibleIndex = 0;

            // Save the position of the first visible item so it can be restored later.
            SharedPreferences prefs;

            prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisibleIndex);
                    
                    if(playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    
    private void restoreListPosition()
    {
        // Scroll to the prior first visible position in the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null)
        {
            // Defaults to the top of the list when nothing was saved.
            int firstVisibleIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleIndex);
        }
    }
    
    private void mergePlaylistState(Playlist newPlaylist)
    {
        // Needs both a service and a new list; a service with no playlist simply receives the new
        // one.
        if((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if(servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                
                // When the service's list matches this screen's field, only the playback state is
                // copied. Otherwise the new list must be the same list as the service's, or the
                // method returns without changing the service.
                if(servicePlaylist.matches((Object)playlist) == false)
                {
                    if(servicePlaylist.isSameAs(newPlaylist) == false)
                        return;
                    
                    // Find the player's current track in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    
                    // The service's own index is kept only if its item is the player's current
                    // item; otherwise the new list is searched by item and then by URI. For
                    // example, a player at index 4 whose current track now sits at index 2 of the
                    // new list moves the cursor to 2.
                    if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem resumeTrack = audioService.getCurrentItem();
                        
                        if(resumeTrack != null)
                        {
                            index = newPlaylist.indexOf(resumeTrack);
                            
                            if(index == -1)
                                index = newPlaylist.indexOfUri(resumeTrack.uri);
                        }
                        else
                            index = -1;
                    }
                    
                    // An index that was not found, -1, leaves the new list's cursor where it was.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                
                // The player's state is copied so rows and buttons show it, and the service is
                // then given the new list.
                newPlaylist.playbackState = audioService.getState();
            }
            
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static String getEventName()
    {
        // Returns radio_event.
        return "Radio".toLowerCase() + "_event";
    }
}
