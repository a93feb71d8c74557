/*
 * Runs a radio playlist screen. It builds, loads or expands a playlist, shows it in a
 * RecyclerView, and drives a bound AudioService with start-service intents that carry the
 * service's play, pause, stop, previous and next actions. Radio261577_PlaylistManager does the
 * loading, saving and expanding; its results arrive as local broadcasts that replace the playlist
 * field and hand the new list to the service through syncServicePlaylist. The service is bound in
 * onStart and unbound in onStop, and the three local receivers follow the same pairing, so
 * audioService stays null until onServiceConnected runs and most controls do nothing before then.
 * Per-track long-press actions cover track info lookups shown through managed dialogs, setting
 * sounds behind a two-step permission flow, and cache downloads through AudioCacheService.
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
import android.graphics.Color;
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
 * Receives clicks from the transport buttons and row taps and long-press menus from the playlist
 * adapter; all three paths end in playTrack, in a service intent, or in a change to the playlist's
 * cursor or modes.
 */
public class Radio261577 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener
{
    /**
     * Ids for the managed dialogs opened with showDialog and closed with removeDialog;
     * onCreateDialog builds each one once and onPrepareDialog refreshes it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it must
     * differ from the CM_ group values that serve as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // context menu groups
    private static final int CM_RINGTONE = 1;
    /**
     * CM_RINGTONE, CM_NOTIFICATION_SOUND and CM_ALARM_SOUND are also passed as runtime-permission
     * request codes, so onRequestPermissionsResult can tell which sound type a storage grant
     * belongs to.
     */
    private static final int CM_NOTIFICATION_SOUND = 2;
    private static final int CM_ALARM_SOUND = 3;
    private static final int CM_SHARE = 4;
    private static final int CM_TRACK_INFO = 6;
    /**
     * A menu item's group picks one of these actions in onContextItemSelected, while its item id
     * carries the playlist position the action applies to.
     */
    private static final int CM_AUTOCACHE = 11;
    private static final int CM_CACHE = 12;
    private static final int CM_CANCEL_DOWNLOAD = 13;
    private static final int CM_PLAY = 14;
    private static final int CM_RESUME = 15;
    private static final int CM_PAUSE = 16;
    private static final int CM_STOP = 17;
    private static final int CM_SET_NEXT = 18;
    private static final int CM_UNCACHE = 19;

    /**
     * Created and configured in onCreate; refreshList installs or updates its PlaylistAdapter, and
     * several handlers call notifyDataSetChanged on it after a state change.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar; when false, it removes
     * the item from the menu.
     */
    private boolean showShareAction = true;
    /**
     * String id of the station name used in share text when no track text exists; -1 means
     * onCreate has not looked it up yet.
     */
    int fallbackTitleId = -1;
    /**
     * While a permission dialog or the write-settings screen is open, this holds the CM_ group and
     * pendingPermissionCode holds the track position; -1 in both means nothing is pending, and
     * every path that ends a request resets both.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionCode = -1;

    /**
     * The list shown on screen. onServiceConnected may swap in the service's own instance and the
     * manager broadcasts may swap in a loaded one, so other code should read the field each time
     * rather than keep a copy.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in onStart; the intents and service fields set in this class
     * use the value 3 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Found lazily by setTrackTitle. playTrack and onStop set it to null, and syncPlaybackUi
     * writes the now-playing text only while it is null, so clearing it forces the title to be
     * reread from the service.
     */
    private TextView trackTitleView;

    /**
     * Set from the toolbar swatch unless that swatch is white, and used as the controls bar
     * background.
     */
    private int toolbarColor;
    /**
     * Tint that applyToolbarColor applies to the play, pause and stop icons and to the title and
     * time text.
     */
    private int controlColor = -536870913;
    private int accentColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up by resetProgress; while it is null, progressUpdater and the position broadcast
     * fall back to updating only the time text.
     */
    private SeekBar seekBar;

