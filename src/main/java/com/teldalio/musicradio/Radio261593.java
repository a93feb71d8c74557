/*
 * Shows a radio playlist in a list and drives playback through a bound audio service, keeping the
 * title, elapsed time, seek bar, play and pause buttons and row indicators in step with the
 * service's local broadcasts. The playlist is either built at once from resource arrays or, when
 * it is expandable, loaded or expanded by a separate playlist manager service whose replies
 * PlaylistManagerReceiver handles. onStart binds the audio service and registers three receivers,
 * and onStop saves, unbinds and unregisters them, so code in between must cope with audioService,
 * seekBar or the title view being null. Context menu actions lead to ringtone setting behind two
 * permission steps, sharing, a track info dialog fed by background tasks, and download or delete
 * requests to the cache service. Shuffle and repeat choices are written to shared preferences and
 * mirrored onto both this screen's playlist and the one the service holds.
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

import java.io.File;
import java.io.IOException;

/**
 * Receives the transport button clicks itself, as well as the row click and row context menu
 * callbacks from PlaylistAdapter, so one instance is the listener for all of them.
 */
public class Radio261593 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean showDefault = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Both list fields are set in onCreate; layoutManager is also what saveListState reads and
     * restoreListPosition scrolls.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text written by setTrackTitle; it is saved in the instance state and compared against
     * the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * These view fields are looked up lazily by the setters below; onStop clears trackTitleView
     * and seekBar so they are found again after the screen returns.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Starts at -1, meaning unset; onCreate replaces it with the default station id, which the
     * share fallbacks turn into a station name.
     */
    int themeId = -1;

    private int controlsColor;

    /**
     * A ringtone request waiting on a permission dialog or the write settings screen.
     * pendingRingtoneType holds the list position of the item, not a ringtone type, and -1 in
     * either field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast kept for showToast, so a new mode message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyToolbarTheme, which onCreate calls before any view is tinted.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBinding is raised before bindService so a second onStart before the connection
     * arrives does not bind again; serviceBound is raised only in onServiceConnected, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * True when the track arrays describe a playlist that the manager service must expand; it is
     * kept across recreation and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the list and the service are ready; onServiceConnected
     * and refreshList each consume it, whichever runs with both present.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Context menu switches: each enables one row action, and onContextItemSelected checks the
     * same flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Decides whether the share entry stays in the options menu, where it is shown as a toolbar
     * action.
     */
    private boolean shareVisible = true;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    /**
     * Visibility phase for the blinking elapsed time while paused; flipped on each blinkTimer
     * tick.
     */
    private boolean blinkOn = false;
    /**
     * refreshNeeded keeps the refresh menu entry; progressPending remembers that refresh progress
     * was asked for before the menu existed, so onCreateOptionsMenu can show it later.
     */
    private boolean refreshNeeded;
    private boolean progressPending;

    /**
     * Set in onCreateOptionsMenu only when refreshNeeded; while it is null, progress requests are
     * deferred through progressPending.
     */
    private MenuItem refreshItem;

    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * on the UI thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once the first attempt to play it has been made.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;

    private TrackInfoLoader trackInfoLoader;

    /**
     * Connection for the audio service. On connect it takes the service out of the binder,
     * refreshes the now playing area, then reconciles playlists so the service and this screen
     * share one playlist object when they describe the same list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // The binder exposes the service through serviceRef; the steps below check
            // audioService for null rather than assume get() returned one.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            // A service paused on this playlist restarts the blinking time display that marks the
            // paused state.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // The service already has tracks. If they are the same list as ours, this screen
                // adopts the service's object, keeping its current index and state, and points the
                // adapter at it; a different list is left playing untouched.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this screen's
                    // list, with autoplay off so nothing starts on its own.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A requested track is played only when the service is stopped, or paused on some
                // other list, so opening the screen does not cut into playback already running for
                // this list. Either way the request is used up.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    // Without a specific track, a pending autoplay starts from the first row.
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service, which tracks downloaded copies of playlist items and their
     * states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switches the cache service to audio_cache.dat and preloads this screen's
            // Radio261593_cache.dat as soon as the service is reachable.
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Radio261593_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Flips the elapsed time between visible and invisible on each tick; the receiver starts it on
     * Paused and stops it, forcing the view visible, on Preparing, Playing and Stopped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service for the playback position and writes it to the seek bar and time text. It
     * reposts itself with a 1000 ms delay only while the service reports playing, so the loop ends
     * by itself on pause or stop and is started again from updateNowPlaying.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through a view runs the next tick on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the time view carries
                    // the repost.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio261593_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions are ignored before any playback work.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this screen's playlist to the service and starts its play action at the
        // playlist's current index, or 0 without a playlist; the index and player type travel as
        // intent extras to the service's start command.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int startIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", startIndex);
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
            // When the service plays this list, prev goes to it; otherwise only the local cursor
            // moves back and the rows are redrawn, so the highlighted row changes without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Next follows the same split as prev, advancing the local cursor with a MANUAL reason
            // when this list is not the one playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between two modes: SEQUENTIAL goes to SHUFFLE, and any other mode goes back
            // to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the switch sees
            // OFF, so the tap selects ONE_TRACK, which still reaches the service and the
            // preferences.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Mirrors the service's local broadcasts onto the controls; registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this screen's playlist, because
            // the service may be playing a list opened from elsewhere.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

                // valueOf needs the exact constant name; a missing extra or an unknown name throws
                // instead of being ignored.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A track is about to start: show its title, switch to the pause button, stop
                    // blinking and reset the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track text,
                        // which is kept.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing and paused indicators
                // follow the service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position arrives in the SEEK_POSITION extra, 0 when missing, and goes to
                // the seek bar when there is one and to the time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text. A non-empty title arriving while the
                // service is stopped is blanked instead, matching the Stopped case, unless the
                // current title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if (!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                // An action equal to ERROR cannot equal TRACK_CHANGED, so only ERROR broadcasts
                // reach this branch and TRACK_CHANGED passes with no effect; a missing message
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra(
                        "com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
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

    /**
     * Runs after the write settings check. It records the request, then makes sure external
     * storage may be written. Without the permission it either explains first through a confirm
     * dialog or asks at once, using the request type as request code so onRequestPermissionsResult
     * can tell the kinds apart. With the permission it starts the ringtone service directly:
     * request 1 maps to type 1 (ringtone), 2 to 2 (notification) and 3 to 4 (alarm), matching
     * getTypeLabel, and the pending request is cleared.
     */
    private void requestRingtoneWrite(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingRingtoneType = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives OK and Cancel the same listener, so
                                // which tells them apart; anything other than OK drops the pending
                                // request.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        // The request code is the stored request type, read back
                                        // from the field when the button is pressed.
                                        ActivityCompat.requestPermissions(Radio261593.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                    }
                                    break;
                                    default: {
                                        pendingRequestType = -1;
                                        pendingRingtoneType = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without a button also drops the pending
                            // request.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    startSetRingtone(itemIndex, 1);
                    break;
                case 2:
                    startSetRingtone(itemIndex, 2);
                    break;
                case 3:
                    startSetRingtone(itemIndex, 4);
                    break;
                default:
                    break;
            }

            // Cleared here because no permission round trip was needed.
            pendingRequestType = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the content ad layout once the base class signals the delayed ad
        // load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Prepares what needs the activity to be visible: reads the player type preference, binds the
     * audio service once, and registers the audio, ringtone and playlist manager receivers on the
     * local broadcast manager, which carries broadcasts only within this app's process. Each
     * receiver is created only when its field is null, and onStop nulls them again, so
     * registration and unregistration stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent(
                    "com.teldalio.musicradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.teldalio.musicradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listens for the manager's loaded, not loaded, saved, expanded and error replies about
        // this screen's playlist.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.teldalio.musicradio.Radio261593.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.teldalio.musicradio.Radio261593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.teldalio.musicradio.Radio261593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.teldalio.musicradio.Radio261593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.teldalio.musicradio.Radio261593.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Redraws the now playing area when a service reference kept from earlier plays this list;
        // the connection callback does the same on first bind.
        updateNowPlaying();
    }

    /**
     * Undoes onStart. An expandable playlist is saved first unless the manager is already saving,
     * the cache sync task is cancelled, the service is unbound, the three receivers are
     * unregistered, and the cached title view and seek bar are dropped so they are looked up again
     * on return.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio261593_PlaylistManager.isSaving(Radio261593.this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only a completed bind is undone; both flags are cleared so the next onStart binds
        // afresh.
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

        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and forgets any deferred request, since the playlist
        // replies that would end it are no longer received.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running track info task is cancelled and pendingItem cleared, so a late result finds
        // no task or item.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the scroll position and the playlist's state and current track to the activity's own
     * preferences each time it leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return. The manager's last status chooses the
     * path: EXPANDED expands again from resources, SAVED loads the saved file if it is at most
     * 86400000 ms, that is 24 hours, old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio261593_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Builds the options menu. Share is kept as a toolbar action when shareVisible is set and
     * removed otherwise; refresh is kept only when refreshNeeded, and its item is stored so a
     * progress request made before the menu existed can be shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                enableRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the menu to the base class through its three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options menu actions. Cases that set handled stop here; the shuffle cases, and the repeat
     * cases without a playlist, leave it false, so the base class also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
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
            // No track is selected by this entry; it only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(Radio261593.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position, then asks the manager to rebuild the playlist
            // from resources; the spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status
            // or onStop hides it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text prefers the service's now playing text wrapped in listening_to, followed
            // by a space and the current item's uri when that uri is shareable. Without a service
            // track it falls back to the playlist's current item, and when nothing was found to
            // the station name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String sc = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (sc != null && sc.length() > 0 &&
                            !sc.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, sc);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back: 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share. An invalid position or a missing playlist
     * adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // An item without data still gets a header, but no track info entry.
        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        // The ringtone entry needs both the switch and a device with telephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the list position set in onCreateContextMenu, and the group
        // id carries the action.
        int position = item.getItemId();
        // Not one of this menu's entries, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;

        switch (item.getGroupId()) {
            // Groups 1 to 3 share one flow: first the system write settings grant that
            // canWriteSettings checks, then the storage permission inside requestRingtoneWrite.
            // Without the grant the user is sent to the settings screen and the request resumes in
            // onActivityResult.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWrite(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
            }
            break;
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWrite(REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                }
            }
            break;
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWrite(REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, position);
                    }
                }
            }
            break;
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            String text = buildListeningText(currentItem);
                            // A listening text with no content falls back to the station name for
                            // themeId.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            // Track info: the item is parked in pendingItem and the progress dialog is shown;
            // onPrepareDialog for that dialog starts the lookup task.
            case 6: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
            }
            break;
            // Download then play, for downloadable items that are not live streams. A PLAY intent
            // for the audio service is wrapped in a PendingIntent and handed to the cache service
            // with the download. It carries the row index, player type, playlist id, the manager's
            // action prefix, the title when present, and a second PendingIntent for the manager's
            // load of the saved playlist file.
            case 11: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent completeIntent = new Intent(
                                "com.teldalio.musicradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        completeIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
                                position);
                        completeIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            completeIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        completeIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio261593_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            completeIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio261593_PlaylistManager.
                                createLoadIntent(this, "Radio261593_playlist.json");
                        completeIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent completePi = PendingIntent.getService(this,
                                requestCode, completeIntent, 0);

                        // A bound cache service takes the download directly; otherwise the
                        // DOWNLOAD action starts the cache service with the uri, autoplay on and
                        // the play PendingIntent.
                        if (completePi != null) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true,
                                        completePi);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT",
                                        completePi);

                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            // Download only, with autoplay off, for downloadable items that are not live streams;
            // the bound service is called directly, otherwise the cache service is started with
            // the DOWNLOAD action.
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
            }
            break;
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            // Both play entries start the row's track.
            case 14:
            case 15: {
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            // Pause acts only when the row is the service's current track in this same playlist;
            // other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        boolean isCurrentTrack = playlist.isCurrentIndex(position);

                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
            }
            break;
            // Stop follows the same rule as pause.
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        boolean isCurrentTrack = playlist.isCurrentIndex(position);

                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
            }
            break;
            // Resets a track's saved progress to 0. When the row is the service's current track,
            // playback stops first; for other rows the reset needs a bound cache service. Rows are
            // redrawn only if something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        needUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        needUpdate = true;
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Deletes the cached copy through the bound service, or by starting the cache service
            // with the DELETE action and the item's uri.
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.teldalio.musicradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI",
                                    audioItem.uri);

                            startService(cacheIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed, even when its conditions left
        // nothing to do.
        return true;
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request codes for the storage permission and request types for requestRingtoneWrite;
     * onRequestPermissionsResult maps 1, 2 and 3 to ringtone types 1, 2 and 4.
     */
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_RINGTONE = 1;

    /**
     * Track info dialog state. The strings and scroll offset fill the dialog in onPrepareDialog
     * and are saved in the instance state so the dialog can be rebuilt after recreation;
     * pendingItem and infoTask describe a lookup still running.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose status came back empty; isNewHtml compares against it to
     * skip asking again. It is volatile, so a write made on one thread is visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * Builds the managed dialogs. The track info view is kept in trackInfoView so onPrepareDialog
     * can fill it; the progress dialog is indeterminate, and cancelling it stops the running
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears showingTrackInfo, so
                                // onSaveInstanceState records it as closed and onPrepareDialog
                                // stops filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            }
            break;
            case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    // removeDialog discards the managed dialog, so the next
                                    // showDialog builds it again and runs onPrepareDialog, which
                                    // starts a fresh lookup.
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        });

                dialog = progress;
            }
            break;
            default:
                // Ids not handled here go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section, artist, album, year, stream status and description, is shown with
                // its heading and divider when its text is non-empty, and hidden as GONE when it
                // is null or empty. The title falls back to the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out, restoring the offset saved before recreation.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the lookup for pendingItem. Live streams ask for the stream status unless
            // their uri already failed; other items read tags from an asset descriptor or from the
            // uri. Each result is posted to the handler, which swaps the progress dialog for the
            // track info dialog.
            case DIALOG_PROGRESS: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2 statusTask = new StreamInfoTask2(new StreamInfoTask2.Listener() {
                                @Override
                                public void onStreamStatus(StreamStatus status) {
                                    if (status == StreamStatus.empty()) {
                                        // An empty status marks this uri as bad, so the next request
                                        // for it skips the network.
                                        lastBadHtml = item.uri;
                                    }
                                    showStreamTrackInfo(item, status);
                                }
                            });
                            // Kept in infoTask so cancelling the progress dialog or destroying the
                            // activity can cancel it.
                            infoTask = statusTask;
                            statusTask.execute(new String[]{item.uri});
                        } else {
                            // A uri that failed before skips the network and shows the item's own
                            // data.
                            showStreamTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Tag results: fillTrackInfo first resets the fields from the item, then
                        // the tags overwrite them; the title is replaced only by a non-empty tag
                        // title, while album, artist and year are taken as given.
                        TrackInfoTask.Listener tagsListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album,
                                                    final String artist, final String year) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            fillTrackInfo(item, null);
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
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                            infoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when it is set
                                // and non-empty: folder "music" and uri "a.mp3" give
                                // "music/a.mp3", and an empty folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // An asset that cannot be opened still ends in the info dialog,
                                // filled from the item alone.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask fileTask = new StreamInfoTask(tagsListener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed through the handler,
                    // after showDialog has finished preparing it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one: after a failure of "b", "a"
     * is new and "b" is not, and null never counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the task state, then on the UI thread replaces the progress dialog with the track
     * info dialog filled from the item and the stream status.
     */
    private void showStreamTrackInfo(final AudioItem item, final StreamStatus status) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from an item and an optional stream status. A non-empty status
     * appends its song title to the item title after two line separators, so "Station" and "Tune"
     * become "Station", a blank line, then "Tune", and builds a five-line block: online or
     * offline, current and unique listeners, peak, maximum and bitrate. Without a status the title
     * is the item's and the block is empty. Artist, album and year are reset to empty strings.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus streamStatus) {
        String shoutcastInfo;
        if (streamStatus != null && streamStatus != StreamStatus.empty()) {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = streamStatus.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + streamStatus.getSongTitle() : item.title;

            StringBuilder statusInfo = new StringBuilder();
            // Any non-zero online value counts as online.
            statusInfo.append(getString(streamStatus.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep);
            statusInfo.append(getString(R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners)).append(lineSep);
            statusInfo.append(getString(R.string.metadata_peak_listeners, streamStatus.peakListeners)).append(lineSep);
            statusInfo.append(getString(R.string.metadata_max_listeners, streamStatus.maxListeners)).append(lineSep);
            statusInfo.append(getString(R.string.metadata_bitrate, streamStatus.bitrate));

            shoutcastInfo = statusInfo.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds the share text for an item. Available artist, album and year follow the title in
     * parentheses, joined by ", ": title "T" with artist "A" and year "Y" gives "T (A, Y)", and
     * album "B" alone gives "T (B)". A shareable uri follows after a space. Without a title the
     * uri stands alone, and the result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // Reached only with a year and no artist or album, giving "T (Y)".
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        // Album with no artist, for example "T (B, Y)" when a year is present too.
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Shows a message with OK and Cancel; both buttons go to the same listener, which reads which,
     * and dismissing without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Asks the manager service to write the playlist to the JSON file. The playlist itself is
     * passed through the manager's static setCurrentPlaylist before the service starts, since the
     * intent carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.teldalio.musicradio.Radio261593.PlaylistManager.action.SAVE", null,
                Radio261593.this, Radio261593_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
                "Radio261593_playlist.json");
        Radio261593_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Installs a freshly loaded or expanded playlist in the service without losing its position.
     * When the service's playlist does not match this screen's playlist and is not the same list
     * as newPlaylist, the service is left alone. When it is the same list but not a matching
     * object, the service's current index is carried over, or the playing item is found in the new
     * list. The service's state is then copied and newPlaylist replaces the service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.matches((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // If the service's cursor says 2 but its current item now sits at 5 in the new
                    // list, indexOf returns 5 and the new list starts there; a miss by item and by
                    // uri leaves -1, which isValidIndex rejects.
                    if (index == -1 ||
                            !AudioItem.areSame(current.getItem(index),
                            audioService.getCurrentItem())) {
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
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager service's replies about this screen's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded: the manager's playlist replaces this screen's, with repeat reset to OFF and
            // the shuffle mode carried over, is synced to the service, shown, saved back, and the
            // now playing area and paused blink are refreshed.
            if ("com.teldalio.musicradio.Radio261593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsPlaying = false;
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds the same list as the one shown until now.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        playlistIsPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the previous list's shuffle mode carries
                // over.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio261593_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // No usable saved playlist, so the list is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            } else if ("com.teldalio.musicradio.Radio261593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                // Expanded: the same replacement as the loaded case, with no save here because
                // expandPlaylist asks the manager to save after expanding; the refresh spinner is
                // then hidden.
                boolean playlistIsPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        playlistIsPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio261593_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.teldalio.musicradio.Radio261593.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
            } else if ("com.teldalio.musicradio.Radio261593.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status ends the refresh spinner; valueOf throws for a
                // name that is not a status.
                String statusName = intent.getStringExtra(
                        "com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Label for a ringtone type: 1 ringtone, 2 notification sound, 4 alarm sound; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
            case 1:
                typeLabel = getString(R.string.ringtone);
                break;
            case 2:
                typeLabel = getString(R.string.notification_sound);
                break;
            case 4:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeLabel;
    }

    private static boolean isExternalStorageMounted() {
        // Storage counts as usable only in the MEDIA_MOUNTED state; read-only and unmounted states
        // fail.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the ringtone service for a playlist item after checks, each failure shown as a toast:
     * external storage must be mounted, the playlist and item must exist, the item must not be a
     * live stream, and type 1 needs telephony while types 2 and 4 do not. The item, the playlist
     * folder and the type travel as intent extras.
     */
    private void startSetRingtone(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String typeLabel = getTypeLabel(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem newItem = null;
            if (playlist.isValidIndex(itemIndex)) {
                newItem = playlist.getItem(itemIndex);
            }

            if (newItem != null) {
                if (newItem.type.isLiveStream()) {
                    String typeLabel = getTypeLabel(ringtoneType);
                    String message = getString(R.string.unable_to_set_live_stream,
                            typeLabel);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (hasTelephony() || ringtoneType != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM",
                            newItem);
                    intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        // Counts as telephony when the phone type is anything but PHONE_TYPE_NONE; a missing
        // TelephonyManager is treated the same way.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; on earlier versions this returns true
        // without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the pending request, then after confirmation opens the system screen that manages
     * settings writes for this package; its return arrives in onActivityResult under request code
     * 50.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingRingtoneType = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.teldalio.musicradio"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            default: {
                                pendingRequestType = -1;
                                pendingRingtoneType = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * The settings screen's result code does not carry the grant, so canWriteSettings is checked
     * again; with it the stored request resumes into the storage permission step, without it the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRingtoneType != -1) {
                        requestRingtoneWrite(pendingRequestType, pendingRingtoneType);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the REQUEST_ constants and map to ringtone types 1, 2 and 4,
     * with pendingRingtoneType supplying the row. The pending request is cleared after every
     * result, granted, denied or from another code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grant array means the request was interrupted, so nothing starts.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Shuffle mode source, in order: this screen's playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = null;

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
     * Asks the manager to load the saved playlist file, passing the maximum accepted age; the
     * receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
     */
    private void loadPlaylist(long loadMillisecs) {
        Intent intent = new Intent(
                "com.teldalio.musicradio.Radio261593.PlaylistManager.action.LOAD", null,
                this, Radio261593_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
                "Radio261593_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", loadMillisecs);

        startService(intent);
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, stores its name under
     * PLAYLIST_MODE with a synchronous commit, and shows the message when one is given; the
     * options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes through the service's setter, then onto this screen's playlist and into
     * REPEAT_MODE in the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses a single Toast, created on first use with empty text, so repeated messages replace
     * each other.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio261593.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the play, pause and stop buttons and the title and time text with accentColor. A
     * toolbarColor of -1 means none was supplied, so the text color of the toolbar theme attribute
     * is used when that theme resolves; secondaryColor is derived from the theme's accent with
     * accentColor as fallback.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(Radio261593.this, theme));
                accentColor = toolbarColor;
            }
        } else {
            accentColor = toolbarColor;
        }
        secondaryColor = accentColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(Radio261593.this, theme),
                    accentColor);
        }

        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(accentColor);
        }

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(accentColor);
        }

        btn = (ImageView) findViewById(R.id.stop);
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Named preferences file for shuffle and repeat modes, separate from the activity's own
     * preferences that hold list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // The default 0 scrolls to the top when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Asks the manager to build the playlist from the resource arrays. An empty shell with the
     * name, modes and owner class is handed over through setCurrentPlaylist first, and the intent
     * names the four arrays and the target file and asks for a save after expanding. The
     * receiver's PLAYLIST_EXPANDED and ERROR_EXPANDING handling hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.teldalio.musicradio.Radio261593.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio261593_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261593/radio_playlist_60";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = Radio261593.this.getClass().getName();
        Radio261593_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio261593_track_files);
        intent.putExtra(
                "com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio261593_track_titles);
        intent.putExtra(
                "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio261593_track_descriptions);
        intent.putExtra(
                "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio261593_track_types);
        intent.putExtra(
                "com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
                "Radio261593_playlist.json");
        intent.putExtra(
                "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        enableRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 means none, leaving the controls background as it is; the toolbar color is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            controlsColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyToolbarTheme(toolbarColor);
    }

    /**
     * Saves what onCreate needs to rebuild the track info flow and the refresh state. A lookup
     * still in progress is saved as its item so it restarts; the dialog's scroll offset is read
     * from the live view only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Sets up the screen: local broadcast manager, toolbar title, the controls stub, the buttons,
     * the list and its layout manager and the station id, then restores saved state, reads the
     * autoplay request and obtains a playlist. The local broadcast manager comes first because
     * onStart registers receivers on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio261593_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These buttons and the list must be in place before refreshList and
        // updatePlayPauseButtons use them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(Radio261593.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio261593.this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(Radio261593.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = StationNames.getDefaultId(this);
        }

        boolean showTrackInfo = false;

        // Restores the track info fields; a pending item counts as showing, so a lookup
        // interrupted by recreation resumes, and the restored status text is written back to the
        // title.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not busy loading, the arrays decide: an expandable playlist is
        // loaded from its file, otherwise it is built at once and shown.
        if (!Radio261593_PlaylistManager.isLoading(Radio261593.this)) {
            playlistExpandable = (Playlist.isExpandable(this,
                    R.array.Radio261593_track_types,
                    R.array.Radio261593_track_files));
            if (playlistExpandable) {
                refreshNeeded = true;

                // A normal start accepts a saved file up to 86400000 ms, 24 hours, old; with track
                // info showing or pending the age limit is 0.
                long cacheTime = (!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
                loadPlaylist(cacheTime);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261593/radio_playlist_60";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this,
                        R.array.Radio261593_track_files,
                        R.array.Radio261593_track_titles,
                        R.array.Radio261593_track_descriptions,
                        R.array.Radio261593_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // A load is already running, so only the flags are set, and only on a first start
            // since saved state restored them otherwise; the result arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = (Playlist.isExpandable(this,
                        R.array.Radio261593_track_types,
                        R.array.Radio261593_track_files));
                refreshNeeded = playlistExpandable;
            }

            // An expansion in progress shows the refresh spinner, deferred until the menu exists.
            if (Radio261593_PlaylistManager.isExpanding(Radio261593.this)) {
                enableRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display dpy = wm.getDefaultDisplay();
        if (dpy != null) {
            rotation = dpy.getRotation();
        }

        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Needs a bound cache service to turn a cached file name into a path; an empty or null name
     * counts as absent.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Runs off the main thread. With a service present it reconciles every row's cache entry
         * with the file on disk, downloads queued items on Wi-Fi, demotes stale playing or
         * streaming rows to STOPPED and sets the current row's state from the service. Without a
         * service only the file checks run. It returns whether any row changed and stops early
         * when cancelled.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean needUpdate = false;

            if (playlist == null || cacheService == null) {
                return needUpdate;
            }

            // Queued downloads start only when NetworkState reports Wi-Fi.
            boolean autoDownload = NetworkState.isWifi();
            String uri;

            if (audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                AudioItem currentItem = (isCurrentPlaylist ?
                        audioService.getCurrentItem() : AudioItem.empty());
                int numItems = playlist.size();
                for (int index = 0; index < numItems && !isCancelled(); index++) {
                    AudioItem currentPlaylistItem = playlist.getItem(index);
                    if (currentPlaylistItem == null) {
                        continue;
                    }

                    uri = currentPlaylistItem.uri;
                    boolean currentPlaying = currentPlaylistItem.isSameAs(currentItem);
                    if (cacheService.isItemPresent(uri)) {
                        CacheItem cacheItem = cacheService.getItem(uri);
                        if (cacheItem.pinned) {
                            // A cached file counts as available only while the
                            // file still exists on disk; losing it clears the available
                            // flag so the row stops offering offline playback.
                            if (!isCachedFilePresent(cacheItem.fileName)) {
                                cacheService.setItemFlag(uri, false);
                                needUpdate = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A downloaded, unpinned entry gets its flag set when its file exists
                            // and drops back to NONE when the file is gone.
                            if (isCachedFilePresent(cacheItem.fileName)) {
                                cacheService.setItemFlag(uri, true);
                            } else {
                                cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }

                            needUpdate = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (currentPlaylistItem.isDownloadable() &&
                                    !currentPlaylistItem.type.isLiveStream()) {
                                cacheService.download(currentPlaylistItem.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING)
                                && (!isCurrentPlaylist || !currentPlaying)) {
                            // A row still marked PLAYING or STREAMING that is not the service's
                            // current item on this list is set to STOPPED, clearing a stale
                            // indicator.
                            cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                            needUpdate = true;
                        }
                    }

                    // The row the service is on takes STREAMING or PLAYING while playing, PAUSED
                    // while paused, and keeps its state otherwise.
                    if (isCurrentPlaylist && currentPlaying) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                cacheService.setItemState(uri,
                                        CacheItem.CacheState.STREAMING);
                            } else {
                                cacheService.setItemState(uri,
                                        CacheItem.CacheState.PLAYING);
                            }

                            needUpdate = true;
                        } else if (audioService.isPaused()) {
                            cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                            needUpdate = true;
                        }
                    }
                }
            } else {
                int numItems = playlist.size();
                for (int index = 0; index < numItems && !isCancelled(); index++) {
                    AudioItem currentPlaylistItem = playlist.getItem(index);
                    if (currentPlaylistItem == null) {
                        continue;
                    }

                    uri = currentPlaylistItem.uri;
                    if (cacheService.isItemPresent(uri)) {
                        CacheItem cacheItem = cacheService.getItem(uri);
                        // Without a service, a pinned entry whose file exists and an unpinned
                        // entry not yet DOWNLOADED are skipped; the others are corrected and mark
                        // the list for redraw.
                        if (cacheItem.pinned) {
                            if (isCachedFilePresent(cacheItem.fileName)) {
                                continue;
                            }
                            cacheService.setItemFlag(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (isCachedFilePresent(cacheItem.fileName)) {
                                cacheService.setItemFlag(uri, true);
                            } else {
                                cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                        }

                        needUpdate = true;
                    }
                }
            }

            return needUpdate;
        }

        @Override
        protected final void onPostExecute(Boolean needUpdate) {
            // Redraws the rows only for an uncancelled run that changed something.
            if (!isCancelled() && needUpdate && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True when both the service and this screen have a playlist and isSameAs says they are one
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button replaces play only while playing on this screen's list; the hidden one
        // is GONE so it takes no space.
        boolean showPause = (playing && isPlayingThisPlaylist());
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
     * Shows the refresh spinner when the menu item exists; otherwise the request is parked until
     * onCreateOptionsMenu.
     */
    private void enableRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Refreshes title, time and buttons from the service, only for this screen's playlist. The
     * title is written only when trackTitleView has been dropped, by onStop or playTrack, so a
     * fresh lookup also refreshes the text. While playing, the progress loop starts one second
     * later.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String timeText = (position != -1 ? TimeFormatter.format(position) : "0:00");
            setTimeText(timeText);
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Records the text in statusText, which is saved and restored with the instance state, then
     * shows it once the view is found.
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

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Shows the playlist, creating the adapter the first time and swapping its playlist
     * afterwards, then restores the scroll position. It also performs a waiting autoplay when the
     * service is already bound, with the same conditions as onServiceConnected, so whichever of
     * playlist and service arrives second starts playback.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, Radio261593.this, Radio261593.this,
                            playlist, R.layout.audio_list_row_radio261593));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Plays a row: the local cursor moves first, then the item is read from the adapter; with no
     * item or no service nothing more happens. Otherwise the service gets this playlist, autoplay
     * off, and a play intent with the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);

        startService(intent);

        // Dropping the title view makes updateNowPlaying write the new title.
        trackTitleView = null;
        // Without a completed bind, the play intent also binds; onServiceConnected then refreshes
        // the display.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }
}
