/*
 * Shows one radio station's playlist in a list with play, pause, stop, previous and next controls,
 * and drives a bound AudioService that does the playback. The playlist is either built straight
 * from resource arrays or loaded, expanded and saved by Radio261585_PlaylistManager, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. AudioService reports state, position
 * and title changes through AudioServiceReceiver, and the activity mirrors them in the controls
 * and list rows. Most of these paths share the playlist and audioService fields and check
 * isPlayingThisPlaylist before touching the service. onStart binds the service and registers the
 * receivers, and onStop undoes both, so the two must stay paired. A long press opens a context
 * menu whose actions fetch track info into a dialog, set a track as a system sound after
 * permission checks, share text, or manage cached downloads.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, so the handlers below receive a track index
 * rather than a view position.
 */
public class Radio261585 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog, one for the finished track info and one for the progress dialog shown while
     * info is fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * File name given to the playlist manager on load, save and expand, so all three act on the
     * same stored playlist.
     */
    private final static String PLAYLIST_FILENAME = "Radio261585_playlist.json";

    /**
     * Request code for the system write-settings screen; onActivityResult resumes a pending
     * ringtone request only for this code.
     */
    private static final int REQUEST_CHECK_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Sound type values sent to SetRingtoneService and accepted by ringtoneTypeLabel. Alarm is 4,
     * not 3, so these cannot be swapped with the context menu group ids.
     */
    private static final int TYPE_RING = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * Context menu group ids. Groups 1 to 3 double as permission request codes, because
     * requestSoundPermissionThenSet passes its ringtone_type argument straight to
     * requestPermissions.
     */
    private static final int CONTEXT_MENU_RING = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    /**
     * Further group ids handled in onContextItemSelected; the menu item id carries the track index
     * and the group id carries the action.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_QUEUE_AUDIO_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_LIVE_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY_INTERNET_AUDIO = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_TRACK = 19;

    /**
     * Group id of the track info entry, checked ahead of the switch in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Inflated track info dialog body, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved across recreation and applied after the description
     * text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. setTrackInfo fills them, onSaveInstanceState stores
     * them and onCreate restores them, so a recreated dialog shows the same content without
     * fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null while the progress dialog is up; saved as a
     * parcelable so a rebuilt activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed; showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose status came back empty. A later info request for the same
     * uri shows an empty status at once instead of starting a network task.
     */
    volatile String lastBadHtml;
    /**
     * Swatch color from onToolbarSwatchReady used as the controls' background.
     */
    private int toolbarColor;
    /**
     * True when the playlist comes from the playlist manager (load and expand) rather than being
     * built once from resources; decides whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are available; cleared
     * after refreshPlaylistAdapter or the service connection acts on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, null until the options menu exists or when the menu has no refresh
     * action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts the animation then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be showing; saved so the dialog is rebuilt after
     * recreation, cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already holds an equal playlist it is replaced by
     * the service's instance so both see the same current index and state.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, saved in the instance state and compared against the
     * no-track text when playback stops.
     */
    private String statusText;
    /**
     * Bound playback service, obtained from the binder in playServiceConnection; null until
     * connected and after onDestroy.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Cache service reached through cacheServiceConnection; the download and delete actions send
     * intents to the service instead when this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background reconciliation of cache entries; cancelled and dropped in onStop.
     */
    private Radio261585.CacheSyncTask cacheSyncTask;
    private TrackInfoLoader pendingDownload;
    /**
     * Views looked up lazily by their setters, since they can be missing from the layout. onStop
     * drops the seek bar and title view so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station id used for the share fallback text; -1 means not chosen, and onCreate then takes
     * the default from StationNames.
     */
    int sourceId;
    private LocalBroadcastManager localBroadcastManager;
    private Radio261585.AudioServiceReceiver audioServiceReceiver;
    private Radio261585.PlaylistManagerReceiver playlistManagerReceiver;
    private Radio261585.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Ringtone request waiting on a permission: the context group id (1 to 3) and the track index,
     * both -1 when nothing is pending. They survive the trip through permission dialogs and the
     * settings screen.
     */
    private int pendingRingtoneType;
    private int pendingTrackIndex;
    private PlayerType playerMode;
    private Toast toast;
    /**
     * themeColor tints the controls; activeColor is derived from it and the toolbar theme accent.
     */
    private int themeColor;
    private int activeColor;
    /**
     * serviceBound is true once connected; serviceBindRequested prevents a second bindService
     * while a bind is in flight. onStop resets both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Feature switches for the context menu and options menu. Ringtone, notification and alarm
     * start off, so their entries are added only if these are turned on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareOnActionBar;
    /**
     * Current phase of the blinking time label while paused.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity and used to post dialog changes from task callbacks.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Consumed once by
     * refreshPlaylistAdapter or the service connection, whichever runs with both playlist and
     * service present.
     */
    private int autoPlayTrackIndex;

    private ServiceConnection playServiceConnection;

    private ServiceConnection cacheServiceConnection;

    private BlinkTimer blinker;

    private Runnable progressUpdater;

    /**
     * Sets the sentinel defaults and builds the connections and runnables; none of them do work
     * until the activity binds or posts them.
     */
    public Radio261585() {
        sourceId = -1;
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
        playerMode = PlayerType.STREAM;
        toast = null;
        themeColor = -536870913;
        activeColor = -536870913;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareOnActionBar = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrackIndex = -1;
        // Handles the bind made in onStart or playTrack and reconciles the activity's playlist
        // with whatever the service is already holding.
        playServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service object is read from the binder's serviceRef holder and cast, so the
                // binder must be the app's ServiceBinder.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // Refreshes the title, time and buttons before the playlists are merged; it does
                // nothing unless the service is already on this playlist.
                syncPlaybackUi();
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                // If the service holds a non-empty playlist equal to ours, the activity adopts the
                // service's instance; if the service has none or an empty one, ours is handed
                // over. A different non-empty playlist is left alone so other playback is not
                // replaced.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // Autoplay starts only when the service is stopped, or paused on a different
                    // playlist. For example, if the service is paused on this same playlist
                    // nothing is started and the paused track stays; the request is consumed
                    // either way.
                    if (autoPlayTrackIndex >= 0) {
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                            playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                        // Returning here skips the generic autoPlayPending branch, because a
                        // specific track was already handled.
                        return;
                    }
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Caches the service reference, then switches its current file and preloads this
                // station's cache file by their fixed names.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.changeCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Radio261585_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Dropping pendingDownload keeps the activity from holding a loader tied to a
                // cache service that is gone.
                cacheBound = false;
                pendingDownload = null;
            }
        };
        // Each tick flips the time label between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps
        // the label's space, so the controls do not shift while it blinks.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    TextView textview;
                    int i;
                    if (blinkVisible) {
                        textview = currentTimeView;
                        i = 0;
                    } else {
                        textview = currentTimeView;
                        i = 4;
                    }
                    textview.setVisibility(i);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Updates the seek bar and time once, then reposts itself with a 1000 ms delay only while
        // the service reports playing, so the loop ends by itself on pause or stop.
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int element = audioService.getPosition();
                        // A position of -1 means there is none; the label shows 0:00 instead of a
                        // formatted time.
                        if (element != -1) {
                            seekBar.setProgress(element);
                            setCurrentTimeText(formatTime(element));
                        } else {
                            seekBar.setProgress(element);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                        return;
                    }
                    // Without a seek bar only the label is updated and the repost is posted on the
                    // label.
                    int element = audioService.getPosition();
                    if (element != -1)
                        setCurrentTimeText(formatTime(element));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds share text for an item. With a title, any present album, artist and year are added in
     * parentheses joined by commas; e.g. title Song, no album, artist A, year 1999 gives "Song (A,
     * 1999)". A shareable uri is appended after a space. Without a title the uri alone is used,
     * and a null item leaves the text empty. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioitem) {
        String s = "";
        if (audioitem != null) {
            String item_title = audioitem.title;
            if (item_title != null && item_title.length() > 0) {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean album_is_present = album != null && album.length() > 0;
                boolean artist_is_present = artist != null && artist.length() > 0;
                boolean year_is_present = year != null && year.length() > 0;
                if (album_is_present || artist_is_present || year_is_present) {
                    String album_statement = item_title + " (";
                    if (album_is_present) {
                        album_statement = album_statement + album;
                        if (artist_is_present)
                            album_statement = album_statement + ", " + artist;
                        if (year_is_present)
                            album_statement = album_statement + ", " + year;
                    } else if (artist_is_present) {
                        album_statement = album_statement + artist;
                        if (year_is_present)
                            album_statement = album_statement + ", " + year;
                    } else if (year_is_present) {
                        album_statement = album_statement + year;
                    }
                    item_title = album_statement + ")";
                }
                if (audioitem.hasShareableUri())
                    s = (item_title.length() > 0 ? item_title + " " : item_title) + audioitem.uri;
                else
                    s = item_title;
            } else {
                String s1 = audioitem.uri;
                if (s1 != null && s1.length() > 0)
                    s = audioitem.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Checks the storage permission before setting a sound. It stores the request first, because
     * the permission flow is asynchronous and its results read the pending fields, not these
     * arguments.
     */
    private void requestSoundPermissionThenSet(final int ringtone_type, final int track_index) {
        pendingRingtoneType = ringtone_type;
        pendingTrackIndex = track_index;
        // A result other than 0 (PERMISSION_GRANTED) means the permission is missing. Either a
        // rationale dialog is shown or the permission is requested at once, with the group id as
        // request code so onRequestPermissionsResult can tell the sound types apart.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            // -1 is the positive button. The request code is read from
                            // pendingRingtoneType at click time, which still holds the group id
                            // stored above.
                            case -1:
                                ActivityCompat.requestPermissions(Radio261585.this, new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRingtoneType);
                                break;
                            // Any other button, including negative (-2), abandons the request so a
                            // later permission result cannot act on stale values.
                            default:
                            case -2:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };
                // Dismissing the dialog without a button also abandons the request.
                DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancel_listener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, ringtone_type);
            }
            return;
        }
        // Context menu groups 1..3 map to the ringtone types ring, notification and alarm
        switch (ringtone_type) {
            case 3:
                setAsRingtone(track_index, TYPE_ALARM);
                break;
            case 2:
                setAsRingtone(track_index, TYPE_NOTIFICATION);
                break;
            case 1:
                setAsRingtone(track_index, TYPE_RING);
                break;
            default:
                break;
        }
        // The request is finished here, so the pending values are cleared to keep onActivityResult
        // from replaying it.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to read the saved playlist if it is no older than maxAgeMs. The
     * outcome arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261585.PlaylistManager.action.LOAD", null, this, Radio261585_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Can be reached from a task callback, so the dialog work is posted to the handler. The
     * pending fields are cleared first, marking the fetch as done for onSaveInstanceState.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus status) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so showDialog builds a fresh
                    // one next time. The scroll is reset so a new track's info starts at the top.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastHtml(item.uri);
                }
            });
    }

    /**
     * With stream status present, the title gets the current song below a blank line, and the
     * listener stats fill the shoutcast section. Artist, album and year are the item's tags; empty
     * ones are hidden by onPrepareDialog.
     */
    private void setTrackInfo(AudioItem item, StreamStatus status) {
        String shoutcast_line1;
        // StreamStatus.empty() is compared by reference as the no-status value; an empty status is
        // treated like no status at all.
        if (status != null && status != StreamStatus.empty()) {
            String line_separator = System.getProperty("line.separator");
            if (status.getSongTitle().length() > 0)
                trackInfoTitle = item.title + line_separator + line_separator + status.getSongTitle();
            else
                trackInfoTitle = item.title;
            // The listener section has five lines joined by the platform line separator: online
            // state, current with unique listeners, peak, maximum and bitrate.
            shoutcast_line1 = getString(status.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + line_separator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)) + line_separator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners)) + line_separator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners)) + line_separator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast_line1 = "";
        }
        trackInfoShoutcast = shoutcast_line1;
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button code; the
     * cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel_listener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel_listener).create().show();
    }

    /**
     * The pause button shows only when flag is true and the service is playing this playlist;
     * otherwise play shows. Exactly one of the two is visible (0) and the other is GONE (8).
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean flag_1 = flag && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (flag_1)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (flag_1)
                pauseButton.setVisibility(0);
            else
                pauseButton.setVisibility(8);
        }
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise checks the file
     * at the cache service's path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the last one that gave an empty status; a null uri
     * gives false.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * On API 23 and later, changing system sounds needs the write-settings grant, which the user
     * gives on a settings screen. The positive button opens that screen for this package, and
     * onActivityResult continues with the storage check when it returns.
     */
    private void requestWriteSettingsPermission(final int ringtone_type, final int track_index) {
        pendingRingtoneType = ringtone_type;
        pendingTrackIndex = track_index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                // -1 is the positive button; any other button falls through and drops the pending
                // request.
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                        startActivityForResult(intent, REQUEST_CHECK_PERMISSION_WRITE_SETTINGS);
                        break;
                    default:
                    case -2:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancel_listener);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist loaded) {
        // Does nothing without a service or a loaded list. When the service's playlist is null,
        // the loaded list is handed over without copying an index or state.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service's playlist matches the activity's current one, no index is
                // carried over. When it is a different playlist from the loaded one, the method
                // returns and the service keeps its own.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    // The service's current index is trusted only if it still points at the item
                    // the service is playing. Otherwise that item is searched in the loaded list
                    // by item, then by uri; e.g. a track that moved from index 3 to 5 after
                    // expansion is found at 5.
                    int n = current.getCurrentIndex();
                    if (n == -1 || !AudioItem.areSame(current.getItem(n), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            n = loaded.indexOf(audioItem);
                            if (n == -1) {
                                n = loaded.indexOfUri(audioItem.uri);
                            }
                        } else {
                            n = -1;
                        }
                    }
                    // An index not found (-1) leaves the loaded list's own current index
                    // unchanged.
                    if (loaded.isValidIndex(n)) {
                        loaded.setCurrentIndex(n);
                    }
                }
                // The service's playback state is copied so the list rows draw the same state the
                // service has.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text. A single Toast is reused with new text, so rapid messages
     * replace each other instead of queueing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", 0);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * -1 means no color was supplied; the text color of the toolbar theme is used if the attribute
     * resolves, otherwise themeColor keeps its earlier value.
     */
    private void applyThemeColors(int i) {
        if (i == -1) {
            int theme_ref = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme_ref != 0) {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme_ref));
                themeColor = i;
            }
        } else {
            themeColor = i;
        }
        // activeColor starts as themeColor and is replaced by the toolbar theme's accent when that
        // theme resolves.
        activeColor = themeColor;
        int theme_ref2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme_ref2 != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme_ref2), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, the device has a phone. Each failure
     * shows a long toast and stops; otherwise the item, its folder and the sound type go to
     * SetRingtoneService.
     */
    private void setAsRingtone(int track_index, int ringtone_type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioitem;
                if (playlist.isValidIndex(track_index))
                    audioitem = playlist.getItem(track_index);
                else
                    audioitem = null;
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        // Live streams cannot become a sound file, so the user is told which sound
                        // type was refused.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeLabel(ringtone_type)), 1).show();
                        return;
                    }
                    // Ringtones are refused only when the telephony manager reports no phone type;
                    // notification and alarm sounds still work.
                    if (!isPhoneAvailable() && ringtone_type == TYPE_RING) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeLabel(ringtone_type)), 1).show();
        }
    }

    /**
     * Looks the label up on first use and caches it; does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Marks the track current, then reads the item through the adapter. Nothing is sent unless
     * both the item and the service exist.
     */
    private void playTrack(int track_index) {
        if (playlist != null)
            playlist.setCurrentIndex(track_index);
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem;
        if (playlistadapter != null)
            audioitem = (AudioItem) playlistadapter.getItem(track_index);
        else
            audioitem = null;
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play intent goes through startService so playback keeps running after the
            // activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", track_index);
            startService(intent);
            // Clearing the cached title view makes syncPlaybackUi reload the now-playing text,
            // since it only sets the title when this view is null.
            trackTitleView = null;
            // Binds if not yet bound; the connection callback then syncs the UI. When already
            // bound the UI is synced right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playServiceConnection, 1);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so the status survives
     * recreation.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Loaded and expanded playlists start with repeat off; PlaylistManagerReceiver applies this
     * value.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a type value to its display name. Only 1, 2 and 4 are accepted; any other value, such
     * as the alarm group id 3, throws IllegalArgumentException, so callers pass the TYPE_
     * constants.
     */
    private String ringtoneTypeLabel(int ringtone_type) {
        int ringtone_type_id;
        switch (ringtone_type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtone_type);

            case TYPE_ALARM:
                ringtone_type_id = R.string.alarm_sound;
                break;

            case TYPE_NOTIFICATION:
                ringtone_type_id = R.string.notification_sound;
                break;

            case TYPE_RING:
                ringtone_type_id = R.string.ringtone;
                break;
        }
        return getString(ringtone_type_id);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager. The empty descriptor
     * carrying name, source, modes and owner is stored with setCurrentPlaylist before the service
     * is started. Completion arrives as PLAYLIST_EXPANDED, or as ERROR with status
     * ERROR_EXPANDING, and either one stops the refresh animation.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261585.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261585_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.name = "Radio261585/radio_playlist_53";
        playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistbuilder.shuffleMode = getPlaylistMode();
        playlistbuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistbuilder.ownerClassName = getClass().getName();
        Radio261585_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261585_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261585_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261585_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261585_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save after expanding, so the expanded list is written to the
        // playlist file without a separate save request.
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and later only given the new playlist, which keeps scroll state
     * and the item listeners.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistadapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261585);
            recyclerView.setAdapter(playlistadapter);
        } else {
            PlaylistAdapter playlistadapter1 = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter1 != null)
                playlistadapter1.setPlaylist(playlist);
        }
        restoreListPosition();
        // Runs pending autoplay once the playlist and service are both present, under the same
        // stopped or paused-elsewhere rule as the service connection. Without a requested index or
        // pending flag it returns without changes.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean flag2 = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag2)
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean flag = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private preferences under a fixed name that is not tied to this activity; shuffle and repeat
     * modes are stored there.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * separate object. The mode is stored by name with commit, which writes before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the repeat mode through its setter, while the activity's playlist field is
     * set directly; the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shufflemode = null;
        if (shufflemode == null)
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    /**
     * Per-activity preferences; a missing listIndex scrolls to the top (0).
     */
    private void restoreListPosition() {
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1). The playback
     * state and current track are stored along with it when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * After stopping the timer the label is forced visible, otherwise it could stay hidden if the
     * blink stopped in its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * The common guard for reacting to the service: true only when a service and playlist exist
     * and the service holds an equal playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings grant does not exist, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= 23)
            flag = Settings.System.canWrite(this);
        return flag;
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Only PHONE_TYPE_NONE (0) counts as no phone; a missing telephony manager is treated as
     * having one.
     */
    private boolean isPhoneAvailable() {
        boolean flag = true;
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        if (telephonymanager != null && telephonymanager.getPhoneType() == 0)
            flag = false;
        return flag;
    }

    /**
     * "mounted" is the MEDIA_MOUNTED state of external storage.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise the request is stored
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean flag;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        } else {
            flag = true;
        }
        startProgressWhenReady = flag;
    }

    /**
     * Also clears the deferred request, so a later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Acts only when the service is on this playlist. It sets the title only when no title view is
     * cached yet, shows the position (0:00 for -1), starts the progress loop while playing and
     * sets the play and pause buttons.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int i = audioService.getPosition();
                String this_time;
                if (i != -1)
                    this_time = TimeFormatter.format(i);
                else
                    this_time = "0:00";
                setCurrentTimeText(this_time);
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the activity's playlist as the manager's current playlist, then sends SAVE to write
     * it to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261585.PlaylistManager.action.SAVE", null, this, Radio261585_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio261585_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int track_index) {
        // Negative indexes, such as a row without a position, are ignored.
        if (track_index < 0)
            return;
        playTrack(track_index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextmenu, int track_index) {
        // Nothing is added for an invalid index. Every entry uses the track index as its item id,
        // which onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(track_index))
            return;
        AudioItem audioitem = playlist.getItem(track_index);
        if (audioitem != null) {
            contextmenu.setHeaderTitle(audioitem.title);
            contextmenu.add(CONTEXT_MENU_TRACK_INFO, track_index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone; devices without one never offer it.
        if (ringtoneEnabled && isPhoneAvailable())
            contextmenu.add(CONTEXT_MENU_RING, track_index, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            contextmenu.add(CONTEXT_MENU_NOTIFICATION, track_index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            contextmenu.add(CONTEXT_MENU_ALARM, track_index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            contextmenu.add(CONTEXT_MENU_SHARE, track_index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261585_activity_title);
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
    public void onActivityResult(int activity_request_code, int activity_result_code, Intent data) {
        // Whether the grant exists is read from the system, not from the result code. A granted
        // request moves on to the storage permission only when both pending values are set;
        // otherwise the request is dropped.
        if (activity_request_code == REQUEST_CHECK_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestSoundPermissionThenSet(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(activity_request_code, activity_result_code, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int view_id = view.getId();
            if (view_id == R.id.play) {
                // Hands the playlist to the service and plays its current track, or track 0
                // without a playlist. Nothing happens before the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent4 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track_index;
                    if (playlist != null)
                        track_index = playlist.getCurrentIndex();
                    else
                        track_index = 0;
                    intent4.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", track_index);
                    intent4.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(intent4);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view_id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (view_id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (view_id == R.id.prev) {
                // When the service is on this playlist it steps the track; otherwise only the
                // activity's selection moves and the rows are redrawn without playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent2 = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent2);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recycleradapter1 = recyclerView.getAdapter();
                    if (recycleradapter1 != null)
                        recycleradapter1.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (view_id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent1 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent1);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recycleradapter = recyclerView.getAdapter();
                    if (recycleradapter != null)
                        recycleradapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (view_id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on getPlaylistMode, and shows the
                // new state as a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (view_id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it starts
                // from OFF.
                Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatmode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (itemId == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(itemId);
                if (audioitem != null) {
                    // Only records the item and shows the progress dialog; onPrepareDialog starts
                    // the fetch for pendingItem.
                    pendingItem = audioitem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_MENU_RING:
                if (ringtoneEnabled) {
                    // The write-settings grant is checked first; with it the flow goes on to the
                    // storage permission, and without it the settings screen is offered.
                    if (canWriteSettings())
                        requestSoundPermissionThenSet(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSoundPermissionThenSet(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSoundPermissionThenSet(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null) {
                            String string = buildNowPlayingText(audioitem);
                            // Falls back to the station name when the built text is empty.
                            String text = string.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, sourceId)) : string;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play intent and the playlist load intent stay separate instead of
                        // being merged by the system.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioitem.title;
                        // The play intent carries the track index, playlist id, manager prefix,
                        // title and a PendingIntent that reloads the playlist file; the cache
                        // service fires it once the download completes.
                        Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261585_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                        Intent createLoadIntent = Radio261585_PlaylistManager.createLoadIntent(this, "Radio261585_playlist.json");
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), createLoadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // When the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD intent with autoplay and the same PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioitem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_QUEUE_AUDIO_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams are queued, with autoplay
                    // off.
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioitem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null)
                        audioCacheService.cancelDownload(audioitem.uri);
                }
                break;

            case CONTEXT_MENU_PLAY_LIVE_STREAM:
            case CONTEXT_MENU_PLAY_INTERNET_AUDIO:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service is on this playlist and the chosen row is
            // its current track.
            case CONTEXT_MENU_PAUSE_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    // For the playing track, playback is stopped and its saved progress reset to
                    // 0; for any other track only the progress is reset, and that needs the cache
                    // service. The rows are redrawn only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter recycleradapter = recyclerView.getAdapter();
                        if (recycleradapter != null)
                            recycleradapter.notifyDataSetChanged();
                    }
                }
                break;

            // Removes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case CONTEXT_MENU_DELETE_CACHED_TRACK:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioitem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioitem.uri);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the base class; every handled group returns true below.
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio261585_activity_title);
        // Inflates the station controls into the stub. With an inflated id of -1 (NO_ID) the
        // inflated view keeps the id from its own layout.
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(8);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // A station id set before onCreate is kept; only -1 is replaced with the default.
        if (sourceId == -1)
            sourceId = StationNames.getDefaultId(this);

        boolean trackInfoPending;

        if (savedInstanceState != null) {
            // A saved pendingItem means a fetch was under way, so it counts as pending track info
            // just like an open info dialog.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown again at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is not already loading or expanding, the playlist source is
        // chosen here. If it is busy, its own broadcast will bring the playlist, so only the
        // refresh state is set up.
        if (!Radio261585_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261585_track_types, R.array.Radio261585_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old (86,400,000 ms) is accepted; with track info
                // open or pending the max age is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays and
                // shown without any broadcast round trip.
                Playlist.PlaylistBuilder playlistbuilder1 = new Playlist.PlaylistBuilder(this);
                playlistbuilder1.name = "Radio261585/radio_playlist_53";
                Playlist.PlaylistBuilder playlistbuilder = playlistbuilder1.addTracks(this, R.array.Radio261585_track_files, R.array.Radio261585_track_titles, R.array.Radio261585_track_descriptions, R.array.Radio261585_track_types);
                playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistbuilder.shuffleMode = getPlaylistMode();
                playlistbuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistbuilder.ownerClassName = getClass().getName();
                playlist = playlistbuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the saved
            // value is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio261585_track_types, R.array.Radio261585_track_files);
            }
            if (Radio261585_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Stream 3 is STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Tints the controls with the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int now_playing) {
        Dialog dialog1;
        switch (now_playing) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView; onPrepareDialog fills it each time
                // the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog1 = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialoginterface, int i) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // reopening the dialog after recreation.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialoginterface) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog gettinginfoDialog = new ProgressDialog(this);
                dialog1 = gettinginfoDialog;
                gettinginfoDialog.setMessage(getString(R.string.getting_track_info));
                gettinginfoDialog.setIndeterminate(true);
                gettinginfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog so it is rebuilt next time.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog1 = super.onCreateDialog(now_playing);
                break;
        }
        return dialog1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        // Shows share as a toolbar action (2 is SHOW_AS_ACTION_ALWAYS) or removes it from the
        // menu.
        if (shareOnActionBar) {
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
        // Keeps the refresh action only for expandable playlists and starts a deferred animation
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch so its callback does not run for a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.RepeatMode repeatmode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list returns to it after the expanded
                // playlist replaces the adapter contents.
                saveListPosition();
                requestPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items need a playlist; without one they count as not handled and reach
            // the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatmode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatmode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatmode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatmode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatmode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatmode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String s1 = "";
                // The share text comes from the service's now-playing text unless that is the
                // no-track text, followed by the current item's shareable uri. Without a service
                // track, the playlist's current item is used; an empty result falls back to the
                // station name.
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
                        s1 = getString(R.string.listening_to, s);
                    AudioItem audioitem_1 = audioService.getCurrentItem();
                    if (audioitem_1 != null && audioitem_1.hasShareableUri()) {
                        if (s1.length() > 0)
                            s1 = s1 + " ";
                        s1 = s1 + audioitem_1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s1 = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = s1.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, sourceId)) : s1;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items set the mode but report not handled, so the base class also sees
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position on every pause, so a later restart restores the scroll.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int now_playing, Dialog dialog) {
        super.onPrepareDialog(now_playing, dialog);
        if (now_playing == TRACK_INFO_DIALOG) {
            // Fills the dialog only while showingTrackInfo is set and the body exists. Each of the
            // artist, album, year, listener and description sections shows its heading, rule and
            // text, or hides all three with GONE (8) when its value is empty.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textview1 = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview1 != null) {
                    // A missing or empty title is replaced by the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textview1.setText(trackInfoTitle);
                    else
                        textview1.setText(getString(R.string.track_has_no_title));
                }
                View view10 = trackInfoView.findViewById(R.id.artist_heading);
                View view7 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview6 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view10 != null)
                        view10.setVisibility(0);
                    if (view7 != null)
                        view7.setVisibility(0);
                    if (textview6 != null) {
                        textview6.setText(trackInfoArtist);
                        textview6.setVisibility(0);
                    }
                } else {
                    if (view10 != null)
                        view10.setVisibility(8);
                    if (view7 != null)
                        view7.setVisibility(8);
                    if (textview6 != null)
                        textview6.setVisibility(8);
                }
                View view11 = trackInfoView.findViewById(R.id.album_heading);
                View view8 = trackInfoView.findViewById(R.id.album_line);
                TextView textview7 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view11 != null)
                        view11.setVisibility(0);
                    if (view8 != null)
                        view8.setVisibility(0);
                    if (textview7 != null) {
                        textview7.setText(trackInfoAlbum);
                        textview7.setVisibility(0);
                    }
                } else {
                    if (view11 != null)
                        view11.setVisibility(8);
                    if (view8 != null)
                        view8.setVisibility(8);
                    if (textview7 != null)
                        textview7.setVisibility(8);
                }
                View view12 = trackInfoView.findViewById(R.id.year_heading);
                View view9 = trackInfoView.findViewById(R.id.year_line);
                TextView textview8 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view12 != null)
                        view12.setVisibility(0);
                    if (view9 != null)
                        view9.setVisibility(0);
                    if (textview8 != null) {
                        textview8.setText(trackInfoYear);
                        textview8.setVisibility(0);
                    }
                } else {
                    if (view12 != null)
                        view12.setVisibility(8);
                    if (view9 != null)
                        view9.setVisibility(8);
                    if (textview8 != null)
                        textview8.setVisibility(8);
                }
                View view13 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view5 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview3 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view13 != null)
                        view13.setVisibility(0);
                    if (view5 != null)
                        view5.setVisibility(0);
                    if (textview3 != null) {
                        textview3.setText(trackInfoShoutcast);
                        textview3.setVisibility(0);
                    }
                } else {
                    if (view13 != null)
                        view13.setVisibility(8);
                    if (view5 != null)
                        view5.setVisibility(8);
                    if (textview3 != null)
                        textview3.setVisibility(8);
                }
                View view14 = trackInfoView.findViewById(R.id.description_heading);
                View view = trackInfoView.findViewById(R.id.description_line);
                TextView textview = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view14 != null)
                        view14.setVisibility(0);
                    if (view != null)
                        view.setVisibility(0);
                    if (textview != null) {
                        textview.setText(trackInfoDescription);
                        textview.setVisibility(0);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll offset is applied in a posted runnable, after the text
                        // has been laid out, since scrolling earlier would be clamped to the old
                        // height.
                        if (scrollview != null)
                            scrollview.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }

                            });
                    }
                } else {
                    if (view14 != null)
                        view14.setVisibility(8);
                    if (view != null)
                        view.setVisibility(8);
                    if (textview != null)
                        textview.setVisibility(8);
                }
            }
        } else if (now_playing == GETTING_TRACK_INFO_DIALOG) {
            // Starts the fetch for pendingItem. Live streams get a status task, assets are read
            // through an asset file descriptor, and anything else goes through StreamInfoTask by
            // uri.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri last gave an empty status skips the network and
                    // shows an empty status right away.
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2 streaminfotask = new StreamInfoTask2(new StreamInfoTask2.Listener() {

                            @Override
                            public void onStreamStatus(StreamStatus result) {
                                // An empty result records the uri so the next request skips the
                                // network call.
                                if (result == StreamStatus.empty())
                                    lastBadHtml = item.uri;
                                showTrackInfo(item, result);
                            }
                        });
                        pendingTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                                item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {

                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        // A copy carries the tags, so the playlist item keeps its own title.
                        AudioItem tags = new AudioItem();
                        // The fetched title replaces the item's title only when it is non-empty;
                        // the description always comes from the playlist item.
                        tags.title = title != null && title.length() > 0 ? title : item.title;
                        tags.album = album;
                        tags.artist = artist;
                        tags.year = year;
                        tags.description = item.description;
                        showTrackInfo(tags, null);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask metadatatask = new AssetInfoTask(metadataListener);
                    pendingTask = metadatatask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the folder and uri joined with a slash, e.g. folder
                        // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives
                        // the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        metadatatask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                        });
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened the fetch is abandoned and the progress
                        // dialog removed, with no info dialog shown.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            });
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(metadataListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[] {
                        item.uri
                });
                return;
            }
            // With no pending item, for example after the fetch was cleared before recreation, the
            // progress dialog is removed again.
            if (handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }

                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String permissions[], int granted_results[]) {
        // Request codes 1 to 3 come from requestSoundPermissionThenSet and map to the ring,
        // notification and alarm types. A grant result of 0 is PERMISSION_GRANTED, and an empty
        // result array counts as denied.
        switch (i) {
            case 1:
                if (granted_results.length > 0 && granted_results[0] == 0)
                    setAsRingtone(pendingTrackIndex, TYPE_RING);
                break;

            case 2:
                if (granted_results.length > 0 && granted_results[0] == 0)
                    setAsRingtone(pendingTrackIndex, TYPE_NOTIFICATION);
                break;

            case 3:
                if (granted_results.length > 0 && granted_results[0] == 0)
                    setAsRingtone(pendingTrackIndex, TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(i, permissions, granted_results);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        PlaylistStatus playliststatus;
        super.onRestart();
        // For expandable playlists, on coming back to the activity: an EXPANDED status triggers a
        // fresh expand, and a SAVED status reloads the file if it is under one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            playliststatus = Radio261585_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        // The key must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view4 = trackInfoView.findViewById(R.id.scrollview);
            if (view4 != null) {
                trackInfoScrollY = view4.getScrollY();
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
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binds with the START action only when not already bound or binding; the connection
        // callback finishes the setup.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent1 = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            intent1.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(intent1, playServiceConnection, 1);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // them and sets the fields back to null, so starts and stops stay paired.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter3 = new IntentFilter();
            filter3.addAction("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter3.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter3);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter4 = new IntentFilter();
            filter4.addAction("com.teldalio.musicradio.Radio261585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter4.addAction("com.teldalio.musicradio.Radio261585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter4.addAction("com.teldalio.musicradio.Radio261585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter4.addAction("com.teldalio.musicradio.Radio261585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter4.addAction("com.teldalio.musicradio.Radio261585.PlaylistManager.broadcast.ERROR");
            filter4.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter4);
            }
        }
        // Brings the controls up to date when the service was already bound before this start.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio261585_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart, and the refresh
        // animation is stopped along with its deferred request.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbar_color_swatch, int theme_color) {
        // -1 means no swatch; the controls background changes only when one is given, while the
        // theme color is always applied.
        if (toolbar_color_swatch != -1) {
            toolbarColor = toolbar_color_swatch;
            LinearLayout musiccontrolsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musiccontrolsView != null)
                musiccontrolsView.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(theme_color);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String string = intent.getAction();
            if (!"com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(string)) {
                "com.teldalio.musicradio.SetRingtoneService.ERROR".equals(string);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String string = intent.getAction();
            boolean attachToService = true;
            // The list is attached to the service only if the service has no playlist or is on the
            // same one. This is decided before playlist is replaced, because isSameAs compares with
            // the old list.
            if ("com.teldalio.musicradio.Radio261585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(string)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                // Both modes are read before the playlist field is replaced, so the shuffle mode
                // comes from the outgoing playlist and carries over to the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist3 = Radio261585_PlaylistManager.getCurrentPlaylist();
                if (playlist3 != null) {
                    playlist = playlist3;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries over the service's current track, refreshes the list, writes the
                    // playlist back, and attaches it to the service only when allowed.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // A service paused on this playlist makes the time label blink, as it does
                    // after binding.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.teldalio.musicradio.Radio261585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(string)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                requestPlaylistExpand();
                return;
            }
            if ("com.teldalio.musicradio.Radio261585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(string)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                // Same update as a load, but without an explicit save, because the expand request
                // asked the manager to save afterwards; the refresh animation stops even if no
                // playlist came back.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist6 = Radio261585_PlaylistManager.getCurrentPlaylist();
                if (playlist6 != null) {
                    playlist = playlist6;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // For ERROR, the status extra is parsed with Enum.valueOf, which throws on a name that
            // is not a PlaylistStatus; only ERROR_EXPANDING has an effect, stopping the animation.
            if (!"com.teldalio.musicradio.Radio261585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(string)
                    && "com.teldalio.musicradio.Radio261585.PlaylistManager.broadcast.ERROR".equals(string)) {
                String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service is on this playlist;
     * broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String s1 = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                // Preparing resets progress and shows pause; Stopped resets progress and clears a
                // real title; Playing syncs the UI and restarts the progress loop; Paused shows
                // play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(s1)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn so each row's state matches the
                // service.
                RecyclerView.Adapter recycleradapter = recyclerView.getAdapter();
                if (recycleradapter != null)
                    recycleradapter.notifyDataSetChanged();
                return;
            }
            // Moves the seek bar when it exists and always updates the time label from the
            // SEEK_POSITION extra, which defaults to 0.
            if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                int j = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTime(j));
                return;
            }
            if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped with a real title shown,
                // new text is blanked so a stopped player shows no track name.
                if (s != null && s.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        s = "";
                } else {
                    s = getString(R.string.no_track);
                }
                setTrackTitle(s);
                return;
            }
            if (!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast with a message shows that message in the title.
                String s7 = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (s7 != null)
                    setTrackTitle(s7);
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and the service's
     * playback state in the background. It returns true when any entry changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio261585 activity;

        @Override
        protected final Object doInBackground(Object aobj[]) {
            Playlist currentPlaylist = activity.playlist;
            boolean flag = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Queued downloads start only when NetworkState reports Wi-Fi.
                boolean downloadAllowed = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean flag2 = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is used for
                    // comparison, so no row matches the service's current item.
                    AudioItem audioitem = flag2 ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    flag = false;
                    // The loop checks isCancelled on each item, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioitem1 = activity.playlist.getItem(i);
                        if (audioitem1 != null) {
                            String s = audioitem1.uri;
                            boolean flag6 = audioitem1.isSameAs(audioitem);
                            if (activity.audioCacheService.isItemPresent(s)) {
                                CacheItem cacheitem = activity.audioCacheService.getItem(s);
                                if (cacheitem.pinned) {
                                    // An entry marked downloaded whose file is gone
                                    // is unmarked.
                                    if (!activity.isCachedFilePresent(cacheitem.fileName)) {
                                        activity.audioCacheService.setItemFlag(s, false);
                                        flag = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cacheitem.fileName)) {
                                        activity.audioCacheService.setItemFlag(s, true);
                                    } else {
                                        activity.audioCacheService.setItemState(s, CacheItem.CacheState.NONE);
                                    }
                                    flag = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                if (downloadAllowed && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (audioitem1.isDownloadable() && !audioitem1.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioitem1.uri);
                                    }
                                } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING)
                                        && (!flag2 || !flag6)) {
                                    activity.audioCacheService.setItemState(s, CacheItem.CacheState.STOPPED);
                                    flag = true;
                                }
                            }
                            // The service's current item takes STREAMING or PLAYING while playing,
                            // or PAUSED while paused; when it is neither, the item is skipped.
                            if (flag2 && flag6) {
                                AudioCacheService audiocacheservice;
                                CacheItem.CacheState cachestate1;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audiocacheservice = activity.audioCacheService;
                                        cachestate1 = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audiocacheservice = activity.audioCacheService;
                                        cachestate1 = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audiocacheservice = activity.audioCacheService;
                                    cachestate1 = CacheItem.CacheState.PAUSED;
                                }
                                audiocacheservice.setItemState(s, cachestate1);
                                flag = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: flagged entries lose their flag
                    // if the file is gone, and DOWNLOADED entries get the flag or fall back to
                    // NONE. For example, a DOWNLOADED entry whose file exists gets its flag set
                    // and the result becomes true.
                    int count = activity.playlist.size();
                    flag = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String s = audioitem.uri;
                            if (activity.audioCacheService.isItemPresent(s)) {
                                CacheItem cacheitem = activity.audioCacheService.getItem(s);
                                if (cacheitem.pinned) {
                                    if (activity.isCachedFilePresent(cacheitem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(s, false);
                                } else {
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(cacheitem.fileName)) {
                                        activity.audioCacheService.setItemFlag(s, true);
                                    } else {
                                        activity.audioCacheService.setItemState(s, CacheItem.CacheState.NONE);
                                    }
                                }
                                flag = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audiocacheservice = activity.audioCacheService;
            }
            return flag;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean flag = (Boolean) obj;
            if (!isCancelled() && flag && activity.recyclerView != null) {
                RecyclerView.Adapter recycleradapter = activity.recyclerView.getAdapter();
                if (recycleradapter != null)
                    recycleradapter.notifyDataSetChanged();
            }
        }
    }

}