    /**
     * Carries the local broadcasts from the audio, ring tone and playlist manager services to the
     * receivers registered in onStart.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * playerBinding marks a bind request in flight, so onStart does not issue a second bindService
     * before onServiceConnected sets playerBound; onStop clears both flags after unbinding.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * Connection for the audio service; its connect callback reconciles this screen's playlist
     * with the one the service already holds and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the value from get() is checked
            // for null in the steps below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;

            // Brings the title, time and buttons up to the service's current state, and restarts
            // the paused blink because the service may have paused while this screen was unbound.
            showsTimeText();
            syncPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // There are three cases: the service holds a non-empty list equal to this one, so its
            // instance replaces ours and keeps its cursor and state; it holds no list or an empty
            // one, so ours is handed over; or it holds a different list, which is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter gets the service's instance too, so the rows show the
                            // service's current index and state.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // auto play
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack comes from the launch intent. It plays only when the service
                    // is stopped, or paused on another list, so reopening the screen does not
                    // restart a track already playing or paused here; the early return keeps
                    // autoPlayPending from also starting track 0.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // A pending auto-play with no explicit track starts at the first track.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Android calls this only when the connection is lost; unbindService in onStop does not
        // trigger it, which is why onStop clears playerBound itself.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Disconnect from the service
            playerBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection for the cache service; it prepares the cache's data files as soon as the service
     * is reachable.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switches the cache service to audio_cache.dat and preloads Radio261577_cache.dat;
            // both calls rely on the reference obtained just above.
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261577_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Disconnect from the service
            cacheBound = false;
            // The track info helper is dropped together with the cache binding.
            cacheHelper = null;
            isCacheEnabled();
        }
    };

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so a non-null field means it is registered.
     */
    private SetRingtoneReceiver           ringtoneReceiver;
    private PlaylistManagerReceiver        playlistReceiver;
    private TrackInfoLoader      cacheHelper;

    /**
     * These flags gate the sound and share entries twice: when the context menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = true;
    /**
     * The dialog's visibility flag and its text fields; onSaveInstanceState saves them and
     * onCreate reads them back so the track info dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    private View        trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState captures it while the
     * dialog shows, and onPrepareDialog scrolls back to it.
     */
    int         trackInfoScrollY;
    String      trackInfoTitle,
                trackInfoAlbum,
                trackInfoArtist,
                trackInfoYear,
                trackInfoShoutcast,
                trackInfoDescription;
    /**
     * trackInfoTask is the running lookup, cancelled from the progress dialog or in onDestroy;
     * trackInfoItem is the item being looked up, non-null only while a lookup is pending, and
     * onPrepareDialog reads it to start the lookup.
     */
    TrackInfoTask        trackInfoTask;
    AudioItem           trackInfoItem;
    /**
     * A stream URL compared by isNewBadHtml: a live stream whose URL equals it skips the status
     * lookup and gets an empty status. It is saved and restored with the instance state.
     */
    volatile String     lastBadHtml;

    /**
     * Display rotation recorded in onCreate.
     */
    private int     lastRotation = -1;

    /**
     * playlistExpandable means the track resources must be expanded by the manager;
     * autoPlayPending asks the next bind or list refresh to start track 0; retainingInstance is
     * true from onRetainCustomNonConfigurationInstance until the next onPause;
     * startProgressWhenReady asks onCreateOptionsMenu to show refresh progress once the item
     * exists; needRefreshAction keeps the refresh item in the menu.
     */
    private boolean playlistExpandable,
                    autoPlayPending,
                    retainingInstance,
                    startProgressWhenReady,
                    needRefreshAction;
    /**
     * The refresh menu item, kept only while needRefreshAction holds; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem  refreshItem;
    /**
     * Track to start once the service and list are ready; -1 means none. onServiceConnected and
     * refreshList reset it to -1 after one attempt.
     */
    private int       autoPlayTrack = -1;
    private AudioServiceReceiver          audioReceiver;
    /**
     * Last title text passed to setTrackTitle. It is saved with the instance state, and the audio
     * receiver compares it to no_track to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Cancelled and cleared in onStop so no cache reconciliation runs while the screen is stopped.
     */
    private CacheSyncTask              cacheSyncTask;

    static private boolean enabled = true;
    /**
     * Visibility to apply on the next blink tick; each tick flips it.
     */
    private boolean timeBlinkVisible = false;

    private TextView            currentTimeView;
    /**
     * While the service is paused, each tick toggles the time view between visible and invisible
     * so the stopped position flashes; stopBlinking stops the timer and leaves the view visible.
     */
    private BlinkTimer          blinker = new BlinkTimer(new Runnable() {
                    @Override
                    public final void run() {
                        if (currentTimeView != null) {
                            if (timeBlinkVisible)
                                currentTimeView.setVisibility(View.VISIBLE);
                            else
                                currentTimeView.setVisibility(View.INVISIBLE);
                            timeBlinkVisible = !timeBlinkVisible;
                        }
                    }
                });

