/*
 * Drives a screen that lists a radio playlist in a RecyclerView and controls a bound audio service
 * from it. Play, pause, stop, previous and next become intents sent to that service, and the
 * service must always receive the playlist before a play intent. Three local broadcast receivers
 * carry results back while the screen is started, since onStart registers them and onStop
 * unregisters them. Playback state and position update the buttons, seek bar and elapsed label,
 * and playlist-manager results replace the shown playlist. A long press on a row opens a context
 * menu for track info, sharing, caching, and setting the track as a ringtone after two permission
 * steps. The audioService and playlist fields are read by nearly every method.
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
 * The activity is also the click, row-click and row-context-menu listener that refreshPlaylistView
 * passes to the PlaylistAdapter, so row events come back into onItemClick and onCreateContextMenu.
 */
public class Radio261479 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Returns the event name prefix for analytics.
     */
    private static String getEventName() {
        // Evaluates to "radio_event", because "Radio" is lowercased and the suffix is appended.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Runs off the main thread and brings the cache service's record for each playlist item back
     * in line with the files on disk and with what the audio service is playing. It returns
     * whether any record was rewritten, and onPostExecute then redraws the list. host must be set
     * before execute(), because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * The activity whose playlist, services and list this task reads and updates from the
         * worker thread.
         */
        Radio261479 host;

        @Override
        protected Boolean doInBackground(Object... objects) {
            // Set whenever a cache record's flag or state is rewritten, so the adapter is notified
            // only when a row's appearance may have changed.
            boolean changed = false;

            // With no playlist or no bound cache service, the task does nothing and returns false.
            if (host.playlist != null && host.audioCacheService != null) {
                // Read once per run, so a network change during the scan does not affect which
                // queued items start downloading.
                boolean isWiFi = NetworkState.isWifi();

                // With the audio service bound, the loop also repairs playback states and starts
                // queued downloads. Without it, the else branch below only repairs pinned flags
                // and DOWNLOADED states.
                if (host.audioService != null) {
                    // When the service plays a different playlist, an empty item stands in for its
                    // current item, so no row here matches it and every PLAYING or STREAMING
                    // record gets STOPPED.
                    boolean sameList = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem audioItem = sameList ? host.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem currentItem;
                    CacheItem item;
                    CacheItem.CacheState state;
                    // The size is read once, so the loop relies on the playlist not shrinking
                    // while the task runs.
                    int size = host.playlist.size();

                    for (int i = 0; i < size; i++) {
                        // onStop cancels the task; the scan then stops between items and keeps the
                        // records it has already written.
                        if (isCancelled()) {
                            break;
                        }
                        currentItem = host.playlist.getItem(i);
                        if (currentItem != null) {
                            String uri = currentItem.uri;
                            boolean isAudioItem = currentItem.isSameAs(audioItem);

                            // Items with no cache record skip the flag and queue checks, but the
                            // active item can still get a playback state in the block further
                            // down.
                            if (host.audioCacheService.isItemPresent(uri)) {
                                item = host.audioCacheService.getItem(uri);
                                // A saved entry keeps its flag only while its
                                // file still exists on disk; otherwise the flag is cleared.
                                if (item.pinned) {
                                    // Worked case: a pinned record whose file has been removed
                                    // loses its flag and sets changed. A pinned record whose file
                                    // still exists is left as it is.
                                    if (!host.isCachedFile(item.fileName)) {
                                        host.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record that is not pinned gets pinned if its
                                    // file exists, or is reset to NONE if it does not. changed is
                                    // set either way.
                                    if (host.isCachedFile(item.fileName)) {
                                        host.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        host.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                state = item.state;
                                // Off Wi-Fi every record takes the first branch. On Wi-Fi only
                                // QUEUED records take the second branch, which starts their
                                // download. For example, on mobile data a PLAYING record for a row
                                // that is not the service's current item becomes STOPPED.
                                if (!isWiFi || state != CacheItem.CacheState.QUEUED) {
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isAudioItem)) {
                                        host.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                } else {
                                    // Only downloadable items that are not live streams are sent
                                    // to the cache service; other queued items stay queued.
                                    if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                        host.audioCacheService.download(currentItem.uri);
                                    }
                                }
                            }
                            // The record of the service's current item mirrors the service:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused. A
                            // stopped service leaves the record unchanged.
                            if (sameList && isAudioItem) {
                                if (host.audioService.isPlaying()) {
                                    host.audioCacheService.setItemState(uri,
                                                host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service-less pass: the same pinned and DOWNLOADED repair as above, with no
                    // playback or download handling.
                    CacheItem item;
                    int size = host.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (host.audioCacheService.isItemPresent(uri)) {
                                item = host.audioCacheService.getItem(uri);
                                if (item.pinned) {
                                    if (!host.isCachedFile(item.fileName)) {
                                        host.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (host.isCachedFile(item.fileName)) {
                                        host.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        host.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // true means at least one record was rewritten during this run.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // isCancelled is checked again because the task may be cancelled after doInBackground
            // returns. recyclerView may be null if the views are gone.
            if (!isCancelled() && success && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns the audio service's local broadcasts into updates of the buttons, seek bar, elapsed
     * label and title. It is created and registered in onStart and removed in onStop, so it only
     * runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /* Only react while the service is playing this activity's playlist. */
            if (! isServicePlaylistCurrent()) {
                return;
            }
            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the extra is missing or holds a name that PlaybackState does
                // not declare, so the service has to send a valid state name with every
                // STATE_CHANGED broadcast.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.teldalio.musicradio.extra.STATE"));

                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

                switch (state) {
                // While a track is being prepared, the label stops blinking and the progress is
                // reset to 0:00.
                case Preparing: {
                    // The title comes from the service's now-playing text as soon as preparation
                    // starts, before any NOW_PLAYING_TEXT_CHANGED broadcast arrives.
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // Passing true shows pause instead of play, but only if the service's playlist
                    // is this screen's one (see updatePlayButtons).
                    updatePlayButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setElapsedText("0:00");
                    break;
                }
                case Playing: {
                    // syncPlaybackState reposts progressTicker, so the elapsed label starts
                    // counting again once playback begins.
                    syncPlaybackState();
                    updatePlayButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case Paused: {
                    // Paused starts the blinking; the elapsed time stays where it was.
                    updatePlayButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                }
                case Stopped: {
                    // onStop clears seekBar, so it is looked up again before its progress is
                    // reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setElapsedText("0:00");
                    updatePlayButtons(false);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared unless it already shows the no-track text, so a "no
                    // track" message set earlier is kept after a stop.
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                }
                default: {
                    /* Do nothing. */
                    break;
                }
                }
                // Every handled state redraws the rows so their play or pause markers follow the
                // service. recyclerView is set in onCreate and never cleared.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                int secs;

                // The position extra is in milliseconds; for example 75000 is shown as 1:15 by
                // TimeFormatter.
                if (seekBar != null) {
                    // The same extra drives both the seek bar progress and the text; without a
                    // seek bar only the label is updated.
                    secs = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(secs);
                    setElapsedText(TimeFormatter.format(secs));
                } else {
                    secs = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(secs));
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");

                /* No track is loaded, so assume playback is completed. */
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    /* This keeps the text from being displayed if the user has pressed the Stop button. */
                    if (audioService != null) {
                        // Only a stopped service blanks the incoming text, and only when the label
                        // is not already showing the no-track text.
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitleText(text);
            } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
                /* No action needed. */
            } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String message = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Receives nothing useful: its body ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
     * loadCachedPlaylist, expandPlaylistFromResources and savePlaylistToDisk.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_BROADCAST.equals(action)) {
                Playlist playlist;
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one. The new playlist is handed over only when the service has none
                // or was playing the old list.
                boolean isCurrent = (audioService != null &&
                            (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(Radio261479.this.playlist)));
                // Every loaded playlist starts with repeat OFF. Shuffle comes from
                // getPlaylistModeOrDefault, which at this point still reads the old playlist's
                // mode.
                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffleMode = getPlaylistModeOrDefault();

                // The manager keeps the loaded playlist in a static slot; null leaves the screen
                // unchanged.
                if ((playlist = Radio261479_PlaylistManager.getCurrentPlaylist()) != null) {
                    Radio261479.this.playlist = playlist;
                    Radio261479.this.playlist.repeatMode = defaultRepeatMode;
                    Radio261479.this.playlist.shuffleMode = defaultShuffleMode;
                    // This may already give the playlist to the service when the service's list
                    // matches; the isCurrent block below covers the case where the service had no
                    // list.
                    setPlaylistFromManager(Radio261479.this.playlist);
                    refreshPlaylistView();
                    // A playlist loaded from the cache file is saved back to the same file right
                    // away.
                    savePlaylistToDisk();
                    if (isCurrent) {
                        audioService.setPlaylist(Radio261479.this.playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    // Recomputes the labels and buttons against the new playlist, since
                    // isServicePlaylistCurrent now compares the new instance.
                    syncPlaybackState();
                    // A paused service blinks the elapsed label.
                    if (audioService != null && isServicePlaylistCurrent()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_BROADCAST.equals(action)) {

                /* Start playlist expansion from the resources. */
                expandPlaylistFromResources();
            } else if (PLAYLIST_EXPANDED_BROADCAST.equals(action)) {
                Playlist playlist;
                // Same pre-replacement check as in the LOADED branch. This branch does not save,
                // because the expand request already asked the manager to save after expanding.
                boolean isCurrent = (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(Radio261479.this.playlist)));
                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffleMode = getPlaylistModeOrDefault();

                if ((playlist = Radio261479_PlaylistManager.getCurrentPlaylist()) != null) {
                    Radio261479.this.playlist = playlist;
                    Radio261479.this.playlist.repeatMode = defaultRepeatMode;
                    Radio261479.this.playlist.shuffleMode = defaultShuffleMode;
                    setPlaylistFromManager(Radio261479.this.playlist);
                    refreshPlaylistView();
                    if (isCurrent) {
                        audioService.setPlaylist(Radio261479.this.playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The spinner stops whether or not the manager returned a playlist.
                disableRefreshSpinner();
            } else if (PLAYLIST_SAVED_BROADCAST.equals(action)) {
                /* No action needed. */

            } else if (ERROR_BROADCAST.equals(action)) {
                String status = intent.getStringExtra(PLAYLIST_STATUS_DATA);

                if (status != null) {
                    // valueOf throws on a name that PlaylistStatus does not declare. Only
                    // ERROR_EXPANDING has an effect here: it stops the spinner.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);

                    switch (statusEnum) {
                    case ERROR_EXPANDING: {
                        disableRefreshSpinner();
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                }
            }
        }
    }

    /**
     * Recognises the ringtone service's success and error broadcasts, but neither changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                /* No action needed. */
            } else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
                /* No action needed. */
            }
        }
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from codes 1 to 3, which go to onRequestPermissionsResult.
     */
    private static final int REQUEST_ALLOW_MODIFY_SETTINGS = 50;
    /* Permission request codes, one per ringtone kind. */
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes are passed to ActivityCompat.requestPermissions and mapped back to ringtone
     * types in onRequestPermissionsResult.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /* Ringtone types sent to the SetRingtoneService. */
    private static final int RINGTONE_TYPE_PHONE = 1;
    /**
     * Sent as the RINGTONE_TYPE extra. The three values are 1, 2 and 4, so a request code cannot
     * be passed where a type is expected without the mapping in onRequestPermissionsResult.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Set on the service and on play intents whenever this screen hands the service a playlist or
     * starts playback.
     */
    private static final int PLAYER_TYPE_RADIO = 3;
    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it
     * every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group ids. onContextItemSelected switches on the group, while the item id
     * carries the playlist index of the pressed row.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_GROUP_ADD_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_SELECTED = 12;
    private static final int MENU_GROUP_CANCEL_SELECTED = 13;
    private static final int MENU_GROUP_PLAY_SELECTED = 14;
    private static final int MENU_GROUP_RESUME_SELECTED = 15;
    private static final int MENU_GROUP_PAUSE_SELECTED = 16;
    private static final int MENU_GROUP_STOP_SELECTED = 17;
    private static final int MENU_GROUP_REMOVE_SELECTED = 18;
    private static final int MENU_GROUP_DELETE_CACHED = 19;
    /**
     * Starting value for both widget colours until applyThemeColor runs in onCreate.
     */
    private static final int DEFAULT_WIDGET_COLOR = -536870913;
    /**
     * 86,400,000 milliseconds, that is 24 hours: the largest age of a cached playlist file that
     * LOAD accepts on a normal start or restart.
     */
    private static final long STALE_AGE = 86400000L;
    /**
     * Actions broadcast by the playlist manager. onStart registers the playlist receiver for all
     * five.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = "com.teldalio.musicradio.Radio261479.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.teldalio.musicradio.Radio261479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.teldalio.musicradio.Radio261479.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.teldalio.musicradio.Radio261479.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /* Broadcast Intent: a PlaylistManager command failed. */
    private static final String ERROR_BROADCAST = "com.teldalio.musicradio.Radio261479.PlaylistManager.broadcast.ERROR";
    /* Broadcast intent extra: the PlaylistStatus name. */
    private static final String PLAYLIST_STATUS_DATA = "com.teldalio.musicradio.PlaylistManager.extra.STATUS";
    /**
     * One cache file name is shared by the LOAD, EXPAND and SAVE requests and by the reload intent
     * built for add-cache-and-play.
     */
    private static final String CACHE_PLAYLIST_FILENAME = "Radio261479_playlist.json";
    /**
     * Name given to every playlist built for this screen, whether built directly in onCreate or
     * handed to the manager for expansion.
     */
    private static final String PLAYLIST_NAME = "Radio261479/radio_playlist_6";
    /**
     * Keys in the shared preferences file returned by getPrefs.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Keys in the activity's own preferences, written by saveScrollPosition; only the list index
     * is read back.
     */
    private static final String PLAYLIST_LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys for onSaveInstanceState; onCreate reads them back to rebuild the track-info dialog, the
     * title and the refresh action.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTIONBAR_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /* Parent activities can use this parameter to indicate that the playlist item at the specified index should start playing. */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * One static checker is shared by all instances to answer isParentReachable.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    private static boolean defaultEnabled = true;

    /**
     * The toolbar swatch colour, also used as the background of the playback controls.
     */
    private int toolbarColor;
    /* This saves the text of the TextView that displays the title of the currently loaded track.
     * It's used to display that text when the TextView has not been created yet or after it is destroyed. */
    private String statusText;
    /**
     * Null until onServiceConnected and again after onDestroy. Most handlers check it before use,
     * because the service connects asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. While it is null, cache actions are sent to that
     * service as startService intents.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created in onCreate, before onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so no scan outlives the visible screen.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    /**
     * True when the resource arrays need the manager to expand them. It decides the load path in
     * onCreate, saving in onStop and reloading in onRestart, and it survives recreation through
     * the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service are ready; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /* The refresh action, which shows a spinner while the playlist is being expanded. */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu starts
     * the spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /* The content view of the track info dialog. */
    private View trackInfoView;
    /**
     * Texts shown by the track-info dialog. They are saved with the instance state so the dialog
     * can be refilled after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info description, restored when the dialog is shown
     * again.
     */
    int trackInfoScrollY;
    /* trackInfoShowing is set to false after the info dialog is dismissed.
     * See onPrepareDialog(...) for additional details. */
    boolean trackInfoShowing;
    /**
     * -1 means no station has been chosen yet; onCreate replaces it with the default id. It names
     * the station in share texts.
     */
    int stationId = -1;
    /* The triggering track item is saved because track info can display asynchronously after a delay. */
    AudioItem pendingTrack;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose status came back empty, so the next info request for it
     * skips the network query. volatile so a write made from the task's listener is seen by later
     * reads.
     */
    volatile String lastBadHtml;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheSession;
    /**
     * The control views are looked up lazily. seekBar and titleView are cleared in onStop and
     * found again on next use.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The playlist this screen shows. After onServiceConnected it can be the very instance the
     * service holds, so changes to its index or modes reach the service too.
     */
    private Playlist playlist;
    /**
     * -1 means no ringtone request is pending. Otherwise these hold the request code and row index
     * across the rationale dialog, the permission prompt and the settings screen.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Refreshed from the podcast preferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    private int accentColor = DEFAULT_WIDGET_COLOR;
    private int secondaryColor = DEFAULT_WIDGET_COLOR;
    /* Keep track of service binding status. */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and their handlers; ringtone, notification
     * and alarm are off and sharing is on.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /* This is used for the blinking progress label for a track being loaded but not played. */
    private boolean labelBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * even when a task listener posts them from elsewhere.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /* Index of the track to start playing, passed by the parent activity. */
    private int autoPlayTrack = -1;
    /* Connects to and controls playback via a service. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; get() can return null, which the checks
            // below allow for.
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Brings the labels and buttons up to date with whatever the service was already doing
            // before this screen bound.
            syncPlaybackState();

            if (audioService != null) {
                if (isServicePlaylistCurrent()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // Three cases. The service has a non-empty copy of the same list: the activity adopts
            // the service's instance and the adapter shows it. The service has no list or an empty
            // one: it receives this screen's playlist. The service has a different non-empty list:
            // it is left playing that list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    /* Keep the playlists synced if they match. */
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Playlist activityPlaylist = playlist;

                    audioService.setPlaylist(activityPlaylist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }
                /* An explicit index overrides autoplay if both are present. */
                if (autoPlayTrack >= 0) {
                    // Autoplay starts only when the service is stopped, or paused on another list.
                    // For example, AUTOPLAY_TRACK 2 with a stopped service calls playTrackAt(2);
                    // if the service is already playing, nothing starts. The request is cleared
                    // either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            // Binding the cache service switches it to the shared cache file and preloads this
            // screen's own cache file into it.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            /* Change the file and load the cache from it. */
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261479_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A later cache connection has to rebuild the session.
            cacheSession = null;
        }
    };
    /* Blinks the elapsed time label. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(labelBlinkOn ? View.VISIBLE : View.INVISIBLE);
                labelBlinkOn = ! labelBlinkOn;
            }
        }
    });
    /* Updates the seek bar and the elapsed time once a second while playing. */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int secs = audioService.getPosition();

                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (secs != -1) {
                        seekBar.setProgress(secs);
                        setElapsedText(TimeFormatter.format(secs));
                    } else {
                        seekBar.setProgress(secs);
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on the view and checks the service again, so
                        // pausing ends the loop after at most one more run.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the label is updated, on the same one-second schedule.
                int secs = audioService.getPosition();

                if (secs != -1) {
                    setElapsedText(TimeFormatter.format(secs));
                } else {
                    setElapsedText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {

        switch (requestCode) {
        // Back from the system write-settings screen. If writing is now allowed and a request is
        // pending, the flow moves on to the storage-permission step for the same row.
        case REQUEST_ALLOW_MODIFY_SETTINGS: {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestStorageAndSetRingtone(pendingRequestType, pendingRequestIndex);
                }
            } else {
                /* The settings permission was not granted, so drop the request. */
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
            break;
        }
        }
        // The parent class also sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // All control buttons share this handler and are told apart by view id.
        if (null != v) {
            int i = v.getId();

            if (i == R.id.play) {
                // The service receives this screen's playlist before the play intent, so PLAY
                // applies to this list even if the service held another one.
                if (audioService != null) {
                    /* The service has to be provided with the current playlist first. */
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    /* Play the current track. */
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (i == R.id.prev) {
                // When the service plays this list, the service moves to the previous track.
                // Otherwise only the local current index moves and the rows are redrawn; nothing
                // starts playing.
                if (isServicePlaylistCurrent()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                // A toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                // Each change shows a toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                // The playlist's current mode is advanced; without a playlist it starts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                default: {
                    break;
                }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index such as -1 means no row, and is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // The item id of every entry is the row index, so onContextItemSelected can find the same
        // track again. An index outside the playlist gives no menu.
        if (playlist != null) {
            if (! playlist.isValidIndex(index)) {
                return;
            }
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                // The track-info entry is added only when the row has an item; without one the
                // menu shows a generic title.
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; see hasPhoneService.
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            /* This is controlled by its own menu toggle. */
            if (showShareMenu) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261479_activity_title);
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries added in onCreateContextMenu carry the row index as their id. An id of -1 means
        // the entry is not one of these, and the parent class handles it.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case MENU_GROUP_SHOW_TRACK_INFO: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    // The fetch itself starts in onPrepareDialog for the progress dialog, which
                    // reads pendingTrack.
                    pendingTrack = audioItem;

                    /* Show the progress dialog; the track info is shown once it has been retrieved. */
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        }
        case MENU_GROUP_RINGTONE: {
            if (showRingtoneMenu) {
                // Setting a ringtone needs two grants in turn: system write-settings first, then
                // external storage. Either path ends in setRingtoneFor once both are held.
                if (canWriteSettings()) {
                    requestStorageAndSetRingtone(REQUEST_RINGTONE, index);
                } else {
                    requestWriteSettingsThen(REQUEST_RINGTONE, index);
                }
            }
            break;
        }
        case MENU_GROUP_NOTIFICATION_SOUND: {
            if (showNotificationMenu) {
                if (canWriteSettings()) {
                    requestStorageAndSetRingtone(REQUEST_NOTIFICATION_SOUND, index);
                } else {
                    requestWriteSettingsThen(REQUEST_NOTIFICATION_SOUND, index);
                }
            }
            break;
        }
        case MENU_GROUP_ALARM_SOUND: {
            if (showAlarmMenu) {
                if (canWriteSettings()) {
                    requestStorageAndSetRingtone(REQUEST_ALARM_SOUND, index);
                } else {
                    requestWriteSettingsThen(REQUEST_ALARM_SOUND, index);
                }
            }
            break;
        }
        case MENU_GROUP_SHARE: {
            if (showShareMenu) {
                // intent stays null when no item can be shared, and then no share sheet opens.
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);

                        /* Fall back to the station name. */
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, StationNames.getName(this, stationId));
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
                /* If the audioItem for the index is null, intent will be null also. */
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        }
        case MENU_GROUP_ADD_CACHE_AND_PLAY: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code, because PendingIntents whose
                    // intents differ only in extras would otherwise resolve to one and keep the
                    // first track's extras.
                    int code = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String trackTitle = audioItem.title;
                    // The PLAY intent carries the row index, the player type, the playlist id, the
                    // manager's action prefix and the title. The cache service fires it when the
                    // download ends, so playback starts without this screen.
                    Intent actionIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY",
                            null, this, AudioService.class);

                    actionIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
                    actionIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    if (playlist != null) {
                        actionIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", playlist.id);
                    }
                    actionIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261479_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && ! trackTitle.isEmpty()) {
                        actionIntent.putExtra("com.teldalio.musicradio.extra.TITLE", trackTitle);
                    }
                    // A nested PendingIntent that asks the manager to reload the cache file, so
                    // the service can rebuild the playlist if this screen is gone.
                    Intent getPlaylistIntent = Radio261479_PlaylistManager.createLoadIntent(this, CACHE_PLAYLIST_FILENAME);
                    PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), getPlaylistIntent, 0);
                    actionIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                    PendingIntent intent = PendingIntent.getService(this, code, actionIntent, 0);

                    if (intent != null) {
                        /* Queue the download with an autoplay pending intent. */
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri, false, true, intent);
                        } else {
                            // Without a bound cache service, the same download with autoplay is
                            // requested through a DOWNLOAD intent.
                            Intent cacheIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", intent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        /* The audio service can't be started from the pending intent. */
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        case MENU_GROUP_CACHE_SELECTED: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    // Only downloadable items that are not live streams are cached; other rows
                    // ignore this entry.
                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);

                        } else {
                            Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
        }
        case MENU_GROUP_CANCEL_SELECTED: {
            // Cancelling needs the bound cache service; without it the entry has no effect.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        }
        case MENU_GROUP_PLAY_SELECTED:
        // Both entries replay the row from its start through playTrackAt, which also hands the
        // service this playlist.
        case MENU_GROUP_RESUME_SELECTED: {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        case MENU_GROUP_PAUSE_SELECTED: {
            if (audioService != null && playlist != null) {
                /* If the track is not in the service's playlist, do nothing. */
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    /* Pause the current track, but do not stop the service. */
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            break;
        }
        case MENU_GROUP_STOP_SELECTED: {
            if (audioService != null && playlist != null) {
                /* If the track is not in the service's playlist, do nothing. */
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    /* Stop the current track. */
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            break;
        }
        case MENU_GROUP_REMOVE_SELECTED: {
            boolean removed = false;

            if (audioService != null && playlist != null) {
                // When the row is the playing track, playback stops before its saved progress is
                // reset to 0. For other rows only the progress is reset, and only if the cache
                // service is bound.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    // Playback is cleared before the item's progress is reset to 0.
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                    }
                    removed = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        removed = true;
                    }
                }
                // The rows are redrawn only if a stop or a progress reset happened.
                if (removed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        case MENU_GROUP_DELETE_CACHED: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    if (audioCacheService != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when it is not bound.
                        audioCacheService.deleteItem(audioItem.uri);

                    } else {
                        Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        }
        default: {
            return super.onContextItemSelected(item);
        }
        }
        // Every group handled above reports the entry as consumed, even when a check above skipped
        // the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio261479_activity_title);

        /* Inflate the radio controls into the stub. */
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is swapped for the radio controls. With NO_ID as the inflated id, the
            // inflated root keeps the id from its own layout.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are found once and this activity listens for their clicks; updatePlayButtons
        // looks them up again if they are still null.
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
        // recyclerView is assumed present from here on: several handlers call getAdapter on it
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        /* True if the track info was showing or being retrieved before the restart. */
        boolean showingTrackInfo;

        // showingTrackInfo becomes true if the info dialog was open or a fetch was in progress,
        // since a saved pendingTrack means the progress dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            if ((pendingTrack = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO)) != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved title is put back at once, so the label is not blank before the service
            // reports again.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTIONBAR_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            showingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the parent sent no AUTOPLAY_TRACK extra.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            /* The flag is read but not used. */
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is idle, the playlist is either requested from the cache file
        // (expandable) or built here. If it is busy, its broadcast will deliver the playlist, so
        // only the refresh flags and the spinner are set.
        if (! Radio261479_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261479_track_types, R.array.Radio261479_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                /* While track info is showing, accept a cached playlist of any age. */
                loadCachedPlaylist(!trackInfoShowing && !showingTrackInfo ? STALE_AGE : 0L);
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays and shown without going through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = PLAYLIST_NAME;
                builder = builder.addTracks(this, R.array.Radio261479_track_files, R.array.Radio261479_track_titles,
                            R.array.Radio261479_track_descriptions, R.array.Radio261479_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistModeOrDefault();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }

        } else {
            // With a saved state these flags were already restored above; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio261479_track_types, R.array.Radio261479_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio261479_PlaylistManager.isExpanding(this)) {
                enableRefreshSpinner();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Show the content ad. */
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);

        /* Remember the current display rotation. */
        WindowManager wm = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
        /* Apply the accent color taken from the toolbar theme. */
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
        case DIALOG_TRACK_INFO: {
            LayoutInflater factory = LayoutInflater.from(this);

            // The inflated view is kept so onPrepareDialog can fill the same views each time the
            // dialog is shown.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            Dialog trackInfo = new AlertDialog.Builder(this)
             .setTitle(R.string.track_info_dialog_title)
             .setView(trackInfoView)
             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int whichButton) {
                     // Both the OK button and cancelling clear trackInfoShowing, so the dialog is
                     // not refilled or restored after the next recreation.
                     trackInfoShowing = false;
                 }
             })
             .setOnCancelListener(new DialogInterface.OnCancelListener() {
                 @Override
                 public void onCancel(DialogInterface dialog) {
                     trackInfoShowing = false;
                 }
             })
             .create();

            return trackInfo;
        }
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progress = new ProgressDialog(this);

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog also cancels the fetch and forgets the
                    // pending track, so no info dialog appears afterwards.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrack = null;

                        /* This stops reshowing the progress dialog after a screen rotation. */
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progress;
        }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always shown as a toolbar action; otherwise it is removed from the
        // inflated menu.
        if (showShareAction) {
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
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                enableRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        // A delayed ad load goes into the same container that onCreate uses.
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The running fetch is cancelled so its listener cannot show a dialog on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();

        switch (itemId) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        }

        // The scroll position is saved first, so refreshPlaylistView can restore it when the
        // EXPANDED broadcast delivers the new playlist.
        case R.id.refresh: {
            /* Re-expand the playlist from the resources. */
            saveScrollPosition();
            expandPlaylistFromResources();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
        }
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // A null text means the mode changes without a toast. Each repeat entry is handled
                // only when a playlist exists.
                setRepeatMode(repeatMode, null);
                result = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                setRepeatMode(repeatMode, null);
                result = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                setRepeatMode(repeatMode, null);
                result = true;
            }
            break;
        }
        case R.id.shuffle_mode_off: {
            // Unlike the repeat entries, the shuffle entries leave result false, so the item is
            // also passed to the parent class.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            setPlaylistMode(shuffleMode, null);
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

            setPlaylistMode(shuffleMode, null);
            break;
        }
        case R.id.share: {
            /* Show the share menu/dialog. */
            String text =  "";

            // Share text, in order of preference: the service's now-playing text plus a shareable
            // URI; otherwise the playlist's current item; otherwise the station name. For example,
            // "Song A" with a shareable URI gives the listening_to text for "Song A", a space,
            // then the URI.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null) {
                    if (audioItem.hasShareableUri()) {
                        /* Include the URL. */
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }

            } else if (playlist != null) {
                int index =  playlist.getCurrentIndex();

                // -1 means the playlist has no current track, and the station-name fallback is
                // used.
                if (index != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    text = buildNowPlayingText(audioItem);
                }
            }

            /* Fall back to the station name. */
            if (text.length() == 0) {
                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            result = true;
            break;
        }
        case R.id.stop: {
            // Stop goes through the service intent; without a bound service the item is still
            // reported as handled.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
            result = true;
            break;
        }
        }
        if (result) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filling happens only while trackInfoShowing is true; showTrackInfo sets it just
            // before showDialog.
            if (trackInfoShowing && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Every optional section works the same way: a non-empty value shows its heading,
                // divider and text, and an empty or null value hides all three. For example, an
                // artist of "" hides the artist block.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.year_heading);
                View line = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text; an
                            // immediate scrollTo would have no content height to scroll within.
                            scrollView.post(new Runnable() {
                                /* Restores the previous scroll position when the dialog is recreated. */
                                @Override
                                public void run() {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch. Live streams query the station
            // status, asset tracks read tags from the bundled file, and other tracks read tags
            // from their URI. Without a pending track, the dialog closes and an error toast
            // appears.
            final AudioItem track = pendingTrack;

            if (track != null) {
                if (track.type.isLiveStream()) {
                    /* A stream whose status page failed last time is not queried again. */
                    if (isNewBadHtml(track.uri)) {
                        pendingTrack = track;
                        StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.Listener() {
                            @Override
                            public void onStreamStatus(StreamStatus status) {
                                // A null or empty status marks the URI, so the next info request
                                // for this stream skips the network.
                                if (status == null || status == StreamStatus.empty()) {
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, status);
                            }
                        });
                        infoTask = task;
                        task.execute(new String[] {track.uri});
                        return;
                    }
                    showTrackInfo(track, StreamStatus.empty());
                    return;
                }
                pendingTrack = track;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        // A copy carries the tags, so the playlist item keeps its own title.
                        AudioItem tags = new AudioItem();
                        // A tag title that is null or empty falls back to the playlist item's
                        // title; the description always comes from the item.
                        tags.title = title != null && title.length() > 0 ? title : track.title;
                        tags.album = album;
                        tags.artist = artist;
                        tags.year = year;
                        tags.description = track.description;
                        showTrackInfo(tags, null);
                    }
                };
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);

                    infoTask = task;
                    try {
                        String uri = track.uri;
                        String basePath = playlist != null ? playlist.folder : null;
                        // Example: folder "radio" and URI "a.mp3" open "radio/a.mp3". A null or
                        // empty folder opens the URI as it stands.
                        String fullName = basePath != null && ! "".equals(basePath) ? basePath + "/" + uri : uri;

                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor. The catch block then closes the progress dialog on the UI
                        // thread and shows only the item's own fields.
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(fullName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(track, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Tracks that are neither live streams nor assets have their tags read from the
                // URI.
                StreamInfoTask task = new StreamInfoTask(listener);

                infoTask = task;
                task.execute(new String[] {track.uri});
                return;
            }
            if (uiHandler != null) {
                // Posted so the dialog is removed after the current prepare call returns.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Radio261479.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
        // The request code selects the ringtone type: 1 becomes phone (1), 2 becomes notification
        // (2), 3 becomes alarm (4). The row is the one saved before the prompt. A denial does
        // nothing.
        switch (requestCode) {
        case REQUEST_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingRequestIndex, RINGTONE_TYPE_PHONE);
            }
            break;
        }
        case REQUEST_NOTIFICATION_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingRequestIndex, RINGTONE_TYPE_NOTIFICATION);
            }
            break;
        }
        case REQUEST_ALARM_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingRequestIndex, RINGTONE_TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
        /* Any request leading here doesn't need to be handled again. */
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. If the manager's last result was
        // EXPANDED, the list is expanded again; if it was SAVED, the cache file is reloaded with
        // the 24-hour limit. Any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio261479_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadCachedPlaylist(STALE_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved on every pause, so the next refreshPlaylistView
        // scrolls back to it.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            // A fetch in progress is saved as the pending track. onCreate treats that as track
            // info being shown, and the progress dialog restarts the fetch when it is prepared
            // again.
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            /* Save the current scroll position. */
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                // The scroll offset is read only while the info dialog is showing; otherwise the
                // field keeps its last value.
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        /* These may be empty, but they have to be saved. */
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        /* Save the refresh action state. */
        outState.putBoolean(START_PROGRESS_WHEN_ACTIONBAR_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        /* Save the last status text. */
        outState.putString(STATUS_TEXT, statusText);
    }

    /* Bind to the audio service and register the broadcast receivers. */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start, so a change made on another screen applies here.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binding is asynchronous. serviceBinding stops a second bind from being sent before
        // onServiceConnected runs.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            /* Binding will create the service if it is not running. */
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null; onStop unregisters it and sets it back to null,
        // so every start registers exactly one of each.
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
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_BROADCAST);

            filter.addAction(PLAYLIST_NOT_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_SAVED_BROADCAST);
            filter.addAction(PLAYLIST_EXPANDED_BROADCAST);
            filter.addAction(ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Updates the controls from the service if it is already connected; otherwise
        // onServiceConnected does this later.
        syncPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        /* Save an expandable playlist unless a save is already in progress. */
        if (playlistExpandable && ! Radio261479_PlaylistManager.isSaving(this)) {
            // An expandable playlist is written to the cache file on each stop, unless the manager
            // is already saving.
            savePlaylistToDisk();
        }
        if (cacheTask != null) {
            // A running cache scan is cancelled here, so it does not keep working after the screen
            // stops.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // Both binding flags are reset, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        /* These views are looked up again when needed. */
        titleView = null;
        seekBar = null;
        // The spinner is stopped and any deferred start is cleared; the manager's next broadcast
        // decides whether it runs again.
        disableRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour. The background then keeps its current colour, but textColor
        // is still applied, and a -1 text colour is read from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean isServicePlaylistCurrent() {
        // False when either the service or the playlist is missing. Otherwise it compares the two
        // lists with isSameAs rather than by reference.
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 the write-settings permission is granted at install, so no runtime
        // check is needed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules the
        // ringtone out.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // Ringtones are copied to external storage, which has to be mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isNewBadHtml(String url) {
        // True for any non-null URL other than the last stream whose status came back empty, so a
        // failed stream is skipped only until a different stream fails.
        return url != null && url.equals(lastBadHtml) == false;
    }

    private boolean isCachedFile(String path) {
        // The cache service maps a stored file name to a full path. No service, or a null or empty
        // name, counts as not cached.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    private void loadCachedPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED if the cache file is usable within the age
        // limit, or PLAYLIST_NOT_LOADED otherwise; the latter starts an expansion.
        Intent pmIntent = new Intent("com.teldalio.musicradio.Radio261479.PlaylistManager.action.LOAD", null, this, Radio261479_PlaylistManager.class);

        pmIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", CACHE_PLAYLIST_FILENAME);
        pmIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pmIntent);
    }

    private void enableRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the spinner. If the menu does not
            // exist yet, the request is stored and replayed in onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            /* Start the spinner once the options menu has been created. */
            startProgressWhenReady = true;
        }
    }

    private void disableRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void expandPlaylistFromResources() {
        /* This starts the service that expands the playlist and saves it to a file. */
        Intent pmIntent = new Intent("com.teldalio.musicradio.Radio261479.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261479_PlaylistManager.class);
        // The built playlist holds only its name and modes. The manager fills it from the four
        // resource arrays, saves it to the cache file, and replies with EXPANDED or ERROR.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistModeOrDefault() ;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        /* The manager keeps the playlist that is to be expanded. */
        Radio261479_PlaylistManager.setCurrentPlaylist(builder.build());
        pmIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261479_track_files);
        pmIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261479_track_titles);
        pmIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261479_track_descriptions);
        pmIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261479_track_types);
        pmIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", CACHE_PLAYLIST_FILENAME);
        pmIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        // The spinner runs until the EXPANDED or ERROR_EXPANDING reply stops it.
        enableRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap its playlist, keeping the RecyclerView's adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261479));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        /* After a load/save, the list view position needs to be restored. */
        restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
                /* The autoPlayPending test repeats the sequence done in onServiceConnected. */
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                        playTrackAt(0);
                    }
                } else {
                    // With nothing to autoplay, the flag reset below is skipped.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A preferences file shared by name, separate from the activity's own preferences used for
        // the scroll position.
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistModeOrDefault() {
        // shuffleMode starts as null, so the fallback chain below always runs: the playlist's
        // mode, else the service's, else SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;

        /* Without a default, fall back to the playlist's or the service's mode. */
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

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Row 0 is used when no position has been saved.
            int scrollIndex = prefs.getInt(PLAYLIST_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 is returned when no row is fully visible, for example while the list is empty.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                /* Set a default position if no items are fully visible. */
                index  = 0;
            }
            /* Save the current scroll position and status. */
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PLAYLIST_LIST_INDEX, index);
                    if (playlist != null) {
                        // The playback state name and current index are stored with the scroll
                        // index; only the scroll index is read back here.
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylistToDisk() {
        Intent pmIntent = new Intent("com.teldalio.musicradio.Radio261479.PlaylistManager.action.SAVE", null, this,
                Radio261479_PlaylistManager.class);

        pmIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", CACHE_PLAYLIST_FILENAME);
        // The manager reads the playlist from its static slot, so that slot must be set before the
        // SAVE intent is started.
        Radio261479_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * Called with the playlist the manager just delivered, already stored in this.playlist. The
     * service gets it unless the service holds a list that neither matches nor is the same. In
     * that last case the method returns early and touches nothing.
     */
    private void setPlaylistFromManager(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list is the same but does not match, the new instance takes
                // over the service's current track, so playback position in the list is kept.
                if (servicePlaylist.matches(this.playlist) == false) {
                    if (servicePlaylist.isSameAs(playlist) == false) {
                        return;
                    }
                    /* Keep the service's current track selected in the new playlist. */
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3 and that item is the one it plays, so
                    // index 3 is kept. Otherwise the new list is searched for the playing item,
                    // first by item and then by URI.
                    boolean saveTrack = index != -1 && AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem());

                    if (! saveTrack) {
                        AudioItem playItem = audioService.getCurrentItem();

                        if (playItem != null) {
                            /* First, try comparing by item, then by URI. */
                            index = playlist.indexOf(playItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(playItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service had a list.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The mode goes to the service, the playlist and the shared preferences. A null or empty
        // text means no toast, as used by the options menu.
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
                editor.putString(REPEAT_MODE_KEY,  mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void syncPlaybackState() {
        // Only acts while the service is playing this screen's playlist; otherwise the controls
        // stay as they are.
        if (audioService != null && isServicePlaylistCurrent()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when titleView is still unset, which is
                // the case after onStop or playTrackAt.
                if (titleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int secs = audioService.getPosition();

                setElapsedText(secs != -1 ? TimeFormatter.format(secs) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Restarts the one-second progressTicker loop while the service plays.
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setElapsedText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void setElapsedText(String text) {
        if (timeCurrentView == null) {
            // The label is found on first use, so the text can be set from receivers before any
            // other lookup.
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The empty placeholder is created once; later calls only change its text and show it
            // again.
            if (toast == null) {
                /* Create a basic toast placeholder. */
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The current index moves even when nothing can be played, so the row is selected
            // anyway.
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            // The item is taken from the adapter at the same index. Without an item or a bound
            // service, playback is not requested.
            audioItem = (AudioItem)adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            /* The audio service needs to be given the playlist before playback is started. */
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            /* Set the track and start playback. */
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
            startService(intent);
            /* The title view is looked up again when the service reports the new track. */
            titleView = null;
            // When the service is not bound yet, the play intent itself is used to bind it; when
            // bound, the controls are refreshed from its state right away.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                /* This uses the current state of the service to update its display. */
                syncPlaybackState();
            }
        }
    }

    private void setRingtoneFor(int index, int type) {
        // Checks in order: mounted storage, a playlist, a valid row, not a live stream, and a
        // phone radio for the phone type. Each failure shows its own toast. The ringtone service
        // receives the item, the playlist folder and the type.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (audioItem != null) {
                    String sourceFolderName = null;

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (! hasPhoneService() && type == RINGTONE_TYPE_PHONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        sourceFolderName = playlist.folder;
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", sourceFolderName);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int type) {
        int label;

        // Only the three ringtone types 1, 2 and 4 have a label; any other value throws
        // IllegalArgumentException.
        switch (type) {
        case RINGTONE_TYPE_PHONE: {
            label = R.string.ringtone;
            break;
        }
        case RINGTONE_TYPE_NOTIFICATION: {
            label = R.string.notification_sound;
            break;
        }
        case RINGTONE_TYPE_ALARM: {
            label = R.string.alarm_sound;
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }
        return getString(label);
    }

    private void applyThemeColor(int textColor) {
        /* Without a given color, take it from the toolbar theme. */
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = textColor;
        }
        // secondaryColor falls back to the accent colour when the theme has no accent.
        secondaryColor = accentColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        // Only accentColor is applied: the play, pause and stop icons are tinted, and the title
        // and elapsed texts take it as their colour.
        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so onSaveInstanceState can keep the
        // title and onCreate can put it back.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamStatus status) {
        // The fetch state is cleared at once; the dialog work is posted to the UI thread, because
        // the task listeners may call this.
        infoTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newShoutcast;
                    String newTitle;
                    // A null or empty status shows no status lines, only the item's fields.
                    if (status != null && status != StreamStatus.empty()) {
                        String crlf = System.getProperty("line.separator");

                        /* Append the song title reported by the station, if any. */
                        if (status.getSongTitle().length() > 0) {
                            newTitle = item.title + crlf + crlf + status.getSongTitle();
                        } else {
                            newTitle = item.title;
                        }
                        newShoutcast = getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + crlf + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)
                                + crlf + getString(R.string.metadata_peak_listeners, status.peakListeners)
                                + crlf + getString(R.string.metadata_max_listeners, status.maxListeners)
                                + crlf + getString(R.string.metadata_bitrate, status.bitrate)
                               ;
                    } else {
                        newTitle = item.title;
                        newShoutcast = "";
                    }
                    // The fields are stored before showDialog, because onPrepareDialog reads them,
                    // and they are saved with the instance state.
                    trackInfoTitle = newTitle;
                    trackInfoShoutcast = newShoutcast;
                    trackInfoArtist = item.artist;
                    trackInfoAlbum = item.album;
                    trackInfoYear = item.year;
                    trackInfoDescription = item.description;
                    // A new info dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    /* If trackInfoShowing is set, the updates are done in onPrepareDialog(...). */
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        // The mode is written to both the screen's playlist and the service's list, which can be
        // the same instance, and then saved under PLAYLIST_MODE_KEY.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
           SharedPreferences.Editor editor = prefs.edit();

           if (editor != null) {
               editor.putString(PLAYLIST_MODE_KEY, mode.name());
               editor.commit();
           }
        }
        // A null or empty message means no toast, as used by the options-menu entries.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown only while playing this screen's list. In every other case the play
        // button is shown and pause is hidden, and the stop button is never changed.
        boolean isCurrent = isPlaying && isServicePlaylistCurrent();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void requestStorageAndSetRingtone(int requestCode, int index) {
        /* Setting a ringtone writes to external storage, so that permission is checked first. */
        pendingRequestType = requestCode;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)  != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user sees it first; OK sends the actual request using
            // the stored code, while a negative answer or cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                /* Explain why the permission is needed before requesting it. */
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Radio261479.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                            break;
                        }
                        default: {
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                        }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
            } else {
                /* No explanation needed, ask permission directly. */
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            /* Permission was granted. */
            switch (requestCode) {
            case REQUEST_RINGTONE: {
                setRingtoneFor(index, RINGTONE_TYPE_PHONE);
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                setRingtoneFor(index, RINGTONE_TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_ALARM_SOUND: {
                setRingtoneFor(index, RINGTONE_TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
            }
            /* Any request leading here doesn't need to be handled again. */
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    private void requestWriteSettingsThen(int requestCode, int index) {
        // The request is stored until the system settings screen returns to onActivityResult with
        // code 50.
        pendingRequestType = requestCode;
        pendingRequestIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    // Opens the write-settings page of this app's own package.
                    intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                    startActivityForResult(intent, REQUEST_ALLOW_MODIFY_SETTINGS);
                    break;
                }
                default: {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                    break;
                }
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    private void showPermissionRationale(String explanation, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // One listener receives both buttons and tells them apart by its which argument;
        // dismissing without a button goes to the cancel listener.
        builder.setMessage(explanation)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            // A non-empty title gives the title plus an optional bracket of album, artist and
            // year. For example, title "T", album "A" and year "1999" with no artist give "T (A,
            // 1999)". A shareable URI is appended after a space. An empty title falls back to the
            // URI alone.
            if (item.title != null && item.title.length() > 0) {
                /* Collect the album, artist, and year info after the title, or use the URI as the name. */
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += ", " + year;
                            }
                        }

                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to text, including when the item is null
        // and text is empty.
        return getString(R.string.listening_to, text);
    }
}
