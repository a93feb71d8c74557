/*
 * Runs a radio station screen that lists the station's tracks in a RecyclerView, drives playback
 * through a bound AudioService, and mirrors the service's state in a small control bar. User
 * actions are turned into service intents. The service and the playlist manager report back
 * through local broadcasts, and the receivers registered in onStart turn those into title, time,
 * button and list updates. The playlist is either built directly from resource arrays or loaded
 * and expanded by Radio261588_PlaylistManager, whose static current playlist is the hand-off point
 * in both directions. Binding and receiver registration happen in onStart and are undone in
 * onStop. Context menu entries lead to track info dialogs filled by background tasks, cache
 * downloads, sharing and a two-step permission flow for setting a track as a system sound.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the play, pause and stop buttons, and its own
 * row-click and context-menu listener for the PlaylistAdapter it creates in refreshPlaylistList.
 */
public class Radio261588 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The GET dialog is an
     * indeterminate spinner shown while info is fetched, and it is removed and replaced by the
     * TRACK_INFO dialog once the values are ready.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * These values double as permission request codes and as the pendingRequestCode that picks the
     * sound type. They equal context menu groups 1 to 3, but that is only a coincidence of values
     * because each menu case passes its constant explicitly.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Activity result code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Time text shown whenever no position is known, after a stop, or while a track is preparing.
     */
    private static final String TRACK_DURATION_BLANK = "0:00";
    /**
     * Delay in milliseconds between progress ticks, so the time text and seek bar refresh once a
     * second while playing.
     */
    private static final long UPDATE_DELAY = 1000L;

    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable
     * asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultId, and the share fallback
     * passes it to StationNames.getName to build the station name text.
     */
    int accentColor = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated once per creation of the track info dialog. onPrepareDialog fills its fields and
     * onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoView;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The trackInfo fields hold what the info dialog shows. They are written by the fetch
     * callbacks or showTrackInfoDialog, saved in onSaveInstanceState, and restored in onCreate so
     * the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the info values are ready until the dialog's OK button or cancel clears
     * it. While true, onPrepareDialog fills the view and onSaveInstanceState records the scroll
     * offset.
     */
    boolean showingTrackInfo;

    private SeekBar seekBar;
    private Playlist playlist;
    /**
     * A sound-setting request parked across permission prompts: the REQUEST_ constant and the
     * track index. -1 in either means nothing is pending. Every path that finishes or abandons a
     * request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed in onStart from PodcastPreferences; STREAM is the value until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace the visible text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * ARGB defaults with alpha 0xDF, which is 223 of 255, about 87% opaque white, used until
     * applyToolbarColor resolves a theme colour.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarTintColor = 0xDFFFFFFF;
    private int toolbarSwatchColor;
    private boolean cacheBound;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set as soon as
     * bindService is called, so onStart does not issue a second bind while the first is still
     * pending. Both are cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu. onCreateContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinking time text. Each blinker tick applies the current value and then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Last stream address recorded as lacking status info. isUnseenHtml compares against it. It is
     * kept across recreation under "LastBad7Html", and volatile makes a write from any thread
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * looper; the track info callbacks use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * True when the track list comes from the playlist manager rather than straight from
     * resources. It gates the refresh menu item, onRestart reloading and onStop saving.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
     * consumes it and starts the animation then.
     */
    private boolean startProgressWhenReady;
    /**
     * Request to start track 0 once both the list and the service are available. onCreate clears
     * it, and either autoplay path consumes it.
     */
    private boolean playFirstOnLoad;
    private boolean retainingConfig;

    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo", so after recreation
     * onCreate treats the fetch as unfinished, and the managed GET dialog, when re-shown, starts a
     * new fetch for it in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. Cancelled when the spinner is cancelled or the activity is
     * destroyed, and nulled when a result or an error arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private TrackInfoLoader cacheSession;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotationValue = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none. It is consumed
     * by whichever of onServiceConnected or refreshPlaylistList first has both the list and the
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Receivers are created and registered in onStart only when null, and unregistered and nulled
     * in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Last text written to the title view, kept so it can be saved and restored and so handlers
     * can tell whether the no_track text is showing.
     */
    private String statusText;

    /**
     * Views are looked up lazily and cached. Nulling trackTitleView forces a fresh lookup, and
     * also makes syncPlaybackState write the now-playing text.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Refresh menu item, set in onCreateOptionsMenu only when needRefreshAction holds. The spinner
     * methods need it non-null to animate.
     */
    private MenuItem refreshItem;

    /**
     * Connection for the playback service. On connect it reconciles this activity's playlist with
     * the one the service already holds, then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; get may yield null, which is why
            // later steps test audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Update the title, time and buttons first; syncPlaybackState does nothing unless the
            // service is playing this same playlist.
            syncPlaybackState();
            // A service paused on this list resumes the blinking time display that the Paused
            // broadcast would have started had this activity been listening then.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, simply adopts ours without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent list, its instance replaces
                    // ours in both the field and the adapter, so the current index and state are
                    // shared. A different list playing elsewhere is left untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Autoplay starts only if the service is stopped, or paused on another list.
                // Either way the request is used up and also cancels playFirstOnLoad; for example
                // autoPlayTrack 2 with the service paused on this list plays nothing and resets to
                // -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value, so the next
            // onStart may bind again.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it selects the shared cache file and then
     * preloads this station's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Radio261588_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache session belongs to the connection and is dropped when it goes away.
            cacheSession = null;
        }
    };

    // Events
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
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
     * Reacts to the playlist manager's load, expand and error results for this station's playlist
     * file.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldalio.musicradio.Radio261588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local list: true when the service has no list or was playing the old one.
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Repeat always restarts OFF. Shuffle is read now, while playlist is still the old
                // list, so the previous shuffle choice carries over to the loaded one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio261588_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service's position is carried onto the new list first,
                    // then the rows are rebuilt, then the list is saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();
                    // Restart the blinking time text when the service is paused on the adopted
                    // list.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so the list is rebuilt from the resource arrays through EXPAND,
                // which also saves it.
                expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case but without saving, since EXPAND was sent with
                // SAVE_AFTER_EXPANDING; the spinner stops even if no list was produced.
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio261588_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.teldalio.musicradio.Radio261588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.teldalio.musicradio.Radio261588.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached only for the ERROR action; a SAVED broadcast falls through with nothing
                // to do. PlaylistStatus.valueOf throws IllegalArgumentException for a name it does
                // not know.
                String statusStr = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        // Only an expansion failure has UI to undo here: the refresh spinner
                        // started by expandPlaylist.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns the service's broadcasts into control bar updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All service broadcasts are ignored unless the service is playing this activity's
            // list, so another station's playback never changes this screen.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                // The state extra must be present and name a PlaybackState constant; valueOf
                // throws on null or an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText(TRACK_DURATION_BLANK);
                        updatePlayPauseButtons(false);
                        // Stop blinking and force the time visible, since a blink tick may have
                        // left it hidden.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it is showing the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // Re-syncing restarts the once-a-second progress updates for the new
                        // playback.
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        // While preparing, the pause button shows, the new track's text is
                        // displayed, and the position resets to 0:00.
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText(TRACK_DURATION_BLANK);
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can mark the playing
                // row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Both branches format the same position into the time text; only the seek bar
                    // update depends on the bar being present.
                    int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String duration = TimeFormatter.format(seekPosition);
                    setTimeText(duration);
                } else {
                    int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    String duration = TimeFormatter.format(seekPosition);
                    setTimeText(duration);
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, any other text is blanked unless
                // no_track is already on screen; for example "Song A" arriving with statusText
                // "Song B" sets the title to "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors take over the title slot; a missing message leaves the title as it
                    // was.
                    setTitleText(errorMessage);
                }
            }
        }
    }

    @Override
    public void onItemClick(int track) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (track < 0) {
            return;
        }
        playTrack(track);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int track) {
        if (playlist == null || !playlist.isValidIndex(track)) {
            return;
        }
        AudioItem item = playlist.getItem(track);
        // Track info is offered only when the row has an item, whose title also heads the menu.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, track, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony hardware, as reported by hasPhoneService.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, track, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261588_activity_title);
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
        // Possible parent activities come from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the system write-settings screen returns, the permission is checked again. If
        // granted, the parked request continues into the storage permission step. Otherwise it is
        // dropped. super still sees every result.
        if (requestCode == CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar's buttons. Playback commands go to the service as intents built from
     * its own action strings and class.
     */
    @Override
    public void onClick(View clicked) {
        if (clicked == null) {
            return;
        }
        int id = clicked.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this list before PLAY so that TRACK_INDEX refers to it.
                // Without a playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, prev and next move playback there. Otherwise
            // only the local selection moves and the rows redraw, with no playback started. With
            // no list a toast explains why nothing happened.
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the current list's mode, or
            // the service's or SEQUENTIAL when there is no list.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing list or mode
            // counts as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index set in onCreateContextMenu; -1 means no track and
        // goes straight to super.
        int track = menuItem.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item;
        switch (menuItem.getGroupId()) {
            // Download the file, then play it
            case 11:
                if (playlist == null) {
                    return true;
                }
                item = playlist.getItem(track);
                if (item != null &&
                        item.isDownloadable() && !item.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next, so
                    // matching intents that differ only in extras are not merged into one.
                    int callBackCode = RequestCodes.next();
                    Playlist completePlaylist = playlist;
                    String itemTitle = item.title;
                    Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", track);
                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    if (completePlaylist != null) {
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", completePlaylist.id);
                    }
                    String prefix = Radio261588_PlaylistManager.getActionPrefix();
                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", itemTitle);
                    }
                    // The play intent also carries a PendingIntent that reloads this station's
                    // playlist file through the manager.
                    Intent loadIntent = Radio261588_PlaylistManager.createLoadIntent(this, "Radio261588_playlist.json");
                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                            this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent completeAction = PendingIntent.getService(
                            this, callBackCode, playIntent, 0);
                    // With the cache service bound, the download is requested directly. Otherwise
                    // the service is started with a DOWNLOAD intent that carries the same autoplay
                    // action.
                    if (completeAction != null) {
                        if (cacheService != null) {
                            cacheService.downloadItem(item.uri, false, true, completeAction);
                        } else {
                            Intent cacheDownloadIntent = new Intent(
                                    "com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheDownloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item.uri);
                            cacheDownloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                            cacheDownloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", completeAction);
                            startService(cacheDownloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Queue file for download
            case 12:
                // Queue only: the same download without any autoplay action.
                if (playlist == null) {
                    return true;
                }
                item = playlist.getItem(track);
                if (item != null &&
                        item.isDownloadable() && !item.type.isLiveStream()) {

                    if (cacheService == null) {
                        Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item.uri);
                        intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        cacheService.download(item.uri);
                    }
                }
                return true;
            // Cancel download
            case 13:
                if (playlist == null) {
                    return true;
                }
                // Cancelling needs the bound cache service; when it is unbound nothing happens.
                if (cacheService != null) {
                    item = playlist.getItem(track);
                    if (item != null) {
                        String uri = item.uri;
                        cacheService.cancelDownload(uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(track);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause applies only when this row is the current track of the list the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                return true;
            // Stop has the same guard as pause: only the current row of the playing list.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                return true;
            case 18:
                // Resets the track's saved cache progress to 0, stopping playback first when this
                // row is playing. The rows redraw only if something changed; with neither the row
                // playing nor the cache service bound, nothing happens.
                if (audioService != null && playlist != null) {
                    boolean stopped = false;
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(track), 0);
                        }
                        stopped = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(track), 0);
                        stopped = true;
                    }
                    if (stopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Delete goes to the bound service, or else through a DELETE intent to start it.
            case 19:
                // Delete cache file
                if (playlist == null) {
                    return true;
                }
                item = playlist.getItem(track);
                if (item != null) {
                    if (cacheService == null) {
                        Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item.uri);
                        startService(intent);
                    } else {
                        cacheService.deleteItem(item.uri);
                    }
                }
                return true;
            // Setting a system sound needs write-settings access first. Without it the user is
            // sent to the system screen and the request is parked; with it, the storage permission
            // check follows in setSoundWithPermission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE, track);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE, track);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, track);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION_SOUND, track);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM_SOUND, track);
                    } else {
                        requestWriteSettings(REQUEST_ALARM_SOUND, track);
                    }
                }
                return true;
            case 4:
                // Share sends plain text built from the selected item, with the station name as
                // the fallback; a missing item or list shows a toast and sends nothing.
                if (shareAllowed) {
                    Intent intent = null;
                    String text = "";
                    if (playlist != null) {
                        item = playlist.getItem(track);
                        if (item != null) {
                            text = buildListeningText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Show track info
            case 6:
                // The chosen item is parked before showing the spinner; onPrepareDialog picks it
                // up and starts the fetch.
                if (playlist != null) {
                    item = playlist.getItem(track);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores dialog and flag state, and then either builds
        // the playlist at once or asks the manager for it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio261588_activity_title);
        // The control bar layout is inflated into the stub. An inflated id of -1 (View.NO_ID)
        // keeps the id from the layout file.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }
        boolean restoringState = false;
        // Keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was still running, so the load below uses the same
            // age limit as when the info dialog was showing.
            if (pendingItem != null) {
                restoringState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay request from the launching intent; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // Only when the manager is not already loading. Expandable lists are loaded from the saved
        // file with a maximum age of one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms), or 0 when a
        // track info dialog is being restored.
        if (!Radio261588_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261588_track_types, R.array.Radio261588_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || restoringState ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A list that is not expandable is built directly from the resource arrays. Its id
                // is the playlist path, the same id that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261588/radio_playlist_12";
                builder = builder.addTracks(this,
                        R.array.Radio261588_track_files,
                        R.array.Radio261588_track_titles,
                        R.array.Radio261588_track_descriptions,
                        R.array.Radio261588_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistList();
            }
        } else {
            // The manager is already busy. The flags are recomputed only on a fresh start, since
            // restored state already carries them, and the spinner resumes if an expansion is
            // running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio261588_track_types, R.array.Radio261588_track_files);
            }
            if (Radio261588_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)", then a space and the URI if shareable. With no title the URI
     * alone is used. The result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackInfo = title;
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = trackInfo + " (";
                    if (hasArtist) {
                        trackInfo = trackInfo + artist;
                        if (hasAlbum) {
                            trackInfo = trackInfo + ", " + album;
                        }
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo = trackInfo + album;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + year;
                    }
                    trackInfo = trackInfo + ")";
                }
                if (item.hasShareableUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + item.uri;
                }
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings gate, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
     * them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                                // bringing the dialog back after recreation.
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
            case DIALOG_GET_TRACK_INFO:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner interrupts the fetch and drops the parked item so
                        // it is not restarted later; the dialog is removed so the next request
                        // builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced onto the toolbar as an icon, or removed when sharing is off.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists. A spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Saved state has already been written by now, so clearing the parked item here does not
        // lose a fetch that recreation should restart.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        // Refresh saves the scroll position first, because expanding rebuilds the rows and
        // restoreListPosition then scrolls back to it.
        if (id == R.id.refresh) {
            saveListState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle and repeat choices call the same setters as the control bar, without a
            // toast. The shuffle items leave handled false, so super also sees them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Sharing prefers the service's now-playing text plus its item's shareable URI, then
            // the local current item, then the station name. The service branch is used whenever
            // it has a track, whichever list it plays.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildListeningText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback info are written on every pause, so a later refresh or
        // reload can restore them.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section appears with its heading and divider only when its value
                // is non-empty; a missing title shows the track_has_no_title string instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String trackTitle;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitle = trackInfoTitle;
                        } else {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        textView.setText(trackTitle);
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description text is
                            // laid out, restoring the saved offset.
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
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                // Picks the fetch for the parked item: stream status for live streams, tag data
                // for files. Every path ends by replacing the spinner with a dialog or a toast.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream address equal to lastBadHtml skips the network query and shows
                        // the dialog with an empty status.
                        if (isUnseenHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.Listener radioCallback = new StreamInfoTask2.Listener() {
                                @Override
                                public void onStreamStatus(StreamStatus status) {
                                    showTrackInfoDialog(item, status);
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(radioCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfoDialog(item, StreamStatus.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year) {
                                // The tags give title, album, artist and year, but no
                                // description. Each empty field falls back to the item's own value.
                                if (title != null && album != null && artist != null) {
                                    trackInfoTitle = title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoShoutcast = "";
                                    trackInfoYear = year;
                                    trackInfoDescription = "";
                                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                        trackInfoTitle = item.title;
                                    }
                                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                                        trackInfoArtist = item.artist;
                                    }
                                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                                        trackInfoAlbum = item.album;
                                    }
                                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                                        trackInfoDescription = item.description;
                                    }
                                } else {
                                    // On a null result, only the item's own title and
                                    // description are shown.
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoShoutcast = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;
                                }
                                // Results always reopen the dialog scrolled to the top. The swap
                                // is posted through the handler so it runs on the main thread
                                // whichever thread calls back.
                                trackInfoScrollY = 0;
                                trackInfoTask = null;
                                pendingItem = null;
                                showingTrackInfo = true;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are read through a file descriptor. The playlist folder
                        // is prefixed when set; for example folder "radio" and uri "a.mp3" give
                        // "radio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(streamCallback);
                            trackInfoTask = assetTask;
                            try {
                                String assetFileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetFileName = folder + "/" + assetFileName;
                                }
                                assetTask.execute(getAssets().openFd(assetFileName));
                            }  catch (IOException ex1) {
                                ex1.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            Toast.makeText(
                                                    Radio261588.this,
                                                    getString(R.string.unable_to_open_track, item.title),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Anything that is neither a live stream nor an asset is read by URI.
                            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    // No parked item, for example after cancellation: drop the spinner and tell
                    // the user there is nothing to show.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(
                                        Radio261588.this,
                                        getString(R.string.audio_no_current_audio_item),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Turns a stream status into the info dialog's values. It clears the fetch state at once and
     * does the dialog work on the main thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamStatus status) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String newTitle;
                    String newShoutcast;
                    // Without status only the item title is shown. With status, the current song
                    // follows the title after a blank line, and the trackInfoShoutcast text lists
                    // online state, current and unique listeners, peak, max and bitrate, one per
                    // line.
                    if (status == null || status == StreamStatus.empty()) {
                        newTitle = item.title;
                        newShoutcast = "";
                    } else {
                        String lineBreak = System.getProperty("line.separator");
                        newTitle = (status.getSongTitle().length() > 0) ? (item.title + lineBreak + lineBreak + status.getSongTitle()) : item.title;
                        newShoutcast = getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, status.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, status.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, status.bitrate);
                    }
                    trackInfoTitle = newTitle;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoShoutcast = newShoutcast;
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isUnseenHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the REQUEST_ constant passed to requestPermissions, so a grant
        // resumes the parked track with the matching sound type. The parked request is cleared
        // afterwards in every case, including codes handled by super.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list the manager's last status decides the action: EXPANDED
        // rebuilds through EXPAND, SAVED reloads the file with a one-day limit, and anything else
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio261588_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog is up; otherwise the last
        // stored offset is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is requested once per start. The flags block a repeat until onStop unbinds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver filter lists exactly the actions its handler checks.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261588.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On a first start audioService is still null here, so the real sync happens in
        // onServiceConnected.
        syncPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio261588_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding leaves audioService set until onDestroy; only the flags are reset, so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up afresh.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
        // -1 means no swatch, so the control bar keeps its background, but the text colour is
        // still applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout toolbar = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to load this station's saved playlist file no older than maxAgeMillis. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261588.PlaylistManager.action.LOAD", null,
                this, Radio261588_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261588_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager saves its static current playlist, so that is set before the SAVE service
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261588.PlaylistManager.action.SAVE", null,
                this, Radio261588_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261588_playlist.json");
        Radio261588_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when both sides exist and the service's list is the same as this activity's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service with no list gets the new one directly. Otherwise ensureInitialized runs
        // before the lists are compared.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist is playing in the service; leave it alone
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted if it points at the service's
                    // current item. Otherwise the item is looked up in the new list, first by
                    // identity and then by URI. For example, an item at index 3 in the old list
                    // and 5 in the new one makes 5 current.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = newPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list also takes over the service's playback state before the service is
                // switched to it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Rebuilds the list through the manager's EXPAND action, using this station's resource arrays
     * and file name, and starts the spinner; it stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261588.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio261588_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261588/radio_playlist_12";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // A fresh empty list with this playlist's id and modes is set before EXPAND starts. The
        // manager fills it from the resource arrays and saves it afterwards.
        Radio261588_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261588_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261588_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261588_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261588_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261588_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Second step of setting a sound: external storage write permission. The request is parked
     * first, because the permission result callback reads the track from pendingTrackIndex.
     */
    private void setSoundWithPermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        int check = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (check != PackageManager.PERMISSION_GRANTED) {
            // When the platform says to explain, a confirm dialog comes first, and only OK goes on
            // to request the permission with the parked code. Cancel, back or dismissal clears the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio261588.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            } else {
                // We can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                return;
            }
        }
        // Permission already held: start the service for the matching sound type and clear the
        // parked request.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                startSetRingtoneService(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                startSetRingtoneService(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                startSetRingtoneService(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step of setting a sound: asks the user, then opens the system write-settings page for
     * this package. The answer comes back in onActivityResult under CODE_MANAGE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons, so the button value decides; anything
                        // but OK clears the parked request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                                startActivityForResult(intent, CODE_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Reconciles cache records for every playlist item with the files on disk and with the
     * service's playback, on a background thread. It returns whether anything changed, so
     * onPostExecute knows to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio261588 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean update = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean networkAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    AudioItem serviceItem;
                    // When another list is playing, an empty item stands in as the current one, so
                    // no row matches as the playing track.
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isSamePlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item; a cancelled run returns
                        // whatever it found so far.
                        if (isCancelled()) {
                            return update;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameAs(serviceItem);
                            if (activity.cacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A pinned item stays pinned only if
                                    // its cache file has a non-empty name that exists on disk.
                                    // Failing either condition clears the pin.
                                    boolean isDownloaded = activity.cacheService != null;
                                    if (isDownloaded) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                            isDownloaded = true;
                                        } else {
                                            isDownloaded = false;
                                        }
                                    }
                                    if (!isDownloaded) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        update = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    // An unpinned DOWNLOADED item with its file present gets
                                    // pinned. One whose file is missing
                                    // drops back to NONE. Either way the list needs a redraw.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean currentDownloaded = activity.cacheService != null;
                                        if (currentDownloaded) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists() == true) {
                                                currentDownloaded = true;
                                            } else {
                                                currentDownloaded = false;
                                            }
                                        }
                                        if (currentDownloaded) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        update = true;
                                    }
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued downloads are started only while the network is
                                // connected, and only for downloadable files that are not live
                                // streams.
                                if (networkAllowed && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING ||
                                        currentState == CacheItem.CacheState.STREAMING) {
                                    // A row left marked PLAYING or STREAMING that is not the
                                    // service's current track is reset to STOPPED.
                                    if (!isSamePlaylist || !isSameTrack) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED to match
                            // the service. A stopped service leaves it unchanged.
                            if (isSamePlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the pin and downloaded-file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            return update;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean isDownloaded = activity.cacheService != null;
                                    if (isDownloaded) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                            isDownloaded = true;
                                        } else {
                                            isDownloaded = false;
                                        }
                                    }
                                    if (!isDownloaded) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        update = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean currentDownloaded = activity.cacheService != null;
                                        if (currentDownloaded) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists() == true) {
                                                currentDownloaded = true;
                                            } else {
                                                currentDownloaded = false;
                                            }
                                        }
                                        if (currentDownloaded) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        update = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return update;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is the boxed boolean; rows redraw only if the run was not
            // cancelled and something changed.
            Boolean update = (Boolean)result;
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows the current playlist. The adapter is created on first use and reused afterwards. The
     * saved scroll position is then restored, and any pending autoplay runs once the service is
     * there.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio261588));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                // Autoplay starts only if the service is stopped, or paused on another list. A
                // pause on this same list is left alone. Either way the request is consumed.
                boolean startPlaying = audioService.isStopped() ||
                        (audioService.isPaused() && !sameList);
                if (startPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnLoad = false;
            } else if (playFirstOnLoad) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                boolean startPlaying = audioService.isStopped() ||
                        (audioService.isPaused() && !sameList);
                if (startPlaying) {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    /**
     * The time view is looked up lazily because it lives in the inflated control bar and is
     * dropped in onStop.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Blinks the time text while paused by flipping its visibility on each tick; it does nothing
     * while the view is not cached.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Makes the track current in the local list, then plays it through the service. Nothing plays
     * without an adapter item at that index or a service reference.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(track);
        }
        if (item != null && audioService != null) {
            // The service gets this list first so the TRACK_INDEX in the PLAY intent refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", track);
            startService(serviceIntent);
            // Nulling the cached title view makes the next syncPlaybackState write the new
            // now-playing text.
            trackTitleView = null;
            // Not bound yet, so bind with the same intent. Once bound, the UI syncs straight away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringResource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResource);
    }

    private static String getAnalyticsEvent() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shared preferences file where the shuffle and repeat choices are persisted.
     */
    private SharedPreferences getAudioPreferences() {
        String sharedPrefsName = "com.teldalio.musicradio.AudioActivity";
        return getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
    }

    /**
     * Confirm dialog with OK and Cancel sharing one listener; back or an outside touch reaches the
     * cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void restoreListPosition() {
        // Activity-private preferences; with no saved "listIndex" the list starts at row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
              layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; RecyclerView.NO_POSITION, as on an empty list,
            // becomes 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into pause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Play and pause swap places. The pause button shows only when playing is requested and the
     * service is playing this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the shuffle mode on the local list and the service's list, and persists it under
     * "PLAYLIST_MODE"; the toast is shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Resolves the shuffle mode from the local list first, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Repeat mode goes to the service through its setter, to the local list as a field, and to
     * preferences under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True for any non-null address other than lastBadHtml; null counts as seen.
     */
    private boolean isUnseenHtml(String htmlToCheck) {
        return htmlToCheck != null && !htmlToCheck.equals(lastBadHtml);
    }

    private void setTitleText(String text) {
        // The text is remembered even when the view is missing, so it can be saved and reapplied
        // later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Brings the title, time and buttons in line with the service, but only when it plays this
     * list. A known position is formatted; -1 shows 0:00. Progress ticks start when playing and
     * the time view exists.
     */
    private void syncPlaybackState() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String duration = position != -1 ?
                        TimeFormatter.format(position) : TRACK_DURATION_BLANK;
                setTimeText(duration);
                if(audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, UPDATE_DELAY);
                }
            } else {
                setTimeText(TRACK_DURATION_BLANK);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Self-rescheduling progress tick. It re-posts every UPDATE_DELAY milliseconds while the
     * service plays, on the seek bar if present or else on the time view, and stops as soon as
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means no position is known, so the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String duration = TimeFormatter.format(position);
                        setTimeText(duration);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText(TRACK_DURATION_BLANK);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_DELAY);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String duration = TimeFormatter.format(position);
                        setTimeText(duration);
                    } else {
                        setTimeText(TRACK_DURATION_BLANK);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, UPDATE_DELAY);
                    }
                }
            }
        }
    };

    /**
     * Empty or null messages are ignored; one Toast is reused so the newest message replaces the
     * previous one.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void applyToolbarColor(int color) {
        // -1 takes the text colour from the toolbar theme attribute. If the attribute is missing,
        // the previous toolbarTextColor stays.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = color;
        }
        toolbarTintColor = toolbarTextColor;
        // The tint falls back to the text colour unless the theme gives an accent; the icons and
        // texts below use the text colour.
        int iconsThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (iconsThemeResId != 0) {
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, iconsThemeResId), toolbarTextColor);
        }
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarTextColor);
        }
        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(toolbarTextColor);
        }
        ImageView stopIcon = findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sends the chosen track to SetRingtoneService as the given sound type. Each unmet condition
     * ends with its own toast: storage not mounted, no list, invalid index, a live stream, or a
     * ringtone on a device without telephony.
     */
    private void startSetRingtoneService(int track, int type) {
        if (isExternalStorageMounted()) {
            AudioItem chosenItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(track)) {
                    chosenItem = playlist.getItem(track);
                }
                if (chosenItem != null) {
                    if (chosenItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    boolean restrictRingtoneSet = !hasPhoneService() &&
                            type == RingtoneManager.TYPE_RINGTONE;
                    if (restrictRingtoneSet) {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", chosenItem);
                    setRingtoneIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise the request is parked
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and always cancels a parked start request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
}
