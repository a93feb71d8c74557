/*
 * Runs a radio-station screen that shows a playlist of stations in a RecyclerView and passes play,
 * pause, stop, skip and per-track menu actions to AudioService, using start intents and direct
 * calls on the bound instance. The playlist is either built at once from resource arrays or loaded
 * and expanded by Radio261475_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles. Playback state, position and now-playing text arrive through
 * AudioServiceReceiver. onStart binds the service and registers all three receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so screen updates arrive only between those
 * calls. Track details are fetched by a background task started when dialog 3 is prepared, and
 * they reach dialog 2 through the trackInfo fields, which onSaveInstanceState and onCreate carry
 * across recreation.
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

import com.teldalio.musicradio.AudioService.PlaybackState;
import com.teldalio.musicradio.Playlist.PlaylistSource;
import com.teldalio.musicradio.Playlist.RepeatMode;
import com.teldalio.musicradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for its own control buttons and the item-click and
 * context-menu listener for PlaylistAdapter rows. All user input therefore arrives in onClick,
 * onItemClick, onCreateContextMenu, onOptionsItemSelected and onContextItemSelected.
 */
public class Radio261475 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    private int toolbarColor;
    /**
     * -1 means no station name chosen yet. onCreate replaces it with StationNames.getDefaultId,
     * and the share paths use it for the fallback "listening to" text.
     */
    int appNameId = -1;
    private String statusText;
    /**
     * Together with permissionType, this holds a pending sound-setting request while the user is
     * asked for a permission. It holds the context-menu group, 1 for ringtone, 2 for notification
     * or 3 for alarm, and -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name, this holds the playlist index of the chosen track (the position argument
     * of requestWriteSettings and saveToStorage), not a ringtone type. Every completion, refusal
     * or cancel path sets it back to -1.
     */
    private int permissionType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private boolean serviceBound = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    /**
     * Placeholder colour that applyThemeColor replaces at the end of onCreate and again when
     * onToolbarSwatchReady runs.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * These flags gate two places: onCreateContextMenu adds the matching entry only when a flag is
     * set, and onContextItemSelected checks the same flag again before it acts. Ringtone,
     * notification and alarm start off and share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Read by onCreateOptionsMenu: when true the share item is pinned to the toolbar with an icon,
     * otherwise the item is removed.
     */
    private boolean showShareAction = true;
    /**
     * onStop cancels and clears this task, so it never outlives the visible period of the screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The root view of the track-info dialog, kept so that onPrepareDialog can fill its fields and
     * onSaveInstanceState can read the scroll offset of its ScrollView.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description area. It is saved while dialog 2 is visible,
     * restored by onPrepareDialog through a posted scrollTo, and set to 0 whenever showTrackInfo
     * loads new info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null only between choosing "track info" and
     * the fetch ending or being cancelled, and onCreate uses a restored value to request a
     * playlist load with max age 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, held so that the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live stream's uri. When they are equal, preparing dialog 3
     * skips the stream query and shows the item with an empty status. volatile makes writes from
     * any thread visible to the UI thread, and the value is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe entries that the playlist manager must expand. It
     * decides between the asynchronous load/expand path and the static build in onCreate, and it
     * controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set when the activity retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the options menu exists (refreshMenuItem is
     * null). onCreateOptionsMenu then starts the indicator once the refresh item is available.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation
     * because onCreate sets it only on some paths.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen. The dialog's OK and cancel handlers clear it, and it is
     * saved so a recreated screen can tell that the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Guards against a second bindService call while a bind is in flight. onStop clears it
     * together with serviceBound so the next onStart binds again.
     */
    private boolean serviceStarting = false;
    /**
     * On connect, this picks up the AudioService from the binder and brings the service's playlist
     * into line with this screen's playlist. It then handles a pending auto-play request. Each
     * step checks for null because the service or the playlist may not be ready yet.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // serviceRef.get() can yield null, which is why the code below checks audioService
            // again before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Called before the null check; updateNowPlaying does its own check on audioService
            // and on whether the service holds this playlist.
            updateNowPlaying();
            if (audioService != null) {
                // The service may already be paused on this playlist from an earlier visit, so the
                // elapsed-time blink restarts to show the paused state.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
                if (playlist != null) {
                    Playlist temp = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, gets this screen's playlist
                    // with auto-play off, so binding alone does not start sound.
                    if (temp == null || temp.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds an equivalent playlist, the screen takes
                        // the service's instance and points the adapter at it. Both then share one
                        // object, so the current index and state the service changes show up in
                        // the rows.
                        if (playlist.isSameAs(temp)) {
                            playlist = temp;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) adapter.setPlaylist(temp);
                        }
                    }
                    // autoPlayIndex comes from the "AutoPlayTrack" intent extra. The track plays
                    // only when the service is stopped, or paused on a different playlist, so
                    // playback already running is not interrupted. The index is reset to -1 in
                    // every case so the request runs once.
                    if (autoPlayIndex >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(autoPlayIndex);
                        }
                        autoPlayIndex = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
        }

        // Only the flag is cleared; the audioService reference itself is kept.
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache service first switches to "audio_cache.dat" as its current file and
     * then preloads this screen's own "Radio261475_cache.dat". On disconnect, cacheLoader is
     * cleared together with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Radio261475_cache.dat");
        }

        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Created on the thread that builds the activity, so runnables posted here from task callbacks
     * run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Each tick flips currentTimeView between visible and invisible, so the elapsed time blinks.
     * It is started when this playlist is paused and stopped, with the view forced visible, on
     * Preparing, Playing and Stopped.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Refreshes the seek bar and elapsed time every second while playing
    private Runnable progressRunnable = new Runnable() {
        // The runnable posts itself again 1000 ms later only while audioService.isPlaying(), so
        // the updates stop on their own after a pause or stop. A position of -1 means no position
        // is known and shows "0:00".
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Used when there is no seek bar: setTimeText on the lines just below looks up
                // currentTimeView, which then carries the next repost.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    /**
     * -1 means no auto-play is pending. onCreate sets it from the launching intent, and it is
     * cleared once onServiceConnected or refreshPlaylistView has handled it.
     */
    private int autoPlayIndex = -1;
    private int displayRotation = -1;
    private TrackInfoLoader cacheLoader;
    private Playlist playlist;
    private boolean blinkVisible = false;

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability is checked through the shared static checker with the fixed "material" key.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261475_activity_title);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The empty body does not call the superclass, so no superclass handling runs when the user
     * leaves the screen.
     */
    protected void onUserLeaveHint() {
    }

    /**
     * Setup runs in this order: inflate the radio controls into the stub, connect the buttons,
     * prepare the list, restore saved fields, then choose how the playlist arrives. Binding the
     * service waits until onStart, so audioService is still null here.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio261475_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated controls keep whatever id their own layout
            // gives them instead of one set here.
            controls.setInflatedId(-1);
            View layoutView = controls.inflate();
            if (layoutView == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Each control is optional: a listener is attached only when the inflated layout contains
        // that button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameId == -1) appNameId = StationNames.getDefaultId(this);
        // Becomes true when a track-info request was in progress at save time. It then forces a
        // load with max age 0 instead of one day.
        boolean newPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must stay identical to the one written in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                newPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved status text back on the title view keeps the now-playing line
            // across rotation before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no track to be played.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is already loading, for example after a rotation during a load, no
        // second load starts; its broadcast will deliver the result to the new receiver.
        if (!Radio261475_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261475_track_types, R.array.Radio261475_track_files);
            if (playlistExpandable) {
                {
                    needRefreshAction = true;
                    long maxAge = 0;
                    // Example: a fresh launch with no dialog open passes 86,400,000 ms, which is
                    // 24 × 60 × 60 × 1000. A recreation while track info is shown or being fetched
                    // passes 0.
                    if (!showingTrackInfo && !newPlaylist) {
                        maxAge = 86400000L;  // one day
                    }
                    loadPlaylist(maxAge);
                }
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays, so it is shown without waiting for a broadcast. Its name string is the
                // same one expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                        this);
                builder.name = "Radio261475/radio_playlist_54";
                builder = builder.addTracks(this, R.array.Radio261475_track_files,
                        R.array.Radio261475_track_titles,
                        R.array.Radio261475_track_descriptions,
                        R.array.Radio261475_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                {
                    // During onCreate both playlist and audioService are still null, so
                    // currentPlaylistMode returns SEQUENTIAL here.
                    builder.shuffleMode = currentPlaylistMode();
                }
                builder.repeatMode = RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The saved bundle already restored both flags on recreation, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio261475_track_types, R.array.Radio261475_track_files);
            }
            if (Radio261475_PlaylistManager.isExpanding(this)) {
                // The options menu does not exist yet, so startRefreshProgress only sets
                // progressPending, and onCreateOptionsMenu expands the refresh item later.
                startRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the text colour from the toolbar theme, because no
        // toolbar swatch has arrived yet.
        applyThemeColor(-1);
    }

    /**
     * Cancels a running track-info fetch with interruption and drops the item and service
     * references before the superclass tears down.
     */
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen.
        // If the permission is now granted and a request is still pending, the flow continues to
        // the storage-permission step; otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionType != -1) {
                    saveToStorage(permissionRequestCode, permissionType);
                }
            } else {
                permissionRequestCode = -1;
                permissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request codes are the context-menu groups that saveToStorage passed to
     * requestPermissions: 1 is ringtone, 2 notification and 3 alarm. The pending pair is cleared
     * afterwards whether or not the permission was granted.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which can happen when the request is interrupted,
                // counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionType = -1;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here are the ones onCreate reads back. The scroll offset is read from the
     * live dialog only while it is showing; otherwise the previous value is not written.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * When the user comes back to an expandable playlist, the screen acts on the manager's last
     * status: EXPANDED starts a new expansion, SAVED reloads the file with a one-day max age, and
     * other statuses do nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio261475_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the audio service with the START action and player type 3, the same value written to
     * audioService.playerType throughout this class. Each receiver is registered only while its
     * field is null, which pairs with onStop unregistering it and setting the field back to null.
     */
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false) {
            if (serviceStarting == false) {
                serviceStarting = true;
                Intent startIntent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261475.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261475.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261475.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // If the bind has not completed yet this does nothing, and onServiceConnected calls it
        // again once the service arrives.
        updateNowPlaying();
    }

    public void onPause() {
        super.onPause();
        // Saving the first visible row here lets refreshPlaylistView scroll back to it after
        // recreation or reload.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Teardown mirrors onStart. An expandable playlist is saved unless a save is already running,
     * the cache task is cancelled, and the service is unbound with both bind flags reset. The
     * receivers are unregistered, and the cached title and seek-bar views are dropped so they are
     * looked up again.
     */
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio261475_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh indicator and clears progressPending, so a stopped screen does not
        // try to show progress again when its menu is rebuilt.
        stopRefreshProgress();
    }

    /**
     * Dialog ids: 2 shows gathered track details and 3 is the indeterminate progress shown while
     * they are fetched. These are managed dialogs: each is created once and reused, and
     * onPrepareDialog runs on every showDialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog takes ownership of it. The field
                // keeps a handle on it for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Cancelling the progress dialog stops the fetch and removes dialog 3,
                            // so the next showDialog(3) builds a new one and onPrepareDialog
                            // starts a new task.
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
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
     * For id 2, fills the dialog from the trackInfo fields. For id 3, starts the fetch that will
     * later call showTrackInfo or post an error runnable.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The title row is always shown, with a placeholder when empty. Artist, album,
                // year, stream status and description each show their heading, divider and text
                // only when the value is non-empty; otherwise all three views are set to GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View lineView = trackInfoView
                            .findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    lineView = trackInfoView
                            .findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the ScrollView has laid out
                                // the new description; scrolling before layout would be clamped to
                                // the old content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Chooses the fetcher by item kind. A live stream uses StreamInfoTask2 unless its
                // uri equals lastBadHtml, in which case the item is shown with an empty status. An
                // asset is read through an AssetFileDescriptor. Anything else is queried by uri
                // with StreamInfoTask. The task is stored so that cancel paths can reach it.
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        if (isNewHtml(trackInfoItem.uri)) {
                            final AudioItem item = trackInfoItem;
                            final Radio261475$15 callback = new Radio261475$15(this, item);
                            StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(trackInfoItem, StreamStatus.empty());
                        }
                    } else {
                        final AudioItem item = trackInfoItem;
                        final TrackLoadCallback callback = new TrackLoadCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            String filename;
                            try {
                                // Example: with playlist folder "stations" and item uri "a.mp3"
                                // the asset opened is "stations/a.mp3"; with a null or empty
                                // folder it is "a.mp3".
                                filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets()
                                        .openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the info state is cleared and an
                                // error runnable is posted. The early return skips the switch's
                                // break, which has the same effect.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackErrorRunnable(this, item));
                                }
                                return;
                            }
                        } else {
                            StreamInfoTask remoteTask = new StreamInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Posted to the handler rather than run inline, so it runs after showDialog(3)
                    // has returned.
                    if (handler != null) {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Keeps the share item pinned to the toolbar or removes it, depending on showShareAction. The
     * refresh item is kept, and remembered in refreshMenuItem, only when needRefreshAction is
     * true, and a progress request that arrived before the menu existed is replayed here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and false on to the superclass overload, which completes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * navigate set to true marks the item as handled here. The two shuffle cases leave it false,
     * so the superclass also receives them after the mode has changed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean navigate = false;
        RepeatMode repeatMode;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                navigate = true;
                break;
            case R.id.share:
                // Example: with the service holding a track whose now-playing text is "Song" and
                // whose item has a shareable uri U, the message is listening_to("Song") + " " + U.
                // Text equal to the no_track placeholder is skipped, leaving only U.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (message.length() > 0) message += " ";
                        message += current.uri;
                    }
                } else {
                    // Without a service track, the playlist's current item is described instead,
                    // and only when the playlist has a current index.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            message = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                // Last resort when nothing produced text: listening_to formatted with the station
                // name for appNameId.
                if (message.length() == 0) message = getString(R.string.listening_to,
                        StationNames.getName(this, appNameId));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                navigate = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                navigate = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Each repeat item needs a playlist. Without one nothing changes and the
                // superclass handles the item.
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    navigate = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    navigate = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    navigate = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the list can return to the same row once
                // PLAYLIST_EXPANDED refreshes the view.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                navigate = true;
                break;
        }
        return navigate || super.onOptionsItemSelected(item);
    }

    /**
     * Play gives the service this playlist and sends a play intent for the current index, or index
     * 0 without a playlist. Pause and stop are simply forwarded. Previous and next go to the
     * service only when it holds this playlist; otherwise they move the local cursor and redraw
     * the rows.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    int currentIndex;
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a
                // toast. Any mode other than SEQUENTIAL, including null, switches to SEQUENTIAL.
                ShuffleMode mode = currentPlaylistMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Tapping the repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A
                // missing playlist or a null mode counts as OFF, so the first tap then turns on
                // single-track repeat.
                RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                String message;
                switch (mode) {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id holds the track index and the group id selects the action. The group
     * numbers must match those used in onCreateContextMenu.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();          // track index
        boolean navigate = false;
        // An id of -1 skips every action and goes straight to the superclass. Groups 1–3 set
        // sounds, 4 shares, 6 shows info, 11–13 download, play-cached or cancel, 14–15 play, 16–18
        // pause, stop or reset, and 19 deletes the cached copy.
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // When the app may already write system settings, this goes straight to the
                    // storage-permission step. Otherwise the user is first asked to open the
                    // system write-settings screen, with the group and track index kept as the
                    // pending pair.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    navigate = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    navigate = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    navigate = true;
                    break;
                case 4:
                    // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String shareMessage = "";
                        // Shares the pressed row's description, not the current track, so any row
                        // can be shared without playing it.
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(id);
                            if (item1 != null) {
                                shareMessage = describeItem(item1);
                                if (shareMessage.length() == 0) shareMessage = getString(R.string.listening_to,
                                        StationNames.getName(this, appNameId));
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    navigate = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            // Only records the item and opens the progress dialog. onPrepareDialog
                            // for id 3 starts the actual fetch from trackInfoItem.
                            trackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    navigate = true;
                    break;
                case 11:
                    // play cached
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            // Only downloadable items that are not live streams can be cached and
                            // then played.
                            if (item1.isDownloadable()) {
                                if (!item1.type.isLiveStream()) {
                                    // Each PendingIntent gets its own code from
                                    // RequestCodes.next(). PendingIntents with the same code and
                                    // an intent that differs only in extras are treated as one, so
                                    // separate codes keep one play request from taking another's
                                    // extras.
                                    int requestCode = RequestCodes.next();
                                    String url = item1.uri;
                                    Playlist temp = playlist;
                                    String title = item1.title;
                                    // The play intent names the track index, player type, playlist
                                    // id, manager prefix and, when present, the title. A nested
                                    // PendingIntent can reload the playlist from its JSON file.
                                    // This intent goes to the cache service, either by a direct
                                    // call or as the AUTOPLAY_INTENT extra.
                                    Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", id);
                                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                                    if (temp != null) {
                                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", temp.id);
                                    }
                                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261475_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Radio261475_PlaylistManager.loadIntent(this, "Radio261475_playlist.json");
                                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent playIntentSender = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (playIntentSender != null) {
                                        if (cacheService != null) {
                                            cacheService.downloadItem(url, false, true, playIntentSender);
                                        } else {
                                            // With no bound cache service, the download is
                                            // requested through a start intent on the application
                                            // context, carrying the source uri and the autoplay
                                            // request.
                                            Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                                                    this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", url);
                                            intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                            intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", playIntentSender);
                                            startService(intent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    navigate = true;
                    break;
                case 12:
                    // Download without autoplay: the bound service is called directly when
                    // present, otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            if (item1.isDownloadable()) {
                                if (!item1.type.isLiveStream()) {
                                    Intent intent = null;
                                    if (cacheService != null) {
                                        cacheService.download(item1.uri);
                                    } else {
                                        intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item1.uri);
                                        intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    navigate = true;
                    break;
                case 13:
                    // Cancelling needs a bound cache service; unlike download and delete, there is
                    // no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    navigate = true;
                    break;
                // Both groups play the chosen row through the same path as a plain row tap.
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    navigate = true;
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(audioPlaylist)) {
                            // Pause, stop and reset only affect the service when it holds this
                            // same playlist and the chosen track is current.
                            if (playlist.isCurrentIndex(id)) {
                                // The player type and auto-play flag are set on the service before
                                // the intent is sent, the same as in the other paths that control
                                // playback.
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    navigate = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(audioPlaylist)) {
                            if (playlist.isCurrentIndex(id)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    navigate = true;
                    break;
                case 18:
                    // Reset: if the row is the service's current track on this playlist, playback
                    // is stopped directly and its saved progress is set to 0. For any other row
                    // only the saved progress is cleared. The rows are redrawn whenever something
                    // changed; stopping alone counts as a change even without a cache service.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(audioPlaylist) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            changed = true;
                            if (cacheService != null) {
                                String track = playlist.getUri(id);
                                cacheService.setItemProgress(track, 0);
                                changed = true;
                            }
                        } else {
                            if (cacheService != null) {
                                String track = playlist.getUri(id);
                                cacheService.setItemProgress(track, 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    navigate = true;
                    break;
                case 19:
                    // Deleting the cached copy uses the bound cache service when present,
                    // otherwise a DELETE intent sent on the application context.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item1.uri);
                            } else {
                                Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    navigate = true;
                    break;
                default:
                    navigate = false;
                    break;
            }
        }
        return navigate || super.onContextItemSelected(item);
    }

    public void onItemClick(int index) {
        // Negative indexes are ignored; a tap never reaches playTrack with a position below 0.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu only for a valid index. The item title becomes the header and the info entry
     * is added when the item exists. Ringtone also requires telephony. The group numbers given to
     * menu.add must match the cases in onContextItemSelected.
     */
    public void onCreateContextMenu(ContextMenu menu, int id) {
        if (playlist != null) {
            if (playlist.isValidIndex(id)) {
                AudioItem item = playlist.getItem(id);
                if (item != null) {
                    menu.setHeaderTitle((CharSequence) item.title);
                    menu.add(6, id, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, id, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * A primaryColor of -1 means the swatch has no toolbar colour, so the controls keep their
     * background. windowColor is passed on unchanged, so -1 there also makes applyThemeColor fall
     * back to the theme.
     */
    protected void onToolbarSwatchReady(int primaryColor, int windowColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(windowColor);
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist, not the intent, so
     * it has to be set before startService. The intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261475.PlaylistManager.action.SAVE", null, this, Radio261475_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261475_playlist.json");
        Radio261475_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registers an empty placeholder playlist with the same name, shuffle mode, repeat OFF and
     * owner, then passes the ids of the four track arrays so the manager can fill it in and save
     * it afterwards. The indicator started here stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261475.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio261475_PlaylistManager.class);
        String key = "Radio261475/radio_playlist_54";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = key;
        builder.source = PlaylistSource.AUTOMATIC;
        {
            builder.shuffleMode = currentPlaylistMode();
        }
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio261475_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261475_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261475_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261475_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261475_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261475_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * start an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261475.PlaylistManager.action.LOAD", null, this, Radio261475_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261475_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * statusText is kept even when the view is missing, so it can be saved for rotation and
     * compared against the no_track placeholder when playback stops.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist cursor and then looks up the item through the adapter. Nothing is sent
     * unless both the adapter item and the service exist. If the service is unbound, the play
     * intent is also used to bind, and onServiceConnected refreshes the now-playing display later.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
            startService(startIntent);
            trackTitleView = null;// force the player service to set the title
            if (serviceBound == false) {
                serviceStarting = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The adapter is created on the first call with the station row layout; later calls only swap
     * its playlist. The saved scroll row is then restored, and a pending auto-play is handled the
     * same way as in onServiceConnected, but only when the service is already bound.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;
        RecyclerView.Adapter adapterInstance = playlistView.getAdapter();
        if (adapterInstance == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio261475));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                // Example: the service is paused on another playlist and autoPlayIndex is 2, so
                // newPlaylist is true and track 2 plays. If the service is playing anything,
                // nothing plays, but the index is still cleared.
                boolean newPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean newPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Clears the task and item at once, so cancel paths no longer act on the finished fetch. The
     * view work is posted to the handler, so it runs on the UI thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus status) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    String title = "";
                    String shoutcastText = "";
                    removeDialog(3);
                    // Any status other than the empty() value adds the current song and listener
                    // lines. Example: item title "Station" and song title "Song" give "Station",
                    // two line separators, then "Song"; an empty song title leaves just "Station".
                    if (status != null && status != StreamStatus.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (status.getSongTitle().length() > 0) {
                            title = item.title + separator + separator + status.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // The stream text shows online or offline (online != 0 means online), then
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastText =
                                getString(status.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + separator
                                        + getString(R.string.metadata_current_listeners,
                                        status.currentListeners, status.uniqueListeners) + separator
                                        + getString(R.string.metadata_peak_listeners,
                                        status.peakListeners) + separator
                                        + getString(R.string.metadata_max_listeners,
                                        status.maxListeners) + separator
                                        + getString(R.string.metadata_bitrate, status.bitrate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastText;
                    // Stream items have no artist, album or year, so empty strings hide those
                    // sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Defaults to row 0 when nothing has been saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = Radio261475.this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1). It also
     * stores the playlist's playback state name and current index. commit() writes synchronously,
     * so the values are on disk before the activity goes on.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = Radio261475.this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist (which may be the
     * same object) and saves it under PLAYLIST_MODE. A non-empty second argument is shown as a
     * toast; menu selections pass null and stay silent.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String separator) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist temp = null;
        if (audioService != null) {
            temp = audioService.getPlaylist();
        }
        if (temp != null) {
            temp.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (separator != null && separator.length() > 0) {
            showToast(separator);
        }
    }

    /**
     * The service is told through setRepeatMode, and the local playlist field and the stored
     * REPEAT_MODE value are updated as well. A non-empty second argument is shown as a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String separator) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (separator != null && separator.length() > 0) {
            showToast(separator);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. Back or a
     * tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Radio261475.this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playback is starting and the service holds this playlist. Example:
     * the service plays another playlist and true is passed, so isStarting becomes false and the
     * play button stays visible.
     */
    private void updatePlayPauseButtons(boolean isStarting) {
        isStarting = isStarting && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isStarting) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isStarting) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null uri or one equal to lastBadHtml, so only other uris trigger a
     * stream query.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Reuses a single Toast and updates its text rather than creating one per message. Null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * A themeColor of -1 means the colour is read from the toolbar theme's text colour. If that
     * theme attribute is missing (id 0), the previous field value stays. The accent defaults to
     * the theme colour and is replaced by the theme accent when the theme resolves. Play, pause,
     * stop, the title and the elapsed time are then tinted.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        this.accentColor = this.themeColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.themeColor);
        }

        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView) this.findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(this.themeColor);
        }
        TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.themeColor);
        }

        ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With the menu present, the refresh action view is expanded at once. Otherwise
     * progressPending records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressPending = pending;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony unless the type is not a ringtone. The first failure shows its
     * own toast. On success the item, folder and type go to SetRingtoneService.
     */
    private void startSetRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, typeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the bound service's playlist is equivalent to this screen's; most UI updates
     * and receiver handling depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shuffle and repeat modes are stored in this named preferences file under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The local playlist's mode comes first, then the service's, then SEQUENTIAL. A playlist whose
     * shuffleMode is null still wins, so null can be returned.
     */
    private ShuffleMode currentPlaylistMode() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A device with no TelephonyManager counts as having telephony; only an explicit
     * PHONE_TYPE_NONE disables ringtone actions.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Does nothing unless the service holds this playlist. The title is taken from the service
     * only when trackTitleView is null, which is the case after onStop or playTrack. The time is
     * shown, the one-second refresh is scheduled while playing, and the buttons are updated.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int timeMillis = audioService.getPosition();
                    if (timeMillis != -1) {
                        setTimeText(TimeFormatter.format(timeMillis));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Every caller passes one of the
     * three constants handled here; any other value throws.
     */
    private String typeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending group and index, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     * Negative or cancel clears the pending pair.
     */
    private void requestWriteSettings(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionType = -1;
                    }
                });
    }

    /**
     * Stores the pending pair. Without storage permission, it either shows a rationale dialog
     * first or requests the permission directly, passing the group number as the request code that
     * onRequestPermissionsResult maps to a ringtone type. With the permission already granted, it
     * starts the sound setting at once and clears the pair.
     */
    private void saveToStorage(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionType = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio261475.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionType = -1;
                            }
                        });
            } else {
                ActivityCompat
                        .requestPermissions(
                                Radio261475.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startSetRingtone(permissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(permissionType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionType = -1;
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". Album "B" and year "Y"
     * without an artist give "T (B, Y)". A shareable uri is appended after a space, and an item
     * with no title uses its uri alone. The result is always wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String str = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artistString = item.artist;
                String albumString = item.album;
                String yearString = item.year;
                boolean hasArtist = artistString != null && artistString.length() > 0;
                boolean hasAlbum = albumString != null && albumString.length() > 0;
                boolean hasYear = yearString != null && yearString.length() > 0;
                str = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    str += " (";
                    if (hasArtist) {
                        str += artistString;
                        if (hasAlbum) str += ", " + albumString;
                        if (hasYear) str += ", " + yearString;
                    } else {
                        if (hasAlbum) {
                            str += albumString;
                            if (hasYear) str += ", " + yearString;
                        } else {
                            if (hasYear) str += yearString;
                        }
                    }
                    str += ")";
                }
                if (item.hasShareableUri()) {
                    if (str.length() > 0) str += " ";
                    str += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    str = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Its onReceive body is empty, so broadcasts delivered to it change nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Matches the cache records against the files on disk and, when the service is bound, against
     * live playback state, returning true when any record changed. doInBackground dereferences
     * activity at once, so the field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio261475 activity;

        protected final void onCancelled() {
        }

        protected final Object doInBackground(Object[] params) {
            Boolean expanded = Boolean.FALSE;
            // Without both a playlist and a cache service, nothing is examined and the result is
            // FALSE.
            if (activity.playlist != null && activity.cacheService != null) {
                AudioItem current = null;
                boolean currentIsPlaying = false;
                // Sampled once before the loop, so rows queued during the walk are judged by the
                // connectivity at the start.
                boolean online = NetworkState.isConnected();
                if (activity.audioService != null) {
                    currentIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, current is AudioItem.empty(), which
                    // is compared against every row.
                    if (currentIsPlaying) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int N = activity.playlist.size();
                    boolean changed = false;
                    for (int n = 0; n < N; n++) {
                        // The loop checks isCancelled on every row, so onStop's cancel ends the
                        // walk between rows.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.isItemPresent(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    boolean flaggedFileExists = false;
                                    // When the file is missing, the check stays false, so the
                                    // flagged item is unflagged and a downloaded item is reset to NONE.
                                    flaggedFileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!flaggedFileExists) {
                                        activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned record marked DOWNLOADED is pinned when its file
                                    // exists and set back to NONE when it does not. Either outcome
                                    // counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean flaggedFileExists = false;
                                        flaggedFileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                        if (flaggedFileExists) {
                                            activity.cacheService.setItemFlag(key, true);
                                        } else {
                                            activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // A QUEUED record starts downloading only when online and the item
                                // is downloadable and not live. A PLAYING or STREAMING record is
                                // marked STOPPED unless this row is the service's current item on
                                // this playlist.
                                CacheItem.CacheState state = cacheItem.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!currentIsPlaying || !isCurrent) {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row of this playlist takes the service's live state:
                            // STREAMING or PLAYING while playing, PAUSED when paused. Any other
                            // service state leaves the record unchanged.
                            if (currentIsPlaying) {
                                if (isCurrent) {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        } else {
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            state = CacheItem.CacheState.PAUSED;
                                        } else {
                                            state = null;
                                        }
                                    }
                                    if (state != null) {
                                        activity.cacheService.setItemState(key, state);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    expanded = changed;
                } else {
                    // Without a bound audio service, only the file-presence checks run; no
                    // playback states are changed.
                    int N = activity.playlist.size();
                    boolean changed = false;
                    for (int n = 0; n < N; n++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.isItemPresent(key) && item != null) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    boolean flaggedFileExists = false;
                                    flaggedFileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!flaggedFileExists) {
                                        activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean flaggedFileExists = false;
                                        flaggedFileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                        if (flaggedFileExists) {
                                            activity.cacheService.setItemFlag(key, true);
                                        } else {
                                            activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    expanded = changed;
                }
            }
            return expanded;
        }

        /**
         * A cancelled task never touches the list. Otherwise the rows are redrawn only when
         * doInBackground reported a change.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED replaces the playlist, saves it and refreshes the
     * now-playing display. NOT_LOADED starts an expansion. EXPANDED replaces the playlist and
     * stops the refresh indicator. An ERROR with ERROR_EXPANDING also stops the indicator, and
     * SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            if ("com.teldalio.musicradio.Radio261475.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A loaded playlist always starts with repeat OFF, whatever mode was stored with
                // it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                {
                    boolean updateService = false;
                    if (audioService != null) {
                        // Evaluated against the old playlist, before it is replaced: the service
                        // is updated only when it has no playlist or holds the one this screen
                        // showed.
                        updateService = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                    }
                    // Read before the replacement, so the previous playlist's shuffle mode carries
                    // over to the loaded one.
                    Playlist.ShuffleMode mode = currentPlaylistMode();
                    Playlist loadedPlaylist = Radio261475_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = mode;
                        applyPlaylist(playlist);
                        refreshPlaylistView();
                        savePlaylist();
                        // updateService can be true only when audioService was non-null, so the
                        // direct calls below cannot hit a null service.
                        if (updateService) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                        updateNowPlaying();
                        if (audioService != null) {
                            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                {
                    expandPlaylist();
                }
            } else if ("com.teldalio.musicradio.Radio261475.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                {
                    boolean updateService = false;
                    if (audioService != null) {
                        updateService = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                    }
                    Playlist.ShuffleMode mode = currentPlaylistMode();
                    Playlist loadedPlaylist = Radio261475_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = mode;
                        applyPlaylist(playlist);
                        refreshPlaylistView();
                        if (updateService) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
                }
                stopRefreshProgress();
            } else if ("com.teldalio.musicradio.Radio261475.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.teldalio.musicradio.Radio261475.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant.
                status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            {
                                stopRefreshProgress();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Called after playlist has been set to temp. When the service holds a playlist that does
         * not match it, the service is left alone unless that playlist is equivalent to temp; in
         * that case the service's current track is carried over, and the playback state and the
         * new playlist then go to the service. A service with no playlist simply receives temp.
         */
        private void applyPlaylist(Playlist temp) {
            int selectedIndex = -1;
            if (audioService != null && temp != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null) {
                    Playlist.ensureInitialized();
                    if (!currentPlaylist.matches((Object) playlist)) {
                        if (!currentPlaylist.isSameAs(temp)) {
                            return;
                        }
                        selectedIndex = currentPlaylist.getCurrentIndex();
                        // Example: the service's current item sat at index 4 of its old list, and
                        // the new list holds it at index 2. Because the index does not match the
                        // item, indexOf finds 2 (or indexOfUri does as a fallback), and temp's
                        // cursor moves to 2.
                        if (selectedIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                selectedIndex = temp.indexOf(currentItem);
                                if (selectedIndex == -1) {
                                    selectedIndex = temp.indexOfUri(currentItem.uri);
                                }
                            } else {
                                selectedIndex = -1;
                            }
                        }
                        if (temp.isValidIndex(selectedIndex)) {
                            temp.setCurrentIndex(selectedIndex);
                        }
                    }
                    temp.playbackState = audioService.getState();
                }
                audioService.setPlaylist(temp);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * Both recognised actions have empty branches, so ringtone results cause no visible change
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist, which covers an unbound
     * service too. State changes update buttons, blinking and the title, and then redraw the rows.
     * Position changes update the seek bar and time, now-playing text updates the title, and
     * errors are shown in place of the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) {
                return;
            }
            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of an AudioService.PlaybackState constant.
                PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Preparing, Stopped and Playing stop the blink and force the time
                        // visible, so it cannot stay hidden in the middle of a blink.
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared, unless it already shows the no_track
                        // placeholder, in which case it stays.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setTimeText(TimeFormatter.format(value));
                } else {
                    int value = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(value));
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text received while the
                // service is stopped becomes empty, unless the title currently shows the
                // placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

}
