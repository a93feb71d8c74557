/*
 * Runs a radio screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService, with an AudioCacheService for downloads and cache records. The playlist
 * comes straight from resource arrays or, when it is expandable, from Radio261586_PlaylistManager,
 * whose local broadcasts arrive in PlaylistManagerReceiver. The service's state, position,
 * now-playing and error broadcasts arrive in AudioServiceReceiver, which drives the buttons,
 * title, time view and seek bar. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so callbacks arrive only between the two. The playlist
 * field and the service's list may be the same object, so the activity adopts the service's copy
 * whenever both name the same list.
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
 * Serves as the click listener for its own control buttons and, through refreshList, as both the
 * item-click and context-menu listener handed to PlaylistAdapter.
 */
public class Radio261586 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the playlist
     * field. A missing saved list starts an expand, whose result comes back into this same
     * receiver. An expand error closes the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.teldalio.musicradio.Radio261586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list. The new list is handed to the service only if the
                // service had no list or was already on this one, so another screen's playback is
                // not taken over.
                boolean resumePlayback = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF on every load, while shuffle keeps its current setting.
                // getPlaylistMode reads the old playlist field here, because the field has not
                // been replaced yet.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio261586_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If audioService is playing, ensure that
                    // we use the service's playlist.
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    // Writes the freshly loaded list back through the manager, so the stored copy
                    // carries the modes that were just applied.
                    savePlaylist();

                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Sync UI even if we didn't start playing the playlist.
                    syncPlayerState();

                    if (audioService != null) {
                        // After a reload a paused service would otherwise leave the time shown
                        // steadily. Starting the blinker matches what a Paused broadcast would
                        // have done.
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built again from the resource
                // arrays. The PLAYLIST_EXPANDED or ERROR broadcast that follows is handled by this
                // receiver.
                expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list. It does not save here, because
                // expandPlaylist asks the manager to save after expanding. It also does not call
                // syncPlayerState.
                boolean resumePlayback = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio261586_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If audioService is playing, ensure that
                    // we use the service's playlist.
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a list arrived, so the spinner closes after any finished
                // expand.
                hideRefreshProgress();
            } else if ("com.teldalio.musicradio.Radio261586.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException when the STATUS extra is not the
                    // name of a PlaylistStatus constant. Only ERROR_EXPANDING changes anything
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Mirrors the audio service's broadcasts into the controls. Every broadcast is dropped unless
     * the service holds this activity's playlist, so playback started by another screen never
     * changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter;

                String stateName = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
                // the service must always send one with STATE_CHANGED.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting. The receiver shows its text, switches to the pause
                    // button, stops any blinking and restores the time view the blinker may have
                    // hidden, and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Since we're preparing to play, switch the play/pause button to pause.
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        } else {
                            setCurrentTime("0:00");
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset
                        // to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        } else {
                            setCurrentTime("0:00");
                        }
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Only a real track title is cleared. A title that already shows the
                        // no-track string stays as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            // Clear last track, only if not "No Track".
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // syncPlayerState restarts the once-a-second progressUpdater that stopped
                        // rescheduling itself while the service was not playing.
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // If we were playing, change to play button.
                        updatePlayPauseButtons(false);
                        // The time text blinks while paused. The Preparing, Stopped and Playing
                        // branches stop it and set the view visible again.
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows reflect each item's playback state, so the whole list is redrawn after
                // every state change, whichever state arrived.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // We're displaying a seekbar and the time.
                    int currentPos = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    String timeText = TimeFormatter.format(currentPos);
                    setCurrentTime(timeText);
                } else {
                    // We're displaying the time only.
                    int currentPos = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(currentPos);
                    setCurrentTime(timeText);
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text is shown as the no-track string.
                if ((statusText == null) || (statusText.length() == 0)) {
                    statusText = getString(R.string.no_track);
                } else {
                    // The previous stream might have been stopped to start this one.
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (Radio261586.this.statusText != null) &&
                            !Radio261586.this.statusText.equals(getString(R.string.no_track))) {
                        // The service is stopped and a real title is on screen, so the title is
                        // cleared instead of showing the new text while nothing plays.
                        statusText = "";
                    }
                }

                setTrackTitle(statusText);
            } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. Without the extra the title stays
                // unchanged.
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop together with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache records with the playlist, the files on disk and the current playback, off
     * the main thread. It returns whether any record changed so onPostExecute can redraw the list.
     * The activity field must be set before execute, because doInBackground dereferences it
     * straight away.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio261586 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service. The result is
            // then false and the list is not redrawn.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Ensure that cached item states agree with the files present.
                boolean online = NetworkState.isConnected();

                // With the audio service bound, cache states are also matched to what is playing.
                // Without it, only pinned flags and downloaded states are checked against the
                // files.
                if (activity.audioService != null) {
                    int size = activity.playlist.size();

                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, currentItem is the empty item, so no entry of
                    // this list counts as current and every PLAYING or STREAMING mark below
                    // becomes STOPPED.
                    AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    for (int i = 0; i < size; i++) {
                        // Checked on each pass so a cancel from onStop ends the loop early.
                        // Changes already made are still reported through the return value.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean currentPlaylistItem = item.isSameAs(currentItem);

                            CacheItem.CacheState state;
                            boolean cachePresent = activity.audioCacheService.isItemPresent(uri);
                            if (cachePresent) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean pinned = cacheItem.pinned;
                                if (pinned) {
                                    // Remove the pinned state if the cached file is gone.
                                    if (!activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else { // Not pinned...
                                    // A downloaded but unpinned entry becomes pinned when its file
                                    // is there, otherwise it drops back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.cacheFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                state = cacheItem.state;
                                // Queued downloads start only while a network is connected, and
                                // only for downloadable items that are not live streams. Offline,
                                // they stay queued for a later pass.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything other than the item
                                    // now playing from this list is stale, and becomes STOPPED.
                                    if (!playlistIsPlaying || !currentPlaylistItem) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }


                            // The current item's state is set from the live service whether or not
                            // it had a cache record. It becomes STREAMING or PLAYING while playing
                            // and PAUSED while paused. A stopped service leaves it untouched.
                            if (playlistIsPlaying && currentPlaylistItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pinned and downloaded checks run, since
                    // nothing is known about what is playing.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean cachePresent = activity.audioCacheService.isItemPresent(uri);
                            if (cachePresent) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean pinned = cacheItem.pinned;
                                if (pinned) {
                                    // Remove the pinned state if the cached file is gone.
                                    if (!activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else { // Not pinned...
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.cacheFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            // The file is gone. Set item to NONE state.
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Autoboxed to Boolean. onPostExecute casts it back before deciding whether to redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is ignored after a cancel, since the task may have stopped partway. The
            // list is redrawn only when a record really changed.
            Boolean cachesChanged = (Boolean) result;

            // Update the playlist view if we changed cache settings.
            if (!isCancelled() && cachesChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 means no station chosen yet. onCreate replaces it with StationNames.getDefaultId, and the
     * share text falls back to that station's name.
     */
    int stationId = -1;

    /**
     * Request code and track index carried across the write-settings and storage permission steps,
     * with codes 1 ringtone, 2 notification and 3 alarm. Both return to -1 when a flow ends, is
     * declined or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown in the RecyclerView. It may be the very object the service holds (see
     * playerConnection and syncWithServicePlaylist), so changing its modes or index can also
     * change the service's list.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found. It is saved
     * and restored across recreation.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so messages that come quickly replace each other instead of
     * queueing one after another.
     */
    private Toast toast = null;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader cacheHelper;
    private CacheSyncTask loadTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBound holds between onServiceConnected and onStop or a disconnect. serviceStarting
     * stays set from the first bind until onStop, which keeps onStart from binding a second time
     * while a bind is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    /**
     * Switches for context-menu actions. Ringtone, notification and alarm start off, and share
     * starts on, so by default the menu offers only track info and share.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * True when the resource lists can be expanded by the playlist manager. It decides whether
     * onStop saves and onRestart reloads, and it is restored across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are ready, in refreshList
     * or playerConnection, whichever gets there first. onCreate sets it false.
     */
    private boolean needsAutoPlay;
    /**
     * Set while the instance is being kept for a configuration change, and cleared again on the
     * next onPause.
     */
    private boolean retainedInstance;
    /**
     * Current phase of the pause blink, flipped on each progressBlinker tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    private static boolean enabled = true;

    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none. It is used once, by
     * whichever of refreshList and playerConnection first finds both the playlist and the service,
     * and then reset.
     */
    private int autoPlayIndex = -1;



    // The blinker blinks the current time while paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Toggles the time view on each tick. Callers stopping the blinker set the view back to
        // VISIBLE, because the last tick may have left it hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself while the service is playing. It
     * stops rescheduling as soon as the service is not playing, and syncPlayerState starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // -1 means the service has no position. The time then falls back to 0:00, and
                    // the bar is given the same -1.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on a view so the next poll runs on the UI thread. The seek bar is
                        // used when present, and the time view otherwise.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs when the bind from onStart or playTrack completes. It resumes the progress display,
     * hands this list to an idle service or adopts the service's copy of the same list, and then
     * applies any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder carries a reference to the service whose get() may return null, so every
            // later step checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // If the activity has been restarted,
            // make sure to resume the progress timer.
            syncPlayerState();

            if ((audioService != null) && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // An idle service (no list, or an empty one) takes this list without starting
            // playback. If the service already holds the same list, its copy replaces ours and the
            // adapter, so the service's current index and state are kept.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist == null) ||
                        (audioPlaylist.size() == 0)) {
                    // The service isn't playing anything. Load the playlist
                    // so we can play it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    // The playlist here might be out of date with the service's
                    // playlist. Make sure we use the service's playlist or we
                    // could end up overwriting it.
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // The launch index wins over needsAutoPlay. It plays only when the service is
                // stopped, or paused on another list, since && binds tighter than ||. A service
                // paused on this very list keeps its place. The index is consumed either way.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
        }

        // Only clears the bound flag. audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Once bound, switches the cache service to the shared cache file and preloads this screen's
     * own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261586_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen opened by
        // showWriteSettingsDialog. If access is now granted, the saved request goes on to the
        // storage permission step. Otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Null views are ignored. Each button is told apart by its id, and ids for controls that
        // are not in the layout never arrive.
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands this list to the service, then starts it at the list's current index, or at 0
        // when there is no list. Starting by intent lets the service keep playing after the
        // activity unbinds.
        if (id == R.id.play) {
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
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While this list is in the service, prev and next go through the service. Otherwise
            // they only move the list's current index and redraw the rows, without starting any
            // playback.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and a toast reports the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
            // switch sees OFF and moves to ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showProgress = false;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio261586_activity_title);

        // The controls layout is inflated into the stub before the buttons are looked up below. A
        // stub that yields nothing is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        // The recycler view must be in the content layout, since setHasFixedSize is called on it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);


        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // Restores what onSaveInstanceState wrote, under the same keys, before the playlist is
        // loaded below.
        if (savedInstanceState != null) {
            AudioItem trackInfoItem;

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // In case we were waiting for track info when destroyed.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch was pending when the activity went away. pendingTrackItem lets
            // onPrepareDialog restart it, and showProgress makes the load below skip any cached
            // list.
            if (trackInfoItem != null) {
                pendingTrackItem = trackInfoItem;
                showProgress = true;
            }

            // Always restore track info, even if not shown.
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

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing. The index is acted on later, once the playlist and the
            // service are both ready.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        // While the manager is loading or expanding, the list arrives later through
        // PlaylistManagerReceiver, so nothing is built here.
        if (!Radio261586_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261586_track_types, R.array.Radio261586_track_files);
            if (playlistExpandable) {
                needRefresh = true;  // Only expandable list shows refresh.
                boolean showingOrWillShowInfo = showingTrackInfo || showProgress;
                // maxAge is in milliseconds, and 86400000 is 24 × 60 × 60 × 1000, one day. It is 0
                // while a track-info dialog is shown or pending.
                long maxAge = showingOrWillShowInfo ? 0 : 86400000;
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built at once from the four resource arrays,
                // with the same name, source, modes and owner that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261586/radio_playlist_39";
                builder = builder.addTracks(this,
                        R.array.Radio261586_track_files,
                        R.array.Radio261586_track_titles,
                        R.array.Radio261586_track_descriptions,
                        R.array.Radio261586_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // We're loading or expanding, but we don't have the newly
            // loaded list yet.
            if (savedInstanceState == null) {
                // On a first start the flags come from the resources. After recreation they were
                // already restored from the bundle above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio261586_track_types, R.array.Radio261586_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner now, or marks it pending until the menu exists.
            if (Radio261586_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Allow media volume to be set before the music service is created.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the content's ad container. onDelayedAdLoad repeats this when the
        // base class asks for a later load.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);


        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // The rotation is kept from the first display reading.
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the toolbar theme's text color. The swatch callback may
        // replace it later.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels the track-info task and drops the pending item, so a late result finds no
        // request. The service reference is cleared as well.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState. A missing value means row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedFirstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedFirstVisible);
            }
        }
    }

    /**
     * Stores the scroll row, along with the list's playback state and current index, in
     * preferences private to this activity. commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, such as for an empty list, and
            // is stored as 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Creates the adapter on first use and afterwards only swaps its playlist, so the layout
     * manager and listeners stay. It then restores the scroll row and applies any pending
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio261586));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !playlistIsPlaying). A service
                // paused on this same list is left alone so its position is kept. The launch index
                // is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without needsAutoPlay nothing is consumed. The later reset only follows an
                // auto-play check.
                if (!needsAutoPlay) {
                    return;
                }
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    // Makes the service use the given playlist, keeping the service's position where possible.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With no list in the service, newPlaylist is handed over as is. If the service's list
        // matches, only its playback state is copied. If it differs but is the same list, the
        // playing item's position is carried over. If it is another list entirely, the method
        // returns and the service keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Try to match the current position, first by index, then by item.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its list has the playing item at that
                    // index. Otherwise the item is found in the new list by identity, then by URI.
                    // Example: a service at index 4 playing X, with X at 6 in the new list, gives
                    // index 6.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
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
                    // An item that is not found leaves the index at -1, so the new list keeps its
                    // own position.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so rows and saved state show
                // what the service is actually doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False with no cache service or an empty name. Otherwise the name is turned into a path by
     * the cache service, and the file at that path must exist.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are set. Title T, artist A and year
     * 1999 give "T (A, 1999)". A shareable URI is appended after a space. Without a title, only
     * the URI is used. The text is then placed in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean albumDefined = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean artistDefined = (trackArtist != null) && (trackArtist.length() > 0);
                boolean yearDefined = (trackYear != null) && (trackYear.length() > 0);

                // The parenthesis is added only when at least one of album, artist or year is set.
                // A bare title stays unchanged.
                if (albumDefined || artistDefined || yearDefined) {
                    StringBuilder formatted = new StringBuilder(trackTitle);
                    formatted.append(" (");

                    if (albumDefined) {
                        formatted.append(trackAlbum);
                        if (artistDefined) {
                            formatted.append(", ").append(trackArtist);
                            if (yearDefined) {
                                formatted.append(", ").append(trackYear);
                            }
                        } else if (yearDefined) {
                            formatted.append(", ").append(trackYear);
                        }
                    } else if (artistDefined) {
                        formatted.append(trackArtist);
                        if (yearDefined) {
                            formatted.append(", ").append(trackYear);
                        }
                    } else if (yearDefined) {
                        formatted.append(trackYear);
                    }

                    formatted.append(")");

                    trackTitle = formatted.toString();
                }

                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }

                nowPlayingText = trackTitle;
            } else {
                // Without a title, substitute the URI if available.
                String trackUri = item.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        String listeningText = getString(R.string.listening_to, nowPlayingText);

        return listeningText;
    }

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Dialog contents kept as fields, so onSaveInstanceState can carry them across recreation and
     * onPrepareDialog can fill the view again each time it is shown.
     */
    int trackInfoScrollY;

    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set while the progress dialog is up and saved under
     * GettingTrackInfo, so the fetch starts again after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask infoTask;
    boolean showingTrackInfo;
    /**
     * URI compared by isNewTrackInfo. A live stream whose URI equals it skips the status fetch and
     * is shown with an empty status.
     */
    volatile String lastBadHtml;

    /**
     * Builds "radio_event" by lowercasing the fixed prefix.
     */
    private static String getEventName() {
        String tempName = "Radio";
        String eventName = tempName.toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Second permission step. It records the request, then either asks for WRITE_EXTERNAL_STORAGE,
     * with a rationale dialog first when the platform suggests one, or sets the sound at once if
     * access was already granted. The request code doubles as the permission request code, which
     * onRequestPermissionsResult maps back.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermissionRequest, which equals
                                        // the requestCode this method saved, so the result comes
                                        // back under 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Radio261586.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel and any other button give up the request, so a
                                        // later result cannot act on a stale track.
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the rationale dialog with back also gives up the
                                // request.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showPermissionDialog(message, dialogListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission was previously granted.
            switch (requestCode) {
                // Codes 1, 2 and 3 map to the ringtone, notification and alarm sound types. Any
                // other code only clears the pending state.
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When share is visible it is pinned to the toolbar with its icon. Otherwise it is removed
        // from the menu.
        if (shareMenuVisible) {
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

        // Refresh appears only for expandable lists. Keeping refreshItem lets showRefreshProgress
        // expand it later, and a spinner asked for before the menu existed is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Settings.System.canWrite exists only from API 23, so earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called once per id until removeDialog. Later showDialog calls reuse the dialog and only run
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                final int dialogLayout = R.layout.audio_track_info;
                // The inflated view is kept for onPrepareDialog to fill and for
                // onSaveInstanceState to read the scroll offset.
                trackInfoView = factory.inflate(dialogLayout, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // Both OK and cancel clear showingTrackInfo, so the dialog's
                                    // text is not refreshed again and its scroll offset is no
                                    // longer saved.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The fetch itself starts in onPrepareDialog. Cancelling stops it and removes the
                // dialog, so the next request builds it afresh.
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Once a result has arrived infoTask is null, so a cancel after that only
                        // dismisses the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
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

    private boolean isNewTrackInfo(String uri) {
        // True for any non-null URI other than the one held in lastBadHtml.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    private void showToast(String message) {
        // Empty or null messages show nothing. Otherwise the shared Toast is created once and its
        // text replaced.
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
     * Sets shuffle on both the activity's list and the service's list, which may be the same
     * object. The mode is stored under PLAYLIST_MODE, and a toast is shown only when a message is
     * given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPrefs();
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
     * Repeat goes through the service's setter rather than only its list. The mode is then set on
     * this list and stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPrefs();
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
     * Sets the list's index first, then requires the adapter to have a row there. With no row or
     * no service nothing plays, though the index has already moved. The play intent starts the
     * service, so playback keeps going after unbinding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
        startService(intent);

        // Cleared so syncPlayerState looks the view up again and writes the new title. It writes
        // the title only when this field is null.
        trackTitleView = null;

        // Binding here covers the case where onStart's bind has not happened yet. An already bound
        // activity just refreshes its controls.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlayerState();
        }
    }

    /**
     * Called from task callbacks, possibly off the UI thread. It clears the task and pending item
     * at once, then posts the dialog swap to the main thread. The stream's song title joins the
     * item title after two line breaks, and the status block lists online state, listeners and
     * bitrate.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus status) {
        this.infoTask = null;
        this.pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null status or the empty status means no stream data. The status text is
                    // then blank, and onPrepareDialog hides its section.
                    if ((status != null) && (status != StreamStatus.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (status.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    status.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int onlineState;
                        // Any nonzero online value counts as online.
                        if (status.online != 0) {
                            onlineState = R.string.metadata_status_online;
                        } else {
                            onlineState = R.string.metadata_status_offline;
                        }

                        trackInfoShoutcast = getString(onlineState) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(status.currentListeners),
                                        Integer.valueOf(status.uniqueListeners)) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(status.peakListeners)) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(status.maxListeners)) + lineSeparator +
                                getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = item.artist;
                    trackInfoAlbum = item.album;
                    trackInfoYear = item.year;
                    trackInfoDescription = item.description;
                    // New text starts at the top. onPrepareDialog scrolls to this offset.
                    trackInfoScrollY = 0;  // New text, start at top.

                    showingTrackInfo = true;

                    showDialog(Radio261586.DIALOG_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index and the group id holds the action, as set in
        // onCreateContextMenu. An id of -1 is the header.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {  // If the header was clicked...
            return super.onContextItemSelected(item);
        }

        boolean canWriteSettings;

        int group = item.getGroupId();
        switch (group) {
            case 1: {  // Set as ringtone
                if (ringtoneEnabled) {
                    canWriteSettings = canWriteSettings();
                    // Below API 23 no settings grant is needed, so the storage step runs at once.
                    // Otherwise write-settings access is asked for first, and onActivityResult
                    // continues the flow.
                    if ((Build.VERSION.SDK_INT < 23) || canWriteSettings) {
                        handleStoragePermission(1, trackIndex);
                    } else {
                        showWriteSettingsDialog(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {  // Set as notification sound
                if (notificationEnabled) {
                    canWriteSettings = canWriteSettings();
                    if ((Build.VERSION.SDK_INT < 23) || canWriteSettings) {
                        handleStoragePermission(2, trackIndex);
                    } else {
                        showWriteSettingsDialog(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {  // Set as alarm sound
                if (alarmEnabled) {
                    canWriteSettings = canWriteSettings();
                    if ((Build.VERSION.SDK_INT < 23) || canWriteSettings) {
                        handleStoragePermission(3, trackIndex);
                    } else {
                        showWriteSettingsDialog(3, trackIndex);
                    }
                }
                break;
            }
            case 4: {  // Share
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // The share text falls back to the station name when formatting gives
                            // nothing.
                            String trackText = formatNowPlaying(selectedItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 6: {  // Track Info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: {  // Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    // Only downloadable items that are not live streams can be downloaded and
                    // played. The others are ignored silently.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Builds a PendingIntent that plays this track from this list once the
                        // download finishes. It carries a second PendingIntent that loads the
                        // saved playlist file. Each gets a fresh RequestCodes.next code, so
                        // neither replaces a PendingIntent made earlier.
                        int downloadAndPlayIntentId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String fileName = selectedItem.title;
                        Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio261586_PlaylistManager.getActionPrefix());
                        // The item's title goes along as the TITLE extra only when it is
                        // non-empty.
                        if ((fileName != null) && !fileName.isEmpty()) {
                            playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", fileName);
                        }

                        Intent loadPlaylistIntent = Radio261586_PlaylistManager.createLoadIntent(this,
                                "Radio261586_playlist.json");

                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent downloadAndPlayIntent = PendingIntent.getService(this,
                                downloadAndPlayIntentId, playIntent, 0);

                        if (downloadAndPlayIntent != null) {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise a DOWNLOAD intent starts the service with the same
                            // autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selectedItem.uri, false, true, downloadAndPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT",
                                        downloadAndPlayIntent);

                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }
            case 12: {  // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // A plain download without autoplay, going through the bound service
                            // or a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {  // Cancel download
                // A cancel needs the bound cache service. Without it the request is dropped.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            case 14:   // Play
            // Both play actions start the chosen track through playTrack.
            case 15: { // Fall-through
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {  // Pause
                // Pause, stop and reset act only when the service plays this list and the index is
                // current.
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {  // Stop
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {  // Reset position
                // If the item is the one this list is playing, playback stops first. Either way
                // its stored progress is reset to 0 when the cache service is bound, and the rows
                // are redrawn.
                boolean visibleChanged = false;

                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex),
                                    0);
                        }

                        visibleChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            visibleChanged = true;
                        }
                    }

                    if (visibleChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {  // Delete
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent that starts it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selectedItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                // Unknown groups go to the base class, and the value it returns is passed on.
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back-press
     * dismissal goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener dialogListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog;
        dialog = builder.create();
        dialog.show();
    }

    /**
     * First permission step on API 23 and later. It stores the request, then offers to open the
     * system page for this package's write-settings access. The result comes back to
     * onActivityResult with request code 50.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showPermissionDialog(message, dialogListener, cancelListener);
    }

    /**
     * The scroll row and playback state are saved each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    /**
     * Runs before each show. It fills the track-info view from the fields, hiding heading, divider
     * and text for each empty field. For the progress dialog it starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case Radio261586.DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set. The title always shows, with a
                // placeholder when empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView view;

                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title));

                    }

                    // Artist, album, year, stream status and description each follow the same
                    // pattern: shown with their heading and divider when non-empty, and all three
                    // hidden otherwise.
                    View heading_view = trackInfoView.findViewById(R.id.artist_heading);
                    View line_view = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading_view = trackInfoView.findViewById(R.id.album_heading);
                    line_view = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading_view = trackInfoView.findViewById(R.id.year_heading);
                    line_view = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading_view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line_view = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading_view = trackInfoView.findViewById(R.id.description_heading);
                    line_view = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after the view is laid out with its new
                            // text. trackInfoScrollY is 0 for fresh info and the saved offset
                            // after recreation.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading_view != null) {
                            heading_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The pending item is copied to a final local so the callbacks below keep the item
                // they were started for.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams get status from StreamInfoTask2. Other items get tag info
                    // through AssetInfoTask or StreamInfoTask.
                    if (item.type.isLiveStream()) {
                        // A URI equal to lastBadHtml skips the network fetch and shows the dialog
                        // with an empty status.
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrackItem = item;
                            infoTask = new StreamInfoTask2(new StreamInfoTask2.Listener() {
                                @Override
                                public void onStreamStatus(StreamStatus status) {
                                    showTrackInfo(item, status);
                                }
                            });
                            infoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener;
                        listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year) {
                                // A copy carries the tags, so the playlist item keeps its own title.
                                AudioItem tags = new AudioItem();
                                // An empty or missing tag title falls back to the item's title.
                                // The description always comes from the item.
                                tags.title = title != null && title.length() > 0 ? title : item.title;
                                tags.album = album;
                                tags.artist = artist;
                                tags.year = year;
                                tags.description = item.description;
                                showTrackInfo(tags, null);
                            }
                        };
                        // Assets open relative to the playlist folder when it has one. Folder
                        // "music" and URI "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            String uri;

                            infoTask = new AssetInfoTask(listener);
                            try {
                                uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String fileName;
                                if ((folder != null) && !"".equals(folder)) {
                                    fileName = folder + "/" + uri;
                                } else {
                                    fileName = uri;
                                }
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(fileName);
                                infoTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                            } catch (IOException e) {
                                // An asset that cannot be opened ends the request. The dialog is
                                // removed and a short toast says the info is unavailable.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio261586.this,
                                                    R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither assets nor live streams read their tags from
                            // the URI.
                            infoTask = new StreamInfoTask(listener);
                            infoTask.execute(new String[]{item.uri});
                        }
                    }
                    break;
                } else {
                    // With no pending item there is nothing to fetch, so the dialog is removed
                    // with the same toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio261586.this,
                                        R.string.unable_to_get_track_info,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
        }
    }

    /**
     * refreshItem is the menu's refresh action. It stays null until the menu is built, and also
     * when refresh is hidden.
     */
    private MenuItem refreshItem;
    /**
     * refreshProgressPending remembers a spinner request made before the menu existed. needRefresh
     * decides whether the menu keeps the refresh item at all.
     */
    private boolean refreshProgressPending;
    private boolean needRefresh;

    /**
     * Expanding the action view shows the progress. Without the item, the request waits for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a spinner asked for earlier is not shown later.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressPending = false;
    }

    private SharedPreferences getAudioPrefs() {
        SharedPreferences prefs;
        // A fixed-name preferences file opened with mode 0, which is MODE_PRIVATE. It holds the
        // shuffle and repeat settings.
        prefs = getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
        return prefs;
    }

    /**
     * Shuffle comes from the playlist, then from the service, and otherwise is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode preference = null;

        if (preference == null) {
            if (playlist != null) {
                preference = playlist.shuffleMode;
            } else if (audioService != null) {
                preference = audioService.getShuffleMode();
            } else {
                preference = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return preference;
    }

    /**
     * True when the service holds the same list, whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String trackText = "";
                AudioItem currentItem = null;

                // When the service has a track, the text is its now-playing string plus any
                // shareable URI. Otherwise it is this list's current item. The station name is the
                // last resort.
                if ((audioService != null) &&
                        audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) &&
                            !trackName.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackName);
                    }

                    currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        trackText = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Saves the scroll row first, then re-expands the list from the resources and shows
            // the spinner.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only with a playlist. Otherwise they go to the
                // base class.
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
            default:
                break;
        }
        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes match handleStoragePermission's: 1 ringtone, 2 notification, 3 alarm. The track
        // comes from pendingTrackIndex, since the result carries none. An empty grantResults, as
        // after an interrupted request, counts as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared whether or not access was granted.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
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
        // Marks that this instance is being kept for a configuration change. onPause clears it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. pendingTrackItem is saved only while a fetch is
        // pending.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise the key
        // is left out, and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Always save track info, even if not shown.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Looks the time view up lazily, because it sits in the inflated controls layout.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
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

    /**
     * Refreshes the controls from the service only while it holds this list. The title is written
     * only after trackTitleView was cleared by onStop or playTrack, since broadcasts keep it
     * current otherwise. The position timer starts only while playing.
     */
    private void syncPlayerState() {
        if (audioService == null) {
            return;
        }

        if (isPlaylistPlaying()) {
            // Update our UI.
            if (audioService.hasTrack()) {
                int currentTimeMS;

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                currentTimeMS = audioService.getPosition();
                // -1 means the service reports no position, shown as 0:00.
                if (currentTimeMS != -1) {
                    setCurrentTime(TimeFormatter.format(currentTimeMS));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                // The player is stopped; the update timer starts
                // only after the player is playing again.
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Play and pause share one slot, so only one of them is visible at a time. Pause shows only
     * when audio is playing and the service holds this list.
     */
    private void updatePlayPauseButtons(boolean audioPlaying) {
        boolean isPlaying = audioPlaying && isPlaylistPlaying();

        ImageButton playButton = getPlayButton();

        if (playButton != null) {
            if (isPlaying) {
                // Playing, switch to pause button.
                playButton.setVisibility(View.GONE);
            } else {
                // Paused, switch to play button.
                playButton.setVisibility(View.VISIBLE);
            }
        }

        ImageButton pauseButton = getPauseButton();

        if (pauseButton != null) {
            if (isPlaying) {
                // Playing, show pause button.
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Paused, hide pause button.
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lazy lookups, so the buttons are found even if onCreate ran before the controls existed.
     */
    private ImageButton getPlayButton() {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        return playButton;
    }

    private ImageButton getPauseButton() {
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        return pauseButton;
    }

    /**
     * On return from the background, an expandable list follows the manager's last status.
     * EXPANDED expands again, and SAVED loads a stored copy up to one day old. Any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio261586_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A playlist exists in local storage.
                // Try to load it without doing another expand.
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The stored player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START action, and the bind creates the service if needed. serviceStarting
        // stays set until onStop, so a bind still pending is not repeated.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;

                Intent startIntent = new Intent("com.teldalio.musicradio.audio.action.START",
                        null, this, AudioService.class);
                startIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so each is registered once per start.
        if (audioServiceReceiver == null) {
            // Listen for state changes, new track info, and position changes.
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.teldalio.musicradio.Radio261586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261586.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date at once, in case the service was already bound.
        syncPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio261586_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the cache sync task keeps its callback from redrawing a stopped screen.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinding lets the service stop if only this screen was holding it. serviceStarting is
        // cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Views are dropped so lazy lookups find them again after a restart, and the spinner
        // closes.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index, such as NO_POSITION from a row being removed, is ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id the track position, which
        // onContextItemSelected reads back. The ringtone item also requires a phone.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Radio261586_activity_title);

        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Radio";

        return activityType;
    }

    /**
     * The list goes to the manager through a static setter before SAVE starts, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.teldalio.musicradio.Radio261586.PlaylistManager.action.SAVE", null, this,
                Radio261586_PlaylistManager.class);
        saveIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261586_playlist.json");

        Radio261586_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Registers an empty list with this screen's name, modes and owner, then sends the four
     * resource array ids and the file name with SAVE_AFTER_EXPANDING set. The result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.teldalio.musicradio.Radio261586.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio261586_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Radio261586/radio_playlist_39";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Playlist emptyPlaylist = builder.build();
        Radio261586_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio261586_track_files);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio261586_track_titles);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio261586_track_descriptions);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio261586_track_types);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261586_playlist.json");
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * maxAge is in milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.teldalio.musicradio.Radio261586.PlaylistManager.action.LOAD", null,
                Radio261586.this, Radio261586_PlaylistManager.class);
        loadIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261586_playlist.json");
        loadIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a phone. Otherwise the phone type must not be
        // PHONE_TYPE_NONE.
        boolean hasTelephony = (manager == null) ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Gives the display name for a sound type and throws for any type other than ringtone,
     * notification or alarm.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeStringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        String typeString = getString(typeStringId);
        return typeString;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the item is valid, it
     * is not a live stream, and a phone exists for the ringtone type. Each failure shows a toast
     * and stops. The service then gets the item, the folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        boolean hasPhone = hasPhone();
        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        boolean materialParentReachable;
        // Asks the shared checker whether the parent keyed "material" can be reached from this
        // activity.
        materialParentReachable = parentChecker.isReachable(this, "material");
        return materialParentReachable;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int liteColor) {
        // -1 means no swatch color, so the controls keep their background. The lite color is still
        // applied to the icons and text.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;

            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(liteColor);
    }

    private void applyThemeColor(int newThemeColor) {
        // -1 selects the toolbar theme's text color. When the theme attribute resolves to 0,
        // themeColor keeps its earlier value.
        if (newThemeColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = newThemeColor;
        }

        // The accent defaults to themeColor and is derived from the toolbar theme when that
        // attribute resolves.
        accentColor = themeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor =
                    ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme),
                            themeColor);
        }

        // Play, pause and stop are tinted with SRC_IN, so their shapes take themeColor. The title
        // and time text use the same color.
        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }


        TextView titleIndicator = (TextView) findViewById(R.id.track_title);
        if (titleIndicator != null) {
            titleIndicator.setTextColor(themeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }

        ImageView stopIndicator = (ImageView) findViewById(R.id.stop);
        if (stopIndicator != null) {
            stopIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

}
