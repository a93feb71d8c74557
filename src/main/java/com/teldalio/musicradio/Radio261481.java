/*
 * Runs a radio playlist screen. It lists the playlist's tracks in a RecyclerView, drives playback
 * through a bound AudioService and keeps its controls in step with the local broadcasts that
 * service sends. The playlist is built straight from resource arrays or, when expandable, obtained
 * through Radio261481_PlaylistManager, which loads, expands and saves a JSON file and reports back
 * through PLAYLIST_* broadcasts. The playlist field and the audioService reference are shared by
 * every path here: receivers replace the playlist and hand it to the service, and UI methods check
 * whether the service holds the same playlist before acting. Context-menu actions go through a
 * chain of write-settings and storage permissions to SetRingtoneService, to share intents, to
 * AudioCacheService, or to track-info dialogs. onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds, unregisters and drops cached views, so that
 * work is undone in reverse around each visible period.
 */
package com.teldalio.musicradio;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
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

import com.teldalio.musicradio.Playlist.AdvanceReason;
import com.teldalio.musicradio.Playlist.RepeatMode;
import com.teldalio.musicradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Branded activity for Radio261481, which is an Audio activity implementation.
 */
public class Radio261481 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;

    /**
     * ParentChecker checks to see if an ActionBar home (Up) navigation option can be implemented.
     */
    private static ParentChecker parentHelper = new ParentChecker();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. The Stopped and
     * now-playing branches compare it with the no_track string to decide whether to blank the
     * title, and it is saved under "StatusText" so onCreate can restore it.
     */
    private String statusText;
    /**
     * Holds -1 until onCreate replaces it with StationNames.getDefaultId; both share paths then
     * pass it to StationNames.getName to build the fallback "listening to" text.
     */
    private int themeColor = -1;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used only as the background of the
     * music controls layout.
     */
    private int toolbarColor;
    /**
     * Bound audio service.
     */
    private AudioService audioService;
    /**
     * Receiver for audio service messages.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * If true, playerConnection is bound to audioService.
     */
    private boolean serviceBound;
    /**
     * Bound audio cache service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Receiver for ringtone service messages.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receiver for playlist manager messages.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Tint for the play, pause and stop images and the title and time texts; applyThemeColor
     * overwrites it from the toolbar theme's text color or from a swatch color.
     */
    private int currentColor = -536870913;
    /**
     * Derived in applyThemeColor as the toolbar theme's accent color for currentColor, or
     * currentColor itself when the theme attribute does not resolve.
     */
    private int toolbarTextColor = -536870913;
    /**
     * Application-specific permission request ID for storage permission.
     */
    private int permissionRequestCode = -1;
    /**
     * List position of the item waiting for a permission result.
     */
    private int pendingRingtoneType = -1;
    /**
     * Broadcast manager instance.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Async task to synchronize the cache with the playlist.
     */
    private CacheSyncTask cacheTask;
    /**
     * Connection to bound audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Gets the service from the binder, marks the connection bound and syncs the controls. It
        // then reconciles this activity's playlist with the service's and finally consumes any
        // pending autoplay request, so autoplay always sees the reconciled playlist.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            final ServiceBinder binder = (ServiceBinder) service;
            // The reference may yield null, so everything below guards on audioService rather than
            // on serviceBound.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            syncPlayerUi();

            if (audioService != null)
            {
                // Restarts the blinking time text when the service is already paused on this
                // playlist, matching what the Paused broadcast does, because no new state
                // broadcast arrives just for binding.
                if (isCurrentPlaylistPlaying())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            // Determine if the playlist is stale.
            if ((playlist != null) && (audioService != null))
            {
                // Get the playlist from the service.
                final Playlist servicePlaylist = audioService.getPlaylist();

                // If the service playlist is empty, give it the activity's playlist;
                // if it is the same playlist, use the service's copy.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // Playlist not set; just set it.
                    audioService.setPlaylist(playlist);
                    // Every hand-off of a playlist to the service in this class also sets
                    // playerType to 3, the value the play intents send as PLAYER_TYPE, and most of
                    // them turn autoplay off.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Adopts the service's own instance so the current index and playback state
                    // the service keeps are the ones the list shows and later saves.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Update any specific UI here, such as a currently-playing track indicator.
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // AutoPlayTrack from the launch intent starts only when the service is stopped, or
                // paused on another playlist, and is cleared either way so it fires once. Example:
                // extra 2 while the service plays this playlist, so nothing restarts and
                // autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    // Unlike refreshPlaylistView, this path plays track 0 without checking whether
                    // the service is already busy.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    /**
     * Connection to bound cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Points the cache service at "audio_cache.dat" as the current file before preloading
        // "Radio261481_cache.dat". The names are fixed here and the order of the two calls is kept
        // as written.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261481_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0)
        {
            cacheBound = false;
            // Dropping the loader reference on disconnect keeps a later info request from reusing
            // it.
            infoTask = null;
        }
    };
    /**
     * Toggles the visibility of the current time text.
     */
    private Runnable blinkRunnable = new Runnable()
    {
        // Each run flips the time text between visible and invisible; the BlinkTimer built from
        // this runnable calls it repeatedly while playback is paused. Example: blinkVisible false
        // hides the text and sets the flag true, so the next run shows it again.
        @Override
        public final void run()
        {
            // currentTimeView is looked up lazily by setTimeText, so until that happens a run does
            // nothing and the flag does not flip.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    };
    /**
     * If true, the cache service is bound.
     */
    private boolean cacheBound = false;
    /**
     * If true, the context menu offers setting a track as the ringtone.
     */
    private boolean ringtoneAllowed = false;
    /**
     * If true, the context menu offers setting a track as the notification sound.
     */
    private boolean notificationAllowed = false;
    /**
     * If true, the context menu offers setting a track as the alarm sound.
     */
    private boolean alarmAllowed = false;
    /**
     * If true, the context menu offers sharing a track.
     */
    private boolean shareAllowed = true;
    /**
     * If true, the share menu item appears in the toolbar.
     */
    private boolean shareInMenu = true;
    /**
     * The RecyclerView.
     */
    protected RecyclerView recyclerView;
    /**
     * The RecyclerView's LayoutManager.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Reference to the refresh action bar item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Makes the deferred progress show.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and survives recreation under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. It gates the reload
     * in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * The playlist.
     */
    private Playlist playlist;
    /**
     * Set in onCreate from the launch intent. Whichever of onServiceConnected or
     * refreshPlaylistView first runs with both a service and a playlist consumes it and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;       // Track index to autoplay, or -1 for none.
    /**
     * Main handler for user-interface-related tasks.
     */
    private final Handler handler = new Handler();
    /**
     * This activity's own copy, refreshed from PodcastPreferences in onStart; it is separate from
     * audioService.playerType, which this class sets to 3.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reference to the most recently-displayed toast.
     */
    private Toast toast = null;
    // UI elements:
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up only in the Stopped broadcast branch and cleared in onStop. Broadcast and progress
     * code treat null as timer-only mode.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Track-info task in flight for dialog 3. Cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo clears it once results are shown.
     */
    private TrackInfoTask pendingTask;
    /**
     * When true, track 0 is played once both a service and a playlist exist; onServiceConnected
     * and refreshPlaylistView reset it after acting on it.
     */
    private boolean pendingAutoPlay;

    /**
     * True while the track-info dialog (id 2) should show. The OK and cancel handlers clear it,
     * and it is saved across recreation. When restored true, onCreate loads the playlist with a
     * max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the track-info dialog. showTrackInfo fills them, onPrepareDialog reads them,
     * and each is saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description scroll view, captured in onSaveInstanceState and replayed
     * by onPrepareDialog after layout.
     */
    private int trackInfoScrollY;
    /**
     * Item whose info is being fetched for dialog 3. It is saved as "GettingTrackInfo", and a
     * restored non-null value makes onCreate treat the progress as restored.
     */
    private AudioItem pendingItem;
    private View trackInfoView;
    private TrackInfoLoader infoTask;
    /**
     * Volatile so a write from another thread is seen by hasNewHtml. A non-null URI equal to this
     * value makes live-stream info skip its network fetch.
     */
    volatile String lastBadHtml;

    /**
     * Set while a bindService call is pending, so onStart does not bind twice; onStop clears it
     * together with serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean blinkVisible = false;

    /**
     * Display rotation recorded in onCreate, or -1 when no default display was returned.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;

    /**
     * SetRingtoneReceiver is the broadcast receiving class for messages from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * AudioServiceReceiver is the broadcast receiving class for messages from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioService broadcasts, but only while the service holds this activity's
         * playlist. Other playlists' updates are dropped so this screen never shows another
         * player's state.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            final boolean currentPlaylist = isCurrentPlaylistPlaying();
            if (!currentPlaylist)
            {
                return;
            }

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action))
            {
                // Get message data.
                final String statusExtra  = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

                // Update the status text.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusExtra);
                switch (state)
                {
                    // On Stopped the seek bar is fetched lazily and zeroed, the time resets to
                    // 0:00, Play is shown, blinking stops with the time left visible, and the
                    // title is cleared.
                    case Stopped:
                        // Reset SeekBar if present.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        // Update button visibility.
                        updatePlayPauseButtons(false);

                        // Show time text and stop blinking.
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A title showing the no_track string is left as it is; any other title is
                        // blanked. Example: statusText "Song A" becomes "", while the no_track
                        // text stays.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the now-playing text and the Pause button at once, before
                    // audio starts, and resets the position display.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Show time text and stop blinking.
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset SeekBar if present.
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // syncPlayerUi reposts progressUpdater while playing, which keeps the time
                    // text ticking every 1000 ms after this broadcast.
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);

                        // Show time text and stop blinking.
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows Play and starts the blinking time text; Playing, Preparing and
                    // Stopped stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking the time text.
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                }

                // Rows show per-track state, so every state change redraws the whole list;
                // recyclerView is assumed set, since onCreate assigns it.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the position if a SeekBar is present.
                if (seekBar != null)
                {
                    // The same SEEK_POSITION value drives both the seek bar progress and the
                    // formatted time, so both follow one unit.
                    final int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    final int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes the no_track string. A non-empty text that arrives
                // while the service is stopped is blanked unless the title already shows no_track.
                String title = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                if ((title != null) && (title.length() != 0))
                {
                    // If the player is stopped, replace the track title with an empty string.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            title = "";
                        }
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            }
            else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action))
            {
                // An ERROR broadcast without a message leaves the title unchanged.
                final String error = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * AudioCacheServiceReceiver is the broadcast receiving class for messages from the
     * AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Receiver for PlaylistManager messages.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to playlist manager results. A loaded or expanded playlist replaces the
         * activity's, is reconciled with the service and is redrawn; "not loaded" falls back to
         * expanding; errors stop the refresh spinner.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.teldalio.musicradio.Radio261481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the one this screen showed before the load.
                final boolean audioServiceNeedsNewPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                // Repeat is forced OFF. Shuffle comes from getPlaylistMode, which still reads the
                // old playlist because the field has not been reassigned yet.
                final RepeatMode repeatMode = RepeatMode.OFF;
                final ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist = Radio261481_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconcile with the service before redrawing, so the restored current index
                    // is what the adapter shows.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    // Writes the loaded playlist back to the JSON file through the manager, which
                    // also republishes it as the manager's current playlist.
                    savePlaylist();

                    // Repeats the hand-off when the service held no playlist or held the one shown
                    // before this load, which also covers the early return in
                    // syncPlaylistWithService.
                    if (audioServiceNeedsNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();
                    if ((audioService != null) && (isCurrentPlaylistPlaying()))
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.teldalio.musicradio.Radio261481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be loaded, so it is built from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.teldalio.musicradio.Radio261481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, without an explicit save here, since expandPlaylist asks
                // the manager to save after expanding; the refresh spinner is hidden afterwards.
                final boolean audioServiceNeedsNewPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                final RepeatMode repeatMode = RepeatMode.OFF;
                final ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist = Radio261481_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    if (audioServiceNeedsNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.teldalio.musicradio.Radio261481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.teldalio.musicradio.Radio261481.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING stops the
                    // spinner; other statuses are ignored here.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Syncs the audio service with an updated playlist.
         *
         * @param loadedPlaylist The updated playlist.
         */
        private void syncPlaylistWithService(final Playlist loadedPlaylist)
        {
            // Reconciles a newly loaded playlist with the service. A service playlist that neither
            // matches this activity's playlist nor equals the loaded one is left untouched, with
            // no setPlaylist call. Otherwise the loaded copy takes the service's current track and
            // state and is installed as the service's playlist.
            final Radio261481 activity = Radio261481.this;
            if ((activity.audioService == null) || (loadedPlaylist == null))
            {
                return;
            }

            final Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(activity.playlist))
                {
                    // A service playlist that is another playlist is left as it is.
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }

                    // The service playlist is the same track-wise, so keep its current track.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item equals the service's current
                    // item. Otherwise the current item is found in the loaded list, first by
                    // indexOf and then by URI. Example: index 4 holds another track, the item is
                    // found at 6, so the loaded list moves to 6.
                    if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), activity.audioService.getCurrentItem())))
                    {
                        final AudioItem item = activity.audioService.getCurrentItem();
                        if (item != null)
                        {
                            trackIndex = loadedPlaylist.indexOf(item);
                            if (trackIndex == -1)
                            {
                                trackIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the loaded list leaves the loaded list's own
                    // current index alone.
                    if (loadedPlaylist.isValidIndex(trackIndex))
                    {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copying the service state lets saveListState persist the true playerState for
                // the loaded copy.
                loadedPlaylist.playbackState = activity.audioService.getState();
            }

            activity.audioService.setPlaylist(loadedPlaylist);
            activity.audioService.playerType = 3;
        }
    }

    // AsyncTask to synchronize stored audio cache state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute; doInBackground reads the playlist and both services
         * straight from this activity without synchronization.
         */
        Radio261481 activity;

        @Override
        protected final void onCancelled()
        {
            // No action needed.
        }

        /**
         * Runs off the UI thread and returns a Boolean that is true when any cache entry changed,
         * so onPostExecute knows whether to redraw. Without a playlist or a bound cache service it
         * returns false at once.
         */
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean shouldUpdate = false;

            if ((activity.playlist == null) || (activity.audioCacheService == null))
            {
                if (activity.playlist != null)
                {
                    final AudioCacheService audioCache = activity.audioCacheService;
                }

                return shouldUpdate;
            }

            // Wi-Fi state is read once per run, so a connection change during the loop is not
            // noticed until the next run.
            final boolean wiFi = NetworkState.isWifi();
            if (activity.audioService != null)
            {
                // When the service is on another playlist, every item is compared with
                // AudioItem.empty() instead of the service's current item.
                final boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                final AudioItem serviceItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                final int count = activity.playlist.size();
                for (int i = 0; i < count; i++)
                {
                    // Checked per item, so onStop's cancel(true) ends the loop at the next track,
                    // leaving the earlier updates in place.
                    if (isCancelled())
                    {
                        break;
                    }

                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }

                    final String uri = item.uri;
                    final boolean currentItem = (item.isSameAs(serviceItem));

                    // Only tracks already known to the cache are validated; the playback-state
                    // marking below can still touch tracks that are not.
                    if (activity.audioCacheService.isItemPresent(uri))
                    {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.pinned)
                        {
                            // A cached entry counts as valid only while its file
                            // name is non-empty and exists on disk. Otherwise its cached flag is
                            // cleared.
                            final boolean cacheValid = ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists());
                            if (!cacheValid)
                            {
                                activity.audioCacheService.setItemFlag(uri, false);
                                shouldUpdate = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // A downloaded entry becomes flagged when its file exists on disk and
                            // is reset to NONE when it does not; either outcome counts as a
                            // change.
                            final boolean cacheValid = ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists());
                            if (cacheValid)
                            {
                                activity.audioCacheService.setItemFlag(uri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }

                            shouldUpdate = true;
                        }

                        // If Wi-Fi is enabled, download all items that are queued.
                        final CacheItem.CacheState state = cacheItem.state;
                        // Queued downloadable tracks that are not live streams start downloading
                        // only while on Wi-Fi.
                        if ((wiFi) && (state == CacheItem.CacheState.QUEUED))
                        {
                            if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                            {
                                activity.audioCacheService.download(item.uri);
                            }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                        {
                            // If an item was marked as playing or streaming but was not, correct the item's state.
                            if ((!currentPlaylist) || (!currentItem))
                            {
                                // An entry left as PLAYING or STREAMING that is not the service's
                                // current track on this playlist is reset to STOPPED.
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                shouldUpdate = true;
                            }
                        }
                    }

                    // The service's current track is stamped STREAMING, PLAYING or PAUSED from
                    // live service state. A stopped service stamps nothing.
                    if ((currentPlaylist) && (currentItem))
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                            }

                            shouldUpdate = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                            shouldUpdate = true;
                        }
                    }
                }
            }
            else
            {
                // Without a service only on-disk validity is checked; there is no Wi-Fi download
                // and no playback-state correction.
                final int count = activity.playlist.size();
                for (int i = 0; i < count; i++)
                {
                    if (isCancelled())
                    {
                        break;
                    }

                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }

                    final String uri = item.uri;
                    if (activity.audioCacheService.isItemPresent(uri))
                    {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.pinned)
                        {
                            final boolean cacheValid = ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists());
                            if (!cacheValid)
                            {
                                activity.audioCacheService.setItemFlag(uri, false);
                                shouldUpdate = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            final boolean cacheValid = ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists());
                            if (cacheValid)
                            {
                                activity.audioCacheService.setItemFlag(uri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }

                            shouldUpdate = true;
                        }
                    }
                }
            }

            return shouldUpdate;
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // Runs on the UI thread; a cancelled task or a run that reported no change leaves the
            // list as it is.
            final Boolean shouldUpdate = (Boolean) result;
            if ((!isCancelled()) && (shouldUpdate) && (activity.recyclerView != null))
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text for one track: the title, a parenthetical of the non-empty album, artist
     * and year joined by ", ", then the URI when it is shareable. Example: "Song" with artist
     * "Band" and year "1999" gives "Song (Band, 1999)". A null item yields the listening_to text
     * with "".
     */
    private String buildListeningText(final AudioItem item)
    {
        String track = "";
        if (item != null)
        {
            final String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));

                track = title;
                // Fields keep the order album, artist, year, and only non-empty ones appear.
                // Example: album "A", no artist, year "2001" gives " (A, 2001)".
                if ((hasAlbum) || (hasArtist) || (hasYear))
                {
                    track += " (";
                    if (hasAlbum)
                    {
                        track += album;
                        if (hasArtist)
                        {
                            track += ", " + artist;
                            if (hasYear)
                            {
                                track += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                track += ", " + year;
                            }
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            track += artist;
                            if (hasYear)
                            {
                                track += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                track += year;
                            }
                        }
                    }

                    track += ")";
                }

                // The URI is appended after a space only when hasShareableUri is true.
                if (!item.hasShareableUri())
                {
                }
                else
                {
                    if (track.length() > 0)
                    {
                        track += " ";
                    }

                    track += item.uri;
                }
            }
            else
            {
                // With no title the URI alone is used, without the shareable check.
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    track = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, track);
    }

    /**
     * Second step of setting a sound. requestCode 1, 2 or 3 selects ringtone, notification or
     * alarm, and pendingRingtoneType holds the list position. Both are kept in fields because the
     * permission result arrives later in another callback.
     */
    private void handleStoragePermission(final int requestCode, final int typeNumber)
    {
        permissionRequestCode = requestCode;
        pendingRingtoneType = typeNumber;

        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, either a rationale dialog appears first or the system
        // request is made directly. In both cases the grant arrives in onRequestPermissionsResult
        // under the same code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            final boolean needsExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (needsExplanation)
            {
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, so a request is only
                                // made if the pending code has not been reset in the meantime.
                                ActivityCompat.requestPermissions(Radio261481.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // dismiss
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                // cancel
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(final DialogInterface dialog)
                    {
                        // cancel
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Already granted: the code maps to a RingtoneManager type, the sound is set, and the
            // pending state is cleared. Any other code only clears it.
            switch (requestCode)
            {
                case 1:
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load "Radio261481_playlist.json" with the given max age. The
     * reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void startLoadingPlaylist(final long cacheMillis)
    {
        Intent playlistIntent = new Intent("com.teldalio.musicradio.Radio261481.PlaylistManager.action.LOAD", null, this, Radio261481_PlaylistManager.class);
        playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261481_playlist.json");
        playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillis);
        startService(playlistIntent);
    }

    /**
     * Shows the track-info dialog for an item. The pending task and item are cleared at once, then
     * the handler removes progress dialog 3, fills the trackInfo fields and shows dialog 2.
     * Artist, album and year are always blanked here, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus status)
    {
        final StreamStatus streamStatus = status;
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);

                    String shoutcast = "";
                    // A null status, or the StreamStatus.empty() instance compared by reference,
                    // produces no stream section and only the item title.
                    if ((streamStatus != null) && (streamStatus != StreamStatus.empty()))
                    {
                        final String separator = System.getProperty("line.separator");

                        trackInfoTitle = item.title;

                        if (streamStatus.getSongTitle().length() > 0)
                        {
                            // The song title follows the track title after two line separators,
                            // for example "Station" then a blank line then "Now Song".
                            trackInfoTitle += separator + separator + streamStatus.getSongTitle();
                        }

                        String onlineState;
                        // Any nonzero online value counts as online; the remaining lines list
                        // current and unique listeners, peak, maximum and bitrate in that order.
                        if (streamStatus.online != 0)
                        {
                            onlineState = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            onlineState = getString(R.string.metadata_status_offline);
                        }

                        shoutcast = onlineState
                                + separator
                                + getString(R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, streamStatus.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, streamStatus.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, streamStatus.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the playlist mode and reports the result.
     *
     * @param newMode The new playback mode.
     * @param message The status string.
     */
    private void setPlaylistMode(final ShuffleMode newMode, final String message)
    {
        // The mode goes to the activity's playlist and to the service's, which may be the same
        // object, then is stored as PLAYLIST_MODE. commit writes synchronously; a toast appears
        // only for a non-empty message, and the menu items pass null.
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
        }

        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
        }

        final SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());

                // Commit the edits.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode and reports the result.
     *
     * @param newMode The new repeat mode.
     * @param message The status string.
     */
    private void setRepeatMode(final RepeatMode newMode, final String message)
    {
        // Repeat reaches the service through setRepeatMode rather than by setting the playlist
        // field directly, then the local playlist and preferences are updated.
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        final SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());

                // Commit the edits.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. Example: lastBadHtml null gives true
     * for any URI, and null siteUri gives false.
     */
    private boolean hasNewHtml(final String siteUri)
    {
        boolean hasNewHtml;

        if (siteUri != null)
        {
            final String badUri = lastBadHtml;
            hasNewHtml = !siteUri.equals(badUri);
        }
        else
        {
            hasNewHtml = false;
        }

        return hasNewHtml;
    }

    /**
     * One listener serves both buttons and switches on which button was pressed; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Updates the play/pause buttons.
     *
     * @param playing If true, the player is playing; if false, stopped.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        // Exactly one of Play and Pause is visible. Pause shows only when playing is true and the
        // service holds this playlist, so playback of another playlist leaves Play showing.
        boolean shouldShowPauseButton = false;
        if ((playing) && (isCurrentPlaylistPlaying()))
        {
            shouldShowPauseButton = true;
        }

        // Get the Play and Pause buttons if needed.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Show or hide the Play button.
        if (playButton != null)
        {
            if (shouldShowPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Get the Pause button if needed.
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        // Show or hide the Pause button.
        if (pauseButton != null)
        {
            if (shouldShowPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requests write settings permission before proceeding.
     */
    private void requestSettingsPermission(final int requestCode, final int trackNumber)
    {
        // First step of setting a sound when system settings are not writable. It stores the code
        // and position, then on OK opens the write-settings screen for this package with request
        // code 50, which onActivityResult handles.
        permissionRequestCode = requestCode;
        pendingRingtoneType = trackNumber;

        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @SuppressLint("InlinedApi")
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // dismiss
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    default:
                        // cancel
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(final DialogInterface dialog)
            {
                // cancel
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * showToast replaces the last toast, if any, with a new one.
     *
     * @param s The new toast's text.
     */
    private void showToast(final String s)
    {
        // A single Toast is reused and its text replaced, so quick repeated toggles update one
        // message instead of queuing several; null or empty text is ignored.
        if ((s != null) && (s.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Applies the item color to the player buttons and texts.
     *
     * @param swatchItemColor The item color, or -1 to use the toolbar theme.
     */
    private void applyThemeColor(final int swatchItemColor)
    {
        // Get the toolbar title and icon color from the swatch if possible.
        if (swatchItemColor == -1)
        {
            // With -1 the color comes from the toolbar theme's text color when the toolbar_theme
            // attribute resolves; when it does not, currentColor keeps its previous value.
            final int themeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResourceId != 0)
            {
                currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        }
        else
        {
            currentColor = swatchItemColor;
        }

        // Set the toolbar icon and text if possible (and supported by the current theme).
        toolbarTextColor = currentColor;
        final int themeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResourceId != 0)
        {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId), currentColor);
        }

        // SRC_IN replaces the image's colors with currentColor while keeping its alpha, tinting
        // the icons uniformly.
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null)
        {
            trackTextView.setTextColor(currentColor);
        }

        final TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null)
        {
            currentTextView.setTextColor(currentColor);
        }

        final ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
        {
            stopImage.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the specified track as the phone ringtone, notification, or alarm. This method is called
     * after checking the destination`s write permissions.
     *
     * @param position The list position of the selected track.
     * @param type     The type of ringtone being set: ringtone, notification, or alarm.
     */
    private void setAsSound(final int position, final int type)
    {
        // Final step of setting a sound, checked in order: external storage mounted, playlist
        // present, position valid, track not a live stream, and telephony present for ringtones.
        // It then starts SetRingtoneService with the item, the playlist folder and the type.
        if (isExternalStorageMounted())
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem audioItem = null;
            if (playlist.isValidIndex(position))
            {
                audioItem = playlist.getItem(position);
            }

            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    final String soundTypeName = getSoundTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones need telephony; notification and alarm sounds are allowed without it.
                if ((hasPhoneService() == false) && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            final String soundTypeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(final String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(final String title)
    {
        // statusText is recorded before the view lookup, so the title survives recreation even
        // when the view is missing.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist's current index, reads the item from the adapter (so recyclerView must be
     * set), hands the playlist to the service and starts its play action with TRACK_INDEX. Nothing
     * plays without a service; if not yet bound, it binds with the same intent.
     */
    private void playTrack(final int position)
    {
        // Set the playlist position.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // Get the selected track.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null))
        {
            // Start playing the track.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Don't reuse since it could be referencing a default notification.
            trackTitleView = null;

            // Bind to the AudioService.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlayerUi();
            }
        }
    }

    /**
     * Gets the resource string for a specified sound type.
     *
     * @param type RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
     * @return The resource string for a specified sound type.
     */
    private String getSoundTypeName(final int type)
    {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        int resource;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resource);
    }

    private static String getAnalyticsEvent()
    {
        // Evaluates to "radio_event".
        String analyticsEvent = "Radio".toLowerCase() + "_event";
        return analyticsEvent;
    }

    /**
     * Expands the playlist using the playlist manager.
     */
    private void expandPlaylist()
    {
        // Builds an empty AUTOMATIC playlist with the current shuffle mode and repeat OFF and
        // publishes it as the manager's current playlist before the EXPAND intent starts. The
        // intent names the track resource arrays and asks the manager to save after expanding; the
        // spinner shows until PLAYLIST_EXPANDED or an error.
        final Intent playlistIntent = new Intent("com.teldalio.musicradio.Radio261481.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261481_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261481/radio_playlist_14";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        final Playlist newPlaylist = builder.build();
        Radio261481_PlaylistManager.setCurrentPlaylist(newPlaylist);
        playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261481_track_files);
        playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261481_track_titles);
        playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261481_track_descriptions);
        playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261481_track_types);
        playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261481_playlist.json");
        playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, later only swaps its playlist, then restores the saved
     * scroll position. Autoplay runs only with a playlist and service: it plays when the service
     * is stopped, or paused on another playlist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261481));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist == null) || (audioService == null))
        {
            return;
        }

        if (autoPlayTrack >= 0)
        {
            // Play the requested track if the player is stopped, or paused on another playlist.
            final Playlist servicePlaylist = audioService.getPlaylist();
            final boolean serviceIsCurrent = playlist.isSameAs(servicePlaylist);

            // Example: AutoPlayTrack 3 while the service is paused on this same playlist, so
            // nothing plays and the request is dropped.
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!serviceIsCurrent)))
            {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else if (pendingAutoPlay)
        {
            // Play the first track if the player is stopped, or paused on another playlist.
            final Playlist servicePlaylist = audioService.getPlaylist();
            final boolean serviceIsCurrent = playlist.isSameAs(servicePlaylist);

            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!serviceIsCurrent)))
            {
                playTrack(0);
            }
        }
        else
        {
            // With neither request pending, pendingAutoPlay is left untouched; after acting on a
            // request it is cleared below.
            return;
        }

        pendingAutoPlay = false;
    }

    private SharedPreferences getPrefs()
    {
        // Mode 0 is Context.MODE_PRIVATE. This file is shared by name, separate from the
        // activity-private preferences used for list position.
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
    }

    /**
     * Precedence is the activity's playlist, then the service's shuffle mode, then SEQUENTIAL when
     * neither exists.
     */
    private ShuffleMode getPlaylistMode()
    {
        ShuffleMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    void restoreListPosition()
    {
        // Reads the activity-private preferences written by saveListState, defaulting to row 0.
        final SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            final int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, with NO_POSITION stored as 0, plus the playlist's
     * playback state and current index. Nothing is written before the layout manager exists.
     */
    void saveListState()
    {
        if (layoutManager != null)
        {
            final int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = (firstPosition != RecyclerView.NO_POSITION) ? firstPosition : 0;

            final SharedPreferences settings = getPreferences(0);
            if (settings != null)
            {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit the edits.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        final boolean isCurrent = ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
        return isCurrent;
    }

    /**
     * Below API 23 settings are treated as writable; from 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (!Settings.System.canWrite(this))
            {
                canWrite = false;
            }
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted()
    {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * If the menu has not been created yet, progressWhenReady remembers the request, and
     * onCreateOptionsMenu replays it once the refresh item exists.
     */
    private void showRefreshAction()
    {
        boolean startProgressLater;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressLater = false;
        }
        else
        {
            startProgressLater = true;
        }

        progressWhenReady = startProgressLater;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Refreshes controls only while the service holds this playlist. With a track, the title (when
     * the view is not cached), the position, and the 1000 ms updater while playing are set;
     * without one, the time reads 0:00.
     */
    void syncPlayerUi()
    {
        if (audioService != null)
        {
            // Make sure the current playlist is playing.
            if (isCurrentPlaylistPlaying())
            {
                // If stopped, don't show an old track title or time.
                if (audioService.hasTrack())
                {
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00 instead of being formatted.
                    String positionText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                    setTimeText(positionText);

                    if ((audioService.isPlaying()) && (currentTimeView != null))
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    setTimeText("0:00");
                }

                // Set the button visibility.
                final boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    private void savePlaylist()
    {
        // The current playlist is published to the manager before the SAVE intent starts, which
        // tells the manager which playlist to write.
        Intent intent = new Intent("com.teldalio.musicradio.Radio261481.PlaylistManager.action.SAVE", null, this, Radio261481_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261481_playlist.json");
        Radio261481_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Method called when a track has been selected.
     *
     * @param position The list position of the selected track.
     * @see PlaylistAdapter.ItemClickListener#onItemClick(int)
     */
    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions are ignored; anything else is played through playTrack.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Populates the context menu for a list item.
     *
     * @param menu     The ContextMenu.
     * @param position The list position of the selected item.
     * @see PlaylistAdapter.ContextMenuListener#onCreateContextMenu(ContextMenu, int)
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position)
    {
        // Must have a valid playlist and selected item.
        if ((playlist) == null || (!playlist.isValidIndex(position)))
        {
            return;
        }

        // Get the selected item.
        final AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add optional items to the menu depending on the features supported and enabled.
        if (ringtoneAllowed)
        {
            boolean hasPhone = hasPhoneService();
            if (hasPhone)
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }


    /**
     * Returns the activity title for analytics.
     *
     * @return The activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio261481_activity_title);
    }

    /**
     * Returns the activity type for analytics.
     *
     * @return The activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Determines whether custom window colors should be handled.
     *
     * @return True if custom window colors are handled, else false.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Gets the names of parent classes.
     *
     * @return A list of parent classes.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Determines if activity will be used as a detail view.
     *
     * @return True if the activity will be used as a detail view.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Determines whether the parent activity is reachable.
     *
     * @return True if the parent Activity is reachable.
     */
    @Override
    protected boolean isParentReachable()
    {
        // The "material" argument is passed as is to the parent checker.
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Returns whether the toolbar is enabled.
     *
     * @return True if the toolbar is enabled, else false.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called when a launched activity exits.
     *
     * @param requestCode The request code passed when the activity was started.
     * @param resultCode  The result returned. Either RESULT_OK, RESULT_CANCELED, or RESULT_FIRST_USER + number.
     * @param data        Used to return data. May be null.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            // Back from the write-settings screen. If writing is now allowed and a request is
            // pending, the storage step resumes with the saved code and position; otherwise the
            // request is dropped. super still receives every result.
            case 50:    // write settings request code
                if (canWriteSettings())
                {
                    if ((permissionRequestCode != -1) && (pendingRingtoneType != -1))
                    {
                        handleStoragePermission(permissionRequestCode, pendingRingtoneType);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v)
    {
        // Play hands the playlist to the service and starts it at the current index, or 0 without
        // a playlist. Pause and stop go straight to the service. Prev and next use the service
        // only while it holds this playlist; otherwise they move the local selection and redraw.
        if (v != null)
        {
            final int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isCurrentPlaylistPlaying())
                {
                    final Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                final String toggleText;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
                // reports.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
                {
                    toggleText = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(ShuffleMode.SHUFFLE, toggleText);
                }
                else
                {
                    toggleText = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, toggleText);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
                // counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles a selected context menu item.
     *
     * @param item The MenuItem that was selected.
     * @return Boolean true if the context menu Action was handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The context-menu item id carries the list position (see onCreateContextMenu), and the
        // group id selects the action.
        final int position = item.getItemId();
        // The item id is the list position and the group id is the action. Groups 1 to 3 check
        // write settings before storage, 4 shares, 11 to 19 drive the cache and player, and 6
        // opens track info.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneAllowed)
                {
                    final boolean canWrite = canWriteSettings();
                    if (canWrite)
                    {
                        handleStoragePermission(1, position);
                        return true;
                    }

                    requestSettingsPermission(1, position);
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    final boolean canWrite = canWriteSettings();
                    if (canWrite)
                    {
                        handleStoragePermission(2, position);
                        return true;
                    }

                    requestSettingsPermission(2, position);
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    boolean canWrite = canWriteSettings();
                    if (canWrite)
                    {
                        handleStoragePermission(3, position);
                        return true;
                    }

                    requestSettingsPermission(3, position);
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    // The selected track, not the service's current one, is shared; the station
                    // name is used only when the built text is empty.
                    intent = null;
                    String listeningTo = "";
                    if (playlist != null)
                    {
                        final AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            // Share the selected track instead of the current one.
                            listeningTo = buildListeningText(item2);
                            if (listeningTo.length() == 0)
                            {
                                listeningTo = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                    return true;
                }
                break;

            case 11:
                // Queue for download and play.
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                    {
                        // Every call gets fresh request codes. With flags 0 an existing
                        // PendingIntent matching the same request code and intent would be reused
                        // with its old extras, which would carry a stale TRACK_INDEX.
                        final int requestCode = RequestCodes.next();
                        final Playlist autoPlaylist = playlist;
                        final String title = audioItem.title;

                        final Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                        if (autoPlaylist != null)
                        {
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", autoPlaylist.id);
                        }
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261481_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty()))
                        {
                            playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                        }

                        final Intent loadIntent = Radio261481_PlaylistManager.createLoadIntent(this, "Radio261481_playlist.json");
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // The play intent is wrapped so the cache can start playback itself once
                        // the download allows it.
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent carrying the same autoplay intent starts the service.
                                audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // Queue for download and autoplay with a stream of the same item.
                                Intent audioCacheIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                audioCacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                audioCacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(audioCacheIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Queue for download.
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent audioCacheIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                            audioCacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                            startService(audioCacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel a specified download.
                if ((playlist != null) && (audioCacheService != null))
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
                // Fall through to stream.

            case 15:
                // Play the audio stream.
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause the current item.
                if ((audioService != null) && (playlist != null))
                {
                    // Check if the playlist is currently playing the item.
                    boolean currentItem = ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)));
                    if (currentItem)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseItemIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseItemIntent);
                    }
                }
                break;

            case 17:
                // Stop the current item.
                if ((audioService != null) && (playlist != null))
                {
                    // Check if the playlist is currently playing the item.
                    final boolean currentItem = ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)));
                    if (currentItem)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            case 18:
                // Reset the item, stopping it first if it is the current one.
                if ((audioService != null) && (playlist != null))
                {
                    // Check if the playlist is currently playing the item.
                    final boolean currentItem = ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)));
                    // The current track is stopped before its saved progress is reset; other
                    // tracks only have their progress reset, and that needs the cache service.
                    boolean updateAdapter = false;
                    if (currentItem)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        updateAdapter = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete a specified cache item.
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent audioCacheIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                            startService(audioCacheIntent);
                        }
                    }
                }
                break;

            case 6:
                // Get the item's title and description.
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to start the info task.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reaches this line and reports true, even when a disabled
        // feature flag skipped the action.
        return true;
    }

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState An instance of the condition of the Activity when it was paused. Null if new.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Set the content view and get the view reference.
        super.onCreate(savedInstanceState);

        // Sets up controls, the list and theme color, restores dialog and menu state from the
        // bundle, then builds the playlist directly or through the manager. The manager is not
        // asked again while it is already loading or expanding.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio261481_activity_title);

        // Inflate the music controls layout.
        final ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null)
        {
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id it has in the radio_controls layout.
            musicControlsView.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsView.inflate();
            if (inflatedView == null)
            {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Set up the buttons.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Get the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // findViewById must return the list, since it is used without a null check.
        recyclerView.setHasFixedSize(true);

        // Set the layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = StationNames.getDefaultId(this);
        }

        final boolean progressRestored;
        if (savedInstanceState != null)
        {
            // Cache whether the track info is being shown in the callback.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Bundle keys must match onSaveInstanceState exactly, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            progressRestored = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            progressRestored = false;
        }

        // If a track was selected, note it for autoplay.
        final Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack defaults to -1, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Populate the list.
        pendingAutoPlay = false;

        // Three cases: the manager is idle, so load or build now; expanding, so show the spinner;
        // busy otherwise, so only the flags are recomputed, and only when not restoring.
        if (!Radio261481_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261481_track_types, R.array.Radio261481_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A restored info dialog or info request loads with max age 0; otherwise
                // 86,400,000 ms, one day, is passed.
                final long cacheMillis = ((showingTrackInfo) || (progressRestored)) ? 0 : 86400000L;
                startLoadingPlaylist(cacheMillis);
            }
            else
            {
                // Non-expandable playlists are built straight from the four resource arrays and
                // shown at once, with no manager round trip.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261481/radio_playlist_14";
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio261481_track_files, R.array.Radio261481_track_titles, R.array.Radio261481_track_descriptions, R.array.Radio261481_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else if (Radio261481_PlaylistManager.isExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio261481_track_types, R.array.Radio261481_track_files);
                refreshNeeded = playlistExpandable;
            }

            showRefreshAction();
        }
        else if (savedInstanceState == null)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261481_track_types, R.array.Radio261481_track_files);
            refreshNeeded = playlistExpandable;
        }

        // Set the same hardware volume controls behavior for all activities that have an audio player.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad view.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Note the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // getDefaultDisplay may return null, leaving displayRotation at -1.
        final Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Apply the theme color to the player buttons and texts.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track-info view, and dismissing it clears showingTrackInfo. Dialog 3 is
        // an indeterminate progress dialog whose cancel stops pendingTask. Other ids go to super.
        Dialog dialog;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                final ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);

                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling with no task running leaves dialog 3 to be dismissed by the
                        // cancel itself, without removing it or clearing pendingItem.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Prepares the options menu.
     *
     * @param menu Provides the menu, which will be populated with items.
     * @return True if the menu was created. If false is returned, menu will not be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // The share item is kept and pinned to the toolbar when shareInMenu is set. The refresh
        // item is kept only when refreshNeeded; a deferred spinner request is replayed once the
        // item exists.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when ad loading was delayed.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called before the activity is destroyed by the system.
     */
    @Override
    public void onDestroy()
    {
        // Free memory resources.
        if (pendingTask != null)
        {
            // cancel(true) may interrupt the background fetch; the item and service references are
            // dropped after it.
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles a selected options menu item.
     *
     * @param item The MenuItem that was selected.
     * @return Boolean true if the Action was handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // The shuffle cases leave isHandled false, so super also sees those items after the mode
        // is set.
        boolean isHandled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                isHandled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so the restored list returns to the
                // same row.
                saveListState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;

            case R.id.share:
                String listeningTo = "";
                // With a service track, the now-playing text (unless it equals no_track) plus a
                // shareable URI is shared. Otherwise the playlist's selected track is used; empty
                // text falls back to the station name.
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.hasShareableUri())
                        {
                            if (listeningTo.length() > 0)
                            {
                                listeningTo += " ";
                            }
                            listeningTo += audioItem.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // If the audio service is not playing or paused, use the selected track.
                    final AudioItem currentItem = playlist.getCurrentItem();
                    listeningTo = buildListeningText(currentItem);
                }

                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);

                isHandled = true;
                break;

            default:
                break;
        }

        return (isHandled) || (super.onOptionsItemSelected(item));
    }

    /**
     * Called when the activity exits, before onStop(). Backup the list position here.
     */
    @Override
    public void onPause()
    {
        // Saving in onPause records the position before a possible recreation.
        super.onPause();

        // Save the list state.
        saveListState();

        retainingConfig = false;
    }

    /**
     * Prepares the track info and progress dialogs.
     *
     * @param id     The ID of the Dialog to prepare.
     * @param dialog Reference to the Dialog that was created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 shows each section only for non-empty text and restores the description scroll.
        // Dialog 3 starts fetching info for pendingItem: stream status for live streams, asset
        // metadata for assets, stream metadata otherwise.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    // Populate the track info version of the text view.
                    TextView trackInfoText;

                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoText != null)
                    {
                        String title;
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            title = trackInfoTitle;
                        }
                        else
                        {
                            title = getString(R.string.track_has_no_title);
                        }

                        trackInfoText.setText(title);
                    }

                    View heading;
                    View line;
                    TextView text;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Perform a scroll to get back to the original position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem infoItem = pendingItem;
                if (infoItem != null)
                {
                    // A live stream whose URI equals lastBadHtml skips the fetch and shows its
                    // info at once with an empty status.
                    if (infoItem.type.isLiveStream())
                    {
                        if (hasNewHtml(infoItem.uri))
                        {
                            pendingItem = infoItem;
                            final Radio261481$15 callback = new Radio261481$15(this, infoItem);
                            final StreamInfoTask2 task = new StreamInfoTask2(callback);
                            pendingTask = task;
                            task.execute(new String[]{infoItem.uri});
                        }
                        else
                        {
                            showTrackInfo(infoItem, StreamStatus.empty());
                        }
                    }
                    else
                    {
                        pendingItem = infoItem;
                        final Radio261481$16 callback2 = new Radio261481$16(this, infoItem);
                        if (infoItem.isAsset())
                        {
                            final AssetInfoTask task2 = new AssetInfoTask(callback2);
                            pendingTask = task2;
                            try
                            {
                                final String uri = infoItem.uri;
                                final String audioFolder = (playlist != null) ? playlist.folder : null;
                                // An empty or null folder uses the URI as is; otherwise they are
                                // joined with "/". Example: "music" and "a.mp3" give
                                // "music/a.mp3".
                                final String uriPath = (audioFolder != null) && (!"".equals(audioFolder)) ? audioFolder + "/" + uri : uri;
                                final AssetFileDescriptor afd = getAssets().openFd(uriPath);
                                task2.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (final IOException e)
                            {
                                // On an IOException the pending state is cleared and a runnable is
                                // posted, so the progress dialog does not wait for a task that
                                // never started.
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Radio261481$17(this, infoItem));
                                }
                            }
                        }
                        else
                        {
                            final StreamInfoTask task3 = new StreamInfoTask(callback2);
                            pendingTask = task3;
                            task3.execute(new String[]{infoItem.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no pending item, for example after recreation without one, a runnable
                    // is posted instead of starting any task.
                    handler.post(new Radio261481$18(this));
                }
                break;
        }
    }

    /**
     * Prepares the options menu.
     *
     * @param menu The options menu.
     * @return Boolean true if the menu is prepared, else false to prevent its being opened.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues setting a sound once the permission was received.
     *
     * @param requestCode  The permission request code.
     * @param permissions  The permission requested.
     * @param grantResults Array of permission results.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // The code picks the sound type; a denial does nothing. Pending state is cleared after
        // every result, including codes passed to super.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Called when returning to an activity, after being stopped.
     * Will be called before onStart().
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists the ads are refreshed and the manager's last status picks the
        // reload: re-expand after EXPANDED, or load with a one-day max age after SAVED.
        if (playlistExpandable)
        {
            AdManager.refresh();

            final PlaylistStatus playlistState = Radio261481_PlaylistManager.getStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistState == PlaylistStatus.SAVED)
            {
                startLoadingPlaylist(86400000L);
            }
        }
    }

    /**
     * Restore instance state if the Activity is recreating.
     *
     * @param savedInstanceState The saved instance state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the user resumes the Activity.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Called when the activity is about to be recreated for a configuration change.
     *
     * @return The object to restore, or null if none.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration-change instance is being retained; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the current state on exit to reconstruct if needed.
     *
     * @param savedInstanceState The instance state to save.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The scroll offset is captured only while the track-info dialog is showing; otherwise the
        // last value is not written.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when the Activity becomes visible to the user.
     */
    @Override
    public void onStart()
    {
        // Binds only when neither bound nor binding, since onStop clears both flags. Receivers are
        // created and registered once per start, with null meaning unregistered.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the music playback service.
        if ((serviceBound == false) && (serviceBinding == false))
        {
            serviceBinding = true;
            Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio service messages.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register for ringtone service messages.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for playlist manager messages.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261481.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Set up the UI.
        syncPlayerUi();
    }

    /**
     * Called when the Activity is no longer visible to the user.
     */
    @Override
    public void onStop()
    {
        // Expandable playlists are saved unless the manager is already saving or expanding.
        // Teardown mirrors onStart: cancel the cache task, unbind, unregister, and drop cached
        // views so later lookups find the current ones.
        super.onStop();

        // Update the playlist.
        if (playlistExpandable && !Radio261481_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel cache synchronization task.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Free memory resources.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchItemColor, int toolbarSwatchTextColor)
    {
        // A -1 item color leaves the controls background unchanged, while the text color is always
        // passed to applyThemeColor, where -1 selects the theme color.
        if (toolbarSwatchItemColor != -1)
        {
            toolbarColor = toolbarSwatchItemColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(toolbarSwatchTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    protected void setContentView()
    {
        // Inflates audio_main, the layout onCreate expects to contain the list, the stub and the
        // ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Reposts itself every 1000 ms while the service is playing and stops once it is not. A -1
     * position shows 0:00; without a seek bar only the time text updates.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // Continue to periodically update.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Timer only.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    // Continue to periodically update.
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Initialized after blinkRunnable in field order, so the timer is built with a non-null
     * runnable.
     */
    private BlinkTimer blinker = new BlinkTimer(blinkRunnable);
}
