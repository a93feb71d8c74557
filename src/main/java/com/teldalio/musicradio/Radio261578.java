/*
 * Shows a radio playlist as a list and drives playback through a bound audio service, with a
 * playlist manager service that loads, expands and saves the list. onCreate either builds the
 * playlist at once from resource arrays or asks the manager to load its saved file; the result
 * comes back as a local broadcast. onStart binds the audio service and registers three local
 * receivers, and onStop saves, unbinds and unregisters them. The `playlist` field is reconciled
 * with the service's playlist whenever either side changes, by syncServicePlaylist,
 * AudioServiceConnection and the play paths. Context and options menus lead to sharing, downloads
 * through the cache service, setting a ringtone after a chain of permission steps, and a track
 * info dialog filled by background metadata tasks.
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

public class Radio261578 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Receives the audio service's local broadcasts, registered in onStart and unregistered in
     * onStop. It turns state, position, now-playing text and error events into changes to the
     * buttons, seek bar, time text, title and list rows. All events are dropped unless the service
     * currently holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Make sure this broadcast was meant for this playlist's player
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");

                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to name a PlaybackState constant exactly. A null
                // extra makes it throw NullPointerException and an unknown name makes it throw
                // IllegalArgumentException, so the sender must always include a valid state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                // Preparing resets the display for a new track: the title is taken from the
                // service, the pause button is shown, and the seek bar and time go back to 0
                // before any position broadcast arrives.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    // Stop blinker
                    if ((blinker != null) && (currentTimeView != null))
                    {
                        blinker.stop();
                        // The time view is forced visible after stopping the blinker, because the
                        // blinker may have stopped while the view was in its hidden phase.
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    break;

                // updateNowPlayingUi also posts progressUpdater while the service reports playing,
                // which keeps the time and seek bar moving once a second.
                case Playing:
                    updateNowPlayingUi();

                    updatePlayPauseButtons(true);

                    // Stop blinker
                    if ((blinker != null) && (currentTimeView != null))
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    break;

                // In the paused state the time display flashes. The Preparing, Playing and Stopped
                // branches stop the blinker again and make the time visible.
                case Paused:
                    updatePlayPauseButtons(false);

                    // Start blinker
                    if (blinker != null)
                    {
                        blinker.start();
                    }

                    break;

                case Stopped:
                    // seekBar is set to null in onStop, so the view is looked up again here before
                    // it is reset to 0.
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    updatePlayPauseButtons(false);

                    // Stop blinker
                    if ((blinker != null) && (currentTimeView != null))
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // The title is blanked on stop unless it already shows the no-track
                    // placeholder. For example, a stream title "Song A" becomes "", while the
                    // no-track text stays.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Update the playlist to display the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Any state change redraws every row, because how each row looks depends on the
                // service's playback state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position extra defaults to 0 when it is missing. The time text is
                // updated even when no seek bar exists, so layouts without one still show
                // progress.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else
                {
                    // Update time display
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");

                // A null or empty text becomes the no-track string. A non-empty text that arrives
                // while the service is stopped is blanked unless the current title is the
                // placeholder, so a late stream title cannot reappear after a stop.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                           (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    // Don't allow stream title to be set if stream is stopped
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action))
            {
                // Only a non-null message replaces the title. An error without a message leaves
                // the current title as it is.
                String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's local broadcasts. Loaded and expanded results replace
     * `playlist`; a failed load falls back to expanding from resources. Expand results and expand
     * errors hide the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.teldalio.musicradio.Radio261578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // autoPlay is computed before `playlist` is replaced. It is true when the service
                // has no playlist, or when the service's playlist is the same as this screen's old
                // one, and only then does the service receive the loaded list below.
                boolean autoPlay = ((audioService != null) &&
                                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                // The loaded file's modes are overwritten: repeat is always reset to OFF, and
                // shuffle is carried over by getPlaylistMode, which still reads the old playlist
                // here, then the service, then SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // getCurrentPlaylist returns the list the manager service last stored in its
                // static slot. A null result leaves the screen unchanged.
                Playlist loadedPlaylist = Radio261578_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs before the list is redrawn, so the rows already show the
                    // service's current track and playback state.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Save this playlist as the most recent one
                    savePlaylist();

                    // Don't update the service playlist if user has selected a different
                    // one in Albums.
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // When the service is paused on this same playlist after the reload, the
                    // blinker is restarted so the paused time display keeps flashing.
                    if ((audioService != null) &&
                        isPlayingCurrentPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Loading failed, for example because no saved file exists or it is older than the
                // requested age. The playlist is then rebuilt from the resource arrays, and its
                // result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Works the same way as the loaded case, but without calling savePlaylist:
                // expandPlaylist already asks the manager to save after expanding.
                boolean autoPlay = ((audioService != null) &&
                                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The newly-expanded playlist overwrites the current playlist,
                // so we need to store it.
                Playlist loadedPlaylist = Radio261578_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Don't update the service playlist if user has selected a different
                    // one in Albums.
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // This runs even when no playlist came back, so the refresh spinner started by
                // expandPlaylist is always collapsed once expansion ends.
                hideRefreshMenu();
            } else if ("com.teldalio.musicradio.Radio261578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.teldalio.musicradio.Radio261578.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra is parsed with valueOf and so must name a PlaylistStatus
                // constant. Only ERROR_EXPANDING hides the spinner; other errors leave the menu as
                // it is.
                String statusString = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshMenu();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass over every playlist item that brings the cache service's records in line
     * with the files on disk and with the player's state. It returns a Boolean telling whether any
     * record changed, which onPostExecute uses to redraw the list. The `activity` field is read
     * without a null check, so it has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object... params)
        {
            // changed becomes true whenever a flag or state is written. Example: one missing
            // pinned file and one stale PLAYING record both set it, which leads to a single
            // redraw.
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Wi-Fi is checked once per run. Queued downloads are restarted only when it is
                // true.
                boolean wifi = NetworkState.isWifi();
                AudioItem nowPlayingItem = null;

                if (activity.audioService != null)
                {
                    // When the service plays a different list, an empty item stands in for the
                    // now-playing item. The now-playing update further down also requires
                    // sameList, so rows of this list are not marked as playing.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    if (sameList)
                    {
                        nowPlayingItem = activity.audioService.getCurrentItem();
                    } else
                    {
                        nowPlayingItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++)
                    {
                        // Our AsyncTask may be cancelled (if we're finishing)
                        if (isCancelled())
                        {
                            break;
                        }

                        // Rows that return null are skipped. Only items that the cache service
                        // reports as present are checked against files.
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean nowPlaying = item.isSameAs(nowPlayingItem);

                            if (activity.audioCacheService.isItemPresent(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // See if the downloaded file exists.
                                if (cacheItem.pinned)
                                {
                                    // A pinned record counts as downloaded only if it has a
                                    // non-empty file name and that file exists. Otherwise the pin
                                    // flag is cleared.
                                    boolean downloaded = false;

                                    if ((activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0))
                                    {
                                        String path = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(path);

                                        if (file.exists())
                                        {
                                            downloaded = true;
                                        }
                                    }

                                    if (!downloaded)
                                    {
                                        // Clean up the persistent flag
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                // Non-persistent state must match file state
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record whose file exists is pinned with
                                    // setItemFlag(url, true). One whose file is gone, or that has
                                    // no file name, goes back to NONE. Either way the list is
                                    // redrawn.
                                    boolean downloaded = false;

                                    if ((activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0))
                                    {
                                        String path = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(path);

                                        if (file.exists())
                                        {
                                            downloaded = true;
                                        }
                                    }

                                    if (downloaded)
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else
                                    {
                                        // The downloaded item disappeared - reset the state
                                        activity.audioCacheService.setItemState(url,
                                                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The remaining branches restart queued downloads or clear a
                                // playing state that no longer matches the player.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items restart only on Wi-Fi, only if they are
                                // downloadable, and never for live streams.
                                if (wifi && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // Restart downloads of queued items
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                           (state == CacheItem.CacheState.STREAMING))
                                {
                                    // Clean up state if item is not currently loaded in player or isn't the
                                    // active item.
                                    if (!sameList || !nowPlaying)
                                    {
                                        // A PLAYING or STREAMING record that is not the service's
                                        // current item on this list is left over from earlier
                                        // playback and becomes STOPPED.
                                        activity.audioCacheService.setItemState(url,
                                                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The now-playing row's cache state copies the player: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused. In any other
                            // player state the `continue` leaves the record alone and skips the
                            // changed flag.
                            if (sameList && nowPlaying)
                            {
                                // Update now-playing item.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(url,
                                                                                CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        activity.audioCacheService.setItemState(url,
                                                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(url,
                                                                            CacheItem.CacheState.PAUSED);
                                } else
                                {
                                    // Neither playing nor paused; don't change state.
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a bound audio service only the file consistency checks run. Queued
                    // downloads are not restarted and playing states are not cleaned up.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++)
                    {
                        // Our AsyncTask may be cancelled (if we're finishing)
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.audioCacheService.isItemPresent(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // See if the downloaded file exists.
                                if (cacheItem.pinned)
                                {
                                    boolean downloaded = false;

                                    if ((activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0))
                                    {
                                        String path = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(path);

                                        if (file.exists())
                                        {
                                            downloaded = true;
                                        }
                                    }

                                    if (!downloaded)
                                    {
                                        // Clean up the persistent flag
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                // Non-persistent state must match file state
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean downloaded = false;

                                    if ((activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0))
                                    {
                                        String path = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(path);

                                        if (file.exists())
                                        {
                                            downloaded = true;
                                        }
                                    }

                                    if (downloaded)
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else
                                    {
                                        // The downloaded item disappeared - reset the state
                                        activity.audioCacheService.setItemState(url,
                                                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result is boxed because the task's generic types are raw Object, and
            // onPostExecute casts it back to Boolean.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object obj)
        {
            Boolean changed = (Boolean)obj;

            // A cancelled task does not touch the views. onStop cancels cacheTask, so a run that
            // finishes after the screen has stopped leaves the list alone.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Owning activity, whose playlist, services and list the task reads and writes.
         */
        Radio261578 activity;
    }

