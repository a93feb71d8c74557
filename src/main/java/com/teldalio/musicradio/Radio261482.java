/*
 * Drives a radio screen: it gets a playlist built from resource arrays, lists it in a
 * RecyclerView, and passes play, pause, stop, next and previous requests to a bound AudioService
 * by starting it with action intents. Playback feedback comes back as local broadcasts, and
 * AudioServiceReceiver applies them to the title, time, buttons and blinking only while the
 * service holds a playlist that isSameAs this one. PlaylistManagerReceiver swaps in playlists that
 * Radio261482_PlaylistManager has loaded or expanded, passed through its shared-playlist slot.
 * onStart binds the service and registers the receivers, and onStop undoes both. Ringtone,
 * notification and alarm requests from a row's context menu pass through write-settings and
 * storage permission checks, and the request waits in two fields until a result callback serves
 * it.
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

public class Radio261482 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Ids for the two managed dialogs. The info dialog shows the collected details. The progress
    * dialog runs the lookup in onPrepareDialog, then swaps itself for the info dialog when the
    * result arrives.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
   /**
    * Request code for the system write-settings screen, matched in onActivityResult. It differs
    * from the request codes 1 to 3 that onRequestPermissionsResult uses for the ringtone types, so
    * the two callbacks never confuse each other.
    */
   private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

   int appId = -1;
   /**
    * The pending ringtone request. permissionRequestCode holds the context-menu group (1 ringtone,
    * 2 notification, 3 alarm) and pendingTrackIndex holds the row. Both go back to -1 once the
    * request is served, refused or cancelled, and onActivityResult only continues while both are
    * set.
    */
   private int permissionRequestCode = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast is kept and reused by showToast, so a new shuffle or repeat message replaces the
    * text of the toast on screen instead of queueing a second one.
    */
   private Toast toast = null;
   private LocalBroadcastManager localBroadcastManager;
   private static boolean enabledByDefault = true;

   /**
    * Shared by every instance of this activity. isParentReachable asks it with the key "material".
    */
   private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

   /**
    * currentColor is the foreground colour applied to the play, pause and stop icons and to the
    * title and time texts, and applyToolbarColor replaces it. toolbarTextColor is derived from it
    * through the toolbar theme's accent, and toolbarColor is the control bar background from
    * onToolbarSwatchReady.
    */
   private int currentColor = -536870913;
   private int toolbarTextColor = -536870913;
   private int toolbarColor;

   /**
    * audioService is taken from the binder in audioConnection. serviceBound mirrors the live
    * connection. bindRequested keeps onStart from binding a second time while a bind is still
    * pending. onStop resets both flags after unbinding.
    */
   private AudioService audioService;
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * These flags gate the context-menu entries and the share toolbar action. onContextItemSelected
    * checks the same flag again before it acts on a group, so an item added while the flag was set
    * is still refused if the flag is cleared later.
    */
   private boolean ringtoneMenuEnabled = false;
   private boolean notificationMenuEnabled = false;
   private boolean alarmMenuEnabled = false;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;

   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   /**
    * Last text passed to setTrackTitle, kept even when no view exists. It is saved in the instance
    * bundle, and it is compared with the no_track string to decide whether a stop should blank the
    * title.
    */
   private String statusText;

   /**
    * Visibility that the next blink tick applies to the time view. It is flipped on each tick that
    * finds the view.
    */
   private boolean blinkVisible = false;

   /**
    * Created on the thread that builds the activity. Task listeners post dialog changes through
    * it, so removeDialog and showDialog run on that thread whatever thread the callback came from.
    */
   private final Handler handler = new Handler();

   /**
    * These control views are looked up lazily and cached. onStop clears trackTitleView and seekBar
    * so they are found again after a restart, and playTrack clears trackTitleView on purpose so
    * that updatePlaybackUi rewrites the title.
    */
   private TextView trackTitleView;
   private TextView currentTimeView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * playlistExpandable means the playlist manager builds and saves the playlist instead of
    * onCreate building it inline. autoPlayTrack and autoPlayFirst are a start request served by
    * whichever of onServiceConnected and refreshPlaylistView first finds both a playlist and the
    * service. -1 means no track is requested.
    */
   private boolean playlistExpandable;
   private boolean autoPlayFirst;
   private int autoPlayTrack = -1;
   private int displayRotation = -1;

   /**
    * refreshNeeded keeps the refresh item in the options menu. progressPending records a spinner
    * request made before that menu item existed, and onCreateOptionsMenu replays it. Both flags
    * are saved across recreation.
    */
   private boolean refreshNeeded;
   private MenuItem refreshMenuItem;
   private boolean progressPending;
   private boolean retainingInstance;

   /**
    * Cache service reached through cacheConnection, with cacheBound mirroring that connection.
    * cacheTask is the sync task that onStop cancels.
    */
   private AudioCacheService audioCacheService;
   private CacheSyncTask cacheTask;
   private boolean cacheBound;

   /**
    * Track-info dialog state. It holds the inflated view, the texts it shows and its scroll
    * offset, kept in fields so that onSaveInstanceState can store them and onPrepareDialog can
    * fill a rebuilt view. trackInfoItem is the item being looked up, and trackInfoTask is the
    * running lookup.
    */
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   private TrackInfoLoader trackInfoLoader;
   boolean showingTrackInfo;
   TrackInfoTask trackInfoTask;

   AudioItem trackInfoItem;
   /**
    * A live-stream item whose uri equals this value gets an empty status instead of a network
    * fetch, as tested in isNewBadHtml. The value is saved and restored with the instance state.
    */
   volatile String lastBadHtml;

   /**
    * On connect it takes the service, refreshes the controls and reconciles playlists. If the
    * service already holds a non-empty playlist that isSameAs ours, the activity adopts the
    * service's instance so both sides work on one object. Otherwise the service receives our
    * playlist. Any pending auto-play request is served last.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The service is reached through the binder's serviceRef. Each use below first tests
         // audioService for null.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         isRadio();
         updatePlaybackUi();
         // Paused playback of this playlist makes the time display blink, matching what a Paused
         // broadcast does while the screen is open.
         if (audioService != null && Radio261482.this.isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }
         if (playlist != null && audioService != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null && svcPlaylist.size() != 0) {
               // Adopting the service's object means index or state changes made by either side
               // show up in both, and the adapter is pointed at that same object.
               if (Radio261482.this.playlist.isSameAs(svcPlaylist)) {
                  Radio261482.this.playlist = svcPlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(isCacheEnabled());
                  isCacheEnabled();
                  PlaylistAdapter adapter = (PlaylistAdapter) Radio261482.this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(svcPlaylist);
                  }
               }
            } else {
               // The service has no playlist or an empty one, so it is handed ours with player
               // type 3. isCacheEnabled returns false, so auto-play is switched off here.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(isCacheEnabled());
            }
            isCacheEnabled();
            // A track from the launch intent starts only if the service is stopped, or paused on a
            // different playlist, so a track already running here is not restarted. The request is
            // dropped either way and autoPlayFirst is cleared. Example: with autoPlayTrack 2 and
            // the service paused on this playlist, nothing starts and autoPlayTrack becomes -1.
            if (Radio261482.this.autoPlayTrack >= 0) {
               if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                  Radio261482.this.playTrack(Radio261482.this.autoPlayTrack);
               }
               Radio261482.this.autoPlayTrack = -1;
               Radio261482.this.autoPlayFirst = false;
               return;
            }
            // autoPlayFirst starts row 0 without checking the service state, unlike the same case
            // in refreshPlaylistView.
            if (Radio261482.this.autoPlayFirst) {
               Radio261482.this.playTrack(0);
               Radio261482.this.autoPlayFirst = false;
            }
         }
      }

      // Only the flag is cleared. audioService keeps its last reference until onDestroy sets it to
      // null.
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   /**
    * Connection to the audio cache service. On connect it sets the service's current file and
    * preloads this activity's cache file by the names shown. On disconnect it clears cacheBound
    * and drops trackInfoLoader.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheBound = true;
         audioCacheService.changeCurrentFile("audio_cache.dat");
         audioCacheService.preloadFile("Radio261482_cache.dat");
         isCacheEnabled();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         trackInfoLoader = null;
         isCacheEnabled();
      }
   };

   // Toggles the time display on and off while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // Without a time view the tick changes nothing and blinkVisible keeps its value, so the
         // phase only advances once the view exists.
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * True only when bound and the service's playlist isSameAs ours. Nearly every UI update is
    * gated on it, so broadcasts and state that belong to some other playlist on the shared service
    * leave this screen alone.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Settings.System.canWrite exists from API 23 on. Older versions are treated as allowed, which
    * sends ringtone requests straight to the storage-permission stage.
    */
   private boolean canWriteSettings() {
      boolean canWrite;
      if (Build.VERSION.SDK_INT < 23) {
         canWrite = true;
      } else {
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }

   /**
    * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE, and a missing
    * TelephonyManager also counts as a phone. The result hides the ringtone entry in the context
    * menu and makes setRingtone refuse TYPE_RINGTONE.
    */
   private boolean isPhoneCapable() {
      boolean isPhone = false;
      TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (phone == null || (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
         isPhone = true;
      }
      return isPhone;
   }

   /**
    * Only MEDIA_MOUNTED counts. Any other state, a read-only mount included, returns false, and
    * setRingtone shows its no-storage toast.
    */
   private static boolean isExternalStorageMounted() {
      boolean mounted = false;
      String state = Environment.getExternalStorageState();
      if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
         mounted = true;
      }
      return mounted;
   }

   /**
    * Builds the share text for an item. Artist, album and year go in parentheses after the title,
    * comma separated, and empty parts are skipped. Example: title "Song", empty artist, album "A",
    * year "1999" gives "Song (A, 1999)". A null item, or an empty title with an empty uri, still
    * returns the listening_to resource formatted with an empty string.
    */
   private String buildNowPlayingText(AudioItem item) {
      String nowPlaying = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            if (haveArtist || haveAlbum || haveYear) {
               title += " (";
               if (haveArtist) {
                  title += artist;
                  if (haveAlbum) {
                     title += ", " + album;
                  }
                  if (haveYear) {
                     title += ", " + year;
                  }
               } else if (haveAlbum) {
                  title += album;
                  if (haveYear) {
                     title += ", " + year;
                  }
               } else if (haveYear) {
                  title += year;
               }
               title += ")";
            }
            // A shareable uri follows the title after one space, for example "Song (A, 1999) "
            // plus the uri. It is added only in this titled branch.
            if (item.hasShareableUri()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += item.uri;
            }

            nowPlaying = title;
         }
         else {
            // With no title the uri alone is used, without the details in parentheses and without
            // checking hasShareableUri.
            String path = item.uri;
            if (path != null && path.length() > 0) {
               nowPlaying = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, nowPlaying);
   }

   /**
    * Second stage of a ringtone request, reached once writing system settings is allowed. It
    * records the request and then needs WRITE_EXTERNAL_STORAGE. If the permission is missing, it
    * either shows a rationale dialog when the platform asks for one or requests the permission
    * directly, and the answer arrives in onRequestPermissionsResult with the type as request code.
    * If the permission is held, setRingtone runs at once. Types 1, 2 and 3 map to
    * RingtoneManager's ringtone, notification and alarm.
    */
   private void applyRingtoneWithPermission(int type, int trackIndex) {
      permissionRequestCode = type;
      pendingTrackIndex = trackIndex;
      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The same listener serves both buttons. OK repeats the request with the stored code,
            // while Cancel and back-out both forget the pending request so a later grant does
            // nothing.
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(Radio261482.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio261482.this.permissionRequestCode);
                        break;
                     }
                     default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      } else {
         // The permission is already held, so the request is served now. A type other than 1 to 3
         // does nothing, and the pending state is cleared in every case.
         switch (permissionRequestCode) {
            case 1: {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2: {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3: {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
               break;
            }
         }
         permissionRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Applies AudioService broadcasts to the screen and ignores every one of them unless the
    * service's playlist isSameAs ours. STATE_CHANGED drives buttons, blinking and progress.
    * POSITION_CHANGED drives the time. NOW_PLAYING_TEXT_CHANGED and ERROR drive the title. Actions
    * without a branch here have no effect.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (isPlayingThisPlaylist()) {
            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
               intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
               // Enum valueOf throws IllegalArgumentException for a name it does not know and
               // NullPointerException for a missing extra.
               AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
               switch (newState) {
                  // Preparing counts as playing for the buttons, so pause shows while buffering.
                  // The title comes from the service, and time and seek bar restart at zero.
                  case Preparing: {
                     if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                     }
                     updatePlayPauseButtons(true);
                     stopBlinking();
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setTimeText("0:00");
                     break;
                  }
                  // Stopped resets progress and blanks the title, unless the title currently reads
                  // no_track, which stays visible.
                  case Stopped: {
                     resetProgress();
                     updatePlayPauseButtons(false);
                     stopBlinking();
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;
                  }
                  // Playing pulls the full state from the service. Through updatePlaybackUi this
                  // also posts the first one-second progressUpdater tick.
                  case Playing: {
                     isPodcast();
                     isRadio();
                     updatePlaybackUi();
                     updatePlayPauseButtons(true);
                     stopBlinking();
                     break;
                  }
                  case Paused: {
                     updatePlayPauseButtons(false);
                     startBlinking();
                     break;
                  }
                  default:
                     break;
               }
               // After any state change every row is redrawn, so the adapter can show which row is
               // current and in what state.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
               // The position is in the units TimeFormatter formats. Without a seek bar only the
               // time text changes.
               if (seekBar != null) {
                  int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               }
               else {
                  isRadio();
                  int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                  setTimeText(TimeFormatter.format(position));
               }
            }
            else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // Empty or missing text shows no_track. Non-empty text is replaced by an empty
               // title while the service is stopped and the title is not already no_track, so a
               // stopped player does not show a finished track's name.
               showsNowPlayingText();
               String nowPlaying = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
               if (nowPlaying == null || nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.no_track);
               }
               else {
                  if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                     }
                  }
               }
               setTrackTitle(nowPlaying);
            }
            else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
               // An error message replaces the title, and a null message leaves the title as it
               // is.
               String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  setTrackTitle(errorMessage);
               }
            }
         }
      }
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
    * statusText is updated even when the view is missing, so the text is still saved and restored.
    * The view is looked up again on first use after onStop or playTrack cleared it.
    */
   private void setTrackTitle(String newTitle) {
      statusText = newTitle;

      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(newTitle);
      }
   }

   /**
    * Sets the shuffle mode on our playlist and also on the service's playlist, which can be a
    * different object. It stores the mode name under PLAYLIST_MODE and toasts only a non-empty
    * message. The options menu passes null to stay silent, and the shuffle indicator passes its on
    * or off message.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (svcPlaylist != null) {
         svcPlaylist.shuffleMode = mode;
      }
      SharedPreferences settings = getPrefs();
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * The repeat mode goes to the service through setRepeatMode and to our playlist directly, and
    * is stored under REPEAT_MODE. As with shuffle, a null or empty message skips the toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      SharedPreferences settings = getPrefs();
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid and
    * holds an item, the item is not a live stream, and, for TYPE_RINGTONE only, the device is a
    * phone. The first failing check shows a long toast. Passing them all starts SetRingtoneService
    * with the item, the playlist folder and the type. type must be one of the three
    * RingtoneManager constants, because getRingtoneTypeName throws for any other value.
    */
   private void setRingtone(int position, int type) {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
               item = playlist.getItem(position);
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               } else {
                  // Only the ringtone type needs telephony. Notification and alarm sounds can be
                  // set on any device.
                  if (!(!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)) {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  } else {
                     String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                     Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                  }
               }
            } else {
               String message = getString(R.string.error_could_not_get_selected_item);
               Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
         } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
         }
      } else {
         String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Private preferences file for shuffle and repeat modes. It is separate from getPreferences,
    * which holds the list position and player state.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The mode is taken from the playlist, then from the service, and is otherwise SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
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
    * Fixed at OFF. PlaylistManagerReceiver applies this value to every loaded or expanded
    * playlist.
    */
   private static Playlist.RepeatMode getRepeatMode() {
      return Playlist.RepeatMode.OFF;
   }

   /**
    * Fixed feature switches for this screen: not a podcast, a radio, shows now-playing text, cache
    * off. isCacheEnabled is passed to setAutoPlay when the service connects, so auto-play is set
    * to false there.
    */
   private static boolean isPodcast() {
      return false;
   }

   private static boolean isRadio() {
      return true;
   }

   private static boolean showsNowPlayingText() {
      return true;
   }

   private static boolean isCacheEnabled() {
      return false;
   }

   /**
    * The time view is looked up on first use after onStop, and a layout without it makes the call
    * do nothing.
    */
   private void setTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * Play and pause are shown one at a time: playing hides play and shows pause. The flag is
    * forced to false unless the service plays our playlist, so playback of another playlist leaves
    * our play button visible.
    */
   private void updatePlayPauseButtons(boolean playing) {
      playing = playing && isPlayingThisPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Pulls the current state from the service instead of waiting for a broadcast. It runs after
    * binding, in onStart, after a playlist load and after playTrack, and does nothing unless our
    * playlist is the service's. The title is set only when no title view is cached, which
    * playTrack forces by clearing it.
    */
   private void updatePlaybackUi() {
      if (audioService != null && isPlayingThisPlaylist()) {
         if (audioService.hasTrack()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int progress = audioService.getPosition();
            // A position of -1 means the service has no known position, and it is shown as 0:00.
            if (progress != -1) {
               setTimeText(TimeFormatter.format(progress));
            } else {
               setTimeText("0:00");
            }
            // Starts the one-second refresh loop while playing. The loop ends by itself once
            // isPlaying turns false.
            if (audioService.isPlaying() && currentTimeView != null) {
               currentTimeView.postDelayed(progressUpdater, 1000L);
            }
         } else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Refreshes the position from the service every 1000 ms while it plays. It reschedules itself
    * on the seek bar, or on the time view when there is no seek bar. When playback has stopped the
    * next tick is not posted. For example, after a pause the current tick updates the time one
    * last time and the loop ends.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int progress = audioService.getPosition();
               // -1 means no known position, and the time shows 0:00.
               if (progress != -1) {
                  seekBar.setProgress(progress);
                  setTimeText(TimeFormatter.format(progress));
               } else {
                  seekBar.setProgress(progress);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               isRadio();
               int progress = audioService.getPosition();
               if (progress != -1) {
                  setTimeText(TimeFormatter.format(progress));
               } else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Leaves the time visible when blinking ends, whatever phase the last tick left it in. It needs
    * the time view to be cached.
    */
   private void stopBlinking() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void startBlinking() {
      if (blinker != null) {
         blinker.start();
      }
   }

   /**
    * Lazily finds the seek bar like the other controls and zeroes it along with the time text.
    */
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
    * Maps a RingtoneManager type to its display name for the failure toasts in setRingtone. Any
    * other value throws IllegalArgumentException, so 0 gives "Invalid type: 0".
    */
   private String getRingtoneTypeName(int type) {
      int whichRingtone;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE: {
            whichRingtone = R.string.ringtone;
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            whichRingtone = R.string.notification_sound;
            break;
         }
         case RingtoneManager.TYPE_ALARM: {
            whichRingtone = R.string.alarm_sound;
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
         }
      }
      return getString(whichRingtone);
   }

   /**
    * Empty or null messages are dropped. The cached toast is created once with empty text and then
    * retexted for each message.
    */
   private void showToast(String toastMessage) {
      if (toastMessage != null && toastMessage.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
         }
      }
   }

   /**
    * One listener handles both buttons and tells them apart by the which argument. Closing the
    * dialog by back or an outside touch calls cancelListener instead, so both listeners must clear
    * any pending state.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * -1 asks for the text colour of the toolbar theme. If the theme attribute cannot be resolved,
    * currentColor keeps its previous value. Any other colour is used as given. The result tints
    * play, pause, stop, the title and the time.
    */
   private void applyToolbarColor(int color) {
      if (color == -1) {
         int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            currentColor = color;
         }
      } else {
         currentColor = color;
      }
      // toolbarTextColor starts as currentColor and becomes the theme's accent computed from it
      // when the toolbar theme resolves.
      toolbarTextColor = currentColor;
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), currentColor);
      }
      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView title = (TextView) findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(currentColor);
      }
      TextView time = (TextView) findViewById(R.id.time_current);
      if (time != null) {
         time.setTextColor(currentColor);
      }
      ImageView stop = (ImageView) findViewById(R.id.stop);
      if (stop != null) {
         stop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Marks the row current, hands our playlist to the service and starts the service with its play
    * action and the row index. If the adapter cannot give the row's item, or the service is not
    * connected, only the index changes.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
         startService(intent);
         // Clearing the cached title view makes the next updatePlaybackUi write the new track's
         // title.
         trackTitleView = null;
         // If the connection was lost, the play intent is reused to bind again. onServiceConnected
         // then refreshes the controls, so updatePlaybackUi runs only when already bound.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
         } else {
            updatePlaybackUi();
         }
      }
   }

   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * True only if the cache service exists, the name is non-empty and a file exists at the path
    * the service maps that name to.
    */
   private boolean isCachedFilePresent(String path) {
      return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getItemPath(path)).exists();
   }

   /**
    * True for a non-null uri that differs from lastBadHtml. A null uri returns false, so a live
    * stream without a uri skips the status fetch.
    */
   private boolean isNewBadHtml(String html) {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * First stage of a ringtone request when the app may not write system settings. It stores the
    * request and, on OK, opens the system screen for this package. onActivityResult continues with
    * applyRingtoneWithPermission only if the grant was given, and Cancel or back-out forget the
    * request.
    */
   private void requestWriteSettingsPermission(int type, final int whichItem) {
      permissionRequestCode = type;
      pendingTrackIndex = whichItem;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                  startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                  break;
               }
               default: {
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
               }
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Fills the info fields for a stream item and clears artist, album and year so their rows hide.
    * The description always comes from the item.
    */
   private void setStreamTrackInfo(AudioItem item, StreamStatus streamStatus) {
      String shoutcast;
      // StreamStatus.empty() is compared by reference, as the sentinel for "no status"; in that
      // case only the item title and description are shown.
      if (streamStatus != null && streamStatus != StreamStatus.empty()) {
         // With a status, the title gets the current song after a blank line, for example
         // "Station" and "Tune" give "Station", two line separators, then "Tune". An empty song
         // title keeps the title alone. The status block then lists online state, current and
         // unique listeners, peak, maximum and bitrate, one per line.
         String newline = System.getProperty("line.separator");
         trackInfoTitle = streamStatus.getSongTitle().length() > 0
               ? item.title + newline + newline + streamStatus.getSongTitle() : item.title;
         shoutcast = getString(streamStatus.online != 0 ? R.string.metadata_status_online
               : R.string.metadata_status_offline) + newline
            + getString(R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners) + newline
            + getString(R.string.metadata_peak_listeners, streamStatus.peakListeners) + newline
            + getString(R.string.metadata_max_listeners, streamStatus.maxListeners) + newline
            + getString(R.string.metadata_bitrate, streamStatus.bitrate);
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
    * Called from the stream-status listener. It clears the task state at once and posts the swap
    * from the progress dialog to the info dialog through the handler, with the scroll offset reset
    * to the top.
    */
   private void showTrackInfo(final AudioItem item, final StreamStatus streamStatus) {
      trackInfoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_TRACK_INFO_PROGRESS);
               setStreamTrackInfo(item, streamStatus);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         isCacheEnabled();
      }
   }

   /**
    * The playlist travels through the manager's shared static slot, which must be set before the
    * service is started. The intent itself carries only the file name.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.teldalio.musicradio.Radio261482.PlaylistManager.action.SAVE", null, this, Radio261482_PlaylistManager.class);
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Radio261482_PlaylistManager.setSharedPlaylist(playlist);
      startService(intent);
   }

   /**
    * Gives the service a freshly loaded playlist while keeping the service's place in it. When the
    * service's playlist does not match ours, the new one must still be the same playlist, or
    * nothing changes. The current index is then carried over, and the service's playback state is
    * copied in before the swap.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist svcPlaylist = audioService.getPlaylist();
         if (svcPlaylist != null) {
            Playlist.ensureInitialized();
            // Playlist.ensureInitialized runs before the matches comparison.
            if (!svcPlaylist.matches(playlist)) {
               if (!svcPlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               // The service playlist's index is kept only if that row still holds the service's
               // current item. Otherwise the item is looked up in the new list, first as an item
               // and then by uri. Example: the current item's uri sits at row 2 of the new list,
               // so row 2 becomes current. An invalid result leaves the new list's index
               // unchanged.
               int newIndex = svcPlaylist.getCurrentIndex();
               if (newIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     newIndex = newPlaylist.indexOf(item);
                     if (newIndex == -1) {
                        newIndex = newPlaylist.indexOfUri(item.uri);
                     }
                  }
                  else {
                     newIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(newIndex)) {
                  newPlaylist.setCurrentIndex(newIndex);
               }
            }
            // The service's state is copied onto the new playlist even when the index step was
            // skipped, so saveListPosition later stores the right state.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Handles results from the playlist manager. LOADED and EXPANDED replace our playlist with the
    * shared one, reapply repeat and shuffle, sync the service and refresh the list, and LOADED
    * also saves it back and refreshes playback UI. NOT_LOADED starts an expansion from resources.
    * EXPANDED and an ERROR_EXPANDING status stop the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.teldalio.musicradio.Radio261482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the swap: true when the service is bound and holds either no
            // playlist or one that isSameAs ours. In that case the service is given the new
            // playlist after the sync.
            boolean needToPlay = !(audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Both modes are read before the swap, so the shuffle mode is carried over from the
            // old playlist object.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist reloaded = Radio261482_PlaylistManager.getSharedPlaylist();
            if (reloaded != null) {
               playlist = reloaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               savePlaylist();
               if (needToPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               isPodcast();
               isRadio();
               updatePlaybackUi();
               if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
               isCacheEnabled();
            }
         }
         else if ("com.teldalio.musicradio.Radio261482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist was usable, so the list is rebuilt from the resource arrays. The
            // answer arrives as PLAYLIST_EXPANDED.
            expandPlaylist();
         }
         else if ("com.teldalio.musicradio.Radio261482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean needToPlay = !(audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist reloaded = Radio261482_PlaylistManager.getSharedPlaylist();
            if (reloaded != null) {
               playlist = reloaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               if (needToPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               isCacheEnabled();
            }
            stopRefreshProgress();
         }
         else if ("com.teldalio.musicradio.Radio261482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

         }
         else if ("com.teldalio.musicradio.Radio261482.PlaylistManager.broadcast.ERROR".equals(action)) {
            String playlistStatus = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
            if (playlistStatus != null) {
               // valueOf throws for a status name the enum does not have. Only ERROR_EXPANDING
               // acts, stopping the spinner that expandPlaylist started.
               PlaylistStatus ps = PlaylistStatus.valueOf(playlistStatus);
               switch (ps) {
                  case ERROR_EXPANDING: {
                     stopRefreshProgress();
                     break;
                  }
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Asks the manager to load the saved playlist file, passing maxAgeMillis with it. onCreate
    * passes 0 while track info is pending or showing, and one day otherwise. The answer is a
    * LOADED or NOT_LOADED broadcast.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.teldalio.musicradio.Radio261482.PlaylistManager.action.LOAD", null, this, Radio261482_PlaylistManager.class);
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Puts a playlist with name, source, shuffle mode, repeat OFF and owner class into the shared
    * slot, built here without tracks. The manager then fills it from the four resource arrays and
    * saves it once expanded. The refresh spinner runs until PLAYLIST_EXPANDED or an expansion
    * error arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.teldalio.musicradio.Radio261482.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261482_PlaylistManager.class);
      Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
      b.name = "Radio261482/radio_playlist_10";
      b.source = Playlist.PlaylistSource.AUTOMATIC;
      b.shuffleMode = getPlaylistMode();
      b.repeatMode = Playlist.RepeatMode.OFF;
      b.ownerClassName = getClass().getName();
      Radio261482_PlaylistManager.setSharedPlaylist(b.build());
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261482_track_files);
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261482_track_titles);
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261482_track_descriptions);
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261482_track_types);
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshProgress();
   }

   /**
    * The activity's playlist. It is replaced by the service's instance on connect and by manager
    * results, so other code should not keep its own reference to it.
    */
   private Playlist playlist;

   /**
    * Creates the adapter on the first call and afterwards only swaps its playlist. It then
    * restores the saved scroll row.
    */
   private void refreshPlaylistView() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261482));
         }
         else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
               playlistAdapter.setPlaylist(playlist);
            }
         }
         // Pending auto-play is also served here, for when the service connected before a playlist
         // existed. A requested track, or row 0 for autoPlayFirst, starts only if the service is
         // stopped or paused on another playlist.
         restoreScrollPosition();
         boolean samePlaylist;
         if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
               samePlaylist = playlist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
            }
            else {
               // With neither request pending it returns early and leaves autoPlayFirst as it is.
               if (!autoPlayFirst) {
                  return;
               }
               samePlaylist = playlist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                  playTrack(0);
               }
            }
            autoPlayFirst = false;
         }
      }
   }

   /**
    * Parent activities are listed in a string-array resource.
    */
   @Override
   public String[] getParentClassNamesArray() {
      String[] parents = this.getResources().getStringArray(R.array.activity_000_classes);
      return parents;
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
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Return from the write-settings screen. If writing is now allowed and a request is pending, it
    * moves on to the storage-permission stage. Otherwise it forgets the request. super still
    * receives every result.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
               applyRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
            }
         } else {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Codes 1 to 3 are the ringtone types that applyRingtoneWithPermission used as request codes,
    * and a grant serves the stored row. A denial or an empty grantResults just drops the request.
    * Other codes go to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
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
      // The pending state is cleared for every request code, including ones handed to super.
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Saves what is needed to rebuild the track-info dialog and the refresh state: the item still
    * being looked up, the dialog texts and scroll offset, the spinner and refresh flags, the
    * expandable flag and the status text. onCreate reads the same keys back.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
      }
      // The key string must match the one onCreate reads.
      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read from the dialog's ScrollView only while the dialog shows.
      // Otherwise no offset is stored and onCreate falls back to 0.
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View result = this.trackInfoView.findViewById(R.id.scrollview);
         if (result != null) {
            this.trackInfoScrollY = result.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
      outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Reads the player type, then binds to AudioService unless a bind is already live or pending,
    * asking for player type 3. It registers the three local receivers only if they are not already
    * registered, since onStop nulls each one after unregistering it.
    */
   @Override
   public void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
         bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.Radio261482.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.teldalio.musicradio.Radio261482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.teldalio.musicradio.Radio261482.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.teldalio.musicradio.Radio261482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.teldalio.musicradio.Radio261482.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      // If the service is still bound from before, the controls are refreshed now. Otherwise
      // onServiceConnected does it later.
      updatePlaybackUi();
   }

   /**
    * Records the first fully visible row and the playback state each time the screen is left.
    * retainingInstance is reset here after onRetainCustomNonConfigurationInstance set it.
    */
   @Override
   public void onPause() {
      super.onPause();
      saveListPosition();
      retainingInstance = false;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Sets up the controls and the list, restores the dialog and refresh state, then gets a
    * playlist either from the manager or built inline.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Radio261482_activity_title);

      // Inflates the radio control bar into the stub. NO_ID leaves the inflated root with the id
      // from its own layout, and if nothing is inflated the stub is hidden.
      final ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
      if (musicControls != null) {
         musicControls.setLayoutResource(R.layout.radio_controls);
         musicControls.setInflatedId(View.NO_ID);
         View controlsView = musicControls.inflate();
         if (controlsView == null) {
            musicControls.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton) this.findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null) {
         stopButton = (ImageButton) this.findViewById(R.id.stop);
      }
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      // The layout must contain R.id.recycler, since the result is used without a null test.
      recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appId == -1) {
         appId = StationNames.getDefaultId(this);
      }

      boolean pendingSetTime = false;

      // pendingSetTime becomes true when the info dialog was showing or a lookup was running. It
      // then selects a max age of 0 for the playlist load below.
      if (savedInstanceState != null) {
         pendingSetTime = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = pendingSetTime;

         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // An item still being looked up was saved as a Parcelable. Restoring it lets
         // onPrepareDialog start the lookup again when the managed progress dialog is rebuilt.
         trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            pendingSetTime = true;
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
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      String newPlaylistId = "Radio261482/radio_playlist_10";

      Intent intent = getIntent();
      if (intent != null) {
         // AutoPlayTrack requests a row that starts once the service and a playlist are both
         // present, and -1 means no request.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayFirst = false;

      // When the manager is not already loading, an expandable playlist is requested from it and
      // the answer arrives in PlaylistManagerReceiver. A playlist that is not expandable is built
      // here from the four resource arrays.
      if (!Radio261482_PlaylistManager.isBusyLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this,
                                          R.array.Radio261482_track_types,
                                          R.array.Radio261482_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            // Example: with no info dialog involved this is 1000*60*60*24 = 86,400,000 ms, one
            // day, which fits in int. Otherwise 0 is passed.
            long maxAgeMillis = pendingSetTime || showingTrackInfo ? 0 : 1000 * 60 * 60 * 24;
            loadPlaylist(maxAgeMillis);
         }

         else {
            // Inline build: tracks come from the resource arrays, shuffle from getPlaylistMode and
            // repeat OFF. refreshPlaylistView then shows the result at once.
            Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
            b.name = newPlaylistId;
            b = b.addTracks(this,
                    R.array.Radio261482_track_files,
                    R.array.Radio261482_track_titles,
                    R.array.Radio261482_track_descriptions,
                    R.array.Radio261482_track_types);
            b.source = Playlist.PlaylistSource.AUTOMATIC;
            b.shuffleMode = getPlaylistMode();
            b.repeatMode = Playlist.RepeatMode.OFF;
            b.ownerClassName = getClass().getName();
            playlist = b.build();
            refreshPlaylistView();
         }
      }
      else {
         // The manager is busy, so its coming broadcast supplies the playlist. After recreation
         // the flags came from the bundle, so they are computed only on a fresh start.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                                             R.array.Radio261482_track_types,
                                             R.array.Radio261482_track_files);
            refreshNeeded = playlistExpandable;
         }

         // An expansion already running gets its spinner back, or a pending spinner request if the
         // menu does not exist yet.
         if (Radio261482_PlaylistManager.isExpanding(this)) {
            startRefreshProgress();
         }
      }

      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, adLayout);

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 takes the text colour of the toolbar theme, until onToolbarSwatchReady supplies its
      // colours.
      this.applyToolbarColor(-1);
   }

   /**
    * Saves an expandable playlist unless a save is already running, cancels the cache task,
    * unbinds, unregisters the receivers and drops cached views.
    */
   @Override
   public void onStop() {
      super.onStop();

      // Only expandable playlists are saved. An inline playlist is rebuilt from resources on every
      // create.
      if (playlistExpandable && !Radio261482_PlaylistManager.isBusySaving(this)) {
         savePlaylist();
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbinding resets both flags so that the next onStart binds again.
      if (serviceBound) {
         unbindService(audioConnection);
         serviceBound = false;
         bindRequested = false;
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

      // Cached views are dropped and looked up again after a restart. Stopping the spinner also
      // clears progressPending.
      trackTitleView = null;
      seekBar = null;
      stopRefreshProgress();
   }

   /**
    * A background of -1 leaves the control bar background unchanged. The foreground, -1 included,
    * goes through applyToolbarColor.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColor(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * On return to an expandable playlist, it refreshes according to the manager's saved status.
    * EXPANDED starts a fresh expansion, SAVED reloads the file with a one-day age, and any other
    * status leaves the list as it is.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Radio261482_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            long maxAgeMillis = 1000 * 60 * 60 * 24;
            loadPlaylist(maxAgeMillis);
         }
      }
   }

   /**
    * Removes share and refresh when they are disabled. The refresh item is kept so the spinner can
    * be expanded later, and a spinner request made before the menu existed is replayed now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareActionEnabled) {
         MenuItem share = menu.findItem(R.id.share);
         if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null) {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // A stale item reference is cleared when refresh is not offered, so startRefreshProgress
      // records the request instead of touching a removed item.
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressPending) {
            startRefreshProgress();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu , false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Shuffle items leave handled false, so super also sees them. Repeat items count as handled
    * only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      boolean handled = false;

      switch (item.getItemId()) {
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         // No toast here, because setPlaylistMode gets a null message.
         case R.id.shuffle_mode_on: {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }

         case R.id.shuffle_mode_off: {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }

         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }

         // The list position is saved first, so refreshPlaylistView can scroll back to it after
         // the expanded playlist arrives.
         case R.id.refresh: {
            saveListPosition();
            expandPlaylist();
            Radio261482.getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         }

         case R.id.stop: {
            if (audioService != null) {
               Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stop);
            }
            handled = true;
            break;
         }

         // The subject comes from the service's now-playing text and shareable uri when the
         // service has a track. Otherwise it comes from our playlist's current item, and finally
         // from the station name for appId. A no_track text is not used as a subject.
         case R.id.share: {
            String subject = "";
            if (audioService != null && audioService.hasTrack()) {
               String nowPlaying = audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                  subject = getString(R.string.listening_to, nowPlaying);
               }
               AudioItem current = audioService.getCurrentItem();
               if (current != null && current.hasShareableUri()) {
                  if (subject.length() > 0) {
                     subject += ' ';
                  }
                  subject += current.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               // Built by buildNowPlayingText, which returns the formatted listening_to resource,
               // so the station-name fallback below applies only if that result is empty.
               AudioItem current = playlist.getCurrentItem();
               subject = buildNowPlayingText(current);
            }
            if (subject.length() == 0) {
               subject = getString(R.string.listening_to, StationNames.getName(this, appId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
            startActivity(shareIntent);
            handled = true;
            break;
         }
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Creates the managed dialogs. The info dialog keeps its view in trackInfoView for
    * onPrepareDialog and onSaveInstanceState. Closing it with OK or cancel clears showingTrackInfo
    * so it is not restored after recreation.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;

      switch (id) {
         case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with a null parent because the dialog supplies the container.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialogInterface, int which) {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialogInterface) {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         }
         // Cancelling the progress dialog cancels the running lookup and forgets its item. Without
         // a running task the cancel only closes the dialog.
         case DIALOG_TRACK_INFO_PROGRESS: {
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                  }
               }
            });
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
      }
      return dialog;
   }

   /**
    * For the info dialog, each of artist, album, year, stream status and description shows its
    * heading, divider and text only when non-empty, and an empty title shows track_has_no_title.
    * For the progress dialog, it starts the lookup for trackInfoItem, and the result closes the
    * progress dialog and opens the info dialog.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            // Each section is filled only while showingTrackInfo is set, so a dialog reopened
            // after OK keeps its last texts.
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               if (!(trackInfoTitle == null || trackInfoTitle.length() <= 0)) {
                  titleView.setText(trackInfoTitle);
               } else {
                  titleView.setText(getString(R.string.track_has_no_title));
               }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (!(trackInfoArtist == null || trackInfoArtist.length() <= 0)) {
               if (heading != null)    {heading.setVisibility(View.VISIBLE);}
               if (line != null)       {line.setVisibility(View.VISIBLE);}
               if (textView != null)   {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null)    {heading.setVisibility(View.GONE);}
               if (line != null)       {line.setVisibility(View.GONE);}
               if (textView != null)   {textView.setVisibility(View.GONE);}
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (!(trackInfoAlbum == null || trackInfoAlbum.length() <= 0)) {
               if (heading != null)    {heading.setVisibility(View.VISIBLE);}
               if (line != null)       {line.setVisibility(View.VISIBLE);}
               if (textView != null)   {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null)    {heading.setVisibility(View.GONE);}
               if (line != null)       {line.setVisibility(View.GONE);}
               if (textView != null)   {textView.setVisibility(View.GONE);}
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (!(trackInfoYear == null || trackInfoYear.length() <= 0)) {
               if (heading != null)    {heading.setVisibility(View.VISIBLE);}
               if (line != null)       {line.setVisibility(View.VISIBLE);}
               if (textView != null)   {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null)    {heading.setVisibility(View.GONE);}
               if (line != null)       {line.setVisibility(View.GONE);}
               if (textView != null)   {textView.setVisibility(View.GONE);}
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (!(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)) {
               if (heading != null)    {heading.setVisibility(View.VISIBLE);}
               if (line != null)       {line.setVisibility(View.VISIBLE);}
               if (textView != null)   {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null)    {heading.setVisibility(View.GONE);}
               if (line != null)       {line.setVisibility(View.GONE);}
               if (textView != null)   {textView.setVisibility(View.GONE);}
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (!(trackInfoDescription == null || trackInfoDescription.length() <= 0)) {
               if (heading != null)    {heading.setVisibility(View.VISIBLE);}
               if (line != null)       {line.setVisibility(View.VISIBLE);}
               if (textView != null)   {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  // Posted so the saved offset is applied after the new description is laid out.
                  // Scrolling earlier could be cut short by the old content height.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
               if (heading != null)    {heading.setVisibility(View.GONE);}
               if (line != null)       {line.setVisibility(View.GONE);}
               if (textView != null)   {textView.setVisibility(View.GONE);}
            }
         }
      }

      else if (id == DIALOG_TRACK_INFO_PROGRESS) {
         // Live streams fetch their status with StreamInfoTask2 unless isNewBadHtml rejects the
         // uri. Asset items read their tags from an AssetFileDescriptor. Other items are read by
         // StreamInfoTask from the uri.
         final AudioItem item = trackInfoItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               // trackInfoItem stays set while the fetch runs, so a recreation during the fetch
               // restarts it.
               if (isNewBadHtml(item.uri)) {
                  trackInfoItem = item;
                  StreamInfoTask2.Listener streamListener = new StreamInfoTask2.Listener() {
                     @Override
                     public void onStreamStatus(StreamStatus status) {
                        showTrackInfo(item, status);
                     }
                  };
                  StreamInfoTask2 task = new StreamInfoTask2(streamListener);
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }
               // A rejected uri shows only the title and description, with empty stream status.
               showTrackInfo(item, StreamStatus.empty());
               return;
            }

            // For tagged items the listener clears the task and item, then posts the dialog swap
            // with the four tag values and the item's description.
            trackInfoItem = item;

            TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
               @Override
               public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                  trackInfoTask = null;
                  trackInfoItem = null;
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public void run() {
                           removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                           trackInfoTitle = title;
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
               AssetInfoTask task = new AssetInfoTask(infoListener);
               trackInfoTask = task;
               try {
                  String uri = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  // The playlist folder prefixes the asset path, for example folder "music" and
                  // uri "a.mp3" open "music/a.mp3". A null or empty folder keeps the bare uri.
                  if (folder != null && !"".equals(folder)) {
                     uri = folder + '/' + uri;
                  }
                  AssetFileDescriptor afd = getAssets().openFd(uri);
                  task.execute(new AssetFileDescriptor[]{afd});
               } catch (IOException e) {
                  e.printStackTrace();
                  trackInfoTask = null;
                  trackInfoItem = null;

                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public void run() {
                           removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                           setStreamTrackInfo(item, null);
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(DIALOG_TRACK_INFO);
                        }
                     });
                  }
               }
            } else {
               StreamInfoTask task = new StreamInfoTask(infoListener);
               trackInfoTask = task;
               task.execute(new String[]{item.uri});
            }
         } else {
            // Without an item, for example after the lookup finished before a recreation, the
            // progress dialog is just closed.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                  }
               });
            }
         }
      }

   }

   /**
    * Control buttons become service intents. Play hands our playlist to the service first, while
    * pause and stop act on whatever the service is playing.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            // Play starts from our playlist's current index, or 0 when there is no playlist.
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               play.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               play.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
               startService(play);
               Radio261482.getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pause);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stop);
            }
         } else if (id == R.id.prev) {
            // When another playlist is playing, prev and next only move our playlist's index and
            // redraw the list, without starting playback.
            if (isPlayingThisPlaylist()) {
               Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(prev);
            }
            else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(Radio261482.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(next);
            }
            else {
               if (playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(Radio261482.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
            // state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a
            // playlist it starts from OFF and moves to ONE_TRACK.
            Playlist.RepeatMode r = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (r) {
               case OFF: {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK: {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS: {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }
               default:
                  break;
            }
         }
      }
   }

   /**
    * Each entry carries the row position as its item id and its action as the group id: 6 track
    * info, 1 ringtone (phones only), 2 notification, 3 alarm, 4 share. onContextItemSelected
    * decodes them the same way.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      if (playlist != null) {
         if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
               menu.setHeaderTitle(item.title);
               // Track info is offered only when the row has an item. An invalid index adds no
               // entries at all.
               menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && this.isPhoneCapable()) {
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
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The menu item id carries the list position and the group id carries the action, as set up
      // in onCreateContextMenu.
      int position = item.getItemId();
      // A position of -1 goes straight to super.
      if (position != -1) {
         int groupId = item.getGroupId();
         // Every group except 6 is handled in the switch. Group 6 opens track info through the
         // progress dialog, which starts the lookup in onPrepareDialog.
         if (groupId != 6) {
            boolean consumed = false;
            boolean logEvent = false;
            switch (groupId) {
               // Ringtone groups ask for write-settings first when it is not allowed, and
               // otherwise go straight to the storage-permission stage. The group number doubles
               // as the pending type.
               case 1: {
                  if (ringtoneMenuEnabled) {
                     if (canWriteSettings()) {
                        applyRingtoneWithPermission(1, position);
                     } else {
                        requestWriteSettingsPermission(1, position);
                     }
                  }
                  break;
               }
               case 2: {
                  if (notificationMenuEnabled) {
                     if (canWriteSettings()) {
                        applyRingtoneWithPermission(2, position);
                     }
                     else {
                        requestWriteSettingsPermission(2, position);
                     }
                  }
                  break;
               }
               case 3: {
                  if (alarmMenuEnabled) {
                     if (canWriteSettings()) {
                        applyRingtoneWithPermission(3, position);
                     }
                     else {
                        requestWriteSettingsPermission(3, position);
                     }
                  }
                  break;
               }
               // Shares a single row's text built like buildNowPlayingText, with the station name
               // used if that text is empty.
               case 4: {
                  if (shareMenuEnabled) {
                     Intent share = null;
                     AudioItem sharedItem;
                     if (playlist != null) {
                        sharedItem = playlist.getItem(position);
                        if (sharedItem != null) {
                           String nowPlaying = buildNowPlayingText(sharedItem);
                           if (nowPlaying.length() == 0) {
                              nowPlaying = getString(R.string.listening_to, StationNames.getName(this, appId));
                           }
                           share = new Intent(Intent.ACTION_SEND);
                           share.setType("text/plain");
                           share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                     } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }
                     if (share != null) {
                        startActivity(share);
                     }
                  }
                  break;
               }

               // Group 11 downloads a downloadable item that is not a live stream and plays it
               // when ready. The play intent carries the row, playlist id, manager prefix, title
               // and a PendingIntent to reload the playlist, and the cache service fires the
               // wrapped intent.
               case 11: {
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents that differ only in extras count as the same, so each one
                        // gets a fresh request code from RequestCodes.next.
                        int requestCode = RequestCodes.next();

                        Playlist audioItemPlaylist = playlist;
                        String audioItemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                        if (audioItemPlaylist != null) {
                           playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", audioItemPlaylist.id);
                        }
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261482_PlaylistManager.getPrefix());
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                           playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", audioItemTitle);
                        }

                        Intent playlistIntent =
                              Radio261482_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                        PendingIntent autoPlayIntent =
                              PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a bound cache service the download is requested by intent, with
                        // the same auto-play PendingIntent.
                        if (autoPlayIntent != null) {
                           if (audioCacheService != null) {
                              audioCacheService.downloadItem(audioItem.uri, false, true, autoPlayIntent);
                           }
                           else {
                              Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                                         AudioCacheService.class);
                              intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                              intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                              intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                              this.startService(intent);
                           }
                           logEvent = true;
                        } else {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                     }
                  }
                  break;
               }

               // Group 12 downloads without playing, through the bound service when there is one
               // and by intent otherwise.
               case 12: {
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                           Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                                      AudioCacheService.class);
                           intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                           this.startService(intent);
                        } else {
                           audioCacheService.download(audioItem.uri);
                        }
                     }
                  }
                  break;
               }

               // Group 13 cancels a download only through a bound cache service. Without one it
               // does nothing.
               case 13: {
                  if (playlist != null && audioCacheService != null) {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                     }
                  }
                  break;
               }

               // Groups 14 and 15 both start the row.
               case 14:
               case 15: {
                  playTrack(position);
                  logEvent = true;
                  break;
               }

               // Pause and stop act only on the row that is current in our playlist while the
               // service plays that playlist. Any other row does nothing.
               case 16: {
                  if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(pause);
                  }
                  break;
               }
               case 17: {
                  if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(stop);
                  }
                  break;
               }

               // Group 18 resets the row's saved progress to 0. If the row is the service's
               // current track of our playlist, playback stops first. The list is redrawn only
               // when something changed.
               case 18: {
                  if (audioService != null && playlist != null) {
                     if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                           audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        consumed = true;
                     } else if (audioCacheService != null) {
                        // A row that is not current can still be reset, but only with a bound
                        // cache service.
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        consumed = true;
                     }
                     if (consumed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }
                  break;
               }

               // Group 19 deletes the cached file for the row, by intent when no cache service is
               // bound.
               case 19: {
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        if (audioCacheService == null) {
                           Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                                      AudioCacheService.class);
                           intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                           this.startService(intent);
                        }
                        else {
                           audioCacheService.deleteItem(audioItem.uri);
                        }
                     }
                  }
                  break;
               }

               // Unknown groups go to super and skip the logging step below.
               default: {
                  return super.onContextItemSelected(item);
               }
            }

            // Only groups that start or download playback set logEvent.
            if (logEvent) {
               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (playlist != null) {
            // Setting trackInfoItem before showDialog lets onPrepareDialog find the item to look
            // up.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
               trackInfoItem = audioItem;
               showDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Collapses the refresh action view and clears any spinner request still waiting for the menu.
    */
   private void stopRefreshProgress() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressPending = false;
   }


   /**
    * With no menu item yet, it records the request so that onCreateOptionsMenu can start the
    * spinner once the item exists.
    */
   private void startRefreshProgress() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressPending = false;
      } else {
         progressPending = true;
      }
   }

   /**
    * Scrolls to the row stored by saveListPosition, or to row 0 when none is stored.
    */
   private void restoreScrollPosition() {
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Stores the first fully visible row, plus the playlist's playback state name and current index
    * under playerState and currentTrack, in the activity's own preferences.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         // -1 means no row is fully visible, and 0 is stored instead.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if (playlist != null) {
                  editor.putString(PLAYER_STATE_PREFERENCE, playlist.playbackState.name());
                  editor.putInt(PLAYER_CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Set in onCreate. CacheSyncTask also reads recyclerView to redraw after a sync.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Negative positions are ignored. Any other row starts playing through playTrack.
    */
   @Override
   public final void onItemClick(int position) {
      if (position < 0) {
         return;
      }
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      String activityTitle = getString(R.string.Radio261482_activity_title);
      return activityTitle;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   /**
    * Keys written by saveListPosition into the preferences returned by getPreferences.
    */
   private final static String PLAYER_STATE_PREFERENCE = "playerState";
   private final static String PLAYER_CURRENT_TRACK_PREFERENCE = "currentTrack";

   @Override
   protected boolean isParentReachable() {
      return parentReachability.isReachable(this, "material");
   }

   /**
    * Marks that the activity is being recreated with a retained instance. onPause clears the flag
    * again.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Cancels a running info lookup and drops the item and service references before
    * super.onDestroy.
    */
   @Override
   public void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Name of the file the manager loads and saves this playlist under. It is passed in every load,
    * save and expand intent.
    */
   private static final String PLAYLIST_FILENAME = "Radio261482_playlist.json";

   // Brings the cache states of the playlist items in line with the files on disk and the player state
   final class CacheSyncTask extends AsyncTask {
      /**
       * Set by whoever creates the task, before execute. The task reads and changes the activity's
       * playlist and services from a background thread.
       */
      Radio261482 activity;

      /**
       * Walks the playlist and brings each cached item in line with disk: a pinned item whose file
       * is gone is unpinned, and a DOWNLOADED item is pinned if its file exists or set to NONE
       * otherwise. With the audio service bound it also starts queued downloads on Wi-Fi and
       * updates playing states. Returns whether anything changed, and a cancel ends the loop
       * early.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         if (currentPlaylist != null && activity.audioCacheService != null) {
            // Auto-download of queued items happens only on Wi-Fi.
            boolean autoDownload = NetworkState.isWifi();
            if (activity.audioService != null) {
               boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service plays another playlist, current is AudioItem.empty(). isCurrent
               // is only used together with samePlaylist below.
               AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem entry = activity.playlist.getItem(i);
                  if (entry != null) {
                     String uri = entry.uri;
                     boolean isCurrent = entry.isSameAs(current);
                     // Items unknown to the cache skip the disk checks but can still get a playing
                     // state below.
                     if (activity.audioCacheService.isItemPresent(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.pinned) {
                           if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.audioCacheService.setItemFlag(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.audioCacheService.setItemFlag(uri, true);
                           } else {
                              activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        // The state comes from the object read before the updates above. Example:
                        // on Wi-Fi a QUEUED downloadable non-live item starts downloading, and off
                        // Wi-Fi it stays QUEUED. A PLAYING or STREAMING item that is not the
                        // service's current one becomes STOPPED.
                        CacheItem.CacheState state = cacheItem.state;
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (entry.isDownloadable() && !entry.type.isLiveStream()) {
                              activity.audioCacheService.download(entry.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                              && (!samePlaylist || !isCurrent)) {
                           activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The service's current item gets STREAMING or PLAYING while playing, or
                     // PAUSED while paused. A stopped service leaves it unchanged.
                     if (samePlaylist && isCurrent) {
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
                           // Not playing and not paused: continue moves on to the next item
                           // without marking a change.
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
               // Without the audio service only the disk checks run, with the same pin and
               // DOWNLOADED rules as above.
               int count = activity.playlist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem entry = activity.playlist.getItem(i);
                  if (entry != null) {
                     String uri = entry.uri;
                     if (activity.audioCacheService.isItemPresent(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.pinned) {
                           if (activity.isCachedFilePresent(cacheItem.fileName)) {
                              continue;
                           }
                           activity.audioCacheService.setItemFlag(uri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (activity.isCachedFilePresent(cacheItem.fileName)) {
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
            AudioCacheService service = activity.audioCacheService;
         }
         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Redraws the list only when something changed and the task was not cancelled, and only
       * while the activity still has a list.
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
