/*
 * Lists one station's playlist and controls its playback through a bound AudioService, with
 * downloads through AudioCacheService, from the transport buttons, the options menu and a
 * per-track context menu (ringtone, share, track info, caching). The playlist is either built
 * directly from resource arrays in onCreate or loaded and expanded by Radio261487_PlaylistManager,
 * whose results come back as local broadcasts that PlaylistManagerReceiver hands to the adapter
 * and the service. AudioServiceReceiver updates the title, play/pause buttons, seek bar and
 * blinking time from service broadcasts, but drops them unless the service is playing this
 * activity's playlist. onStart binds the audio service and registers the receivers, and onStop
 * undoes both and saves the playlist. The playlist, audioService and audioCacheService fields are
 * the state that nearly every method reads.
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

public class Radio261487 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes for the three sound-setting flows. Each one is both the runtime permission
     * request code and the key that requestSetRingtone and onRequestPermissionsResult map to a
     * RingtoneManager type (1 ringtone, 2 notification, 3 alarm).
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and resumes
     * the pending ringtone request if the grant was given.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Ids for managed dialogs. DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation
     * starts the metadata fetch. DIALOG_TRACK_INFO is the result dialog that onPrepareDialog fills
     * from the track fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group and treats the item id
     * as the playlist position. onCreateContextMenu here adds items only in the track info,
     * ringtone, notification, alarm and share groups, but every id below is dispatched.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_VIEW_TRACK_INFO = 6;
    private static final int GROUP_ID_AUTOCACHE = 11;
    private static final int GROUP_ID_QUEUE_FOR_AUTOCACHE = 12;
    private static final int GROUP_ID_REMOVE_FROM_AUTOCACHE = 13;
    private static final int GROUP_ID_PLAY_TRACK = 14;
    private static final int GROUP_ID_PLAY_NOW = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_CLEAR_CACHE = 18;
    private static final int GROUP_ID_DELETE_FROM_CACHE = 19;

    // one day
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private static boolean DEBUG = true;
    /**
     * Static, so it is shared by every instance of this activity. isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();
    /**
     * Last main swatch color from onToolbarSwatchReady, used as the controls background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText. It is kept even when the title view is missing, saved
     * in the instance state, and compared with the no_track string to decide whether a stop or a
     * stopped-state text change blanks the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected. It stays set after an unbind
     * and is cleared only in onDestroy, so every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service set by cacheServiceConnection. Where it is null, cache actions start
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache sync task. onStop cancels it and drops the reference.
     */
    private Radio261487.CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's scroll view. It is saved across recreation and
     * reapplied by a post in onPrepareDialog. showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * trackTitle through trackDescription hold the text the track info dialog shows. showTrackInfo
     * writes them, and onSaveInstanceState and onCreate carry them across recreation so the dialog
     * can be rebuilt.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is currently being fetched. Task listeners compare it with their own item
     * and drop the result when it was cleared or replaced, which is how a cancelled fetch is
     * ignored.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI that isNewHtml treats as not new. A live stream with this URI is shown with an
     * empty status instead of being queried. It is saved and restored under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager (load, then expand if needed) rather
     * than being built in onCreate. onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played as soon as both the service and the playlist are available.
     * onServiceConnected or setupRecyclerAdapter then clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChangePending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null if the menu is not built yet or the refresh
     * item was removed. showRefreshAction and hideRefreshAction expand and collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * expand the action when the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists
     * and is restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. It is saved so a recreated activity keeps the
     * dialog's data and does not reload a fresh playlist. The dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the list. It may be replaced by the service's own instance when they
     * match, so both share the current index and playback state.
     */
    private Playlist playlist;
    private TrackInfoLoader loadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate picks the default station. The share fallback text uses its name.
     */
    int stationId = -1;
    /**
     * permissionRequestCode and pendingRingtonePosition carry a ringtone request through the
     * permission dialogs and the settings screen. Both are -1 when nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtonePosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the controls and text. It keeps this default until applyThemeColors replaces it
     * from the theme or a toolbar swatch.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound is true while connected. serviceBindRequested keeps onStart from issuing a
     * second bindService while one is in flight. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the context menu. The ringtone, notification and alarm entries are
     * added and handled only when their flag is set, and share only when shareEnabled is set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink. Each blinkTimer tick flips it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none. It is consumed once, by
     * whichever of onServiceConnected and setupRecyclerAdapter first sees both a service and a
     * playlist.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, cast here to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // Rebinding to a session paused on this playlist starts the same blink a Paused state
            // broadcast would start.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // A non-empty service playlist that matches ours is adopted, so the activity and the
            // service work on one object and the adapter shows the service's index and state. An
            // empty or missing service playlist is replaced by ours instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 matches the PLAYER_TYPE extra this class sends with its
                        // start and play intents. Autoplay on the service is turned off each time
                        // this class hands it a playlist.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested track starts only if the service is stopped, or paused on some other
                // playlist. A session already playing, or paused on this playlist, is left alone.
                // The request is cleared either way, so it runs at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference, which is why its
            // uses are null-checked rather than flag-checked.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects the cache service's current data file and preloads this station's cache
            // file.
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261487_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the track info loader along with the cache connection.
            loadTask = null;
        }
    };
    // toggles the current time text on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current phase and then flips it, so the time text alternates
            // between visible and invisible. stopBlinking makes it visible again.
            if (currentTimeView != null) {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Posts itself again one second later for as long as the service reports playing, so it
     * updates the seek bar and time about once a second and stops rescheduling when playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    seekBar.setProgress(seekPosition);
                    // A position of -1 means the service has none, and the time reads 0:00.
                    if (seekPosition != -1) setCurrentTimeText(TimeFormatter.format(seekPosition));
                    else setCurrentTimeText("0:00");
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                // With no seek bar, only the time text is refreshed, and the next run is posted on
                // the time view instead.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) setCurrentTimeText(TimeFormatter.format(seekPosition));
                else setCurrentTimeText("0:00");
                if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private static String getAnalyticsEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text from one item: the title, then the non-empty artist, album and year in
     * parentheses, then the URI if the item allows sharing it. For example, title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)". With no title it uses the bare URI, and
     * with neither (or a null item) the listening_to string gets an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingTextAddition = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The separators depend on which fields exist. Artist and album give "(A, B)" and
                // album alone gives "(B)", so no leading comma ever appears.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum)
                            title += ", " + album;
                        if (haveYear)
                            title += ", " + year;
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear)
                            title += ", " + year;
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                nowPlayingTextAddition = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingTextAddition = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingTextAddition);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old it may
     * be. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261487.PlaylistManager.action.LOAD", null, this,
                Radio261487_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261487_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Stores the request code and position first so the permission callbacks can finish the job.
     * If storage permission is missing, it asks for it, with a rationale dialog first when Android
     * suggests one. If the permission is already held, it sets the sound at once and clears the
     * pending state.
     */
    private void requestSetRingtone(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingRingtonePosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, which equals requestCode, so
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio261487.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the rationale drops the pending request,
                                // so a later permission result has nothing to apply.
                                permissionRequestCode = -1;
                                pendingRingtonePosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtonePosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else { // permission has already been granted
            // Any other request code sets nothing, but the pending state below is still cleared.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // clear the pending ringtone update
            permissionRequestCode = -1;
            pendingRingtonePosition = -1;
        }
    }

    /**
     * Clears the fetch state, then posts to the main thread. The posted work removes the progress
     * dialog, copies the item and stream status into the track fields that onPrepareDialog reads,
     * and shows the info dialog. Posting lets task callbacks and onPrepareDialog itself call this.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus status) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String nline = System.getProperty("line.separator");
                    String shoutcast = "";
                    // Comparing with empty() by identity means only a status actually returned by a
                    // task adds the listener lines and the server title below the track title.
                    if (status != null && status != StreamStatus.empty()) {
                        // A non-empty song title from the server goes two line breaks under the
                        // item's own title.
                        trackTitle = status.getSongTitle().length() > 0 ? item.title + nline + nline + status.getSongTitle() : item.title;
                        // The listener section is one line each for online state, current and
                        // unique listeners, peak, maximum and bitrate. It stays empty when there
                        // is no status, which hides that section.
                        shoutcast = getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nline +
                                getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + nline +
                                getString(R.string.metadata_peak_listeners, status.peakListeners) + nline +
                                getString(R.string.metadata_max_listeners, status.maxListeners) + nline +
                                getString(R.string.metadata_bitrate, status.bitrate);
                    } else
                        trackTitle = item.title;
                    trackShoutcast = shoutcast;
                    // Artist, album and year are the item's tags; empty ones hide their sections.
                    // The description comes straight from the item.
                    trackArtist = item.artist;
                    trackAlbum = item.album;
                    trackYear = item.year;
                    trackDescription = item.description;

                    // Each new item opens the dialog scrolled to the top. Only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets current playback mode (shuffle or not) and shows the message, if any.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Both our playlist and the service's playlist get the mode because they can be different
        // objects. The mode is also stored under PLAYLIST_MODE in the audio preferences.
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode for repeat. The service is told through setRepeatMode rather
     * than through its playlist, and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only while playing on this playlist. Otherwise play shows, so another playlist's
     * playback leaves the play button visible here. The button views are looked up on first use
     * and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and a file exists at the
     * location the service maps that path to.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Null is never new. Any other URI is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package, and onActivityResult continues from there. Cancel or dismiss drops
     * the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingRingtonePosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingRingtonePosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtonePosition = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs Playlist's one-time setup before playlists are compared.
                Playlist.ensureInitialized();
                // When the service holds this very playlist object, the track index is not
                // recomputed. Only the playback state is carried over.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that is neither this object nor the same list is left in
                    // place, and the new playlist is not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;
                    // The index is recomputed when the service's index is -1 or no longer points
                    // at the item it is playing. The item is looked up in the new list by
                    // identity, then by URI. For example, if the playing item moved from position
                    // 2 to 5, indexOf returns 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentFile = audioService.getCurrentItem();
                        if (currentFile != null) {
                            trackIndex = newPlaylist.indexOf(currentFile);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentFile.uri);
                        } else
                            trackIndex = -1;
                    }
                    // An index that was not found stays -1 and fails isValidIndex, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // Playback state is copied whenever the service had a playlist, including when the
                // index was not recomputed.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created lazily and kept. Each message replaces its text and shows it again.
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means none. The color is then the text color of the toolbar theme, or stays
     * unchanged if the theme attribute does not resolve. The accent is derived from the theme with
     * themeColor as fallback. Play, pause and stop are tinted, and the title and time are colored.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = swatchColor;
        }
        accentColor = themeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) text.setTextColor(themeColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) text.setTextColor(themeColor);
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream, and, for a ringtone, the device has a phone radio.
     * Each failure shows its own toast. On success SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Sets the playlist index, then requires the adapter to have an item at that index. Only then
     * does it hand the playlist to the service and send its play action with TRACK_INDEX. Before
     * the first bind it binds with that same intent. Once bound it refreshes the UI right away.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        // recyclerView is set in onCreate, so this is only valid after onCreate has run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // make sure the selected item is valid
        AudioItem selectedItem = null;
        if (adapter != null) selectedItem = (AudioItem) adapter.getItem(trackIndex);
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio261487.this, audioService.getClass());
                intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // force setTrackTitleText to get the view again
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else
                    updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text can still be saved and
     * restored.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value. Every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Registers a playlist with the manager that has its name, source, shuffle mode and owner set
     * but no tracks added here. It then asks the manager to expand it from the track resource
     * arrays and save the result to the JSON file. The result arrives as PLAYLIST_EXPANDED, and
     * the refresh spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261487.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio261487_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261487/radio_playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio261487_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261487_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261487_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261487_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261487_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261487_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise only swaps in the current playlist. It
     * then restores the saved scroll position. Any pending auto-play uses the same rule as
     * onServiceConnected: start only if the service is stopped, or paused on another playlist.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261487);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Always start the track specified by the autoPlayTrack intent param.
            // Otherwise, only start the track if we are not already playing back a file.
            if (autoPlayTrack >= 0) {
                boolean isPlayingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isPlayingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSamePlaylist))
                    playTrack(0);
            } else return;
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Preferences file holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Fallback order is our playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible. When a playlist exists
     * it also saves the playlist's playback state name and current index, all in this activity's
     * own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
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
     * Stopping leaves the time visible whatever phase the blink was in. Nothing happens if the
     * time view was never looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist is the
     * same list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API level M there is no runtime write-settings grant, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Assumed true unless the telephony service reports PHONE_TYPE_NONE, so a missing manager
     * counts as a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item exists, its action view expands now. Otherwise the request is deferred
     * through startProgressWhenReady until onCreateOptionsMenu runs.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing unless the service is on this playlist. The title is set only when the title
     * view has not been looked up yet, which playTrack and onStop force by nulling it. The
     * position is shown and the one-second updater is scheduled while playing.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitleText(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) setCurrentTimeText(TimeFormatter.format(seekPosition));
                else setCurrentTimeText("0:00");

                // if current song is playing, schedule handler to automatically update progress
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            } else
                setCurrentTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager receives this playlist through setCurrentPlaylist before the SAVE request
     * starts, so the save works on this instance.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.teldalio.musicradio.Radio261487.PlaylistManager.action.SAVE", null, this,
                Radio261487_PlaylistManager.class);
        i.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261487_playlist.json");
        Radio261487_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions, such as a click outside any row, are ignored.
        if (pos < 0) return;
        playTrack(pos);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each item id is the playlist position, so onContextItemSelected can find the item again.
        // The ringtone entry also requires telephony, matching the check in setRingtoneFromItem.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_ID_VIEW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261487_activity_title);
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
        // Delegates to the shared static checker.
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from write-settings: if the grant is now held and a request is pending,
        // requestSetRingtone runs to handle storage permission next. Otherwise the pending request
        // is dropped.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtonePosition != -1)
                    requestSetRingtone(permissionRequestCode, pendingRingtonePosition);
            } else {
                permissionRequestCode = -1;
                pendingRingtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        // Play hands our playlist to the service and starts the current index, or 0 without a
        // playlist, even if the service was on another playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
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
            // When the service is on this playlist, prev and next are sent to it. Otherwise only
            // the local playlist's position moves and the list redraws, with no playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
            // counts as on.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step. Without a playlist it starts from OFF.
            Playlist.RepeatMode playlistRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (playlistRepeat) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist position. An id of -1, or an unknown group, goes to the
        // superclass. Every handled group returns true.
        int position = menuItem.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            Intent intent;
            switch (menuItem.getGroupId()) {
                case GROUP_ID_RINGTONE: {
                    // Write-settings is checked before storage permission. If it is missing, the
                    // settings screen comes first and onActivityResult continues the flow.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestSetRingtone(REQUEST_SET_RINGTONE, position);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                    break;
                }
                case GROUP_ID_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, position);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    break;
                }
                case GROUP_ID_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestSetRingtone(REQUEST_SET_ALARM_SOUND, position);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                    break;
                }
                case GROUP_ID_SHARE: {
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Uses the item's own text, falling back to the station name when
                                // the built text is empty.
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) startActivity(share);
                    }
                    break;
                }
                case GROUP_ID_VIEW_TRACK_INFO: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only records the item. Showing the progress dialog runs
                            // onPrepareDialog, which starts the fetch for trackInfoItem.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case GROUP_ID_AUTOCACHE: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items can be cached.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so the play intent and the nested load intent are not matched to the
                            // same PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = audioItem.title;

                            // played once the download completes
                            Intent play = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
                            play.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                play.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            play.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio261487_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty())
                                play.putExtra("com.teldalio.musicradio.extra.TITLE", itemTitle);

                            // The play intent also carries a PendingIntent that reloads this
                            // playlist file.
                            Intent load = Radio261487_PlaylistManager.buildLoadIntent(this, "Radio261487_playlist.json");
                            play.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), load, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, play, 0);
                            if (pendingIntent != null) {
                                // A bound cache service downloads directly. Otherwise an AUTOPLAY
                                // DOWNLOAD intent carries the same PendingIntent to the service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent download = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                    download.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(download);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case GROUP_ID_QUEUE_FOR_AUTOCACHE: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queues a download with no playback afterwards, through the bound
                            // service or a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService == null) {
                                Intent queueForDownload = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                queueForDownload.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                queueForDownload.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                startService(queueForDownload);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case GROUP_ID_REMOVE_FROM_AUTOCACHE: {
                    // Cancelling a download needs the bound cache service. Without it nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case GROUP_ID_PLAY_TRACK:
                case GROUP_ID_PLAY_NOW: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case GROUP_ID_PAUSE: {
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current item.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case GROUP_ID_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case GROUP_ID_CLEAR_CACHE: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // If the row is the current item of this playlist in the service, playback
                        // stops before its saved progress is reset to 0. Other rows are reset only
                        // when the cache service is bound. The list redraws only if something
                        // changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case GROUP_ID_DELETE_FROM_CACHE: {
                    if (playlist != null) {
                        // Deletes through the bound cache service, or with a DELETE intent when
                        // unbound.
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent delete = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                startService(delete);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else
            return super.onContextItemSelected(menuItem);
        return true;
    }

    /**
     * Inflates the controls into the stub, wires the buttons, sets up the list, restores the track
     * info and menu state from the bundle, and reads AutoPlayTrack. An expandable playlist is
     * loaded through the manager. Otherwise the playlist is built from the resource arrays right
     * here. If the manager is already loading, only the flags and spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio261487_activity_title);
        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.radio_controls);
            audioControls.setInflatedId(-1);
            View inflated = audioControls.inflate();
            // A stub that inflates nothing is hidden.
            if (inflated == null) audioControls.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1)
            stationId = StationNames.getDefaultId(this);

        // Set when a track info dialog was showing or its data was being fetched before
        // recreation, so the load below uses a maximum age of 0.
        boolean dontExpandPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            dontExpandPlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) dontExpandPlaylist = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service is bound.
            if (statusText != null) setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        if (!Radio261487_PlaylistManager.isLoading(this)) {
            // Decides from the track types and files whether the playlist must be expanded by the
            // manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261487_track_types, R.array.Radio261487_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload regardless of age while track info is being shown or fetched.
                long maxPlaylistAge = dontExpandPlaylist ? 0L : PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylistIfStale(maxPlaylistAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261487/radio_playlist_3";
                builder = builder.addTracks(this, R.array.Radio261487_track_files, R.array.Radio261487_track_titles,
                        R.array.Radio261487_track_descriptions, R.array.Radio261487_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupRecyclerAdapter();
            }
        } else {
            // A fresh start while the manager is still loading has no bundle, so the flags are
            // recomputed from the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio261487_track_types, R.array.Radio261487_track_files);
            }
            // A busy manager shows the refresh spinner, or defers it until the menu exists.
            if (Radio261487_PlaylistManager.isBusy(this))
                showRefreshAction();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 uses the theme's colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getString(R.string.getting_track_info));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        // With a running task, cancelling stops it, forgets the item and removes
                        // the dialog, so it is rebuilt and onPrepareDialog runs again next time.
                        // Without a task, only the dialog is dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return mProgressDialog;
            }
            case DIALOG_TRACK_INFO:
                // The view is kept so onPrepareDialog can fill it each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not restore the dialog's state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }
        return super.onCreateDialog(dialogId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon, or removed when showShareAction
        // is false.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item exists only when needRefreshAction is set. A spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Superclass overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling and forgetting the fetch keeps a late result from reaching a destroyed
        // activity, because the listeners check trackInfoItem.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // false lets the superclass see the item too. Shuffle items report unhandled after
        // applying the mode, and repeat items do so when there is no playlist.
        boolean handledItem = true;

        Playlist.ShuffleMode playlistMode;
        Playlist.RepeatMode playlistRepeat;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio261487.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                handledItem = false;
                break;
            case R.id.shuffle_mode_on:
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                handledItem = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    playlistRepeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(playlistRepeat, null);
                } else
                    handledItem = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    playlistRepeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(playlistRepeat, null);
                } else
                    handledItem = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    playlistRepeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(playlistRepeat, null);
                } else
                    handledItem = false;
                break;

            case R.id.share: {
                String nowPlayingText = "";
                // Prefers the service's now-playing text unless it is the no_track string, adding
                // the item's URI when it may be shared. Otherwise it uses the playlist's current
                // item, and finally the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, title);

                    AudioItem file = audioService.getCurrentItem();
                    // Append the URL when the item allows sharing it
                    if (file != null && file.hasShareableUri()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += file.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handledItem = false;
                break;
        }
        return handledItem || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved each time the activity leaves the foreground.
        saveListPosition();
        configChangePending = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog from the track fields. Artist, album, year, listener status and
                // description each show their heading, divider and text only when non-empty.
                // Otherwise all three are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                        title.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    // Remove the heading/line/text if we don't have any live stream metadata
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the dialog has laid
                            // out, and is only scheduled when there is a description.
                            final ScrollView outer = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (outer != null) {
                                outer.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        outer.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Works on a local copy, so the listeners below can compare it against
                // trackInfoItem when their results come in.
                final AudioItem trackInfoItemTemp = trackInfoItem;
                if (trackInfoItemTemp != null) {
                    if (trackInfoItemTemp.type.isLiveStream()) {
                        // Only query the stream again if its HTML was not already found to be bad.
                        if (isNewHtml(trackInfoItemTemp.uri)) {
                            trackInfoItem = trackInfoItemTemp;
                            StreamInfoTask2.Listener completion = new StreamInfoTask2.Listener() {
                                @Override
                                public void onStreamStatus(StreamStatus status) {
                                    // A result counts only if the same item is still being
                                    // fetched. After a cancel or a newer request it is dropped.
                                    if (trackInfoItem != null && AudioItem.areSame(trackInfoItem, trackInfoItemTemp))
                                        showTrackInfo(trackInfoItemTemp, status);
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(completion);
                            trackInfoTask = task;
                            task.execute(new String[]{trackInfoItemTemp.uri});
                            return;
                        }
                        showTrackInfo(trackInfoItemTemp, StreamStatus.empty());
                        return;
                    }
                    trackInfoItem = trackInfoItemTemp;
                    TrackInfoTask.Listener completion = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year) {
                            if (trackInfoItem != null && AudioItem.areSame(trackInfoItem, trackInfoItemTemp)) {
                                // A copy carries the tags, so the playlist item keeps its own title.
                                AudioItem tags = new AudioItem();
                                // The tag title wins when non-empty. Otherwise the playlist title
                                // is kept, and the description always comes from the item.
                                tags.title = title != null && title.length() > 0 ? title : trackInfoItemTemp.title;
                                tags.album = album;
                                tags.artist = artist;
                                tags.year = year;
                                tags.description = trackInfoItemTemp.description;
                                // A null status leaves the listener section empty.
                                showTrackInfo(tags, null);
                            }
                        }
                    };
                    // Packaged assets are read from the asset file. Other items have their tags
                    // fetched from the URI by StreamInfoTask.
                    if (trackInfoItemTemp.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(completion);
                        trackInfoTask = task;
                        try {
                            String filePath = trackInfoItemTemp.uri;
                            String prefixPath = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when there is
                            // one. For example, folder "music" and uri "a.mp3" give "music/a.mp3".
                            // With no folder the uri is used as is.
                            String assetPath = prefixPath != null && !"".equals(prefixPath) ? prefixPath + "/" + filePath : filePath;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info shows from the item's own
                            // fields with an empty status.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The dialog cannot be removed while it is being prepared, so post it.
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackInfoItemTemp, StreamStatus.empty());
                                    }
                                });
                            return;
                        }
                    }
                    StreamInfoTask task = new StreamInfoTask(completion);
                    trackInfoTask = task;
                    task.execute(new String[]{trackInfoItemTemp.uri});
                    return;
                }
                // The dialog cannot be removed while it is being prepared, so post it.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                // Reached only with no item to fetch. The progress dialog is then removed without
                // showing any info.
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty result array counts as denied. The sound is set from the stored
                // position.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        permissionRequestCode = -1;
        pendingRingtonePosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, reads the manager's last recorded status. EXPANDED rebuilds
        // from the resources, and SAVED reloads if the file is older than a day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio261487_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylistIfStale(PLAYLIST_MAX_AGE_MILLISECS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way. onPause clears it.
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item being fetched is saved so the fetch can be restarted after recreation.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view just before saving.
        if (showingTrackInfo && trackInfoView != null) {
            View outer = trackInfoView.findViewById(R.id.scrollview);
            if (outer != null) {
                trackInfoScrollY = outer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saved so onCreate can put the title text back before the service connects.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START action and player type 3 unless already bound or a bind is pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, Radio261487.this, AudioService.class);
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already registered, so repeated starts
        // without a stop register nothing twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261487.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261487.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261487.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Refreshes from whatever service reference is held. After a fresh bind,
        // onServiceConnected refreshes again.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is expanding, because expandPlaylist asks it to save after
        // expanding.
        if (playlistExpandable && !Radio261487_PlaylistManager.isExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both bind flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
        // The cached views are nulled so they are looked up again, and the next updateNowPlayingUi
        // resets the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int bodyColor) {
        // A main color of -1 leaves the controls background alone. A bodyColor of -1 makes
        // applyThemeColors fall back to the theme.
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout cLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (cLayout != null)
                cLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldalio.musicradio.Radio261487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it has none or is on this playlist.
                boolean giveToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    giveToService = false;
                // A loaded playlist always gets repeat OFF and the current shuffle mode, rather
                // than the values stored in the audio preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist currentPlaylist = Radio261487_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, then the list is shown, and the list is saved
                    // back through the manager.
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    savePlaylist();
                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, or it is too old, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean giveToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    giveToService = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist currentPlaylist = Radio261487_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner started by expandPlaylist stops here whether or not a playlist came
                // back.
                hideRefreshAction();
            } else if ("com.teldalio.musicradio.Radio261487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.teldalio.musicradio.Radio261487.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING is acted on, by stopping the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is on this playlist, so another
            // screen's playback does not touch these controls.
            if (!isPlayingThisPlaylist()) return;

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // A stop resets progress and blanks the title unless it is already the
                        // no_track string.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    case Playing:
                        updateNowPlayingUi();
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
                // Every state change redraws the list so rows reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Text that arrives while stopped is
                // blanked if a title other than no_track was showing.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                // Error messages replace the title text. A null message is ignored.
                if (msg != null) setTrackTitleText(msg);
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list the task reads and updates.
         */
        Radio261487 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isOnWifi = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty stands in as the current item when the service is elsewhere,
                    // so isCurrentItem is false for every row.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.isItemPresent(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                // An entry marked downloaded is only kept that way while the
                                // local file still exists. Otherwise it
                                // is downgraded so the row stops showing it as cached.
                                if (!activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // On Wi-Fi, queued downloadable non-live items are started.
                            if (isOnWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED when paused, and left unchanged otherwise.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.uri;
                        if (activity.audioCacheService.isItemPresent(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // Without the audio service, a pinned entry with its file present is
                            // skipped, and an unpinned entry is handled only when DOWNLOADED.
                            if (cacheItem.pinned) {
                                if (activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(url, true);
                                else
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list redraws only for an uncancelled run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
