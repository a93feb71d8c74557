/*
 * Shows a list of audio tracks or radio streams and controls their playback through a bound
 * AudioService, sending commands as started intents and getting state back through local
 * broadcasts. The playlist is either built directly from resource arrays in onCreate or loaded and
 * expanded by Radio261574_PlaylistManager, which answers with broadcasts that
 * PlaylistManagerReceiver turns into a new adapter playlist. onStart binds the service and
 * registers the receivers, and onStop unbinds, unregisters and saves the playlist, so service and
 * broadcast state exist only between those two calls. Setting a track as a system sound passes
 * through a write-settings screen, a storage permission request and then SetRingtoneService. Track
 * info is fetched in the background behind a progress dialog and then shown in a second managed
 * dialog, and its fields are carried across recreation in the instance-state bundle.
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
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Main activity for audio playback. Provides an interface for displaying
 * a list of audio items in a playlist and playing, pausing and stopping
 * the audio files.
 */
public class Radio261574 extends AndromoActivity
                     implements View.OnClickListener,
                                PlaylistAdapter.ItemClickListener,
                                PlaylistAdapter.ContextMenuListener {

    // Permission request codes (also used to pick the sound type).
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * Each request code also serves as the sound-type selector: requestSystemSound maps 1, 2 and 3
     * to the ringtone, notification and alarm RingtoneManager types, and
     * onRequestPermissionsResult reads the same values back as request codes.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it and then resumes the pending sound request.
     */
    private static final int PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS = 50;

    // Dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown while metadata is fetched. onPrepareDialog starts the fetch for trackInfoItem, and the
     * fetch callbacks remove this dialog and show DIALOG_TRACK_INFO in its place.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Context menu groups.
    private static final int CATEGORY_RINGTONE = 1;
    private static final int CATEGORY_NOTIFICATION_SOUND = 2;
    private static final int CATEGORY_ALARM_SOUND = 3;
    private static final int CATEGORY_SHARE = 4;
    /**
     * Group ids become MenuItem group ids in onCreateContextMenu, and the menu item id carries the
     * playlist index. onContextItemSelected switches on the group and uses the item id as the
     * index.
     */
    private static final int CATEGORY_GET_TRACK_INFO = 6;
    private static final int CATEGORY_DOWNLOAD_AND_PLAY = 11;
    private static final int CATEGORY_DOWNLOAD_TRACK = 12;
    private static final int CATEGORY_CANCEL_DOWNLOAD = 13;
    private static final int CATEGORY_PLAY_FROM_START = 14;
    private static final int CATEGORY_PLAY = 15;
    private static final int CATEGORY_PAUSE = 16;
    private static final int CATEGORY_STOP = 17;
    private static final int CATEGORY_RESTART = 18;
    private static final int CATEGORY_REMOVE_FROM_CACHE = 19;

    /* -- Private static fields. -- */

    private static boolean autoStartEnabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the parent
     * activity can be reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /* -- Private fields. -- */

    int stationId = -1;

    /**
     * A pending system-sound request: the sound-type code and the playlist index of the chosen
     * item. Both stay set across the rationale dialog, the settings screen and the permission
     * prompt. Every end of that flow resets both to -1, and -1 in either field means nothing is
     * pending.
     */
    private int permissionRequest = -1, permissionAction = -1;

    // Indicates which player is being used (local, player service, etc.).
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set only from onToolbarSwatchReady, when it gets a background color other than -1, and then
     * applied to the music controls bar.
     */
    private int toolbarColor;
    private String statusText;
    /**
     * One Toast is created lazily and reused by showToast.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColors, which runs from onCreate and again from
     * onToolbarSwatchReady, and is used to tint the play, pause and stop icons and the title and
     * time texts.
     */
    private int toolbarThemeColor = -536870913;
    /**
     * Derived in applyToolbarColors from the toolbar theme, falling back to toolbarThemeColor.
     */
    private int accentColor = -536870913;

    // Used to interact with or send commands to the AudioService.
    private AudioService audioService;
    /**
     * bindRequested stops onStart from calling bindService again while a bind is still pending.
     * onStop clears both flags only after it has actually unbound.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * Registered in onStart and unregistered in onStop; null means it is not registered.
     */
    private AudioServiceReceiver audioReceiver;

    // These flags indicate which Intents are supported by this application.
    private boolean ringtoneAllowed = false;
    /**
     * With these three flags false, onCreateContextMenu adds no ringtone, notification or alarm
     * entries, and onContextItemSelected ignores those groups. Sharing stays available.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown in the app bar or removed
     * from the menu.
     */
    private boolean shareVisible = true;

    // These objects are used to set ringtones and notification sounds.
    private SetRingtoneReceiver ringtoneReceiver;

    // Toggles the elapsed time display while playback is paused.
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument while the activity is built, so it is tied to that thread's
     * looper. Runnables posted from fetch callbacks therefore run on that thread before they touch
     * dialogs and views.
     */
    private final Handler uiHandler = new Handler();

    // Tracks the current playlist and all other playlist-related data.
    private int autoPlayTrack = -1;
    /**
     * Asks for playback from index 0 once both playlist and service are ready; onCreate sets it
     * false.
     */
    private boolean autoPlayPending;
    /**
     * The playlist shown in the list. After a load or expand it is replaced by the object
     * Radio261574_PlaylistManager.getCurrentPlaylist returns. After binding it may be swapped for
     * the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Receives load, expand, save and error broadcasts from the playlist manager while the
     * activity is started.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the resource arrays describe a playlist that has to be expanded by the manager
     * service instead of being built in place. It controls loading, saving, the refresh action and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;

    private TrackInfoLoader loadTask;

    /**
     * Every receiver in this activity is registered on this local manager, so only broadcasts sent
     * inside this app process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    // Most recent display rotation (portrait, landscape, etc.).
    private int rotation = -1;

    // Set while the activity is being recreated for a configuration change.
    private boolean configurationChanging;

    // Controls the play/pause and stop buttons.
    private ImageButton playButton, pauseButton, stopButton;

    // Lists the current tracks and shows their playback status.
    protected RecyclerView recyclerView;
    /**
     * Shared between setupRecyclerView, restoreScrollPosition and saveScrollPosition for scroll
     * handling.
     */
    protected LinearLayoutManager layoutManager;

    // Used to reflect the status of the MediaPlayer and current track.
    private SeekBar seekBar;
    /**
     * Both views are found lazily. trackTitleView is set to null in playTrack and onStop, which
     * makes updatePlaybackUi write the now-playing title again the next time it runs.
     */
    private TextView trackTitleView, timeCurrentView;

    // Controls available in the app bar.
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was asked for before the menu existed. onCreateOptionsMenu
     * replays it, and the value survives recreation through the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Set when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only when
     * this flag is true.
     */
    private boolean needRefreshAction;

    // Used to get cache status for individual items in a station.
    private CacheSyncTask cacheTask;

    // State of the track info dialog.
    private View trackInfoView;
    /**
     * Text and scroll offset of the track info dialog. onSaveInstanceState saves them, onCreate
     * restores them, and onPrepareDialog writes them into the dialog view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. A non-null value means a fetch is pending; it is
     * saved in the bundle so that onCreate treats the recreated activity as restoring track info.
     */
    AudioItem trackInfoItem;
    /**
     * The background fetch that is running, kept so that cancelling the progress dialog and
     * onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel, and saved in
     * the bundle.
     */
    boolean showingTrackInfo;

    /**
     * Connection to AudioService. On connect it adopts the service, refreshes the controls,
     * reconciles the activity's playlist with the service's, and starts any auto-play track that
     * was requested before binding completed.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service object from the binder's reference. The checks that follow allow
            // for a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Returns early unless the service already holds this playlist, so on a first bind it
            // may change nothing until the playlist is handed over below.
            updatePlaybackUi();
            // A service that was paused on this playlist resumes the blinking elapsed-time display
            // that marks pause.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Use the service's copy of the same playlist, or hand ours to the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist, or an empty one, it receives ours with auto-play
                // off, so binding alone starts nothing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Start a track that was requested before the service was bound.
                if (autoPlayTrack >= 0) {
                    // Starts only when the service is stopped, or paused on a different playlist;
                    // a pause on this same playlist is left alone.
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
            // Only the flag is cleared; audioService keeps its old reference, and every use of it
            // checks for null.
            serviceBound = false;
        }
    };

    private boolean cacheBound = false;
    private AudioCacheService audioCacheService;
    /**
     * Connection to the cache service. On connect it selects and preloads the cache data files
     * named below, after which direct calls replace the fallback intents used in
     * onContextItemSelected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261574_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears loadTask along with the bound flag.
            loadTask = null;
        }
    };

    /**
     * Each timer tick flips the visibility of the elapsed-time text: with blinkVisible false a
     * tick hides it and sets the flag, and the next tick shows it again. The tick interval is set
     * inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Updates seek bar and elapsed time from the service position, then reposts itself 1000 ms
     * later for as long as the service is playing, so the loop ends by itself at pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report; the bar is still
                    // given -1 and the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The repost goes to the seek bar when it exists and to the time view
                        // otherwise, so the loop runs on whichever view is present.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /* -- Private methods. -- */

    private SharedPreferences getAudioPreferences() {
        // A named preference file for shuffle and repeat modes, kept apart from the
        // activity-private preferences that hold the scroll position.
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Fetches the user's preferred playlist mode (shuffle/sequential).
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Takes the mode from the activity's playlist first, then from the service, and uses
        // SEQUENTIAL when neither is available.
        Playlist.ShuffleMode shuffleMode = null;

        // Use the same mode as the playlist or the service, if any.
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
     * Restores the saved scroll position.
     */
    private void restoreScrollPosition() {
        // Activity-private preferences written by saveScrollPosition under listIndex; 0 is used
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Configures and creates the RecyclerView in this activity.
     */
    private void setupRecyclerView() {
        // Guard for calls that arrive before onCreate has found the RecyclerView.
        if (recyclerView == null) return;

        // The first call creates the adapter; later calls swap the new playlist into the existing
        // adapter so the layout manager and view holders are kept.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter
                = new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio261574
                );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll the list to the position it was at last time.
        restoreScrollPosition();

        // Start playing a requested track once the playlist is available.
        if (playlist != null && audioService != null) {
            // Consumes the AutoPlayTrack index from the launching intent. Resetting it to -1 keeps
            // onServiceConnected from starting the same track a second time.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on a different playlist; a
                // pause on this same playlist is left as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // The same state test as above, applied to a start from index 0.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Saves the scroll position and the playlist state.
     */
    private void saveScrollPosition() {
        // Nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            // Only consider what's shown at the top of the screen.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playback state is stored by enum constant name and the current track
                        // as its index, next to the scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh action go on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Loads the current playlist of audio files.
     * @param maxAgeMillis If matching cached playlist is newer than this (in milliseconds),
     *                     use the cached playlist. If it's older, load a new playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to load the playlist file. The answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the second one
        // triggers expandPlaylist. onCreate passes 0 while track info is shown or being restored
        // and 86400000 (24 hours) otherwise.
        Intent loadIntent = new Intent("com.teldalio.musicradio.Radio261574.PlaylistManager.action.LOAD", null,
                                       this, Radio261574_PlaylistManager.class);
        loadIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261574_playlist.json");
        loadIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Shows the track info dialog for the given item.
     * @param item The item to describe.
     * @param info Stream metadata, if any.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus info) {
        // Clearing these first means onSaveInstanceState no longer records a pending fetch. The
        // dialog changes are posted through uiHandler so they run on the handler's thread whatever
        // thread calls this listener.
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // The progress dialog is removed, not dismissed, so it is built again from
                    // scratch, and a new fetch is started, the next time it is shown.
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Change the shuffle mode (sequential/shuffle). Updates the playlist and
     * audio service (as applicable).
     * @param newMode Shuffle or sequential.
     * @param message (Optional) Toast message to display after setting the shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        // The activity and the service may hold distinct playlist objects, so the mode is written
        // to both; either may be missing.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE in the shared audio preference file.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Options-menu callers pass null, so only the toolbar toggles show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Change the repeat mode (off/repeat one track/repeat all tracks). Updates the
     * playlist and audio service (as applicable).
     * @param newMode Off, one track or all tracks.
     * @param message (Optional) Toast message to display after setting the repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // The service is updated through its setter, while the activity's playlist field is
        // written directly.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the track info fields from the item and its stream metadata.
     */
    private void setTrackInfo(AudioItem item, StreamStatus info) {
        // Builds the info dialog text for a stream. A non-null status that is not the object
        // StreamStatus.empty() returns (compared by reference) adds the song title and a listener
        // and bitrate block; otherwise only the item's own title is used.
        String shoutcastText;
        if (info != null && info != StreamStatus.empty()) {
            String separator = System.getProperty("line.separator");
            // When a song title is reported it goes below the item title after a blank line:
            // "Station" and "Song" give "Station", an empty line, then "Song".
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + separator + separator + info.getSongTitle()
                : item.title;
            // Five lines: online or offline, then current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each from a formatted string resource.
            shoutcastText = new StringBuilder()
                .append(getString(info.online != 0 ? R.string.metadata_status_online
                                                         : R.string.metadata_status_offline))
                .append(separator)
                .append(getString(R.string.metadata_current_listeners,
                                  Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                .append(separator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream metadata supplies no artist, album or year. With empty strings here,
        // onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Constructs and runs an OK/Cancel confirmation dialog.
     * @param message The confirmation message.
     * @param listener The DialogInterface.OnClickListener for the OK and Cancel buttons.
     * @param cancelListener The DialogInterface.OnCancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener receives both buttons and tells them apart by the which argument; the
        // cancel listener covers Back and taps outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows either the pause or the play button.
     * @param playing Whether this playlist is currently playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing and the playlist it plays is this
        // activity's; any other case shows Play.
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isCachedFilePresent(String path) {
        // False when the cache service is not bound or the path is null or empty; otherwise the
        // path is resolved through the cache service and checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Makes the service use the given playlist, keeping the current track where possible.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the track it is on. If the service's
        // playlist does not match the activity's, and is not the same playlist as newPlaylist, the
        // method returns and the service is left alone. Otherwise it copies the current index, or
        // finds the service's current item in newPlaylist, then copies the playback state and sets
        // the playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when the item at that index
                    // is the item the service reports as current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Looks the item up by equality first and by URI second. Index -1
                            // remains when neither finds it or when the service has no current
                            // item.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Done whenever the service had a playlist, so the list shows the service's
                // playing, paused or stopped state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Publishes a playlist description (name, source, modes, owner) through the manager's static
     * setter, then starts the expand action with the resource ids of the track arrays. The manager
     * saves the result to the JSON file and broadcasts PLAYLIST_EXPANDED; the refresh progress
     * shown here lasts until hideRefreshAction.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.teldalio.musicradio.Radio261574.PlaylistManager.action.EXPAND", null,
                                         getApplicationContext(), Radio261574_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261574/radio_playlist_44";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Expanding always starts with repeat off. The shuffle mode is carried over from the
        // current playlist or the service.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio261574_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Radio261574_track_files);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Radio261574_track_titles);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Radio261574_track_descriptions);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Radio261574_track_types);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261574_playlist.json");
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Shows the progress state of the refresh action, or remembers to do so
     * once the menu has been created.
     */
    private void showRefreshAction() {
        // With the refresh item present, progress shows at once. Otherwise progressWhenReady stays
        // true, and onCreateOptionsMenu calls this method again once the item exists.
        boolean progressNow = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressNow = false;
        }

        progressWhenReady = progressNow;
    }

    /**
     * Ends the progress state of the refresh action.
     */
    private void hideRefreshAction() {
        // Also clears any deferred request, so a menu built later does not start the progress.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer can stop on a hidden phase, so the text is made visible again; nothing changes
     * until the time view has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on the Stopped state to return bar and text to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refresh the title and time displays when the activity is recreated, etc.
     */
    private void updatePlaybackUi() {
        // Nothing changes unless the service is bound and holds this activity's playlist.
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is written only when the cached title view is null, which happens after
            // playTrack or onStop; otherwise broadcasts keep it up to date.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }

            // Starts the progressUpdater loop one second later, posted on the time view.
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        // Runs in both branches, so the play and pause buttons always reflect the service state.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Starts the service to save the current playlist's state.
     */
    private void savePlaylistState() {
        // The playlist goes to the manager through its static setter before the save action
        // starts, because the intent carries only the file name.
        Intent saveIntent = new Intent("com.teldalio.musicradio.Radio261574.PlaylistManager.action.SAVE", null,
                                       this, Radio261574_PlaylistManager.class);
        saveIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261574_playlist.json");
        Radio261574_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /* -- Protected methods. -- */

    protected void applySystemSound(int item, int soundType) {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream and, for ringtones, that the device has telephony. Only
        // then is SetRingtoneService started with the item, the playlist folder and the
        // RingtoneManager type; each failing check shows a long toast instead.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                                       getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(item)) {
                audioItem = playlist.getItem(item);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                                               getSoundTypeName(soundType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra(
                        "com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM",
                        (Parcelable) audioItem
                    );
                    ringtoneIntent.putExtra(
                        "com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder
                    );
                    ringtoneIntent.putExtra(
                        "com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE",
                        soundType
                    );
                    startService(ringtoneIntent);
                }
            } else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Configures the current elapsed time text.
     * @param s Current time index (as a formatted string).
     */
    protected void setCurrentTimeText(String s) {
        // Looked up on first use, and again after onStop clears the other view fields.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Change the current track.
     * @param trackId The list index of the track to play.
     */
    protected void playTrack(int trackId) {
        // The index is set first, so list rows that read it show the selection, and the item is
        // then looked up through the adapter. Without an adapter, an item or a service nothing is
        // sent. If the service is not bound yet, the same play intent is used to bind it, and
        // onServiceConnected refreshes the controls.
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackId) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackId);
            startService(intent);
            // Clearing the cached view makes the next updatePlaybackUi write the now-playing
            // title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Updates the displayed track title.
     * @param newTitle The title of the current item.
     */
    protected void setTrackTitle(String newTitle) {
        // Kept so onSaveInstanceState can restore the title after recreation.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Gets the human-readable name of a particular notification type.
     * @param soundType One of RingtoneManager.TYPE_XXX.
     * @return A string in the form of, "ringtone", "alarm sound".
     * @throws IllegalArgumentException if soundType is an invalid RingtoneManager constant.
     */
    protected String getSoundTypeName(int soundType) {
        // Maps the three RingtoneManager types to readable names. Any other value, such as 7,
        // throws IllegalArgumentException, so callers pass only the three types.
        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(resId);
    }

    private static String getEventName() {
        // Always yields "radio_event".
        return ("Radio".toLowerCase()) + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds a playlist isSameAs this one, whether it is playing,
        // paused or stopped. A missing service or playlist gives false.
        return (audioService != null) &&
               (playlist != null) &&
               (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) no runtime check exists and writing settings counts as
        // allowed.
        boolean permissionGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = Settings.System.canWrite(this);
        }

        return permissionGranted;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyMgr
            = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE blocks
        // the ringtone.
        boolean available = (telephonyMgr == null) ||
            (telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return available;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String describeTrack(AudioItem audioItem) {
        // Builds share text. Title "Song" with no album, artist "Band" and year "1999" gives "Song
        // (Band, 1999)", and a shareable URI is appended after a space. Without a title only the
        // URI is used, or an empty string, and the result is always passed through the
        // listening_to format.
        String status = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean albumExists = (album != null && album.length() > 0);
                boolean artistExists = (artist != null && artist.length() > 0);
                boolean yearExists = (year != null && year.length() > 0);
                if (albumExists || artistExists || yearExists) {
                    // Album, artist and year are joined by ", " in that order, and the parentheses
                    // appear only when at least one of them is non-empty.
                    title += " (";
                    if (albumExists) {
                        title += album;
                        if (artistExists) {
                            title += ", " + artist;
                        }
                        if (yearExists) {
                            title += ", " + year;
                        }
                    } else if (artistExists) {
                        title += artist;
                        if (yearExists) {
                            title += ", " + year;
                        }
                    } else if (yearExists) {
                        title += year;
                    }

                    title += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
                status = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    status = audioItem.uri;
                }
            }
        }

        status = getString(R.string.listening_to, status);

        return status;
    }

    /**
     * Restored from and saved to the bundle under LastBad7Html. isNewBadHtml compares URIs against
     * it, and volatile makes writes visible across threads.
     */
    volatile String lastBadHtml;

    private boolean isNewBadHtml(String uri) {
        // True for any non-null URI that differs from lastBadHtml, so while lastBadHtml is null
        // every non-null URI counts as new.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    private void requestSystemSound(int soundType, int itemNum) {
        // Stored before any prompt so the dialog callbacks, onActivityResult and
        // onRequestPermissionsResult can find the pending request.
        permissionRequest = soundType;
        permissionAction = itemNum;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Three paths: with the permission granted the sound is applied at once; without it and
        // with a rationale due, a confirm dialog comes first; otherwise the system prompt opens
        // directly, and the result arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored sound-type code, which
                                    // onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions(
                                        Radio261574.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequest
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel or any other button drops the pending request.
                                    permissionRequest = -1;
                                    permissionAction = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequest = -1;
                            permissionAction = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    this, new String[]{ permission }, soundType
                );
            }
        } else {
            // Maps the request code to a RingtoneManager type; any other code applies nothing.
            switch (soundType) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    applySystemSound(itemNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    applySystemSound(itemNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    applySystemSound(itemNum, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after the synchronous path; the prompt paths clear them in their callbacks.
            permissionRequest = -1;
            permissionAction = -1;
        }
    }

    private void requestWriteSettings(int soundType, int itemNum) {
        // Explains the need for the write-settings permission, then opens the system screen for
        // this package. Returning from it calls onActivityResult with
        // PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS, which continues to the storage step.
        permissionRequest = soundType;
        permissionAction = itemNum;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the settings page for this app and not the
                            // general list.
                            intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                            startActivityForResult(intent, PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequest = -1;
                            permissionAction = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequest = -1;
                    permissionAction = -1;
                }
            }
        );
    }

    /**
     * Empty or null messages are skipped. Reusing one Toast means quick toggles change its text
     * and do not stack new toasts.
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

    /**
     * Sets the text and button colors using the specified Palette color,
     * or the theme color if none was specified.
     * @param c Palette color.
     */
    private void applyToolbarColors(int c) {
        // c is -1 when no palette color is known; the toolbar theme's text color is then used if
        // the theme attribute resolves, and the old value is kept if it does not.
        if (c != -1) {
            toolbarThemeColor = c;
        } else {
            int theme_resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme_resId != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme_resId));
            }
        }

        // The accent starts as the toolbar color and is replaced by the theme accent when the
        // theme attribute resolves.
        accentColor = toolbarThemeColor;
        int theme_resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme_resId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme_resId), toolbarThemeColor);
        }

        ImageView btn_play = (ImageView) findViewById(R.id.play);
        if (btn_play != null) {
            btn_play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView btn_pause = (ImageView) findViewById(R.id.pause);
        if (btn_pause != null) {
            btn_pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        // These locals shadow the fields of the same names, so only colors change here and the
        // cached views do not.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarThemeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(toolbarThemeColor);
        }
        ImageView btn_stop = (ImageView) findViewById(R.id.stop);
        if (btn_stop != null) {
            btn_stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // --------------------------------------------------------------
    // Logic for configuring this activity.
    // --------------------------------------------------------------

    /**
     * Called when the user clicks one of the play icons for a given item.
     * @param itemIndex The list index of the clicked item.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        // A negative index, such as a row with no adapter position, is ignored.
        if (itemIndex < 0) {
            return;
        }

        // The calls after playTrack only build names; they change nothing here.
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when the user long presses an item in the list, or presses the
     * context menu button.
     * @param menu The menu to configure.
     * @param itemIndex The index of the selected item in the current Playlist.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        // An invalid index produces an empty menu. A null item still gets the generic header and
        // the sound and share entries.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CATEGORY_GET_TRACK_INFO, itemIndex,
                         Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, which applySystemSound checks again.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(CATEGORY_RINGTONE, itemIndex,
                         Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CATEGORY_NOTIFICATION_SOUND, itemIndex,
                         Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CATEGORY_ALARM_SOUND, itemIndex,
                         Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CATEGORY_SHARE, itemIndex,
                         Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261574_activity_title);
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
        // Asks the shared helper whether the parent is reachable, using the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen re-checks the permission: if granted and a request is
        // pending, it goes on to the storage step; if not, the request is dropped.
        if (requestCode == PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionAction != -1) {
                    requestSystemSound(permissionRequest, permissionAction);
                }
            } else {
                permissionRequest = -1;
                permissionAction = -1;
            }
        }
        // Runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Hands this playlist to the service and resumes at its current index, or 0 without a
            // playlist. Before the service binds, the button does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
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
            // When the service holds this playlist it moves the track. Otherwise only the local
            // current index moves and the list is redrawn, and nothing plays.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Moves the local index forward as a manual advance, so the playlist applies its
                // own shuffle and repeat rules.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes and toasts the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode
            // counts as OFF, so the first tap sets ONE_TRACK on the service only.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Called when the user selects an option from the item's context menu (set notification
     * sound, set ringtone, etc.).
     * @param menuItem The selected item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        // A menu item without an index belongs to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int category = menuItem.getGroupId();

        // Only records the item and opens the progress dialog; onPrepareDialog then starts the
        // fetch matching the item's type.
        if (category == CATEGORY_GET_TRACK_INFO) {
            // Display information about the selected track.
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    trackInfoItem = item;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch (category) {
            case CATEGORY_RINGTONE:
                // Set the selected track as the system ringtone.
                if (ringtoneAllowed) {
                    // Setting a system sound needs write-settings access first and storage
                    // permission second; each step continues into the next once granted.
                    if (canWriteSettings()) {
                        requestSystemSound(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    }
                }
                break;
            case CATEGORY_NOTIFICATION_SOUND:
                // Set the selected track as the system notification sound.
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSystemSound(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case CATEGORY_ALARM_SOUND:
                // Set the selected track as the system alarm sound.
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSystemSound(PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            case CATEGORY_SHARE:
                // Share the selected track with another App.
                if (shareAllowed) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // Same text as the share action, built from the chosen item; an empty
                            // result falls back to the station name.
                            String status = describeTrack(item);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to,
                                                   StationNames.getName(this, stationId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case CATEGORY_DOWNLOAD_AND_PLAY:
                // Download the item and play it when it's ready.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Builds a PendingIntent that plays this index from this playlist and
                        // carries the manager prefix, the title and a nested PendingIntent that
                        // reloads the playlist file. The cache service fires it after the
                        // download, and each PendingIntent gets its own request code.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null,
                                                       this, AudioService.class);
                        playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio261574_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio261574_PlaylistManager.createLoadIntent(this,
                                                                                             "Radio261574_playlist.json");
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY set carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent(
                                    "com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item.uri);
                                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CATEGORY_DOWNLOAD_TRACK:
                // Download the current item.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    // Do not attempt to download an item if it isn't downloadable
                    // or if it's a stream.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // The same bound-or-intent choice as above, with AUTOPLAY false, so the
                        // file is only downloaded.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent intent = new Intent(
                                "com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item.uri);
                            intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CATEGORY_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case CATEGORY_PLAY_FROM_START:
            case CATEGORY_PLAY:
                // Both groups start the track through playTrack, so playback begins at the start
                // of the chosen index.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CATEGORY_PAUSE: {
                // Pause acts only when this playlist is in the service and the index is current.
                boolean isCurrentItem
                    = (audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId);
                if (isCurrentItem) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CATEGORY_STOP: {
                // Same test as pause: stopping acts only for the current index of this playlist in
                // the service.
                boolean isCurrentItem =
                    (audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId);
                if (isCurrentItem) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CATEGORY_RESTART:
                if (audioService != null && playlist != null) {
                    // Restart resets playback only for the current track of the playing playlist;
                    // other tracks just get cache progress set to zero.
                    boolean changed = false;
                    boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId);
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Calls the service directly, while pause and stop go through intents.
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            // Reset cache progress to zero.
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // Reset cache progress to zero.
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    // The list is redrawn only when playback or cache progress was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CATEGORY_REMOVE_FROM_CACHE:
                // Delete the item from the cache.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        // Deletes through the bound cache service, or starts a DELETE intent when
                        // it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                        } else {
                            Intent intent = new Intent(
                                "com.teldalio.musicradio.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: controls and list are set up before the saved state is restored, because
        // restoring the title writes to the title view. The playlist is then built or requested,
        // which needs recyclerView for setupRecyclerView.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio261574_activity_title);

        // Inflates the radio control layout into the stub and hides the stub if inflation yields
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // Later code uses recyclerView without null checks, so the audio_main layout must contain
        // this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is used only for share text when no track can be described.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still pending counts as restoring track info, even if the dialog
            // itself was not showing.
            if (trackInfoItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; the start is deferred until both playlist and service
            // exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle: an expandable playlist is loaded through the service, and a
        // plain one is built from the resource arrays and shown at once.
        if (!Radio261574_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261574_track_types,
                                                       R.array.Radio261574_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist up to 24 hours old is used normally; 0 is passed when a track
                // info dialog is open or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261574/radio_playlist_44";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                                                                          R.array.Radio261574_track_files,
                                                                          R.array.Radio261574_track_titles,
                                                                          R.array.Radio261574_track_descriptions,
                                                                          R.array.Radio261574_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                setupRecyclerView();
            }
        } else {
            // The manager is busy, so results arrive by broadcast after onStart registers the
            // receiver. The flags are recomputed only on a fresh launch, because a recreated
            // activity read them from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                               R.array.Radio261574_track_types,
                                                                               R.array.Radio261574_track_files);
            }
            // An expansion already in progress keeps showing refresh progress.
            if (Radio261574_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 means no palette color yet, so the theme colors apply until onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Built once by the managed dialog system and reused until removed;
                // onPrepareDialog fills the view each time it is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface di, int which) {
                            // OK and cancel both end the showing state, so it is not reopened
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling stops the running fetch and removes the dialog so a later
                        // request starts fresh; without a task the dialog only closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the app bar with its icon, or removed when sharing is
        // hidden.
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

        // The refresh item is kept only for expandable playlists, and a progress request that came
        // before the menu existed is replayed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops a running fetch so its callback does not show dialogs for a destroyed activity.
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
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll position first lets setupRecyclerView, after
                // PLAYLIST_EXPANDED, return to the same place.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Share text in order of preference: the service's now-playing text, unless it is
                // the no-track text, plus a shareable URI; then the description of this playlist's
                // current item; and last the station name.
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = describeTrack(playlist.getCurrentItem());
                }
                String text = status.length() == 0
                    ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                    : status;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Returns false after changing the mode, so the base class still sees the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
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
        saveScrollPosition();
        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it during recreation.
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream status, description) is shown only when
            // its text is non-empty, so absent metadata leaves no empty headings.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the no-title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                      ? trackInfoTitle
                                      : getString(R.string.track_has_no_title));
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
                        // The scroll view is looked up only when there is a description to show.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the previous scroll position once laid out.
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
        } else if (id == DIALOG_PROGRESS) {
            // Chooses the fetch. A live stream with a new URI gets StreamInfoTask2, and any other
            // live stream shows empty status at once. An asset is read through AssetInfoTask from
            // its file descriptor, and everything else goes to StreamInfoTask by URI. With no item
            // the dialog is simply removed.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask2.Listener listener = new StreamInfoTask2.Listener() {
                            @Override
                            public void onStreamStatus(StreamStatus info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    // An empty status makes setTrackInfo use only the item title and hide the
                    // stream block.
                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }

                trackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album,
                                            final String artist, final String year) {
                        // Clears the pending state at once, then posts the dialog swap to the
                        // handler thread.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    // The fetched title wins when non-empty; otherwise the
                                    // playlist title is used.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // A non-empty folder becomes a prefix: folder "tracks" and uri "a.mp3"
                        // give "tracks/a.mp3"; an empty or null folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        // Failing to open the asset still shows the info dialog, filled from the
                        // playlist item alone.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            // Fall back to what the playlist knows about the item.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }

                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }

            // Without an item there is nothing to fetch, so the progress dialog is removed on the
            // next loop pass.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Switches on the request code that requestSystemSound chose from the sound type, and
        // applies the sound to the stored index only if the first result is a grant.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySystemSound(permissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySystemSound(permissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySystemSound(permissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Every result, granted or not, and of any code, ends the pending request.
        permissionRequest = -1;
        permissionAction = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status expands again, and a SAVED
        // status reloads from the file with the 24-hour limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio261574_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here pair with those onCreate reads; the info fields are saved even when no
        // dialog is showing.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read live from the dialog view, so the restored dialog
                // reopens at the same place.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action; onServiceConnected finishes the setup.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers exist only between onStart and onStop, so broadcasts sent while the activity
        // is stopped are not received, and onRestart checks the manager's status instead.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261574.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261574.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date if the service is already bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only when no save or expansion is already running in the manager.
        if (playlistExpandable && !Radio261574_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only an established binding is unbound; both flags are cleared so onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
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

        // The views are looked up again after restart, and refresh progress is cleared with them.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color; the text color is still passed on, where -1 again selects
        // the theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist items in line with the
    // files on disk and the current playback state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * doInBackground and onPostExecute read the playlist, services and views through this
         * activity reference.
         */
        Radio261574 activity;

        /**
         * For each playlist item known to the cache: a pinned item whose file is gone is unpinned;
         * a DOWNLOADED item is pinned if its file exists and reset to NONE if not; QUEUED items
         * are downloaded on Wi-Fi; and PLAYING or STREAMING items that are not current are
         * stopped. The current item then gets STREAMING, PLAYING or PAUSED from the service.
         */
        @Override
        protected Boolean doInBackground(Void... items) {
            boolean viewNeedsUpdated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isWifi();

                if (activity.audioService != null) {
                    // A placeholder item, so isSameAs fails for every row when the service plays a
                    // different playlist.
                    AudioItem serviceItem = AudioItem.empty();

                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (playlistPlaying) {
                        serviceItem = activity.audioService.getCurrentItem();
                    }

                    int count = activity.playlist.size();
                    AudioItem currentItem;
                    String uri;
                    boolean isCurrentItem;

                    for (int i = 0; i < count; i++) {
                        // A cancel from onStop ends the loop between items.
                        if (isCancelled()) break;

                        currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            uri = currentItem.uri;
                            isCurrentItem = currentItem.isSameAs(serviceItem);

                            // If this item is in the cache database, get its status.
                            if (activity.audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    // When the cached file is missing, the
                                    // pinned flag is cleared.
                                    boolean fileExists = activity.isCachedFilePresent(cacheItem.fileName);

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        viewNeedsUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    viewNeedsUpdated = true;
                                }

                                // Read from the cache entry fetched above, before this pass
                                // changed the flags or state.
                                CacheItem.CacheState state = cacheItem.state;

                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(currentItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !isCurrentItem) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        viewNeedsUpdated = true;
                                    }
                                }
                            }

                            if (playlistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(
                                            uri, CacheItem.CacheState.STREAMING
                                        );
                                    } else {
                                        activity.audioCacheService.setItemState(
                                            uri, CacheItem.CacheState.PLAYING
                                        );
                                    }
                                    viewNeedsUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(
                                        uri, CacheItem.CacheState.PAUSED
                                    );
                                    viewNeedsUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded reconciliation runs;
                    // playback states are left as they are.
                    int count = activity.playlist.size();
                    AudioItem currentItem;
                    String uri;

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            uri = currentItem.uri;

                            if (activity.audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    boolean fileExists = activity.isCachedFilePresent(cacheItem.fileName);

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        viewNeedsUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = activity.isCachedFilePresent(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    viewNeedsUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return viewNeedsUpdated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives state, position, title and error broadcasts from the audio service
     * and updates the playback controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                // name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Preparing shows Pause, stops blinking and resets the bar and time text
                        // before playback starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the track title unless it already shows the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing restarts the progress loop through updatePlaybackUi and ends any
                        // pause blinking.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused shows Play and blinks the elapsed time until playback resumes or
                        // stops.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row playback indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the bar is updated only when it has been
                // found.
                if (seekBar != null) {
                    int timeIndex = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeIndex);
                    setCurrentTimeText(TimeFormatter.format(timeIndex));
                } else {
                    int timeIndex = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(timeIndex));
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. While stopped, a non-empty text
                // clears the title unless it already shows no-track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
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

    /**
     * Receives broadcasts from the ringtone/notification sound service.
     */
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
     * Receives playlist-related broadcasts, such as PlaylistExpanded, PlaylistLoaded,
     * PlaylistSaved, or Error, and sets internal parameters as necessary.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // updateService is computed before the playlist is replaced. It is true when the
            // service is bound and holds either no playlist or the same one as the activity's
            // previous playlist.
            if ("com.teldalio.musicradio.Radio261574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = !(audioService == null ||
                    (audioService.getPlaylist() != null &&
                     !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio261574.this.getPlaylistMode();
                Playlist newPlaylist = Radio261574_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded playlist replaces the current one with repeat off and the current
                    // shuffle mode, then goes to the service, the list and the saved file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    setupRecyclerView();
                    savePlaylistState();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // Resumes pause blinking when the service is paused on the new playlist.
                    if (audioService != null && isPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is expanded from the resource arrays.
                Radio261574.this.expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as a load, without saving the playlist, since the expand request
                // already asked for a save.
                boolean updateService = !(audioService == null ||
                    (audioService.getPlaylist() != null &&
                     !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio261574.this.getPlaylistMode();
                Playlist newPlaylist = Radio261574_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    setupRecyclerView();

                    // If the player uses this playlist, update its state.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Always ends refresh progress, even if no playlist was published.
                hideRefreshAction();
            } else if ("com.teldalio.musicradio.Radio261574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.teldalio.musicradio.Radio261574.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // Enum.valueOf throws for a status name outside PlaylistStatus; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);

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
}
