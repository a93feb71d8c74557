/*
 * Shows a radio playlist in a list with play, pause and stop controls in a footer. The controls do
 * not play audio themselves: they send start-service intents to a bound audio service, and the
 * service's local broadcasts update the title, elapsed time and buttons. The playlist is either
 * built at once from resource arrays or requested from a playlist manager service, whose
 * broadcasts then swap in the loaded or expanded playlist and hand it to the audio service.
 * onStart binds the service and registers the receivers; onStop saves, unbinds and unregisters
 * them, so broadcasts are only handled between those two calls. Long-pressing a row opens a
 * context menu whose group id selects an action: set as a ringtone (after a two-step permission
 * flow), share, show track info in managed dialogs, or control downloads.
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
 * The activity is its own click listener for the footer buttons and its own list callback. The
 * adapter calls onItemClick and onCreateContextMenu with a row position, and that position later
 * comes back to onContextItemSelected as the menu item id.
 */
public class Radio261564 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    //=============================================================================================
    // CacheSyncTask
    //=============================================================================================

    final class CacheSyncTask extends AsyncTask<Void /* Param */, Void /* Progress */, Boolean /* Result */> {

        /**
         * Activity whose playlist, services and list the task reads. It must be set before
         * execute(), because doInBackground dereferences it without a null check.
         */
        Radio261564 radio;

        /**
         * Cancellation needs no cleanup. The loops check isCancelled on each pass and stop at the
         * next item, and onPostExecute also checks it before touching the list.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on a worker thread and reads the activity's fields directly. For each playlist item
         * that has a cache entry, it compares the entry with the file system and with the
         * service's playback. It returns true when anything was written, so onPostExecute knows to
         * redraw the list.
         */
        @Override
        protected Boolean doInBackground(Void... unused) {
            // Becomes true on any flag or state write below and is never reset, so one change
            // anywhere makes the result true.
            boolean rc = false;
            // Without a playlist or a connected cache service there is nothing to compare, and the
            // result stays false.
            if (radio.playlist != null && radio.cacheService != null) {
                boolean networkAllowsCaching = NetworkState.isWifi();
                // Queued downloads are started only while some network connection exists;
                // otherwise they stay QUEUED until a later run.
                boolean networkAllowsDownloads = NetworkState.isConnected();
                // With a connected audio service, the loop also copies live playback into the
                // cache states. Without one, the else branch only checks whether files exist.
                if (radio.audioService != null) {
                    // Only when the service holds this playlist can one of its items be the track
                    // now playing.
                    boolean playingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (playingThisPlaylist) {
                        currentItem = radio.audioService.getCurrentItem();
                    } else {
                        // Otherwise the comparison uses an empty item. Every later use of
                        // itemIsCurrent is also gated by playingThisPlaylist, so no item is
                        // treated as current here.
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = radio.playlist.size();
                    // Ends early once the task is cancelled, for example by onStop, and returns
                    // whatever changes were made so far.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String mediaUri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            // Items without a cache entry skip the file checks, but the
                            // playback-state update further down still runs for the current one.
                            if (radio.cacheService.isItemPresent(mediaUri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(mediaUri);
                                // For a pinned entry only the flag can change: it is cleared when
                                // its file is gone, and the entry's state is left as it is.
                                if (cacheItem.pinned) {
                                    // doesCacheFileExist ignores the network, so a cached flag
                                    // is cleared only when the file is gone.
                                    Boolean fileExists = doesCacheFileExist(radio, networkAllowsCaching, cacheItem);
                                    if (!fileExists) {
                                        radio.cacheService.setItemFlag(mediaUri, false);
                                        rc = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = doesCacheFileExist(radio, networkAllowsCaching, cacheItem);
                                    if (fileExists) {
                                        radio.cacheService.setItemFlag(mediaUri, true);
                                    } else {
                                        radio.cacheService.setItemState(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    rc = true;
                                }
                                // Read from the same cacheItem object fetched before the writes
                                // above.
                                CacheItem.CacheState stateNow = cacheItem.state;

                                // A QUEUED entry starts downloading when connected, but only for
                                // downloadable items that are not live streams. Live streams and
                                // non-downloadable items stay queued.
                                if (networkAllowsDownloads
                                        && (stateNow == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.download(item.uri);
                                    }
                                } else if (((stateNow == CacheItem.CacheState.PLAYING) || (stateNow == CacheItem.CacheState.STREAMING))
                                        && (!playingThisPlaylist || !itemIsCurrent)) {
                                    radio.cacheService.setItemState(mediaUri, CacheItem.CacheState.STOPPED);
                                    rc = true;
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused. A stopped service
                            // leaves the state alone, and the STOPPED rule above does not apply to
                            // the current item.
                            if (playingThisPlaylist && itemIsCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemState(mediaUri, CacheItem.CacheState.STREAMING);
                                        rc = true;
                                    } else {
                                        radio.cacheService.setItemState(mediaUri, CacheItem.CacheState.PLAYING);
                                        rc = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemState(mediaUri, CacheItem.CacheState.PAUSED);
                                    rc = true;
                                }
                            }

                        }
                    }
                } else {
                    // No audio service: only the file-existence rules run, with the same outcomes
                    // as above, and no playback states are touched.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String mediaUri = item.uri;
                            if (radio.cacheService.isItemPresent(mediaUri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(mediaUri);
                                if (cacheItem.pinned) {
                                    Boolean fileExists = doesCacheFileExist(radio, networkAllowsCaching, cacheItem);
                                    if (!fileExists) {
                                        radio.cacheService.setItemFlag(mediaUri, false);
                                        rc = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = doesCacheFileExist(radio, networkAllowsCaching, cacheItem);
                                    if (fileExists) {
                                        radio.cacheService.setItemFlag(mediaUri, true);
                                    } else {
                                        radio.cacheService.setItemState(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    rc = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }

            // true means the adapter must be notified on the main thread.
            return rc;
        }

        /**
         * Returns true only when a file name is recorded and that file exists
         * at the path the cache service resolves. A null or empty name gives false.
         */
        private boolean doesCacheFileExist(Radio261564 radio, boolean networkAllowsCaching, CacheItem cacheItem) {
            boolean rc = true;
            if (rc) {
                if ((radio.cacheService == null)
                        || (cacheItem.fileName == null)
                        || (cacheItem.fileName.length() == 0)) {
                    rc = false;
                } else {
                    // The stored file name is turned into a full path by the cache service, and
                    // that path is tested with File.exists.
                    String fileName = radio.cacheService.getItemPath(cacheItem.fileName);
                    File cachedFile = new File(fileName);
                    if (cachedFile.exists()) {
                        rc = true;
                    } else {
                        rc = false;
                    }
                }
            }
            return rc;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread. The whole list is redrawn only when doInBackground reported
            // a change and the task was not cancelled meanwhile.
            if (!isCancelled()) {
                if (changed) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    //=============================================================================================
    // AudioServiceReceiver
    //=============================================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Playback broadcasts from the audio service arrive here on the main thread through the
         * local broadcast manager. They update the footer: title, seek bar, time label, play/pause
         * buttons, and the blinking time while paused.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore the broadcast for another activity's playlist.
                return;
            }

            // The state extra must name an AudioService.PlaybackState constant. valueOf throws on
            // a null or unknown name.
            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: show the new title, switch to the pause button, stop any blinking
                    // and reset progress to 0:00 before the first position arrives.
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
                    // Stopped: reset progress, show the play button and stop the blinking. The
                    // title is blanked only when a status text exists and is not the no-track
                    // string, so "no track" stays on screen.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null) {
                            String statusNoTrack = getString(R.string.no_track);
                            if (!statusText.equals(statusNoTrack)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing: updateNowPlaying refreshes the time and (re)starts the one-second
                    // progress updater.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused: show play and start blinking the time label until the next state
                    // change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row indicators follow playback.
                // recyclerView is set in onCreate, before onStart registers this receiver.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is looked up lazily by resetProgress and cleared in onStop, so it may be
                // null. The time label is updated in both branches.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                } else {
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows the no-track string. With the service stopped and
                // a status other than no-track, the title is blanked instead, so stale text from
                // the last track is not shown.
                String track = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                if ((track == null) || (track.length() == 0)) {
                    track = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        String statusNoTrack = getString(R.string.no_track);
                        if ((statusText != null) && !statusText.equals(statusNoTrack)) {
                            track = "";
                        }
                    }
                }
                setTrackTitle(track);
            } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title as it is.
                String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //=============================================================================================
    // SetRingtoneReceiver
    //=============================================================================================

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //=============================================================================================
    // PlaylistManagerReceiver
    //=============================================================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Replies from the playlist manager service. A loaded or expanded playlist replaces this
         * activity's playlist. A missing saved playlist starts an expansion. An error while
         * expanding ends the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.teldalio.musicradio.Radio261564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service's playlist
                // with the old one. It stays true when the service holds no playlist or the same
                // one; a missing service or a different playlist makes it false.
                boolean resetPlaying = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    resetPlaying = false;
                }

                // Repeat is reset to OFF on every load, while shuffle keeps the mode
                // getPlaylistMode reads from the old playlist, or from the service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the playlist back through a static accessor. If it returns
                // null, nothing changes.
                Playlist playlist = Radio261564_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio261564.this.playlist = playlist;
                    Radio261564.this.playlist.repeatMode = repeatMode;
                    Radio261564.this.playlist.shuffleMode = shuffleMode;

                    // Gives the new object to the service, keeping the service's current track and
                    // playback state where it can, before the list shows it.
                    assignPlaylistToService(Radio261564.this.playlist);

                    refreshPlaylistAdapter();

                    // The loaded playlist is saved right back, which also puts this object into
                    // the manager's static slot.
                    savePlaylist();

                    if (resetPlaying) {
                        audioService.setPlaylist(Radio261564.this.playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // If the service is paused on this playlist, the time label starts blinking
                    // again, matching what the Paused broadcast would do.
                    if ((audioService != null)
                            && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays by
                // expansion.
                expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that nothing is saved here, because the expand
                // request already asks the manager to save afterwards. The refresh progress is
                // hidden whether or not a playlist came back.
                boolean resetPlaying = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    resetPlaying = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio261564_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio261564.this.playlist = playlist;
                    Radio261564.this.playlist.repeatMode = repeatMode;
                    Radio261564.this.playlist.shuffleMode = shuffleMode;

                    assignPlaylistToService(Radio261564.this.playlist);

                    refreshPlaylistAdapter();

                    if (resetPlaying) {
                        audioService.setPlaylist(Radio261564.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.teldalio.musicradio.Radio261564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.teldalio.musicradio.Radio261564.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING has an effect, ending the refresh progress.
                String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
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

    //=============================================================================================
    // AudioCacheServiceReceiver
    //=============================================================================================

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //=============================================================================================
    // Radio261564
    //=============================================================================================

    private static boolean isEnabled = true;
    /**
     * Shared by all instances; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle. It is stored in the saved state and compared with the
     * no-track string when playback stops.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 until onCreate picks the default station. The station name is the fallback share text.
     */
    int stationId = -1;
    /**
     * Set when audioConnection connects and cleared in onDestroy. It keeps its value after onStop
     * unbinds, so code that reaches it while unbound still calls the service object.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Re-read from the player preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Playlist shown in the list. The service gets this object through setPlaylist, and
     * audioConnection may replace it with the object the service returns, so changes to its index
     * or modes can affect what the service sees.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created on first use by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Colour for the footer icons and text; applyToolbarColor replaces it.
     */
    private int textColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * true between onServiceConnected and the unbind in onStop, or until the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind in progress so onStart does not bind again before the connection callback
     * arrives. Reset together with serviceBound in onStop.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Switches for the ringtone, notification and alarm menu entries. They also gate those actions
     * in onContextItemSelected, so with false nothing happens even if such an item is selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls both the share menu entry and the share action in onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * Whether the toolbar share action is kept in the options menu and shown always.
     */
    private boolean shareActionVisible = true;
    /**
     * Content view of the track info dialog (id 2). onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, kept across recreation and reset to 0 for newly
     * fetched info.
     */
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog. showTrackInfo fills them; onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is put in the
     * saved state, and onCreate reads it back.
     */
    AudioItem pendingTrack;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Running info fetch. Cancelled when the progress dialog is cancelled or the activity is
     * destroyed; showTrackInfo clears it when the fetch completes.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose status query returned the empty status. isNewHtml uses it
     * to skip querying that stream again; it is kept in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * true when the resource track list has to be expanded by the playlist manager. The playlist
     * then arrives asynchronously, and onStop and onRestart do save and reload work for it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays as soon as both a playlist and the service are available; onCreate
     * starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a retained instance for a configuration change, cleared in
     * onPause.
     */
    private boolean configRetained;
    /**
     * Visibility applied on the next blink tick: true shows the label, false hides it.
     */
    private boolean timeBlinkState = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity on the main thread. Task callbacks post dialog changes through it
     * so they run on that thread.
     */
    private final Handler handler = new Handler();
    private TrackInfoLoader infoTask;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * refreshPlaylistAdapter or onServiceConnected first sees both a playlist and the service uses
     * it, then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Refresh menu item, present only while the options menu keeps it (expandable playlists).
     */
    private MenuItem refreshMenuItem;
    /**
     * A request to show refresh progress that came before the menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and carried through
     * the saved state.
     */
    private boolean needRefresh;
    boolean trackInfoShowing;

    /**
     * Footer views looked up lazily. seekBar and titleText are nulled in onStop, and titleText
     * also in playTrackAt, which makes updateNowPlaying rewrite the title.
     */
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Ringtone request in progress: type 1 ringtone, 2 notification, 3 alarm, plus the playlist
     * index. Both are -1 when nothing is pending, and every end of the permission flow resets
     * them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * null or empty text shows nothing. One toast is created lazily and its text is replaced on
     * each call.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio261564.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 this permission is granted at install time. From 23 on, the user must allow
     * changing system settings for the app.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Remembers the request, then asks the user. OK opens the system screen for this package with
     * request code 50, and onActivityResult continues from there. Cancel, back or any other button
     * forget the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Responding to the positive button takes us to the system settings screen.
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.teldalio.musicradio"));
                        startActivityForResult(settingsIntent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), dialogClickListener, dialogCancelListener);
    }

    /**
     * true only for MEDIA_MOUNTED, so storage mounted read-only counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        boolean rc = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            rc = true;
        }
        return rc;
    }

    /**
     * Assumes telephony when no TelephonyManager is returned. Only a phone type of NONE gives
     * false, which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean rc = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                rc = false;
            }
        }
        return rc;
    }

    //=============================================================================================
    // onActivityResult
    //=============================================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If writing is now allowed, the remembered request
        // goes on to the storage permission step; otherwise it is dropped. Other request codes go
        // straight to the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Now we can use the "set ringtone" feature.
                if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //=============================================================================================
    // onClick
    //=============================================================================================

    @Override
    public void onClick(View view) {
        // Play, pause and stop are sent to the service as start-service intents built from the
        // service's own action strings. Until the service connects, they do nothing.
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play first hands the service this playlist, then plays from the playlist's current
        // index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio261564.this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio261564.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio261564.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, it changes tracks itself. Otherwise only the
            // playlist's current index moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Radio261564.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio261564.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio261564.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio261564.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
            // with a toast saying which.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it starts
            // from OFF, so the first tap selects ONE_TRACK.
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

    //=============================================================================================
    // onContextItemSelected
    //=============================================================================================

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item IDs are expected to be the position of each
        // item in the playlist adapter.
        int index = item.getItemId();
        // -1 is not a row position, so the superclass handles that item.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids select the action: 1 to 3 set a ringtone, notification or alarm sound; 4
        // shares; 6 shows track info; 11 downloads then plays; 12 downloads; 13 cancels a
        // download; 14 and 15 play; 16 and 17 pause or stop the row if it is current; 18 stops it
        // and resets its cache progress; 19 deletes its cached file.
        switch (item.getGroupId()) {
            case 1: {
                // Setting a sound needs write-settings access first. Without it,
                // requestWriteSettingsPermission opens the settings screen, and onActivityResult
                // resumes with the same type and index.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1 /* type */, index);
                    } else {
                        requestWriteSettingsPermission(1 /* type */, index);
                    }
                }
            }
            break;
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2 /* type */, index);
                    } else {
                        requestWriteSettingsPermission(2 /* type */, index);
                    }
                }
            }
            break;
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3 /* type */, index);
                    } else {
                        requestWriteSettingsPermission(3 /* type */, index);
                    }
                }
            }
            break;
            case 4: {
                // Shares the text from buildNowPlayingText, falling back to the station name when
                // that text is empty. A missing playlist or item shows an error toast and shares
                // nothing.
                if (shareEnabled) {
                    int toastId = -1;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String stationName = StationNames.getName(this, stationId);
                                text = getString(R.string.listening_to, stationName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            toastId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        toastId = R.string.error_no_playlist;
                    }
                    if (toastId != -1) {
                        Toast.makeText(Radio261564.this, toastId, Toast.LENGTH_LONG).show();
                    } else if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            // Remembers the item and shows the progress dialog; onPrepareDialog for id 3 starts
            // the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;
            // Download then play, only for downloadable, non-live items. The pending intent asks
            // AudioService to play this index of this playlist. It carries the playlist id, the
            // manager prefix, the title and a second pending intent that reloads the saved
            // playlist file, and goes to the cache service as the autoplay intent.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    boolean canCache = ((audioItem != null) && audioItem.isDownloadable());
                    if (canCache) {
                        canCache = !audioItem.type.isLiveStream();
                    }
                    if (canCache) {
                        // Fresh request codes keep these PendingIntents apart from earlier ones.
                        // With flags 0, an equal intent with the same code would reuse an existing
                        // PendingIntent and its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent intent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, Radio261564.this, AudioService.class);
                        intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
                        intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261564_PlaylistManager.getPrefix());
                        if ((itemTitle != null) && !itemTitle.isEmpty()) {
                            intent.putExtra("com.teldalio.musicradio.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio261564_PlaylistManager.createLoadIntent(Radio261564.this, "Radio261564_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(Radio261564.this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(Radio261564.this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service connected the download is requested directly;
                            // otherwise a start-service intent carries the same URI and autoplay
                            // intent.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio261564.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    boolean canCache = ((audioItem != null) && audioItem.isDownloadable());
                    if (canCache) {
                        canCache = !audioItem.type.isLiveStream();
                    }
                    // Download only, with the same eligibility rules and fallback as above but
                    // with autoplay off.
                    if (canCache) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
            // Cancelling needs the connected cache service; without it this does nothing.
            case 13: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
            }
            break;
            // Both play groups behave like tapping the row.
            case 14:
            case 15: {
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            // Pauses only when the chosen row is the current track of the playlist the service
            // plays. Autoplay is turned off first.
            case 16: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Radio261564.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
            }
            break;
            case 17: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Radio261564.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
            }
            break;
            // Stops playback if the row is the current track, then sets its cache progress to 0
            // through the connected cache service. The list is redrawn if either of these
            // happened.
            case 18: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean receivedByPlayer =
                                (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        boolean removedFromCache = false;
                        if (receivedByPlayer) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                        }
                        if (cacheService != null) {
                            int progress = 0;
                            cacheService.setItemProgress(playlist.getUri(index), progress);
                            removedFromCache = true;
                        }
                        if (receivedByPlayer || removedFromCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
            break;
            // Deletes the cached file, through the connected service or else through a
            // start-service intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group returns true here; unknown groups returned from the default case.
        return true;
    }

    /**
     * Second step after write-settings: makes sure WRITE_EXTERNAL_STORAGE is granted, showing a
     * rationale dialog first when the system says one is due. The type doubles as the permission
     * request code, so onRequestPermissionsResult maps codes 1 to 3 back to sound types. If the
     * permission is already granted, the sound is set at once and the pending request cleared.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio261564.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), dialogClickListener, dialogCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request types map to RingtoneManager types; any other value sets nothing but still
            // clears the pending request.
            switch (type) {
                case 1 /* ringtone */: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2 /* notification */: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3 /* alarm */: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    //=============================================================================================
    // onRequestPermissionsResult
    //=============================================================================================

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestRingtonePermission. A denial, or an empty result from an
        // interrupted request, sets nothing. The pending request is cleared for every code,
        // including those passed to the superclass.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and for a ringtone a phone radio. Each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio261564.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Radio261564.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(Radio261564.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio261564.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio261564.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261564_activity_title);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //=============================================================================================
    // onCreate
    //=============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the footer, wires the buttons and the list, restores saved state, then obtains
        // the playlist. It is either built synchronously from resource arrays or requested from
        // the playlist manager, whose broadcast fills the list later.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(Radio261564.this);

        setToolbarTitle(R.string.Radio261564_activity_title);

        // Create the footer controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls /* id */);
        if (stub != null) {
            // The controls layout replaces the stub. An inflated id of -1 leaves the inflated root
            // with the id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View footerView = stub.inflate();
            if (footerView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up after inflation; the null checks cover a layout without them.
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

        // The layout must contain the recycler, since the receivers, onClick and playTrackAt use
        // it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        //-----------------------------------------------------------------------------------------
        // Load the savedInstanceState.
        //-----------------------------------------------------------------------------------------

        boolean needTrackInfo;
        // Restores what onSaveInstanceState wrote. A saved pending track also counts as needing
        // track info, which changes the playlist load age below.
        if (savedInstanceState != null) {
            needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = needTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text back into statusText as well as showing it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needTrackInfo = false;
        }

        //-----------------------------------------------------------------------------------------
        // Load the Intent.
        //-----------------------------------------------------------------------------------------

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a row to play once the playlist and service are both ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1 /* default */);
            intent.getBooleanExtra("fromNotification", false);
        }

        //-----------------------------------------------------------------------------------------

        autoPlayPending = false;

        // If the manager is already loading or expanding, for example from before a rotation, no
        // new request is made and its broadcast delivers the playlist.
        if (!Radio261564_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Radio261564.this, R.array.Radio261564_track_types, R.array.Radio261564_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist is reused for up to a day unless track info is being restored.
                long savedPlaylistMaxAgeMillis = (!trackInfoShowing && !needTrackInfo) ? 86400000L : 0L;
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
                // leads to expandPlaylist in the receiver.
                startPlaylistLoad(savedPlaylistMaxAgeMillis);
            } else {
                // Not expandable: build the playlist from the four resource arrays, under the same
                // name expandPlaylist uses, with the current shuffle mode and repeat OFF, and show
                // it at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio261564.this);
                builder.name = "Radio261564/radio_playlist_32";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(Radio261564.this, R.array.Radio261564_track_files, R.array.Radio261564_track_titles, R.array.Radio261564_track_descriptions, R.array.Radio261564_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = Radio261564.this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability and the refresh flag; after recreation
            // the saved values are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(Radio261564.this, R.array.Radio261564_track_types, R.array.Radio261564_track_files);
            }
            // An expansion still running keeps its refresh progress visible, shown once the menu
            // item exists.
            if (Radio261564_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        {
            final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                int displayRotation = display.getRotation();
                rotation = displayRotation;
            }
        }

        // -1 makes applyToolbarColor take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    //=============================================================================================
    // onCreateDialog
    //=============================================================================================

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info loads. Both
        // are managed dialogs, so onPrepareDialog runs each time one is shown.
        switch (id) {
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog either way clears trackInfoShowing, so it is not
                        // restored after recreation.
                        trackInfoShowing = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                String title = getString(R.string.getting_track_info);
                progress.setMessage(title);
                progress.setIndeterminate(true);
                // Cancelling cancels the fetch and removes the dialog, so the next request creates
                // a fresh one instead of reusing it.
                DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                };
                progress.setOnCancelListener(progressCancelListener);
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    //=============================================================================================
    // onCreateOptionsMenu
    //=============================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share stays as an always-visible action when enabled, otherwise it is removed. The
        // refresh item is kept only when needRefresh is set, and a refresh requested before the
        // menu existed is shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //=============================================================================================
    // onDelayedAdLoad
    //=============================================================================================

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    //=============================================================================================
    // onDestroy
    //=============================================================================================

    @Override
    public void onDestroy() {
        // Any running info fetch is cancelled before the activity goes away, and the fields tied
        // to it are cleared.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    //=============================================================================================
    // onOptionsItemSelected
    //=============================================================================================

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Items handled here set handled, so the superclass sees only the rest. The shuffle items
        // don't set it and also reach the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio261564.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio261564.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // With a loaded track, the text is "listening to" plus the service's now-playing text
            // (unless it is the no-track string) and the shareable URI. With no track but a
            // current index, it is built from the playlist's current item. If it is still empty,
            // the station name is used.
            case R.id.share: {
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0)
                            && !track.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, track);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            String mediaUri = audioItem.uri;
                            message += mediaUri;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = buildNowPlayingText(audioItem);
                    }
                }
                if (message.length() == 0) {
                    String stationName = StationNames.getName(this, stationId);
                    message = getString(R.string.listening_to, stationName);
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);
                handled = true;
            }
            break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.refresh: {
                // Stores the scroll position, then re-expands. The manager replies with
                // PLAYLIST_EXPANDED, which hides the progress.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Joins the present parts in brackets after the title, separated by commas, adds the URI when
     * it is shareable, then wraps it all in the listening_to string. Example: title Song, album
     * Live, artist Band gives "Song (Live, Band)". Without a title only the URI is used, and a
     * null item wraps an empty text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title == null) || (title.length() <= 0)) {
                String mediaUri = audioItem.uri;
                if ((mediaUri != null) && (mediaUri.length() > 0)) {
                    message = audioItem.uri;
                }
            } else {
                boolean hasAlbum = (audioItem.album != null) && (audioItem.album.length() > 0);
                boolean hasArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
                boolean hasYear = (audioItem.year != null) && (audioItem.year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    message = title + " (";
                    if (hasAlbum) {
                        message += audioItem.album;
                        if (hasArtist) {
                            message += ", " + audioItem.artist;
                        }
                        if (hasYear) {
                            message += ", " + audioItem.year;
                        }
                    } else if (hasArtist) {
                        message += audioItem.artist;
                        if (hasYear) {
                            message += ", " + audioItem.year;
                        }
                    } else {
                        if (hasYear) {
                            message += audioItem.year;
                        }
                    }
                    message += ")";
                } else {
                    message = title;
                }
                if (audioItem.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, written by setPlaylistMode
     * and setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        // The playlist, then the service, then SEQUENTIAL decide.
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
     * Applies the mode to this playlist and to the service's playlist (they may be the same
     * object), stores it, and shows the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode value, String message) {
        if (playlist != null) {
            playlist.shuffleMode = value;
        }
        Playlist tmpPlaylist = null;
        if (audioService != null) {
            tmpPlaylist = audioService.getPlaylist();
        }
        if (tmpPlaylist != null) {
            tmpPlaylist.shuffleMode = value;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                // commit writes synchronously on the calling thread, here the main thread.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode value, String message) {
        // Repeat goes to the service through its own setter rather than through its playlist's
        // field.
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    //=============================================================================================
    // onPause
    //=============================================================================================

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll position and the current track each time the activity leaves the
        // foreground.
        saveListState();
        configRetained = false;
    }

    //=============================================================================================
    // onPrepareDialog
    //=============================================================================================

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Id 2: each section (artist, album, year, stream status, description) shows its heading,
        // divider and text only when it has a value, and is hidden otherwise. The title falls back
        // to a no-title string.
        if (id == 2) {
            if (trackInfoShowing && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Id 3 starts the fetch for pendingTrack. Live streams query the stream status unless
            // the URI is the last one that failed. Assets read tags from the packaged file, and
            // other items read tags from their URI.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String html = audioItem.uri;
                    boolean requestStreamInfo = isNewHtml(html);
                    if (requestStreamInfo) {
                        pendingTrack = audioItem;
                        StreamInfoTask2.Listener listener = new StreamInfoTask2.Listener() {
                            @Override
                            public void onStreamStatus(StreamStatus status) {
                                // Compared by reference, so only the object empty() returns counts
                                // as a failed query.
                                if (status == StreamStatus.empty()) {
                                    // Remember the failing address so it isn't requested again.
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, status);
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{html});
                    } else {
                        // A stream that failed before goes straight to the dialog, with no stream
                        // section.
                        showTrackInfo(audioItem, StreamStatus.empty());
                    }
                } else {
                    pendingTrack = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year) {
                            // A copy carries the tags, so the playlist item keeps its own title.
                            AudioItem tags = new AudioItem();
                            // A blank tag title falls back to the playlist title. The task must
                            // pass a non-null title for length() to work.
                            tags.title = title.length() > 0 ? title : audioItem.title;
                            tags.album = album;
                            tags.artist = artist;
                            tags.year = year;
                            tags.description = audioItem.description;
                            showTrackInfo(tags, null);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String filePath = audioItem.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder audio and URI a.mp3 open audio/a.mp3.
                            String mediaFolder = (playlist != null) ? playlist.folder : null;
                            if (mediaFolder != null && !"".equals(mediaFolder)) {
                                filePath = mediaFolder + "/" + filePath;
                            }
                            AssetFileDescriptor fd = Radio261564.this.getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfo = new StreamInfoTask(listener);
                        pendingTask = streamInfo;
                        streamInfo.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No pending track, so the progress dialog is closed on the next message loop
                // pass.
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
    }

    /**
     * true for any non-null URI except the last one whose status query failed.
     */
    private boolean isNewHtml(String html) {
        boolean rc = false;
        if ((html != null) && !html.equals(lastBadHtml)) {
            rc = true;
        }
        return rc;
    }

    /**
     * Called from the fetch listeners. The fetch fields are cleared at once, and the switch from
     * progress dialog to info dialog is posted to the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamStatus streamStatus) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfoText = "";
                    // For a real stream status, the title gets the current song after a blank
                    // line. The stream section lists online state, current and unique listeners,
                    // peak, maximum and bitrate, one per line.
                    if ((streamStatus != null) && (streamStatus != StreamStatus.empty())) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        if (streamStatus.getSongTitle().length() > 0) {
                            trackInfoTitle += separator + separator + streamStatus.getSongTitle();
                        }
                        {
                            int statusId = streamStatus.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                            String textLine = getString(statusId) + separator;
                            String text = getString(R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners);
                            textLine += text + separator;
                            text = getString(R.string.metadata_peak_listeners, streamStatus.peakListeners);
                            textLine += text + separator;
                            text = getString(R.string.metadata_max_listeners, streamStatus.maxListeners);
                            textLine += text + separator;
                            text = getString(R.string.metadata_bitrate, streamStatus.bitrate);
                            textLine += text;
                            shoutcastInfoText += textLine;
                        }
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastInfoText = "";
                    }
                    trackInfoShoutcast = shoutcastInfoText;
                    trackInfoArtist = audioItem.artist;
                    trackInfoAlbum = audioItem.album;
                    trackInfoYear = audioItem.year;
                    trackInfoDescription = audioItem.description;
                    // New info starts scrolled to the top, and trackInfoShowing lets
                    // onPrepareDialog fill the fields.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    String html = audioItem.uri;
                    boolean newHtml = isNewHtml(html);
                }
            });
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button code it
     * receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(Radio261564.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    //=============================================================================================
    // onPrepareOptionsMenu
    //=============================================================================================

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean rc = (super.onPrepareOptionsMenu(menu));
        return rc;
    }

    //=============================================================================================
    // onRestart
    //=============================================================================================

    @Override
    protected void onRestart() {
        // Back from stopped with an expandable playlist: an EXPANDED status triggers a new
        // expansion, and SAVED reloads the file if it is under a day old. Other statuses do
        // nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio261564_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long savedPlaylistMaxAgeMillis = 86400000L;
                startPlaylistLoad(savedPlaylistMaxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //=============================================================================================
    // onResume
    //=============================================================================================

    @Override
    public void onResume() {
        super.onResume();
    }

    //=============================================================================================
    // onRetainCustomNonConfigurationInstance
    //=============================================================================================

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys match those read in onCreate. The scroll position is stored only while the info
        // dialog is showing and its view exists.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    //=============================================================================================
    // onStart
    //=============================================================================================

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !bindRequested) {
            // Marked before binding so a second onStart before the connection arrives doesn't bind
            // twice.
            bindRequested = true;
            Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, Radio261564.this, AudioService.class);
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        //=========================================================================================
        // Registering broadcast receivers
        //=========================================================================================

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
            final IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261564.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the footer with a service that may already be connected from an earlier start.
        updateNowPlaying();
    }

    //=============================================================================================
    // onStop
    //=============================================================================================

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio261564_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // Stops the cache sync; its loops exit at the next isCancelled check.
            cacheTask.cancel(true /* mayInterruptIfRunning */);
            cacheTask = null;
        }
        if (serviceBound) {
            // Unbinding resets both flags, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeText != null) {
            // Removes the pending progress update from the time label.
            timeText.removeCallbacks(progressUpdater);
        }
        // Views are nulled so they are looked up again after the next start.
        titleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    //=============================================================================================
    // onToolbarSwatchReady
    //=============================================================================================

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar colour of -1 leaves the footer background as it is. The text colour is applied
        // in every case, and -1 again means take it from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    //=============================================================================================
    // onUserLeaveHint
    //=============================================================================================

    @Override
    protected void onUserLeaveHint() {
    }

    //=============================================================================================
    // serviceConnection
    //=============================================================================================

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, syncs the footer, then reconciles
        // playlists. A service with no playlist, or an empty one, gets this playlist with autoplay
        // off. A service already holding the same playlist wins: this activity and the adapter
        // adopt the service's object and its current index.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(currentPlaylist);
                    }
                }
                // Example: launched with AutoPlayTrack 2 while the service is stopped, row 2
                // plays. The index is cleared either way, so it is used at most once.
                if (autoPlayTrack >= 0) {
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
            // Only the flag changes; audioService keeps its object.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service and points it at its data files: one made current, one preloaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;

            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Radio261564_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnection clears cacheBound and drops infoTask; cacheService keeps its object.
            infoTask = null;
        }
    };

    // Toggles the elapsed time label while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility. Starting with timeBlinkState false, the first tick hides
            // the label and the next shows it.
            if (timeText != null) {
                if (timeBlinkState) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view isn't found, so it still reaches the saved state.
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Gives a newly loaded playlist to the service while keeping the track it is on. If the
     * service holds another playlist with a different identity, the method returns without
     * touching the service.
     */
    private void assignPlaylistToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                // The current index is only re-derived when the service holds another playlist
                // object. If it holds this one, the new playlist keeps its own index and only
                // takes the service's playback state.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if its item is still the service's current item.
                    // Otherwise that item is looked up in the new list, first as an item and then
                    // by URI. Example: old index 5 holding another item, and the played item at
                    // position 3 of the new list, gives index 3.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if ((currentIndex == -1)
                            || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            currentIndex = newPlaylist.indexOf(oldItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so the rows show the right indicator.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist, holds one matching the field, or holds the
            // same playlist as the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to load the saved JSON file if it is younger than the given age.
     * PlaylistManagerReceiver handles the reply.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261564.PlaylistManager.action.LOAD", null /* uri */, Radio261564.this, Radio261564_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261564_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Puts a playlist built with this activity's name, shuffle mode and repeat OFF, and with no
     * tracks added, into the manager's static slot. Then it asks the manager to fill it from the
     * four resource arrays and save it. The refresh progress runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261564.PlaylistManager.action.EXPAND", null /* uri */, getApplicationContext(), Radio261564_PlaylistManager.class);
        Playlist.PlaylistBuilder myBuilder = new Playlist.PlaylistBuilder(Radio261564.this);
        myBuilder.name = "Radio261564/radio_playlist_32";
        myBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        myBuilder.shuffleMode = getPlaylistMode();
        myBuilder.repeatMode = Playlist.RepeatMode.OFF;
        myBuilder.ownerClassName = Radio261564.this.getClass().getName();

        Playlist currentPlaylist = myBuilder.build();
        Radio261564_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261564_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261564_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261564_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261564_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261564_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261564.PlaylistManager.action.SAVE", null /* uri */, Radio261564.this, Radio261564_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261564_playlist.json");
        // The playlist reaches the manager through its static slot, set before the save request
        // goes out.
        Radio261564_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Creates the adapter on first use or swaps in the playlist, then restores the scroll
     * position. A pending autoplay is handled the same way as in onServiceConnected; with no
     * service yet, it waits for the connection.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261564));
        }
        else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on another playlist, so it
                // never interrupts this playlist's playback.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void restoreListIndex() {
        // Activity-private preferences; row 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, plus the
            // playlist's playback state and current index. These keys live apart from getPrefs().
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the playlist's index, then plays only if the adapter has an item at that index and the
     * service object exists. titleText is cleared so updateNowPlaying writes the new title.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio261564.this, audioService.getClass());
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
            startService(intent);
            titleText = null;
            // When unbound, the play intent is also used to bind, and onServiceConnected updates
            // the footer; otherwise the footer updates right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void showRefreshAction() {
        // Without the menu item yet, the request is remembered, and onCreateOptionsMenu replays
        // it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Always clears a remembered request, so progress that never got shown isn't shown later.
        refreshPending = false;
    }

    /**
     * true only when both exist and the service's playlist is the same playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void startTimeBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopTimeBlink() {
        // Leaves the label visible, so stopping during the hidden phase doesn't leave the time
        // hidden.
        if ((blinkTask != null) && (timeText != null)) {
            blinkTask.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause replaces play only while playing and on this playlist, so exactly one of the two
        // buttons is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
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

    private void updateNowPlaying() {
        // Does nothing unless the service plays this playlist. A position of -1 shows 0:00.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
                if (audioService.isPlaying() && (timeText != null)) {
                    // Removing before posting keeps a single progress update pending, one second
                    // out.
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the service position once a second while it plays and stops rescheduling when playback
     * ends. It reposts on the seek bar when there is one, otherwise on the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void applyToolbarColor(int newColor) {
        // -1 means take the text colour from the toolbar theme. If the theme attribute is missing,
        // the current textColor is kept.
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context parent = ThemeUtils.getThemedContext(this, toolbarTheme);
                newColor = ThemeUtils.getTextColor(parent);
                textColor = newColor;
            }
        } else {
            textColor = newColor;
        }

        // toolbarTextColor starts from textColor and is then derived from the toolbar theme's
        // accent, with textColor passed along.
        toolbarTextColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }
        // The chosen colour tints the play, pause and stop icons and colours the title and time
        // text.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(textColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

}