// Constants

    private static final String PLAYLIST_FILE = "Radio261578_playlist.json";

// Private members
    private int defaultStation = -1;
    /**
     * Code of the sound-setting request that is waiting for permission: 1 ringtone, 2
     * notification, 3 alarm, or -1 when none. It doubles as the permission request code and is
     * always reset together with pendingRequestType.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the item chosen in the context menu, passed on through the
     * permission steps to setRingtoneFromItem.
     */
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Cache sync task, if one runs; onStop cancels it and clears this field.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedConfig;
    /**
     * True when the resource arrays form a playlist that must go through the playlist manager. It
     * is saved in the instance state and decides whether onStop saves the list and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or the service connection plays track 0 once and then clears
     * it. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TrackInfoLoader infoTask;

    // Toolbar color
    private int toolbarColor;
    /**
     * Last resolved foreground color for the play, pause and stop icons and the title and time
     * text. It stays as it is when the toolbar theme attribute cannot be resolved.
     */
    private int lastThemeColor = 0xDFFFFFFF;
    /**
     * Accent color taken from the toolbar theme, with lastThemeColor as the fallback;
     * applyThemeColor recomputes it each time.
     */
    private int toolbarAccentColor = 0xDFFFFFFF;

    // Audio and cache services
    private boolean serviceBound = false;
    /**
     * Set to true as soon as a bind is requested, before the connection completes, so onStart and
     * playTrack do not bind twice. onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceStarted = false;
    /**
     * Set by the cache connection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * One connection object is kept so that the unbindService call in onStop matches the earlier
     * bindService.
     */
    private ServiceConnection playbackConnection = new AudioServiceConnection();
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection();

    /**
     * The ringtone, notification and alarm entries are added to the context menu only when their
     * flags are true. Share is on by default.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Playback UI visibility
    private boolean blinkVisible = false;

    // Toggles the time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
            {
                // Each tick flips the time view and records the next phase in blinkVisible.
                // Starting from false, the first tick hides the time and the second shows it. The
                // phase carries over between starts.
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        if (blinkVisible)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else
                        {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        blinkVisible = !blinkVisible;
                    }
                }
            });

    // Updates the seek bar and time display once a second while playing
    private Runnable progressUpdater = new Runnable()
            {
                // Reads the service position and reposts itself one second later only while the
                // service is playing, so the loop ends on its own after a pause or stop. A
                // position of -1 means none and is shown as "0:00". It posts on the seek bar when
                // there is one and on the time view otherwise.
                @Override
                public void run()
                {
                    if (audioService != null)
                    {
                        if (seekBar != null)
                        {
                            int position = audioService.getPosition();

                            seekBar.setProgress(position);

                            // Example: a position of -1 right after a stop shows "0:00"; any other
                            // value goes through TimeFormatter.
                            if (position != -1)
                            {
                                setTimeText(TimeFormatter.format(position));
                            } else
                            {
                                setTimeText("0:00");
                            }

                            if (audioService.isPlaying())
                            {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        } else
                        {
                            int position = audioService.getPosition();

                            if (position != -1)
                            {
                                setTimeText(TimeFormatter.format(position));
                            } else
                            {
                                setTimeText("0:00");
                            }

                            if (audioService.isPlaying())
                            {
                                currentTimeView.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };

    // Menu
    private MenuItem refreshItem;
    /**
     * Set when showRefreshMenu runs before the options menu exists. onCreateOptionsMenu expands
     * the refresh item once it has been found. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * The Handler is bound to the thread that constructs the activity. showTrackInfo posts through
     * it, so dialog work runs on the UI thread even when a metadata task calls back from
     * elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;

// Protected members

    // Playback UI controls
    protected RecyclerView recyclerView;
    /**
     * Linear layout manager of the list. savePlaybackState and restoreListIndex use it to save and
     * restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

// Private members

    // Playback UI controls
    private SeekBar seekBar;
    /**
     * Cached title view. playTrack and onStop set it to null, and updateNowPlayingUi treats null
     * as a sign that the title must be fetched again from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Data
    private Playlist playlist;

    // Track info
    private boolean showShareAction = true;
    /**
     * True while the track info dialog is showing. It is saved in the instance state, set by
     * showTrackInfo, and cleared by the dialog's OK button or by cancelling.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for dialog 3. It is saved as a parcelable so the fetch can
     * start again after recreation, and showTrackInfo clears it.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream URI by isNewBadHtml to decide whether live stream status is fetched.
     * It is volatile so a write from another thread is seen, and it is saved in the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the track info text. onSaveInstanceState takes it from the live
     * dialog, and it is restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text fields of the track info dialog, filled by showTrackInfo and read by onPrepareDialog. A
     * null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text: online state, listeners, peak, maximum and bitrate, one per
     * line.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * used once by refreshPlaylistView or the service connection and then reset to -1.
     */
    int autoPlayTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation, and the
     * Stopped and now-playing handlers compare it with the no-track string.
     */
    String statusText;

