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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class Radio261570 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Checks whether the parent activity can be reached
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The background color of the playback controls
     */
    private int requestedColor;

    /**
     * The status text or current track name to display (may be an empty string)
     */
    private String statusText;

    /**
     * Id passed to StationNames to get the name used in share text, -1 until loaded
     */
    int themeId = -1;

    /**
     * The current audio service, only if fully bound to
     */
    private AudioService audioService;

    /**
     * Indicates whether the audio service is bound
     */
    private boolean serviceBound;

    /**
     * Local broadcast receiver for audio service
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Indicates whether the audio cache service is bound
     */
    private boolean cacheBound;

    /**
     * The audio cache service, if in use
     */
    private AudioCacheService audioCacheService;

    /**
     * Local broadcast receiver for set ringtone service
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Local broadcast receiver for playlist manager service
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The AsyncTask that syncs the playlist items with the audio cache, if in use
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cache state, cleared when the cache service disconnects
     */
    private TrackInfoLoader cacheState;

    /**
     * The current permission request code (the ringtone menu group), if we have requested a permission and are
     * waiting for denial or approval. -1 otherwise
     */
    private int permissionRequestCode = -1;

    /**
     * The selected track when the permission request was initiated
     */
    private int permissionRequestType = -1;

    /**
     * How to play the audio
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * The toast used for status messages, reused between messages
     */
    private Toast toast = null;

    /**
     * The playlist
     */
    private Playlist playlist;

    /**
     * Indicates whether the playlist can be expanded and saved/restored
     */
    private boolean playlistExpandable;

    /**
     * Indicates whether to autoplay first track when service connects
     */
    private boolean autoPlayPending;

    /**
     * Compared with the stream address before fetching track info
     */
    volatile String lastBadHtml;

    /**
     * Set while the activity is being recreated for a configuration change
     */
    private boolean retainingConfig;

    /**
     * The AsyncTask that gets track info, if in use
     */
    TrackInfoTask trackInfoTask;

    /**
     * The audio item we are getting track info for
     */
    AudioItem trackInfoItem;

    /**
     * The toolbar text color. -536870913 (0xDFFFFFFF) means it has not been loaded yet
     */
    private int toolbarTextColor = -536870913;

    /**
     * Any toolbar accent color, -536870913 means it has not been loaded yet
     */
    private int toolbarAccentColor = -536870913;

    /**
     * Whether we are currently trying to bind to the audio service
     */
    private boolean serviceBinding = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether to offer setting tracks as ringtones
     */
    private boolean ringtoneMenuEnabled = false;

    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Whether the refresh action is shown in the options menu
     */
    private boolean needRefreshAction;

    /**
     * Refresh action from options menu
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the Share action is shown (onCreateOptionsMenu only)
     */
    private boolean shareActionVisible = true;

    /**
     * Whether progress disk should start if available
     */
    private boolean startProgressWhenReady;

    /**
     * The SeekBar to keep updated
     */
    private SeekBar seekBar;

    /**
     * The TextView displaying the current time to keep updated
     */
    private TextView timeCurrentView;

    /**
     * The TextView displaying the current track, radio station, or status text (for setting state locally)
     */
    private TextView trackTitleView;

    /**
     * On/off state of the time blink
     */
    private boolean timeBlinkOn = false;

    /**
     * Handler for posting dialog updates
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation
     */
    private int displayRotation = -1;

    /**
     * Track index to autoplay, -1 if none
     */
    private int autoPlayTrack = -1;

    /**
     * The play button. May be hidden if not used by the audio service.
     */
    private ImageButton playButton;

    /**
     * The pause button. May be hidden if not used by the audio service.
     */
    private ImageButton pauseButton;

    /**
     * The stop button. May be hidden if not used by the audio service.
     */
    private ImageButton stopButton;

    // Track info dialog variables
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Returns the event name to use when logging analytics events
     * @return An analytics event name
     */
    @NonNull
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Returns a line of text describing what the user is listening to
     * @param audioItem The current AudioItem
     * @return A properly formatted line of text
     */
    @NonNull
    private String getListeningText(@Nullable AudioItem audioItem) {
        // Create the song name
        String songInfo = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            songInfo = audioItem.title;

            // Add the album name, artist, and year, if any
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            if (hasAlbum || hasArtist || hasYear) {
                songInfo += " (";
                if (hasAlbum) {
                    songInfo += album;
                    if (hasArtist) {
                        songInfo += ", " + artist;
                    }
                    if (hasYear) {
                        songInfo += ", " + year;
                    }
                } else if (hasArtist) {
                    songInfo += artist;
                    if (hasYear) {
                        songInfo += ", " + year;
                    }
                } else if (hasYear) {
                    songInfo += year;
                }

                songInfo += ")";
            }

            if (audioItem.hasShareableUri()) {
                if (songInfo.length() > 0) {
                    songInfo += " ";
                }

                songInfo += audioItem.uri;
            }
        } else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            songInfo = audioItem.uri;
        }

        // Build the full description
        return getString(R.string.listening_to, songInfo);
    }

    /**
     * Returns true if the given cache file exists
     * @param fileName The cache file name of an item
     * @return True if the cache service is available and the file exists, false otherwise
     */
    private boolean isCachedFileOf(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Called during set ringtone to get permission to write external storage
     * @param type Type of ringtone, or notification, or alarm
     * @param id The id in the current playlist
     */
    private void requestRingtonePermission(final int type, int id) {
        // The group and position are stored before any dialog or system prompt. The asynchronous
        // callbacks and onRequestPermissionsResult read them back from these fields rather than
        // from parameters.
        permissionRequestCode = type;
        permissionRequestType = id;
        // The ringtone is set directly only when storage permission is already granted. Otherwise
        // the work continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation to user *asynchronously* -- don't block this thread waiting for the user's
                // response! After the user sees the explanation, make the request
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the storage permission
                                ActivityCompat.requestPermissions(Radio261570.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission. The result will be handled by onRequestPermissionResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // We have permission, do the thing!
            switch (type) {
                case 1:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is complete, so the pending state is reset to -1 to keep a later
            // onActivityResult from repeating it.
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            syncPlayerUi();
            if ((audioService != null) && isPlayingThisPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Playback is paused
                startTimeBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service already holds the same playlist with items, its instance
                    // replaces ours. This keeps the current index and playback state, and the
                    // adapter is pointed at the same object.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Our playlist is the same as the current service playlist, use the
                        // current playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The audio service has no playlist or the playlist is empty, set it to
                    // our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over a plain pending autoplay.
                // The early return keeps track zero from also being started.
                if (autoPlayTrack >= 0) {
                    // We have a track to autoplay, play it!
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // We have a pending autoplay, play track zero
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The AudioCacheService ServiceConnection, if in use
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The cache file names are fixed strings. The shared audio cache becomes current, and
            // this activity's own cache file is preloaded.
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261570_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache state is dropped with the connection because it belongs to the service
            // instance that just went away.
            cacheState = null;
        }
    };

    /**
     * Helper class to alternate visibility state. Only used with the clock text.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The blink toggles visibility on each tick. timeBlinkOn is flipped after it is
            // applied, so the next tick shows the opposite state.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Shows a dialog box asking the user to confirm an operation.
     * @param message The question to ask the user.
     * @param listener The DialogInterface.OnClickListener() used for both the OK and Cancel buttons.
     * @param cancelListener The DialogInterface.OnCancelListener() to use when the dialog is canceled.
     */
    private void showConfirmDialog(@Nullable String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    /**
     * Updates the buttons that toggle the play and pause buttons. If playing call this
     * with true, else call with false.
     * @param playing True if audio service is playing this playlist, false otherwise
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing state only counts when the service is on this playlist. Otherwise the play
        // button stays visible even while another playlist plays.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Check to see if the given address differs from the last one
     */
    private boolean isNewBadHtml(String html) {
        // A null address never counts as new, so live items without an address skip the stream
        // status task.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Called during set ringtone to get permission to write system settings
     * @param type Type of ringtone, or notification, or alarm
     * @param id The id in the current playlist
     */
    private void requestWriteSettingsPermission(final int type, int id) {
        // Display a "request permission" dialog box to get the WRITE_SETTINGS permissions
        permissionRequestCode = type;
        permissionRequestType = id;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen for granting write settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this package. Its result returns to
                        // onActivityResult with request code 50.
                        intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }

    /**
     * Synchronizes the playlist from the playlist service with the audio service's playlist.
     * If the audio service playlist is the same playlist with changed data, the current
     * index of the new playlist is aligned with the track the audio service is on. If it
     * is a different playlist, nothing is changed.
     * @param newPlaylist The new playlist from the playlist service, or null if none.
     */
    private void syncPlaylistFromService(@Nullable Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlists are initialized before comparing so the checks below are made
                // against fresh data.
                Playlist.ensureInitialized();

                // An identical playlist needs no index fix. Only a same-playlist-with-changed-data
                // case reaches the realignment below.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A different playlist is playing, leave the audio service alone
                        return;
                    }
                    // The audio service playlist is the same but the data changed. Use the same index if
                    // current track and index match, otherwise find the same track in the new playlist.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the track the service
                    // is actually playing. Otherwise the track is searched for in the new
                    // playlist, first by item, then by address alone.
                    if ((newIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                // Try again with just the URL
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // There is no current item
                            newIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or is out of range leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Preserve playlist state
                newPlaylist.playbackState = audioService.getState();
            }

            // This also runs when the service had no playlist, so a newly loaded playlist is
            // always handed to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the given text as a toast
     * @param message The message to show; nothing is shown if null or empty
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is created lazily and reused. Repeated messages replace each other instead
            // of queueing up.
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
     * Set the given message on the time display, updating the label.
     *
     * @param message The message to set
     */
    private void setTimeText(String message) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(message);
        }
    }

    /**
     * Handles the toolbar color depending on theme and user options
     * @param requestedToolbarColor The color the user selected, or -1 for theme color
     */
    private void applyToolbarColor(int requestedToolbarColor) {
        // -1 means use the toolbar theme's primary color. If the theme attribute is not set,
        // toolbarTextColor keeps its previous value, which can be the 0xDFFFFFFF "not loaded"
        // marker.
        if (requestedToolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                requestedToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarTextColor = requestedToolbarColor;
            }
        } else {
            toolbarTextColor = requestedToolbarColor;
        }

        // The accent color is the text color unless the toolbar theme gives one
        toolbarAccentColor = toolbarTextColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);
        }

        // Set the toolbar-dependent control colors
        ImageView click1 = (ImageView)findViewById(R.id.play);
        if (click1 != null) {
            click1.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView click2 = (ImageView)findViewById(R.id.pause);
        if (click2 != null) {
            click2.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView info1 = (TextView)findViewById(R.id.track_title);
        if (info1 != null) {
            info1.setTextColor(toolbarTextColor);
        }
        TextView info2 = (TextView)findViewById(R.id.time_current);
        if (info2 != null) {
            info2.setTextColor(toolbarTextColor);
        }
        ImageView click3 = (ImageView)findViewById(R.id.stop);
        if (click3 != null) {
            click3.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called to set the ringtone, notification, or alarm for a given item
     * @param id The item position within the current playlist
     * @param type The type of ringtone being set
     */
    private void setRingtoneFromItem(int id, int type) {
        if (isExternalStorageMounted()) {
            // We have external storage!
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(id)) {
                    audioItem = playlist.getItem(id);
                }
                if (audioItem != null) {
                    // Live streams have no file to copy, so they are refused before the service is
                    // started.
                    if (audioItem.type.isLiveStream()) {
                        // We cannot set a live stream as a ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // We do not have phone service, and we want to set a ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its asset folder and the type go to SetRingtoneService. Its
                        // results arrive through SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // We do not have external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the status text and shows it in the track title TextView
     */
    private void setTrackTitle(String text) {
        // The text is kept in statusText as well as shown, so it survives recreation through
        // onSaveInstanceState.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Plays the given track in the current playlist
     * @param position The position of the track to play
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The playlist index moves even when the service is not ready, so the list shows the
            // selection anyway.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter at the same position. A missing adapter or item, or an
        // unbound service, means nothing is started.
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            // Explicitly start the audio service as itself
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent service;
            // The play intent names the service's own class and action, so a started, not just
            // bound, service keeps playing after unbind.
            service = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            service.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
            startService(service);
            // The title view is cleared so that syncPlayerUi looks it up again and sets the new
            // track's title.
            trackTitleView = null;

            // If not bound yet, binding is started and onServiceConnected will sync the UI.
            // Otherwise the UI is synced now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(service, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * Returns the display name of a ringtone type
     * @param type One of the RingtoneManager ringtone, notification or alarm types
     * @return The localized name of the type
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException rather than showing a wrong label.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Expands just the playlist. Displays the refresh menu item.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261570.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio261570_PlaylistManager.class);

        // Create the expansion playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The name, source and id must match the values used in onCreate so isSameAs treats
        // the expanded list as the same playlist.
        builder.name = "Radio261570/radio_playlist_40";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The playlist is handed over through a static slot on the manager, not the intent. The
        // manager fills it from the resource arrays below.
        Radio261570_PlaylistManager.setSharedPlaylist(builder.build());

        // Expand
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261570_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261570_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio261570_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio261570_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261570_playlist.json");
        // The expanded list is saved to the same JSON file that loadPlaylist reads, so the next
        // start can load instead of expand.
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh indicator
        showRefreshAction();
    }

    /**
     * Sets the playlist on the list adapter and handles any pending autoplay
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once. Later calls only swap in the new playlist to keep the
        // RecyclerView's adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio261570));
        } else {
            // |playlist| has just been updated, update adapter's playlist
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll index is applied after every refresh, including reloads after
        // expansion.
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only if the service is active, or is paused on a different
                // playlist. A paused session of this same playlist is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is consumed even when nothing was played, so it never fires
                // twice.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Without a pending autoplay, autoPlayPending keeps its value and nothing else
                    // changes.
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns the shuffle mode to use for new playlists
     *
     * @return The ShuffleMode to use when creating the playlist
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The playlist's mode is used, else the service's, else SEQUENTIAL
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
     * Returns the shared preferences object for this type of playlist activity
     *
     * @return The SharedPreferences object
     */
    private SharedPreferences getPrefs() {
        // The file name is shared with other audio activities, so shuffle and repeat choices apply
        // across them.
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the shuffle mode, and saves it in the preferences
     * @param mode The new shuffle mode
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, @Nullable String message) {
        // Update the current playlist and service's playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Store the mode so we have it the next time a playlist is created
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously on the calling thread.
                editor.commit();
            }
        }

        // Tell the user
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode, and saves it in the preferences
     * @param mode The new repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode mode, @Nullable String message) {
        // Set its repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the current playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Store the mode so we have it the next time a playlist is created
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Tell the user
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Restores the RecyclerView position
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0 when nothing has been saved, so the list opens at the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Writes the current scroll position to the preferences
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example on an empty list. That is stored as 0.
            if (index == -1) {
                index = 0;
            }

            // Save starting position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Save playlist state
                    if (playlist != null) {
                        // playbackState is read without a null check, so the playlist is expected
                        // to always have a state here.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the audio service is playing or paused this particular playlist
     * @return True if this is the case, false if it is not or the audio service is null
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Returns true if the device is allowed to set system settings
     * @return True if allowed, false otherwise
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) there is no run-time write settings permission, so writing is always
        // allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * Resets the on-screen progress display
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Returns true if this is a phone or if we don't know
     * @return True if this device is a phone or if we could not get the information
     */
    private boolean hasPhoneService() {
        // Return true if phone service or if we don't know
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone, so the ringtone option is not hidden
        // when the device type is unknown.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns true if external storage is mounted
     * @return True if mounted, false if not
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts spinning the refresh disk, or remembers to do so once the menu exists
     */
    private void showRefreshAction() {
        // Before onCreateOptionsMenu there is no menu item. The request is remembered and replayed
        // when the menu is built.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops spinning the refresh disk
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared even without a menu item, so a later menu build does not
        // start the spinner.
        startProgressWhenReady = false;
    }

    /**
     * Calls stop() on the blink helper and makes the time visible
     */
    private void stopTimeBlink() {
        // Showing the time needs the time view. When it is not looked up yet, nothing stops.
        if ((blinkHelper != null) && (timeCurrentView != null)) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calls start() on the blink helper
     */
    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * The update runnable, executed every second to update the progress
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the bar
                    int seek = audioService.getPosition();
                    // -1 from getPosition means no known position. The bar gets -1 and the clock
                    // shows 0:00.
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        setTimeText(TimeFormatter.format(seek));
                    } else {
                        seekBar.setProgress(seek);
                        setTimeText("0:00");
                    }
                    // The runnable re-posts itself every 1000 ms only while playing. Pausing or
                    // stopping ends the loop on the next tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seek = audioService.getPosition();
                    if (seek != -1) {
                        setTimeText(TimeFormatter.format(seek));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // This branch posts on timeCurrentView without a null check, so it assumes
                        // the time view was already looked up.
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Synchronizes the player UI with the player engine status
     */
    private void syncPlayerUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is only set when the view is not cached yet. playTrack and onStop
                // clear the cache to force a refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seek = audioService.getPosition();
                if (seek != -1) {
                    setTimeText(TimeFormatter.format(seek));
                } else {
                    setTimeText("0:00");
                }

                // This starts the once-a-second progress loop.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist by starting the playlist manager service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261570.PlaylistManager.action.SAVE", null,
                this, Radio261570_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261570_playlist.json");
        // The playlist goes through the manager's static slot before the service starts, so the
        // SAVE action has data to write.
        Radio261570_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // Play track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The menu group id tells onContextItemSelected which action was chosen, and the
                // item id carries the list position: 6 track info, 1 ringtone, 2 notification, 3
                // alarm, 4 share.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without phone service, matching the check in
            // setRingtoneFromItem.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261570_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This always shows the no current track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Expand the playlist
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The shuffle and repeat menu cases below only send a null message to the setters, so
            // no toast is shown.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.share:
                {
                    // Determine what to share
                    String shareInfo = "";
                    // Share text comes from the service's current track first, then this
                    // playlist's current item, then the station name.
                    if ((audioService != null) && audioService.hasTrack()) {
                        // Start with the current track name, if there is one
                        String currentTrack = audioService.getNowPlayingText();
                        if ((currentTrack != null) && (currentTrack.length() > 0) &&
                            !currentTrack.equals(getString(R.string.no_track))) {
                            shareInfo = getString(R.string.listening_to, currentTrack);
                        }
                        // Add the current item's address if available
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && currentItem.hasShareableUri()) {
                            if (shareInfo.length() > 0) {
                                shareInfo += " ";
                            }
                            shareInfo += currentItem.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        // Use the playlist item as the share text
                        shareInfo = getListeningText(playlist.getCurrentItem());
                    }
                    // If the text is empty use the station name
                    if (shareInfo.length() == 0) {
                        shareInfo = getString(R.string.listening_to,
                            StationNames.getName(this, themeId));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                    startActivity(intent);
                    handled = true;
                }
                break;
        }

        // Unhandled items fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // Set the color of just the playback controls, not the track information
        if (backgroundColor != -1) {
            requestedColor = backgroundColor;
            LinearLayout playbackControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playbackControls != null) {
                playbackControls.setBackgroundColor(requestedColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Called to handle the permission result.
     * @param requestCode The request code, the ringtone menu group (1 to 3)
     * @param permissions The permissions requested
     * @param grantResults The permissions granted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the ringtone menu group (1 ringtone, 2 notification, 3 alarm), so
        // each case maps back to the RingtoneManager type that was asked for. The track position
        // comes from permissionRequestType, which was stored when the request started.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the results array is empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, set the ringtone!
                    setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the results array is empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, set the notification sound!
                    setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the results array is empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, set the alarm sound!
                    setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both request fields are cleared on every result, granted or not, so a later settings
        // result cannot resume a finished request.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId())
        {
            case R.id.play:
                // Play sends the current index, or 0 when there is no playlist, and names player
                // type 3, the value set on the service everywhere in this class.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent service = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    service.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(service);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // If the service is on this playlist, prev and next go to the service. Otherwise
                // only the local index moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // No need to start the service here
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // No need to start the service here
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat:
            {
                // The playlist's current mode is advanced; without a playlist it starts as OFF.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Toggle between repeat off, repeat single, repeat all
                switch (mode)
                {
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
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position that onCreateContextMenu passed to menu.add. A
        // value of -1 has no position and goes to the base class.
        int m = item.getItemId();
        if (m == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Set the file as the default ringtone, asking for the needed permissions first
                if (ringtoneMenuEnabled) {
                    // Write settings access is needed first. Without it the settings screen is
                    // opened, and onActivityResult resumes at the storage step.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, m);
                    } else {
                        requestWriteSettingsPermission(1, m);
                    }
                }
                break;
            case 2:
                // Set the file as the default notification sound, asking for the needed permissions first
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, m);
                    } else {
                        requestWriteSettingsPermission(2, m);
                    }
                }
                break;
            case 3:
                // Set the file as the default alarm, asking for the needed permissions first
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, m);
                    } else {
                        requestWriteSettingsPermission(3, m);
                    }
                }
                break;
            case 4:
                // Share the selected track
                if (shareMenuEnabled) {
                    Intent chooser = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(m);
                        if (audioItem != null) {
                            String shareInfo = getListeningText(audioItem);
                            // If the text is empty use the station name
                            if (shareInfo.length() == 0) {
                                shareInfo = getString(R.string.listening_to,
                                    StationNames.getName(this, themeId));
                            }

                            chooser = new Intent(Intent.ACTION_SEND);
                            chooser.setType("text/plain");
                            chooser.putExtra(Intent.EXTRA_TEXT, shareInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (chooser != null) {
                        startActivity(chooser);
                    }
                }
                break;
            case 6:
                // Show the track information in a dialog box; onPrepareDialog() starts
                // the task that gets the information.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(m);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // The dialog is created with onCreateDialog(3). onPrepareDialog then
                        // starts the task for trackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download the item and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(m);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes keep the play and load PendingIntents from
                        // replacing each other.
                        int requestCode2 = RequestCodes.next();
                        Playlist id1 = playlist;
                        String id2 = audioItem.title;

                        // Intent that tells the AudioService to start playing
                        Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", m);
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                        if (id1 != null) {
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", id1.id);
                        }
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio261570_PlaylistManager.getPackagePrefix());
                        if ((id2 != null) && !id2.isEmpty()) {
                            playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", id2);
                        }

                        // Also add the playlist load intent
                        Intent loadIntent = Radio261570_PlaylistManager.createLoadIntent(this, "Radio261570_playlist.json");
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                            requestCode2, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service gets the download directly. Otherwise the
                            // service is started with the same request in extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                // Start the service
                                Intent download = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                download.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(m);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service, a started-service intent is used.
                        if (audioCacheService == null) {
                            Intent download = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(m);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(m);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Tell the audio service to pause if it is playing this playlist and the item is current
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(m)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Tell the audio service to stop if it is playing this playlist and the item is current
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(m)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind the track, or reset its cached progress
                boolean isNeightPlaying = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(m)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            // The cached resume position of the item is reset to 0.
                            audioCacheService.setItemProgress(playlist.getUri(m), 0);
                        }
                        isNeightPlaying = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(m), 0);
                        isNeightPlaying = true;
                    }

                    // Update the display only if either of the above worked
                    if (isNeightPlaying) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete this item from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(m);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent download = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                            startService(download);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the result of the request to write system settings, used to set ringtones
     * and the like.
     * @param requestCode The request code sent to the function
     * @param resultCode The result of the activity
     * @param data The resulting data intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 matches the startActivityForResult call that opens the write settings
        // screen. The user may return without granting, so canWriteSettings() is checked again
        // instead of trusting resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The user gave permission to write settings, continue setting the ringtone
                if ((permissionRequestCode != -1) && (permissionRequestType != -1)) {
                    // The settings permission alone is not enough, so this continues to the
                    // storage permission step, which then sets the ringtone.
                    requestRingtonePermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio261570_activity_title);
        ViewStub pbc = (ViewStub)findViewById(R.id.music_controls);
        if (pbc != null) {
            pbc.setLayoutResource(R.layout.radio_controls);
            pbc.setInflatedId(View.NO_ID);
            View inflatedView = pbc.inflate();
            // A null inflated view hides the stub so no empty control area is left.
            if (inflatedView == null) {
                pbc.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize assumes row changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = StationNames.getDefaultId(this);
        }

        // Whether the track info dialog is showing or its info is being fetched
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Read dialog state and current track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored dialog or an in-flight fetch blocks the playlist age reload below, so the
            // list does not change under the dialog.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore progress status
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The menu may not be available yet, so only remember the refresh state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Read restore control variables
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // See if the activity was called with a track to autoplay
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            // The return value is not used.
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Pending autoplay always starts off. Only an explicit AutoPlayTrack is honoured.
        autoPlayPending = false;

        // See if the playlist manager is loading the playlist. If it is, the
        // progress indicator will show until the broadcast is received.
        if (Radio261570_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start while the manager is busy, whether the playlist is expandable is
            // taken from the cached playlist. Its result arrives later by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio261570_track_types, R.array.Radio261570_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio261570_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio261570_track_types, R.array.Radio261570_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxLoadTime;
                if (!showingTrackInfo && !trackInfoPending) {
                    // Reload the playlist if it is more than 1 day old, 24*60*60*1000 = 86400000.
                    maxLoadTime = 86400000;
                } else {
                    maxLoadTime = 0;
                }
                loadPlaylist(maxLoadTime);
            } else {
                // The playlist is not expandable so populate it here
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // These builder values must match expandPlaylist so both paths produce the same
                // playlist identity.
                builder.name = "Radio261570/radio_playlist_40";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Radio261570_track_files,
                        R.array.Radio261570_track_titles, R.array.Radio261570_track_descriptions,
                        R.array.Radio261570_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is stored for later comparison. The cast assumes the window service is
        // always present.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                // Progress dialog while track info is fetched
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog clears the task and item so no result
                        // reopens a dialog. removeDialog forces a fresh dialog next time.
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, status, description) shows heading, divider
                // and text only when its value is non-empty. Otherwise all three are GONE.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView another = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (another != null) {
                        another.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View another1 = trackInfoView.findViewById(R.id.artist_heading);
                    View another2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView another3 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (another1 != null) {
                            another1.setVisibility(View.VISIBLE);
                        }
                        if (another2 != null) {
                            another2.setVisibility(View.VISIBLE);
                        }
                        if (another3 != null) {
                            another3.setText(trackInfoArtist);
                            another3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (another1 != null) {
                            another1.setVisibility(View.GONE);
                        }
                        if (another2 != null) {
                            another2.setVisibility(View.GONE);
                        }
                        if (another3 != null) {
                            another3.setVisibility(View.GONE);
                        }
                    }
                    another1 = trackInfoView.findViewById(R.id.album_heading);
                    another2 = trackInfoView.findViewById(R.id.album_line);
                    another3 = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (another1 != null) {
                            another1.setVisibility(View.VISIBLE);
                        }
                        if (another2 != null) {
                            another2.setVisibility(View.VISIBLE);
                        }
                        if (another3 != null) {
                            another3.setText(trackInfoAlbum);
                            another3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (another1 != null) {
                            another1.setVisibility(View.GONE);
                        }
                        if (another2 != null) {
                            another2.setVisibility(View.GONE);
                        }
                        if (another3 != null) {
                            another3.setVisibility(View.GONE);
                        }
                    }
                    another1 = trackInfoView.findViewById(R.id.year_heading);
                    another2 = trackInfoView.findViewById(R.id.year_line);
                    another3 = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (another1 != null) {
                            another1.setVisibility(View.VISIBLE);
                        }
                        if (another2 != null) {
                            another2.setVisibility(View.VISIBLE);
                        }
                        if (another3 != null) {
                            another3.setText(trackInfoYear);
                            another3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (another1 != null) {
                            another1.setVisibility(View.GONE);
                        }
                        if (another2 != null) {
                            another2.setVisibility(View.GONE);
                        }
                        if (another3 != null) {
                            another3.setVisibility(View.GONE);
                        }
                    }
                    another1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    another2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    another3 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (another1 != null) {
                            another1.setVisibility(View.VISIBLE);
                        }
                        if (another2 != null) {
                            another2.setVisibility(View.VISIBLE);
                        }
                        if (another3 != null) {
                            another3.setText(trackInfoShoutcast);
                            another3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (another1 != null) {
                            another1.setVisibility(View.GONE);
                        }
                        if (another2 != null) {
                            another2.setVisibility(View.GONE);
                        }
                        if (another3 != null) {
                            another3.setVisibility(View.GONE);
                        }
                    }
                    another1 = trackInfoView.findViewById(R.id.description_heading);
                    another2 = trackInfoView.findViewById(R.id.description_line);
                    another3 = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (another1 != null) {
                            another1.setVisibility(View.VISIBLE);
                        }
                        if (another2 != null) {
                            another2.setVisibility(View.VISIBLE);
                        }
                        if (another3 != null) {
                            another3.setText(trackInfoDescription);
                            another3.setVisibility(View.VISIBLE);
                        } else {
                            // Without a description text view, the scroll restore is skipped.
                            return;
                        }
                        // Restore the saved scroll position
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after layout, when the content
                            // height is known.
                            scroller.post(new Runnable() {
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (another1 != null) {
                            another1.setVisibility(View.GONE);
                        }
                        if (another2 != null) {
                            another2.setVisibility(View.GONE);
                        }
                        if (another3 != null) {
                            another3.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // This dialog gets the info in the background, then calls showTrackInfo().
                if (trackInfoItem != null) {
                    final AudioItem audioItem = trackInfoItem;
                    // Live items ask for the stream status only when the address differs from
                    // lastBadHtml. Otherwise the dialog opens with no status.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            // Start a new task to get the stream status
                            trackInfoItem = audioItem;
                            StreamInfoTask2.Listener resultHandler = new StreamInfoTask2.Listener() {
                                @Override
                                public void onStreamStatus(StreamStatus streamStatus) {
                                    showTrackInfo(audioItem, streamStatus);
                                }
                            };

                            StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(resultHandler);
                            trackInfoTask = streamInfoTask2;
                            // The task is kept in trackInfoTask so dialog cancel and onDestroy can
                            // stop it.
                            streamInfoTask2.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamStatus.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener resultHandler = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year) {
                                // A copy carries the tags, so the playlist item keeps its own title.
                                AudioItem tags = new AudioItem();
                                tags.title = title.length() > 0 ? title : audioItem.title;
                                tags.album = album;
                                tags.artist = artist;
                                tags.year = year;
                                tags.description = audioItem.description;
                                tags.uri = audioItem.uri;
                                showTrackInfo(tags, null);
                            }
                        };

                        if (audioItem.isAsset()) {
                            // Read the info from the asset file
                            AssetInfoTask assetInfoTask = new AssetInfoTask(resultHandler);
                            trackInfoTask = assetInfoTask;

                            try {
                                String fileName = audioItem.uri;
                                String folderName = (playlist != null) ? playlist.folder : null;
                                String assetName = fileName;
                                // Assets in a folder are opened as "folder/file". With a null or
                                // empty folder, the bare file name is used.
                                if ((folderName != null) && !"".equals(folderName)) {
                                    assetName = folderName + "/" + fileName;
                                }
                                assetInfoTask.execute(getAssets().openFd(assetName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The failure path runs the same steps as showTrackInfo, posted so
                                // the dialog changes happen after this prepare call.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(audioItem, StreamStatus.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Read the info from the remote file
                            StreamInfoTask streamInfoTask = new StreamInfoTask(resultHandler);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Nothing to get info for, remove the progress dialog
                    if (handler != null) {
                        // Removing a dialog from within its own onPrepareDialog is deferred to the
                        // handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Fills the track info fields for the dialog box.
     *
     * @param audioItem The AudioItem whose track info has been computed
     * @param streamStatus The stream status, or StreamStatus.empty() if there is none
     */
    private void fillTrackInfo(AudioItem audioItem, StreamStatus streamStatus) {
        String newLine = System.getProperty("line.separator");

        String shoutcastString = "";
        // Listener and bitrate lines are added only for a real status. The title gets the current
        // song after two line breaks when there is one.
        if ((streamStatus != null) && (streamStatus != StreamStatus.empty())) {
            // Format the status, current listeners, peak listeners, max listeners and bitrate
            trackInfoTitle = (streamStatus.getSongTitle().length() > 0) ? (audioItem.title + newLine + newLine +
                    streamStatus.getSongTitle()) : audioItem.title;
            shoutcastString += getString(streamStatus.online != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline);
            shoutcastString += newLine;
            shoutcastString += getString(R.string.metadata_current_listeners,
                    streamStatus.currentListeners, streamStatus.uniqueListeners);
            shoutcastString += newLine;
            shoutcastString += getString(R.string.metadata_peak_listeners, streamStatus.peakListeners);
            shoutcastString += newLine;
            shoutcastString += getString(R.string.metadata_max_listeners, streamStatus.maxListeners);
            shoutcastString += newLine;
            shoutcastString += getString(R.string.metadata_bitrate, streamStatus.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
        }
        trackInfoShoutcast = shoutcastString;

        // Artist, album and year are the item's tags, if any.
        trackInfoArtist = audioItem.artist;
        trackInfoAlbum = audioItem.album;
        trackInfoYear = audioItem.year;
        trackInfoDescription = audioItem.description;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The inner null check and repeated setShowAsAction change nothing further.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A pending spinner request saved
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called to attach an ad to the layout when ads are loaded late
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancel task, if any
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The item is cleared even without a task, so nothing refers to it after destroy.
        trackInfoItem = null;

        // Release strong reference to the service
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save starting position and playlist state
        saveListState();

        // retainingConfig is set back to false on each pause.
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart an expanded playlist is expanded again, and a saved one is reloaded if
        // older than one day (86400000 ms).
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio261570_PlaylistManager.readStatus(this);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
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
     * Stores the track info dialog, progress and playlist state.
     *
     * @param savedInstanceState The Bundle the state is put in.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save selected track, if any
        if (trackInfoItem != null) {
            // The item is only stored while a fetch is pending. onCreate then restarts the
            // progress dialog.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save dialog state
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the dialog scroll position
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null) {
                // The scroll position is read from the live view because it is only known while
                // the dialog shows.
                trackInfoScrollY = scrollViewView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Save progress status
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        // Save restore control variables
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the local broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service if we are not bound to it yet
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("com.teldalio.musicradio.audio.action.START", null,
                    this, AudioService.class);
            // Player type 3 matches the value set on the service elsewhere in this class.
            service.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(service, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Register this activity with the local broadcast manager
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.teldalio.musicradio.Radio261570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261570.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Start progress
        syncPlayerUi();
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Write playlist
        if (playlistExpandable && !Radio261570_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop cache sync task if running
        if (cacheSyncTask != null) {
            // The cache sync task reads activity fields, so it is cancelled once the activity is
            // no longer visible.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            // Unbinding leaves a started service playing. The flags reset so onStart binds again.
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param maxLoadTime The maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxLoadTime) {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261570.PlaylistManager.action.LOAD", null,
                this, Radio261570_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261570_playlist.json");
        // The manager is given a maximum age in milliseconds. It broadcasts PLAYLIST_NOT_LOADED
        // when the file is missing or too old, and then an expansion happens.
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadTime);
        startService(intent);
    }

    /**
     * Shows the track info dialog once the info has been gathered, replacing the progress dialog.
     *
     * @param audioItem The AudioItem that was used to load the information
     * @param streamStatus The stream status, or StreamStatus.empty()
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamStatus streamStatus) {
        // Release task and item reference
        trackInfoTask = null;
        // The task and item are cleared before posting so a cancel during the handoff finds
        // nothing to stop.
        trackInfoItem = null;

        if (handler != null) {
            // Show the dialog from the handler
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens, and fields are
                    // filled before showDialog so onPrepareDialog reads them.
                    removeDialog(3);
                    fillTrackInfo(audioItem, streamStatus);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Local broadcast receiver for the set ringtone service. Temporary broadcast
     * receiver - it is created and destroyed in onStart() and onStop().
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is shown to the user for either result
            String action = intent.getAction();
            if (!"com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Local broadcast receiver for the playlist manager service. Temporary broadcast
     * receiver - it is created and destroyed in onStart() and onStop().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldalio.musicradio.Radio261570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the audio service has no playlist or is on our playlist
                boolean wasPlaying = (audioService != null) &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the playlist from the PlaylistManager service and add it to the UI
                Playlist newPlaylist = Radio261570_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded playlist always gets repeat OFF and the current shuffle mode, not
                    // the saved modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconcile this playlist with the audio service and update the list
                    syncPlaylistFromService(playlist);
                    // The playlist is reconciled with the service before the adapter gets it, so
                    // the highlighted track matches what is playing.
                    refreshList();

                    // Save the playlist
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update display
                    syncPlayerUi();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Playback is paused
                        startTimeBlink();
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We should expand instead
                expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the audio service has no playlist or is on our playlist
                boolean wasPlaying = (audioService != null) &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio261570_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconcile this playlist with the audio service and update the list
                    syncPlaylistFromService(playlist);
                    refreshList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop the progress animation
                hideRefreshAction();
            } else if ("com.teldalio.musicradio.Radio261570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // List was saved, nothing to do
            } else if ("com.teldalio.musicradio.Radio261570.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCode = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    // valueOf throws on an unknown name, so the status extra must be a
                    // PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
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

    /**
     * Local broadcast receiver for the cache service. It currently ignores all broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Local broadcast receiver for the audio service. Temporary broadcast
     * receiver - it is created and destroyed in onStart() and onStop().
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore all broadcasts from the audio service if it is not playing this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

                // Get the new state and act accordingly
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Display the stopped player state
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop, any title other than the "no track" text is cleared.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Change the playlist indicator icons too
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seek = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setTimeText(TimeFormatter.format(seek));
                } else {
                    int seek = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seek));
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String messageText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows "no track". A stopped service blanks a stale
                // title instead.
                if ((messageText == null) || messageText.length() == 0) {
                    messageText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // The service is stopped, clear the track text
                    messageText = "";
                }
                setTrackTitle(messageText);
            } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Syncs the cache state of the playlist items with the cached files and the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio261570 host;

        @Override
        protected Object doInBackground(Object[] params) {
            // The task reads the host's fields from a background thread, so they can change during
            // the loop. host must be set before execute.
            Playlist currentPlaylist = host.playlist;
            boolean anyChange = false;

            if ((currentPlaylist != null) && (host.audioCacheService != null)) {
                boolean isWifiAllowed = NetworkState.isWifi();
                if (host.audioService != null) {
                    boolean isSamePlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int size = host.playlist.size();
                    anyChange = false;

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            // Without the same playlist, currentItem is an empty item, so no row
                            // matches the playing track.
                            boolean isSameUri = audioItem.isSameAs(currentItem);

                            if (host.audioCacheService.isItemPresent(fileUri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(fileUri);

                                // The downloaded flag is kept only while the local file exists.
                                // A DOWNLOADED state without the flag gets
                                // the flag or is reset to NONE.
                                if (cacheItem.pinned) {
                                    // Clear the flag if the local file is missing
                                    if (!host.isCachedFileOf(cacheItem.fileName)) {
                                        host.audioCacheService.setItemFlag(fileUri, false);
                                        anyChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (host.isCachedFileOf(cacheItem.fileName)) {
                                        host.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        host.audioCacheService.setItemState(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    anyChange = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when Wi-Fi use is allowed.
                                if (isWifiAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    // Start the queued download if it is not a live stream
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        host.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isSamePlaylist || !isSameUri)) {
                                    // The item is marked as playing but is not the current item
                                    host.audioCacheService.setItemState(fileUri, CacheItem.CacheState.STOPPED);
                                    anyChange = true;
                                }
                            }

                            if (isSamePlaylist && isSameUri) {
                                // Set the current item's state to match the audio service state
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setItemState(fileUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setItemState(fileUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A stopped current item keeps its cache state, and this
                                    // iteration leaves anyChange unchanged.
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    host.audioCacheService.setItemState(fileUri, CacheItem.CacheState.PAUSED);
                                }
                                anyChange = true;
                            }
                        }
                    }
                } else {
                    // The audio service is not available, just set the downloaded status flags
                    int size = host.playlist.size();
                    anyChange = false;
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            if (host.audioCacheService.isItemPresent(fileUri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(fileUri);

                                if (cacheItem.pinned) {
                                    if (host.isCachedFileOf(cacheItem.fileName)) {
                                        // The file is cached, nothing else to do with the state
                                        continue;
                                    }
                                    host.audioCacheService.setItemFlag(fileUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (host.isCachedFileOf(cacheItem.fileName)) {
                                        host.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        host.audioCacheService.setItemState(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyChange = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.audioCacheService;
            }

            return anyChange;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean anyChange = (Boolean)result;
            // The list is redrawn only when a state changed and the task was not cancelled.
            if (!isCancelled() && anyChange && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