    /**
     * Static, so one checker serves all instances of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    static private AndromoActivity.ParentChecker  sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen.
     */
    private Toast               toast = null;
    /**
     * Created when the activity is constructed, on the main thread, so runnables posted to it can
     * safely touch dialogs and views.
     */
    private final Handler       handler = new Handler();
    /**
     * Shows the service's position once a second while the service reports playing, rescheduling
     * through the seek bar when one was found and through the time view otherwise; rescheduling
     * stops once playback stops. A position of -1 is treated as unknown and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                showsTimeText();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Fixed feature switches for this screen: no album art, the time and now-playing text shown,
     * and caching off.
     */
    private static boolean showsAlbumArt() {
        return false;
    }

    private static boolean showsTimeText() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Loads audio_main, the layout that holds the controls stub, the playlist RecyclerView and the
     * ad container looked up in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261577_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A white background leaves the controls bar background unchanged; the text color is passed on
     * and becomes the tint for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int txtColor) {
        if (bgColor != Color.WHITE) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(txtColor);
    }

    /**
     * Resolves the control tint and paints it onto the play, pause and stop icons and the title
     * and time text. The value -1, which is Color.WHITE as an int, means no explicit color: the
     * text color of the toolbar_theme attribute is used, and if that attribute is unset
     * controlColor keeps its previous value. Example: onCreate passes Color.WHITE, so the theme's
     * text color wins.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                controlColor = color;
            }
        }
        else controlColor = color;

        // Accent color starts as the control color
        accentColor = controlColor;
        // The accent color is taken from the same toolbar theme, with controlColor as the default
        // when the theme has none.
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), controlColor);

        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the controls and list, restores the saved dialog and refresh state, then gets the
     * playlist in one of three ways: wait for a manager load already under way, ask the manager to
     * load or expand it, or build it directly from the four track resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio261577_activity_title);

        // The controls bar is a ViewStub filled with radio_controls. Passing -1, which is
        // View.NO_ID, to setInflatedId keeps the inflated root's own id, and the buttons are then
        // found inside it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View treeView = stub.inflate();
            if (treeView == null) stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not already cached, and all three send their clicks to
        // onClick.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station name id is resolved once per instance; shares that have no track text fall
        // back to it.
        if (fallbackTitleId == -1) fallbackTitleId = StationNames.getDefaultId(this);

        // Set when a track info lookup was in progress at save time; together with
        // showingTrackInfo it changes the max age of the playlist load below.
        boolean prev7GettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) prev7GettingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text to the controls.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra names a track to start; -1 when absent. onServiceConnected
            // or refreshList acts on it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When a manager load is still running from earlier, no second load starts; the manager's
        // broadcast will deliver the list.
        if (!Radio261577_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261577_track_types, R.array.Radio261577_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is DAY_IN_MILLIS, 86,400,000 ms, unless the track info dialog was
                // showing or loading before recreation, in which case 0 is passed.
                loadPlaylistFile(!showingTrackInfo && !prev7GettingInfo ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else {
                // Here the list is built directly from the resources. With no playlist yet and the
                // service not bound before onStart, getPlaylistMode yields SEQUENTIAL for the new
                // list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261577/radio_playlist_49";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                                this,
                                R.array.Radio261577_track_files,
                                R.array.Radio261577_track_titles,
                                R.array.Radio261577_track_descriptions,
                                R.array.Radio261577_track_types
                );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Installs the adapter and restores the saved scroll position.
                refreshList();
            }
        }
        else {
            // Expandability is computed here only on a fresh start; after recreation the flags
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio261577_track_types, R.array.Radio261577_track_files);
            }
            // Shows refresh progress again if the manager is still expanding.
            if (Radio261577_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // Color.WHITE equals -1, so applyToolbarColor takes the theme path for the first tint.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Binds the audio service and registers the three local receivers. onStop undoes each step, so
     * every start is paired with one stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to AudioService
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent intent = new Intent(
                        "com.teldalio.musicradio.audio.action.START",
                        null,
                        this,
                        AudioService.class
                );
            // Player type 3 is also the value this class assigns to audioService.playerType before
            // each command.
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter broadcastFilter = new IntentFilter("com.teldalio.musicradio.Radio261577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.teldalio.musicradio.Radio261577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.teldalio.musicradio.Radio261577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.teldalio.musicradio.Radio261577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.teldalio.musicradio.Radio261577.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
        }
        // If the service is still bound from before, this brings the controls up to date at once,
        // without waiting for a callback.
        syncPlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable list, cancels cache reconciliation, unbinds the
     * service, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is already saving, so the
        // next launch can load it.
        if (playlistExpandable && !Radio261577_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only when bound; a bind still in flight keeps playerBinding set.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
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
        // Clearing these makes the next sync reread the now-playing title and makes resetProgress
        // look the seek bar up again.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a later menu build does not restart refresh
        // progress.
        hideRefreshAction();
    }

    /**
     * Updates title, time and buttons only when the service is playing this screen's list; a
     * service busy with another list leaves the controls as they are. The progress updater starts
     * only when the service is playing and the time view exists.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * For an expandable list, the manager's stored status decides what happens: EXPANDED triggers
     * a new expansion and SAVED a load with a one-day max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio261577_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), plus
     * the playlist's playback state name and current index, in this activity's private
     * preferences. commit writes synchronously, so the values are stored before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) currentPosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        prefsEditor.putString(
                                "playerState",
                                playlist.playbackState.name()
                        );

                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here, rather than in onStop, keeps the position even when the screen is only
        // partly hidden.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * refreshItem is kept only when the refresh action is wanted. If showRefreshAction ran before
     * the menu existed, startProgressWhenReady makes it expand now.
     */
    @Override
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
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The playlist's mode is used, else the service's, else SEQUENTIAL.
        Playlist.ShuffleMode value = null;
        if (value == null) {
            if (playlist != null)
                value = playlist.shuffleMode;
            else if (audioService != null)
                value = audioService.getShuffleMode();
            else
                value = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return value;
    }

    /**
     * Returns true for the items handled here; all others, and the two shuffle items, also go to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The position is saved before expanding so that refreshList, via restoreListPosition,
            // returns to the same row once the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // This screen has no jump-to-track behavior; the item only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Stop goes to the service as an intent carrying its stop action, the same way as the
            // stop button.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass())
                            );
                }
                handled = true;
                break;

            // The share text comes from, in order: the service's now-playing text wrapped in
            // listening_to unless empty or no_track, plus its item's URI when shareable; else the
            // playlist's current item through buildNowPlayingText; else listening_to with the
            // fallback station name. Example: text Song and shareable URI u give
            // listening_to(Song) + " " + u.
            case R.id.share:
                String statusText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (statusText.length() > 0) statusText += " ";
                        statusText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returning from the write-settings screen: if the permission is now granted, the pending
     * sound request moves on to the storage permission step; otherwise the pending values are
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionGroup != -1 && pendingPermissionCode != -1) {
                        requestRingtonePermission(pendingPermissionGroup, pendingPermissionCode);
                    }
                }
                else {
                    pendingPermissionGroup = -1;
                    pendingPermissionCode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the CM_ groups passed by requestRingtonePermission. Only a granted first
     * result sets the sound, for the track position held in pendingPermissionCode, and both
     * pending values are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CM_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CM_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionCode = -1;
    }

    /**
     * The item id is the playlist position the menu was built for and the group picks the action.
     * An id of -1 or an unknown group goes to the base class; every other case returns true, even
     * when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem contextItem;

        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {

            switch (item.getGroupId()) {
                // Sound actions need two grants in turn: the system write-settings permission
                // first, through its settings screen, and then storage access in
                // requestRingtonePermission.
                case CM_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CM_RINGTONE, menuItemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(CM_RINGTONE, menuItemIndex);
                        }
                    }
                    break;

                case CM_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CM_NOTIFICATION_SOUND, menuItemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(CM_NOTIFICATION_SOUND, menuItemIndex);
                        }
                    }
                    break;

                case CM_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CM_ALARM_SOUND, menuItemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(CM_ALARM_SOUND, menuItemIndex);
                        }
                    }
                    break;

                // Shares one row's details rather than what the service is playing; a missing item
                // or playlist shows an error toast instead.
                case CM_SHARE:
                    if (contextShareEnabled) {
                        if (playlist != null) {
                            contextItem = playlist.getItem(menuItemIndex);
                            if (contextItem != null) {
                                String statusText = buildNowPlayingText(contextItem);
                                if (statusText.length() == 0) {
                                    statusText = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleId));
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                                startActivity(shareIntent);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog starts the actual
                // lookup from trackInfoItem.
                case CM_TRACK_INFO:
                    if (playlist != null) {
                        contextItem = playlist.getItem(menuItemIndex);
                        if (contextItem != null) {
                            trackInfoItem = contextItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads a non-live item and plays it once done. A play intent naming the track
                // index, playlist id, manager prefix, title, and a PendingIntent that reloads the
                // saved playlist file is wrapped in a PendingIntent and handed to the cache
                // service, or sent in a DOWNLOAD intent when the cache service is not bound.
                case CM_AUTOCACHE:
                    if (playlist != null) {
                        contextItem = playlist.getItem(menuItemIndex);
                        if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), one for the play request and one for the
                            // playlist reload.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = contextItem.title;
                            // play the track once the download has finished
                            Intent playIntent = new Intent(
                                    "com.teldalio.musicradio.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", menuItemIndex);
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra(
                                    "com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio261577_PlaylistManager.getPrefix()
                            );
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio261577_PlaylistManager.createLoadIntent(this, "Radio261577_playlist.json");
                            playIntent.putExtra(
                                    "com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                            );
                            PendingIntent pendingService = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingService != null) {
                                if (audioCacheService != null)
                                    audioCacheService.downloadItem(
                                            contextItem.uri,
                                            false,
                                            true,
                                            pendingService
                                    );
                                else {
                                    // Without a bound cache service the request goes through an
                                    // intent carrying the URI, the auto-play flag and the play
                                    // PendingIntent.
                                    Intent downloadIntent = new Intent(
                                            "com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", contextItem.uri);
                                    downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", pendingService);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download without auto-play, either directly on the bound cache service or
                // through a DOWNLOAD intent with AUTOPLAY false.
                case CM_CACHE:
                    if (playlist != null) {
                        contextItem = playlist.getItem(menuItemIndex);
                        if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", contextItem.uri);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else audioCacheService.download(contextItem.uri);
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; otherwise the item is ignored.
                case CM_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        contextItem = playlist.getItem(menuItemIndex);
                        if (contextItem != null) {
                            audioCacheService.cancelDownload(contextItem.uri);
                        }
                    }
                    break;

                // Play and resume share the same path: playTrack restarts the chosen position
                // through the service's play action.
                case CM_PLAY:
                case CM_RESUME:
                    playTrack(menuItemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause acts only when the chosen row is the current track of the list the service
                // is playing; auto-play is turned off first.
                case CM_PAUSE:
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass())
                        );
                    }
                    break;

                // Same guard as pause: only the service's current track on this list can be
                // stopped from its row.
                case CM_STOP:
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass())
                        );
                    }
                    break;

                case CM_SET_NEXT:
                    if (audioService != null && playlist != null) {
                        boolean doUpdate = false;
                        // The item's progress is reset to 0 either way. The track is stopped
                        // only when the service is playing this list.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                            doUpdate = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                            doUpdate = true;
                        }
                        // The rows are redrawn only when some progress or playback state was
                        // changed.
                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the item's cached file, directly on the bound cache service or through a
                // DELETE intent naming its URI.
                case CM_UNCACHE:
                    if (playlist != null) {
                        contextItem = playlist.getItem(menuItemIndex);
                        if (contextItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "com.teldalio.musicradio.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                deleteIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", contextItem.uri);
                                startService(deleteIntent);
                            }
                            else audioCacheService.deleteItem(contextItem.uri);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else return super.onContextItemSelected(item);

        return true;
    }

    /**
     * Builds the menu for one row: the position becomes each item's id and a CM_ constant its
     * group, which onContextItemSelected decodes. Invalid positions get no items, and the ring
     * tone entry needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            int position
    ) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        CM_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(CM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Tapping a row plays it; negative positions, which adapters use for unknown rows, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * DIALOG_TRACK_INFO inflates the info layout and keeps it in trackInfoView for onPrepareDialog
     * to fill; OK and cancel both clear showingTrackInfo so it is not restored later.
     * DIALOG_GETTING_TRACK_INFO is an indeterminate spinner whose cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // On cancel the task is stopped, the pending item cleared and the dialog removed,
                // so the next show builds a fresh one. This happens only while a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every show of a managed dialog, including the automatic re-show after recreation,
     * which restarts a lookup that was under way when state was saved.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                // With no item left (the lookup finished or was cancelled before this re-show) the
                // spinner is removed; posting defers the removal until the current showDialog call
                // has returned.
                if (item == null) {
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                else if (item.type.isLiveStream()) {
                    // A live stream gets a status lookup unless its URL equals lastBadHtml, in
                    // which case an empty status is shown at once.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask2.Listener doAsync = new StreamInfoTask2.Listener() {
                            @Override
                            public void onStreamStatus(StreamStatus status) {
                                showTrackInfo(item, status);
                            }
                        };
                        // The task is kept in trackInfoTask so the spinner's cancel and onDestroy
                        // can stop it; its listener result goes through showTrackInfo.
                        StreamInfoTask2 statusTask = new StreamInfoTask2(doAsync);
                        trackInfoTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoTask.Listener doAsync = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year) {
                            // A copy carries the tags, so the playlist item keeps its own title.
                            AudioItem tags = new AudioItem();
                            tags.title = title != null && title.length() > 0 ? title : item.title;
                            tags.album = album;
                            tags.artist = artist;
                            tags.year = year;
                            tags.description = item.description;
                            showTrackInfo(tags, null);
                        }
                    };
                    // Asset paths are relative to the playlist folder when one is set and
                    // non-empty. Example: folder audio and uri a.mp3 open audio/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(doAsync);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) assetName = audioFolder + "/" + assetName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    else {
                        // Any other item is read by URI, so remote files get their tags without
                        // going through the asset manager.
                        StreamInfoTask infoTask = new StreamInfoTask(doAsync);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
                break;

            case DIALOG_TRACK_INFO:
                // Fills the view only while the dialog is meant to be showing and its layout
                // exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                if (trackInfoView != null) {
                    // An empty or missing title is replaced by the track_has_no_title string.
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    // Each optional field shows its heading, divider line and text together when
                    // non-empty, and hides all three otherwise, so no empty section is left in the
                    // dialog.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the restored
                            // trackInfoScrollY can actually be reached.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null)
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * The keys mirror the reads in onCreate. The scroll offset is captured from the live view only
     * while the dialog is showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration-change retain; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops any running lookup so its result does not arrive at a destroyed activity, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Stores the pending request, then either asks for storage access, first showing a rationale
     * dialog when the platform suggests one, or, with access already granted, starts setting the
     * sound at once and clears the pending values.
     */
    private void requestRingtonePermission(int menuItemGroup, final int menuItemIndex) {
        pendingPermissionGroup = menuItemGroup;
        pendingPermissionCode = menuItemIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )) {
                // Positive requests the permission using the stored group as the request code;
                // negative or cancel drops the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int result) {
                                switch (result) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio261577.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionCode = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuItemGroup
                );
            }
        }
        else {
            // Maps the group to its RingtoneManager type; any other group sets nothing but still
            // clears the pending values.
            switch (menuItemGroup) {
                case CM_RINGTONE:
                    setAsRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CM_NOTIFICATION_SOUND:
                    setAsRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CM_ALARM_SOUND:
                    setAsRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Explains why write-settings access is needed; OK opens the system settings page for this
     * app, and the result returns to onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int menuItemGroup, int menuItemIndex) {
        pendingPermissionGroup = menuItemGroup;
        pendingPermissionCode = menuItemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionCode = -1;
                    }
                }
        );
    }

    /**
     * Play, pause and stop act only while the service is bound. Previous and next drive the
     * service when it is playing this list, and otherwise only move the playlist's own cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Hands this list to the service and plays its current index, or index 0 when
                    // there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra(
                                "com.teldalio.musicradio.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0
                        );
                        intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass())
                                );
                    }
                    return;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass())
                                );
                    }
                    return;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(
                                    audioService.getPrevAction(),
                                    null,
                                    this,
                                    audioService.getClass())
                                );
                    }
                    else if (playlist != null) {
                        // With the service on another list, only the cursor moves and the rows are
                        // redrawn; nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass())
                                );
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                case R.id.indicator_repeat:
                    // The playlist's current mode is advanced; without a playlist it starts as OFF.
                    Playlist.RepeatMode value = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (value) {
                        case OFF:
                            setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                            );
                            break;

                        case ONE_TRACK:
                            setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                            );
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                            );
                            break;
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE using the mode getPlaylistMode reports,
                // then shows a toast for the new mode.
                case R.id.indicator_shuffle:
                    if (Playlist.ShuffleMode.SEQUENTIAL == getPlaylistMode())
                        setPlaylistMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on)
                        );
                    else
                        setPlaylistMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off)
                        );
                        break;
            }
        }
    }

    /**
     * True only when both are present and the service's list is the same as this screen's, as
     * judged by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install time, so no check is
     * needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service is treated as a phone; only PHONE_TYPE_NONE, a device with no
     * voice radio, counts as not a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows pause instead of play only when the flag is set and the service is playing this list;
     * otherwise play is shown.
     */
    private void updatePlayButtons(boolean preparing) {
        boolean showPauseBtn = preparing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseBtn)
                playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseBtn)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void startBlinking() {
        if (blinker != null) blinker.start();
    }

    /**
     * Stops the timer only when the time view exists, and leaves it visible so the blink does not
     * end on a hidden frame.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar, looked up again if needed, and the time text to the start.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Records the text in statusText even when the title view is missing, so it can still be saved
     * and restored.
     */
    private void setTrackTitle(String txt) {
        statusText = txt;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(txt);
    }

    private void setTimeText(String txt) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(txt);
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Starts playing a track through the audio service, binding to it first if needed
    private void playTrack(int trackIndex) {
        // The item is read through the adapter, so nothing plays until refreshList has installed
        // one, or while the service is unbound; the playlist cursor is still moved.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the title view makes the next syncPlaybackUi reread the now-playing text for
            // the new track.
            trackTitleView = null;

            // When not yet bound, the same play intent is used for binding; onServiceConnected
            // then brings the controls up to date.
            if (!playerBound) {
                // Bind to AudioService
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else syncPlaybackUi();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int   stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream, and for ring tones a phone radio. Each failure shows its own toast; success hands
     * the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * The manager takes the playlist through a static setter rather than the intent, so
     * setCurrentPlaylist must run before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.teldalio.musicradio.Radio261577.PlaylistManager.action.SAVE",
                null,
                this,
                Radio261577_PlaylistManager.class
        );
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261577_playlist.json");
        Radio261577_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A preferences file opened by name, separate from the activity-private file that
     * saveListPosition uses.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to this list and to the service's list, which can be a different instance,
     * and stores its name under PLAYLIST_MODE. A toast is shown only for non-empty text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode value, String showToast) {
        if (playlist != null) {
            playlist.shuffleMode = value;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", value.name());
                prefsEditor.commit();
            }
        }
        if (showToast != null && showToast.length() > 0 ) showToast(showToast);
    }

    /**
     * Sets the mode through the service and on this list, and stores its name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String showToast) {
        if (audioService != null) audioService.setRepeatMode(value);
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", value.name());
                prefsEditor.commit();
            }
        }
        if (showToast != null && showToast.length() > 0 ) showToast(showToast);
    }

    /**
     * maxAge is passed through in milliseconds with the file name; the manager replies with a
     * loaded or not-loaded broadcast.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent(
                "com.teldalio.musicradio.Radio261577.PlaylistManager.action.LOAD",
                null,
                this,
                Radio261577_PlaylistManager.class
        );
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261577_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the manager an empty list carrying this screen's name, modes and owner, then sends the
     * four resource array ids to expand into it, asking for a save afterwards. The refresh
     * progress shows until the expanded or error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.teldalio.musicradio.Radio261577.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio261577_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261577/radio_playlist_49";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio261577_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261577_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261577_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261577_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261577_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261577_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    // Hands the playlist to the audio service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new list to the service. If the service's list matches the current one, only
        // the playback state is copied. If the service's list is different from the new one,
        // nothing is handed over. Otherwise the new list's cursor is moved to the service's
        // current track.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when its item equals the
                    // service's current item; otherwise the current item is searched in the new
                    // list by identity, then by URI. Example: current item at position 4 in the
                    // new list gives index 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list reports the same state as
                // the old one.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service and a non-empty path, which the service maps to a file location.
     */
    private boolean isCacheFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Formats an item for sharing. Example: title Song, artist A, no album, year 1999 and a
     * shareable URI u give Song (A, 1999) u, then wrapped in listening_to. An item without a title
     * contributes only its URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String statusText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                statusText = title;
                if (haveArtist || haveAlbum || haveYear) {
                    statusText += " (";
                    if (haveArtist) {
                        statusText += artist;
                        if (haveAlbum) statusText += ", " + album;
                        if (haveYear) statusText += ", " + year;
                    } else if (haveAlbum) {
                        statusText += album;
                        if (haveYear) statusText += ", " + year;
                    } else if (haveYear) {
                        statusText += year;
                    }
                    statusText += ")";
                }
                if (item.hasShareableUri()) {
                    if (statusText.length() > 0) statusText += " ";
                    statusText += item.uri;
                }
            }
            else {
                // With no title, the URI alone is used, or nothing when it is empty too.
                if (item.uri != null && item.uri.length() > 0) statusText = item.uri;
            }
        }
        return getString(R.string.listening_to, statusText);
    }

    /**
     * Copies an item and optional stream status into the track info fields that onPrepareDialog
     * displays.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus status) {
        // Listener and bitrate lines appear only for a real status, not the shared empty one.
        // Artist, album and year are the item's tags, if any.
        if (status != null && status != StreamStatus.empty()) {
            String sep = System.getProperty("line.separator");
            // Example: item title Station and song title Tune give Station, a blank line, then
            // Tune, using the platform's line separator.
            trackInfoTitle = status.getSongTitle().length() > 0 ? item.title + sep + sep + status.getSongTitle() : item.title;
            trackInfoShoutcast =
                    getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                            getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + sep +
                            getString(R.string.metadata_peak_listeners, status.peakListeners) + sep +
                            getString(R.string.metadata_max_listeners, status.maxListeners) + sep +
                            getString(R.string.metadata_bitrate, status.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap to the main-thread handler,
     * since the listener may run away from the UI flow that showed the spinner.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus status) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                fillTrackInfo(item, status);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Installs or updates the adapter, restores the scroll position, then acts on auto-play.
     * autoPlayTrack is cleared after one attempt; autoPlayPending is cleared only when the service
     * is bound and the list exists.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        // update the screen with new list items
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261577)
            );
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts when the service is stopped, or paused on another list. A paused
                // service on this list is left paused.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList))
                    playTrack(0);
            } else return;
            autoPlayPending = false;
        }
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise startProgressWhenReady
     * makes onCreateOptionsMenu do it once the menu is built.
     */
    private void showRefreshAction() {
        boolean newShowing = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            newShowing = false;
        }
        startProgressWhenReady = newShowing;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; back or an outside
     * tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener btnClickListener,
    DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, btnClickListener)
            .setNegativeButton(android.R.string.cancel, btnClickListener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reflects the service's broadcasts in the controls and rows, but only while the service plays
     * this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show pause and stop any blink; Stopped resets the progress
                // and shows play; Paused shows play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // The title is blanked unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        showsAlbumArt();
                        showsTimeText();
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                }

                // Rows are redrawn after any state change so their playing and paused marks follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    showsTimeText();
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message changes nothing.
                String msg = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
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
     * Applies the manager's results. Loaded and expanded lists replace the screen's list with
     * repeat reset to OFF, a failed load starts an expansion, and an expansion error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldalio.musicradio.Radio261577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is worked out before the field is replaced: true when the service is
                // bound and its list is null or the same as the old one. Example: service bound
                // with no list gives true; service unbound gives false, which keeps the later
                // service calls from running with a null service.
                boolean sameList = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode runs while the field still holds the old list, so the shuffle
                // mode carries over to the loaded list.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio261577_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // By the time syncServicePlaylist runs, the field already holds the loaded
                    // list. The list is then shown and saved again.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    showsAlbumArt();
                    showsTimeText();
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.teldalio.musicradio.Radio261577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Falls back to expanding the track resources when no saved list could be loaded.
                expandPlaylist();
            }
            else if ("com.teldalio.musicradio.Radio261577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, without the save, because the expand intent already
                // asked the manager to save.
                boolean sameList = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio261577_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Runs even when no list came back, so the progress indicator always stops.
                hideRefreshAction();
            }
            else if ("com.teldalio.musicradio.Radio261577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            }
            else if ("com.teldalio.musicradio.Radio261577.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect here.
                String value = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch(status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and the service's playback
     * state, off the main thread. doInBackground returns whether anything changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Radio261577    owner;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean modified = false;
            // Work happens only when both a playlist and a bound cache service exist; without the
            // audio service only the pin and file checks run.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean online = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared in place of
                    // its current item.
                    AudioItem current = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean sameTrack = item.isSameAs(current);
                            // A pinned entry whose file is gone loses its pin; a downloaded entry
                            // is pinned when its file exists, or reset to NONE when it does not.
                            // Both count as a change.
                            if (owner.audioCacheService.isItemPresent(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);
                                // A pinned item keeps its pin only with its file
                                // present. Otherwise the pin is removed.
                                if (cacheItem.pinned) {
                                    if (!owner.isCacheFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(key, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.isCacheFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted only while the network is
                                // connected, and only for downloadable, non-live items.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) owner.audioCacheService.download(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !sameTrack)) {
                                    owner.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is left as it is.
                            if (sameList && sameTrack) {
                                CacheItem.CacheState playState;
                                if (owner.audioService.isPlaying()) {
                                    playState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!owner.audioService.isPaused()) continue;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemState(key, playState);
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the pin and file rules are applied, skipping
                    // pinned entries whose files exist and entries that are not DOWNLOADED.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (owner.audioCacheService.isItemPresent(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    if (owner.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (owner.isCacheFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return modified;
        }

        /**
         * Redraws the rows only when the task was not cancelled, something changed and the list
         * view still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled() && ((Boolean)result) && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