// Static members

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen uses the same helper to check whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

// Private methods

    private String describeTrack(AudioItem trackItem)
    {
        // Builds the share text for an item. A title gets an optional "(album, artist, year)" made
        // only of the parts that are present. For example, title "Blue" with artist "Ann", year
        // "1999" and no album gives "Blue (Ann, 1999)". A shareable URI is appended after a space.
        // An item without a title uses its URI alone.
        String trackName = "";

        if (trackItem != null)
        {
            String title = trackItem.title;

            if ((title != null) && (title.length() > 0))
            {
                trackName = title;

                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // The parts are joined with ", " only between the ones that exist, so artist plus
                // year gives "(Ann, 1999)" and year alone gives "(1999)".
                if (haveAlbum || haveArtist || haveYear)
                {
                    trackName += " (";

                    if (haveAlbum)
                    {
                        trackName += album;

                        if (haveArtist)
                        {
                            trackName += ", " + artist;
                        }

                        if (haveYear)
                        {
                            trackName += ", " + year;
                        }
                    } else if (haveArtist)
                    {
                        trackName += artist;

                        if (haveYear)
                        {
                            trackName += ", " + year;
                        }
                    } else if (haveYear)
                    {
                        trackName += year;
                    }

                    trackName += ")";
                }

                if (trackItem.hasShareableUri())
                {
                    if (trackName.length() > 0)
                    {
                        trackName += " ";
                    }

                    trackName += trackItem.uri;
                }
            } else
            {
                // With no title the bare URI stands in; if the URI is also null or empty,
                // trackName stays "".
                String streamUrl = trackItem.uri;

                if ((streamUrl != null) && (streamUrl.length() > 0))
                {
                    trackName = trackItem.uri;
                }
            }
        }

        // The name goes through the listening_to format string. A null item formats with an empty
        // name.
        String text = getString(R.string.listening_to, trackName);

        return text;
    }

    /**
     * Records the pending request, then obtains storage permission and sets the sound. If
     * permission is missing it asks, showing a rationale dialog first when the system asks for
     * one. If it is already granted, the sound is set at once. targetCode 1, 2 or 3 is also the
     * permission request code, so onRequestPermissionsResult can map the answer back; targetType
     * is the playlist index.
     */
    private void requestStorageThenSet(int targetCode, int targetType)
    {
        pendingRequestCode = targetCode;
        pendingRequestType = targetType;

        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // In the rationale dialog, OK requests permission with pendingRequestCode; Cancel,
                // any other button and dismissal clear both pending fields.
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                                  new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int button)
                            {
                                switch (button)
                                {
                                // default falls through into the negative case, so any button
                                // other than OK counts as a refusal.
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    String[] permissions = new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    };

                                    ActivityCompat.requestPermissions(Radio261578.this,
                                                                      permissions,
                                                                      pendingRequestCode);
                                    break;
                                }
                            }
                        },
                                  new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else
            {
                // No rationale is needed, so permission is requested directly; the answer arrives
                // in onRequestPermissionsResult with targetCode.
                String[] permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                ActivityCompat.requestPermissions(this, permissions, targetCode);
            }
        } else
        {
            // Permission is already granted. Example: targetCode 2 with index 5 sets item 5 as the
            // notification sound. Unknown codes do nothing.
            switch (targetCode)
            {
            case 1:
                setRingtoneFromItem(targetType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(targetType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(targetType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            // The pending fields are cleared after the immediate set, so a later dialog or result
            // callback cannot repeat it.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261578.PlaylistManager.action.LOAD", null, this,
                                   Radio261578_PlaylistManager.class);

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // onCreate passes 0 when a track info dialog is being restored and 86400000, which is 24
        // hours in milliseconds, otherwise; onRestart uses 24 hours.
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the pending fetch, then on the UI thread closes progress dialog 3, fills the
     * trackInfo fields and shows dialog 2. Because pendingTask is cleared first, a late cancel of
     * the progress dialog finds no task and does nothing.
     */
    private void showTrackInfo(AudioItem item, final StreamStatus status)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            final AudioItem trackItem = item;

            handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Closing dialog 3 here ends the "getting track info" progress dialog,
                            // both on success and on the error path.
                            removeDialog(3);

                            trackInfoTitle = "";
                            trackInfoArtist = trackItem.artist;
                            trackInfoAlbum = trackItem.album;
                            trackInfoYear = trackItem.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = "";

                            // A null status or the empty status means there is no stream data:
                            // only the item's title is shown, with no status block.
                            if ((status == null) || (status == StreamStatus.empty()))
                            {
                                trackInfoTitle = trackItem.title;
                                trackInfoShoutcast = "";
                            } else
                            {
                                // With a status, the song title follows the station title after a
                                // blank line. Example: "Station" + separator + separator + "Song".
                                // An empty song title leaves the station title alone.
                                String lineSeparator = System.getProperty("line.separator");
                                String description = status.getSongTitle();

                                if (description.length() > 0)
                                {
                                    trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + status.getSongTitle();
                                } else
                                {
                                    trackInfoTitle = trackItem.title;
                                }

                                // online is an int, and any non-zero value counts as online.
                                int statusId = (status.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;

                                trackInfoShoutcast = getString(statusId) + lineSeparator +
                                                     getString(R.string.metadata_current_listeners,
                                                               status.currentListeners,
                                                               status.uniqueListeners) + lineSeparator +
                                                     getString(R.string.metadata_peak_listeners, status.peakListeners) + lineSeparator +
                                                     getString(R.string.metadata_max_listeners, status.maxListeners) + lineSeparator +
                                                     getString(R.string.metadata_bitrate, status.bitrate);
                            }

                            trackInfoDescription = trackItem.description;

                            trackInfoScrollY = 0;
                            // showingTrackInfo is set before showDialog, because onPrepareDialog
                            // fills dialog 2 only while it is true.
                            showingTrackInfo = true;

                            showDialog(2);

                            isNewBadHtml(trackItem.uri);
                        }
                    });
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * the same object, stores it under PLAYLIST_MODE, and shows the rationale as a toast when it
     * is non-empty. The options menu passes null for a silent change.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String rationale)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                String key = "PLAYLIST_MODE";

                editor.putString(key, mode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }

        if ((rationale != null) && (rationale.length() > 0))
        {
            showToast(rationale);
        }
    }

    /**
     * Sends the repeat mode through the service's setter, sets it on the local playlist, stores it
     * under REPEAT_MODE and toasts any rationale. A playlist loaded later still has its repeat
     * reset to OFF by PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String rationale)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                String key = "REPEAT_MODE";

                editor.putString(key, mode.name());
                editor.commit();
            }
        }

        if (rationale != null && rationale.length() > 0)
        {
            showToast(rationale);
        }
    }

    /**
     * OK and Cancel share the same click listener, which tells them apart by the button argument.
     * Back or outside dismissal goes to cancelListener instead, so callers must clear their
     * pending state in both.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        AlertDialog.Builder dialogBuilder = builder.setMessage(message);

        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * Shows exactly one of play and pause. Example: if the service is playing another playlist,
     * playing is true but showPause is false, so play is shown.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = (playing && isPlayingCurrentPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; null gives false. Example:
     * with lastBadHtml null, any stream URI returns true.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean isNew = false;

        if (html != null)
        {
            if (!html.equals(lastBadHtml))
            {
                isNew = true;
            }
        }

        return isNew;
    }

    /**
     * Writing system sound settings needs a user toggle from Android M onward. On OK the system
     * write-settings screen opens for this app's package with request code 50. onActivityResult
     * case 50 then continues to the storage step, and a refusal or dismissal clears the pending
     * request.
     */
    private void requestWriteSettings(final int targetCode, final int targetType)
    {
        pendingRequestCode = targetCode;
        pendingRequestType = targetType;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                          new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The package URI opens the settings screen directly for this app
                            // instead of the full list of apps.
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            settingsIntent.setData(Uri.parse("package:com.teldalio.musicradio"));
                            startActivityForResult(settingsIntent, 50);
                            break;
                        }
                    }
                },
                          new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so a new message replaces the shown text instead of queuing another
     * toast. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // The toast is created lazily with empty text, and the real message is set just below.
            if (toast == null)
            {
                toast = Toast.makeText(Radio261578.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means use the toolbar theme's text color. If the theme has no such attribute, the last
     * color is kept, starting from 0xDFFFFFFF.
     */
    private void applyThemeColor(int color)
    {
        // If we got the placeholder color, use the default
        if (color == -1)
        {
            // A value of 0 means the toolbar theme attribute is not resolved; the previous
            // lastThemeColor is then kept.
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (attr != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                lastThemeColor = color;
            }
        } else
        {
            lastThemeColor = color;
        }

        // The accent starts as lastThemeColor and is replaced by the theme's accent color when the
        // attribute resolves, with lastThemeColor passed as the fallback.
        toolbarAccentColor = lastThemeColor;

        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (attr != 0)
        {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), lastThemeColor);
        }

        // Set specific layout colors
        ImageView button = (ImageView)findViewById(R.id.play);

        if (button != null)
        {
            // SRC_IN tints the icon with the color while keeping the icon's own transparent shape.
            button.setColorFilter(lastThemeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);

        if (button != null)
        {
            button.setColorFilter(lastThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(lastThemeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(lastThemeColor);
        }

        button = (ImageView)findViewById(R.id.stop);

        if (button != null)
        {
            button.setColorFilter(lastThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and the device has telephony for ringtones. Only then does it
     * start SetRingtoneService with the item, the playlist folder and the sound type. Each failed
     * check shows its own toast.
     */
    private void setRingtoneFromItem(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    // Live streams cannot become a sound; the toast names the requested kind
                    // through ringtoneTypeLabel.
                    if (item.type.isLiveStream())
                    {
                        String text = ringtoneTypeLabel(type);

                        Toast.makeText(Radio261578.this,
                                       getString(R.string.unable_to_set_live_stream, text),
                                       Toast.LENGTH_LONG).show();
                    } else
                    {
                        // Devices without a phone radio cannot set a ringtone, but notification
                        // and alarm sounds still go ahead.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(Radio261578.this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        } else
                        {
                            Intent intent = new Intent(Radio261578.this, SetRingtoneService.class);

                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else
                {
                    Toast.makeText(Radio261578.this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(Radio261578.this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else
        {
            String text = ringtoneTypeLabel(type);

            Toast.makeText(Radio261578.this,
                           getString(R.string.unable_to_set_no_external_storage, text),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily and does nothing if the layout has no time view.
     */
    private void setTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Plays the row at index. It moves the local cursor, hands the playlist to the service with
     * auto-play off, and sends a play command with TRACK_INDEX through startService, so the
     * service keeps running after unbinding. It does nothing when the adapter, the item or the
     * service is missing.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item is checked through the adapter, so a row that the adapter does not return is
        // not played even if the playlist has it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // The play intent is also reused for bindService below when no binding exists.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
                startService(intent);

                // Remove track title so we can start updating it immediately
                trackTitleView = null;

                // serviceStarted is set before binding so onStart does not bind a second time
                // while this connection is pending; if the service is already bound, the UI is
                // refreshed at once.
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so onSaveInstanceState still keeps the
     * latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts.
     */
    private String ringtoneTypeLabel(int type)
    {
        int typeId = 0;

        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
            typeId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            typeId = R.string.ringtone;
            break;

        default:
            // Only alarm, notification and ringtone are accepted; any other type throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeId);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards, then shows the refresh spinner. The result arrives as PLAYLIST_EXPANDED, or as
     * ERROR with ERROR_EXPANDING, and both hide the spinner.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261578.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Radio261578_PlaylistManager.class);
        // A fallback playlist with this screen's name, shuffle mode, repeat OFF and owner class is
        // placed in the manager before expanding, so getCurrentPlaylist has a playlist with these
        // settings from the start.
        Playlist.PlaylistBuilder fallbackPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        String fallbackKey = null;

        fallbackKey = "Radio261578/radio_playlist_50";
        fallbackPlaylistBuilder.name = fallbackKey;
        fallbackPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        fallbackPlaylistBuilder.shuffleMode = getPlaylistMode();
        fallbackPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        fallbackPlaylistBuilder.ownerClassName = getClass().getName();

        Playlist fallbackPlaylist = fallbackPlaylistBuilder.build();

        Radio261578_PlaylistManager.setCurrentPlaylist(fallbackPlaylist);

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261578_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261578_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261578_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261578_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // With SAVE_AFTER_EXPANDING the manager writes the file itself, which is why the expanded
        // handler does not call savePlaylist.
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshMenu();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, then runs a pending
     * auto-play at most once. Example: launched with AutoPlayTrack=4 while the service is paused
     * on another list, track 4 plays; paused on this same list, nothing plays and the index is
     * still cleared.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context, item click listener and context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_radio261578));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored after the adapter is set, so the saved row exists when
        // scrolled to.
        restoreListIndex();

        // Start a pending auto-play
        if ((playlist != null) && (audioService != null))
        {
            // An explicit track index takes priority; autoPlayPending plays track 0 only when no
            // index is waiting.
            if (autoPlayTrackIndex >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only if the service is stopped, or if it is paused on a
                // different playlist. The pending request is consumed either way, so it never
                // fires twice.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending)
            {
                // Same state check as the indexed case: play only when the service is stopped, or
                // paused on a different playlist.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference file that stores the shuffle and repeat modes. It is separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the listIndex saved by savePlaybackState, or to the top when none is stored.
     */
    private void restoreListIndex()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int firstItem = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index in
     * activity-private preferences. Nothing is saved until the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this screen, whether or not
     * audio is playing. Most UI updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android M, writing system settings is granted at install, so the check is only made
     * from M onward.
     */
    private boolean canWriteSettings()
    {
        boolean can = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * Assumes telephony when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (tm != null)
        {
            int type = tm.getPhoneType();

            if (type == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view while a playlist expansion runs. Before the options
     * menu exists, progressWhenReady defers this to onCreateOptionsMenu.
     */
    private void showRefreshMenu()
    {
        boolean pending = true;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }

        progressWhenReady = pending;
    }

    private void hideRefreshMenu()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // The deferred flag is cleared too, so a menu created later does not expand the item
        // again.
        progressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. It fetches the title when the cached title
     * view was cleared, shows the position or "0:00", starts the progress loop while playing, and
     * sets the play and pause buttons.
     */
    private void updateNowPlayingUi()
    {
        if ((audioService != null) && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                // A null trackTitleView, cleared by playTrack or onStop, triggers a fresh title
                // from the service; otherwise the current title stays.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                // Update time display.
                if (audioService.isPlaying() && (currentTimeView != null))
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands `playlist` to the manager's static slot before starting the SAVE command, so the save
     * writes this list to PLAYLIST_FILE.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261578.PlaylistManager.action.SAVE", null, this,
                                   Radio261578_PlaylistManager.class);

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio261578_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and playback state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Without a service or a loaded list nothing happens; with no service playlist, the loaded
        // list is handed over directly.
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                // The service list is compared with `playlist`; the receivers assign the loaded
                // list to that field just before calling here, so both name the same list in those
                // paths.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playing an unrelated list keeps it, and the method returns without
                    // handing over the loaded one.
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise the item is searched for in the loaded list, first by item
                    // and then by URI. Example: the service index is 3 but the item there differs,
                    // and the current item is found at 7, so the loaded list moves to 7.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = loadedPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the loaded list, leaves the loaded list's
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the rows show playing or paused correctly.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns "radio_event", the lowercased activity type plus "_event".
     */
    private static String getEventName()
    {
        String eventName = "Radio".toLowerCase() + "_event";

        return eventName;
    }

// Event handlers

    @Override
    public void onItemClick(int index)
    {
        // A negative index means no row position and is ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and every
     * item id is the row index. onContextItemSelected reads both back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && (playlist.isValidIndex(index)))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                String title = item.title;

                menu.setHeaderTitle(title);
                // The info entry is offered only when the row has an item; a null item gets the
                // generic header and no info entry.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed)
            {
                // Ringtone needs both the allow flag and a phone radio, matching the check in
                // setRingtoneFromItem.
                if (hasTelephony())
                {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Radio261578_activity_title);

        return title;
    }

// Derived methods

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] array = getResources().getStringArray(R.array.activity_000_classes);

        return array;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean reachable = activityHelper.isReachable(this, "material");

        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. Permission is checked again
     * with canWrite rather than trusting resultCode, and a still-pending request then goes on to
     * the storage step; otherwise it is dropped. Every code is also passed to the base class.
     */
    @Override
    public void onActivityResult(int targetCode, int resultCode, Intent data)
    {
        switch (targetCode)
        {
        case 50:
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1))
                {
                    requestStorageThenSet(pendingRequestCode, pendingRequestType);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
            break;
        }

        super.onActivityResult(targetCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop are sent to the service as intents.
     * Previous and next go to the service when it holds this list, and otherwise move the local
     * cursor and redraw. Shuffle toggles, and repeat steps OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play first hands the local list to the service, so pressing play always
                    // plays this screen's playlist even if another was loaded.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // The current index is sent as stored, and 0 is used when there is no
                    // playlist.
                    intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev)
            {
                // Handle previous button
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null)
                {
                    // Without the service on this list, only the local cursor moves and the rows
                    // are redrawn; nothing starts playing.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next)
            {
                // Handle next button
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle)
            {
                // Handle shuffle indicator
                Playlist.ShuffleMode currentMode = getPlaylistMode();

                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the toggle always
                // has two states.
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                // Handle repeat indicator
                Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Without a playlist the current mode reads as OFF, so the first press selects
                // ONE_TRACK.
                switch (currentMode)
                {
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
     * Item id is the row index and group id is the action. Groups that are not handled, and an
     * item id of -1, fall through to the base class. The sound groups go to the storage step when
     * settings can be written, and otherwise ask for write-settings permission first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        boolean result = false;

        // An item id of -1 means the entry carries no row index.
        if (index != -1)          // No menu ID specified
        {
            result = true;

            switch (item.getGroupId())
            {
            case 1:                     // Ringtone
                if (ringtoneAllowed)
                {
                    // Both permission paths store the group and index in the pending fields, and
                    // onActivityResult or onRequestPermissionsResult carries them on.
                    if (canWriteSettings())
                    {
                        requestStorageThenSet(1,
                                              index);
                    } else
                    {
                        requestWriteSettings(1,
                                             index);
                    }
                }
                break;

            case 2:                     // Notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSet(2,
                                              index);
                    } else
                    {
                        requestWriteSettings(2,
                                             index);
                    }
                }
                break;

            case 3:                     // Alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSet(3,
                                              index);
                    } else
                    {
                        requestWriteSettings(3,
                                             index);
                    }
                }
                break;

            // The share text comes from describeTrack for the chosen row, or the default station
            // name as the fallback, and is sent as plain text.
            case 4:                     // Share
                if (shareAllowed)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            String trackName = describeTrack(trackItem);

                            if (trackName.length() == 0)
                            {
                                trackName = getString(R.string.listening_to, StationNames.getName(this, defaultStation));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else
                        {
                            Toast.makeText(Radio261578.this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(Radio261578.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Start a Send intent with this data
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Download then play: a PendingIntent that plays this row on the audio service is
            // handed to the cache service to fire after the download. It carries the track index,
            // player type 3, the playlist id, the manager action prefix, the title, and a pending
            // load intent for the saved playlist.
            case 11:                    // Download and play track
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);

                    if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the load and play intents stay distinct.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);

                        playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio261578_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                        }

                        // The load intent lets the audio service reload this screen's saved
                        // playlist when the download finishes.
                        Intent loadIntent = Radio261578_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);

                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // With flags 0, getService can return null; that case shows the
                        // unable-to-start toast.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true starts it with the same play intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(trackItem.uri, false, true, playPendingIntent);
                            } else
                            {
                                Intent intent =
                                    new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);

                                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download with no auto-play; live streams and items that are not downloadable
            // are skipped.
            case 12:                    // Download track
                if (playlist != null)
                {
                    AudioItem trackItem = null;

                    trackItem = playlist.getItem(index);

                    if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(trackItem.uri);
                        } else
                        {
                            Intent intent =
                                new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);

                            intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19:                    // Delete track
                if (playlist != null)
                {
                    AudioItem trackItem = null;

                    trackItem = playlist.getItem(index);

                    if (trackItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent =
                                new Intent("com.teldalio.musicradio.AudioCache.action.DELETE",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);

                            intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else
                        {
                            audioCacheService.deleteItem(trackItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one this entry does nothing.
            case 13:                    // Cancel download
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem trackItem = null;

                    trackItem = playlist.getItem(index);

                    if (trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // When the row is the service's current track on this list, playback stops and the
            // saved progress is reset to 0. For any other row only the saved progress is reset,
            // and that needs the cache service. The list is redrawn when something changed.
            case 18:                    // Restart playlist item
                if ((audioService != null) && (playlist != null))
                {
                    boolean wasChanged = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }

                        wasChanged = true;
                    } else if (audioCacheService != null)
                    {
                        // Make sure the cached track's save position is changed
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        wasChanged = true;
                    }

                    if (wasChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Stop and pause apply only to the service's current item on this list; other rows are
            // ignored.
            case 17:                    // Stop playlist item
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 16:                    // Pause playlist item
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Both open entries behave like tapping the row.
            case 14:                    // Open playlist item
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Setting pendingItem before showDialog(3) makes onPrepareDialog start the metadata
            // fetch.
            case 6:                     // Show track info
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null)
                    {
                        pendingItem = trackItem;

                        showDialog(3);
                    }
                }
                break;

            default:
                result = false;
                break;
            }
        }

        // Anything not handled here goes to the base class.
        if (!result)
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the screen. It inflates the controls, wires the buttons, sets up the list, restores
     * dialog and menu state from the bundle and reads the auto-play index. When the manager is
     * idle it loads the saved list (expandable) or builds it from the arrays; when the manager is
     * busy it only restores the refresh flags. Loaded results reach the receiver registered in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Every receiver in this class registers with this local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio261578_activity_title);

        // The controls stub is replaced by the radio controls layout when the stub exists.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            View subView = stub.inflate();

            if (subView == null)
            {
                subView = stub;

                subView.setVisibility(View.GONE);
            }
        }

        // Configure UI to respond to commands
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view: the calls below dereference it without a
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Perf tweaks
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default station is looked up once; it is used for the share text when no track name
        // is available.
        if (defaultStation == -1)
        {
            defaultStation = StationNames.getDefaultId(this);
        }

        // Restore track info state
        boolean restoringTrackInfo = false;

        // A non-null pendingItem means a fetch was running, so it counts as restoring track info
        // just like an open dialog.
        if (savedState != null)
        {
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = savedState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // Handle track selection
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is off by default; only the launch intent's track index can start
        // playback.
        autoPlayPending = false;

        // If a load or expansion is still running, for example from before a rotation, no second
        // one starts; its broadcast will deliver the playlist.
        if (!Radio261578_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Radio261578_track_types,
                                                       R.array.Radio261578_track_files);

            if (playlistExpandable)
            {
                // Expandable lists get the refresh action in the options menu.
                needRefreshAction = true;

                long maxAge = 0;

                // A zero age is used while a track info dialog is restored; otherwise a saved file
                // up to 24 hours old is accepted.
                if (!showingTrackInfo && !restoringTrackInfo)
                {
                    maxAge = 86400000L;
                }

                loadPlaylistWithMaxAge(maxAge);
            } else
            {
                // A list that is not expandable is built synchronously from the four arrays, with
                // no file and no broadcast, and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                String key = null;

                key = "Radio261578/radio_playlist_50";
                builder.name = key;

                Playlist.PlaylistBuilder radioBuilder = builder.addTracks(this,
                                                                          R.array.Radio261578_track_files,
                                                                          R.array.Radio261578_track_titles,
                                                                          R.array.Radio261578_track_descriptions,
                                                                          R.array.Radio261578_track_types);

                radioBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                radioBuilder.shuffleMode = getPlaylistMode();
                radioBuilder.repeatMode = Playlist.RepeatMode.OFF;
                radioBuilder.ownerClassName = getClass().getName();

                playlist = radioBuilder.build();

                refreshPlaylistView();
            }
        } else
        {
            // With no bundle to restore from, expandability is worked out again; otherwise the
            // bundle's values stand.
            if (savedState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Radio261578_track_types,
                                                           R.array.Radio261578_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running keeps its spinner visible on the new instance.
            if (Radio261578_PlaylistManager.isExpanding(this))
            {
                showRefreshMenu();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the toolbar theme's text color.
        applyThemeColor(-1);
    }

// Protected methods

    @Override
    protected Dialog onCreateDialog(int dlgId)
    {
        // Creates the two managed dialogs. Id 2 wraps a freshly inflated info view, kept in
        // trackInfoView for onPrepareDialog; id 3 is an indeterminate progress dialog whose cancel
        // stops the fetch. Managed dialogs are created once and prepared each time they are shown.
        Dialog dlg = null;

        switch (dlgId)
        {
        case 2:                       // Track info dialog
            LayoutInflater li = LayoutInflater.from(this);

            trackInfoView = li.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
            AlertDialog.Builder dialogBuilder = builder.setTitle(R.string.track_info_dialog_title);

            dialogBuilder.setView(trackInfoView);
            dialogBuilder.setPositiveButton(android.R.string.ok,
                                 new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    });
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
            dlg = dialogBuilder.create();
            break;

        case 3:
            ProgressDialog progressDlg = new ProgressDialog(this);
            String message = getString(R.string.getting_track_info);

            progressDlg.setMessage(message);
            progressDlg.setIndeterminate(true);
            progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancel acts only while a task is running; once showTrackInfo has
                            // cleared pendingTask, a cancel does nothing.
                            if (pendingTask != null)
                            {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
            dlg = progressDlg;
            break;

        default:
            // Call the base class method for all others
            dlg = super.onCreateDialog(dlgId);
            break;
        }

        return dlg;
    }

    /**
     * Keeps share as an always-visible action with its icon, and keeps or removes the refresh item
     * according to needRefreshAction. A spinner deferred by progressWhenReady is applied once
     * refreshItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share option will show as an action
        if (showShareAction == true)
        {
            MenuItem action = menu.findItem(R.id.share);

            if (action != null)
            {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (action != null)
                {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // Handle refresh menu
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                showRefreshMenu();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels any running metadata fetch and drops the pending item and the service reference;
     * unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items. Refresh saves the list position and rebuilds the playlist from
     * resources. The repeat items act only when a playlist exists. Share composes text from the
     * now-playing service, else the current local track, else the station name. Unhandled items go
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;

        case R.id.share:
            String trackName = "";

            if ((audioService != null) && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();

                // The no-track placeholder is never shared as a title; only the URI or the station
                // fallback remains.
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                {
                    trackName = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if ((currentItem != null) && currentItem.hasShareableUri())
                {
                    if (trackName.length() > 0)
                    {
                        trackName += " ";
                    }

                    trackName += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                trackName = describeTrack(playlist.getCurrentItem());
            }

            if (trackName.length() == 0)
            {
                trackName = getString(R.string.listening_to, StationNames.getName(this, defaultStation));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(sendIntent);
            result = true;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }

            result = true;
            break;

        default:
            break;
        }

        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the scroll position and player state on every pause, so restoreListIndex can return to
     * them.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainedConfig = false;
    }

    /**
     * Fills the info dialog or starts the metadata fetch. For dialog 2, each section is shown only
     * when its text is non-empty. For dialog 3, a live stream with a new URI gets stream status
     * and other streams get the empty status. Asset tracks are read through an asset file
     * descriptor and remote tracks through StreamInfoTask. Every result ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dlgId, Dialog dlg)
    {
        super.onPrepareDialog(dlgId, dlg);

        switch (dlgId)
        {
        case 2:                       // Track info dialog
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView = null;
                View heading = null;
                View line = null;
                View text = null;

                // Title
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    // An empty title shows the no-title string instead of a blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    } else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        ((TextView)text).setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        ((TextView)text).setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        ((TextView)text).setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        ((TextView)text).setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        ((TextView)text).setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; the saved offset is applied then.
                            scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:                       // Fetch track info
            if (pendingItem != null)
            {
                final AudioItem pending = pendingItem;

                // If this is a stream, try to get the stream status before
                // displaying dialog
                if (pending.type.isLiveStream())
                {
                    // Only a stream URI that differs from lastBadHtml gets a status request;
                    // otherwise the info shows at once with the empty status.
                    if (isNewBadHtml(pending.uri) == true)
                    {
                        pendingItem = pending;

                        StreamInfoTask2.Listener callback =
                            new StreamInfoTask2.Listener()
                            {
                                @Override
                                public void onStreamStatus(final StreamStatus status)
                                {
                                    showTrackInfo(pending, status);
                                }
                            };

                        StreamInfoTask2 task =
                            new StreamInfoTask2(callback);

                        pendingTask = task;
                        task.execute(pending.uri);
                    } else
                    {
                        // No metadata; show status
                        showTrackInfo(pending, StreamStatus.empty());
                    }
                } else
                {
                    pendingItem = pending;

                    TrackInfoTask.Listener callback =
                        new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year)
                            {
                                // A copy carries the tags, so the playlist item keeps its own title.
                                AudioItem tags = new AudioItem();
                                // The metadata title is used when present and the item's own title
                                // otherwise; album, artist and year are taken as returned.
                                tags.title = title != null && title.length() > 0 ? title : pending.title;
                                tags.album = album;
                                tags.artist = artist;
                                tags.year = year;
                                tags.description = pending.description;
                                showTrackInfo(tags, null);
                            }
                        };

                    // Local track -- see if we can get metadata
                    if (pending.isAsset() == true)
                    {
                        AssetInfoTask task =
                            new AssetInfoTask(callback);

                        pendingTask = task;

                        try
                        {
                            String path = pending.uri;

                            // A non-empty playlist folder prefixes the asset path. Example: folder
                            // "music" and URI "a.mp3" open "music/a.mp3".
                            if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder))
                            {
                                path = playlist.folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);

                            task.execute(afd);
                        } catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending task is dropped and the
                            // item's own fields are shown through the handler.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                showTrackInfo(pending, StreamStatus.empty());
                                            }
                                        });
                            }
                        }
                    } else
                    {
                        StreamInfoTask task =
                            new StreamInfoTask(callback);

                        pendingTask = task;
                        task.execute(pending.uri);
                    }
                }
            } else
            {
                // No pending item, for example after a recreation that came after the fetch had
                // finished, so the empty progress dialog is removed after prepare returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Codes 1, 2 and 3 set the matching sound for the pending row when the first result is
     * granted. An empty results array, from an interrupted request, counts as denied. The pending
     * fields are cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int targetCode, String[] permissions, int[] results)
    {
        switch (targetCode)
        {
        case 1:
            if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
            {
                setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
            {
                setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
            {
                setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(targetCode, permissions, results);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Only expandable lists are refreshed. A manager status of EXPANDED rebuilds from resources;
     * SAVED reloads a file up to 24 hours old. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status =
                Radio261578_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedConfig = true;

        Object result = super.onRetainCustomNonConfigurationInstance();

        return result;
    }

    /**
     * Saves the dialog, menu and title state under the keys that onCreate reads. The info dialog's
     * live scroll offset is taken first so it is restored exactly.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Track info dialog state. Update current values from dialog if possible
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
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

    /**
     * Reads the player type, binds the audio service with START and player type 3 unless it is
     * already bound or a bind is pending, registers the three receivers if they are not registered
     * yet, and refreshes the now-playing display.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;

            Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receivers
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");

            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261578.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.teldalio.musicradio.Radio261578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261578.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * task, unbinds and unregisters everything set up in onStart, and drops the cached title view
     * and seek bar so they are looked up again. Unbinding does not stop a service that was started
     * with startService.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist when we leave this activity unless the playlist manager is busy with it
        if (playlistExpandable && !Radio261578_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service; the service itself is not stopped here
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * A color of -1 means no swatch, so the controls background stays as it is; the accent color,
     * or -1 for the theme default, is passed on to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            // Set specific layout colors
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Connection to the AudioCacheService
    class AudioCacheServiceConnection implements ServiceConnection
    {
        /**
         * Takes the cache service from the binder's reference, marks it bound, and points it at
         * the shared cache file before preloading this screen's own cache file.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261578_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            infoTask = null;
        }
    }

    // Connection to the AudioService
    class AudioServiceConnection implements ServiceConnection
    {
        /**
         * Takes the service from the binder, refreshes the display and restarts the blinker when
         * paused on this list, then reconciles playlists. An empty service list receives ours, and
         * a matching one is adopted so both sides share one object. After that any pending
         * auto-play runs. Unlike refreshPlaylistView, the autoPlayPending path here plays track 0
         * without checking the service state.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // If this playlist matches the currently-playing playlist,
            // use that one. Otherwise hand the local playlist to the service.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist))
                {
                    // After this the screen and the service share one playlist object, so cursor
                    // moves from the previous and next buttons also change the service's list.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Update RecyclerView
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        /**
         * Only the bound flag is cleared; the audioService field keeps its value until onDestroy
         * sets it to null.
         */
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    }

}
