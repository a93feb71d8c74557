/*
 * Runs a playlist screen for radio streams and audio tracks: it shows the tracks in a
 * RecyclerView, binds to AudioService to play them, and keeps the controls in step through local
 * broadcasts about state, position, now-playing text and errors. The playlist comes from one of
 * two places: it is built straight from resource arrays, or, when it is expandable, it is loaded,
 * expanded and saved by Radio261563_PlaylistManager, whose results also arrive as broadcasts. The
 * playlist and audioService fields are the shared state that the connection callback, the
 * receivers and the UI handlers all read and replace. onStart binds the service and registers
 * three receivers, and onStop unbinds and unregisters them. The track context menu adds a track
 * info dialog, cache downloads, sharing, and a ringtone flow that passes through the
 * write-settings and storage permission steps first.
 */
package com.teldalio.musicradio;

import android.Manifest;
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

import com.teldalio.musicradio.Playlist.PlaylistSource;
import com.teldalio.musicradio.Playlist.RepeatMode;
import com.teldalio.musicradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity for playing internet radio streams and audio files
 */
public class Radio261563 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //-------------------------------------------------------------------------
    // Variables
    //-------------------------------------------------------------------------
    private static boolean defaultVisible = true;
    /**
     * Station id passed to StationNames when building share text and no track text is available;
     * stays -1 until onCreate fills it with the default id.
     */
    int nowPlayingId = -1; // for sharing
    /* Audio fields */
    private Playlist playlist;
    /**
     * Service instance taken from the binder in playerConnection; null until the asynchronous bind
     * completes and cleared again in onDestroy, so playback code checks it before every use.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; when it is null, the cache actions in the context menu start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Local broadcast manager used both to register the receivers in onStart and to unregister the
     * same instances in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoLoader pendingDialog;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and track position of a ringtone request
     * that is waiting on a permission; both are -1 when nothing is pending. They carry the request
     * across the settings screen and the permission prompt and are reset on every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM; // default
    /**
     * One Toast is reused by showToast, so a quick series of mode changes replaces the shown text
     * rather than queueing several toasts.
     */
    private Toast statusToast = null;
    /* Theme colors */
    private int themeColor = -536870913;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    /* Service and menu flags */
    private boolean cacheBound;
    /**
     * Each of these flags decides whether its entry is added to the track context menu and whether
     * the matching group is acted on when selected; the ringtone entry also needs telephony.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved in the
     * instance state, and the Stopped and now-playing handlers compare it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;
    /* Track info fields */
    private View trackInfoView;
    /**
     * Content of the track info dialog, held in fields so that onSaveInstanceState can write it
     * out and onCreate can read it back after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog (3) is fetching; it is saved as a parcelable, and a
     * restored value makes onCreate treat track info as being restored.
     */
    AudioItem pendingTrack;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Saved to and restored from the instance state; hasNewHtml compares stream URIs against it.
     */
    volatile String lastBad7Html;
    /* Views and view state */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The refresh item from the options menu while refreshNeeded is set, otherwise null;
     * showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while dialog 2 is open; the OK button and cancel clear it, and onCreate uses it to load
     * the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * refreshNeeded keeps the refresh item in the menu; progressWhenReady records a spinner
     * request made before the menu existed so that onCreateOptionsMenu can show it later.
     */
    private boolean refreshNeeded;
    private boolean progressWhenReady;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays; it decides between
     * manager-driven loading and building the playlist in onCreate.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Views looked up on demand; onStop clears seekBar and trackTitleView so the next use finds
     * them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /* Playback fields */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. It is used once, by whichever of
     * the connection callback and refreshPlaylistAdapter first sees both a service and a playlist,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Toggled by the blink runnable on each tick, so it alternates the time view between visible
     * and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run there; it is
     * used to swap dialogs from task callbacks.
     */
    private final Handler uiHandler = new Handler();
    /* Retained state */
    private static ParentChecker sharedState = new ParentChecker();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    //-------------------------------------------------------------------------
    // Service connections
    //-------------------------------------------------------------------------
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The null checks on audioService below also cover serviceRef yielding nothing.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceConnected = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service is around but not playing.  Update it from our copy of the playlist
                    audioService.setPlaylist(playlist); // set the playlist to our copy
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Okay, the service knows about this playlist.  Make sure we
                    // have the right instance though
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Playback starts only when the service is stopped, or is paused on a different
                // playlist, so a paused session of this playlist is left untouched. Example:
                // autoPlayTrack 2 with the service paused on this playlist plays nothing, yet the
                // index still resets to -1 and it never fires twice.
                if (autoPlayTrack >= 0) { // an index
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack); // this implicitly binds to the service
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0); // this implicitly binds to the service
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * On connect it stores the cache service, marks it bound, and points the service at
     * audio_cache.dat before preloading this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261563_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops the pending dialog reference.
            cacheBound = false;
            pendingDialog = null;
        }
    };

    //-------------------------------------------------------------------------
    // Runnables
    //-------------------------------------------------------------------------
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reads the position from the service and writes it to the seek bar and time text, with -1
     * shown as 0:00. It reposts itself one second later only while the service is playing, so the
     * loop ends by itself once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // Without a seek bar only the text is updated, and the next tick is posted
                    // through the time view instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //-------------------------------------------------------------------------
    // Service receivers
    //-------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the playback controls from service broadcasts, but only for the playlist this
         * activity owns.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is playing some other playlist or is not
            // yet connected, so another playlist's playback never drives these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or names no PlaybackState constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time, shows the play button and ends the
                    // blink. The title is blanked unless it currently shows the no_track text,
                    // which stays visible.
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before use.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the now-playing text and pause button appear before any
                    // audio plays, and progress restarts from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updatePlaybackUi also restarts the once-a-second progress loop for the new
                    // playback.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Pausing swaps the pause button for play and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Row indicators depend on the playback state, so the list is redrawn after every
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position in the same unit as getPosition, which TimeFormatter turns into
                // text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no_track string. Otherwise, while the service is
                // Stopped and the title shows something other than no_track, the new text is
                // replaced with an empty string, so a stopped player does not keep a stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing yet
            }

            else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                // Errors reuse the title slot; a missing message leaves the title as it was.
                String message = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }

            return;
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
            }

            return;
        }
    }


    /**
     * Reacts to playlist manager results. A loaded or expanded playlist replaces the activity's
     * playlist and is handed to the service, a not-loaded result falls back to expanding from
     * resources, and an expansion error collapses the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldalio.musicradio.Radio261563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service should be given the playlist we got
                boolean updateService = false;
                // Computed before the playlist is replaced, so the check runs against the old
                // copy: true when the service has no playlist or is playing the previous copy of
                // this playlist.
                if (audioService != null) {
                    updateService = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                }
                // getPlaylistMode also runs before the swap, so the loaded playlist inherits the
                // old playlist's shuffle mode, or else the service's, or else SEQUENTIAL, while
                // repeat is always reset to off.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode defaultMode = getPlaylistMode();
                Playlist newPlaylist = Radio261563_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = defaultMode;
                    // syncServicePlaylist carries over the service's current track and state
                    // first; the loaded playlist is then saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist); // set the playlist to our copy
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }

            else if ("com.teldalio.musicradio.Radio261563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }

            else if ("com.teldalio.musicradio.Radio261563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service should be given the playlist we got
                boolean updateService = false;
                // Same check as for a loaded playlist; it must run before the playlist field is
                // replaced.
                if (audioService != null) {
                    updateService = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode defaultMode = getPlaylistMode();
                Playlist newPlaylist = Radio261563_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = defaultMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist); // set the playlist to our copy
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is collapsed whether or not a playlist arrived. No save
                // happens here, because expandPlaylist asks the manager to save after expanding.
                hideRefreshAction();
            }

            else if ("com.teldalio.musicradio.Radio261563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.teldalio.musicradio.Radio261563.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that matches no PlaylistStatus constant;
                    // only ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries for this playlist with the files
     * on disk and with what AudioService is playing. It returns a Boolean that is true when any
     * entry changed, so onPostExecute redraws the list. doInBackground reads everything through
     * the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> { // params, progress, result

        Radio261563 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // With no playlist or no cache service nothing is checked and false is returned.
            if (playlist == null || activity.audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return changed;
            }

            // Connectivity is checked once per pass and gates only the start of queued downloads.
            boolean accessNetwork = NetworkState.isConnected();

            // If the service is playing our playlist, sync our knowledge with
            // the cache service's
            AudioService service = activity.audioService;
            if (service != null) {
                // When the service is playing another playlist, AudioItem.empty() is compared in
                // place of its current item, and the playback marks below are skipped because
                // playingThis is false.
                boolean playingThis = activity.playlist.isSameAs(service.getPlaylist());
                AudioItem nowPlayingItem = playingThis ? service.getCurrentItem() : AudioItem.empty();
                int itemCount = activity.playlist.size();
                for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                    AudioItem item = playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }
                    String fromUri = item.uri;
                    boolean nowPlaying = item.isSameAs(nowPlayingItem);
                    // If we think the file is in the cache, verify it
                    if (activity.audioCacheService.isItemPresent(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                        if (cacheItem.pinned) {
                            // If it is flagged, the cache file must exist on disk
                            boolean deleteFlag = !activity.isCachedFile(cacheItem.fileName);
                            if (deleteFlag) {
                                activity.audioCacheService.setItemFlag(fromUri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // If the cache item is not flagged and we think it
                            // is downloaded, verify the (cache) file exists
                            boolean exists = activity.isCachedFile(cacheItem.fileName);
                            if (exists) {
                                activity.audioCacheService.setItemFlag(fromUri, true);
                            }
                            else {
                                activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // A queued item starts downloading only while a network is available and
                        // the item is downloadable and not a live stream.
                        if (accessNetwork && state == CacheItem.CacheState.QUEUED) {
                            // Start downloading a queued item if it can be downloaded
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        }
                        else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                            // An entry still marked PLAYING or STREAMING that is not the service's
                            // current item of this playlist is reset to STOPPED.
                            if (!playingThis || !nowPlaying) {
                                activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current item's entry mirrors the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused; other service states leave the entry alone.
                    if (playingThis && nowPlaying) {
                        // Update the indicator for what's being played
                        if (service.isPlaying()) {
                            CacheItem.CacheState newState = service.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            activity.audioCacheService.setItemState(fromUri, newState);
                            changed = true;
                        }
                        else if (service.isPaused()) {
                            activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else { // service == null
                // Without the audio service, only verify the cache state
                int itemCount = activity.playlist.size();
                // Without the audio service only pins and downloaded files are verified; no
                // playback marks change and no downloads start.
                for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                    AudioItem item = playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }
                    String fromUri = item.uri;

                    // Verify the state in the cache service
                    if (activity.audioCacheService.isItemPresent(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                        if (cacheItem.pinned) {
                            boolean deleteFlag = !activity.isCachedFile(cacheItem.fileName);
                            if (deleteFlag) {
                                activity.audioCacheService.setItemFlag(fromUri, false);
                                changed = true;
                            }
                            // Pinned entries skip the downloaded-file check, matching the else-if
                            // order in the branch above.
                            continue;
                        }
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                            continue;
                        }
                        boolean isCached = activity.isCachedFile(cacheItem.fileName);
                        if (isCached) {
                            activity.audioCacheService.setItemFlag(fromUri, true);
                        }
                        else {
                            activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean; a cancelled task never redraws the list.
            boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    //-------------------------------------------------------------------------
    // Event overrides
    //-------------------------------------------------------------------------
    /** Sets the UI for the activity */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the controls and the list, restores dialog and title state, then obtains the
     * playlist. If the manager is already busy, it waits for its broadcast; if the playlist is
     * expandable, it starts a load; otherwise it builds the playlist from resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the title of the action bar
        setToolbarTitle(R.string.Radio261563_activity_title);
        // The stub is replaced by radio_controls; with NO_ID the inflated root keeps the id from
        // its own layout rather than taking a new one.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // onClick dispatches on the view id, so this one listener serves play, pause and stop.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Station used in the share text
        if (nowPlayingId == -1) {
            nowPlayingId = StationNames.getDefaultId(this);
        }
        // Restore instance state
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was showing or a lookup was in progress,
        // and it forces a playlist load with a zero max age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before the service reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // Get any parameters passed into the activity on start
        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A load or expansion is already running, so no new request is sent. On a fresh start the
        // expandable flag is computed here, and the spinner is requested if the manager is
        // expanding.
        if (Radio261563_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio261563_track_types, R.array.Radio261563_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio261563_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {

            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio261563_track_types, R.array.Radio261563_track_files);

            // The max age is sent to the manager as MAX_AGE_MILLISECS: 86,400,000 ms (24 × 60 × 60
            // × 1000) normally, or 0 while track info is showing or being restored.
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAgeMillis = 86400000L; // 1 day
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }
                startPlaylistLoad(maxAgeMillis);
            }

            else {
                // A playlist that is not expandable is built directly from the resource arrays,
                // and no manager is involved.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same playlist id is used in expandPlaylist. isSameAs comparisons with
                // the service depend on the two matching.
                playlistBuilder.name = "Radio261563/radio_playlist_31";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio261563_track_files,
                        R.array.Radio261563_track_titles,
                        R.array.Radio261563_track_descriptions,
                        R.array.Radio261563_track_types);
                trackBuilder.source = PlaylistSource.AUTOMATIC;
                // In a fresh onCreate, playlist and audioService are both still null, because
                // binding starts in onStart, so getPlaylistMode yields SEQUENTIAL here.
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistAdapter();
            }
        }

        int audioStream = AudioManager.STREAM_MUSIC;
        // The volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(audioStream);

        // Load ads
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Remember the display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown during the
     * lookup; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field so that onPrepareDialog can fill its sections and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog in either way clears the flag, so saved state
                                // no longer marks it as showing and a recreated activity does not
                                // treat track info as being restored.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and removes the managed dialog, so the next
                        // showDialog(3) builds a fresh one and onPrepareDialog starts a new
                        // lookup.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is shown as an action or removed according to showShareAction. The refresh
     * item is kept only while refreshNeeded is set, and a spinner request that came before the
     * menu existed is honoured now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handled items set rval to true; the rest, including the two shuffle items, which leave rval
     * false, are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rval = false;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rval = true;
                break;
            }
            case R.id.share: {
                // Share text comes from three sources in order. First is the service's now-playing
                // text plus the current item's URI when it can be shared. Otherwise the playlist's
                // current item goes through buildListeningText. If the text is still empty, the
                // listening_to string is used with the station name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackStatus = audioService.getNowPlayingText();
                    if (trackStatus != null &&
                            trackStatus.length() > 0 && !trackStatus.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackStatus);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    // The local playlist is used only when the service is missing or has no track,
                    // and -1 means no current item.
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            StationNames.getName(this, nowPlayingId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                rval = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expandPlaylist swaps the playlist, so the
                // list reopens at the same row.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                rval = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Each repeat item applies only when a playlist exists and passes no toast text.
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    rval = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    rval = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    rval = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                rval = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                rval = false;
                break;
            }
            case R.id.stop: {
                // Stopping goes through a service intent with the service's stop action rather
                // than a direct call.
                if (audioService != null) {
                    Intent toggleService = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(toggleService);
                }
                rval = true;
                break;
            }
        }
        return rval || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Storing the first visible row and the player state on every pause keeps the scroll
        // position across restarts.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the service reference dropped; unbinding itself
        // happens in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * For dialog 2 it fills each section from the track info fields. For dialog 3 it starts the
     * lookup for pendingTrack, or, when there is none, removes the dialog again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The title always shows, falling back to track_has_no_title. Each other section shows
            // its heading, divider line and text only when its value is non-empty, and is
            // otherwise hidden with GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView infoText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (infoText != null) {
                    infoText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after layout, when the
                        // description text has a height to scroll within.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem trackItem = pendingTrack;
            if (trackItem != null) {
                // For a live stream the stream status is queried when hasNewHtml accepts the URI;
                // otherwise the dialog shows at once with no status. Either route ends in
                // showTrackInfo.
                if (trackItem.type.isLiveStream()) {
                    // Source is a live stream
                    String uri = trackItem.uri;
                    if (hasNewHtml(uri)) {
                        pendingTrack = trackItem;
                        StreamInfoTask2.Listener consumer = new StreamInfoTask2.Listener() {
                            @Override
                            public void onStreamStatus(StreamStatus status) {
                                showTrackInfo(trackItem, status);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(consumer);
                        pendingTask = task;
                        task.execute(new String[]{uri});
                    }
                    else {
                        showTrackInfo(trackItem, StreamStatus.empty());
                    }
                    return;
                }
                pendingTrack = trackItem;
                // For files, tag data from the task fills the dialog fields, and the progress
                // dialog is swapped for dialog 2.
                TrackInfoTask.Listener consumer = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        pendingTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                        // Without a title tag the item's title is shown.
                        trackInfoTitle = title.length() > 0 ? title : trackItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Asset paths are prefixed with the playlist folder when it is non-empty: folder
                // "music" and uri "a.mp3" open "music/a.mp3", while a null or empty folder opens
                // "a.mp3".
                if (trackItem.isAsset()) {
                    // Source is an asset
                    AssetInfoTask task = new AssetInfoTask(consumer);
                    pendingTask = task;
                    try {
                        String uri = trackItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(trackItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Tracks that are not assets are read from their URI.
                StreamInfoTask task = new StreamInfoTask(consumer);
                pendingTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending track the progress dialog is removed in a posted runnable, after
            // showDialog has finished showing it.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are rechecked. An EXPANDED status rebuilds through
        // expandPlaylist, and a SAVED status reloads with the one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio261563_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) { // see if the playlist got expanded (ready)
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L; // 1 day
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is the one onCreate reads back; the scroll offset is taken from
        // the live view, and only while the dialog is showing.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind starts only when not connected and not already requested; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceConnected) {
            if (!bindRequested) {
                bindRequested = true;
                Intent startIntent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // them after unregistering, so start and stop stay paired.
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.teldalio.musicradio.Radio261563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.teldalio.musicradio.Radio261563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.teldalio.musicradio.Radio261563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.teldalio.musicradio.Radio261563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.teldalio.musicradio.Radio261563.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }
        // Catches up with whatever the service did while the activity was stopped, provided the
        // connection is already up.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio261563_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing trackTitleView makes the next updatePlaybackUi write the service's now-playing
        // text again, because it sets the title only when that view is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar color; the control bar is recolored only for a real color, and the
        // text color is always forwarded.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout buttonBar = (LinearLayout)findViewById(R.id.music_controls);
            if (buttonBar != null) {
                buttonBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /** Handles the track context menu selections */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean trackEvent = false;
        int selected = item.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if (selected == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // The write-settings check runs first; if that setting is missing, the request is
                // parked and resumed in onActivityResult.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, selected);
                    }
                    else {
                        requestWriteSettingsPermission(1, selected);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, selected);
                    }
                    else {
                        requestWriteSettingsPermission(2, selected);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, selected);
                    }
                    else {
                        requestWriteSettingsPermission(3, selected);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selected);
                        if (audioItem != null) {
                            // A track that yields an empty text falls back to the station name.
                            String mesg = buildListeningText(audioItem);
                            if (mesg.length() == 0) {
                                mesg = getString(R.string.listening_to,
                                        StationNames.getName(this, nowPlayingId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, mesg);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selected);
                    if (audioItem != null) {
                        // This group returns straight away, so nothing below runs; onPrepareDialog
                        // picks up pendingTrack and starts the lookup.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selected);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Download the file first, then play it from the cache
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String audioTitle = audioItem.title;

                            // Create an Intent for what we want to do after the
                            // item is downloaded, and make a PendingIntent for it
                            Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", selected);
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio261563_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty()) {
                                playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", audioTitle);
                            }
                            // The nested load intent lets the service reload this playlist from
                            // its JSON file when it acts on the play request.
                            Intent loadIntent = Radio261563_PlaylistManager.createLoadIntent(this,
                                    "Radio261563_playlist.json");
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);

                            // A bound cache service is called directly; otherwise the download
                            // starts through an intent with AUTOPLAY true and the play
                            // PendingIntent attached.
                            if (pendingIntent != null) {
                                // Use the service if we have a handle; otherwise
                                // start it through an Intent
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(
                                            audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent serviceIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                trackEvent = true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Plain play actions go through playTrack and count as a tracked event.
                playTrack(selected);
                trackEvent = true;
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the selected
                // track is its current one; other selections do nothing.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrent) {
                        if (playlist.isCurrentIndex(selected)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent toggleService = new Intent(audioService.getPauseAction(),
                                    null, this,
                                    audioService.getClass());
                            startService(toggleService);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrent) {
                        if (playlist.isCurrentIndex(selected)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent toggleService = new Intent(audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());
                            startService(toggleService);
                        }
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changedFromService = false;
                    // Example: with track 3 playing on this playlist, selecting 3 stops playback
                    // before zeroing the saved progress, while selecting 5 only zeroes track 5's
                    // progress.
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selected);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The service is stopped first so the cache entry is not in use when its
                        // progress is reset.
                        audioService.stopPlayback(); // stop before flagging
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(selected), 0);
                        }
                        changedFromService = true;
                    }
                    else {
                        // For a track that is not current, only the cached progress is reset. The
                        // list refreshes only when the cache service was reachable.
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(selected), 0);
                            changedFromService = true;
                        }
                    }
                    if (changedFromService) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // This downloads without autoplay, using a direct call when the cache service is bound
            // or a DOWNLOAD intent when it is not; live streams and items that cannot be
            // downloaded are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selected);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            Intent serviceIntent = null;
                            if (audioCacheService == null) {
                                serviceIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                            else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selected);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selected);
                    if (audioItem != null) {
                        // Deleting uses a DELETE intent when the cache service is not bound.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                        else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the context menu group, while setAsRingtoneOrSound expects type
        // codes 1, 2 and 4, so the alarm group 3 becomes type 4. The pending request is cleared
        // whatever was granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If we're waiting to go to the WRITE_SETTINGS setting and the user comes
        // back, send the pending request for file write permission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingItemId);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            // Play hands our playlist to the service and starts at the playlist's current index,
            // or at 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent toggleService = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(toggleService);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent toggleService = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(toggleService);
                }
            }
            else if (viewId == R.id.prev) { // previous button changes track immediately if already playing
                // While the service is playing this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list is redrawn, and
                // nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent toggleService = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(toggleService);
                }
                else if (this.playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) { // next button changes track immediately if already playing
                if (isPlayingThisPlaylist()) {
                    Intent toggleService = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(toggleService);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getPlaylistMode reports.
                ShuffleMode shuffleMode = getPlaylistMode();
                String message = null;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, message);
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there
                // is no playlist.
                RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
                String message = null;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    // PlaylistAdapter methods
    //-------------------------------------------------------------------------
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView reports for a row without a position,
        // are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position. Each uses the track position as its item id
        // and its action code as the group, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                final int TRACK_INFO_GROUP = 6;
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


	//-------------------------------------------------------------------------
	// Non-public methods
	//-------------------------------------------------------------------------

    /** Clears the pending request and shows the track info dialog for the item */
    private void showTrackInfo(final AudioItem item, final StreamStatus status) {
        // The pending fields are cleared at once, while the dialog swap is posted to the main
        // thread through uiHandler, whatever thread the listener is called on.
        pendingTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. When a real status is present, the title gains
     * the current song after a blank line, and the status text lists online state, current and
     * unique listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
     * cleared either way.
     */
    private void setTrackInfo(AudioItem item, StreamStatus status) {
        String shoutcastText;
        // StreamStatus.empty() is compared by reference, so only that very instance counts as
        // having no status.
        if (status != null && status != StreamStatus.empty()) {
            String lineSep = System.getProperty("line.separator");
            // Example: item title "Jazz Radio" with song "Blue" gives "Jazz Radio", two line
            // separators, then "Blue"; an empty song title leaves just "Jazz Radio".
            trackInfoTitle = status.getSongTitle().length() > 0 ?
                    (item.title + lineSep + lineSep + status.getSongTitle()) : item.title;
            shoutcastText =
                getString(status.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                lineSep +
                getString(R.string.metadata_current_listeners,
                    status.currentListeners, status.uniqueListeners) +
                lineSep +
                getString(R.string.metadata_peak_listeners, status.peakListeners) +
                lineSep +
                getString(R.string.metadata_max_listeners, status.maxListeners) +
                lineSep +
                getString(R.string.metadata_bitrate, status.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean hasNewHtml(String uri) {
        // True only for a non-null URI that differs from lastBad7Html.
        boolean rval = uri != null && !uri.equals(lastBad7Html);
        return rval;
    }

    private boolean isCachedFile(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise it
        // checks the file at the path the cache service reports.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Moves the loaded playlist to the track the service is playing, then hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service holds something other than the old playlist, the new playlist
                // is handed over only if it isSameAs the service's. Its current index is then
                // taken from the service's own index when that entry agrees with the service's
                // current item, or else found by item and then by URI.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // indexOf is tried first and indexOfUri second; -1 from both leaves
                            // the new playlist's index unchanged, because the isValidIndex check
                            // below fails.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when its playlist matched the old
                // one, where the index step is skipped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds a share sentence wrapped in the listening_to string. A non-empty title gets the
     * available artist, album and year in parentheses, followed by the URI when it can be shared;
     * an empty title is replaced by the URI alone, or by nothing. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String buildListeningText(AudioItem item) {
        String titleStr = "";
        if (item != null) {
            titleStr = item.title;
            if (titleStr != null && titleStr.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = true;
                boolean hasAlbum = true;
                boolean hasYear = true;
                if (artist == null || artist.length() == 0) {
                    hasArtist = false;
                }
                if (album == null || album.length() == 0) {
                    hasAlbum = false;
                }
                if (year == null || year.length() == 0) {
                    hasYear = false;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    String tmpStr = titleStr + " (";
                    if (hasArtist) {
                        tmpStr += artist;
                        if (hasAlbum) {
                            tmpStr += ", " + album;
                        }
                        if (hasYear) {
                            tmpStr += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        tmpStr += album;
                        if (hasYear) {
                            tmpStr += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        tmpStr += year;
                    }
                    tmpStr += ")";
                    titleStr = tmpStr;
                }
                if (item.hasShareableUri()) {
                    if (titleStr.length() > 0) {
                        titleStr += " ";
                    }
                    titleStr += item.uri;
                }
            }
            else {
                titleStr = "";
                if (item.uri != null && item.uri.length() > 0) {
                    titleStr = item.uri;
                }
            }
        }
        String plainStr = getString(R.string.listening_to, titleStr);
        return plainStr;
    }


    private void setAsRingtoneOrSound(int pendingItemId, int type) {
        // The checks run in order: external storage mounted, a playlist, a valid index, then not a
        // live stream. Each failure shows its own toast, and only a track that passes all of them
        // is sent to SetRingtoneService with its folder and type.
        boolean externalAvailable = Radio261563.isExternalStorageMounted();
        if (externalAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pendingItemId)) {
                    item = playlist.getItem(pendingItemId);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) { // not live
                        // Type 1, the phone ringtone, needs telephony; notification (2) and alarm
                        // (4) sounds are set without it.
                        if (hasTelephony() || type != 1) {
                            Intent serviceIntent =
                                    new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String ringtoneType = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneType),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringtoneType = getRingtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneType),
                    Toast.LENGTH_LONG).show();
        }
    }


    private String getRingtoneTypeName(int type) {
        int nameResId;
        // Only the type codes 1, 2 and 4 have names; any other value, 3 included, throws
        // IllegalArgumentException.
        if (type != 4) {
            switch (type) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }


    private boolean hasTelephony() {
        // Devices without a TelephonyManager count as having telephony; only PHONE_TYPE_NONE
        // returns false.
        boolean rval = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                rval = false;
            }
        }
        return rval;
    }


    private boolean canWriteSettings() {
        boolean rval = true;
        // Before Android M there is no runtime write-settings check, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rval = Settings.System.canWrite(this);
        }
        return rval;
    }


    private void checkPermissionAndSetRingtone(int requestCode, int selected) {
        // The request is parked first so that the permission callbacks can resume it. A missing
        // storage permission leads to either a rationale dialog or a direct request using the menu
        // group as the request code; a granted permission sets the sound at once and clears the
        // parked request.
        pendingRequestCode = requestCode;
        pendingItemId = selected;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] array = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Radio261563.this, array, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, dialogClickListener, cancelListener);
            }
            else {
                String[] array = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, array, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(selected, 1); break;
                case 2:
                    setAsRingtoneOrSound(selected, 2); break;
                case 3:
                    setAsRingtoneOrSound(selected, 4); break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }


    private void requestWriteSettingsPermission(int requestCode, int selected) {
        // Parks the request, then asks the user to allow writing system settings. OK opens the
        // system screen for this package with request code 50, and Cancel or dismissal drops the
        // parked request.
        pendingRequestCode = requestCode;
        pendingItemId = selected;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, dialogClickListener, cancelListener);
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261563_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        // The result is the lower-cased prefix plus "_event", that is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Registers an empty playlist carrying only the name and modes as the manager's current
     * playlist, then asks the manager to fill it from the resource arrays and save it to the JSON
     * file. The refresh spinner is shown until the expanded or error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.teldalio.musicradio.Radio261563.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio261563_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio261563/radio_playlist_31";
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();

        Radio261563_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261563_track_files);
        serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261563_track_titles);
        serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261563_track_descriptions);
        serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261563_track_types);
        serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261563_playlist.json");
        serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }


    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the JSON playlist file; the reply comes back as a loaded or
        // not-loaded broadcast.
        Intent serviceIntent = new Intent("com.teldalio.musicradio.Radio261563.PlaylistManager.action.LOAD", null,
                this, Radio261563_PlaylistManager.class);
        serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261563_playlist.json");
        serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }


    private void savePlaylist() {
        // Have the playlist manager save the playlist.
        Intent serviceIntent = new Intent("com.teldalio.musicradio.Radio261563.PlaylistManager.action.SAVE", null,
                this, Radio261563_PlaylistManager.class);
        serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261563_playlist.json");
        // The playlist is set as the manager's current one before the save request is sent, so the
        // manager writes this instance.
        Radio261563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }


    private void showRefreshAction() {
        // If the menu has not been created yet, the request is remembered in progressWhenReady and
        // replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }


    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }


    // Only recreate adapter dataset, don't replace the view if it already exists
    private void refreshPlaylistAdapter() {
        // Creates the adapter the first time and afterwards only swaps its playlist, then restores
        // the saved scroll row and runs any pending autoplay under the same rule as the connection
        // callback.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261563));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) { // an index
                final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // The flag holds whether to start playback: the service is stopped, or is paused
                // on another playlist.
                final boolean isPlaying = (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame));
                if (isPlaying) {
                    playTrack(autoPlayTrack); // this implicitly binds to the service
                }
                autoPlayTrack = -1;
            }
            else {
                // Without an index and without a pending autoplay there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }
                final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                final boolean isPlaying = (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame));
                if (isPlaying) {
                    playTrack(0); // this implicitly binds to the service
                }
            }
            autoPlayPending = false;
        }
    }


    private void restoreListScrollPosition() {
        // Reads listIndex from this activity's private preferences, defaulting to the first row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, meaning no such row, becomes 0. The
            // player state and current track are stored alongside it when a playlist exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    private SharedPreferences getPrefs() {
        // A preferences file separate from getPreferences, holding the shuffle and repeat modes
        // under PLAYLIST_MODE and REPEAT_MODE.
        final String APP_TAG = "com.teldalio.musicradio.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(APP_TAG, MODE_PRIVATE);
        return prefs;
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String statusText) {
        // The mode is written to the local playlist, to the service's playlist when one exists,
        // and to preferences; a non-empty message is then shown as a toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }


    private void setRepeatMode(RepeatMode repeatMode, String statusText) {
        // Repeat goes through the service's setter, then onto the local playlist and into
        // preferences.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }


    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused with new text on each
            // call.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }


    private void playTrack(int trackIndex) {
        // The current index is set even when nothing plays. Playback then needs both an adapter
        // item at that index and a connected service; without a service, only the index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist); // set the playlist to our copy
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Clearing the cached title view makes updatePlaybackUi write the service's
                // now-playing text.
                trackTitleView = null;
                if (!serviceConnected) {
                    bindRequested = true;
                    // If not yet connected, it binds with the same intent, and the connection
                    // callback refreshes the controls once the bind completes.
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }


    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing on this playlist; in every other case the play
        // button shows.
        boolean playingHere = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingHere) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingHere) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void setCurrentTimeText(String text) {
        // The view is looked up lazily because onStop and the stub inflation can leave the field
        // unset.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }


    private void updatePlaybackUi() {
        // Runs only when the service holds this playlist. The title is written only when the
        // cached view is null, the time comes from the current position, and the progress loop
        // starts while the service is playing.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
                else {
                    setCurrentTimeText("0:00");
                }
                boolean ePlaying = audioService.isPlaying();
                updatePlayPauseButtons(ePlaying);
            }
        }
    }


    private void setTrackTitle(String text) {
        // The text is recorded in statusText even when the view cannot be found, so it is still
        // saved with the instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    private ShuffleMode getPlaylistMode() {
        // Priority is the local playlist's mode, then the service's mode, then SEQUENTIAL.
        ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }


    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing; otherwise it compares playlists
        // with isSameAs.
        boolean rval = (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
        return rval;
    }


    static private boolean isExternalStorageMounted() {
        // Ringtone files go to external storage, so it must be mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    private void applyToolbarColors(int textColor) {
        // -1 takes the text color from the toolbar theme, keeping the old value when the attribute
        // does not resolve; any other value is used directly. The accent color is then derived
        // from that color.
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttr(
                    this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            themeColor = textColor;
        }
        toolbarTextColor = themeColor;

        int themeId = ThemeUtils.resolveAttr(
                this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        // The play, pause and stop icons and the title and time text are all tinted with
        // themeColor.
        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusView = (TextView)findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(themeColor);
        }
        statusView = (TextView)findViewById(R.id.time_current);
        if (statusView != null) {
            statusView.setTextColor(themeColor);
        }
        iconView = (ImageView)findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }


}
