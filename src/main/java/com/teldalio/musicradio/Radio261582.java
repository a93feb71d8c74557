/*
 * Shows a radio playlist in a list and controls playback through a bound AudioService: it starts
 * the service with play, pause, stop, previous and next intents and redraws its controls from the
 * service's local broadcasts. The playlist is either built at once from resource arrays or loaded
 * and expanded by Radio261582_PlaylistManager, whose broadcasts replace the playlist field and
 * pass it on to the service. The receivers, click handlers and lifecycle methods all share the
 * playlist, audioService and binding flags. onCreate prepares the list and playlist, onStart binds
 * and registers the receivers, and onStop saves, unbinds and unregisters.
 */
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Acts as its own click, row-click and context-menu listener, so the PlaylistAdapter built in
 * refreshPlaylistView receives this activity three times and calls back into onItemClick and
 * onCreateContextMenu.
 */
public class Radio261582 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Index used to look up the station name for share text; -1 means unset, and onCreate replaces
     * it with StationNames.getDefaultId.
     */
    int themeIndex = -1;
    /**
     * Background colour from the toolbar swatch, painted onto the controls bar in
     * onToolbarSwatchReady.
     */
    private int themeColor;
    /**
     * Kind of ringtone request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1
     * for none. It survives the permission dialog and the Settings round trip, and both result
     * handlers clear it to -1 when they finish.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position that the pending ringtone request applies to; -1 when no request is
     * pending. It is set and cleared together with pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state, and the receivers compare
     * it with the no_track string to decide whether a stopped track's title should be blanked.
     */
    private String statusText;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused, so a new message replaces the text of the visible toast
     * instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Colour for control icons and labels; applyColorTheme overwrites this translucent white
     * default.
     */
    private int textColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and onStop or disconnection; most service calls are
     * guarded by the audioService null checks instead.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested but not yet answered, so that onStart does not issue a
     * second bindService while one is pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * These three flags gate both the context-menu entries for ringtone, notification and alarm
     * sounds and their handlers; with false neither the entry nor the action is available.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the per-track share entry and its handler in the same way.
     */
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the toolbar share item or removes it.
     */
    private boolean shareVisible = true;
    /**
     * Visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts onto the main thread; dialog changes
     * requested from the info-task callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track position from the launch intent extra "AutoPlayTrack", or -1. It is consumed once, by
     * whichever of onServiceConnected and refreshPlaylistView first has both a playlist and a
     * service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The activity's list of tracks. When the service already holds a playlist that isSameAs this
     * one, the field is switched to the service's instance so the current index and state shown
     * match playback.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Track-info values are kept in fields rather than in the dialog, so onPrepareDialog can
     * refill the dialog after recreation and onSaveInstanceState can store them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as "GettingTrackInfo",
     * so after recreation onCreate treats the fetch as still in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    private TrackInfoLoader infoCallback;
    /**
     * A stream URI compared by isNewBadHtml: a live stream gets a metadata fetch only when its URI
     * differs from this value. It is restored from and saved to instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them. It decides between
     * loading and building in onCreate, saving in onStop and re-expanding or reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Receives the AudioService binding and reconciles the activity's playlist with the one the
     * service holds, then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes back through a ServiceBinder reference; the steps below check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Receivers only report later changes, so the controls are first brought into line
            // with the service's current state.
            updatePlaybackUi();
            // Connecting to a service that is paused on this playlist resumes the blinking time
            // label that a paused state shows.
            if ((audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null && audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks simply adopts this playlist, with autoplay switched
                // off; 3 is the player type this activity gives the service throughout.
                if ((servicePlaylist == null || servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // With the same playlist already in the service, the activity adopts the
                    // service's instance and repoints the adapter, so the highlighted row follows
                    // the service's current index. A different playlist in the service is left
                    // untouched here.
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Autoplay starts only when the service is stopped, or paused on another playlist;
                // a service already playing or paused on this playlist is not interrupted. Either
                // way the request is cleared so it runs once.
                if ((autoPlayTrack >= 0)) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * On connecting, the cache service is switched to one cache file and asked to preload this
     * screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261582_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the info callback on disconnect prevents a later cache result from reaching
            // this activity.
            infoCallback = null;
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Toggles the elapsed time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the time label and flips blinkVisible, so starting from false
        // the first tick hides it and the second shows it again.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It reposts itself only while the service is
     * playing, so the updates end on their own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from the service means no position is known, so the label falls back to
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Mirrors service broadcasts in the controls, but only while the service is playing this
     * activity's playlist; broadcasts about any other playlist are ignored by the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            // The state extra holds an AudioService.PlaybackState name; valueOf throws for a
            // missing or unknown name.
            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.teldalio.musicradio.extra.STATE"));
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // The blinker may have left the time label hidden mid-blink, so stopping it is
                    // followed by forcing the label visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null && timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                            break;
                        }
                        break;
                    // The seek bar is looked up lazily because onStop drops the reference. A
                    // stopped track clears the title unless the title already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null && timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                            break;
                        }
                        break;
                    // Preparing already shows the pause button so the user can stop a buffering
                    // stream, and the position starts over at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null && timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                String title = "";
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    title = nowPlaying;
                    if ((audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false)) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if (!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the field and
     * is pushed to the service, a missing saved playlist triggers expansion, and expansion errors
     * hide the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldalio.musicradio.Radio261582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service with the old
                // playlist: the service is updated only when it has no playlist or holds the one
                // this screen showed.
                boolean updateService = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Repeat is forced to OFF on every load, while getPlaylistMode reads the old
                // playlist's shuffle mode so it carries over to the new one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio261582_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    // A load is written back through the manager, which saves the freshly adopted
                    // playlist.
                    savePlaylistState();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service is paused on the new playlist, the time label starts blinking
                    // again.
                    if ((audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved or fresh enough, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that the manager already saves after expanding,
                // so no save is started here.
                boolean updateService = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio261582_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager has no current playlist.
                hideRefreshAction();
            } else if (!"com.teldalio.musicradio.Radio261582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.teldalio.musicradio.Radio261582.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED falls through to nothing. The status extra holds a PlaylistStatus
                // name; valueOf throws for an unknown one, and only ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (status != null) {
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

        // Hands the new playlist to the service, keeping the current track selected when possible.
        private void applyPlaylistToService(Playlist newPlaylist) {
            if ((audioService != null &&
                    newPlaylist != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    // The playlist class is initialised before matches is used.
                    Playlist.ensureInitialized();
                    // When the service already holds the activity's current playlist, no index
                    // needs recovering and only the state is copied. Otherwise the new playlist is
                    // handed over only if the service's playlist is the same one; a different
                    // playlist playing in the service makes the method return without touching it.
                    if ((servicePlaylist.matches((Object) playlist) == false)) {
                        boolean samePlaylist = servicePlaylist.isSameAs(newPlaylist);
                        if (samePlaylist) {
                            int index = servicePlaylist.getCurrentIndex();
                            // The stored index is trusted only if it points at the item the
                            // service is actually playing. Otherwise the item is looked up in the
                            // new playlist first by item and then by URI, so a track whose list
                            // position moved after expansion keeps its selection; with nothing
                            // playing the index becomes -1.
                            if ((index == -1 ||
                                    !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                                AudioItem currentItem = audioService.getCurrentItem();
                                if (currentItem != null) {
                                    index = newPlaylist.indexOf(currentItem);
                                    if (index == -1) {
                                        index = newPlaylist.indexOfUri(currentItem.uri);
                                    }
                                } else {
                                    index = -1;
                                }
                            }
                            // An index that is -1 or out of range leaves the new playlist's own
                            // current index unchanged.
                            if (newPlaylist.isValidIndex(index)) {
                                newPlaylist.setCurrentIndex(index);
                            }
                        } else {
                            return;
                        }
                    }
                    // The new playlist takes over the service's playback state so rows draw the
                    // right state.
                    newPlaylist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 3;
            }
        }
    }

    // Reconciles the cache entries of the playlist with the files on disk and the playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads it without a null check.
         */
        Radio261582 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                // Downloads of queued items start only on Wi-Fi.
                boolean downloadAllowed = NetworkState.isWifi();
                if (owner.audioService != null) {
                    // When this playlist is not the service's, an empty item is compared instead,
                    // and the later checks also require isCurrentPlaylist, so no row is treated as
                    // playing.
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylist ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each item, so onStop's cancel ends
                    // the pass between items.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (owner.audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // An entry marked as downloaded loses its flag once
                                    // the file has vanished. The state DOWNLOADED
                                    // without the flag is the reverse case: the flag is restored
                                    // if the file is present, otherwise the entry falls back to
                                    // NONE.
                                    if (!owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only for downloadable items that
                                // are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isPlayingItem)) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the entry is
                            // left as it is.
                            if (isCurrentPlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // Reports whether any entry changed, so onPostExecute can skip an unneeded redraw.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only for a completed pass that changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ((isCancelled() == false && changed &&
                    owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses with commas, then
     * the URI if it is shareable. For title "Song", artist "A", no album and year "1999" the inner
     * text is "Song (A, 1999)". With no title, the URI alone is used. The result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        StringBuilder builder = new StringBuilder();
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title == null ||
                    title.length() <= 0)) {
                String uri = audioItem.uri;
                if ((uri != null &&
                        uri.length() > 0)) {
                    builder.append(audioItem.uri);
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = true;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if ((artist == null ||
                        artist.length() <= 0)) {
                    hasArtist = false;
                }
                if ((album == null ||
                        album.length() <= 0)) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if ((year == null ||
                        year.length() <= 0)) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                builder.append(title);
                if ((hasArtist ||
                        hasAlbum ||
                        hasYear)) {
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                }
                if ((audioItem.hasShareableUri())) {
                    if ((builder.length() > 0)) {
                        builder.append(" ");
                    }
                    builder.append(audioItem.uri);
                }
            }
        }
        return getString(R.string.listening_to, builder.toString());
    }

    /**
     * Needs the storage permission before asking SetRingtoneService to write the sound. The
     * request type doubles as the permission request code, so onRequestPermissionsResult can tell
     * the three kinds apart; when the permission is already granted the type maps at once to
     * ringtone type 1, 2 or 4.
     */
    private void requestRingtoneAction(int requestType, int trackIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is
        // missing.
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            // When the platform says an explanation is due, the request is made only after the
            // user accepts the dialog; declining or cancelling clears the pending request.
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio261582.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // The request completed on the spot, so nothing stays pending.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file if it is not older than
     * maxAgeMillis; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261582.PlaylistManager.action.LOAD", null, this, Radio261582_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261582_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the fetch state first, so a later save does not bring the progress dialog back, then
     * fills the track-info fields on the main thread and swaps the progress dialog for the info
     * dialog.
     */
    private void showTrackInfo(AudioItem audioItem, StreamStatus result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastInfo = "";
                    removeDialog(3);
                    // A null status, as passed for file tags, or the empty status leaves the
                    // stream section blank, so onPrepareDialog hides it.
                    if (result == null ||
                            result == StreamStatus.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        // A stream song title is put below the item title after a blank line, for
                        // example "Station", empty line, "Artist - Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        int statusRes = R.string.metadata_status_offline;
                        // Any nonzero online value counts as online.
                        if ((result.online != 0)) {
                            statusRes = R.string.metadata_status_online;
                        }
                        shoutcastInfo += getString(statusRes);
                        shoutcastInfo += separator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
                        shoutcastInfo += separator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
                        shoutcastInfo += separator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
                        shoutcastInfo += separator;
                        shoutcastInfo += getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = audioItem.artist;
                    trackInfoAlbum = audioItem.album;
                    trackInfoYear = audioItem.year;
                    trackInfoDescription = audioItem.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, which may be the same object,
     * and persists it under PLAYLIST_MODE with a synchronous commit. Menu callers pass null to
     * change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null &&
                message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's setRepeatMode rather than setting its playlist field, and stores
     * the mode under REPEAT_MODE; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null &&
                message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the button id it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing this activity's playlist; in every other case the
     * play button shows. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if ((playing == false ||
                isPlayingPlaylist() == false)) {
            showPause = false;
        } else {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The cache service turns the stored file name into a full path; a missing service or an empty
     * name counts as absent.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return ((uri != null) && uri.equals(lastBadHtml) == false);
    }

    /**
     * From API 23 writing system sounds needs the write-settings grant, which is given in the
     * system Settings screen. The screen is opened with request code 50, and onActivityResult
     * resumes the pending request from there.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Duration 0 is Toast.LENGTH_SHORT; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null &&
                message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no colour was supplied, so the text colour comes from the toolbar theme if one is
     * set. The toolbar colour then takes the theme's accent, falling back to the text colour.
     * SRC_IN tints the icons while keeping their shapes.
     */
    private void applyColorTheme(int color) {
        if (color != -1) {
            textColor = color;
        } else {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        toolbarColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
     * telephony for type 1 ringtones. The first failure shows a long toast (duration 1); only when
     * all pass is SetRingtoneService started with the item, its folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted() == false) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, 1).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            } else if (audioItem.type.isLiveStream()) {
                String typeName = getRingtoneTypeName(ringtoneType);
                String message = getString(R.string.unable_to_set_live_stream, typeName);
                Toast.makeText(this, message, 1).show();
            } else if ((hasTelephony() == false && ringtoneType == 1)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * The label is looked up lazily because onStop may drop view references.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the track as current, hands the whole playlist to the service and starts it with the
     * track index. Clearing trackTitleView makes the next updatePlaybackUi set the title from the
     * service; if not bound yet, the play intent is also used to bind (flag 1 is BIND_AUTO_CREATE)
     * and the connection callback refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The item is taken from the adapter; with no adapter or no item nothing is sent to
            // the service.
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if ((audioItem != null &&
                audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if ((serviceBound == false)) {
                serviceBinding = true;
                bindService(intent, playerConnection, 1);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText before showing it, so it is saved even when the view is not
     * found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes = 0;
        switch (ringtoneType) {
            case 1:
                nameRes = R.string.ringtone;
                break;
            case 2:
                nameRes = R.string.notification_sound;
                break;
            case 4:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameRes);
    }

    private static String buildEventName() {
        String activityType = "Radio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Sets the manager's current playlist to a new, empty playlist carrying the name, source,
     * current shuffle mode, repeat OFF and owner class. The manager fills it from the four
     * resource arrays and saves it afterwards, and the refresh spinner runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261582.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio261582_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Radio261582/radio_playlist_55";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio261582_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261582_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261582_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261582_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261582_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261582_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then restores the
     * saved scroll position. With a service connected, any pending autoplay runs here, for
     * whichever of this and onServiceConnected gets there first.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio261582));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null &&
                audioService != null)) {
            if ((autoPlayTrack >= 0)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped OR (paused AND on another playlist): for example a service
                // paused on this same playlist does not restart.
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                samePlaylist == false) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if ((autoPlayPending == false)) {
                return;
            } else {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                samePlaylist == false) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stored under a name shared with other audio screens, so shuffle and repeat settings are
     * shared with them.
     */
    private SharedPreferences getSettingsPrefs() {
        return this.getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
    }

    /**
     * Shuffle mode comes from the activity's playlist, then from the service, and defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (nothing fully visible) stored as 0, plus the
     * playlist's state and current track, in this activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSameAs the activity's.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Before API 23 no runtime grant is needed, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if ((Build.VERSION.SDK_INT >= 23)) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return (telephonyManager == null || telephonyManager.getPhoneType() != 0);
    }

    private static boolean isStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * The menu item may not exist yet; then the flag is kept so onCreateOptionsMenu starts the
     * spinner once the menu is built.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the deferred start, so a menu built later does not show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is taken from the
     * service only when the title view reference was dropped, and the once-a-second updater is
     * started only while playing.
     */
    private void updatePlaybackUi() {
        if ((audioService != null && isPlayingPlaylist())) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if ((audioService.isPlaying() && timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager saves its current playlist, so the activity's playlist is set there before the
     * save is requested.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261582.PlaylistManager.action.SAVE", null, this, Radio261582_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261582_playlist.json");
        Radio261582_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio261582.buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action and the item id encodes the row position;
     * onContextItemSelected reads both back. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((this.playlist == null ||
                this.playlist.isValidIndex(position) == false)) {
        } else {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if ((this.ringtoneAllowed &&
                    hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio261582_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio261582.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen; if writing is now allowed, the pending
     * request continues through requestRingtoneAction, which next checks the storage permission.
     * Otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 &&
                        this.pendingTrackIndex != -1) {
                    this.requestRingtoneAction(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index, or 0 with no playlist. Previous and next go through
     * the service while it plays this playlist; otherwise they only move the selection in the
     * local playlist and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if ((this.playlist != null)) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio261582.buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; any mode other
                // than SEQUENTIAL switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a
                // missing playlist or mode counts as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ?
                        this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        String message = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        String message = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        String message = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the row position; handled groups return
     * true and unknown groups go to the superclass. Every group that needs the playlist checks it,
     * and items are re-fetched by position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean progressReset = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                case 1:
                    // Writing system settings is checked first; if missing, the Settings screen is
                    // visited before the storage permission is asked.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtoneAction(1, itemId);
                        } else {
                            this.requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtoneAction(2, itemId);
                        } else {
                            this.requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtoneAction(3, itemId);
                        } else {
                            this.requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = this.buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    String stationName = StationNames.getName(this, this.themeIndex);
                                    shareText = this.getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the
                // info fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download then play: the cache service gets a play PendingIntent to fire once the
                // file is ready, carrying the track, playlist id and a load intent so the service
                // can reload this playlist. Each PendingIntent gets its own request code from
                // RequestCodes.next(), so they are not merged with one another.
                case 11:
                    if ((this.playlist != null)) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if ((audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream())) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                            if ((currentPlaylist != null)) {
                                playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261582_PlaylistManager.getActionPrefix());
                            if ((title != null &&
                                    title.isEmpty() == false)) {
                                playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio261582_PlaylistManager.createLoadIntent(this, "Radio261582_playlist.json");
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    // Without a bound cache service the same request is sent as a
                                    // DOWNLOAD intent with autoplay on.
                                    Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }
                                Radio261582.buildEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            }
                        }
                    }
                    break;
                // Download only; live streams and non-downloadable items are skipped.
                case 12:
                    if ((this.playlist != null)) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if ((audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream())) {
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null &&
                            this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(itemId);
                    Radio261582.buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is using.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // Resets the stored progress of the row to 0. If the row is the track being played
                // it is stopped first; without a cache service only that stop happens, and the
                // list is redrawn only when progress was reset.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if ((this.audioCacheService != null)) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }
                            progressReset = true;
                        } else if ((this.audioCacheService != null)) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, through the bound service or by an intent when unbound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the list is
     * set up before any playlist is shown, and saved state is restored before the playlist
     * decision reads showingTrackInfo. Volume keys are tied to stream 3 (STREAM_MUSIC), then ads,
     * rotation and colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio261582_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            // If inflation yields no view, the stub is set to 8 (GONE).
            if (controls == null) {
                controlsStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = StationNames.getDefaultId(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch in progress counts as restoring track info even if the info dialog was
            // not yet showing.
            if ((this.pendingItem != null)) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = this.getIntent();
        if (launchIntent != null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Unless the manager is already loading or expanding, an expandable playlist is loaded
        // asynchronously by it. A fixed one is built here from the resource arrays and shown at once.
        if (Radio261582_PlaylistManager.isLoadingOrExpanding(this) == false) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261582_track_types, R.array.Radio261582_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // While track info is showing or being restored the saved playlist is accepted
                // only at age 0, otherwise if written within 86400000 ms, that is 24 hours.
                if ((this.showingTrackInfo != false || restoringTrackInfo != false)) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Radio261582/radio_playlist_55";
                Playlist.PlaylistBuilder tracksExpander = expander.addTracks(this, R.array.Radio261582_track_files, R.array.Radio261582_track_titles,
                        R.array.Radio261582_track_descriptions, R.array.Radio261582_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = this.getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = this.getClass().getName();
                this.playlist = tracksExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start;
            // after recreation the saved value stands. A running expansion restarts the spinner.
            if ((savedInstanceState == null)) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261582_track_types, R.array.Radio261582_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio261582_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        this.setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        this.applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows track info and resets showingTrackInfo when dismissed with OK or cancelled.
     * Dialog 3 is the indeterminate progress shown while info loads; cancelling it cancels the
     * fetch task and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if ((infoTask != null)) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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
     * showAsAction 2 is SHOW_AS_ACTION_ALWAYS. The refresh item is kept only for expandable
     * playlists, and a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels a running info fetch so its callback does not show dialogs for a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if ((this.infoTask != null)) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle entries leave handled false, so the superclass also sees them; the repeat entries
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            // The list position is saved before the rebuild, so refreshPlaylistView can restore it
            // afterwards.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                Radio261582.buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text comes from the service's now-playing text, unless it reads no_track, plus
            // a shareable URI; without a service track it comes from the playlist's current item;
            // and as a last resort from the station name.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null &&
                        this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if ((nowPlaying != null &&
                            nowPlaying.length() > 0)) {
                        String noTrack = this.getString(R.string.no_track);
                        if (nowPlaying.equals(noTrack) == false) {
                            shareText = this.getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null &&
                            currentItem.hasShareableUri())) {
                        if ((shareText.length() > 0)) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((this.playlist != null &&
                        this.playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareText = this.buildNowPlayingText(currentItem);
                }
                if (shareText.length() == 0) {
                    String stationName = StationNames.getName(this, this.themeIndex);
                    shareText = this.getString(R.string.listening_to, stationName);
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here lets restoreListPosition return to the same row after the playlist is replaced.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For dialog 2 it fills each section and hides the heading, line and
     * text of any empty one. For dialog 3 it starts the info fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if ((this.showingTrackInfo == false ||
                        this.trackInfoView == null)) {
                    return;
                }
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null &&
                            this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        // An empty title shows the track_has_no_title string rather than a blank
                        // line.
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null &&
                        this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null &&
                        this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null &&
                        this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null &&
                        this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null &&
                        this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, after the dialog has laid
                        // out its text.
                        ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                break;
            case 3: {
                final AudioItem requestedItem = this.pendingItem;
                // With nothing to fetch, removal of the progress dialog is posted so it happens
                // after preparation returns.
                if ((requestedItem == null)) {
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio261582.this.removeDialog(3);
                            }
                        });
                    }
                } else if (requestedItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(requestedItem.uri)) {
                        this.pendingItem = requestedItem;
                        StreamInfoTask2.Listener metadataCallback = new StreamInfoTask2.Listener() {
                            @Override
                            public final void onStreamStatus(StreamStatus result) {
                                Radio261582.this.showTrackInfo(requestedItem, result);
                            }
                        };
                        StreamInfoTask2 metadataTask = new StreamInfoTask2(metadataCallback);
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{requestedItem.uri});
                    } else {
                        this.showTrackInfo(requestedItem, StreamStatus.empty());
                    }
                } else {
                    this.pendingItem = requestedItem;
                    TrackInfoTask.Listener infoCallbackListener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(String title, String album, String artist, String year) {
                            // A copy carries the tags, so the playlist item keeps its own title.
                            AudioItem tags = new AudioItem();
                            tags.title = title != null && title.length() > 0 ? title : requestedItem.title;
                            tags.album = album;
                            tags.artist = artist;
                            tags.year = year;
                            tags.description = requestedItem.description;
                            Radio261582.this.showTrackInfo(tags, null);
                        }
                    };
                    // Asset tracks are read through a file descriptor from the app's assets; other
                    // tracks fetch their tags from the URI.
                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallbackListener);
                        this.infoTask = assetTask;
                        try {
                            String path = requestedItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are relative to the playlist's audio folder when one is
                            // set, so "a.mp3" in folder "x" opens "x/a.mp3".
                            if (folder != null &&
                                    "".equals(folder) == false) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor descriptor = this.getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio261582.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask remoteTask = new StreamInfoTask(infoCallbackListener);
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[]{requestedItem.uri});
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the request types from requestRingtoneAction, mapped to ringtone types
     * 1, 2 and 4. A grant result of 0 is PERMISSION_GRANTED, and an empty result array, as after
     * an interrupted request, sets nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0 &&
                        grantResults[0] == 0)) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0 &&
                        grantResults[0] == 0)) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0 &&
                        grantResults[0] == 0)) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist the manager's last status decides: EXPANDED re-expands and SAVED
     * reloads with a 24-hour age limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio261582_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live info dialog so recreation reopens it at the same
     * place; the remaining fields are saved as they stand.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo &&
                this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds with a START intent for player type 3 unless bound or binding, and registers each
     * receiver only if it is not already registered. The UI is then refreshed from whatever
     * service reference is still held.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((this.serviceBound == false &&
                this.serviceBinding == false)) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261582.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * pass, unbinds and unregisters. Dropping cached views makes the next UI refresh look them up
     * and set the title from the service again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Unless the manager is already saving or expanding, the playlist is written out before the
        // activity stops, so a later start can load it instead of expanding again.
        if ((this.playlistExpandable &&
                Radio261582_PlaylistManager.isSavingOrExpanding(this) == false)) {
            this.savePlaylistState();
        }
        if ((this.cacheSyncTask != null)) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if ((this.serviceBound != false)) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls bar's colour unchanged; the foreground goes to
     * applyColorTheme, where -1 means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.themeColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.themeColor);
            }
        }
        this.applyColorTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
