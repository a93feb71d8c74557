/*
 * Drives a radio screen that shows a playlist, plays it through a bound AudioService and keeps the
 * on-screen controls in step with that service. The playlist is built directly from resource
 * arrays in onCreate, or, when Playlist.isExpandable says so, requested from
 * Radio261572_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into the
 * shared playlist field. Playback commands go out as intents to AudioService, while
 * AudioServiceReceiver updates title, time and buttons only while the service plays the playlist
 * this screen holds. The item context menu adds a track info dialog, sharing, setting an item as a
 * ringtone, notification or alarm sound through a two-step permission flow, and cache download
 * actions. The service is bound in onStart and unbound in onStop, and the three receivers follow
 * the same pair.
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
 * Serves as its own click listener for the control buttons and as both the item-click and
 * context-menu listener that refreshPlaylistAdapter hands to PlaylistAdapter, so list taps arrive
 * in onItemClick and long presses in onCreateContextMenu.
 */
public class Radio261572 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugMode = true;

    /**
     * Static, so one ParentChecker is shared by every instance of this screen; it is consulted
     * only by isParentReachable with the "material" key.
     */
    private static ParentChecker themeChecker = new ParentChecker();
    /**
     * Tint for the playback buttons and the title and time text; applyThemeColor overwrites it, so
     * this starting value survives only when no color is passed and the toolbar_theme attribute
     * does not resolve.
     */
    private int themeColor = -536870913;
    /**
     * Set only by onToolbarSwatchReady when a background other than -1 arrives, and then also used
     * as the music_controls background.
     */
    private int toolbarColor;
    /**
     * Recomputed on every applyThemeColor call: first copied from themeColor, then derived from
     * the toolbar theme when that attribute resolves.
     */
    private int accentColor = -536870913;

    /**
     * Last text given to setTrackTitle, kept even when no title view exists; it is saved as
     * "StatusText", shown again in onCreate, and compared with the no_track string by the service
     * receiver to decide whether to blank the title.
     */
    private String statusText;
    /**
     * -1 means no station chosen yet; onCreate swaps in StationNames.getDefaultId, and the id only
     * names the station in share messages when nothing better is available.
     */
    int stationId = -1;

    /**
     * Filled in by playerConnection from the binder and cleared in onDestroy; onStop unbinds but
     * keeps the reference, so a later onStart may still see the earlier service object. Every use
     * checks it for null.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected and serviceBinding as soon as bindService is
     * called; onStart binds only when both are false, so no second bind is issued while the first
     * is still connecting.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Bound through cacheConnection; while it is null the cache context-menu actions fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each receiver is created and registered with the LocalBroadcastManager in onStart only when
     * its field is null, then unregistered and nulled in onStop, so every start and stop cycle
     * registers it exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Process-local broadcast bus shared by the three receivers; obtained in onCreate, before
     * onStart needs it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Sound request in flight: the code is the context-menu group 1, 2 or 3 (ringtone,
     * notification, alarm) and the action is the list position, with -1 in either meaning nothing
     * pending. They carry the request across the write-settings screen and the storage permission
     * prompt and are reset to -1 when it ends.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionAction = -1;

    /**
     * Gate the ringtone, notification, alarm and share entries of the item context menu and their
     * handlers in onContextItemSelected; with these values, sharing is the only one of the four
     * offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareVisible = true;
    /**
     * Remembers that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item, which calls expandPlaylist; onCreate sets
     * it together with playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * Asks the next refreshPlaylistAdapter or service connection to start track 0; onCreate resets
     * it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation captured once in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is tried
     * once, by refreshPlaylistAdapter or by the service connection, whichever first has both a
     * playlist and the service, and then reset to -1 so it never replays.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Visibility phase of the blinking time display; the blink runnable flips it on each tick.
     */
    private boolean timeBlinkState = false;

    /**
     * One Toast reused by showToast; each new message replaces its text and shows it again.
     */
    private Toast toast = null;

    /**
     * Found lazily by setTimeText and reused by the progress updater and the blink runnable.
     */
    private TextView currentTimeView;

    /**
     * Set up in onCreate with a LinearLayoutManager, which lays rows out vertically by default;
     * its adapter is created once in refreshPlaylistAdapter and redrawn with notifyDataSetChanged
     * after most state changes.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist this screen shows. It is built locally in onCreate, replaced by the manager's
     * playlist on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and swapped for the service's own
     * instance in onServiceConnected when isSameAs matches, so screen and service then share one
     * object.
     */
    private Playlist playlist;

    /**
     * Cached title view; onStop and playTrack null it, which also tells updatePlaybackUi to fetch
     * the now-playing text again.
     */
    private TextView trackTitleView;

    /**
     * True while the track info dialog (id 2) is meant to be visible; both ways of closing it
     * clear the flag, and it is saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated each time dialog 2 is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The fields from here down to trackInfoDescription hold what the track info dialog shows; the
     * info callbacks fill them and onSaveInstanceState stores each one, so a recreated activity
     * shows the same text. trackInfoScrollY is the ScrollView offset reapplied after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private TrackInfoLoader trackInfoLoaderRef;

    /**
     * Item whose info is being fetched behind the progress dialog (id 3); set before
     * showDialog(3), read in onPrepareDialog, cleared when the result arrives or the request is
     * cancelled, and parcelled on save so onCreate knows a request was running.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's uri by isNewTrackHtml to decide whether its status is fetched;
     * saved under "LastBad7Html". Being volatile, a write on one thread is seen by reads on any
     * other.
     */
    volatile String lastBadHtml;

    /**
     * Refresh item found in onCreateOptionsMenu, null when the menu has no refresh entry;
     * startRefreshAnimation and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Looked up lazily and null-checked at each use, since the controls come from the inflated
     * stub.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Found only when a Stopped state arrives and cleared in onStop; the position code checks it
     * and otherwise updates just the time text.
     */
    private SeekBar seekBar;

    /**
     * Cancelled and dropped in onStop; CacheSyncTask.onPostExecute checks isCancelled, so a
     * cancelled run does not redraw the list.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the playlist comes from Radio261572_PlaylistManager (load, expand, save) rather
     * than from the resource arrays; it decides the save in onStop and the catch-up in onRestart,
     * and is saved across recreation.
     */
    private boolean playlistExpandable;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: controls stub, buttons, list, restored state, intent
     * extras, then the playlist. Restored state has to come before the playlist step, because a
     * showing or pending track info request changes the maximum age passed to the load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio261572_activity_title);

        // Inflates radio_controls in place of the stub; NO_ID lets the inflated root keep the id
        // from its own layout. If nothing is inflated, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            android.view.View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(android.view.View.GONE);
            }
        }

        // Each button gets this activity as listener only if the layout provides it.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Keeps an id set earlier; otherwise falls back to the default station id.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // also true while a track info request was still running when the state was saved
        boolean trackInfoPending;
        // A non-null bundle means the activity is being recreated, so track info, status text and
        // menu flags are read back under the same keys onSaveInstanceState wrote.
        boolean restoringState = (savedInstanceState != null);
        if (restoringState) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelled item means an info request was still in flight at save time; it counts
            // as pending even if the dialog itself was not showing.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, which is also what a save without a showing dialog yields, since the
            // offset is only written then.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the saved title at once, before the service reconnects.
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no second job is started here and the
        // screen waits for the manager's broadcasts.
        if (!Radio261572_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261572_track_types, R.array.Radio261572_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 86,400,000 ms, the same value as 1440 * 60 * 1000 in onRestart, unless
                // the track info dialog was showing or its request pending, in which case 0 is
                // passed. Example: a fresh start with no dialog passes 86,400,000.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Non-expandable playlist, built synchronously from the four resource arrays.
                // playlist and audioService are both still null at this point, so getPlaylistMode
                // yields SEQUENTIAL.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261572/radio_playlist_42";
                // addTracks returns the builder that the remaining settings are applied to and
                // built from.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio261572_track_files,
                        R.array.Radio261572_track_titles, R.array.Radio261572_track_descriptions,
                        R.array.Radio261572_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                // Attaches the adapter at once; with no service bound yet, its autoplay step does
                // nothing.
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the saved flags are kept; only a first launch recomputes
            // expandability, and the refresh action is needed exactly when the playlist is
            // expandable.
            if (!restoringState) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio261572_track_types, R.array.Radio261572_track_files);
            }

            // refreshMenuItem is still null here, so this only sets startProgressPending and the
            // spinner starts once onCreateOptionsMenu finds the refresh item.
            if (Radio261572_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive the tint from the toolbar theme's text color;
        // onToolbarSwatchReady may retint later.
        applyThemeColor(-1);
    }

    /**
     * Rebinds the service, registers the three receivers and refreshes the controls; onStop undoes
     * each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither connected nor connecting. The START action and player type 3
        // travel in the bind intent, and BIND_AUTO_CREATE creates the service if it is not
        // running.
        if ((!serviceBound && !serviceBinding)) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Service state, now-playing text, position, track changes and errors;
        // AudioServiceReceiver ignores them unless the service plays this screen's playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Outcome of SetRingtoneService, which setItemAsSound starts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Results of the load, expand and save requests sent by loadPlaylistWithMaxAge,
        // expandPlaylist and savePlaylistToFile.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261572.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261572.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261572.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null and this does nothing until
        // onServiceConnected calls it; after a restart the reference kept from the earlier binding
        // lets it run at once.
        updatePlaybackUi();
    }

    /**
     * Saves the expandable playlist, then tears down what onStart set up: cancels the cache task,
     * unbinds, unregisters the receivers and forgets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio261572_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed binding is undone; both flags are reset so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on next use, and a null trackTitleView makes
        // updatePlaybackUi refill the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressPending, so a recreated menu does not restart the spinner.
        stopRefreshAnimation();
    }

    /**
     * The share and refresh items are kept or removed by shareVisible and needRefreshAction each
     * time the menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured for the animation methods; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261572_activity_title);
    }

    /**
     * Writes every key onCreate reads back; the scroll offset is written only while the info
     * dialog is showing, otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an in-flight request is parcelled; its absence tells onCreate no request was
        // running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
     * Only for expandable playlists: refreshes the ad and reacts to what the manager did while the
     * screen was stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio261572_PlaylistManager.getStatus(this);
            // EXPANDED starts a fresh expansion; SAVED reloads the file with a maximum age of 1440
            // * 60 * 1000 = 86,400,000 ms; any other status leaves the playlist as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylistWithMaxAge(1440 * 60 * 1000);
                }
            }
        }
    }

    /**
     * Stores the list scroll row and playlist state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info request and drops the item and service references before the activity
     * goes.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Loads the banner into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 means no swatch color and leaves the control bar as it is; the text color
     * is passed on, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int primaryText) {
        if (background != -1) {
            toolbarColor = background;

            LinearLayout controller = (LinearLayout) findViewById(R.id.music_controls);
            if (controller != null) {
                controller.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(primaryText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress shown while
     * info is fetched. Each is created once and prepared on every showDialog; removeDialog(3)
     * discards dialog 3 so the next request builds and prepares a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so a later state save does
                                // not reopen the dialog.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running request, forgets its item and discards the
                        // dialog so the next request starts afresh; with no task running the
                        // dialog just closes.
                        if (pendingTask != null) {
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
     * For dialog 2 copies the info fields into the view; for dialog 3 starts fetching info for
     * pendingItem. Starting the fetch here means it runs on every showDialog(3), not only the
     * first.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section (heading, divider line, text) is shown only when its value is non-empty
            // and set to GONE otherwise, so a track with no artist has no empty artist row.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved offset is reapplied in a posted runnable, after the dialog has
                        // been laid out; this only happens when a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams first, then asset files, then any other uri; every path that starts a
            // task stores it in pendingTask so cancel and onDestroy can stop it.
            final AudioItem selectedItem = pendingItem;
            if (selectedItem != null) {
                // A live stream's status is fetched only when its uri differs from lastBadHtml;
                // for a matching uri the dialog opens at once with an empty status, showing just
                // title and description.
                if (selectedItem.type.isLiveStream()) {
                    if (isNewTrackHtml(selectedItem.uri)) {
                        pendingItem = selectedItem;
                        StreamInfoTask2 statusTask = new StreamInfoTask2(new StreamInfoTask2.Listener() {
                            @Override
                            public void onStreamStatus(StreamStatus status) {
                                // Called when the status fetch ends; showTrackInfo moves the
                                // remaining work onto the handler.
                                showTrackInfo(selectedItem, status);
                            }
                        });
                        pendingTask = statusTask;
                        statusTask.execute(new String[]{selectedItem.uri});
                        return;
                    }
                    showTrackInfo(selectedItem, StreamStatus.empty());
                    return;
                }

                pendingItem = selectedItem;
                // Shared by the asset and url paths: closes the progress dialog and opens dialog 2
                // with the tags found, using the item's own title when the tag title is empty and
                // the item description in place of stream details.
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : selectedItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = selectedItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Assets are opened relative to the playlist folder. Example: folder "music" and
                // uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves "a.mp3".
                if (selectedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    pendingTask = assetTask;
                    try {
                        String fileName = selectedItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(selectedItem, StreamStatus.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other non-live item is read from its uri by StreamInfoTask.
                StreamInfoTask urlTask = new StreamInfoTask(infoListener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{selectedItem.uri});
                return;
            }

            // Nothing to look up: the progress dialog is removed right after it appears.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Routes the control buttons by view id. Play, pause and stop need a bound service, while
     * previous and next fall back to moving the local playlist index when the service is not
     * playing this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands this playlist to the service and starts it at the current index, or 0
                // without a playlist; startService keeps the service running on its own, apart
                // from the binding.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this playlist, only the local current index
                // moves and the list is redrawn; nothing starts playing.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerViewAdapter = playlistView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerViewAdapter = playlistView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The playlist's current mode is advanced; without a playlist it starts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {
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
     * Negative indexes are ignored; any other tap starts that track.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Result of the write-settings screen opened with request code 50: when the permission is now
     * granted and a request is pending, it moves on to the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPermissionAction != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingPermissionAction);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionAction = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types setSoundWithPermission passes to
     * requestPermissions; on a grant the stored list position is set as ringtone, notification or
     * alarm. An empty grantResults counts as denied, and the pending values are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionAction = -1;
    }

    /**
     * Encodes the action in the menu group id and the list position in the item id, which
     * onContextItemSelected decodes. Nothing is added for an invalid position; sound and share
     * entries appear only when their flags allow, and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateContextMenu, and -1 means no position,
        // so the item belongs to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean logEvent = false;

        // Groups match onCreateContextMenu (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info);
        // 11 to 19 are the cache and playback actions below, and any other group goes to the
        // superclass.
        int group = item.getGroupId();
        switch (group) {
            // showDialog(3) leads to onPrepareDialog, which starts the info request for
            // pendingItem, so the field must be set first.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            // Sound entries take two permission steps: WRITE_SETTINGS first, through the settings
            // screen if needed, then storage inside setSoundWithPermission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    String messageToSend = null;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            // describeTrack wraps the item in the listening_to text; if the result
                            // is empty, the station name is used instead.
                            messageToSend = describeTrack(selectedItem);
                            if (messageToSend.length() == 0) {
                                messageToSend = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageToSend);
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
                break;

            // Download then play: a PLAY intent for this position is wrapped in a PendingIntent
            // and given to the cache service as its autoplay intent with the download request.
            // Only downloadable items that are not live streams qualify.
            case 11:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if ((playlistItem != null) && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Separate RequestCodes.next values keep the play PendingIntent and the
                        // nested load PendingIntent distinct, since PendingIntents with the same
                        // request code and equal intents are treated as one.
                        int fileSelectRequest = RequestCodes.next();
                        Playlist selectedPlaylist = playlist;
                        String selectedTitle = playlistItem.title;

                        Intent intent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
                        intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                        if (selectedPlaylist != null) {
                            intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }
                        intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261572_PlaylistManager.getActionPrefix());
                        if ((selectedTitle != null) && !selectedTitle.isEmpty()) {
                            intent.putExtra("com.teldalio.musicradio.extra.TITLE", selectedTitle);
                        }
                        // The play intent also carries a PendingIntent that loads
                        // "Radio261572_playlist.json" through the manager, next to the playlist id
                        // and the manager's action prefix.
                        Intent loadIntent = Radio261572_PlaylistManager.createLoadIntent(this, "Radio261572_playlist.json");
                        intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0));

                        PendingIntent fileSelectedIntent = PendingIntent.getService(this,
                                fileSelectRequest, intent, 0);
                        if (fileSelectedIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadItem(playlistItem.uri, false, true, fileSelectedIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", fileSelectedIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: the same path without autoplay, directly when bound or by intent
            // otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if ((playlistItem != null) && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(playlistItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                logEvent = true;
                break;

            // Pause here, and stop in the next group, act only when this position is the current
            // track of the playlist the service is playing; setAutoPlay(false) is applied before
            // the command.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = (playlistActive && playlist.isCurrentIndex(position));

                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = (playlistActive && playlist.isCurrentIndex(position));

                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Resets the item's saved progress to 0. For the current track playback stops first
            // and the list is redrawn even without the cache service; for any other track both the
            // reset and the redraw need the cache service.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean cacheReset = false;
                    boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = (playlistActive && playlist.isCurrentIndex(position));
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        cacheReset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            cacheReset = true;
                        }
                    }

                    if (cacheReset) {
                        RecyclerView.Adapter recyclerViewAdapter = playlistView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly when bound, otherwise through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", playlistItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(playlistItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups are passed to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Items that set handled stop here; the rest, including the shuffle items, also go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                int descriptionId = R.string.listening_to;

                String messageToSend = "";
                // With a track loaded, the message is the now-playing text inside listening_to,
                // unless that text is empty or the no_track string, followed by the item's uri
                // when it is shareable. Example: text "Song" and a shareable uri give the
                // listening_to text for "Song", a space, then the uri.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        messageToSend = getString(descriptionId, nowPlaying);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.hasShareableUri()) {
                        if (messageToSend.length() > 0) {
                            messageToSend += " ";
                        }
                        messageToSend += item1.uri;
                    }
                } else {
                    // No service track: the local current item is described instead, if one is
                    // selected.
                    if ((playlist) != null && (playlist.getCurrentIndex() != -1)) {
                        AudioItem item2 = playlist.getCurrentItem();
                        messageToSend = describeTrack(item2);
                    }
                }

                // Falls back to naming the station when nothing else produced text.
                if (messageToSend.length() == 0) {
                    messageToSend = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageToSend);

                startActivity(shareIntent);

                handled = true;
                break;
            // Stores the scroll row before rebuilding, so refreshPlaylistAdapter can restore it
            // when the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items are handled only with a playlist present; without one they fall through
            // to the superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds a playlist that isSameAs matches with the local one;
        // most receivers and buttons act only then.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS is checked at runtime only from API 23 (M); earlier versions count as
     * granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than NONE does.
     */
    private boolean hasPhoneService() {
        boolean hasService;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasService = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasService = true;
        }

        return hasService;
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; callers here pass one of the three
     * handled types, and anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        String activityTypeForAnalytics = "Radio";
        return activityTypeForAnalytics.toLowerCase() + "_event";
    }

    /**
     * Runs only while the service plays this playlist. The title is refilled only when
     * trackTitleView was cleared, a position of -1 shows "0:00", and while playing progressUpdater
     * is posted 1000 ms ahead to keep the time moving.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int millisecs = audioService.getPosition();
                String seekText = (millisecs != -1) ? TimeFormatter.format(millisecs) : "0:00";
                setTimeText(seekText);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service plays this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean pauseVisible = playing && isPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(android.view.View.GONE);
            } else {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * Shows the service position and, while it plays, re-posts itself 1000 ms later on the seek
     * bar or the time view, so the chain ends once playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int millisecs = audioService.getPosition();
                    if (millisecs != -1) {
                        seekBar.setProgress(millisecs);
                        String seekText = TimeFormatter.format(millisecs);
                        setTimeText(seekText);
                    } else {
                        seekBar.setProgress(millisecs);
                        String seekText = "0:00";
                        setTimeText(seekText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int millisecs = audioService.getPosition();
                    if (millisecs != -1) {
                        String seekText = TimeFormatter.format(millisecs);
                        setTimeText(seekText);
                    } else {
                        String seekText = "0:00";
                        setTimeText(seekText);
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTimeText(String timeText) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. The manager's
     * current playlist is first replaced by an empty one with the same name, source, shuffle mode,
     * repeat OFF and owner as the one built in onCreate; the result arrives as PLAYLIST_EXPANDED,
     * and SAVE_AFTER_EXPANDING asks for it to be saved to "Radio261572_playlist.json".
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.teldalio.musicradio.Radio261572.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio261572_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261572/radio_playlist_42";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio261572_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261572_track_files);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261572_track_titles);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261572_track_descriptions);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261572_track_types);

        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261572_playlist.json");
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll row and handles any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio261572);
            playlistView.setAdapter(newAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay needs both a playlist and the service; without the service the requests stay
        // for onServiceConnected. A requested track starts only if the service is stopped, or
        // paused on another playlist. Example: AutoPlayTrack 3 with the service stopped plays
        // track 3, and autoPlayTrack becomes -1 either way.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing requested: returns without touching autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; separate from the activity's
     * own getPreferences file used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        int mode = Context.MODE_PRIVATE;
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", mode);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The playlist's mode is used, else the service's, else SEQUENTIAL.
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
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then stores its name under "PLAYLIST_MODE". Menu callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist selectedPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (selectedPlaylist != null) {
            selectedPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread and returns once the value is
                // stored.
                edit.commit();
            }
        }

        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }

    /**
     * Goes through the service's setter, then the local playlist, and stores the name under
     * "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }

    /**
     * -1 means derive the color from the toolbar theme's text color, and if toolbar_theme does not
     * resolve the previous themeColor stays; any other value is used as given. SRC_IN tints the
     * play, pause and stop icons while keeping their shape, and the title and time text take the
     * same color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // Starts as themeColor and is replaced by the theme's accent when toolbar_theme resolves.
        accentColor = themeColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With no menu item yet this only records the request in startProgressPending; with one it
     * expands the item's action view.
     */
    private void startRefreshAnimation() {
        startProgressPending = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Moves the local index, then starts the track through the service. The item comes from the
     * adapter, so nothing plays without an adapter or a service, and setAutoPlay(false) is set
     * before the start command.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Forces the next updatePlaybackUi to read the new now-playing text.
            trackTitleView = null;

            // If the binding is gone, the start intent is reused to bind again and the UI updates
            // on connection; otherwise it updates now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is stored even when no title view exists, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Requests "Radio261572_playlist.json" from the manager with the given maximum age; the answer
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the playlist instead.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.teldalio.musicradio.Radio261572.PlaylistManager.action.LOAD", null, this,
                Radio261572_PlaylistManager.class);
        loadIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261572_playlist.json");
        loadIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. Examples: null gives false,
     * and a uri equal to lastBadHtml gives false.
     */
    private boolean isNewTrackHtml(String html) {
        boolean isNew = false;

        if ((html != null) && !html.equals(lastBadHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Clears the pending request, then posts the dialog work to handler, which runs it on the
     * thread that created the activity.
     */
    private void showTrackInfo(final AudioItem selectedItem, final StreamStatus status) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    String shoutcastStatus = "";
                    // With a status, the title gets the stream's song title after two line
                    // separators, and the stream text lists online state, current and unique
                    // listeners, peak, maximum and bitrate, one per line. Without one the item
                    // title stands alone and the stream section stays empty.
                    if ((status != null) && (status != StreamStatus.empty())) {
                        if (status.getSongTitle().length() > 0) {
                            trackInfoTitle = selectedItem.title + newline + newline + status.getSongTitle();
                        } else {
                            trackInfoTitle = selectedItem.title;
                        }

                        shoutcastStatus = getString((status.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;

                        shoutcastStatus += getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, status.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, status.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, status.bitrate);
                    } else {
                        trackInfoTitle = selectedItem.title;
                    }
                    trackInfoShoutcast = shoutcastStatus;

                    // Tag fields do not apply on this path and are blanked, so their sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewTrackHtml(selectedItem.uri);
                }
            });
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track the service is on. With
     * no service playlist it is handed over directly. If the service's playlist matches the
     * screen's, only the playback state is copied. Otherwise, unless isSameAs holds, the method
     * returns and the service keeps its own; if it holds, the service's current index is reused
     * or, when it is -1 or points at another item than the one playing, looked up in the new list
     * by item and then by uri.
     */
    private void applyServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: servicePlaylist index 4 holds an item other than the one playing,
                    // which the new list has at 6; the lookup returns 6 and, being valid, it
                    // becomes the new current index.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks external storage, the playlist, the index and the item kind before starting
     * SetRingtoneService, with its own toast for each failure. Live streams cannot be set, and a
     * ringtone also needs phone service.
     */
    private void setItemAsSound(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {

                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type; its result comes back through
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second permission step. Type and position are stored first because the storage prompt
     * answers later in onRequestPermissionsResult, which reads them. With storage already granted
     * the item is set at once and the pending values cleared.
     */
    private void setSoundWithPermission(final int type, int position) {
        pendingRequestCode = type;
        pendingPermissionAction = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean show2 = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When a rationale is due, OK requests the permission with pendingRequestCode as
            // request code; the other button or cancelling drops the request.
            if (show2) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio261572.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionAction = -1;
                    }
                };
                int messageId = R.string.file_save_permission_request;

                String message = getString(messageId);
                showChoiceDialog(message, listener, cancelListener);
                return;
            }
            // No rationale needed: asks directly, with the sound type as request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // 1, 2 and 3 map to ringtone, notification and alarm, matching the context-menu groups.
        switch (type) {
            case 1:
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionAction = -1;
    }

    /**
     * First permission step: OK opens the system write-settings page for this package with request
     * code 50, answered in onActivityResult. Cancel, any other button or dismissing the dialog
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int position) {
        pendingRequestCode = type;
        pendingPermissionAction = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean handled = false;
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                        startActivityForResult(intent, 50);
                        handled = true;
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionAction = -1;
                        handled = true;
                        break;
                }

                if (!handled) {
                    pendingRequestCode = -1;
                    pendingPermissionAction = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionAction = -1;
            }
        };
        int messageId = R.string.write_settings_permission_request;

        String message = getString(messageId);
        showChoiceDialog(message, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)";
     * title with only album "B" gives "T (B)"; a title alone gives "T". A shareable uri is
     * appended after a space, and an item without a title is represented by its uri. The result is
     * always wrapped in listening_to, so a null item yields that text with an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String readable = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    readable = title + " (";
                    if (hasArtist) {
                        readable = readable + artist;
                        if (hasAlbum) {
                            readable = readable + ", " + album;
                        }
                        if (hasYear) {
                            readable = readable + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            readable = readable + album;
                            if (hasYear) {
                                readable = readable + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                readable = readable + year;
                            }
                        }
                    }
                    readable = readable + ")";
                } else {
                    readable = title;
                }

                if (item.hasShareableUri()) {
                    if (readable.length() > 0) {
                        readable = readable + " ";
                    }
                    readable = readable + item.uri;
                }
            } else {
                String link = item.uri;
                if ((link != null) && (link.length() > 0)) {
                    readable = item.uri;
                }
            }
        }

        int descriptionId = R.string.listening_to;

        return getString(descriptionId, readable);
    }

    /**
     * Puts the local playlist into the manager's shared slot, which expandPlaylist also fills,
     * before the SAVE intent goes out.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.teldalio.musicradio.Radio261572.PlaylistManager.action.SAVE", null, this,
                Radio261572_PlaylistManager.class);
        saveIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261572_playlist.json");
        Radio261572_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, 0 when there is none, plus the playlist's playback state
     * and current index, in the activity's own preferences; does nothing without a layout manager.
     */
    private void saveListPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * Scrolls to the stored row, 0 if none was stored.
     */
    private void restoreListPosition() {
        int listIndex = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", listIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on that
     * thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles the cache records of every playlist item with the files on disk and, when the
     * service is bound, with what it is playing; runs in the background and returns whether any
     * record changed. Both loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean cacheChanged = false;

            if ((playlist != null) && (cacheService != null)) {
                // Queued downloads are started only on Wi-Fi.
                boolean downloadAllowed = NetworkState.isWifi();
                if (audioService != null) {
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is the empty item, so
                    // no row counts as the playing source.
                    AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = playlist.size();
                    for (int playlistIndex = 0; playlistIndex < playlistSize; playlistIndex++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = playlist.getItem(playlistIndex);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean sourceMatches = playlistItem.isSameAs(currentItem);

                            if (cacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A pinned record loses its pin when its file name is empty or the
                                // file no longer exists. An unpinned DOWNLOADED record is pinned
                                // when the file exists and reset to NONE when it does not; both
                                // count as a change.
                                if (cacheItem.pinned) {
                                    if ((cacheService == null) || (cacheItem.fileName == null) ||
                                            (cacheItem.fileName.length() <= 0) || !(new File(cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                        cacheService.setItemFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if ((cacheService != null) && (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) && (new File(cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                            cacheService.setItemFlag(uri, true);
                                        } else {
                                            cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items start downloading when allowed and the item is
                                // downloadable and not live. Otherwise a PLAYING or STREAMING
                                // record that is not the service's current source is set to
                                // STOPPED.
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        cacheService.download(playlistItem.uri);
                                    }
                                } else {
                                    if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                            (!playlistPlaying || !sourceMatches)) {
                                        cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current source mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED when paused; a stopped player leaves the record
                            // unchanged.
                            if (playlistPlaying && sourceMatches) {
                                CacheItem.CacheState playerState = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    playerState = CacheItem.CacheState.PAUSED;
                                }

                                if (playerState != null) {
                                    cacheService.setItemState(uri, playerState);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; download and playback states
                    // are not touched.
                    int playlistSize = playlist.size();
                    for (int playlistIndex = 0; playlistIndex < playlistSize; playlistIndex++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = playlist.getItem(playlistIndex);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            if (cacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if ((cacheService == null) || (cacheItem.fileName == null) ||
                                            (cacheItem.fileName.length() <= 0) || !(new File(cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                        cacheService.setItemFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if ((cacheService != null) && (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) && (new File(cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                            cacheService.setItemFlag(uri, true);
                                        } else {
                                            cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            // Redraws the list only for a finished, non-cancelled run that changed something.
            if (!this.isCancelled() && cacheChanged && (playlistView != null)) {
                RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Completes a binding started in onStart or playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The binder exposes the service through serviceRef.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service paused on this playlist starts the time display blinking.
            if ((audioService != null) && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // If the service holds a non-empty playlist that isSameAs ours, the screen adopts the
            // service's object so both share index and state; if the service has none or an empty
            // one, it receives ours. A different non-empty playlist is left playing.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();

                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A requested track plays only when the service is stopped, or paused on another
                // playlist, and the request is consumed either way; otherwise a pending autoplay
                // starts track 0.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);

                        autoPlayPending = false;
                    }
                }
            }
        }

        // Only serviceBound is cleared; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Radio261572_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoLoaderRef = null;
        }
    };

    /**
     * Toggles the time view between INVISIBLE and VISIBLE on each tick, the very first tick hiding
     * it since timeBlinkState starts false. The state receiver starts it on pause and, on stop,
     * play or prepare, stops it and makes the time visible again.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibilityFlag;
                if (timeBlinkState) {
                    visibilityFlag = android.view.View.VISIBLE;
                } else {
                    visibilityFlag = android.view.View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibilityFlag);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Applies service broadcasts to the controls, but only while the service plays this screen's
     * playlist; anything else is dropped before any action is handled.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean actionFromThisPlaylist = isPlaylistPlaying();
            if (!actionFromThisPlaylist) {
                return;
            }

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant, as
                // Enum.valueOf throws for anything else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerState);
                switch (playbackState) {
                    // Stopped resets the seek bar and time, shows play, stops the blinking with
                    // the time visible, and blanks the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Paused shows play and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Playing refreshes title and position, which also posts the progress updater,
                    // and stops the blink.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button while
                    // the position restarts at "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so its rows reflect the new state.
                RecyclerView.Adapter recyclerViewAdapter = playlistView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else {
                // The position extra, 0 when missing, drives the seek bar when present and always
                // the time text.
                if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String minuteSeconds = TimeFormatter.format(seekPosition);
                        setTimeText(minuteSeconds);
                    } else {
                        int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                        String minuteSeconds = TimeFormatter.format(seekPosition);
                        setTimeText(minuteSeconds);
                    }
                } else {
                    // Empty text becomes the no_track string. Non-empty text arriving while the
                    // service is stopped and the title shows something other than no_track blanks
                    // the title instead. Example: stopped with title "Song" and new text "Song 2"
                    // gives an empty title.
                    if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String sourceTagText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                        if ((sourceTagText == null) || (sourceTagText.length() == 0)) {
                            sourceTagText = getString(R.string.no_track);
                        } else if ((audioService != null) &&
                                ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))) {
                            sourceTagText = "";
                        }
                        setTrackTitle(sourceTagText);
                    } else {
                        if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            // Errors replace the title with their message when one is given.
                            if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                                String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else {
                if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {

                }
            }
        }
    }

    /**
     * Takes the manager's results. LOADED and EXPANDED both replace the playlist with the
     * manager's current one, LOADED also sends it back to be saved, NOT_LOADED falls back to
     * expanding, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldalio.musicradio.Radio261572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service is bound and has
                // no playlist, or one that isSameAs the old local playlist.
                boolean autoPlay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Evaluated while playlist still refers to the old list, so the new one inherits
                // its shuffle mode, or the service's or SEQUENTIAL when there was none; repeat
                // always restarts at OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist selectedPlaylist = Radio261572_PlaylistManager.getCurrentPlaylist();

                if (selectedPlaylist != null) {
                    playlist = selectedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyServicePlaylist may already give it to the service; the autoPlay branch
                    // below then sets it again.
                    applyServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // Sends the loaded playlist back to the manager with a SAVE request.
                    savePlaylistToFile();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the blink if the service is paused on the new playlist.
                    if ((audioService != null) && isPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else {
                if ("com.teldalio.musicradio.Radio261572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // A load that produced nothing falls back to building the playlist by
                    // expansion.
                    expandPlaylist();
                } else {
                    if ("com.teldalio.musicradio.Radio261572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean autoPlay = (audioService != null) &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                        Playlist selectedPlaylist = Radio261572_PlaylistManager.getCurrentPlaylist();

                        if (selectedPlaylist != null) {
                            playlist = selectedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            applyServicePlaylist(playlist);
                            refreshPlaylistAdapter();

                            if (autoPlay) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }

                        // Stopped whether or not a playlist came back.
                        stopRefreshAnimation();
                    } else {
                        if ("com.teldalio.musicradio.Radio261572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.teldalio.musicradio.Radio261572.PlaylistManager.broadcast.ERROR".equals(action)) {
                                // The status arrives as a PlaylistStatus constant name; only
                                // ERROR_EXPANDING has an effect here.
                                String statusName = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                                if (statusName != null) {
                                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                                    switch (playlistStatus) {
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
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
