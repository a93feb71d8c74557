/*
 * Runs the screen for one radio station's playlist. It shows the tracks in a RecyclerView and
 * drives a bound AudioService by sending it intents for play, pause, stop, previous and next. The
 * playlist comes from one of two places. It is built straight from resource arrays, or, when the
 * list is expandable, it goes through Radio261584_PlaylistManager, which loads a saved file,
 * expands it when loading fails, and saves it again. onStart binds the service and registers three
 * local broadcast receivers, and onStop undoes both, so everything that reacts to playback runs
 * only while the screen is started. The playlist and audioService fields are the state shared
 * across all these paths. A long press on a row offers track info, sharing and setting the track
 * as ringtone, notification or alarm sound, and the sound options are chained through the
 * write-settings and storage permission requests.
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
 * The activity is the click listener for the transport buttons. refreshPlaylistView also hands it
 * to PlaylistAdapter three times, so the same object receives row clicks, builds each row's
 * context menu and handles the menu selections.
 */
public class Radio261584 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The single file name used to load, expand and save the playlist, and also passed in the load
     * PendingIntent handed to the cache service in context group 11. All of these must agree so
     * that they refer to the same saved list.
     */
    private static final String PLAYLIST_FILENAME = "Radio261584_playlist.json";

    /**
     * -1 means no station was chosen, and onCreate then replaces it with
     * StationNames.getDefaultId. The id is only used to build the station-name fallback text when
     * sharing.
     */
    int stationId = -1;

    private static boolean enabled = true;
    /**
     * A static helper shared by every instance of this activity. isParentReachable asks it whether
     * the parent screen can be reached, using the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Holds the swatch colour last received in onToolbarSwatchReady, which is painted onto the
     * music controls bar.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261584_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int statusBarColor) {
        // -1 means no swatch colour is available, so the controls bar keeps its current
        // background. The status bar colour is still passed on, and applyToolbarColors treats a -1
        // there as a request to fall back to the toolbar theme.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(statusBarColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The last text passed to setTrackTitle. It is saved in the bundle so the title reappears
     * after recreation, and AudioServiceReceiver compares it with the no_track string to decide
     * whether to blank it.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * The playlist this screen shows. When the service already holds an equal list,
     * onServiceConnected replaces this field with the service's own object, so both then move the
     * same current-track cursor.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private TrackInfoLoader cacheObserver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the framework asks to retain a non-configuration instance, and reset in onPause.
     */
    private boolean retainingInstance;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * True while the track info dialog is open. It is saved across recreation, and onPrepareDialog
     * only fills the dialog while it is set.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of the track info dialog between the moment a task
     * delivers them and the moment onPrepareDialog fills the views. Each one is saved in the
     * instance bundle so a rotated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched and the task fetching it. Both are cleared when a result
     * arrives, when the progress dialog is cancelled, and in onDestroy.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackTask;
    /**
     * The uri of the last live stream whose status could not be read. hasNewHtml compares against
     * it so that the same stream is not queried again. It is volatile because it may be written
     * off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that has to be loaded or expanded by the
     * playlist manager, rather than built directly. This flag decides whether onStop saves the
     * list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Requests that the first track be played once both the playlist and the service are
     * available. It is cleared by refreshPlaylistView or onServiceConnected, whichever can act
     * first.
     */
    private boolean autoPlayPending;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress should be shown even though the options menu, and with
     * it refreshMenuItem, does not exist yet. onCreateOptionsMenu acts on this flag when the menu
     * is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The sound type (one of the REQUEST_SET constants) and the row position waiting for a
     * permission answer. -1 in either field means nothing is pending. They carry the request
     * across the settings screen and the permission dialog.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class inflates the layout through the setContentView override below, so the
        // views looked up next already exist.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio261584_activity_title);
        // The controls are inflated into a stub. Setting the inflated id to -1 (View.NO_ID) lets
        // the inflated layout keep its own ids, so the later lookups of play, pause and stop can
        // find them. If inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when it has not been cached yet. Its click goes to
        // onClick, which dispatches on the view id.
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
        // The same layoutManager is used later by saveListState and restoreListScroll to store and
        // restore the first visible row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Becomes true when the bundle holds an item whose info was still being fetched. It forces
        // a fresh playlist load so that the row positions match the recreated dialog.
        boolean gettingTrackInfo = false;
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState. A missing key gives
            // false, null or the stated default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is shown at once, before the service connects, so the bar does not flash
            // empty after a rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The row to play automatically, with -1 when the intent does not ask for one. It is
            // used by refreshPlaylistView or onServiceConnected, whichever finds both the playlist
            // and the service first, and then reset.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, this screen starts the work itself. An
        // expandable list is loaded with a maximum age: 0 when a track info dialog is being
        // restored, so any saved copy is too old, and otherwise 1000*60*60*24 = 86,400,000 ms,
        // which is one day. The result arrives through PlaylistManagerReceiver.
        if (!Radio261584_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261584_track_types, R.array.Radio261584_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays. It
                // takes the stored shuffle mode with repeat off, and is shown at once without
                // going through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261584/radio_playlist_36";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio261584_track_files, R.array.Radio261584_track_titles, R.array.Radio261584_track_descriptions, R.array.Radio261584_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, for example after recreation. The expandable flags are
            // worked out only on a cold start, because otherwise the bundle has already restored
            // them. If the manager is expanding, the refresh progress is shown again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio261584_track_types, R.array.Radio261584_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio261584_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take its colours from the toolbar theme, because no swatch
        // has been received yet.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * With rgb -1, the text colour of the toolbar theme becomes themeColor. If the theme attribute
     * does not resolve, themeColor keeps its previous value, which starts as 0xdfffffff. The
     * accent colour is then derived from the same theme. Finally the play, pause and stop icons
     * are tinted with SRC_IN and the two text views are coloured, so every control matches the
     * toolbar.
     */
    private void applyToolbarColors(int rgb) {
        if (rgb == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                rgb = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                themeColor = rgb;
            }
        } else {
            themeColor = rgb;
        }
        accentColor = themeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context primary = ThemeUtils.getThemedContext(this, theme);
            accentColor = ThemeUtils.getAccentColor(primary, themeColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch that sends a command needs a bound service, since the intents target
        // audioService's class and its action strings.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the screen's playlist to the service first, so the service plays this
                // list even if it was holding another one. The track index is the playlist's
                // current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    int playTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                    playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playTrack);
                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, previous and next are forwarded to it.
                // Otherwise only the local cursor moves and the list is redrawn to show the new
                // current row. Without a playlist a toast explains that nothing can move.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), (Uri) null, this, audioService.getClass());
                    startService(prevIntent);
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
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass());
                    startService(nextIntent);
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                // counts as shuffled, so one tap always turns shuffle off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                // or mode is read as OFF, so the first tap then selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when one exists, and onCreate treats its presence as
        // proof that a fetch was interrupted.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing, and otherwise
        // the key is left out. onCreate then reads its default of 0.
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Expandable lists are written back when the screen leaves view, unless the manager is already
     * saving them. The background cache sync is cancelled, and the service is unbound with both
     * binding flags cleared so that onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio261584_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // All three receivers were registered in onStart and are dropped here, so no broadcast
        // reaches a stopped screen. Nulling them lets onStart register new ones.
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
        // Dropping the cached views makes setTrackTitle and updatePlaybackUi look them up again.
        // updatePlaybackUi only writes the title when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancelling the info task here stops a late result from trying to show a dialog on a
        // destroyed activity.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * audioService is cleared only in onDestroy, so after a stop and start the old reference stays
     * until the new binding reports in.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is reread on every start, so a change made on another screen
        // takes effect here.
        playbackSource = PodcastPreferences.getPlayerType(this);
        // The two flags keep a second bindService call from being made while one is already
        // pending or connected. onServiceConnected sets bound, and onStop clears both.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The service reports state, now-playing text, position, track changes and errors
            // through local broadcasts. AudioServiceReceiver handles them.
            IntentFilter audioServiceFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(SetRingtoneReceiver.RINGTONE_SET);
            ringtoneFilter.addAction(SetRingtoneReceiver.ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // The playlist manager announces loaded, not loaded, saved, expanded and error results
        // this way. Without this receiver the loadPlaylist and expandPlaylist calls made in
        // onCreate would have no visible effect.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(PlaylistManagerReceiver.PLAYLIST_LOADED);
            playlistFilter.addAction(PlaylistManagerReceiver.PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(PlaylistManagerReceiver.PLAYLIST_SAVED);
            playlistFilter.addAction(PlaylistManagerReceiver.PLAYLIST_EXPANDED);
            playlistFilter.addAction(PlaylistManagerReceiver.ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Brings the controls up to date straight away if a service reference is still held.
        // Otherwise nothing happens until the connection callback runs.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning to an expandable list, the manager's status decides what happens next. An
        // EXPANDED list is expanded again, a SAVED one is reloaded if it is less than a day old,
        // and any other status leaves things as they are.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio261584_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is either pinned to the action bar with its own icon or removed from the menu
        // entirely.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only for expandable lists. If progress was requested before the
        // menu existed, it is shown now, and showRefreshAction clears the deferral flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This calls the base class's three-argument overload instead of the framework's
        // one-argument version.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The three repeat items are reported as handled only when a playlist exists. Without
            // one they fall through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    found = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    found = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    found = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                found = true;
                break;
            // Refresh stores the scroll position, so it can be restored when the rebuilt list
            // arrives, and then asks the manager to expand the list again.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                found = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(stopIntent);
                }
                found = true;
                break;
            // The share text prefers the service's now-playing text, ignoring it when it is empty
            // or the no_track string, and appends the item's uri when that uri can be shared. For
            // example, the title "Song" and uri U give the listening_to text for "Song", then a
            // space, then U. With no service track, the list's current item is described instead.
            // If all of this yields nothing, the station name is used.
            case R.id.share:
                String listeningTo = "";
                AudioItem item2;
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    String stationName = StationNames.getName(this, stationId);
                    listeningTo = getString(R.string.listening_to, stationName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                found = true;
                break;
        }
        // Unhandled items, and handled items that set found to false, are passed to the base
        // class.
        return found || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id carries the action, as set up in
        // onCreateContextMenu. A -1 id is not a row, so it goes to the base class.
        int selected = item.getItemId();
        if (selected == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId != 6) {
            boolean handled;
            Intent intent = null;
            switch (groupId) {
                // For each sound type, the system settings permission has to be granted before the
                // storage permission. If settings are already writable, the flow goes straight to
                // the storage check. Otherwise the user is sent to the settings screen first, and
                // the choice is remembered in pendingType and pendingIndex.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_RINGTONE, selected);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, selected);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_NOTIFICATION, selected);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, selected);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_ALARM, selected);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, selected);
                        }
                    }
                    break;
                // Sharing one row builds the text from that row's item. If the described text
                // comes out empty, the station name is used. A toast explains when the row or the
                // playlist is missing.
                case 4:
                    if (shareEnabled) {
                        int messageId;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selected);
                            if (audioItem != null) {
                                String listeningTo = describeItem(audioItem);
                                if (listeningTo.length() == 0) {
                                    String stationName = StationNames.getName(this, stationId);
                                    listeningTo = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Groups 11 to 19 are handled in this nested switch. An unknown group clears
                // handled, so the selection goes to the base class.
                default:
                    handled = true;
                    switch (groupId) {
                        // Deletes the row's cached copy, directly through the cache service when
                        // it is bound and otherwise by starting it with a DELETE intent.
                        case 19:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(selected);
                                if (audioItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteItem(audioItem.uri);
                                    } else {
                                        intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                    }
                                }
                            }
                            break;
                        // Resets the row's saved progress to 0. If that row is the service's
                        // current track in this same list, playback is stopped first with
                        // auto-play off. The list is redrawn only when something was actually
                        // changed.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean changed2 = true;
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                                    audioService.playerType = PLAYER_TYPE;
                                    audioService.setAutoPlay(false);
                                    audioService.stopPlayback();
                                    if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getUri(selected), 0);
                                    }
                                } else if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(selected), 0);
                                } else {
                                    changed2 = false;
                                }
                                if (changed2) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        // Stop, in group 17, and pause, in group 16, only act when the chosen row
                        // is the current track of the list the service is playing. For any other
                        // row they do nothing.
                        case 17:
                            if (audioService != null && playlist != null) {
                                boolean found2 = false;
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                                    found2 = true;
                                }
                                if (found2) {
                                    audioService.playerType = PLAYER_TYPE;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        case 16:
                            if (audioService != null && playlist != null) {
                                boolean found2 = false;
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                                    found2 = true;
                                }
                                if (found2) {
                                    audioService.playerType = PLAYER_TYPE;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        // Both play groups start the chosen row through playTrack.
                        case 15:
                        case 14:
                            playTrack(selected);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        case 13:
                            if (playlist != null && audioCacheService != null) {
                                AudioItem audioItem = playlist.getItem(selected);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        // Downloads are started only for downloadable items that are not live
                        // streams. This group downloads without playing afterwards, which the
                        // AUTOPLAY false extra tells the cache service.
                        case 12:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(selected);
                                if (audioItem != null) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri);
                                        } else {
                                            intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                            startService(intent);
                                        }
                                    }
                                }
                            }
                            break;
                        // Downloads the row and then plays it. The play intent is wrapped in a
                        // PendingIntent under a fresh request code, so it does not replace another
                        // pending intent. It carries the playlist id, the manager's action prefix,
                        // the title when it is not empty, and a second PendingIntent that loads
                        // PLAYLIST_FILENAME, so the service can rebuild this list when it fires.
                        // If no PendingIntent can be made, a toast reports the failure.
                        case 11:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(selected);
                                if (audioItem != null) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        int serviceRequestCode = RequestCodes.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", (Uri) null, this, AudioService.class);
                                        playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", selected);
                                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", PLAYER_TYPE);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261584_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio261584_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, serviceRequestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                                            } else {
                                                intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                                startService(intent);
                                            }
                                            getAnalyticsEventName();
                                            getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            handled = false;
                            break;
                    }
                    if (!handled) {
                        return super.onContextItemSelected(item);
                    }
                    break;
            }
        } else {
            // getting track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selected);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll position here covers every way of leaving the screen, including
        // rotation.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not restored
                                // after the next recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                result = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item.
                // removeDialog makes the next request build a new dialog rather than reuse this
                // one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section below (artist, album, year, the trackInfoShoutcast text and the
                // description) follows the same rule: an empty or null value hides its heading,
                // its divider line and its text, and a non-empty value shows all three. A missing
                // title is replaced by the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headingView;
                    View lineView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable, because scrolling
                            // before the new text is laid out would be clamped to the old content
                            // height.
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
            case DIALOG_GETTING_TRACK_INFO:
                // The fetch starts each time the progress dialog is prepared, and which fetch is
                // used depends on the kind of item.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // A live stream's status is fetched only if its uri differs from lastBadHtml.
                    // A stream that failed before is shown at once with an empty status and no
                    // network request.
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            StreamInfoTask2.Listener trackInfoCallbacks = new StreamInfoTask2.Listener() {
                                @Override
                                public void onStreamStatus(StreamStatus status) {
                                    showTrackInfo(audioItem, status);
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(trackInfoCallbacks);
                            pendingTrackTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamStatus.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        // Fetches for non-live items report through this listener, which may run
                        // off the main thread. For that reason it clears the pending fields and
                        // then posts the dialog switch to the handler. The item's own data is
                        // filled first, and the fetched title replaces it only when that title is
                        // not empty.
                        TrackInfoTask.Listener taskCallbacks = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            fillStreamTrackInfo(audioItem, null);
                                            if (title != null && title.length() > 0) {
                                                trackInfoTitle = title;
                                            }
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are read from the app's assets, with the path prefixed by
                        // the playlist's folder when that folder is set. For example, folder
                        // "music" and uri "a.mp3" give "music/a.mp3". If the asset cannot be
                        // opened, the dialog still appears, showing only the item's own title and
                        // description.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(taskCallbacks);
                            pendingTrackTask = task;
                            try {
                                String fromUri = audioItem.uri;
                                String prefix = playlist != null ? playlist.folder : null;
                                if (prefix != null && !"".equals(prefix)) {
                                    fromUri = prefix + "/" + fromUri;
                                }
                                task.execute(getAssets().openFd(fromUri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            fillStreamTrackInfo(audioItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-live items are read from their uri by StreamInfoTask,
                            // which reports through the same listener.
                            StreamInfoTask task = new StreamInfoTask(taskCallbacks);
                            pendingTrackTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // dismissed. The dismissal is posted because a dialog should not be removed
                    // while it is being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * This is the common path for live-stream results. It clears the pending fields immediately,
     * then, on the main thread, replaces the progress dialog with the filled info dialog scrolled
     * to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamStatus status) {
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(audioItem, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Rebuilds every info field from the item and an optional stream status. A null status, or one
     * that is the very object StreamStatus.empty() returns, gives just the item title and a blank
     * trackInfoShoutcast text. Otherwise the song title is added after two line separators, and
     * five status lines are joined with separators: online or offline, current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are always cleared here. The
     * non-live listener sets them again afterwards.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, StreamStatus status) {
        String shoutcast;
        if (status != null && status != StreamStatus.empty()) {
            String nl = System.getProperty("line.separator");
            if (status.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + nl + nl + status.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Any non-zero online value counts as online.
            int statusId = (status.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
            String statusLine = getString(statusId);
            String listenersText = getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
            String peakText = getString(R.string.metadata_peak_listeners, status.peakListeners);
            String maxText = getString(R.string.metadata_max_listeners, status.maxListeners);
            String bitrateText = getString(R.string.metadata_bitrate, status.bitrate);
            shoutcast = statusLine + nl + listenersText + nl + peakText + nl + maxText + nl + bitrateText;
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu. For each entry, the group id is the request code
        // and the item id is the row position, because onContextItemSelected decodes the choice
        // from those two values.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(REQUEST_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, and
            // setRingtoneFromItem repeats the same check.
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(REQUEST_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                menu.add(REQUEST_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(REQUEST_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(REQUEST_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Records the pending request and explains why the system settings permission is needed. OK
     * opens the settings screen for this package, and its result is handled in onActivityResult.
     * Any other button, or cancelling, clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * If storage access is already granted, the sound is set straight away and the pending request
     * is cleared. Otherwise the system permission request uses the sound type as its request code,
     * so onRequestPermissionsResult can tell a ringtone (1) from a notification (2) or an alarm
     * (3). When the platform says a rationale should be shown, a dialog explains first.
     */
    private void requestRingtonePermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the type stored at the start of this
                                // method, so it works as the request code.
                                ActivityCompat.requestPermissions(Radio261584.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * The same click listener is used for both buttons, and it tells them apart by the which
     * argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Back from the settings screen. The permission is checked again, because the
                // result code does not say whether it was granted. If it was granted and a request
                // is still pending, the flow moves on to the storage check. Otherwise the pending
                // request is dropped.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestRingtonePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        // Every result, including the write-settings one, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // The sound is set only when the first result is a grant. An empty result array,
                // which the platform can deliver when the request is interrupted, counts as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a later result cannot reuse a
        // stale row.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The checks run in order: mounted storage, then a playlist, a valid row, an item that is not
     * a live stream, and finally telephony for ringtones. Each failure shows its own toast. If all
     * pass, SetRingtoneService is started with the item, the playlist folder, which is needed to
     * find asset files, and the type.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (isExternalStorageMounted()) {
            int messageId = R.string.unable_to_set_live_stream;
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            messageId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        // The message for a live stream is formatted with the readable type name,
                        // for example the ringtone string.
                        Toast.makeText(this, getString(messageId, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    messageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            } else {
                messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws, so
     * callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return result;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions do not refer to a row, so clicks that report them are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks the manager to read the saved list, which it accepts only if it is younger than the
     * given age. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long ageInMilliseconds) {
        Intent loadIntent = new Intent("com.teldalio.musicradio.Radio261584.PlaylistManager.action.LOAD", (Uri) null, Radio261584.this, Radio261584_PlaylistManager.class);
        loadIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        startService(loadIntent);
    }

    /**
     * Hands the manager an empty playlist template through its static setter, then the resource
     * ids it expands into tracks. SAVE_AFTER_EXPANDING makes the manager write the file itself,
     * which is why the EXPANDED handler does not save. The progress is shown until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.teldalio.musicradio.Radio261584.PlaylistManager.action.EXPAND", (Uri) null, getApplicationContext(), Radio261584_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261584/radio_playlist_36";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio261584_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261584_track_files);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261584_track_titles);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261584_track_descriptions);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261584_track_types);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Before the menu is created there is no item to expand, so the request is recorded and
     * carried out by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The first call creates the adapter, and later calls only swap the playlist in, so the list
     * keeps its adapter across reloads. The saved scroll position is then applied again.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261584));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListScroll();
            // Auto-play acts only when both the list and the service exist, and otherwise
            // onServiceConnected handles it. A track is started only if the service is stopped, or
            // paused on a different list, so music already playing is never replaced. The explicit
            // track request is used up even when it is not played.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The item is looked up through the adapter, so nothing plays before refreshPlaylistView has
     * installed one. Clearing trackTitleView makes updatePlaybackUi write the new title. If the
     * service is not bound yet, the same play intent is reused to bind it, and the connection
     * callback refreshes the controls later.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // Controls are updated only when the service is playing this list, so another screen's
        // playback never shows here. The title is written only when its view is not cached, which
        // is the case after playTrack or onStop. A position of -1 shows as "0:00". While playing,
        // progressRunner is scheduled to run in 1000 ms to start the once-a-second refresh.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int timeMs = audioService.getPosition();
                String seekTime = "0:00";
                if (timeMs != -1) {
                    seekTime = TimeFormatter.format(timeMs);
                }
                setTimeCurrentText(seekTime);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunner, 1000);
                    }
                }
            } else {
                setTimeCurrentText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Records the text even when the view is missing, so onSaveInstanceState can keep it.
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

    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The mode is set on both this screen's list and the service's list, because they can be
     * different objects. It is stored by enum name, committed synchronously, and shown as a toast
     * only when a message is given. The menu items pass null, so they change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the local list, and is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A preferences file shared by name, which holds the shuffle and repeat modes. It is separate
     * from the activity-private file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the local playlist's mode, then the service's mode, then SEQUENTIAL when
     * neither object exists.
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
     * Reads from the activity's private preferences, which saveListState writes. 0 is used when
     * nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * The first completely visible row is stored, with NO_POSITION, for example an empty or unlaid
     * list, stored as 0. The playback state name and current index of the playlist are saved
     * alongside it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * The playlist is passed through the manager's static setter before the service starts,
     * because the intent only carries the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.teldalio.musicradio.Radio261584.PlaylistManager.action.SAVE", (Uri) null, this, Radio261584_PlaylistManager.class);
        saveIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio261584_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the newly loaded playlist to the service, keeping the current track if the service was playing it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds no list, the new one is handed over directly. If it holds the
        // screen's previous list, it is switched over with only the playback state copied. If it
        // holds some other list that is not the same as the new one, nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the item the
                    // service is playing. Otherwise the new list is searched by item, then by uri.
                    // For example, a track at index 3 of the old list that sits at index 5 of the
                    // new one sets the cursor to 5. An index that is not found (-1) is not
                    // applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Reuses one Toast object, so a quick second message replaces the first instead of queueing
     * behind it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds the share text as the title, then a bracket of album, artist and the year field
     * joined by ", " and listing only those that are not empty, then the uri when it can be
     * shared. For example, title "T", album "A", no artist, year "Y" gives "T (A, Y)". An item
     * without a title falls back to its uri. The result is always wrapped in the listening_to
     * format, so it is formatted even for a null item.
     */
    private String describeItem(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String shoutcastTitle = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcastTitle = (shoutcastTitle != null && shoutcastTitle.length() > 0);
                if (hasAlbum || hasArtist || hasShoutcastTitle) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasShoutcastTitle) {
                            title += ", " + shoutcastTitle;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasShoutcastTitle) {
                            title += ", " + shoutcastTitle;
                        }
                    } else if (hasShoutcastTitle) {
                        title += shoutcastTitle;
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                listeningTo = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                listeningTo = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    private static String getAnalyticsEventName() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0 the system settings permission is granted at install, so the check
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasNewHtml(String fromUri) {
        // A null uri never counts as new, so no status fetch is started for it.
        return (fromUri != null && !fromUri.equals(lastBadHtml));
    }

    private boolean cachedFileExists(String filename) {
        // True only when the cache service is bound and the file of a non-empty name exists at the
        // path the cache service reports.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    private boolean hasTelephony() {
        // A device counts as a phone unless the telephony manager reports PHONE_TYPE_NONE. A
        // missing manager leaves the default of true.
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The dialog ids and request codes are matched against the case labels in the dialog callbacks
     * and the result handlers. Request codes 1 to 4 and 6 also serve as context menu group ids.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private Toast toast = null;

    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_SHARE = 4;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final int REQUEST_TRACK_INFO = 6;

    /**
     * Sent to the service as its player type with every play request and binding from this screen.
     */
    private static final int PLAYER_TYPE = 3;

    /**
     * Used when no toolbar theme resolves, so the controls still get a colour.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * The ringtone, notification and alarm entries are switched off, so their context menu items
     * and handlers stay inactive. Sharing is switched on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Overwritten from preferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Reconciles the cache service's records for every row with the files on disk and with the
     * service's playback, off the main thread. The radio field must be set before execution. The
     * loop checks for cancellation on each row, because onStop cancels the task. It returns
     * whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio261584 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Takes the value of NetworkState.isWifi(). Only when it is true are queued rows
                // started downloading.
                boolean meteredNetwork = NetworkState.isWifi();
                if (radio.audioService != null) {
                    boolean playingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service is not on this list, AudioItem.empty() stands in for its
                    // current item, so no row matches it as the current track.
                    AudioItem currentItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (radio.audioCacheService.isItemPresent(fromUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
                                // An unpinned row marked DOWNLOADED is pinned when its file exists
                                // and reset to NONE when the file is missing. Either way the
                                // change is reported.
                                if (cacheItem.pinned) {
                                    // A row flagged cached whose file is gone
                                    // loses the flag so playback will not try a missing
                                    // file.
                                    if (!radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // A row still marked PLAYING or STREAMING that is no longer the
                                // service's current track is set to STOPPED, so the list does not
                                // show two active rows.
                                CacheItem.CacheState state = cacheItem.state;
                                if (meteredNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !currentTrack)) {
                                    radio.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row takes its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && currentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks are run. continue skips rows that
                    // need no change, so changed becomes true only when a flag or state was
                    // actually rewritten.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (radio.audioCacheService.isItemPresent(fromUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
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
            // The background result is a Boolean. The list is redrawn only if something changed
            // and the task was not cancelled in the meantime.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * The filter registered in onStart is built from these two action strings.
         */
        static final String RINGTONE_SET = "com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET";
        static final String ERROR = "com.teldalio.musicradio.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action)) {
            } else if (ERROR.equals(action)) {
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * The five action strings this screen's filter listens for. They must match what the
         * playlist manager broadcasts under this activity's prefix.
         */
        static final String PLAYLIST_LOADED = "com.teldalio.musicradio.Radio261584.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED = "com.teldalio.musicradio.Radio261584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_SAVED = "com.teldalio.musicradio.Radio261584.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String PLAYLIST_EXPANDED = "com.teldalio.musicradio.Radio261584.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String ERROR = "com.teldalio.musicradio.Radio261584.PlaylistManager.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                // This check runs before the playlist field is replaced. The new list is pushed to
                // the service only when the service has no list or was playing the list being
                // replaced, so another screen's playback is left alone.
                boolean restore = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    restore = false;
                }
                // A loaded list always starts with repeat off but keeps the current shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio261584_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The list is saved straight back. The manager's status then reads SAVED,
                    // which onRestart uses to reload it rather than expand it.
                    savePlaylist();
                    if (restore) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    updatePlaybackUi();
                    // A service paused on this list makes the time display blink, just as a PAUSED
                    // state broadcast would.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // A missing or too-old saved list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean restore = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    restore = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio261584_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (restore) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                // The progress is hidden even when the manager returned no list.
                hideRefreshAction();
            } else if (PLAYLIST_SAVED.equals(action)) {
            } else if (ERROR.equals(action)) {
                String statusString = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws for a name outside PlaylistStatus, so the manager must
                    // send a valid constant name. Of the error statuses, only ERROR_EXPANDING is
                    // acted on here, by stopping the progress.
                    PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about playback of another list are ignored, so only this list's playback
            // changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws for
                // null or unknown names.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // In the paused state the play button is shown and the elapsed time starts
                    // blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopping resets the seek bar and the time display. The title is cleared
                    // unless it is already the no_track text, which stays visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the pause button is shown at once so a second tap can
                    // cancel, and the progress is reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is updated only if it has been looked up already, and the time text
                // is updated in both cases. A missing position extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    setTimeCurrentText(text);
                } else {
                    int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(seekPosition);
                    setTimeCurrentText(text);
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text that arrives
                // while stopped is blanked, unless the title already shows no_track, so a stopped
                // player does not show a stale title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title when one is supplied.
                String fileName = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (fileName != null) {
                    setTrackTitle(fileName);
                }
            }
        }
    }

    /**
     * Each run flips the time display between visible and invisible, so repeated runs make it
     * blink. A run does nothing until the time view has been looked up.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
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
     * Writes the service position to the seek bar, when present, and to the time text, showing -1
     * as "0:00". It posts itself again after 1000 ms only while the service is playing, so the
     * loop ends on its own when playback stops.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timeMs = audioService.getPosition();
                    if (timeMs != -1) {
                        seekBar.setProgress(timeMs);
                        String seekTime = TimeFormatter.format(timeMs);
                        setTimeCurrentText(seekTime);
                    } else {
                        seekBar.setProgress(timeMs);
                        String seekTime = "0:00";
                        setTimeCurrentText(seekTime);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    int timeMs = audioService.getPosition();
                    if (timeMs != -1) {
                        String seekTime = TimeFormatter.format(timeMs);
                        setTimeCurrentText(seekTime);
                    } else {
                        String seekTime = "0:00";
                        setTimeCurrentText(seekTime);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the running service object, which is dereferenced
            // here. Controls are updated first so the bar shows the live state without waiting for
            // a broadcast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }
            // If the service already holds an equal, non-empty list, the screen adopts the
            // service's object, so both move the same cursor. If the service list is empty or
            // missing, the screen's list is handed to the service. A different non-empty list is
            // left in place.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                // A requested track is honoured only when the service is stopped, or paused on
                // another list. The request is used up either way. autoPlayPending plays the first
                // row without that check.
                if (autoPlayTrack >= 0) {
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
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }

    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is pointed at its data file and this station's
            // cache file is preloaded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261584_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and the observer are cleared, and the service reference is kept.
            cacheBound = false;
            cacheObserver = null;
        }

    };

    private boolean isPlayingThisPlaylist() {
        // True only when both are present and the service's list is the same as the one shown
        // here.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause is shown only when it is requested and this list is the one playing. Otherwise
        // play is shown, so exactly one of the two buttons is visible whenever both exist.
        if (showPause && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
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

    @Override
    protected void onUserLeaveHint() {
    }

}
