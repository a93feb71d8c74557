/*
 * Runs a radio screen that lists a playlist's tracks in a RecyclerView and drives playback through
 * a bound AudioService with play, pause, stop, previous, next, shuffle and repeat controls. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Radio261490_PlaylistManager service, which hands it back through a static slot and a local
 * broadcast that PlaylistManagerReceiver handles. The service's own broadcasts keep the title,
 * elapsed time, seek bar and buttons current. onStart binds and registers receivers, and onStop
 * saves, unbinds and unregisters them. Context menu entries open a track info dialog, share text,
 * or set a track as a phone sound after permission checks.
 */
package com.teldalio.musicradio;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Radio261490 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean flagEnabled = true;
  /**
   * One checker is shared by every instance of this activity; isParentReachable asks it with the
   * string "material".
   */
  private static AndromoActivity.ParentChecker sharedActivityHelper = new AndromoActivity.ParentChecker();
  /**
   * Set from onToolbarSwatchReady and painted as the background of the music controls bar.
   */
  private int toolbarSwatchColor;
  /**
   * Last text passed to setTitleText. It is saved in the instance state and put back into the
   * title view on recreation, and the receivers compare it with the no_track string to decide
   * whether to blank the title.
   */
  private String statusText;
  /**
   * Filled by playerConnection once the bind completes and cleared in onDestroy; until then it is
   * null, so nearly every caller checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  /**
   * When this is null, the cache actions in the context menu start AudioCacheService with an
   * intent instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop so a sync never outlives the visible activity.
   */
  private Radio261490.CacheSyncTask cacheSyncTask;
  /**
   * Inflated once when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
   * its scroll position.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, saved across recreation and reset to 0 each time new
   * info is shown.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are exactly what dialog 2 shows; they live in fields and in the saved
   * state so the dialog can be redrawn after a configuration change without a new lookup.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched and the task doing it. Both are set while progress dialog 3
   * is up and both are cleared when a result arrives or the dialog is cancelled.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask pendingTrackTask;
  /**
   * A live stream whose uri equals this value skips the status lookup in shouldFetchStreamInfo; it
   * is saved and restored with the instance state.
   */
  volatile String currentStreamBadHtml;
  /**
   * True when the track resources need expanding by the playlist manager; then the playlist is
   * loaded, expanded and saved through that service instead of being built in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is started as soon as both a playlist and the bound service are available.
   */
  private boolean autoPlayPending;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item from the options menu; null until the menu is built or when no refresh is
   * needed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that the refresh spinner should start once the menu exists, because showRefreshItem
   * can run before onCreateOptionsMenu.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu; it is true only for expandable
   * playlists.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog is meant to be visible; cleared by its OK and cancel handlers
   * and saved so recreation can reopen it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private TrackInfoLoader currentTask;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not chosen yet; onCreate replaces it with StationNames.getDefaultId, and it selects
   * the station name used in fallback share text.
   */
  int themeColor = -1;
  /**
   * Pending sound request code (1 ringtone, 2 notification, 3 alarm), kept across the permission
   * dialogs and the system settings screen; -1 means none.
   */
  private int permissionRequestCode = -1;
  /**
   * Despite its name this holds the track index of the pending sound request; every path that ends
   * the request resets it to -1 together with permissionRequestCode.
   */
  private int pendingRingtoneType = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Both colours are overwritten by applyToolbarColor before the controls are tinted.
   */
  private int toolbarColor = -536870913;
  private int toolbarAccentColor = -536870913;
  /**
   * serviceBound follows the connection callbacks, while bindRequested stops onStart or playTrack
   * from calling bindService again before the first bind has connected; onStop resets both after
   * unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These switches decide which context menu entries are added and whether the matching selections
   * act; with the shown values only share is offered.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Flipped on each blink tick to alternate the elapsed time view between shown and hidden.
   */
  private boolean timeBlinkVisible = false;
  /**
   * Created with the activity, so runnables posted from task callbacks run on the thread that
   * created the activity, where dialog calls are allowed.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is consumed
   * once by whichever of onServiceConnected or refreshAdapter sees both playlist and service
   * first.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to AudioService. On connect it reconciles the activity's playlist with the
   * service's and performs any pending auto play; on disconnect only the bound flag is cleared.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service; the checks that follow allow the result to
      // be null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Refreshes title, time and buttons from the service before the playlist is reconciled.
      updatePlaybackUi();
      // Restarts the blinking time when the service was left paused on this playlist, since a new
      // activity instance starts with the time shown steadily.
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist that isSameAs this one replaces the activity's own, so list
        // and player share one object and its current index; a different non-empty playlist in the
        // service is left alone.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            // The same player type value 3 and disabled auto play are set everywhere this activity
            // hands a playlist to the service.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        if (autoPlayTrack >= 0) {
          // The requested track plays only when the service is stopped, or paused on another
          // playlist, so an ongoing playback of this list is not restarted; the request is cleared
          // either way.
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
          // The early return keeps autoPlayPending from also starting track 0.
          return;
        }
        // Unlike refreshAdapter, this path starts track 0 without checking whether the service is
        // already busy.
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // audioService keeps its last value here; only onDestroy clears it.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // Same binder pattern as the player connection; once connected the cache service is pointed
      // at its two data files.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.changeCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Radio261490_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // Any running track info loader is dropped together with the cache connection.
      currentTask = null;
    }
  };

  // Blinks the elapsed time while playback is paused.
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    // Each tick switches the time view between VISIBLE (0) and INVISIBLE (4) and flips the flag;
    // INVISIBLE keeps the view's space, so the row does not shift. Starting from false the first
    // tick hides the text, the next shows it.
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        TextView textView;
        int visibility;
        if (timeBlinkVisible) {
          textView = timeCurrentView;
          visibility = 0;
        } else {
          textView = timeCurrentView;
          visibility = 4;
        }
        textView.setVisibility(visibility);
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  /**
   * Updates the seek bar and elapsed time once a second. It reposts itself only while the service
   * reports playing, so pausing or stopping ends the loop without removing callbacks.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none; the seek bar still receives it and the
          // time text shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          // Returning here keeps the seek bar branch and the text-only branch below from both
          // rescheduling.
          return;
        }
        // Without a seek bar only the time text changes, and the next tick is posted on the time
        // view instead.
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share sentence for an item as "title (album, artist, year)" using only the
   * non-empty parts, appends the uri when hasShareableUri is true, and falls back to the bare uri
   * when there is no title. Example: title Song, no album, artist Band, year 1999 gives "Song
   * (Band, 1999)". The result is formatted into the listening_to string.
   */
  private String buildListeningText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The parentheses are added only when at least one detail exists, so a title alone stays
        // plain.
        if (hasAlbum || hasArtist || hasYear) {
          String details = title + " (";
          if (hasAlbum) {
            String withAlbum = details + album;
            // Album and artist are joined with a comma; year is appended with a comma after
            // whichever came before.
            details = hasArtist ? withAlbum + ", " + artist : withAlbum;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasArtist) {
            // With neither album nor artist only the year goes inside, e.g. "Song (1999)".
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + artist;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // A space separates the title from the uri only when the title is non-empty.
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
   * Stores the request code and track index, then checks WRITE_EXTERNAL_STORAGE (0 means granted).
   * When granted it maps codes 1, 2, 3 to sound types 1, 2, 4 and sets the sound right away;
   * otherwise it asks, with or without a rationale dialog, and the answer reaches
   * onRequestPermissionsResult, which reads the stored index, so the pair must stay set until
   * then.
   */
  private void handleStoragePermission(int requestCode, int trackIndex) {
    permissionRequestCode = requestCode;
    pendingRingtoneType = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  // -1 is the positive button; the request reuses the stored code so
                  // onRequestPermissionsResult can tell which sound was wanted.
                  case -1:
                    ActivityCompat.requestPermissions(Radio261490.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                    return;
                  // The negative button drops the pending request.
                  default:
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                    return;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }
    // Code 3 becomes type 4 because getRingtoneTypeName and the sound service accept 1, 2 and 4;
    // passing 3 through would throw in getRingtoneTypeName.
    switch (requestCode) {
      case 1:
        setRingtoneFromItem(trackIndex, 1);
        break;
      case 2:
        setRingtoneFromItem(trackIndex, 2);
        break;
      case 3:
        setRingtoneFromItem(trackIndex, 4);
        break;
      default:
        break;
    }
    permissionRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Asks the playlist manager service to load the saved playlist file with the given age limit in
   * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylistWithMaxAge(long maxAge) {
    Intent intent = new Intent("com.teldalio.musicradio.Radio261490.PlaylistManager.action.LOAD", null, this,
        Radio261490_PlaylistManager.class);
    intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261490_playlist.json");
    intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Clears the pending lookup first, then posts the dialog work to the handler because the status
   * callback may arrive off the UI thread. Progress dialog 3 is removed before info dialog 2 is
   * shown.
   */
  private void showTrackInfo(final AudioItem item, final StreamStatus status) {
    pendingTrackTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          applyStreamTrackInfo(item, status);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          shouldFetchStreamInfo(item.uri);
        }
      });
    }
  }

  /**
   * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
   * be a different object, stores its name under PLAYLIST_MODE, and shows the message when it is
   * non-empty.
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
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the stored mode is on disk before the toast appears.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setPlaylistMode, but the service receives the mode through setRepeatMode and
   * it is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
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
   * Fills the dialog fields for a live stream. With a real status the title gains two line breaks
   * and the current song, and a five-line block lists online state, current and unique listeners,
   * peak, maximum and bitrate; otherwise only the title is set. Artist, album and year are blanked
   * so values from an earlier track do not show.
   */
  private void applyStreamTrackInfo(AudioItem item, StreamStatus status) {
    String shoutcast;
    // The status is compared by reference with the StreamStatus.empty() instance.
    if (status != null && status != StreamStatus.empty()) {
      String line = System.getProperty("line.separator");
      trackInfoTitle = status.getSongTitle().length() > 0
          ? item.title + line + line + status.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(status.online != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(line)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(line)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(status.peakListeners))).append(line)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(status.maxListeners))).append(line)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
          .toString();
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

  /**
   * One listener serves both buttons and tells them apart by the button code; a dismissal without
   * a button goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when the service is playing this activity's playlist; in every
   * other case the play button shows. Visibility 8 is GONE and 0 is VISIBLE, and the buttons are
   * looked up lazily.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(8);
      } else {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(0);
        return;
      }
      pauseButton.setVisibility(8);
    }
  }

  /**
   * False when the cache service is not connected or the name is empty; otherwise checks that the
   * file exists at the path the cache service gives for it.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getItemPath(fileName)).exists();
  }

  /**
   * False for a null url or for the url remembered in currentStreamBadHtml.
   */
  private boolean shouldFetchStreamInfo(String url) {
    return url != null && !url.equals(currentStreamBadHtml);
  }

  /**
   * Stores the pending request and offers the system write-settings screen for this package; its
   * return is handled in onActivityResult with request 50, which resumes through
   * handleStoragePermission once writing is allowed.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    permissionRequestCode = requestCode;
    pendingRingtoneType = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case -1: {
                // Opened for result so the activity learns when the user comes back from the
                // settings screen.
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                startActivityForResult(intent, 50);
                return;
              }
              default:
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });
  }

  // Hands the freshly loaded playlist to the service, keeping its current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without both a service and a new playlist; if the service holds no playlist
    // yet, it simply receives the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Playlist.ensureInitialized() is called before the playlists are compared.
        Playlist.ensureInitialized();
        // When the service's playlist no longer matches the activity's previous one, it is
        // replaced only if it isSameAs the new list; otherwise the method returns and the service
        // keeps playing its own list.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's index is kept while it still points at the item the service is playing;
          // otherwise the current item is searched in the new list, first as an item and then by
          // uri. Example: index 3 but the playing item now sits at 5 in the new list gives 5.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1
              || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          // An index of -1 or one out of range leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The new list inherits the service's playback state so row indicators stay correct after
        // the swap.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * One Toast, created short on first use, is reused, so a new message replaces the text of the
   * previous one instead of queueing; null or empty text is ignored.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", 0);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * -1 means derive the colour from the toolbar_theme attribute's text colour; if that attribute
   * does not resolve, toolbarColor keeps its previous value. An accent colour is derived the same
   * way, then play, pause and stop are tinted with SRC_IN and the title and time text take the
   * colour.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        toolbarColor = color;
      }
    } else {
      toolbarColor = color;
    }
    toolbarAccentColor = toolbarColor;
    int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(toolbarColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(toolbarColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid index with an item, not a live
   * stream, and telephony for type 1; each failure shows a long toast and stops. On success
   * SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem ringtoneItem;
        if (playlist.isValidIndex(trackIndex)) {
          ringtoneItem = playlist.getItem(trackIndex);
        } else {
          ringtoneItem = null;
        }
        if (ringtoneItem != null) {
          if (ringtoneItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1).show();
            return;
          }
          // Type 1 is refused on devices that hasTelephony reports as having no phone, while
          // notification and alarm sounds still go through.
          if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
          intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 1)
        .show();
  }

  /**
   * Looks the time view up lazily, so after the cached reference is cleared the next call finds it
   * again.
   */
  private void setTimeText(String timeText) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }

  /**
   * Moves the playlist's current index first, then starts playback only if the adapter has an item
   * at that index and the service is available. The service gets the playlist and a play action
   * carrying the index.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next updatePlaybackUi fetch the now-playing text
      // again, since it sets the title only when this reference is null.
      trackTitleView = null;
      // If the service is not bound yet the method binds and returns; onServiceConnected then
      // refreshes the UI.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, 1);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * Records the text in statusText before showing it, so it survives recreation even when the view
   * cannot be found.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Maps sound types 1, 2 and 4 to their display names; any other value, 3 included, throws
   * IllegalArgumentException, so callers must translate request code 3 to type 4 first.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int stringId;
    if (ringtoneType != 4) {
      switch (ringtoneType) {
        case 1:
          stringId = R.string.ringtone;
          break;
        case 2:
          stringId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
    } else {
      stringId = R.string.alarm_sound;
    }
    return getString(stringId);
  }

  /**
   * Always returns "radio_event".
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Puts a playlist description (name, automatic source, current shuffle mode, repeat off, owner
   * class) into the manager's static slot, then starts EXPAND with the resource array ids and file
   * name, asking the manager to save once expanded. The result comes back as PLAYLIST_EXPANDED or
   * ERROR, and the refresh spinner runs meanwhile.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.teldalio.musicradio.Radio261490.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio261490_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.name = "Radio261490/radio_playlist_19";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = getPlaylistMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.ownerClassName = getClass().getName();
    Radio261490_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio261490_track_files);
    intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio261490_track_titles);
    intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio261490_track_descriptions);
    intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio261490_track_types);
    intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261490_playlist.json");
    intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshItem();
  }

  /**
   * Creates the adapter on the first call with this activity as click and context-menu listener,
   * and afterwards only swaps its playlist. It then restores the saved scroll position and runs
   * any pending auto play once both playlist and service exist; if the service is not bound yet
   * the pending flags remain for onServiceConnected.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261490));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // The same guard as onServiceConnected: play only when the service is stopped, or paused
        // on another playlist.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      // autoPlayPending is cleared after either branch, whether or not a track was started.
      autoPlayPending = false;
    }
  }

  /**
   * Private preferences file shared by the audio screens; it holds PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
  }

  /**
   * Takes the mode from the activity's playlist, else from the service, else SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = null;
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
   * Reads listIndex from this activity's own preferences, defaulting to the top row.
   */
  private void restoreListScroll() {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
   * playback state and current index when a playlist exists; runs on every pause and before a
   * refresh.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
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
   * Forces the time view visible after stopping, so a blink cycle cannot leave it hidden.
   */
  private void stopTimeBlink() {
    if (timeBlinker != null && timeCurrentView != null) {
      timeBlinker.stop();
      timeCurrentView.setVisibility(0);
    }
  }

  /**
   * Gate used by the buttons and receivers: true only when the service's playlist isSameAs the
   * activity's.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Below API 23 there is no write-settings grant to ask for, so writing is treated as allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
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

  /**
   * True when there is no TelephonyManager or when its phone type is not PHONE_TYPE_NONE (0).
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise records that
   * onCreateOptionsMenu should do it.
   */
  private void showRefreshItem() {
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    progressWhenReady = pending;
  }

  /**
   * Also clears the deferred flag so a later menu build does not restart the spinner.
   */
  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  private void startTimeBlink() {
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }

  /**
   * Acts only when the service is playing or holding this playlist. The title is refreshed only
   * after the cached view was cleared, the time shows the position or 0:00, the once-a-second
   * updater starts when playing, and the play and pause buttons follow.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTitleText(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist travels through the manager's static slot rather than the intent; the SAVE action
   * only carries the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.teldalio.musicradio.Radio261490.PlaylistManager.action.SAVE", null, this,
        Radio261490_PlaylistManager.class);
    intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261490_playlist.json");
    Radio261490_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * A negative position is ignored, so a click without a valid row does nothing.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
   * item id carries the track index; onContextItemSelected reads both back. An invalid index adds
   * no entries.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio261490_activity_title);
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

  /**
   * Delegates to the shared checker with the fixed string "material".
   */
  @Override
  protected boolean isParentReachable() {
    return sharedActivityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 is the return from the write-settings screen. If writing is now allowed and a
   * request is still pending, the flow continues to the storage permission step; if not, the
   * pending request is dropped. The result is always passed on to the base class.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
          handleStoragePermission(permissionRequestCode, pendingRingtoneType);
        }
      } else {
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes the control buttons. Play hands the playlist to the service and starts the current
   * index (0 without a playlist); pause and stop only send actions, and the service's state
   * broadcasts then update the UI. Previous and next go to the service when it plays this list,
   * otherwise they move only the local playlist and redraw the rows without playing.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Without a playlist the play request asks for index 0.
          intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEventName();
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
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        // A missing playlist or repeat mode counts as OFF, so the cycle OFF, ONE_TRACK,
        // ALL_TRACKS, OFF always has a starting point.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
  }

  /**
   * Handles context menu picks by group id with the track index as item id; an id of -1 and
   * unknown groups go to the base class, and every handled group returns true. Group 6 only
   * records the item and shows progress dialog 3, whose preparation starts the lookup.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null) {
          pendingTrackItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    // Sound groups 1 to 3 check write-settings access first, then storage permission, and pass the
    // group number on as the request code.
    switch (groupId) {
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case 2:
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case 3:
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
              String text = buildListeningText(selected);
              // When the built text is empty the share text falls back to the station name chosen
              // by themeColor.
              String shareText = text.length() == 0
                  ? getString(R.string.listening_to, StationNames.getName(this, themeColor)) : text;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Download then play: a play intent for this track and playlist is wrapped in a
      // PendingIntent and given to the download so the cache service can start playback when the
      // file is ready. Each PendingIntent takes its own code from RequestCodes.next().
      case 11:
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = selected.title;
            Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                Radio261490_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
            }
            Intent loadIntent = Radio261490_PlaylistManager.createLoadIntent(this, "Radio261490_playlist.json");
            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (service != null) {
              if (audioCacheService != null) {
                audioCacheService.downloadItem(selected.uri, false, true, service);
              } else {
                Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", service);
                startService(downloadIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
            }
          }
        }
        break;
      // Download only, either directly or by intent with auto play off.
      case 12:
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.download(selected.uri);
            }
          }
        }
        break;
      // Cancelling needs the connected cache service; without it nothing happens.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            audioCacheService.cancelDownload(selected.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(itemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the chosen row is the current track of the list the service
      // is playing.
      case 16:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Resets the saved progress of a track to 0; if it is the track currently playing in this
      // list, playback is stopped first. The rows are redrawn only when something changed.
      case 18:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached copy, directly or by intent when the cache service is not connected.
      case 19:
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selected.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteItem(selected.uri);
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
   * Builds the screen in order: inflate the controls stub, wire the buttons, set up the list,
   * restore saved state, read the auto play request, then obtain the playlist. It finishes with
   * the music volume stream, the ad banner, the display rotation and the theme-derived toolbar
   * colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio261490_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      // The stub is given its layout before inflation; if inflation yields nothing the stub is
      // hidden.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      // Buttons are looked up only after inflation because they live in the inflated controls
      // layout.
      if (stub.inflate() == null) {
        stub.setVisibility(8);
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
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // -1 marks an unset station, replaced by the default one.
    if (themeColor == -1) {
      themeColor = StationNames.getDefaultId(this);
    }
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      // trackInfoPending becomes true when the track info dialog was showing or a lookup was in
      // progress at save time.
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      currentStreamBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        trackInfoPending = true;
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
        setTitleText(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // If the manager is already loading or expanding, its broadcast will deliver the playlist, so
    // no new request is made.
    if (!Radio261490_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio261490_track_types,
          R.array.Radio261490_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // The load uses an age limit of 86400000 ms, one day, unless track info was showing or
        // pending, in which case it passes 0.
        loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        // A non-expandable playlist is built directly from the four resource arrays and shown at
        // once.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio261490/radio_playlist_19";
        Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Radio261490_track_files,
            R.array.Radio261490_track_titles,
            R.array.Radio261490_track_descriptions,
            R.array.Radio261490_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getPlaylistMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        refreshAdapter();
      }
    } else {
      // On a fresh start while the manager is busy, the expandable and refresh flags are computed
      // here instead of being restored.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio261490_track_types,
            R.array.Radio261490_track_files);
      }
      if (Radio261490_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }
    // Stream 3 is the music stream, so the hardware volume keys adjust playback volume on this
    // screen.
    setVolumeControlStream(3);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    // -1 asks applyToolbarColor to derive the colour from the toolbar theme.
    applyToolbarColor(-1);
  }

  /**
   * Managed dialogs: each id is created once and reused until removeDialog, while onPrepareDialog
   * fills it before every show. Id 2 is the track info dialog and id 3 the indeterminate progress
   * dialog shown during a lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which) {
                // Clearing the flag on OK or cancel keeps a later recreation from reopening the
                // dialog.
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Cancelling the progress dialog cancels the running lookup and removes the dialog so
            // the next lookup builds a fresh one.
            if (pendingTrackTask != null) {
              pendingTrackTask.cancel(true);
              pendingTrackTask = null;
              pendingTrackItem = null;
              removeDialog(3);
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

  /**
   * The share item is forced to always show as an action with its icon, or removed. The refresh
   * item is kept only when a refresh is needed, and a spinner request made before the menu existed
   * starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * The banner is loaded again when the base class reports a delayed ad load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running lookup and drops the service reference before the base teardown.
   */
  @Override
  public void onDestroy() {
    if (pendingTrackTask != null) {
      pendingTrackTask.cancel(true);
      pendingTrackTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Menu choices: refresh saves the list position and re-expands the playlist, the repeat entries
   * need a playlist, stop sends the stop action, and goto_current_track only shows a toast. The
   * result is true when handled here, otherwise the base class decides.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, 1).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        String listeningTo = "";
        // Share prefers the service's now-playing text, skipping it when it equals no_track, and
        // appends the current item's uri when shareable; without a track it uses the playlist's
        // current item, and with nothing it names the station.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0
              && !nowPlaying.equals(getString(R.string.no_track))) {
            listeningTo = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (listeningTo.length() > 0) {
              listeningTo = listeningTo + " ";
            }
            listeningTo = listeningTo + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          listeningTo = buildListeningText(playlist.getCurrentItem());
        }
        String shareText = listeningTo.length() == 0
            ? getString(R.string.listening_to, StationNames.getName(this, themeColor)) : listeningTo;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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

  /**
   * The list position is saved on every pause so restoreListScroll can return to it later.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }

  /**
   * For id 2 each section (heading, divider, text) is shown only when its text is non-empty and
   * set to GONE otherwise; a blank title shows track_has_no_title. For id 3 preparation starts the
   * lookup for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(0);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(0);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(0);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(0);
            // The scroll is posted so it runs after the dialog's views are laid out; the saved
            // offset restores the reading position after recreation.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
        return;
      }
    } else if (id == 3) {
      // Live streams get a status lookup unless their url is on the skip value, in which case info
      // is shown with an empty status.
      final AudioItem trackItem = pendingTrackItem;
      if (trackItem != null) {
        if (trackItem.type.isLiveStream()) {
          if (shouldFetchStreamInfo(trackItem.uri)) {
            pendingTrackItem = trackItem;
            StreamInfoTask2 streamTask = new StreamInfoTask2(new StreamInfoTask2.Listener() {
              @Override
              public void onStreamStatus(StreamStatus status) {
                showTrackInfo(trackItem, status);
              }
            });
            pendingTrackTask = streamTask;
            streamTask.execute(new String[]{trackItem.uri});
            return;
          }
          showTrackInfo(trackItem, StreamStatus.empty());
          return;
        }
        // Non-stream items get a tag lookup whose listener builds the dialog fields and swaps the
        // progress dialog for the info dialog on the handler.
        pendingTrackItem = trackItem;
        TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(String title, String album, String artist, String year) {
            // A copy of the item carries the tags; a failed lookup keeps the item's title.
            final AudioItem info = new AudioItem();
            info.title = title != null && title.length() > 0 ? title : trackItem.title;
            info.album = album;
            info.artist = artist;
            info.year = year;
            info.description = trackItem.description;
            pendingTrackTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                  AudioItem source = info != null ? info : trackItem;
                  trackInfoTitle = source.title;
                  trackInfoAlbum = source.album;
                  trackInfoArtist = source.artist;
                  trackInfoYear = source.year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = source.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }
        };
        // Asset tracks are read from the app's assets, prefixed by the playlist folder when it is
        // non-empty; e.g. folder radio and uri a.mp3 open radio/a.mp3.
        if (trackItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
          pendingTrackTask = assetTask;
          try {
            String uri = trackItem.uri;
            String folder = playlist != null ? playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            pendingTrackTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                  applyStreamTrackInfo(trackItem, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        // Any other item's uri is handed to StreamInfoTask for the tags.
        StreamInfoTask urlTask = new StreamInfoTask(trackInfoListener);
        pendingTrackTask = urlTask;
        urlTask.execute(new String[]{trackItem.uri});
        return;
      }
      // With no pending item, as after a recreation without a lookup, the progress dialog is
      // simply removed.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1, 2, 3 map to sound types 1, 2, 4 and act only when the first result is granted
   * (0). The stored track index is used, and the pending pair is cleared for every code, unknown
   * ones included.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setRingtoneFromItem(pendingRingtoneType, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setRingtoneFromItem(pendingRingtoneType, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setRingtoneFromItem(pendingRingtoneType, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * For expandable playlists the manager's saved status decides: EXPANDED triggers another expand,
   * SAVED reloads the file with a one day limit, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio261490_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(86400000L);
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

  /**
   * The keys mirror those read in onCreate. The dialog's scroll offset is read from its live view
   * only while the dialog is showing; otherwise the stored offset is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", currentStreamBadHtml);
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds AudioService with the START action and player type 3 using flag 1, which creates the
   * service if needed, unless a bind is already done or requested. It then registers the three
   * local receivers; each field is null after onStop, so registration repeats on every start. The
   * UI refresh at the end only has effect if the service is already bound.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, 1);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.teldalio.musicradio.Radio261490.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.teldalio.musicradio.Radio261490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.teldalio.musicradio.Radio261490.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.teldalio.musicradio.Radio261490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.teldalio.musicradio.Radio261490.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds and resets both bind flags so onStart binds again, unregisters the
   * receivers, drops cached views so they are looked up again, and stops the refresh spinner.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio261490_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(playerConnection);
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
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  /**
   * A swatch of -1 means none and leaves the controls background alone; the text colour is always
   * applied, and -1 there falls back to the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyToolbarColor(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reacts to the playlist manager. The samePlaylist check is made against the activity's playlist
   * before it is replaced, and getPlaylistMode is read before the swap, so the old shuffle mode
   * carries over while repeat is reset to OFF.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean samePlaylist = true;
      if ("com.teldalio.musicradio.Radio261490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The flag turns false when no service is bound or the service holds a different non-null
        // playlist.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          samePlaylist = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio261490_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service is synced before the adapter updates, so both sides agree on the current
          // index before rows are drawn.
          syncServicePlaylist(playlist);
          refreshAdapter();
          savePlaylist();
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // Blinking resumes when the service was left paused on this list.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
        return;
      }
      // A load that produced nothing falls back to a full expand from the resource arrays.
      if ("com.teldalio.musicradio.Radio261490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      // Same handling as a load, but without saving, because the expand request already asked the
      // manager to save afterwards; the spinner stops at the end.
      if ("com.teldalio.musicradio.Radio261490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          samePlaylist = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio261490_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshItem();
        return;
      }
      // An error carries a PlaylistStatus name; ERROR_EXPANDING stops the spinner, and a name that
      // is not a constant makes valueOf throw.
      if (!"com.teldalio.musicradio.Radio261490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.teldalio.musicradio.Radio261490.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshItem();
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

  /**
   * Applies the service's broadcasts to the screen, but only while the service is playing this
   * activity's playlist. State changes set buttons, blinking, title and progress and then redraw
   * the rows; position changes move the seek bar and time; text changes update the title; errors
   * show their message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
        intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // Preparing already shows the pause button and a zero position so the controls react
          // before audio starts.
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // On stop the title is blanked unless it already shows no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          case Playing:
            // Playing runs the full refresh, which restarts the once-a-second position updater.
            updatePlaybackUi();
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
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track; non-empty text is blanked while the service is stopped and
        // the title is not no_track, so a stopped player shows no stale title.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTitleText(text);
        return;
      }
      if (!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)
          && "com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }

  // Re-checks cached files of the playlist and syncs their cache states with the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before the task runs, since doInBackground reads the playlist and both services
     * through it.
     */
    Radio261490 activity;

    /**
     * Runs off the UI thread and walks the playlist until done or cancelled. Flags follow file
     * presence, queued items are downloaded only on Wi-Fi, stale PLAYING or STREAMING marks on
     * other items become STOPPED, and the current item takes STREAMING, PLAYING or PAUSED from the
     * service. Returns whether any cache entry changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean downloadAllowed = NetworkState.isWifi();
        if (activity.audioService != null) {
          boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // For another playlist the empty item is used, so no row counts as current.
          AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);
              if (activity.audioCacheService.isItemPresent(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A flagged entry keeps its flag only with its file present.
                if (cacheItem.pinned) {
                  if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.download(audioItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isThisPlaylist || !isCurrentItem)) {
                  activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (isThisPlaylist && isCurrentItem) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  // A stopped service leaves the current item's state unchanged and skips to the
                  // next item.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemState(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a player service only the flag and file checks run.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.audioCacheService.isItemPresent(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.pinned) {
                  if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    /**
     * The boxed result is unboxed, and the rows are redrawn only when the task was not cancelled,
     * something changed and the list still exists.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
