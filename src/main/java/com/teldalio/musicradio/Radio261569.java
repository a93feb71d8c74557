/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService, using both direct calls and startService intents. The
 * playlist is either built from resource arrays in onCreate or, when expandable, loaded, expanded
 * and saved by Radio261569_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns service state, position and now-playing
 * broadcasts into UI updates, but only while the service holds this activity's playlist. Context
 * menu actions add a track-info dialog flow (progress dialog 3, then info dialog 2), sharing,
 * cache commands and ringtone assignment behind permission checks. Receivers and the service
 * binding are set up in onStart and released in onStop.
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

public class Radio261569
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the parent screen
   * can be reached with the "material" argument.
   */
  private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
  /**
   * Background color from the toolbar swatch, applied to the music controls bar in
   * onToolbarSwatchReady.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is not found; saved in
   * instance state and compared with the no_track string to decide whether a stop should blank the
   * title.
   */
  private String statusText;
  /**
   * Null until playbackConnection connects and set back to null in onDestroy, so every use is
   * guarded by a null check.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Optional; when it is null, the cache actions in onContextItemSelected fall back to
   * startService intents aimed at AudioCacheService.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcast;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;
  /**
   * Inflated in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll offset from it.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog, saved across recreation and reapplied by
   * onPrepareDialog; reset to 0 whenever fresh info is shown.
   */
  int trackInfoScrollY;
  /**
   * These text fields are the content of the info dialog: fillTrackInfo writes them,
   * onPrepareDialog shows them, and they go through the instance-state bundle so the dialog can be
   * rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while progress dialog 3 is up; it is saved as a parcelable so
   * that after recreation onCreate treats the fetch as still pending.
   */
  AudioItem pendingItem;
  /**
   * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
   * showTrackInfo clears it once a result arrives.
   */
  TrackInfoTask infoTask;
  /**
   * Compared against a live stream's uri by isNewHtml; a stream whose uri equals it skips the
   * network status fetch and gets an info dialog without stream status. Saved under
   * "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Whether the playlist comes from the playlist manager (load, expand, save) instead of being
   * built directly from resources.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both the playlist and the service are available; refreshList
   * and the service connection clear it.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Set when a refresh progress request arrives before the menu item exists; onCreateOptionsMenu
   * applies it once the item is created.
   */
  private boolean startProgressPending;
  /**
   * Whether the refresh menu item stays in the options menu; it is removed when this is false.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog should be showing; both of its dismiss paths clear it, and it is
   * saved so recreation can tell whether the dialog was up.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private TrackInfoLoader infoDialogTask;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means unset; onCreate replaces it with StationNames.getDefaultId, and it picks the station
   * name used as fallback share text.
   */
  int sourceId = -1;
  /**
   * Together with pendingItemId, records which ringtone action (1 ringtone, 2 notification, 3
   * alarm) and which playlist index wait on a permission step; both are -1 when nothing is
   * pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingItemId = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast so a new message replaces the text of the one already on screen
   * instead of queueing another toast.
   */
  private Toast toast = null;
  /**
   * Tint for the player buttons and text; applyToolbarColor overwrites it, and keeps this value
   * when the toolbar theme attribute cannot be resolved.
   */
  private int resolvedColor = -536870913;
  private int accentColor = -536870913;
  /**
   * serviceBound is set by the connection callback; serviceBinding marks a bindService call in
   * flight so onStart does not issue a second one. onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags decide which context menu entries onCreateContextMenu adds and which of those
   * actions onContextItemSelected carries out.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Flipped on every blink tick, so the time text alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted here, such
   * as the dialog switch in showTrackInfo, run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; consumed once
   * by the service connection or refreshList, whichever finds both playlist and service present.
   */
  private int autoPlayTrack = -1;
  /**
   * Binding callback that captures the service, refreshes the player UI and reconciles this
   * activity's playlist with the one the service already holds.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service; get() can yield null, which the checks
      // below allow for.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      updatePlayerUi();
      // A track paused on this playlist shows a blinking time text again after rebinding.
      if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlink();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist equal to ours replaces our instance, so the list and the
        // service share one current index and state. A non-empty but different one is left alone;
        // a null or empty one receives ours.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // An auto-play index starts only when the service is stopped, or paused on another
        // playlist, so a track already playing or paused here is not restarted. Example:
        // autoPlayTrack 2 with the service paused on this same playlist plays nothing but still
        // clears the request.
        if (autoPlayTrack >= 0)
        {
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; playTrack checks it to decide whether to bind again.
      serviceBound = false;
    }
  };
  /**
   * Binding callback for the cache service; on connect it selects the cache data files the service
   * should work with.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      cacheService.changeCurrentFile("audio_cache.dat");
      cacheService.preloadFile("Radio261569_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // Dropped together with the binding so nothing keeps a stale task.
      infoDialogTask = null;
    }
  };
  /**
   * Each tick sets the time text visible when blinkVisible is true and invisible (4) otherwise,
   * then flips the flag, making the elapsed time blink while playback is paused; stopBlink ends
   * this and forces the text visible.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (timeCurrentView != null)
      {
        if (blinkVisible) {
          timeCurrentView.setVisibility(0);
        } else {
          timeCurrentView.setVisibility(4);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Progress loop: reads the service position, shows it on the seek bar when present and in the
   * time text, and reposts itself every second only while the service reports playing, so the loop
   * stops by itself on pause or stop.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // A position of -1 means the service has none; the text then shows 0:00 while the raw -1
          // still goes to the seek bar.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
          return;
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds the share text for one item inside the listening_to string. Example: title "Song",
   * artist "A", no album, year "1999" gives "Song (A, 1999)"; album "B" without artist gives "Song
   * (B, 1999)". A shareable uri is appended after a space; an item without title falls back to its
   * uri, and a null item yields the string with empty text.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // The uri is appended only when the item reports it as shareable, so local files are
        // shared as text alone.
        text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Second permission step for ringtone actions, storage write access. The request type and item
   * are stored first because the rationale dialog and the system prompt both finish
   * asynchronously. When the permission is already granted (checkSelfPermission returns 0), the
   * action runs at once with request 1 mapped to ringtone type 1, 2 to 2 and 3 to 4, the alarm
   * type according to getRingtoneTypeName.
   */
  private void requestRingtonePermission(int requestType, int itemId)
  {
    this.pendingPermissionRequest = requestType;
    this.pendingItemId = itemId;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // -1 is the positive and -2 the negative button; only OK continues to the system
            // prompt, everything else drops the pending request.
            switch (which)
            {
            case -2:
              pendingPermissionRequest = -1;
              pendingItemId = -1;
              return;
            case -1:
              ActivityCompat.requestPermissions(Radio261569.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
              return;
            default:
              pendingPermissionRequest = -1;
              pendingItemId = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionRequest = -1;
            pendingItemId = -1;
          }
        });
        return;
      }
      // The request type doubles as the permission request code, so onRequestPermissionsResult can
      // map the answer back to the action.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
      return;
    }
    switch (requestType)
    {
    case 1: 
      setRingtone(itemId, 1);
      break;
    case 2: 
      setRingtone(itemId, 2);
      break;
    case 3: 
      setRingtone(itemId, 4);
      break;
    default: 
      break;
    }
    // Cleared after running so a later activity result cannot repeat the action.
    this.pendingPermissionRequest = -1;
    this.pendingItemId = -1;
  }
  
  /**
   * Asks the playlist manager service to load the saved playlist file, passing the age limit
   * along; onCreate passes one day (86400000 ms) normally and 0 when info dialog state is being
   * restored. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent localIntent = new Intent("com.teldalio.musicradio.Radio261569.PlaylistManager.action.LOAD", null, this, Radio261569_PlaylistManager.class);
    localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261569_playlist.json");
    localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(localIntent);
  }
  
  /**
   * Completion path of an info fetch. Clearing infoTask and pendingItem first means a state save
   * after this point no longer records a pending fetch. The dialog switch is posted to the handler
   * so it runs on the UI thread whichever thread delivers the result.
   */
  private void showTrackInfo(final AudioItem item, final StreamStatus status)
  {
    this.infoTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Removing dialog 3 instead of dismissing it makes the next showDialog(3) build a fresh
          // progress dialog; showDialog(2) then triggers onPrepareDialog, which copies the fields
          // just filled into the view.
          removeDialog(3);
          fillTrackInfo(item, status);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Sets the shuffle mode on our playlist and the service's playlist, which may be separate
   * instances, and persists its name under PLAYLIST_MODE with a synchronous commit. A toast
   * appears only for a non-empty message; the options menu passes null.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Same pattern as setShuffleMode for repeat: the service is told through setRepeatMode, the mode
   * persists under REPEAT_MODE, and a toast shows only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * StreamStatus.empty() acts as a "no metadata" marker, compared by identity. Artist, album and
   * year are the item's tags; empty ones hide those rows in the info dialog. Example
   * with a stream title "Live Set": the title becomes item.title, two line separators, then "Live
   * Set".
   */
  private void fillTrackInfo(AudioItem item, StreamStatus status)
  {
    String info;
    if ((status != null) && (status != StreamStatus.empty()))
    {
      String separator = System.getProperty("line.separator");
      // When the stream reports a song title, the dialog title becomes the item title, two
      // separators and that song title; an empty song title leaves the item title alone.
      this.trackInfoTitle = status.getSongTitle().length() > 0 ? item.title + separator + separator + status.getSongTitle() : item.title;
      // Stream status becomes five lines: online or offline, current and unique listeners, peak,
      // maximum and bitrate, joined by the platform line separator.
      info = new StringBuilder()
        .append(getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
        .toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      info = "";
    }
    // An empty string here hides the stream status section in onPrepareDialog.
    this.trackInfoShoutcast = info;
    this.trackInfoArtist = item.artist;
    this.trackInfoAlbum = item.album;
    this.trackInfoYear = item.year;
    this.trackInfoDescription = item.description;
  }
  
  /**
   * Both buttons share one listener, which tells them apart by the which argument; dismissing by
   * back or outside touch goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Exactly one of play and pause is visible: pause only when playback is running and the service
   * is on this playlist, play otherwise. Buttons are looked up lazily and a missing one is
   * skipped.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingThisPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(0);
        return;
      }
      this.pauseButton.setVisibility(8);
    }
  }
  
  /**
   * False when there is no cache service or the name is null or empty; otherwise checks that the
   * file exists at the path the cache service gives for that name.
   */
  private boolean isCachedFilePresent(String fileName)
  {
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getItemPath(fileName)).exists());
  }
  
  /**
   * True for any non-null uri that differs from lastBadHtml; a null uri gives false.
   */
  private boolean isNewHtml(String html)
  {
    return (html != null) && (!html.equals(this.lastBadHtml));
  }
  
  /**
   * First permission step for ringtone actions: explains the need, then opens the system
   * write-settings screen for this package with request code 50; onActivityResult continues to the
   * storage step if the grant was given.
   */
  private void requestWriteSettingsPermission(int requestType, int itemId)
  {
    this.pendingPermissionRequest = requestType;
    this.pendingItemId = itemId;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2:
          pendingPermissionRequest = -1;
          pendingItemId = -1;
          return;
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.teldalio.musicradio"));
          startActivityForResult(intent, 50);
          return;
        default:
          pendingPermissionRequest = -1;
          pendingItemId = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionRequest = -1;
        pendingItemId = -1;
      }
    });
  }
  
  /**
   * Hands a freshly loaded or expanded playlist to the service without losing its place. If the
   * service playlist does not match our current one and is not the same list as the new one, the
   * service is left untouched. For the same list, the current index carries over; when it no
   * longer points at the service's current item, that item is searched in the new list, first by
   * item then by uri. Example: service index 4 but its track now sits at 6, so index 6 is set; if
   * not found, the index stays as loaded.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist current = this.audioService.getPlaylist();
      // A service without a playlist gets the new one directly with no index or state to carry
      // over.
      if (current != null)
      {
        Playlist.ensureInitialized();
        if (!current.matches((Object)this.playlist))
        {
          if (!current.isSameAs(newPlaylist)) {
            return;
          }
          int index = current.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null)
            {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state so the list shows the right state for the current
        // row.
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }
  
  /**
   * True only when the service exists and holds a playlist equal to ours; it gates all player UI
   * updates and every broadcast handled by AudioServiceReceiver.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  private void showToast(String message)
  {
    // Null or empty messages show nothing.
    if ((message == null) || (message.length() <= 0)) {
      return;
    }
    if (this.toast == null) {
      this.toast = Toast.makeText(this, "", 0);
    }
    if (this.toast != null)
    {
      this.toast.setText(message);
      this.toast.show();
    }
  }
  
  /**
   * Tints the player controls. An input of -1 means "derive from the toolbar theme": its text
   * color is used if the theme attribute resolves, otherwise the previous resolvedColor stays.
   * accentColor starts as that color and is replaced by the theme's accent when the theme
   * resolves. Missing views are skipped.
   */
  private void applyToolbarColor(int color)
  {
    if (color == -1)
    {
      int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeRes != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
        this.resolvedColor = color;
      }
    }
    else
    {
      this.resolvedColor = color;
    }
    this.accentColor = this.resolvedColor;
    int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.resolvedColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.resolvedColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.resolvedColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.resolvedColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.resolvedColor);
    }
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.resolvedColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Final ringtone step after both permissions. Checks run in order (external storage mounted,
   * playlist present, valid index, not a live stream, phone present for ringtone type 1) and each
   * failure shows a long toast and stops. Otherwise SetRingtoneService receives the item, the
   * playlist folder and the type, and reports back with RINGTONE_SET or ERROR broadcasts.
   */
  private void setRingtone(int index, int ringtoneType)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 1).show();
      return;
    }
    if (this.playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    AudioItem item = null;
    if (this.playlist.isValidIndex(index)) {
      item = this.playlist.getItem(index);
    }
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
      return;
    }
    if (item.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1).show();
      return;
    }
    if ((!hasPhoneService()) && (ringtoneType == 1))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }
  
  /**
   * Looks up the time view lazily; the cached reference is reused until something clears it.
   */
  private void setTimeText(String text)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }
  
  /**
   * Plays one index. The playlist's current index moves first, even if the method then stops
   * because the adapter or the item is missing. The item is read from the adapter, not the
   * playlist. Clearing trackTitleView makes updatePlayerUi fetch the now-playing title again,
   * since it sets the title only while that reference is null. When not yet bound, the same play
   * intent is used to bind, and the connection callback refreshes the UI.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(index);
    }
    if (item == null) {
      return;
    }
    if (this.audioService == null) {
      return;
    }
    this.audioService.setPlaylist(this.playlist);
    this.audioService.playerType = 3;
    this.audioService.setAutoPlay(false);
    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
    intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
    startService(intent);
    this.trackTitleView = null;
    if (!this.serviceBound)
    {
      this.serviceBinding = true;
      bindService(intent, this.playbackConnection, 1);
      return;
    }
    updatePlayerUi();
  }
  
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }
  
  /**
   * Maps a ringtone type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound; any
   * other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int nameRes;
    if (ringtoneType != 4)
    {
      switch (ringtoneType)
      {
      case 1: 
        nameRes = R.string.ringtone;
        break;
      case 2: 
        nameRes = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
    }
    else
    {
      nameRes = R.string.alarm_sound;
    }
    return getString(nameRes);
  }
  
  /**
   * Yields "radio_event".
   */
  private static String analyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays. A template
   * playlist with a fixed name, automatic source, current shuffle mode and repeat off is stored as
   * the manager's last playlist first, since the manager works from that shared slot. The expanded
   * list is saved to the same file as loads, and refresh progress is shown until PLAYLIST_EXPANDED
   * or an expansion error arrives.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.teldalio.musicradio.Radio261569.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261569_PlaylistManager.class);
    Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
    localPlaylistBuilder.name = "Radio261569/radio_playlist_38";
    localPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistBuilder.shuffleMode = getPlaybackMode();
    localPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    localPlaylistBuilder.ownerClassName = getClass().getName();
    Radio261569_PlaylistManager.setLastPlaylist(localPlaylistBuilder.build());
    localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261569_track_files);
    localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261569_track_titles);
    localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261569_track_descriptions);
    localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261569_track_types);
    localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261569_playlist.json");
    localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshAction();
  }
  
  /**
   * Shows the current playlist: creates the adapter on first use, otherwise swaps its playlist,
   * then restores the saved scroll row. Pending auto-play runs only once both playlist and service
   * exist, with the same stopped-or-paused-elsewhere rule as the service connection, so whichever
   * of list load and service connection completes last performs it.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio261569));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(this.playlist);
      }
    }
    restoreScrollPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }
  
  /**
   * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
  }
  
  /**
   * Prefers our playlist's shuffle mode, then the service's, and falls back to SEQUENTIAL when
   * neither exists.
   */
  private Playlist.ShuffleMode getPlaybackMode()
  {
    Playlist.ShuffleMode mode = null;
    if (mode == null)
    {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  /**
   * Scrolls to the row saved by saveListPosition in this activity's private preferences; 0 when
   * none was saved.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }
  
  /**
   * Saves the first fully visible row, or 0 when no row is fully visible (-1), together with the
   * playlist's playback state name and current index, in this activity's private preferences.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Needs the time view; forcing it visible keeps a blink from ending with the time hidden.
   */
  private void stopBlink()
  {
    if ((this.blinkHelper != null) && (this.timeCurrentView != null))
    {
      this.blinkHelper.stop();
      this.timeCurrentView.setVisibility(0);
    }
  }
  
  /**
   * Resets the seek bar, looked up lazily, and the time text to zero.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }
  
  private void startBlink()
  {
    if (this.blinkHelper != null) {
      this.blinkHelper.start();
    }
  }
  
  /**
   * From API 23 writing system settings needs a user grant; below that it is always allowed.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * Without a TelephonyManager the device is assumed to have phone service; a phone type of 0
   * (none) means it has none, and setting type 1 is then refused.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  /**
   * "mounted" is the value Environment reports when external storage is mounted and writable.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * Expands the refresh item's action view when the menu exists; otherwise remembers the request
   * for onCreateOptionsMenu.
   */
  private void showRefreshAction()
  {
    boolean pending;
    if (this.refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.startProgressPending = pending;
  }
  
  /**
   * Collapses the refresh action view and cancels any remembered request.
   */
  private void hideRefreshAction()
  {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.startProgressPending = false;
  }
  
  /**
   * Syncs the controls with the service, but only while it holds this playlist. The title is
   * fetched only when the view reference was cleared, as playTrack and onStop do. A position of -1
   * shows 0:00, and a running track starts the one-second progress loop.
   */
  private void updatePlayerUi()
  {
    if ((this.audioService != null) && (isPlayingThisPlaylist()))
    {
      if (this.audioService.hasTrack())
      {
        if (this.trackTitleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if ((this.audioService.isPlaying()) && (this.timeCurrentView != null)) {
          this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }
  
  /**
   * The playlist travels to the manager through its static last-playlist slot; the intent names
   * only the file.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.teldalio.musicradio.Radio261569.PlaylistManager.action.SAVE", null, this, Radio261569_PlaylistManager.class);
    localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261569_playlist.json");
    Radio261569_PlaylistManager.setLastPlaylist(this.playlist);
    startService(localIntent);
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView's -1 for no position, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    analyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
   * share) and its item id the playlist position, so onContextItemSelected can recover both.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the row has an item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasPhoneService())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio261569_activity_title);
  }
  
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
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return navHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request 50 returns from the write-settings screen. If the grant is now present and a ringtone
   * action is pending, flow continues with the storage permission step; otherwise the pending
   * action is dropped. Every result still reaches the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingPermissionRequest != -1) && (this.pendingItemId != -1)) {
          requestRingtonePermission(this.pendingPermissionRequest, this.pendingItemId);
        }
      }
      else
      {
        this.pendingPermissionRequest = -1;
        this.pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Routes the player controls to the service. Play sends the playlist's current index (0 without
   * playlist) and player type 3. Previous and next go through the service only while it plays this
   * playlist; otherwise they move this list's selection and redraw it without starting playback.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
        startService(intent);
        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between sequential and shuffle, with a toast confirming the new state.
      if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles repeat OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
      // counts as OFF, so the first press always yields ONE_TRACK.
      Playlist.RepeatMode repeatMode = (this.playlist != null) && (this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        return;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * Context menu dispatch: the group id picks the action and the item id is the playlist position.
   * -1 is not a position and goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Info requests store the item and show progress dialog 3; its onPrepareDialog starts the
    // fetch.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          this.pendingItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Ringtone groups first need write-settings access, then storage access; each step continues
    // into the next once granted.
    case 1: 
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings())
        {
          requestRingtonePermission(1, itemId);
          break;
        }
        requestWriteSettingsPermission(1, itemId);
      }
      break;
    case 2: 
      if (this.notificationEnabled)
      {
        if (canWriteSettings())
        {
          requestRingtonePermission(2, itemId);
          break;
        }
        requestWriteSettingsPermission(2, itemId);
      }
      break;
    case 3: 
      if (this.alarmEnabled)
      {
        if (canWriteSettings())
        {
          requestRingtonePermission(3, itemId);
          break;
        }
        requestWriteSettingsPermission(3, itemId);
      }
      break;
    // Shares the selected item as plain text; empty text falls back to the listening string with
    // the station name.
    case 4: 
      if (this.shareEnabled)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem selected = this.playlist.getItem(itemId);
          if (selected != null)
          {
            String text = buildNowPlayingText(selected);
            String shareText = text.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, this.sourceId)) : text;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    // Download then auto-play. Builds a play intent for this index and playlist, with a pending
    // load intent so the playlist can be loaded when the download triggers playback, wraps it in a
    // PendingIntent and passes it to the cache service or a DOWNLOAD intent. Each PendingIntent
    // gets its own request code from RequestCodes.next(). Live streams and items that cannot be
    // downloaded are ignored.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLiveStream()))
        {
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = this.playlist;
          String title = selected.title;
          Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261569_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
          }
          Intent loadIntent = Radio261569_PlaylistManager.createLoadIntent(this, "Radio261569_playlist.json");
          playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (service != null)
          {
            if (this.cacheService != null)
            {
              this.cacheService.downloadItem(selected.uri, false, true, service);
            }
            else
            {
              Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", service);
              startService(downloadIntent);
            }
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
        }
      }
      break;
    // Download without auto-play: direct call when the cache service is bound, otherwise a
    // DOWNLOAD intent with AUTOPLAY false.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLiveStream()))
        {
          if (this.cacheService == null)
          {
            Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selected.uri);
            downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
            startService(downloadIntent);
            break;
          }
          this.cacheService.download(selected.uri);
        }
      }
      break;
    // Cancelling needs the bound cache service; without it nothing happens.
    case 13: 
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null) {
          this.cacheService.cancelDownload(selected.uri);
        }
      }
      break;
    // Both play groups start the chosen index like a row tap.
    case 14: 
    case 15: 
      playTrack(itemId);
      analyticsEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause acts only when the row is the current track of the service's playlist and that
    // playlist is ours.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Resets a track's stored progress to 0, stopping playback first when it is the track playing
    // from this list. The list redraws only when something changed.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean removed = false;
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          this.audioService.stopPlayback();
          if (this.cacheService != null) {
            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
          }
          removed = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
          removed = true;
        }
        if (removed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletes the cached file, directly or through a DELETE intent when the cache service is not
    // bound.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          if (this.cacheService == null)
          {
            Intent deleteIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selected.uri);
            startService(deleteIntent);
            break;
          }
          this.cacheService.deleteItem(selected.uri);
        }
      }
      break;
    default: 
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }
  
  /**
   * Builds the screen, then restores saved state before choosing how to get the playlist, because
   * the restored dialog flags change the load age. If the manager is already loading, the playlist
   * is not requested again and arrives by broadcast; expandable playlists are loaded through the
   * manager; others are built from resource arrays at once.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    this.localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio261569_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(8);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.sourceId == -1) {
      this.sourceId = StationNames.getDefaultId(this);
    }
    boolean gettingTrackInfo;
    if (bundle != null)
    {
      // A pending item counts as an info request in progress even when the dialog flag was false.
      gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = gettingTrackInfo;
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)bundle.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      gettingTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      // The launching intent decides auto-play; the service connection or refreshList acts on it.
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    if (!Radio261569_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261569_track_types, R.array.Radio261569_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // A normal start accepts a saved playlist up to one day (86400000 ms) old; restoring info
        // dialog state passes 0.
        loadPlaylist((!this.showingTrackInfo) && (!gettingTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        localPlaylistBuilder.name = "Radio261569/radio_playlist_38";
        Playlist.PlaylistBuilder resourceBuilder = localPlaylistBuilder.addTracks(this, R.array.Radio261569_track_files, R.array.Radio261569_track_titles, R.array.Radio261569_track_descriptions, R.array.Radio261569_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaybackMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        this.playlist = resourceBuilder.build();
        refreshList();
      }
    }
    else
    {
      if (bundle == null) {
        // Only a fresh start recomputes these flags while the manager is busy; a restore keeps the
        // bundle values.
        this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261569_track_types, R.array.Radio261569_track_files));
      }
      if (Radio261569_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Stream 3 is the music stream, so the hardware volume keys adjust playback volume on this
    // screen.
    setVolumeControlStream(3);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      this.displayRotation = localDisplay.getRotation();
    }
    // -1 asks applyToolbarColor to take the color from the toolbar theme.
    applyToolbarColor(-1);
  }
  
  /**
   * Builds dialog 2, the track info view, where OK and cancel both clear showingTrackInfo so it is
   * not reshown after recreation, and dialog 3, an indeterminate progress dialog whose cancel
   * aborts the running fetch and removes itself so it is rebuilt next time.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog localDialog;
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      localDialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (infoTask != null)
          {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    default: 
      localDialog = super.onCreateDialog(id);
      break;
    }
    return localDialog;
  }
  
  /**
   * Dialog 2: copies the saved info fields into the view. Each of the artist, album, year, stream
   * status and description sections is shown only when its text is non-empty and hidden (GONE)
   * otherwise. Dialog 3: starts the info fetch for pendingItem each time the progress dialog is
   * prepared.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // An empty or missing title shows the track_has_no_title text instead.
          titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // restore the saved scroll offset once the layout is done
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            // The saved scroll offset is reapplied only when a description is present.
            return;
          }
        }
        else
        {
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
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingItem;
      if (item != null)
      {
        // Live streams query the stream status unless their uri equals lastBadHtml, in which case
        // the dialog opens with no status section.
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            this.pendingItem = item;
            StreamInfoTask2.Listener liveListener = new StreamInfoTask2.Listener()
            {
              @Override
              public void onStreamStatus(StreamStatus status)
              {
                showTrackInfo(item, status);
              }
            };
            StreamInfoTask2 shoutcastTask = new StreamInfoTask2(liveListener);
            this.infoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamStatus.empty());
          return;
        }
        // Files report tags through fileListener; an empty title from the tags keeps the item's
        // own title.
        this.pendingItem = item;
        TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener()
        {
          @Override
          public void onTrackInfo(String title, String album, String artist, String year)
          {
            // A copy carries the tags, so the playlist item keeps its own title.
            AudioItem tags = new AudioItem();
            tags.title = (title != null) && (title.length() > 0) ? title : item.title;
            tags.album = album;
            tags.artist = artist;
            tags.year = year;
            tags.description = item.description;
            showTrackInfo(tags, null);
          }
        };
        // Assets are opened through the asset manager under the playlist folder. Example: folder
        // "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty folder uses the uri alone.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(fileListener);
          this.infoTask = assetTask;
          try
          {
            String uri = item.uri;
            String basePath = (this.playlist != null) ? this.playlist.folder : null;
            String path = (basePath != null) && (!"".equals(basePath)) ? basePath + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
            this.infoTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  fillTrackInfo(item, StreamStatus.empty());
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        // Any other item is read by uri through StreamInfoTask.
        StreamInfoTask remoteTask = new StreamInfoTask(fileListener);
        this.infoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // Without a pending item there is nothing to fetch; removal is posted so it runs after this
      // prepare call returns.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Share is shown in the toolbar (2 is show always) unless disabled. The refresh item is kept
   * only when needRefreshAction is set, and any progress requested before the menu existed is
   * applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressPending) {
        showRefreshAction();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels a running info fetch and drops the service reference before the activity goes away.
   */
  @Override
  public void onDestroy()
  {
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  /**
   * Options menu. Refresh saves the list position, then re-expands the playlist. The repeat
   * entries need a playlist. Shuffle entries report false, so the superclass still sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = true;
      break;
    case R.id.refresh: 
      saveListPosition();
      expandPlaylist();
      analyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    // Share prefers the service's current track: its now-playing text, unless it is the no_track
    // placeholder, plus a shareable uri. Without a track it uses the playlist's current item, and
    // with no text at all the station name.
    case R.id.share: 
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String title = this.audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasShareableUri()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, this.sourceId)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(menuItem));
  }
  
  /**
   * The list position and playback state are saved on every pause so a recreated screen can scroll
   * back.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    this.retainingInstance = false;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Request codes 1 to 3 come from requestRingtonePermission; a first result of 0 means granted
   * and runs the action with the stored index. An empty result array, from an interrupted request,
   * runs nothing. The pending request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingItemId, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingItemId, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingItemId, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingPermissionRequest = -1;
    this.pendingItemId = -1;
  }
  
  /**
   * Returning to an expandable playlist checks the manager's stored status: EXPANDED triggers a
   * new expansion, SAVED a reload limited to one day.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus localPlaylistStatus = Radio261569_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  /**
   * Marks that a configuration change is retaining this instance; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves the info dialog state, pending fetch item and UI flags for onCreate. The scroll offset
   * is read from the live dialog only while it is shown; otherwise the last known value is not
   * written.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (this.pendingItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds to AudioService with its START action and player type 3 unless already bound or binding,
   * then registers three local receivers, each created once and kept until onStop. UI refresh
   * happens here and again when the binding completes.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
      bindService(intent, this.playbackConnection, 1);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
      filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
      filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
      filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.localBroadcast.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261569.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.teldalio.musicradio.Radio261569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.teldalio.musicradio.Radio261569.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.teldalio.musicradio.Radio261569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.teldalio.musicradio.Radio261569.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
      }
    }
    updatePlayerUi();
  }
  
  /**
   * Saves an expandable playlist only while the manager is idle, unbinds and unregisters
   * everything registered in onStart, and drops cached views so they are looked up again on the
   * next start.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Radio261569_PlaylistManager.isBusy(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioReceiver != null)
    {
      this.localBroadcast.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcast.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }
  
  /**
   * A swatch color of -1 leaves the controls background unchanged; the text color is always
   * applied, and -1 there means the theme's color.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    if (swatchColor != -1)
    {
      this.toolbarColor = swatchColor;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColor(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Handles the manager's results. LOADED and EXPANDED adopt the manager's last playlist with
   * repeat reset to OFF and the current shuffle mode kept, sync it into the service and redraw;
   * only LOADED saves it again. NOT_LOADED starts an expansion from resources. ERROR hides the
   * refresh progress for expansion failures.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.teldalio.musicradio.Radio261569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded)
      {
        // Decided against the playlist held before replacement: the service gets the new list
        // directly only when it exists and holds no playlist or one equal to the old list.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before the playlist is replaced, so the shuffle choice survives the reload.
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();
        Playlist loadedPlaylist = Radio261569_PlaylistManager.getLastPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlayerUi();
          // Paused playback on this list resumes the blinking time text.
          if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlink();
          }
        }
        return;
      }
      if ("com.teldalio.musicradio.Radio261569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A failed load falls back to rebuilding the playlist from the resource arrays.
        expandPlaylist();
        return;
      }
      if ("com.teldalio.musicradio.Radio261569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();
        Playlist expandedPlaylist = Radio261569_PlaylistManager.getLastPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Ends the refresh progress even if the manager produced no playlist.
        hideRefreshAction();
        return;
      }
      if ((!"com.teldalio.musicradio.Radio261569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.teldalio.musicradio.Radio261569.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // Enum.valueOf throws IllegalArgumentException for a status name with no matching
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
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
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Reflects service broadcasts in the controls, ignoring all of them while the service plays a
   * different playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
        intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows pause, clears progress and refreshes the title; Stopped resets progress
        // and blanks a real title; Playing restarts the progress loop; Paused starts the blink.
        // The list redraws after every state change.
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          break;
        case Stopped: 
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlink();
          // The no_track placeholder is kept; any other title is blanked when playback stops.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          updatePlayerUi();
          updatePlayPauseButtons(true);
          stopBlink();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          startBlink();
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
      if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track placeholder; while stopped with a real title on screen,
        // new text blanks it instead.
        if ((text != null) && (text.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // Only ERROR broadcasts carry a message, shown in the title area.
      if ((!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) && ("com.teldalio.musicradio.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Reconciles cache records with files on disk and with playback, then redraws the list if
   * anything changed. The activity field has to be set before execute, since every step reads
   * through it. Loops stop early once the task is cancelled.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Radio261569 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.cacheService != null))
      {
        // Queued downloads start only when NetworkState reports Wi-Fi.
        boolean downloadAllowed = NetworkState.isWifi();
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist, items are compared with AudioItem.empty()
          // instead of the service's current track.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.cacheService.isItemPresent(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.pinned)
                {
                  // A record marked downloaded whose file is gone is demoted.
                  if (!activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                if ((downloadAllowed) && (status == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    activity.cacheService.download(item.uri);
                  }
                }
                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. In any other state the record is left alone.
              if ((samePlaylist) && (isCurrent))
              {
                AudioCacheService service;
                CacheItem.CacheState newStatus;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.cacheService;
                    newStatus = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = activity.cacheService;
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.cacheService;
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                service.setItemState(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the audio service only the file checks run; queued downloads and playback
          // marks are not touched.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.cacheService.isItemPresent(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.pinned)
                {
                  if (activity.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      // A cancelled task or an unchanged cache causes no redraw.
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
