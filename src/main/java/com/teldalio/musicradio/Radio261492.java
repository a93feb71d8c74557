/*
 * Shows a radio track list in a RecyclerView and drives playback through a bound AudioService. It
 * also offers per-track actions for ringtones, sharing, downloads and a track-info dialog.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Radio261492_PlaylistManager to load or expand it, and that service answers with local
 * broadcasts. onStart binds AudioService and registers three receivers, whose callbacks keep the
 * title, time, seek bar and play/pause buttons in step with the service; onStop saves, unbinds and
 * unregisters them. The playlist field, audioService and the autoPlayTrack/autoPlayPending pair
 * are shared state. A pending auto-play is consumed by refreshList or onServiceConnected,
 * whichever first sees both a playlist and a service. Track info runs in two steps: the context
 * menu sets pendingItem and shows progress dialog 3, and when a background task reports back,
 * dialog 2 shows the result.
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

public class Radio261492 extends AndromoActivity implements
  View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  // context menu groups used for the track list
  private static final int TRACK_CONTEXT_MENU_RINGTONE = 1;
  /**
   * The group id picks the action in onContextItemSelected, and the item id carries the track
   * position. Groups 1, 2 and 3 are the same numbers that onContextItemSelected passes as action
   * ids to the permission helpers, which map 1, 2 and 3 to ringtone, notification and alarm.
   */
  private static final int TRACK_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
  private static final int TRACK_CONTEXT_MENU_ALARM_SOUND = 3;
  private static final int TRACK_CONTEXT_MENU_SHARE = 4;
  private static final int TRACK_CONTEXT_MENU_INFO = 6;
  private static final int TRACK_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int TRACK_CONTEXT_MENU_DOWNLOAD = 12;
  private static final int TRACK_CONTEXT_MENU_CANCEL = 13;
  private static final int TRACK_CONTEXT_MENU_PLAYLIST_TOGGLE_PLAY = 14;
  private static final int TRACK_CONTEXT_MENU_PLAYLIST_PLAY = 15;
  private static final int TRACK_CONTEXT_MENU_PLAYLIST_TOGGLE_PAUSE = 16;
  private static final int TRACK_CONTEXT_MENU_PLAYLIST_TOGGLE_STOP = 17;
  private static final int TRACK_CONTEXT_MENU_RESET = 18;
  private static final int TRACK_CONTEXT_MENU_DELETE = 19;

  /**
   * Kept as a field so saveState can read the first fully visible row and restoreScroll can scroll
   * back to it.
   */
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  private View trackInfoView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private SeekBar seekBar;

  /**
   * True when the track arrays must be expanded by the playlist manager rather than built in
   * place. It decides whether onStop saves the playlist and whether onRestart reloads or
   * re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Requests playback of track 0 once both a playlist and the service are available. It is cleared
   * whenever refreshList or onServiceConnected acts on it.
   */
  private boolean autoPlayPending;

  private MenuItem refreshMenuItem;

  /**
   * The three receivers are created and registered in onStart and unregistered and nulled in
   * onStop, so the null check in onStart prevents double registration.
   */
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * The list the adapter shows. It may be replaced by the service's own Playlist object when the
   * two describe the same list, so that index changes made by the service are visible here.
   */
  private Playlist playlist;

  private static boolean enabled = true;
  /**
   * Used only by isParentReachable to decide whether the parent activity can be navigated to.
   */
  private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

  /**
   * -1 means no station has been chosen; onCreate replaces it with StationNames.getDefaultId, and
   * the share actions use it as a last-resort text.
   */
  int stationId = -1;

  private static final int MANAGE_PERMISSION_REQUEST_CODE = 50;
  /**
   * Holds the action id (1 ringtone, 2 notification, 3 alarm) across the system-settings screen
   * and the permission dialog; -1 means no request is in flight.
   */
  private int permissionRequestCode = -1;
  /**
   * The playlist position the pending ringtone action applies to; reset to -1 together with
   * permissionRequestCode when the flow ends or is declined.
   */
  private int permissionTrackIndex = -1;

  /**
   * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainedInstance;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item is kept and tracked in refreshMenuItem
   * or removed from the menu.
   */
  private boolean needRefreshAction;
  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;

  private int toolbarColor;
  /**
   * applyThemeColors overwrites this when a toolbar theme resolves or an explicit text colour is
   * passed in.
   */
  private int themeColor = -536870913;
  private int accentColor = -536870913;

  /**
   * These flags gate both which context-menu entries are added and whether the matching action
   * runs when selected.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;

  /**
   * Reuses one Toast instance, so a new message replaces the text of the one on screen instead of
   * queuing another toast; null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Built from a fixed literal, so every call returns the same lower-cased name followed by
   * "_event".
   */
  private static String getEventName()
  {
    String sanitizedId = "Radio".toLowerCase();
    return sanitizedId + "_event";
  }

  /**
   * Remembers a request to show refresh progress that arrived before the options menu existed;
   * onCreateOptionsMenu replays it once refreshMenuItem is set.
   */
  private boolean startProgressWhenActionReady;

  /**
   * Expands the refresh item's action view as a progress indicator; without a menu item yet, it
   * only records that the expansion must happen later.
   */
  private void showRefreshAction()
  {
    boolean startLater;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startLater = false;
    } else {
      startLater = true;
    }
    startProgressWhenActionReady = startLater;
  }

  /**
   * Collapses the progress view if present and always cancels any deferred request, so a later
   * menu creation does not show it again.
   */
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenActionReady = false;
  }

  /**
   * Listens for SetRingtoneService results; both outcomes are accepted and nothing further is done
   * with them.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // ringtone has been set - nothing to do
      } else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
        // error setting ringtone - nothing to do
      }
    }
  }

  /**
   * Reacts to the playlist manager's load, expand, save and error broadcasts by swapping in the
   * manager's current playlist and redrawing.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if ("com.teldalio.musicradio.Radio261492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced. It is true when the service has no
        // playlist or holds one equal to the old list, and only then is the service handed the new
        // object.
        boolean isSame = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
        Playlist.RepeatMode initialRepeatMode = Playlist.RepeatMode.OFF;
        // Read before the field is overwritten, so the new playlist keeps the shuffle mode of the
        // one it replaces.
        Playlist.ShuffleMode initialShuffleMode = getPlaylistMode();
        Playlist currentPlaylist = Radio261492_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = initialRepeatMode;
          playlist.shuffleMode = initialShuffleMode;
          // Runs before refreshList so the adapter already sees the service's current track index
          // and playback state.
          replacePlaylistTrack(playlist);
          refreshList();
          // Writes the loaded list back through the manager, which also re-registers it as the
          // manager's current playlist.
          savePlaylist();
          if (isSame) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlayerUi();
          // A paused playback resumes the blinking time display after the list is swapped in.
          if ((audioService != null) && (isPlayingThisPlaylist())) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              startBlinking();
            }
          }
        }
      } else if ("com.teldalio.musicradio.Radio261492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing saved could be loaded, so the list is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.teldalio.musicradio.Radio261492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isSame = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
        Playlist.RepeatMode initialRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode initialShuffleMode = getPlaylistMode();
        Playlist currentPlaylist = Radio261492_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = initialRepeatMode;
          playlist.shuffleMode = initialShuffleMode;
          replacePlaylistTrack(playlist);
          refreshList();
          if (isSame) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The refresh progress is hidden whether or not the manager produced a playlist.
        hideRefreshAction();
      } else if ("com.teldalio.musicradio.Radio261492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // playlist was written to storage
      } else if ("com.teldalio.musicradio.Radio261492.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // PlaylistStatus.valueOf throws IllegalArgumentException for a name the enum lacks; only
          // ERROR_EXPANDING changes the UI.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
   * Shuffle mode comes from the activity's playlist first, then the service, and defaults to
   * SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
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

  // handles broadcasts from the audio service
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      // ignore notifications that belong to a different playlist
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
        intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or names an unknown state.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
        case Preparing:
          if (audioService != null) {
            setTitleText(audioService.getNowPlayingText());
          }
          updateControls(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          break;

        case Stopped:
          resetSeekBar();
          updateControls(false);
          stopBlinking();
          // The title is cleared on stop unless it already shows the "no track" text, which stays
          // visible.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTitleText("");
          }
          break;

        case Playing:
          updatePlayerUi();
          updateControls(true);
          stopBlinking();
          break;

        case Paused:
          updateControls(false);
          startBlinking();
          break;

        default:
          break;
        }

        // The list is redrawn after every state change so row indicators reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
        // update time and seek position
        if (seekBar != null) {
          // The seek position is fed both to the bar and, formatted, to the time text; without a
          // seek bar only the text changes.
          int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // update current track
        String title = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
        // A non-empty title is blanked while the service is stopped, unless the "no track" text is
        // showing. A null or empty title becomes the "no track" string.
        if ((title != null) && (title.length() != 0)) {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            title = "";
          }
        } else {
          title = getString(R.string.no_track);
        }
        setTitleText(title);
      } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to do
      } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
        // A null message leaves the current title unchanged.
        String message = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
        if (message != null) {
          setTitleText(message);
        }
      }
    }
  }

  // handles broadcasts from the audio cache service
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * The pause button shows only when playback is running and belongs to this playlist; otherwise
   * play shows. Both buttons are looked up lazily because onStop can leave fields unset.
   */
  private void updateControls(boolean isPlaying)
  {
    boolean showPause = ((isPlaying) && (isPlayingThisPlaylist()));
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Forces the time view visible again, because stopping mid-cycle could otherwise leave it hidden
   * by the last blink.
   */
  private void stopBlinking()
  {
    if ((blinkTask != null) && (timeCurrentView != null)) {
      blinkTask.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking()
  {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }

  /**
   * Looks up the seek bar lazily, because onStop nulls it, then shows position zero as "0:00".
   */
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * These track-info fields back dialog 2. onSaveInstanceState and onCreate carry them across
   * recreation, so the dialog can be rebuilt with the same content.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
   * onPrepareDialog fills views only when it is set.
   */
  boolean showingTrackInfo;

  /**
   * The track whose details are being fetched for progress dialog 3; saved as a Parcelable so a
   * restarted activity can resume the lookup.
   */
  AudioItem pendingItem;

  /**
   * A URI that isNewHtml treats as not worth querying; it is restored from and saved to the
   * instance state.
   */
  volatile String lastBadHtml;

  /**
   * Builds share text from title, artist, album, year and URI. For example, title "Song", artist
   * "A", no album and year "1999" give "Song (A, 1999)", followed by a space and the URI when the
   * item has a shareable URI. A blank title falls back to the bare URI. Either result, even an
   * empty one, is wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item)
  {
    String query = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean gotArtist = ((artist != null) && (artist.length() > 0));
        boolean gotAlbum = ((album != null) && (album.length() > 0));
        boolean gotYear = ((year != null) && (year.length() > 0));

        // The parenthesised part lists only the fields that are present, comma-separated, in the
        // fixed order artist, album, year.
        if ((gotArtist) || (gotAlbum) || (gotYear)) {
          String details = title + " (";
          if (gotArtist) {
            details += artist;
            if (gotAlbum) {
              details += ", " + album;
            }
            if (gotYear) {
              details += ", " + year;
            }
          } else if (gotAlbum) {
            details += album;
            if (gotYear) {
              details += ", " + year;
            }
          } else if (gotYear) {
            details += year;
          }
          title = details + ")";
        }

        if (item.hasShareableUri()) {
          query = ((title.length() > 0) ? title + " " : title) + item.uri;
        } else {
          query = title;
        }
      } else if ((item.uri != null) && (item.uri.length() > 0)) {
        query = item.uri;
      }
    }

    return getString(R.string.listening_to, query);
  }

  /**
   * Clears the pending fetch state at once, then posts the dialog switch to the handler. That
   * handler was created with the activity, so removing dialog 3 and showing dialog 2 happen there
   * even if the task reports from elsewhere.
   */
  private void showTrackInfo(final AudioItem item, final StreamStatus status)
  {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run()
        {
          removeDialog(3);
          setTrackInfo(item, status);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the dialog fields from an item and an optional stream status. With a real status, the
   * title gains the stream's song title after a blank line, and the shoutcast field lists online
   * state, listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
   * always cleared here.
   */
  private void setTrackInfo(AudioItem item, StreamStatus status)
  {
    String shoutcast;
    // A null status or the StreamStatus.empty() value skips the stream block and leaves the
    // shoutcast section empty, which hides it in the dialog.
    if ((status != null) && (status != StreamStatus.empty())) {
      String NL = System.getProperty("line.separator");
      trackInfoTitle = (status.getSongTitle().length() > 0) ? item.title + NL + NL + status.getSongTitle() : item.title;
      shoutcast =
          getString((status.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
          getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + NL
          + getString(R.string.metadata_peak_listeners, status.peakListeners) + NL
          + getString(R.string.metadata_max_listeners, status.maxListeners) + NL
          + getString(R.string.metadata_bitrate, status.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Inflates the options menu. The share item is forced onto the action bar with its icon when
   * shareMenuShown is set; the refresh item is kept only when needRefreshAction is true.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // inflate the menu
    // this adds items to the action bar if present
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuShown) {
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

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Replays a progress request made before the menu existed, now that refreshMenuItem can be
      // expanded.
      if (startProgressWhenActionReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Delegates to the base class's three-argument variant rather than the platform method.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  // keep the current track of the service when the playlist object is replaced
  private void replacePlaylistTrack(Playlist playlist)
  {
    if ((audioService != null) && (playlist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        // When the service list matches the activity's present playlist, the index step is skipped
        // and only the playback state is copied.
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSameAs(playlist)) {
            return;
          }
          // Example: the service list points at index 4 but its current item is another track, so
          // the new list is searched for that item and its position is used instead.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = playlist.indexOf(currentItem);
              if (index == -1) {
                index = playlist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        playlist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
    }
  }

  /**
   * Registers an empty playlist shell (name, shuffle, repeat, owner) with the manager and sends
   * the resource-array ids for files, titles, descriptions and types. The manager is also told to
   * save after expanding. The filled list comes back through the PLAYLIST_EXPANDED broadcast, and
   * the refresh progress shows until then.
   */
  void expandPlaylist()
  {
    // create new list of tracks and save
    // list to storage
    Intent msgIntent = new Intent("com.teldalio.musicradio.Radio261492.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261492_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Radio261492/radio_playlist_22";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio261492_PlaylistManager.setCurrentPlaylist(builder.build());
    msgIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261492_track_files);
    msgIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261492_track_titles);
    msgIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261492_track_descriptions);
    msgIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261492_track_types);
    msgIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261492_playlist.json");
    msgIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(msgIntent);
    showRefreshAction();
  }

  /**
   * Asks the manager to load the saved JSON playlist, accepting it only if not older than
   * maxAgeMillisecs; results arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillisecs)
  {
    Intent intent = new Intent("com.teldalio.musicradio.Radio261492.PlaylistManager.action.LOAD", null, this, Radio261492_PlaylistManager.class);
    intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261492_playlist.json");
    intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /**
   * Records the pending action and track, then asks the user to open the system write-settings
   * screen for this package. The screen's result returns to onActivityResult under
   * MANAGE_PERMISSION_REQUEST_CODE; declining or cancelling clears the pending state.
   */
  private void requestSettingsPermission(final int actionId, final int trackIndex)
  {
    permissionRequestCode = actionId;
    permissionTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.teldalio.musicradio"));
          startActivityForResult(intent, MANAGE_PERMISSION_REQUEST_CODE);
          break;

        default:
          permissionRequestCode = -1;
          permissionTrackIndex = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    });
  }

  /**
   * Second step of the ringtone flow. If storage write permission is missing, it either explains
   * and asks or asks directly, with the action id (1–3) as request code, so
   * onRequestPermissionsResult can tell the three actions apart. If permission is already granted,
   * it sets the sound at once and clears the pending state.
   */
  private void requestRingtonePermission(final int actionId, final int trackIndex)
  {
    permissionRequestCode = actionId;
    permissionTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // permissionRequestCode holds the actionId stored at the start of this method, so
              // the request code matches the direct branch.
              ActivityCompat.requestPermissions(Radio261492.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
              break;

            default:
              permissionRequestCode = -1;
              permissionTrackIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        });
      } else {
        // no explanation needed - we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, actionId);
        // callback is onRequestPermissionsResult
      }
    } else {
      // Action ids 1, 2 and 3 map to the three RingtoneManager types; any other id does nothing.
      switch (actionId) {
      case 1:
        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
         setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
         break;

      default:
        break;
      }
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
    }
  }

  /**
   * Request codes 1–3 come from requestRingtonePermission. The track index comes from the stored
   * field because the callback does not carry it, and the pending state is cleared for every code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  // writing the ringtone needs the WRITE_SETTINGS permission on newer systems
  private boolean canWriteSettings()
  {
    boolean canWrite = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }

    return canWrite;
  }

  // a ringtone can only be set on devices with a phone
  private boolean hasTelephony()
  {
    boolean hasTelephony = true;
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      int type = manager.getPhoneType();
      if (type == TelephonyManager.PHONE_TYPE_NONE) {
        hasTelephony = false;
      }
    }

    return hasTelephony;
  }

  private static boolean isExternalStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

    return mounted;
  }

  /**
   * Both buttons share one click handler, which tells them apart by the which argument; back-press
   * or outside-touch goes to the cancel handler.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, clickHandler)
              .setNegativeButton(android.R.string.cancel, clickHandler)
              .setOnCancelListener(cancelHandler);
    Dialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Turns a RingtoneManager type into a localized label for messages; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(int type)
  {
    String typeLabel;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      typeLabel = getString(R.string.ringtone);
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      typeLabel = getString(R.string.notification_sound);
      break;

    case RingtoneManager.TYPE_ALARM:
      typeLabel = getString(R.string.alarm_sound);
      break;

    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return typeLabel;
  }

  // type - RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
  private void setRingtone(int index, int type)
  {
    if (isExternalStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
          } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    // Shuffle items leave handled false, so after changing the mode they are still passed to the
    // base class.
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;

    case R.id.share:
      // Share text takes the service's now-playing text plus any shareable URI, or else describes
      // the playlist's current item. If that is still empty, it names the station.
      String extraText = "";
      if ((audioService != null) && (audioService.hasTrack())) {
        String currentTrack = audioService.getNowPlayingText();
        if ((currentTrack != null) && (currentTrack.length() > 0) &&
            (!currentTrack.equals(getString(R.string.no_track)))) {
          extraText = getString(R.string.listening_to, currentTrack);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasShareableUri())) {
          if (extraText.length() > 0) {
            extraText += " ";
          }
          extraText += currentItem.uri;
        }
      } else {
        if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          AudioItem item2 = playlist.getCurrentItem();
          extraText = describeItem(item2);
        }
      }
      if (extraText.length() == 0) {
        extraText = getString(R.string.listening_to, StationNames.getName(this, stationId));
      }
      Intent msgIntent = new Intent(Intent.ACTION_SEND);
      msgIntent.setType("text/plain");
      msgIntent.putExtra(Intent.EXTRA_TEXT, extraText);
      startActivity(msgIntent);
      handled = true;
      break;

    case R.id.refresh:
      // The list position is saved before expanding so restoreScroll can return to it when the new
      // list arrives.
      saveState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;

    case R.id.stop:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;

    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;

    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;

    // Repeat items count as handled only when a playlist exists; otherwise they fall through to
    // the base class.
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

    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;

    default:
      break;
    }

    return (handled) ? handled : super.onOptionsItemSelected(item);
  }

  /**
   * Applies the shuffle mode to both the activity's playlist and the service's playlist, which may
   * be different objects. It stores the enum name under PLAYLIST_MODE in the shared preferences
   * file and shows the toast only when one is given.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist currentPlaylist = null;
    if (audioService != null) {
      currentPlaylist = audioService.getPlaylist();
    }
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = mode;
    }

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toast != null) && (toast.length() > 0)) {
      showToast(toast);
    }
  }

  /**
   * Sets repeat mode on the service and the local playlist and persists the enum name under
   * REPEAT_MODE; a null or empty toast shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toast != null) && (toast.length() > 0)) {
      showToast(toast);
    }
  }

  /**
   * The playlist is registered as the manager's current one before the SAVE intent is sent,
   * pairing the save request with this object.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.teldalio.musicradio.Radio261492.PlaylistManager.action.SAVE", null, this, Radio261492_PlaylistManager.class);
    intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261492_playlist.json");
    Radio261492_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Items are added with the action as group id and the track position as item id, which is how
   * onContextItemSelected recovers both. An invalid position adds nothing.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position))) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone, matching the refusal setRingtone gives on devices
      // without telephony.
      if (ringtoneAllowed) {
        if (hasTelephony()) {
          menu.add(TRACK_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationAllowed) {
        menu.add(TRACK_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(TRACK_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(TRACK_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the track position set in onCreateContextMenu; -1 marks an item that did not
    // come from this list.
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
    case TRACK_CONTEXT_MENU_RINGTONE:
      // Write-settings access is checked first; only once granted does the flow move on to storage
      // permission and setting the sound.
      if (ringtoneAllowed) {
        if (canWriteSettings()) {
          requestRingtonePermission(1, index);
        } else {
          requestSettingsPermission(1, index);
        }
      }
      break;

    case TRACK_CONTEXT_MENU_INFO:
      if (playlist != null) {
        AudioItem tcItem = playlist.getItem(index);
        if (tcItem != null) {
          // Stored before showing dialog 3, because onPrepareDialog reads pendingItem to decide
          // what to fetch.
          pendingItem = tcItem;
          showDialog(3);
        }
      }
      break;

    case TRACK_CONTEXT_MENU_NOTIFICATION_SOUND:
      if (notificationAllowed) {
        if (canWriteSettings()) {
          requestRingtonePermission(2, index);
        } else {
          requestSettingsPermission(2, index);
        }
      }
      break;

    case TRACK_CONTEXT_MENU_ALARM_SOUND:
      if (alarmAllowed) {
        if (canWriteSettings()) {
          requestRingtonePermission(3, index);
        } else {
          requestSettingsPermission(3, index);
        }
      }
      break;

    case TRACK_CONTEXT_MENU_SHARE:
      if (shareAllowed) {
        Intent msgIntent = null;
        if (playlist != null) {
          AudioItem shareItem = playlist.getItem(index);
          if (shareItem != null) {
            // An empty description falls back to naming the station.
            String extraText = describeItem(shareItem);
            if (extraText.length() == 0) {
              extraText = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }
            msgIntent = new Intent(Intent.ACTION_SEND);
            msgIntent.setType("text/plain");
            msgIntent.putExtra(Intent.EXTRA_TEXT, extraText);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (msgIntent != null) {
          startActivity(msgIntent);
        }
      }
      break;

    case TRACK_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
      if (playlist != null) {
        AudioItem autoPlayItem = playlist.getItem(index);
        // Only downloadable, non-live items take this path; anything else is ignored without a
        // message.
        if ((autoPlayItem != null) && autoPlayItem.isDownloadable() && !autoPlayItem.type.isLiveStream()) {
          // The play and reload PendingIntents use separate codes from RequestCodes.next, because
          // Android treats PendingIntents with equal request codes and matching intents as the
          // same one.
          int requestCode = RequestCodes.next();
          Playlist specificPlaylist = playlist;
          final String trackTitleToStartPlaying = autoPlayItem.title;
          // the play intent carries the playlist so the track can start once the download finishes
          Intent msgIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
          msgIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
          msgIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
          if (specificPlaylist != null) {
            msgIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", specificPlaylist.id);
          }
          msgIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261492_PlaylistManager.getActionPrefix());
          if ((trackTitleToStartPlaying != null) && !trackTitleToStartPlaying.isEmpty()) {
            msgIntent.putExtra("com.teldalio.musicradio.extra.TITLE", trackTitleToStartPlaying);
          }
          Intent loadPlaylistIntent = Radio261492_PlaylistManager.createLoadIntent(this, "Radio261492_playlist.json");
          msgIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
          PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, msgIntent, 0);
          if (autoPlayIntent != null) {
            // The bound cache service takes the request directly; otherwise the same download,
            // with auto-play and the PendingIntent, is sent as a service intent.
            if (audioCacheService != null) {
              audioCacheService.downloadItem(autoPlayItem.uri, false, true, autoPlayIntent);
            } else {
              Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", autoPlayItem.uri);
              downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;

    case TRACK_CONTEXT_MENU_DOWNLOAD:
      if (playlist != null) {
        AudioItem dlItem = playlist.getItem(index);
        if ((dlItem != null) && dlItem.isDownloadable() && !dlItem.type.isLiveStream()) {
          if (audioCacheService == null) {
            Intent msgIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            msgIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", dlItem.uri);
            msgIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
            startService(msgIntent);
          } else {
            audioCacheService.download(dlItem.uri);
          }
        }
      }
      break;

    case TRACK_CONTEXT_MENU_CANCEL:
      // Cancelling requires the bound cache service; without it the selection does nothing.
      if ((playlist != null) && (audioCacheService != null)) {
        AudioItem cancelItem = playlist.getItem(index);
        if (cancelItem != null) {
          audioCacheService.cancelDownload(cancelItem.uri);
        }
      }
      break;

    case TRACK_CONTEXT_MENU_PLAYLIST_TOGGLE_PLAY:
    case TRACK_CONTEXT_MENU_PLAYLIST_PLAY:
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
      break;

    case TRACK_CONTEXT_MENU_PLAYLIST_TOGGLE_PAUSE:
      if (audioService != null && playlist != null) {
        // Pause and stop act only when the service plays this playlist and the chosen row is its
        // current track.
        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(msgIntent);
        }
      }
      break;

    case TRACK_CONTEXT_MENU_PLAYLIST_TOGGLE_STOP:
      if (audioService != null && playlist != null) {
        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(msgIntent);
        }
      }
      break;

    // Resets the saved progress of a track to zero. For the track now playing in this playlist,
    // playback stops first; for any other track, the reset and redraw need the bound cache
    // service.
    case TRACK_CONTEXT_MENU_RESET:
      if (audioService != null && playlist != null) {
        boolean doRefresh = false;
        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          audioService.stopPlayback();
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(index), 0);
          }
          doRefresh = true;
        } else {
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(index), 0);
            doRefresh = true;
          }
        }
        if (doRefresh) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;

    case TRACK_CONTEXT_MENU_DELETE:
      if (playlist != null) {
        AudioItem delItem = playlist.getItem(index);
        if (delItem != null) {
          if (audioCacheService == null) {
            Intent msgIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            msgIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", delItem.uri);
            startService(msgIntent);
          } else {
            audioCacheService.deleteItem(delItem.uri);
          }
        }
      }
      break;

    default:
      return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Marks the index as current, then sends the service a play intent for that index, provided both
   * the adapter item and the service exist. Nulling trackTitleView makes the next updatePlayerUi
   * rewrite the title. Without an existing binding, the play intent is also used to bind.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem playItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
    if ((playItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  /**
   * Negative positions from the adapter are ignored.
   */
  @Override
  public void onItemClick(int index)
  {
    if (index >= 0) {
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Play resumes from the playlist's current index, or from 0 without a playlist, and
          // hands this playlist to the service first.
          int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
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
        // While the service plays this list, prev and next go to the service. Otherwise only the
        // local current index moves and the list is redrawn.
        if (isPlayingThisPlaylist()) {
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
        if (isPlayingThisPlaylist()) {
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
        // Flips between SEQUENTIAL and any other mode, showing the matching toast.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the mode is taken
        // as OFF, so the next is ONE_TRACK.
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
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

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Sets up controls and the list, restores saved dialog and flag state, then obtains the
    // playlist in one of three ways. A list that needs no expansion is built from resource arrays;
    // an expandable one is loaded from storage; if the manager is already busy, the broadcasts are
    // awaited.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio261492_activity_title);

    // The control bar is inflated from a stub; a null result hides the stub.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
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

    // setup recycler view and layout manager
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (stationId == -1) {
      stationId = StationNames.getDefaultId(this);
    }

    Bundle args = null;
    if (savedInstanceState != null) {
      args = savedInstanceState;
    }
    boolean pendingTrackInfoChecked = false;
    // Restores what onSaveInstanceState wrote. A saved pendingItem means a track-info lookup was
    // in progress and must be resumed.
    if (args != null) {
      showingTrackInfo = args.getBoolean("ShowingTrackInfo");
      lastBadHtml = args.getString("LastBad7Html");
      pendingItem = (AudioItem)args.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        pendingTrackInfoChecked = true;
      }
      trackInfoTitle = args.getString("TrackInfoTitle");
      trackInfoAlbum = args.getString("TrackInfoAlbum");
      trackInfoArtist = args.getString("TrackInfoArtist");
      trackInfoYear = args.getString("TrackInfoYear");
      trackInfoShoutcast = args.getString("TrackInfoShoutcast");
      trackInfoDescription = args.getString("TrackInfoDescription");
      trackInfoScrollY = args.getInt("TrackInfoScrollY", 0);
      statusText = args.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }
      startProgressWhenActionReady = args.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = args.getBoolean("NeedRefreshAction");
      playlistExpandable = args.getBoolean("PlaylistIsExpandable");
    }

    Intent startIntent = getIntent();
    if (startIntent != null) {
      // -1 means no auto-play was requested by the starting intent.
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    if (!Radio261492_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio261492_track_types, R.array.Radio261492_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // 1000 × 60 × 60 × 24 = 86,400,000 ms, a 24-hour limit on the saved playlist's age. It
        // becomes 0 while track info is showing or pending.
        long maxPlaylistSaveAge = 1000L * 60L * 60L * 24L;
        loadPlaylist((!showingTrackInfo && !pendingTrackInfoChecked) ? maxPlaylistSaveAge : 0L);
      } else {
        // build the playlist and pass it to the playlist adapter
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261492/radio_playlist_22";
        builder = builder.addTracks(this, R.array.Radio261492_track_files, R.array.Radio261492_track_titles, R.array.Radio261492_track_descriptions, R.array.Radio261492_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The built list goes straight to the adapter through refreshList, with no broadcast round
        // trip.
        playlist = builder.build();
        refreshList();
      }
    } else {
      // With the manager already busy, saved flags are kept; on a fresh start they are recomputed
      // from the resource arrays. The refresh progress shows if an expansion is running.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio261492_track_types, R.array.Radio261492_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio261492_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // The display rotation is recorded at creation.
      rotation = display.getRotation();
    }

    applyThemeColors(-1);
  }

  /**
   * A text colour of -1 is resolved from the toolbar theme, and accentColor is derived from
   * themeColor in the same theme. The resulting colour tints play, pause, stop, the track title
   * and the time text.
   */
  private void applyThemeColors(int toolbarTextColor)
  {
    // A text colour of -1 means "derive it from the toolbar theme".
    if (toolbarTextColor == -1) {
      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        Context c = ThemeUtils.getThemedContext(this, theme);
        themeColor = ThemeUtils.getTextColor(c);
      }
    } else {
      themeColor = toolbarTextColor;
    }
    accentColor = themeColor;

    {
      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        Context c = ThemeUtils.getThemedContext(this, theme);
        accentColor = ThemeUtils.getAccentColor(c, themeColor);
      }
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * A toolbarColor of -1 leaves the controls' background alone; the text colour is applied in
   * every case.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor)
  {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyThemeColors(toolbarTextColor);
  }

  /**
   * Dialog 2 is the track-info dialog, and its OK and cancel both clear showingTrackInfo. Dialog 3
   * is an indeterminate progress dialog; cancelling it cancels the running lookup task and
   * discards the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id)
              {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            });
        dialog = builder.create();
        break;

      case 3:
        dialog = new ProgressDialog(this);
        ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog)dialog).setIndeterminate(true);
        ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // With no running task, cancelling only closes the dialog, and the instance is kept
            // for reuse.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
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

  /**
   * For dialog 2, each of five sections (title, artist, album, year, shoutcast, description) shows
   * its heading, divider and text only when the field is non-empty. The title falls back to a "no
   * title" string. For dialog 3, preparing it starts the lookup.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView textView;
        View viewA;
        View viewB;

        textView = ((TextView)trackInfoView.findViewById(R.id.title_text));
        if (textView != null) {
          textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        viewA = trackInfoView.findViewById(R.id.artist_heading);
        viewB = trackInfoView.findViewById(R.id.artist_line);
        textView = ((TextView)trackInfoView.findViewById(R.id.artist_text));
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (viewA != null) {
            viewA.setVisibility(View.VISIBLE);
          }
          if (viewB != null) {
            viewB.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (viewA != null) {
            viewA.setVisibility(View.GONE);
          }
          if (viewB != null) {
            viewB.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        viewA = trackInfoView.findViewById(R.id.album_heading);
        viewB = trackInfoView.findViewById(R.id.album_line);
        textView = ((TextView)trackInfoView.findViewById(R.id.album_text));
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (viewA != null) {
            viewA.setVisibility(View.VISIBLE);
          }
          if (viewB != null) {
            viewB.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (viewA != null) {
            viewA.setVisibility(View.GONE);
          }
          if (viewB != null) {
            viewB.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        viewA = trackInfoView.findViewById(R.id.year_heading);
        viewB = trackInfoView.findViewById(R.id.year_line);
        textView = ((TextView)trackInfoView.findViewById(R.id.year_text));
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (viewA != null) {
            viewA.setVisibility(View.VISIBLE);
          }
          if (viewB != null) {
            viewB.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (viewA != null) {
            viewA.setVisibility(View.GONE);
          }
          if (viewB != null) {
            viewB.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        viewA = trackInfoView.findViewById(R.id.shoutcast_heading);
        viewB = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (viewA != null) {
            viewA.setVisibility(View.VISIBLE);
          }
          if (viewB != null) {
            viewB.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (viewA != null) {
            viewA.setVisibility(View.GONE);
          }
          if (viewB != null) {
            viewB.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        viewA = trackInfoView.findViewById(R.id.description_heading);
        viewB = trackInfoView.findViewById(R.id.description_line);
        textView = ((TextView)trackInfoView.findViewById(R.id.description_text));
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (viewA != null) {
            viewA.setVisibility(View.VISIBLE);
          }
          if (viewB != null) {
            viewB.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posting defers the scroll until the ScrollView has laid out the new text, so the
              // saved offset trackInfoScrollY can take effect.
              scrollView.post(new Runnable() {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (viewA != null) {
            viewA.setVisibility(View.GONE);
          }
          if (viewB != null) {
            viewB.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Live streams are queried with StreamInfoTask2 unless their URI equals lastBadHtml, which
      // shows only the item's own data. Assets are read with AssetInfoTask, and other items with
      // StreamInfoTask. Each result ends in showTrackInfo or the posted runnable that swaps dialog
      // 3 for dialog 2.
      final AudioItem trackItem = pendingItem;
      if (trackItem != null) {
        if (trackItem.type.isLiveStream()) {
          if (isNewHtml(trackItem.uri)) {
            pendingItem = trackItem;
            StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.Listener() {
              @Override
              public void onStreamStatus(StreamStatus status)
              {
                showTrackInfo(trackItem, status);
              }
            });
            pendingTask = task;
            task.execute(new String[]{trackItem.uri});
          } else {
            showTrackInfo(trackItem, StreamStatus.empty());
          }
        } else {
          pendingItem = trackItem;
          TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(final String title, final String album, final String artist, final String year)
            {
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run()
                  {
                    removeDialog(3);
                    // An empty title from the task falls back to the playlist item's title;
                    // artist, album and year are used as returned.
                    trackInfoTitle = (title.length() > 0) ? title : trackItem.title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          };
          if (trackItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            pendingTask = task;
            try {
              String fileName = trackItem.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
              // leaves just "a.mp3".
              String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run()
                  {
                    removeDialog(3);
                    setTrackInfo(trackItem, null);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          } else {
            TrackInfoTask task = new StreamInfoTask(listener);
            pendingTask = task;
            task.execute(new String[]{trackItem.uri});
          }
        }
      } else {
        // Without a pending item, there is nothing to fetch and the progress dialog is removed.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run()
            {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * True for any non-null URI other than lastBadHtml; null is never considered new.
   */
  private boolean isNewHtml(String html)
  {
    return ((html != null) && (!html.equals(lastBadHtml)));
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio261492_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  /**
   * Cancels an in-flight lookup so its callback cannot post dialogs after the activity is gone.
   */
  @Override
  public void onDestroy()
  {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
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

  @Override
  protected boolean isParentReachable()
  {
    return parentHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Binds AudioService with a START intent unless a binding exists or is pending. It registers
   * each receiver once on the LocalBroadcastManager, so only broadcasts sent within this app
   * arrive, then refreshes the controls from whatever service is already known.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    // The stored player type is read on every start.
    playerType = PodcastPreferences.getPlayerType(this);

    if ((!serviceBound) && (!serviceBinding)) {
      serviceBinding = true;
      Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
      filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
      filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
      filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261492.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.teldalio.musicradio.Radio261492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.teldalio.musicradio.Radio261492.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.teldalio.musicradio.Radio261492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.teldalio.musicradio.Radio261492.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updatePlayerUi();
  }

  /**
   * Saves the playlist for expandable lists unless the manager is already saving, and cancels any
   * cache sync. It unbinds the service and unregisters all receivers, then hides refresh progress.
   * The bound flags reset together so onStart will bind again.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Radio261492_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(playbackConnection);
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
    // The cached views are dropped so the next lookups in setTitleText, resetSeekBar and playTrack
    // fetch them again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Saves the list position and playback state each time the activity leaves the foreground.
    saveState();
    retainedInstance = false;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Returning from the write-settings screen continues to the storage-permission step only if
    // writing is now allowed and an action is still pending; otherwise the pending state is
    // cleared.
    if (requestCode == MANAGE_PERMISSION_REQUEST_CODE) {
      if (canWriteSettings()) {
        if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
          requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestart()
  {
    // Expandable lists are refreshed on return: EXPANDED status triggers a fresh expansion, and
    // SAVED status reloads with the same 24-hour limit.
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio261492_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxPlaylistSaveAge = 1000L * 60L * 60L * 24L; // 24 hours in milliseconds
        loadPlaylist(maxPlaylistSaveAge);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * audioService is non-null only between onServiceConnected and onDestroy. serviceBinding guards
   * against a second bind while one is pending, and onStop clears both flags.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  /**
   * On connect, a non-empty service playlist equal to ours replaces the activity's object and
   * feeds the adapter; otherwise the service is handed this playlist. Any pending auto-play then
   * runs, so a request from the starting intent waits until both sides exist.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;

      updatePlayerUi();
      if ((audioService != null) && (isPlayingThisPlaylist())) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
          if (playlist.isSameAs(audioServicePlaylist)) {
            playlist = audioServicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioServicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        if (autoPlayTrack >= 0) {
          // Auto-play fires only if the service is stopped, or paused on a different list; either
          // way the request is consumed so it runs at most once.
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
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Only the bound flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  /**
   * On connect, the cache service switches its current file and preloads this activity's cache
   * file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.changeCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Radio261492_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      cacheBound = false;
      cacheTask = null;
    }
  };

  /**
   * Saves dialog and status state under the keys onCreate reads back. The scroll offset is taken
   * from the live dialog only while it is showing, and pendingItem is stored only when a lookup is
   * in progress.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Acts only when the service plays this playlist. The title is rewritten only when
   * trackTitleView is null, for example after playTrack or onStop cleared it. A position of -1
   * shows "0:00", and while playing, progressTask is scheduled one second later to keep the time
   * moving.
   */
  private void updatePlayerUi()
  {
    if ((audioService != null) && (isPlayingThisPlaylist())) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTitleText(audioService.getNowPlayingText());
        }
        int playbackTime = audioService.getPosition();
        setTimeText((playbackTime != -1) ? TimeFormatter.format(playbackTime) : "0:00");
        // keep the time display updating while playing
        if (audioService.isPlaying() && (timeCurrentView != null)) {
          timeCurrentView.postDelayed(progressTask, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updateControls(audioService.isPlaying());
    }
  }

  /**
   * False when either side is missing; otherwise isSameAs decides whether the service is working
   * on this list.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (audioService != null) && (playlist != null) &&
        (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Writes the first fully visible row (0 when none is), the playback state name and the current
   * index to this activity's private preferences. That is a different file from getPrefs, and
   * restoreScroll reads the row back.
   */
  private void saveState()
  {
    // remember the first visible list item so the list can be restored later
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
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

  private SharedPreferences getPrefs()
  {
    // Mode 0 is Context.MODE_PRIVATE; this file holds the shuffle and repeat modes.
    return getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
  }

  /**
   * Creates the adapter on first use, or gives the existing one the new playlist, then scrolls
   * back to the saved row. With both playlist and service present, it consumes a pending auto-play
   * using the same stopped-or-paused-elsewhere test as onServiceConnected.
   */
  private void refreshList()
  {
    if (recyclerView == null) {
      return;
    }

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261492);
      recyclerView.setAdapter(adapter);
    } else {
      adapter = recyclerView.getAdapter();
      if (adapter != null) {
        ((PlaylistAdapter)adapter).setPlaylist(playlist);
      }
    }

    restoreScroll();

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play fires only when the service is stopped, or is paused on a different playlist.
        // Either way the request is then consumed.
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
          playTrack(0);
        }
      } else {
        // With no auto-play pending, this returns before the flag reset, leaving autoPlayPending
        // untouched.
        return;
      }
      autoPlayPending = false;
    }
  }

  private void restoreScroll()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      // Defaults to row 0 when saveState has never run.
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private int rotation = -1;
  private boolean shareMenuShown = true;
  private boolean blinkState = false;

  private String statusText;

  private final Handler handler = new Handler();

  /**
   * Position to auto-play from the starting intent; -1 means none, and it is reset to -1 once
   * acted upon.
   */
  private int autoPlayTrack = -1;

  // toggles the time display while playback is paused
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public void run()
    {
      if (timeCurrentView != null) {
        if (blinkState) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    }
  });

  /**
   * Reads the service position each run; -1 becomes "0:00" on the time text. While the service is
   * still playing, it reschedules itself one second later on the seek bar, or on the time view
   * when there is no seek bar.
   */
  private Runnable progressTask = new Runnable() {
    @Override
    public void run()
    {
      if (audioService != null) {
        if (seekBar != null) {
          int timeNow = audioService.getPosition();
          if (timeNow != -1) {
            seekBar.setProgress(timeNow);
            setTimeText(TimeFormatter.format(timeNow));
          } else {
            seekBar.setProgress(timeNow);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressTask, 1000);
          }
        } else {
          int timeNow = audioService.getPosition();
          if (timeNow != -1) {
            setTimeText(TimeFormatter.format(timeNow));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressTask, 1000);
          }
        }
      }
    }
  };

  /**
   * cacheConnection clears cacheTask on disconnect, and onStop cancels and clears cacheSyncTask.
   */
  private CacheSyncTask cacheTask;
  private CacheSyncTask cacheSyncTask;

  /**
   * True only for a non-empty path whose file, as resolved by the bound cache service, exists on
   * disk.
   */
  private boolean cacheFileExists(String path)
  {
    return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getItemPath(path)).exists();
  }

  /**
   * Reconciles cache entries for every playlist item with the files on disk and with the service's
   * playback, on an AsyncTask background thread. The activity field must be set before execute,
   * because doInBackground dereferences it. The boolean result tells onPostExecute whether the
   * list needs redrawing.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio261492 activity;

    @Override
    protected final Object doInBackground(Object[] objects)
    {
      boolean redrawList = false;
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        boolean networkEnabled = NetworkState.isConnected();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem ref;
          // For another playlist, ref is AudioItem.empty(), so no item counts as the current one.
          if (isCurrentPlaylist) {
            ref = activity.audioService.getCurrentItem();
          } else {
            ref = AudioItem.empty();
          }
          int count = activity.playlist.size();
          for (int k = 0; (k < count) && !isCancelled(); ++k) {
            AudioItem item = activity.playlist.getItem(k);
            if (item != null) {
              String url = item.uri;
              boolean match = item.isSameAs(ref);
              if (activity.audioCacheService.isItemPresent(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // A pinned entry loses its flag unless its file exists. An unpinned DOWNLOADED
                // entry is pinned when the file exists, or reset to NONE when it does not.
                if (cacheItem.pinned) {
                  // A pinned entry loses its flag unless the cached file exists.
                  if (!activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, false);
                    redrawList = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  redrawList = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads restart only while the network is connected, and only for
                // downloadable, non-live items.
                if ((networkEnabled) && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                  // A row still marked PLAYING or STREAMING that is no longer the service's
                  // current item is set to STOPPED.
                  if ((!isCurrentPlaylist) || (!match)) {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                    redrawList = true;
                  }
                }
              }

              // The service's current item gets STREAMING or PLAYING while playing, or PAUSED
              // while paused; a stopped service leaves its state unchanged.
              if ((isCurrentPlaylist) && (match)) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                  }
                  redrawList = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                  redrawList = true;
                }
              }
            }
          }
        } else {
          // Without the audio service, only the pin and file checks run; playback states are left
          // alone.
          int count = activity.playlist.size();
          for (int k = 0; (k < count) && !isCancelled(); ++k) {
            AudioItem item = activity.playlist.getItem(k);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.isItemPresent(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.pinned) {
                  if (!activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, false);
                    redrawList = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  redrawList = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      return redrawList;
    }

    @Override
    protected final void onPostExecute(Object refresh)
    {
      // Redraws only when the task was not cancelled and at least one entry changed.
      if ((!isCancelled()) && (((Boolean)refresh).booleanValue()) && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {}
  }

  /**
   * The running track-info task; it is cancelled when dialog 3 is cancelled and in onDestroy, and
   * cleared when its result is shown.
   */
  TrackInfoTask pendingTask;

  private void setTimeText(String timeText)
  {
    // The time view is looked up lazily because it may not exist yet when the first updates
    // arrive.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }

  private void setTitleText(String text)
  {
    // The text is stored in statusText before touching the view, so it survives in
    // onSaveInstanceState. The receivers also compare it against the "no track" string.
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
}
