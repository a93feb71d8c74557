/*
 * Runs the radio playlist screen. It binds to AudioService, reconciles its own playlist with the
 * one the service holds, and updates the title, time, seek bar, play/pause buttons and list rows
 * from local broadcasts. The playlist is either built inline from resource arrays or loaded and
 * expanded by Radio261592_PlaylistManager, whose results arrive as broadcasts. onStart binds and
 * registers the receivers, and onStop saves, unbinds and unregisters them. Context-menu and
 * toolbar actions start the ringtone, cache, share and track-info flows, and ringtone actions
 * first pass through permission dialogs that keep their request in shared pending fields.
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
import java.lang.ref.WeakReference;

/**
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls with a playlist position.
 */
public class Radio261592 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Dialog ids used with showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
   * them.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to continue a
   * pending ringtone request.
   */
  private static final int APP_SETTINGS_CHANGE_PERMISSION = 50;

  /**
   * Starts at -1 and is replaced with StationNames' default id in onCreate; share actions use it
   * to name the station when there is no track text.
   */
  int stationId = -1;
  /**
   * Together with pendingTrackIndex, holds the ringtone action (1 ringtone, 2 notification, 3
   * alarm) and the playlist position while permission dialogs are open; -1 means nothing is
   * pending, and every outcome of a dialog or permission result resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Mirrors the text last put in the title view, even when the view was not found; it is saved in
   * instance state and compared with the no_track string to decide whether a stop may clear it.
   */
  private String statusText;

  private static boolean initialized = true;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private int controlsBackgroundColor;
  /**
   * A single Toast is kept so that repeated shuffle or repeat toggles replace the text of the
   * visible toast instead of queueing new ones.
   */
  private Toast toast = null;

  /**
   * Both colours are overwritten by applyThemeColor, which runs at the end of onCreate and again
   * when the toolbar swatch is ready.
   */
  private int themeColor = -536870913;
  private int accentColor = -536870913;

  /**
   * Local broadcast manager; the three receivers are registered with it in onStart and
   * unregistered in onStop.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding
   * stops onStart from issuing a second bindService while one is still pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioService audioService;
  /**
   * On connect this adopts or seeds the service's playlist, refreshes the now-playing UI and
   * carries out any autoplay request. The order matters because playTrack needs both the service
   * and the shared playlist in place.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through a reference whose get() can return null, which is
      // why every later block checks audioService again.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;

      updateNowPlayingUi();
      if (audioService != null) {
        if (isPlayingThisPlaylist()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused &&
              timeBlinker != null) {
            // If we got a paused track in the service, show the pause time as blinking.
            timeBlinker.start();
          }
        }
      }

      // Three cases: if the service already holds a non-empty playlist that isSameAs this one, the
      // service's object is adopted so that both share its current index and state. If the service
      // holds no playlist or an empty one, this playlist is pushed into it. If it holds a
      // different non-empty playlist, neither side is changed.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            // If the playlist in the audio service has been populated, use that playlist.
            playlist = servicePlaylist;

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Ensure the playlist is bound.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            // The adapter is null until bindPlaylistToList has run, for example while the manager
            // is still loading; in that case the adopted playlist is bound later.
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // If we're binding to a service with no playlist, set the playlist into the service.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // If a track was requested, start playing it.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  /**
   * On connect it records the cache service, selects one cache data file by name and preloads
   * another, so later cache lookups in CacheSyncTask and in the context menu can use it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;

      audioCacheService.changeCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Radio261592_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Dropping cacheNotifier here means nothing keeps notifying through a disconnected cache
      // service.
      cacheBound = false;
      cacheNotifier = null;
    }
  };

  /**
   * These receivers are created lazily in onStart and set back to null in onStop, so each visible
   * period registers exactly one instance of each.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private TrackInfoLoader cacheNotifier;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cancelled and released in onStop, so its loop stops at the next isCancelled check and
   * onPostExecute does no UI work.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * needRefresh decides whether the refresh menu item is kept; progressPending records a request
   * to show the refresh spinner made before the menu existed, and onCreateOptionsMenu replays it.
   */
  private boolean needRefresh;
  private MenuItem refreshMenuItem;
  private boolean progressPending;
  private TextView currentTimeView;
  private SeekBar seekBar;

  // Parameter to receive which track to play on autoplay.
  private int autoPlayTrack = -1;

  // If autoplay is enabled, start the first file.
  private boolean autoPlayFirst;

  // Whether or not this instance is being retained for a configuration change.
  private boolean retainingInstance;

  // Whether this playlist can be expanded.
  private boolean playlistExpandable;

  // The playlist view and its layout manager.
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Null until it is built inline or delivered by the manager; it may later be replaced by the
   * service's own object, so identity with the service's playlist can change at runtime.
   */
  private Playlist playlist;

  /**
   * Gates for the optional context-menu entries and the toolbar share action. None is reassigned
   * in this class, so among the optional context entries only share is added.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  private ImageButton playButton;
  /**
   * Flipped after every tick, so the time view alternates between visible and invisible; that
   * produces the blinking elapsed time shown while paused.
   */
  private boolean timeBlinkVisible = false;
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (timeBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  /**
   * A background task that synchronizes the cache state of the playlist's items.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute(), because doInBackground dereferences it immediately.
     */
    Radio261592 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean listUpdated = false;

      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean connected = NetworkState.isConnected();

        if (activity.audioService != null) {
          // When the service plays another playlist, a placeholder from AudioItem.empty() is used
          // as the current item, so the isCurrent comparison below is made against it instead of
          // against a real track.
          boolean sameAsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = sameAsPlaylist ? activity.audioService.getCurrentItem() :
              AudioItem.empty();

          // The loop checks isCancelled on each pass, so a cancel from onStop ends it at the next
          // item.
          for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              // The item's uri is the key for every cache-service lookup and update.
              String id = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);

              if (activity.audioCacheService.isItemPresent(id)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(id);

                // A pinned item keeps its pin only while its file still exists on
                // disk.
                if (cacheItem.pinned) {
                  boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                  if (!fileExists) {
                    // If there is no file in storage, remove the pin. Otherwise, this file is cached.
                    activity.audioCacheService.setItemFlag(id, false);
                    listUpdated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                  if (fileExists) {
                    // If there is a file in storage, set the item as cached. Otherwise, clear the status.
                    activity.audioCacheService.setItemFlag(id, true);
                  }
                  else {
                    activity.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                  }

                  listUpdated = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;

                // Start loading queued items.
                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                  // See if we can download this item.
                  boolean canDownload = item.isDownloadable() && !item.type.isLiveStream();

                  if (canDownload) {
                    activity.audioCacheService.download(item.uri);
                  }
                }
                else if (cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING) {
                  if (!sameAsPlaylist || !isCurrent) {
                    activity.audioCacheService.setItemState(id, CacheItem.CacheState.STOPPED);
                    listUpdated = true;
                  }
                }
              }

              // Update the current file state, if necessary.
              if (sameAsPlaylist && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemState(id, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.audioCacheService.setItemState(id, CacheItem.CacheState.PLAYING);
                  }

                  listUpdated = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemState(id, CacheItem.CacheState.PAUSED);
                  listUpdated = true;
                }
              }
            }
          }
        } else {
          // Same disk reconciliation as above, used when no audio service is bound, so no playing
          // states are touched.
          for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String id = item.uri;

              if (activity.audioCacheService.isItemPresent(id)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(id);

                if (cacheItem.pinned) {
                  boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                  if (!fileExists) {
                    // If there is no file in storage, remove the pin. Otherwise, this file is cached.
                    activity.audioCacheService.setItemFlag(id, false);
                    listUpdated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                  if (fileExists) {
                    // If there is a file in storage, set the item as cached. Otherwise, clear the status.
                    activity.audioCacheService.setItemFlag(id, true);
                  }
                  else {
                    activity.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                  }

                  listUpdated = true;
                }
              }
            }
          }
        }
      }

      return listUpdated;
    }

    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final void onPostExecute(Object result) {
      // The result is the Boolean produced by doInBackground; rows are redrawn on the UI thread
      // only when the task was not cancelled and something changed.
      Boolean updated = (Boolean)result;

      if (!isCancelled()) {
        if (updated && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

          if (adapter != null) {
            // Inform the adapter to refresh its content.
            adapter.notifyDataSetChanged();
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
      // Every broadcast is dropped while the service holds a different playlist, so another
      // screen's playback never changes this screen's controls.
      final String action = intent.getAction();

      // Don't need to show this if there's another music stream being played.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
        intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a null or
        // unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          // Preparing resets the seek bar and time to 0:00, stops any pause blink and makes the
          // time visible again, and passes true so the pause button is shown.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);

            if (timeBlinker != null && currentTimeView != null) {
              timeBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            break;

          case Playing:
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            if (timeBlinker != null && currentTimeView != null) {
              timeBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          // onStop sets seekBar to null, so it is looked up again here before being reset.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (timeBlinker != null && currentTimeView != null) {
              timeBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            // Don't clear the status text if it contains something useful.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          // Paused leaves the last position on screen and starts the blinker, which toggles the
          // time view.
          case Paused:
            updatePlayPauseButtons(false);
            if (timeBlinker != null) {
              timeBlinker.start();
            }
            break;

          default:
            break;
        }

        // The rows are redrawn after every state change so that each row's playing or paused
        // marker follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
        // The position is in the same units that TimeFormatter.format takes; when the seek bar is
        // missing, only the time text is updated.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);

          setTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");

        // Only change the state text if there's something in the broadcast.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null) {
          if (audioService.getState() == AudioService.PlaybackState.Stopped) {
            // Don't clear the status text if it contains something useful.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        }

        setTrackTitle(text);
      }
      else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");

        // A null error message leaves the current title unchanged.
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
      }
      else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies the results that Radio261592_PlaylistManager reports for the load, expand and error
   * requests made by startPlaylistLoad and expandPlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.teldalio.musicradio.Radio261592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it says whether the service held the
        // old playlist or no playlist at all; only then is the service switched to the new object.
        boolean sameAsServicePlaylist = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist));
        // Each loaded playlist starts with repeat OFF and keeps the shuffle mode from
        // getShuffleMode, which reads the playlist being replaced, or the service's mode, or
        // SEQUENTIAL.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist managerPlaylist = Radio261592_PlaylistManager.getCurrentPlaylist();

        if (managerPlaylist != null) {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service's current track is copied into the new object before the list is bound, so
          // the row for the playing track is highlighted from the first draw.
          syncServicePlaylist(playlist);

          bindPlaylistToList();
          // The loaded playlist is written back through the manager's SAVE action.
          savePlaylist();

          if (sameAsServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateNowPlayingUi();

          // If we got a paused track in the service, show the pause time as blinking.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
              AudioService.PlaybackState.Paused && timeBlinker != null) {
            timeBlinker.start();
          }
        }
      }
      else if ("com.teldalio.musicradio.Radio261592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When nothing could be loaded, the playlist is rebuilt from the resource arrays by an
        // expand request.
        expandPlaylist();
      }
      else if ("com.teldalio.musicradio.Radio261592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean sameAsServicePlaylist = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Radio261592_PlaylistManager.getCurrentPlaylist();

        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          bindPlaylistToList();

          if (sameAsServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshAction();
      }
      else if ("com.teldalio.musicradio.Radio261592.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusValue = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");

        if (statusValue != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

          // Of the error statuses, only ERROR_EXPANDING is acted on, by hiding the refresh
          // spinner.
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

  // Matches the current track of the service's playlist in the given playlist and hands it to the service.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // If the service holds a playlist that does not match the current one but isSameAs the new
    // one, the service's current item is located in the new playlist and made its current index.
    // The new playlist then takes the service's playback state and replaces the service's
    // playlist. A playlist that isSameAs neither leaves the service untouched.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.ensureInitialized();

        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // Get the service playlist's index. If it's not valid, or it's stale, search for the item.
          int servicePlaylistIndex = servicePlaylist.getCurrentIndex();

          // Example: the service's playlist points at index 4, but item 4 is not the service's
          // current item. The item is then searched for by object and then by uri; if it is found
          // at 6, newPlaylist.setCurrentIndex(6). If it is not found, the index is -1,
          // isValidIndex rejects it and the index stays as it was.
          if (servicePlaylistIndex == -1 || !AudioItem.areSame(
              servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();

            if (item != null) {
              servicePlaylistIndex = newPlaylist.indexOf(item);
              if (servicePlaylistIndex == -1) {
                servicePlaylistIndex = newPlaylist.indexOfUri(item.uri);
              }
            }
            else {
              servicePlaylistIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
            newPlaylist.setCurrentIndex(servicePlaylistIndex);
          }
        }

        // Copied so the adapter can draw the playing or paused state without asking the service.
        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  // Plays the tapped track.
  @Override
  public final void onItemClick(int index) {
    // Negative positions, which the adapter may report for a row that is no longer bound, are
    // ignored.
    if (index < 0) {
      return;
    }

    playTrack(index);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = playlist.getItem(position);

    if (item != null) {
      menu.setHeaderTitle(item.title);

      menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneMenuEnabled && isPhoneAvailable()) {
      menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationMenuEnabled) {
      menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmMenuEnabled) {
      menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareMenuEnabled) {
      menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Stores the pending request, then asks for storage write permission, with an explanatory dialog
   * first when Android recommends one, and returns to wait. The requestCode also serves as the
   * permission request code, so onRequestPermissionsResult can switch on 1 to 3. If permission is
   * already held, the ringtone is set at once and the pending fields are cleared.
   */
  private void requestStoragePermissionAndSet(int requestCode, int audioIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = audioIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Show a dialog that explains the need for the permission when the user turns down the request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);

        // Show a dialog explaining the write permission.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Request the storage write permission.
                ActivityCompat.requestPermissions(Radio261592.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                // Declining, any other button and cancelling the dialog all drop the pending
                // request, so a later permission result finds nothing to continue.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;

              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        // This handles the dialog getting canceled.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        showPermissionDialog(message, listener, cancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }

      // Wait for the permission result.
      return;
    }

    // Maps the internal codes to RingtoneManager types: 1 is the ringtone, 2 the notification
    // sound and 3 the alarm.
    switch (requestCode) {
      case 1:
        startSetRingtone(audioIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        startSetRingtone(audioIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        startSetRingtone(audioIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the manager service to load the saved JSON playlist, passing the allowed age in
   * milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void startPlaylistLoad(long maxAgeMilliseconds) {
    Intent serviceIntent = new Intent("com.teldalio.musicradio.Radio261592.PlaylistManager.action.LOAD",
        null, this, Radio261592_PlaylistManager.class);

    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261592_playlist.json");
    serviceIntent.putExtra(
        "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(serviceIntent);
  }

  /**
   * The running info fetch; it is cancelled when the progress dialog is cancelled and in
   * onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The item whose info is being fetched; it is saved in instance state so that a recreated
   * activity starts the fetch again.
   */
  AudioItem trackInfoItem;
  /**
   * Volatile because it is compared from callbacks; differsFromLastBad compares against it, and it
   * is kept in instance state.
   */
  volatile String lastBadHtml;

  /**
   * These fields are copied into the info dialog by onPrepareDialog and saved in instance state,
   * so the dialog can be rebuilt after recreation with the same scroll position.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;

  /**
   * Holds the activity only weakly, so a finished background task does not keep a destroyed
   * activity in memory; UI work is posted to the activity's handler.
   */
  private static class InfoCallback implements TrackInfoTask.Listener {
    private AudioItem item;
    private WeakReference<Radio261592> activityRef;

    InfoCallback(Radio261592 activity, AudioItem item) {
      activityRef = new WeakReference<Radio261592>(activity);
      this.item = item;
    }

    @Override
    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
      final Radio261592 activity = activityRef.get();

      if (activity == null) {
        return;
      }

      if (activity.handler != null) {
        activity.handler.post(new Runnable() {
          @Override
          public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

            // Empty metadata (no tag could be read) only closes the progress dialog. No info dialog
            // follows.
            if ((title + album + artist + year).length() > 0) {
              // A tag with no title falls back to the playlist item's title; the stream-status
              // block is blanked because file tags have none.
              activity.trackInfoTitle = title.length() > 0 ? title : item.title;
              activity.trackInfoAlbum = album;
              activity.trackInfoArtist = artist;
              activity.trackInfoYear = year;
              activity.trackInfoShoutcast = "";
              activity.trackInfoDescription = item.description;
              activity.trackInfoScrollY = 0;
              activity.showingTrackInfo = true;
              activity.showDialog(DIALOG_TRACK_INFO);
            }
          }
        });
      }

      // Cleared straight away, before the posted runnable runs, so an instance save in between
      // does not restart a fetch that has already finished.
      activity.trackInfoTask = null;
      activity.trackInfoItem = null;
    }

  }

  /**
   * Forwards the stream status to showTrackInfo, which clears the task fields and posts the dialog
   * work itself.
   */
  private static class MetadataCallback implements StreamInfoTask2.Listener {
    private AudioItem item;
    private WeakReference<Radio261592> activityRef;

    MetadataCallback(Radio261592 activity, AudioItem item) {
      activityRef = new WeakReference<Radio261592>(activity);
      this.item = item;
    }

    @Override
    public void onStreamStatus(final StreamStatus status) {
      final Radio261592 activity = activityRef.get();

      if (activity == null) {
        return;
      }

      activity.showTrackInfo(item, status);
    }
  }

  /**
   * Posted when the info dialog was requested without an item; it closes the progress dialog and
   * shows an error toast.
   */
  private static class NoTrackRunnable implements Runnable {
    private WeakReference<Radio261592> activityRef;

    public NoTrackRunnable(Radio261592 activity) {
      activityRef = new WeakReference<Radio261592>(activity);
    }

    @Override
    public void run() {
      Radio261592 activity = activityRef.get();

      if (activity != null) {
        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

        // There is no track to get the info for.
        Toast.makeText(activity, activity.getString(
            com.teldalio.musicradio.R.string.error_unable_to_load_track), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Posted when the asset file for an item could not be opened; the toast names the item's title.
   */
  private static class AssetFailureRunnable implements Runnable {
    private AudioItem item;
    private WeakReference<Radio261592> activityRef;

    public AssetFailureRunnable(Radio261592 activity, AudioItem item) {
      activityRef = new WeakReference<Radio261592>(activity);
      this.item = item;
    }

    @Override
    public void run() {
      Radio261592 activity = activityRef.get();

      if (activity != null) {
        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

        Toast.makeText(activity, activity.getString(
            com.teldalio.musicradio.R.string.error_unable_to_load_track_info,
            item.title), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Priority order: the playlist's own shuffle mode whenever a playlist exists, even if that mode
   * is null, then the service's mode, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Shared by every instance of the activity; isParentReachable asks it with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * A defaultColor of -1 means the colour is taken from the toolbar theme's text colour; if the
   * theme attribute does not resolve, themeColor keeps its previous value. The accent colour
   * starts as that colour and is refined from the same theme. Play, pause, stop, the title and the
   * time are all tinted with themeColor.
   */
  private void applyThemeColor(int defaultColor) {
    if (defaultColor == -1) {
      int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

      if (themeRes != 0) {
        this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
      }
    }
    else {
      this.themeColor = defaultColor;
    }

    accentColor = this.themeColor;

    int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

    if (themeRes != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.themeColor);
    }

    // Tint the buttons appropriately.
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(this.themeColor);
    }

    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(this.themeColor);
    }

    ImageView stopImage = (ImageView)findViewById(R.id.stop);
    if (stopImage != null) {
      stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int background, int swatch) {
    // A background of -1 leaves the controls' background as it is; the swatch is passed to
    // applyThemeColor either way, where -1 also means the theme colour is used.
    if (background != -1) {
      controlsBackgroundColor = background;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

      if (layout != null) {
        layout.setBackgroundColor(controlsBackgroundColor);
      }
    }

    applyThemeColor(swatch);
  }

  // True if the given address is not the last one that failed.
  private boolean differsFromLastBad(String htmlText) {
    // A null input returns false, so an item without a uri goes straight to the empty-status
    // dialog instead of starting a fetch.
    return htmlText != null && !htmlText.equals(lastBadHtml);
  }

  private boolean cachedFileExists(String fileName) {
    // Returns false without a cache service or with a null or empty name; otherwise it checks the
    // path that the cache service builds for the file name.
    return audioCacheService != null && fileName != null && fileName.length() > 0 &&
        new File(audioCacheService.getItemPath(fileName)).exists();
  }

  private void startSetRingtone(int audioIndex, int ringtoneType) {
    // Checks run in this order: external storage mounted, playlist present, valid index with an
    // item, not a live stream, and telephony available when a ringtone is requested. Each failure
    // shows a toast; on success SetRingtoneService receives the item, the playlist folder and the
    // type.
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(
          R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
      return;
    }

    Playlist pl = this.playlist;

    if (pl != null) {
      AudioItem item = pl.isValidIndex(audioIndex) ? pl.getItem(audioIndex) : null;

      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(
              R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
          return;
        }
        else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

        serviceIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", pl.folder);
        serviceIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
      }
      else {
        Toast.makeText(this, com.teldalio.musicradio.R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, com.teldalio.musicradio.R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
    // Applies the mode to the local playlist and to the service's playlist, which may be the same
    // object, then persists its name under PLAYLIST_MODE with a synchronous commit. The toast is
    // shown only for a non-empty text, so menu selections pass null to stay silent.
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    Playlist musicPlaylist = audioService != null ? audioService.getPlaylist() : null;

    if (musicPlaylist != null) {
      musicPlaylist.shuffleMode = mode;
    }

    // Store this as the current shuffle state for the playlist.
    SharedPreferences preferences = getAudioPreferences();

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    // Unlike shuffle, the service is updated through its setter rather than by changing its
    // playlist; the mode name is persisted under REPEAT_MODE.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    // Store this as the current repeat state for the playlist.
    SharedPreferences preferences = getAudioPreferences();

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      // The toast is created once with empty text and reused, so each call replaces the text of
      // the same toast.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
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

    int viewId = view.getId();
    Intent intent;

    // Play works only with a bound service: the playlist is pushed first so that the service plays
    // this list, starting at its current index, or 0 when there is no playlist.
    if (viewId == R.id.play) {

      if (audioService != null) {
        // Set the service playlist before invoking play.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause) {
      if (audioService != null) {
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (viewId == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (viewId == R.id.prev) {
      // Previous and next go through the service when it holds this playlist. Otherwise only the
      // local cursor moves and the rows are redrawn, and nothing starts playing.
      if (isPlayingThisPlaylist()) {
        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.next) {
      if (isPlayingThisPlaylist()) {
        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL, including null, is treated as shuffle on and switched to
      // SEQUENTIAL.
      Playlist.ShuffleMode mode = getShuffleMode();

      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        // Shuffle is off, so turn it on.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.teldalio.musicradio.R.string.audio_shuffle_is_on));
      }
      else {
        // Shuffle is on, so turn it off.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.teldalio.musicradio.R.string.audio_shuffle_is_off));
      }
    }
    else if (viewId == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. Without a playlist the mode counts as OFF,
      // so the next step sets ONE_TRACK on the service and in the preferences.
      Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
          playlist.repeatMode : Playlist.RepeatMode.OFF;

      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(com.teldalio.musicradio.R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(com.teldalio.musicradio.R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(com.teldalio.musicradio.R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    int itemId = item.getItemId();

    // An id of -1 means the entry carries no playlist position, so it is left to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      // Only records the item and opens the progress dialog; onPrepareDialog then starts the
      // actual fetch.
      case Menu.FIRST + 5:
        if (playlist != null) {
          AudioItem infoItem = playlist.getItem(itemId);

          if (infoItem != null) {
            trackInfoItem = infoItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      // When the app may write system settings, the flow goes straight to the storage permission
      // step. Otherwise it first asks for the write-settings grant, and onActivityResult resumes
      // the same request code and position.
      case Menu.FIRST:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(1, itemId);
          }
          else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;

      case Menu.FIRST + 1:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(2, itemId);
          }
          else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;

      case Menu.FIRST + 2:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(3, itemId);
          }
          else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;

      case Menu.FIRST + 3:
        if (shareMenuEnabled) {
          String shareTitle = null;

          if (playlist != null) {
            AudioItem shareItem = playlist.getItem(itemId);

            if (shareItem != null) {
              shareTitle = formatNowPlaying(shareItem);

              // When formatNowPlaying gives an empty text, a "listening to" line with the station
              // name is shared instead.
              if (shareTitle.length() == 0) {
                shareTitle = getString(R.string.listening_to, StationNames.getName(this, stationId));
              }
            }
            else {
              Toast.makeText(this, com.teldalio.musicradio.R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, com.teldalio.musicradio.R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }

          if (shareTitle != null) {
            intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
            startActivity(intent);
          }
        }

        break;

      // Download then play: the PendingIntent asks AudioService to play this index of this
      // playlist, carrying a second PendingIntent that reloads the playlist file. Both use fresh
      // request codes from RequestCodes.next(), so Android does not merge them with earlier
      // PendingIntents. The bound cache service is used when present, otherwise a DOWNLOAD intent
      // starts the cache service.
      case Menu.FIRST + 10:
        if (playlist != null) {
          AudioItem downloadItem = playlist.getItem(itemId);
          boolean canDownload = downloadItem != null && downloadItem.isDownloadable() &&
              !downloadItem.type.isLiveStream();

          if (canDownload) {
            int requestCode = RequestCodes.next();
            String title = downloadItem.title;
            Intent autoplayIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this,
                AudioService.class);

            autoplayIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", itemId);
            autoplayIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);

            if (playlist != null) {
              autoplayIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", playlist.id);
            }

            autoplayIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                Radio261592_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty()) {
              autoplayIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
            }

            Intent loadIntent = Radio261592_PlaylistManager.createLoadIntent(this, "Radio261592_playlist.json");
            autoplayIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent action = PendingIntent.getService(this, requestCode, autoplayIntent, 0);

            if (action != null) {
              if (audioCacheService != null) {
                audioCacheService.downloadItem(downloadItem.uri, false, true, action);
              }
              else {
                Intent playIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);

                playIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", downloadItem.uri);
                playIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                playIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", action);
                startService(playIntent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }

        break;

      // Download only, with no autoplay, under the same downloadable and not-live checks as above.
      case Menu.FIRST + 11:
        if (playlist != null) {
          AudioItem downloadItem = playlist.getItem(itemId);
          boolean canDownload = downloadItem != null && downloadItem.isDownloadable() &&
              !downloadItem.type.isLiveStream();

          if (canDownload) {
            if (audioCacheService != null) {
              audioCacheService.download(downloadItem.uri);
            }
            else {
              intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", downloadItem.uri);
              intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }

        break;

      // Cancelling needs a bound cache service; without one the selection does nothing.
      case Menu.FIRST + 12:
        if (playlist != null && audioCacheService != null) {
          AudioItem cancelItem = playlist.getItem(itemId);

          if (cancelItem != null) {
            audioCacheService.cancelDownload(cancelItem.uri);
          }
        }

        break;

      case Menu.FIRST + 13:
      case Menu.FIRST + 14:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause and stop below act only when the service holds this playlist and the row is its
      // current index, so a row from another list cannot pause the service.
      case Menu.FIRST + 15:
        if (audioService != null && playlist != null) {
          // Pause and stop act only when the service plays this playlist and the position is
          // current in it.
          boolean sameAsService = playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemId);

          if (sameAsService) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
            startService(serviceIntent);
          }
        }
        break;

      case Menu.FIRST + 16:
        if (audioService != null && playlist != null) {
          boolean sameAsService = playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemId);

          if (sameAsService) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
            startService(serviceIntent);
          }
        }
        break;

      case Menu.FIRST + 17:
        // For the current track this stops playback and sets its saved progress to 0; for any
        // other row it only sets the progress to 0. The rows are redrawn when either happened.
        // Both paths need the audio service to be bound.
        if (audioService != null && playlist != null) {
          boolean sameAsService = playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemId);

          if (sameAsService) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();

            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            }
          }
          else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            sameAsService = true;
          }

          if (sameAsService) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case Menu.FIRST + 18:
        if (playlist != null) {
          AudioItem saveItem = playlist.getItem(itemId);

          if (saveItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteItem(saveItem.uri);
            }
            else {
              intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", saveItem.uri);
              startService(intent);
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
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent;

    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio261592_activity_title);

    ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
    View musicControlsInflated = null;

    if (musicControlStub != null) {
      musicControlStub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID as the inflated id, the inflated root keeps whatever id its layout gives it
      // instead of taking the stub's id.
      musicControlStub.setInflatedId(View.NO_ID);
      musicControlsInflated = musicControlStub.inflate();

      // If we can't inflate, hide the view stub.
      if (musicControlsInflated == null) {
        musicControlStub.setVisibility(View.GONE);
      }
    }

    // Hook up the play, pause and stop buttons.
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

    // Bind the list's layout manager.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean showingTrackInfo = false;
    boolean backFromProgress = false;

    if (stationId == -1) {
      stationId = StationNames.getDefaultId(this);
    }

    // These keys mirror the ones written in onSaveInstanceState; an item still present under
    // GettingTrackInfo means a fetch was in progress when the activity was torn down.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        backFromProgress = true;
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

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Sort out any intent that came in.
    intent = getIntent();

    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    // See if the playlist manager is already loading a playlist.
    boolean isLoaded = !Radio261592_PlaylistManager.isLoading(this);

    if (isLoaded) {
      // We need to know the playlist type to enable the refresh control. Populate that here.
      playlistExpandable = Playlist.isExpandable(this, com.teldalio.musicradio.R.array.Radio261592_track_types,
          com.teldalio.musicradio.R.array.Radio261592_track_files);

      if (playlistExpandable) {
        needRefresh = true;

        // Load a saved playlist of up to a day old, or force a load when coming back to track info.
        long loadExpirationTime = 24l * 60l * 60l * 1000l;

        if (showingTrackInfo || backFromProgress) {
          loadExpirationTime = 0l;
        }

        startPlaylistLoad(loadExpirationTime);
      }
      else {
        // The inline playlist comes from the four resource arrays. On a fresh activity both the
        // playlist and the service are still null here, so getShuffleMode yields SEQUENTIAL.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261592/radio_playlist_58";

        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
            com.teldalio.musicradio.R.array.Radio261592_track_files, com.teldalio.musicradio.R.array.Radio261592_track_titles,
            com.teldalio.musicradio.R.array.Radio261592_track_descriptions, com.teldalio.musicradio.R.array.Radio261592_track_types);

        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.ownerClassName = getClass().getName();

        this.playlist = trackBuilder.build();
        bindPlaylistToList();
      }
    }
    else {
      // When the manager is already loading, the flags are computed only on first creation; after
      // recreation the restored values are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, com.teldalio.musicradio.R.array.Radio261592_track_types,
            com.teldalio.musicradio.R.array.Radio261592_track_files);
        needRefresh = playlistExpandable;
      }

      // If the playlist is being expanded, show the refresh action.
      if (Radio261592_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Set the volume control.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Save the display's rotation.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }

    applyThemeColor(-1);
  }

  @Override
  public void onPause() {
    // Saving on every pause keeps the scroll position and current track in the activity's
    // preferences for restoreListPosition.
    super.onPause();
    saveListState();

    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO: {
        // trackInfoView exists only after onCreateDialog has inflated it, so a prepare call
        // without it leaves the dialog unfilled.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            String titleText = trackInfoTitle;

            // An empty or null title is shown as the track_has_no_title string.
            if (titleText == null || titleText.length() == 0) {
              titleText = getString(R.string.track_has_no_title);
            }

            textView.setText(titleText);
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

          // The artist, album, year, stream-status and description sections follow one rule: the
          // heading, divider and text are VISIBLE together when there is text and GONE together
          // when it is empty.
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
          }
          else {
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
          }
          else {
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
          }
          else {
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
          }
          else {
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

              final ScrollView scrollView =
                  (ScrollView)trackInfoView.findViewById(R.id.scrollview);

              if (scrollView != null) {
                // The scroll is posted so that it runs after the dialog has laid out its contents;
                // it is restored only when a description is shown.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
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
      }

      case DIALOG_GETTING_TRACK_INFO: {
        // Live streams query stream status unless their uri equals the last failed one, in which
        // case an empty status is shown at once. Assets are read through a file descriptor, and
        // other items are read from their uri.
        final AudioItem item = trackInfoItem;

        if (item != null) {
          InfoCallback callback = null;

          if (item.type.isLiveStream()) {
            if (differsFromLastBad(item.uri)) {
              trackInfoItem = item;

              StreamInfoTask2.Listener metadataCallback = new MetadataCallback(this, item);
              StreamInfoTask2 streamStatusTask = new StreamInfoTask2(metadataCallback);

              trackInfoTask = streamStatusTask;
              streamStatusTask.execute(new String[]{item.uri});
            }
            else {
              showTrackInfo(item, StreamStatus.empty());
            }
          }
          else {
            trackInfoItem = item;

            callback = new InfoCallback(this, item);

            if (item.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

              trackInfoTask = assetInfoTask;

              try {
                String assetPath = item.uri;
                String assetFolder = playlist != null ? playlist.folder : null;

                // The playlist folder prefixes the asset path; for example, folder "music" and uri
                // "a.mp3" open "music/a.mp3". A null or empty folder leaves the uri as it is.
                if (assetFolder != null && !"".equals(assetFolder)) {
                  assetPath = assetFolder + "/" + assetPath;
                }

                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
              }
              catch (IOException e) {
                e.printStackTrace();

                // Set the task and item to null because we have failed at this point.
                trackInfoTask = null;
                trackInfoItem = null;

                if (handler != null) {
                  handler.post(new AssetFailureRunnable(this, item));
                }
              }
            }
            else {
              StreamInfoTask streamInfoTask = new StreamInfoTask(callback);

              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{item.uri});
            }
          }
        }
        else {
          // With no item there is nothing to fetch, so the posted runnable closes the dialog and
          // reports the error.
          if (handler != null) {
            handler.post(new NoTrackRunnable(this));
          }
        }
        break;
      }

      default:
        break;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }

      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog pd = new ProgressDialog(this);

        dialog = pd;
        pd.setMessage(getString(com.teldalio.musicradio.R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog interrupts the fetch and removes the dialog, so the
            // next request builds a fresh one and runs onPrepareDialog again.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.teldalio.musicradio.R.menu.radio_list_options_menu, menu);

    // The share action is pinned to the toolbar with its icon, or removed from the menu when
    // disabled.
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(com.teldalio.musicradio.R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(com.teldalio.musicradio.R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(com.teldalio.musicradio.R.id.share);
    }

    // The refresh item is kept only for expandable playlists; a spinner requested before the menu
    // existed is shown now.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(com.teldalio.musicradio.R.id.refresh);

      if (progressPending) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(com.teldalio.musicradio.R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Cancelling here keeps a finished fetch from posting dialog work to a destroyed activity.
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
    // Refresh saves the list position, then rebuilds the playlist through the manager and shows
    // the spinner.
    switch (item.getItemId()) {
      case com.teldalio.musicradio.R.id.refresh:
        saveListState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        return true;

      case com.teldalio.musicradio.R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }

        return true;

      case com.teldalio.musicradio.R.id.goto_current_track:

        Toast.makeText(this, com.teldalio.musicradio.R.string.no_current_track, Toast.LENGTH_LONG).show();
        return true;

      case com.teldalio.musicradio.R.id.share: {
        // With a track in the service, the shared text is "listening to" plus the now-playing
        // text, unless that is empty or no_track, followed by the item's uri when it is shareable,
        // separated by a space. Without one, the local current item is formatted instead; an empty
        // result falls back to the station name.
        String titleToShare = "";

        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();

          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            titleToShare = getString(R.string.listening_to, trackTitle);
          }

          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null && currentItem.hasShareableUri()) {
            if (titleToShare.length() > 0) {
              titleToShare += " ";
            }
            titleToShare += currentItem.uri;
          }
        }
        else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            titleToShare = formatNowPlaying(playlist.getCurrentItem());
          }
        }

        if (titleToShare.length() == 0) {
          titleToShare = getString(R.string.listening_to, StationNames.getName(this, stationId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, titleToShare);
        startActivity(intent);

        return true;
      }

      // The shuffle cases break to the superclass return value, while the repeat cases return true
      // only when a playlist exists.
      case com.teldalio.musicradio.R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case com.teldalio.musicradio.R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case com.teldalio.musicradio.R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          return true;
        }
        break;

      case com.teldalio.musicradio.R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          return true;
        }
        break;

      case com.teldalio.musicradio.R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          return true;
        }
        break;

      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Clear the request code and index for the next set.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Radio261592_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        long maxAge = 24l * 60l * 60l * 1000l;
        startPlaylistLoad(maxAge);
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
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // Save the scroll position if we're showing track info.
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
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onStart() {
    super.onStart();

    Intent intent;

    playerType = PodcastPreferences.getPlayerType(this);

    // Start the audio service if it isn't running yet, and bind to it.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Get any service intents we might care about.
    if (audioServiceReceiver == null) {
      IntentFilter serviceFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");

      serviceFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
      serviceFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
      serviceFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
      serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");

      ringtoneFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
          "com.teldalio.musicradio.Radio261592.PlaylistManager.broadcast.PLAYLIST_LOADED");

      playlistFilter.addAction("com.teldalio.musicradio.Radio261592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.teldalio.musicradio.Radio261592.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.teldalio.musicradio.Radio261592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.teldalio.musicradio.Radio261592.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    updateNowPlayingUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio261592_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    // Stop the cache sync task.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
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

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * Shuffle and repeat modes are kept in this named private preferences file, apart from
   * getPreferences, which holds the list position.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.teldalio.musicradio.AudioActivity", MODE_PRIVATE);
  }

  /**
   * A missing TelephonyManager counts as a phone being available; only an explicit
   * PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, returns false.
   */
  private boolean isPhoneAvailable() {
    TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Below Android M the write-settings permission is granted at install time, so the check is
   * needed only from API 23.
   */
  private boolean canWriteSettings() {
    boolean can = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      can = Settings.System.canWrite(this);
    }

    return can;
  }

  /**
   * Returns "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * The adapter is created once; later calls only swap its playlist. The scroll position is then
   * restored, and an autoplay request is handled under the same stopped or paused-elsewhere rule
   * as in onServiceConnected. The requested track index is cleared whether or not it played.
   */
  private void bindPlaylistToList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter =
          new PlaylistAdapter(this, this, this, playlist,
              com.teldalio.musicradio.R.layout.audio_list_row_radio261592);

      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter =
          (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

        // Play if the service is stopped, or paused on another playlist.
        if (audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      }
      else if (autoPlayFirst) {
        boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

        // Play if the service is stopped, or paused on another playlist.
        if (audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist) {
          playTrack(0);
        }
      }

      autoPlayFirst = false;
    }
  }

  /**
   * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * The local index is set first, then the item is read through the adapter, so nothing is sent
   * before the list is bound. The play intent carries the index, and is also used to bind when no
   * binding exists yet.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
        startService(playIntent);

        // Invalidate the track title view so that we will re-connect to it.
        trackTitleView = null;

        if (!serviceBound) {
          serviceBinding = true;
          bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updateNowPlayingUi();
        }
      }
    }
  }

  /**
   * Shows the results of a track info operation.
   */
  private void showTrackInfo(final AudioItem item, final StreamStatus status) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          if (status != null && status != StreamStatus.empty()) {
            String newLine = System.getProperty("line.separator");

            trackInfoTitle = status.getSongTitle().length() > 0 ?
                item.title + newLine + newLine + status.getSongTitle() : item.title;

            StringBuilder listenersBuilder = new StringBuilder();

            listenersBuilder.append(getString(status.online != 0 ?
                com.teldalio.musicradio.R.string.metadata_status_online :
                com.teldalio.musicradio.R.string.metadata_status_offline));
            listenersBuilder.append(newLine);
            listenersBuilder.append(getString(
                com.teldalio.musicradio.R.string.metadata_current_listeners,
                status.currentListeners,
                status.uniqueListeners));
            listenersBuilder.append(newLine);
            listenersBuilder.append(getString(
                com.teldalio.musicradio.R.string.metadata_peak_listeners, status.peakListeners));
            listenersBuilder.append(newLine);
            listenersBuilder.append(getString(
                com.teldalio.musicradio.R.string.metadata_max_listeners, status.maxListeners));
            listenersBuilder.append(newLine);
            listenersBuilder.append(getString(
                com.teldalio.musicradio.R.string.metadata_bitrate, status.bitrate));
            trackInfoShoutcast = listenersBuilder.toString();
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          differsFromLastBad(item.uri);
        }
      });
    }
  }

  private void setTrackTitle(String trackTitle) {
    // The text is stored before the view lookup, so it survives in instance state even when the
    // view is not inflated.
    statusText = trackTitle;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  private TextView trackTitleView;
  /**
   * Created with the activity on the UI thread; background callbacks post their dialog work
   * through it.
   */
  private final Handler handler = new Handler();
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private void setTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  // Updates the now-playing UI from the audio service when it plays this playlist.
  private void updateNowPlayingUi() {
    if (audioService == null) {
      return;
    }

    // Nothing changes when the service holds another playlist. A position of -1 shows 0:00, and
    // while playing progressUpdater is scheduled one second later and keeps itself running from
    // there.
    if (isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          String trackTitle = audioService.getNowPlayingText();
          setTrackTitle(trackTitle);
        }

        // Show the current position and keep updating it while playing.
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        }
        else {
          setTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.postDelayed(progressUpdater, 1000l);
          }
        }
      }
      else {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void showRefreshAction() {
    // When the menu has not been created yet, the request is remembered and onCreateOptionsMenu
    // expands the item later.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    }
    else {
      // Show it once the menu is ready.
      progressPending = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressPending = false;
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause is shown, and play hidden, only when the caller reports playing and the service holds
    // this playlist. For example, true while another playlist plays still shows play.
    boolean playable = playing && isPlayingThisPlaylist();

    // Update the play button.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playable) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // Update the pause button.
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (playable) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.teldalio.musicradio.R.string.Radio261592_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(com.teldalio.musicradio.R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.teldalio.musicradio.R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == APP_SETTINGS_CHANGE_PERMISSION) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Stores the pending request and explains the need for the permission. OK opens the system
   * write-settings page for this package, whose result returns to onActivityResult under
   * APP_SETTINGS_CHANGE_PERMISSION.
   */
  private void requestWriteSettingsPermission(int requestCode, int audioIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = audioIndex;

    String message = getString(R.string.write_settings_permission_request);

    // Show a dialog explaining the write settings permission.
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Open the system screen where the user can grant the permission.
            Intent serviceIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            serviceIntent.setData(Uri.parse("package:com.teldalio.musicradio"));
            startActivityForResult(serviceIntent, APP_SETTINGS_CHANGE_PERMISSION);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;

          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    // This handles the dialog getting canceled.
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    showPermissionDialog(message, listener, cancelListener);
  }

  private String getRingtoneTypeName(int ringtoneType) {
    int id;

    // Only the alarm, notification and ringtone types are accepted; any other value throws
    // IllegalArgumentException.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    String name = getString(id);

    return name;
  }

  private void savePlaylist() {
    // The playlist is handed over through the manager's static current-playlist slot; the intent
    // carries only the target file name.
    Intent serviceIntent = new Intent("com.teldalio.musicradio.Radio261592.PlaylistManager.action.SAVE", null,
        this, Radio261592_PlaylistManager.class);

    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261592_playlist.json");
    Radio261592_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }

  private void expandPlaylist() {
    // Expand the playlist in a background service.
    Intent serviceIntent = new Intent("com.teldalio.musicradio.Radio261592.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio261592_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.name = "Radio261592/radio_playlist_58";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio261592_PlaylistManager.setCurrentPlaylist(builder.build());

    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID",
        com.teldalio.musicradio.R.array.Radio261592_track_files);
    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID",
        com.teldalio.musicradio.R.array.Radio261592_track_titles);
    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        com.teldalio.musicradio.R.array.Radio261592_track_descriptions);
    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        com.teldalio.musicradio.R.array.Radio261592_track_types);
    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
        "Radio261592_playlist.json");
    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);
    showRefreshAction();
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void saveListState() {
    if (layoutManager != null) {
      // Get the index of the first visible item so that we can save/restore that.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt("listIndex", index);

          // The playback state and current track are stored next to the scroll position, only when
          // a playlist exists.
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private void restoreListPosition() {
    // Scrolls to the saved first visible row, or to 0 when nothing has been saved.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);

    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Builds the share text for an item. For example, title "Song", album "LP" and artist "Band"
   * give "Song (LP, Band)"; with only an artist it is "Song (Band)". A shareable uri is appended
   * after a space, an item without a title uses its uri, and the result is wrapped in the
   * listening_to string, so even a null item produces that string around "".
   */
  private String formatNowPlaying(AudioItem item) {
    String text = "";

    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        text = item.title;

        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          text += " (";

          if (hasAlbum) {
            text += album;

            if (hasArtist) {
              text += ", " + artist;
            }

            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasArtist) {
            text += artist;

            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasYear) {
            text += year;
          }

          text += ")";
        }

        if (item.hasShareableUri()) {
          if (text.length() > 0) {
            text += " ";
          }

          text += item.uri;
        }
      }
      else {
        if (item.uri != null && item.uri.length() > 0) {
          text = item.uri;
        }
      }
    }

    String nowPlayingText = getString(R.string.listening_to, text);

    return nowPlayingText;
  }

  private void showPermissionDialog(
      String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    // OK and Cancel share one click listener that tells them apart by the which argument; back or
    // a touch outside the dialog goes to the cancel listener.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Recorded from the default display in onCreate.
   */
  private int displayRotation = -1;

  // Runnable to update the progress while playing.
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000l);
          }
        }
        else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          }
          else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000l);
          }
        }
      }
    }
  };
}
