/*
 * Runs a playlist screen that lists tracks in a RecyclerView, drives playback through a bound
 * AudioService and tracks per-track download state through a bound AudioCacheService. The playlist
 * is built straight from string-array resources or, when it is expandable, loaded and expanded by
 * Radio261477_PlaylistManager. That manager answers with local broadcasts and hands the result
 * over through its static current playlist. Services are bound and the three local receivers
 * registered in onStart, then released in onStop, so the service references stay null until their
 * connections report in. Track info, ringtone setting and sharing come from a per-row context
 * menu, and the permission flows carry the chosen row in pendingType and pendingPosition.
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

public class Radio261477 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   public Radio261477() {
   }

   /**
    * Request code passed to startActivityForResult when the system write-settings screen is
    * opened; onActivityResult matches on it to retry the pending sound assignment.
    */
   private static final int SETTINGS_REQUEST_CODE = 50;
   private static boolean firstRun = true;
   /**
    * Shared by every instance because it is static; isParentReachable asks it whether a parent
    * screen can be reached.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private TextView currentTimeView;
   private SeekBar seekBar;
   /**
    * Next visibility the blink runnable applies to the time view; it starts false, so the first
    * blink tick hides the time and the second shows it again.
    */
   private boolean blinkVisible = false;
   /**
    * Main-thread handler used to post dialog swaps that must not run inside the dialog callbacks
    * or background-task listeners that trigger them.
    */
   private final Handler handler = new Handler();
   /**
    * audioServiceBound becomes true only once the connection reports in, while audioServiceBinding
    * is set before bindService. onStart checks both, so it does not bind a second time while a
    * bind is still pending.
    */
   private boolean audioServiceBound = false;
   private boolean audioServiceBinding = false;
   private boolean audioCacheBound;
   /**
    * True while the track info dialog (id 2) is on screen; it is saved with the instance state,
    * and onPrepareDialog fills the dialog only while it is set.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   /**
    * Last text shown in the track title. It is kept even when no title view exists yet so
    * onSaveInstanceState can store it, and it is compared against the no_track string to decide
    * whether a stop clears the title.
    */
   private String statusText;
   private View trackInfoView;
   private Toast toast = null;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private Radio261477.AudioServiceReceiver audioServiceReceiver;
   private Radio261477.SetRingtoneReceiver setRingtoneReceiver;
   private Radio261477.PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Set when the refresh progress must be shown before the options menu has created the refresh
    * item; onCreateOptionsMenu reads it and starts the progress once the item exists.
    */
   private boolean startProgressWhenActionReady;
   /**
    * playlistExpandable says whether the resource playlist must go through the manager;
    * needRefreshAction decides whether the refresh menu item is kept. Both survive recreation
    * through the saved instance state.
    */
   private boolean playlistExpandable;
   private boolean needRefreshAction;
   private MenuItem refreshMenuItem;
   /**
    * Set true when the activity hands over a non-configuration instance, and cleared again on
    * every pause.
    */
   private boolean retaining;
   /**
    * autoPlayTrack holds the row from the AutoPlayTrack intent extra, with -1 for none;
    * autoPlayPending asks for row 0 instead. Whichever runs first, service connection or playlist
    * view refresh, consumes and resets them.
    */
   private boolean autoPlayPending;
   private int autoPlayTrack = -1;
   /**
    * Contents of the track info dialog. They are filled by setTrackInfo and saved and restored
    * with the instance state, so a rotated dialog can be rebuilt without fetching again.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Background fetch currently filling the track info; it is cancelled on destroy and when the
    * progress dialog is cancelled.
    */
   TrackInfoTask infoTask;
   /**
    * Item whose info is being fetched, non-null while the progress dialog (id 3) is active. It is
    * saved as a parcelable, and onCreate treats a restored value as a restart in the middle of a
    * fetch.
    */
   AudioItem pendingItem;
   /**
    * Uri compared by isNewBadHtml: when a live stream's uri equals it, no stream status is
    * fetched. The shown code reads it only from and writes it only to the saved instance state.
    */
   volatile String lastBadHtml;
   private Radio261477.CacheSyncTask cacheSyncTask;
   /**
    * Observer tied to the cache service; it is dropped when that service disconnects.
    */
   private TrackInfoLoader cacheObserver;
   /**
    * Display rotation read from the default display in onCreate, with -1 until then.
    */
   private int rotation = -1;
   /**
    * Station used for fallback share text; -1 until onCreate takes the default from StationNames.
    */
   int stationId = -1;
   /**
    * Menu type (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission answer; both
    * go back to -1 once the request completes, is refused or is cancelled.
    */
   private int pendingType = -1;
   private int pendingPosition = -1;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playbackMode = PlayerType.STREAM;
   /**
    * toolbarColor paints the playback controls; textColor and accentColor are set by
    * applyToolbarColor and tint the control icons and texts.
    */
   private int toolbarColor;
   private int textColor = -536870913;
   private int accentColor = -536870913;
   /**
    * Switches that decide which context menu entries appear and whether share is shown as a
    * toolbar action; onContextItemSelected checks the same switches again before acting.
    */
   private boolean showRingtoneMenu = false;
   private boolean showNotificationMenu = false;
   private boolean showAlarmMenu = false;
   private boolean showShareMenu = true;
   private boolean showShareAction = true;

   /**
    * Compares against "mounted", the string behind Environment.MEDIA_MOUNTED; setSound refuses to
    * write a sound file when this is false.
    */
   private static boolean isStorageMounted() {
      String storageState = Environment.getExternalStorageState();
      return "mounted".equals(storageState);
   }


   /**
    * Saves the list scroll position and player state each time the activity leaves the foreground,
    * so restoreListPosition can return to it later.
    */
   protected void onPause() {
      super.onPause();
      this.savePlayerState();
      this.retaining = false;
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public AudioCacheServiceReceiver() {
      }

      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Reconciles cache entries with the files on disk and with the service's playback state, then
    * redraws the list. Its activity field must be assigned before execute, because doInBackground
    * reads through it without a null check.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      Radio261477 activity;

      CacheSyncTask() {
      }

      /**
       * Walks the playlist once, stopping early if cancelled, and returns true when any cache
       * entry was changed. That result is the only thing onPostExecute acts on.
       */
      protected final Boolean doInBackground(Void... args) {
         Playlist playlist = this.activity.playlist;
         boolean changed = false;
         // Nothing is reconciled without both a playlist and a bound cache service, so the result
         // is false in that case.
         if (playlist != null && this.activity.audioCacheService != null) {
            boolean net = NetworkState.isConnected();
            if (this.activity.audioService != null) {
               // True only when the service is playing this very playlist; otherwise the current
               // track is AudioItem.empty(), so no playlist item counts as current.
               boolean playing_this = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               AudioItem track = playing_this ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int track_count = this.activity.playlist.size();

               for (int i = 0; i < track_count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String fileName = item.uri;
                     boolean current = item.isSameAs(track);
                     if (this.activity.audioCacheService.isItemPresent(fileName)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(fileName);
                        if (cacheItem.pinned) {
                           // A track stays marked cached only while its file is
                           // still present; losing it clears the cached flag.
                           if (!this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.audioCacheService.setItemFlag(fileName, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.audioCacheService.setItemFlag(fileName, true);
                           } else {
                              this.activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        // Queued entries start downloading only while the network is connected and
                        // the item is downloadable and not a live stream. Entries left as PLAYING
                        // or STREAMING that are not the service's current track of this playlist
                        // fall back to STOPPED.
                        CacheItem.CacheState state = cacheItem.state;
                        if (net && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              this.activity.audioCacheService.download(item.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing_this || !current)) {
                           this.activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's entry is set last from the live service state:
                     // STREAMING or PLAYING while playing, depending on isStreaming, or PAUSED. A
                     // stopped service leaves it as set above.
                     if (playing_this && current) {
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              this.activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STREAMING);
                           } else {
                              this.activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.PLAYING);
                           }

                           changed = true;
                        } else if (this.activity.audioService.isPaused()) {
                           this.activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a playback service only the file checks run; continue skips entries whose
               // flag still matches the disk, so only real corrections set changed.
               int track_count = this.activity.playlist.size();

               for (int i = 0; i < track_count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String fileName = item.uri;
                     if (this.activity.audioCacheService.isItemPresent(fileName)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(fileName);
                        if (cacheItem.pinned) {
                           if (this.activity.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }

                           this.activity.audioCacheService.setItemFlag(fileName, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if (this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.audioCacheService.setItemFlag(fileName, true);
                           } else {
                              this.activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if (this.activity.playlist != null) {
            AudioCacheService service = this.activity.audioCacheService;
         }

         return changed;
      }

      protected final void onCancelled() {
      }

      /**
       * Redraws the whole list only when the task was not cancelled and something changed, because
       * the adapter reads cache states when it binds rows.
       */
      protected final void onPostExecute(Boolean changed) {
         if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
    * missing playlist starts an expansion, and an expansion error stops the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public PlaylistManagerReceiver() {
      }

      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.teldalio.musicradio.Radio261477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service follows the new playlist when it holds no playlist or holds one the same
            // as the current screen playlist, and keeps its own otherwise.
            boolean playing = Radio261477.this.audioService != null && (Radio261477.this.audioService.getPlaylist() == null || Radio261477.this.audioService.getPlaylist().isSameAs(Radio261477.this.playlist));
            // Repeat mode is reset to OFF on each load, while shuffle mode carries over from the
            // playlist being replaced.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Radio261477.this.getShuffleMode();
            Playlist new_playlist = Radio261477_PlaylistManager.getCurrentPlaylist();
            if (new_playlist != null) {
               Radio261477.this.playlist = new_playlist;
               Radio261477.this.playlist.repeatMode = repeatMode;
               Radio261477.this.playlist.shuffleMode = shuffleMode;
               // The service playlist is synced before the list is redrawn, so the current index
               // copied from the service shows up on the first redraw.
               Radio261477.this.syncServicePlaylist(Radio261477.this.playlist);
               Radio261477.this.refreshPlaylistView();
               // Only a freshly loaded playlist is written back to the playlist file; the expanded
               // branch below relies on the manager's save-after-expanding extra instead.
               Radio261477.this.savePlaylistFile();
               if (playing) {
                  Radio261477.this.audioService.setPlaylist(Radio261477.this.playlist);
                  Radio261477.this.audioService.playerType = 3;
               }

               Radio261477.this.updatePlaybackUi();
               // A playlist that arrives while the service is paused on it restarts the blinking
               // time display.
               if (Radio261477.this.audioService != null && Radio261477.this.isPlayingThisPlaylist() && Radio261477.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Radio261477.this.startBlinking();
               }
            }
         } else if ("com.teldalio.musicradio.Radio261477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No stored playlist could be loaded, so the playlist is rebuilt from the resource
            // arrays.
            Radio261477.this.expandPlaylist();
         } else if ("com.teldalio.musicradio.Radio261477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playing = Radio261477.this.audioService != null && (Radio261477.this.audioService.getPlaylist() == null || Radio261477.this.audioService.getPlaylist().isSameAs(Radio261477.this.playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Radio261477.this.getShuffleMode();
            Playlist new_playlist = Radio261477_PlaylistManager.getCurrentPlaylist();
            if (new_playlist != null) {
               Radio261477.this.playlist = new_playlist;
               Radio261477.this.playlist.repeatMode = repeatMode;
               Radio261477.this.playlist.shuffleMode = shuffleMode;
               Radio261477.this.syncServicePlaylist(Radio261477.this.playlist);
               Radio261477.this.refreshPlaylistView();
               if (playing) {
                  Radio261477.this.audioService.setPlaylist(Radio261477.this.playlist);
                  Radio261477.this.audioService.playerType = 3;
               }
            }

            // The refresh progress stops whether or not the manager supplied a playlist.
            Radio261477.this.hideRefreshAction();
         } else if (!"com.teldalio.musicradio.Radio261477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.teldalio.musicradio.Radio261477.PlaylistManager.broadcast.ERROR".equals(action)) {
            String playlistStatus = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
            if (playlistStatus != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
               switch(status) {
                  case ERROR_EXPANDING:
                     Radio261477.this.hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }

      }
   }

   /**
    * Mirrors service broadcasts onto the controls, but only while this screen's playlist is the
    * one the service is playing, so another screen's playback never moves these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public AudioServiceReceiver() {
      }

      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (Radio261477.this.isPlayingThisPlaylist()) {
            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
               String newState = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
               intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
               switch(state) {
                  // A new track is starting: the title is taken from the service, the buttons show
                  // pause, and the seek bar and time go back to the start.
                  case Preparing:
                     if (Radio261477.this.audioService != null) {
                        Radio261477.this.setTrackTitle(Radio261477.this.audioService.getNowPlayingText());
                     }

                     Radio261477.this.updatePlayPauseButtons(true);
                     Radio261477.this.stopBlinking();
                     if (Radio261477.this.seekBar != null) {
                        Radio261477.this.seekBar.setProgress(0);
                     }

                     Radio261477.this.setTimeText("0:00");
                     break;
                  // On a stop the title is cleared unless it already shows the no_track text,
                  // which is left in place.
                  case Stopped:
                     Radio261477.this.resetProgress();
                     Radio261477.this.updatePlayPauseButtons(false);
                     Radio261477.this.stopBlinking();
                     if (Radio261477.this.statusText != null && !Radio261477.this.statusText.equals(Radio261477.this.getString(R.string.no_track))) {
                        Radio261477.this.setTrackTitle("");
                     }
                     break;
                  case Playing:
                     Radio261477.this.updatePlaybackUi();
                     Radio261477.this.updatePlayPauseButtons(true);
                     Radio261477.this.stopBlinking();
                     break;
                  case Paused:
                     Radio261477.this.updatePlayPauseButtons(false);
                     Radio261477.this.startBlinking();
                     break;
                  default:
                     break;
               }

               // Each state change redraws the list so the rows can show the new playback state.
               RecyclerView.Adapter adapter = Radio261477.this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               String now_playing;
               int seek_position;
               // Position updates move the seek bar when one exists and update the time text in
               // every case.
               if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                  if (Radio261477.this.seekBar != null) {
                     int seek_position1 = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                     Radio261477.this.seekBar.setProgress(seek_position1);
                     Radio261477.this.setTimeText(TimeFormatter.format(seek_position1));
                  } else {
                     seek_position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                     Radio261477.this.setTimeText(TimeFormatter.format(seek_position));
                  }
               } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                  now_playing = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                  if (now_playing == null || now_playing.length() == 0) {
                     now_playing = Radio261477.this.getString(R.string.no_track);
                  } else if (Radio261477.this.audioService != null && Radio261477.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio261477.this.statusText != null && !Radio261477.this.statusText.equals(Radio261477.this.getString(R.string.no_track))) {
                     now_playing = "";
                  }

                  Radio261477.this.setTrackTitle(now_playing);
               } else if (!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action) && "com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                  now_playing = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                  if (now_playing != null) {
                     Radio261477.this.setTrackTitle(now_playing);
                  }
               }
            }
         }

      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      public SetRingtoneReceiver() {
      }

      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   // Toggles the visibility of the current time while playback is paused.
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      // Runs once per blink tick and flips the time view between visible and invisible; if the
      // view is missing, nothing changes and the flag stays as it was.
      public final void run() {
         if (Radio261477.this.currentTimeView != null) {
            Radio261477.this.currentTimeView.setVisibility(Radio261477.this.blinkVisible ? 0 : 4);
            Radio261477.this.blinkVisible = !Radio261477.this.blinkVisible;
         }

      }
   });
   /**
    * Ticks roughly once a second: it posts itself again with a 1000 ms delay on the seek bar, or
    * on the time view when there is no bar, but only while the service is playing. So a pause or
    * stop ends the chain by itself.
    */
   private Runnable progressRunnable = new Runnable() {
      public final void run() {
         if (Radio261477.this.audioService != null) {
            int current_position;
            if (Radio261477.this.seekBar != null) {
               current_position = Radio261477.this.audioService.getPosition();
               // A position of -1 means the service has none; the time then reads 0:00.
               if (current_position != -1) {
                  Radio261477.this.seekBar.setProgress(current_position);
                  Radio261477.this.setTimeText(TimeFormatter.format(current_position));
               } else {
                  Radio261477.this.seekBar.setProgress(current_position);
                  Radio261477.this.setTimeText("0:00");
               }

               if (Radio261477.this.audioService.isPlaying()) {
                  Radio261477.this.seekBar.postDelayed(Radio261477.this.progressRunnable, 1000L);
               }
            } else {
               current_position = Radio261477.this.audioService.getPosition();
               if (current_position != -1) {
                  Radio261477.this.setTimeText(TimeFormatter.format(current_position));
               } else {
                  Radio261477.this.setTimeText("0:00");
               }

               if (Radio261477.this.audioService.isPlaying()) {
                  Radio261477.this.currentTimeView.postDelayed(Radio261477.this.progressRunnable, 1000L);
               }
            }
         }

      }
   };
   /**
    * When the audio service connects, the controls are updated, the playlists of screen and
    * service are reconciled, and any auto-play request is run.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // The service is taken from the reference held by the binder, so this cast only works
         // with the app's own ServiceBinder.
         Radio261477.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         Radio261477.this.audioServiceBound = true;
         Radio261477.this.updatePlaybackUi();
         if (Radio261477.this.audioService != null && Radio261477.this.isPlayingThisPlaylist() && Radio261477.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Radio261477.this.startBlinking();
         }

         // If the service already plays an equal playlist, the screen adopts the service's object
         // so both share one current index; an empty service is given the screen playlist. A
         // service busy with a different non-empty playlist keeps it.
         if (Radio261477.this.playlist != null && Radio261477.this.audioService != null) {
            Playlist service_playlist = Radio261477.this.audioService.getPlaylist();
            if (service_playlist != null && service_playlist.size() != 0) {
               if (Radio261477.this.playlist.isSameAs(service_playlist)) {
                  Radio261477.this.playlist = service_playlist;
                  Radio261477.this.audioService.playerType = 3;
                  Radio261477.this.audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Radio261477.this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(service_playlist);
                  }
               }
            } else {
               Radio261477.this.audioService.setPlaylist(Radio261477.this.playlist);
               Radio261477.this.audioService.playerType = 3;
               Radio261477.this.audioService.setAutoPlay(false);
            }

            // Auto-play fires when the service is stopped, or paused on another playlist. For
            // example, with autoPlayTrack 2 and the service paused on this playlist, nothing
            // plays, yet the request is still cleared.
            if (Radio261477.this.autoPlayTrack >= 0) {
               if (Radio261477.this.audioService.isStopped() || Radio261477.this.audioService.isPaused() && !Radio261477.this.playlist.isSameAs(Radio261477.this.audioService.getPlaylist())) {
                  Radio261477.this.playTrack(Radio261477.this.autoPlayTrack);
               }
               Radio261477.this.autoPlayTrack = -1;
               Radio261477.this.autoPlayPending = false;
            } else if (Radio261477.this.autoPlayPending) {
               Radio261477.this.playTrack(0);
               Radio261477.this.autoPlayPending = false;
            }
         }

      }

      // Only the bound flag is cleared; the service reference stays set until onDestroy.
      public final void onServiceDisconnected(ComponentName className) {
         Radio261477.this.audioServiceBound = false;
      }
   };
   /**
    * When the cache service connects, it is switched to the shared cache file and this screen's
    * cache file is preloaded.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName className, IBinder service) {
         Radio261477.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         Radio261477.this.audioCacheBound = true;
         Radio261477.this.audioCacheService.changeCurrentFile("audio_cache.dat");
         Radio261477.this.audioCacheService.preloadFile("Radio261477_cache.dat");
      }

      public final void onServiceDisconnected(ComponentName className) {
         Radio261477.this.audioCacheBound = false;
         Radio261477.this.cacheObserver = null;
      }
   };

   /**
    * Builds the controls and list, restores saved state, then starts or builds the playlist; the
    * playlist itself arrives later through the manager's broadcast when it is expandable.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Radio261477_activity_title);
      ViewStub controls_view = (ViewStub)this.findViewById(R.id.music_controls);
      if (controls_view != null) {
         controls_view.setLayoutResource(R.layout.radio_controls);
         // -1 is View.NO_ID, so the stub assigns no new id and the inflated root keeps the id from
         // its layout.
         controls_view.setInflatedId(-1);
         View view = controls_view.inflate();
         if (view == null) {
            // 8 is View.GONE; the stub is hidden when nothing was inflated.
            controls_view.setVisibility(8);
         }
      }

      // Buttons are looked up only when not already held, and each gets this activity as click
      // handler when found.
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      if (this.stopButton == null) {
         this.stopButton = (ImageButton)this.findViewById(R.id.stop);
      }

      if (this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }

      // The layout must contain the recycler view, since it is used without a null check;
      // setHasFixedSize tells it row changes do not alter its own size.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.stationId == -1) {
         this.stationId = StationNames.getDefaultId(this);
      }

      boolean activity_was_restarted = false;
      // A restored pendingItem means a track info fetch was running when the activity was
      // destroyed; onPrepareDialog for the progress dialog resumes it.
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         activity_was_restarted = this.pendingItem != null;
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // The saved title is shown again straight away, before the service has reported anything.
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // AutoPlayTrack picks a row to start once the playlist and service are ready; without the
      // extra it is -1 and nothing auto-plays.
      Intent intent = this.getIntent();
      if (intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      // If the manager is not already loading, the playlist is either requested from it or built
      // right here from the resource arrays.
      if (!Radio261477_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261477_track_types, R.array.Radio261477_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            // The load accepts a stored playlist up to 86400000 ms (24 hours) old, or passes 0
            // when the track info dialog was showing or a fetch was in flight.
            this.loadPlaylist(!this.showingTrackInfo && !activity_was_restarted ? 86400000L : 0L);
         } else {
            // A non-expandable playlist is built at once from the arrays, with the same name,
            // source and owner that expandPlaylist uses.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Radio261477/radio_playlist_5";
            builder = builder.addTracks(this, R.array.Radio261477_track_files, R.array.Radio261477_track_titles, R.array.Radio261477_track_descriptions, R.array.Radio261477_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = this.getShuffleMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.ownerClassName = this.getClass().getName();
            this.playlist = builder.build();
            this.refreshPlaylistView();
         }
      } else {
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261477_track_types, R.array.Radio261477_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if (Radio261477_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
      // screen.
      this.setVolumeControlStream(3);
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      WindowManager wm = (WindowManager)this.getSystemService("window");
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         this.rotation = display.getRotation();
      }

      // -1 asks applyToolbarColor to take the text color from the toolbar theme.
      this.applyToolbarColor(-1);
   }

   /**
    * Binds the audio service and registers the three local receivers; each is guarded so a
    * repeated start does not create duplicates.
    */
   protected void onStart() {
      super.onStart();
      this.playbackMode = PodcastPreferences.getPlayerType(this);
      if (!this.audioServiceBound && !this.audioServiceBinding) {
         this.audioServiceBinding = true;
         Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
         this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
      }

      // A receiver is created only while its field is null; onStop unregisters it and sets the
      // field back to null, so each start registers once.
      if (this.audioServiceReceiver == null) {
         IntentFilter intent_filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
         intent_filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intent_filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
         intent_filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
         intent_filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
         intent_filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new Radio261477.AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intent_filter);
         }
      }

      if (this.setRingtoneReceiver == null) {
         IntentFilter intent_filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
         intent_filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
         intent_filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new Radio261477.SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intent_filter);
         }
      }

      if (this.playlistManagerReceiver == null) {
         IntentFilter intent_filter = new IntentFilter("com.teldalio.musicradio.Radio261477.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intent_filter.addAction("com.teldalio.musicradio.Radio261477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intent_filter.addAction("com.teldalio.musicradio.Radio261477.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intent_filter.addAction("com.teldalio.musicradio.Radio261477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intent_filter.addAction("com.teldalio.musicradio.Radio261477.PlaylistManager.broadcast.ERROR");
         intent_filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new Radio261477.PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intent_filter);
         }
      }

      // Brings the controls up to date in case the service was already bound before this start.
      this.updatePlaybackUi();
   }

   /**
    * Releases what onStart acquired, in reverse: saves an expandable playlist unless a save is
    * already running, cancels the cache sync, unbinds, unregisters, then drops cached views so
    * they are looked up again.
    */
   protected void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Radio261477_PlaylistManager.isSaving(this)) {
         this.savePlaylistFile();
      }

      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if (this.audioServiceBound) {
         this.unbindService(this.playbackConnection);
         this.audioServiceBound = false;
         this.audioServiceBinding = false;
      }

      if (this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Clearing the title view makes the next updatePlaybackUi fetch the title from the service
      // again.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   public Object onRetainCustomNonConfigurationInstance() {
      this.retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Cancels a running info fetch and drops the pending item so neither outlives the activity.
    */
   public void onDestroy() {
      if (this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.pendingItem = null;
      if(audioService!=null) {
         audioService = null;
      }
      super.onDestroy();
   }

   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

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

   protected void onUserLeaveHint() {
   }

   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   protected String getActivityTitleForAnalytics() {
      return this.getResources().getString(R.string.Radio261477_activity_title);
   }

   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   /**
    * Parent screens for navigation come from the activity_000_classes resource array.
    */
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Inflates the options menu, pins share to the toolbar, and keeps the refresh item only when
    * the playlist can be refreshed.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      boolean result = false;
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (this.showShareAction) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar instead of the
            // overflow.
            item.setShowAsAction(2);
            if (item != null) {
               item.setShowAsAction(2);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         // The progress was requested before this menu existed, so it is started now that the
         // refresh item is held.
         if (this.startProgressWhenActionReady) {
            this.showRefreshAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // result is false, so the return value comes from the base class's menu setup.
      return result || super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Maps toolbar choices to playback and playlist actions; a choice that sets handled is not
    * passed on to the base class.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      int id = item.getItemId();
      Playlist.ShuffleMode s_mode;
      switch(id) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            // List position is saved before the playlist is rebuilt from the resource arrays.
            this.savePlayerState();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
         // Share text priority: the service's now-playing text plus a shareable uri of its current
         // item, then the playlist's current item, then the station name. For example, with no
         // service track and no current index, the text is listening_to with the station name.
         case R.id.share:
            String listening_to = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
               String playing_title = this.audioService.getNowPlayingText();
               if (playing_title != null && playing_title.length() > 0 && !playing_title.equals(this.getString(R.string.no_track))) {
                  listening_to = this.getString(R.string.listening_to, new Object[]{playing_title});
               }

               AudioItem item_info = this.audioService.getCurrentItem();
               if (item_info != null && item_info.hasShareableUri()) {
                  if (listening_to.length() > 0) {
                     listening_to = listening_to + " ";
                  }

                  listening_to = listening_to + item_info.uri;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               listening_to = this.getListeningToText(this.playlist.getCurrentItem());
            }

            if (listening_to.length() == 0) {
               listening_to = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, stationId)});
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.TEXT", listening_to);
            this.startActivity(sendIntent);
            handled = true;
            break;
         // Shuffle choices leave handled false, so the base class also receives them after the
         // mode is set.
         case R.id.shuffle_mode_off:
            s_mode = Playlist.ShuffleMode.SEQUENTIAL;
            this.setShuffleMode(s_mode, null);
            break;
         case R.id.shuffle_mode_on:
            s_mode = Playlist.ShuffleMode.SHUFFLE;
            this.setShuffleMode(s_mode, null);
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               Playlist.RepeatMode r_mode = Playlist.RepeatMode.OFF;
               this.setRepeatMode(r_mode, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               Playlist.RepeatMode r_mode = Playlist.RepeatMode.ONE_TRACK;
               this.setRepeatMode(r_mode, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               Playlist.RepeatMode r_mode = Playlist.RepeatMode.ALL_TRACKS;
               this.setRepeatMode(r_mode, null);
               handled = true;
            }
            break;
         // Stop goes through startService with the service's stop action, so the service handles
         // it on its own command path.
         case R.id.stop:
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            handled = true;
            break;
         default:
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public boolean onContextItemSelected(MenuItem menu_item) {
      int id = menu_item.getItemId();
      if (id == -1) {
         return super.onContextItemSelected(menu_item);
      } else {
         int action = menu_item.getGroupId();
         Intent service_intent;
         boolean playing;
         // Group 6 is the track info entry: the row becomes pendingItem, and showing dialog 3
         // starts the fetch in onPrepareDialog.
         if (action != 6) {
            switch(action) {
               // Groups 1 to 3 set ringtone, notification or alarm sound; without the
               // write-settings permission the user is sent to grant it first.
               case 1:
                  if (this.showRingtoneMenu) {
                     if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, id);
                     } else {
                        this.requestWriteSettings(1, id);
                     }
                  }
                  break;
               case 2:
                  if (this.showNotificationMenu) {
                     if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, id);
                     } else {
                        this.requestWriteSettings(2, id);
                     }
                  }
                  break;
               case 3:
                  if (this.showAlarmMenu) {
                     if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, id);
                     } else {
                        this.requestWriteSettings(3, id);
                     }
                  }
                  break;
               // Share builds the listening text for the chosen row and falls back to the station
               // name when the row has no title or uri.
               case 4:
                  if (this.showShareMenu) {
                     Intent intent = null;
                     if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(id);
                        if (item != null) {
                           String listening_to = this.getListeningToText(item);
                           if (listening_to.length() == 0) {
                              listening_to = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, stationId)});
                           }

                           intent = new Intent("android.intent.action.SEND");
                           intent.setType("text/plain");
                           intent.putExtra("android.intent.extra.TEXT", listening_to);
                        } else {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                     } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }

                     if (intent != null) {
                        this.startActivity(intent);
                     }
                  }
                  break;
               default:
                  AudioItem item;
                  switch(action) {
                     // Downloads the row and plays it when done. The play intent and the playlist
                     // load intent are wrapped in PendingIntents with separate codes from
                     // RequestCodes.next, so neither replaces the other.
                     case 11:
                        if (this.playlist != null) {
                           item = this.playlist.getItem(id);
                           if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                              int request_code = RequestCodes.next();
                              Playlist current_playlist = this.playlist;
                              String title = item.title;
                              Intent play_intent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                              play_intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", id);
                              play_intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                              if (current_playlist != null) {
                                 play_intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", current_playlist.id);
                              }

                              play_intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261477_PlaylistManager.getActionPrefix());
                              if (title != null && !title.isEmpty()) {
                                 play_intent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                              }

                              Intent load_intent = Radio261477_PlaylistManager.createLoadIntent(this, "Radio261477_playlist.json");
                              play_intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));
                              PendingIntent pending_intent = PendingIntent.getService(this, request_code, play_intent, 0);
                              if (pending_intent != null) {
                                 if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadItem(item.uri, false, true, pending_intent);
                                 } else {
                                    service_intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    service_intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item.uri);
                                    service_intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                    service_intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", pending_intent);
                                    this.startService(service_intent);
                                 }

                                 getEventName();
                                 this.getActivityTitleForAnalytics();
                              } else {
                                 Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                              }
                           }
                        }
                        break;
                     // Downloads without playing; live streams and non-downloadable items are
                     // skipped.
                     case 12:
                        if (this.playlist != null) {
                           item = this.playlist.getItem(id);
                           if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                              if (this.audioCacheService != null) {
                                 this.audioCacheService.download(item.uri);
                              } else {
                                 service_intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                 service_intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item.uri);
                                 service_intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                 this.startService(service_intent);
                              }
                           }
                        }
                        break;
                     // Cancelling needs the bound cache service; there is no started-service
                     // fallback for it.
                     case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                           item = this.playlist.getItem(id);
                           if (item != null) {
                              this.audioCacheService.cancelDownload(item.uri);
                           }
                        }
                        break;
                     case 14:
                     case 15:
                        this.playTrack(id);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                     // Pause and stop act only when the row is the service's current track of this
                     // playlist.
                     case 16:
                        if (this.audioService != null && this.playlist != null) {
                           playing = this.playlist.isSameAs(this.audioService.getPlaylist());
                           if (playing && this.playlist.isCurrentIndex(id)) {
                              this.audioService.playerType = 3;
                              this.audioService.setAutoPlay(false);
                              service_intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                              this.startService(service_intent);
                           }
                        }
                        break;
                     case 17:
                        if (this.audioService != null && this.playlist != null) {
                           playing = this.playlist.isSameAs(this.audioService.getPlaylist());
                           if (playing && this.playlist.isCurrentIndex(id)) {
                              this.audioService.playerType = 3;
                              this.audioService.setAutoPlay(false);
                              service_intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                              this.startService(service_intent);
                           }
                        }
                        break;
                     // Resets saved progress to 0 for the row and stops playback first when the
                     // row is playing; the list is redrawn only if something changed.
                     case 18:
                        if (this.audioService != null && this.playlist != null) {
                           boolean needs_update = false;
                           playing = this.playlist.isSameAs(this.audioService.getPlaylist());
                           boolean cur_equals_item = playing && this.playlist.isCurrentIndex(id);
                           if (cur_equals_item) {
                              this.audioService.playerType = 3;
                              this.audioService.setAutoPlay(false);
                              this.audioService.stopPlayback();
                              if (this.audioCacheService != null) {
                                 this.audioCacheService.setItemProgress(this.playlist.getUri(id), 0);
                              }

                              needs_update = true;
                           } else if (this.audioCacheService != null) {
                              this.audioCacheService.setItemProgress(this.playlist.getUri(id), 0);
                              needs_update = true;
                           }

                           if (needs_update) {
                              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                              if (adapter != null) {
                                 adapter.notifyDataSetChanged();
                              }
                           }
                        }
                        break;
                     // Deletes the cached file through the bound service, or through a
                     // started-service DELETE command when unbound.
                     case 19:
                        if (this.playlist != null) {
                           item = this.playlist.getItem(id);
                           if (item != null) {
                              if (this.audioCacheService != null) {
                                 this.audioCacheService.deleteItem(item.uri);
                              } else {
                                 service_intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                 service_intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item.uri);
                                 this.startService(service_intent);
                              }
                           }
                        }
                        break;
                     default:
                        return super.onContextItemSelected(menu_item);
                  }
                  break;
            }
         } else if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(id);
            if (item != null) {
               this.pendingItem = item;
               this.showDialog(3);
            }
         }

         // Every handled group reports true, even when its menu switch is off and nothing
         // happened.
         return true;
      }
   }

   /**
    * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while the info is
    * fetched; both the OK button and cancel clear showingTrackInfo.
    */
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch(id) {
         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public final void onClick(DialogInterface dialog, int which) {
                  Radio261477.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               public final void onCancel(DialogInterface dialog) {
                  Radio261477.this.showingTrackInfo = false;
               }
            }).create();
            break;
         case 3:
            ProgressDialog pdlg = new ProgressDialog(this);
            pdlg.setMessage(this.getString(R.string.getting_track_info));
            pdlg.setIndeterminate(true);
            // Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds
            // it fresh and fetches again.
            pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public final void onCancel(DialogInterface dialog) {
                  if (Radio261477.this.infoTask != null) {
                     Radio261477.this.infoTask.cancel(true);
                     Radio261477.this.infoTask = null;
                     Radio261477.this.pendingItem = null;
                     Radio261477.this.removeDialog(3);
                  }

               }
            });
            dialog = pdlg;
            break;
         default:
            dialog = super.onCreateDialog(id);
      }

      return (Dialog)dialog;
   }

   /**
    * Refills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3; it runs on each
    * showDialog, so the content follows the latest values.
    */
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            TextView textView;
            View heading;
            View divider;
            if (titleView != null) {
               // An empty or missing title shows the track_has_no_title string.
               String title = this.getString(R.string.track_has_no_title);
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  title = this.trackInfoTitle;
               }

               titleView.setText(title);
            }

            heading = this.trackInfoView.findViewById(R.id.artist_heading);
            divider = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown together only when the value is
            // non-empty and hidden together otherwise; for example, a null artist hides all three
            // artist views.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            divider = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            divider = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            divider = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the dialog lays out; scrolling earlier
                  // would have no height to move within.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        public final void run() {
                           scrollView.scrollTo(0, Radio261477.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         // Starts the info fetch for pendingItem; with no item left the progress dialog is
         // removed.
         final AudioItem item = this.pendingItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               // Live stream status is fetched only when the uri differs from lastBadHtml;
               // otherwise the dialog opens with an empty status.
               if (this.isNewBadHtml(item.uri)) {
                  this.pendingItem = item;
                  StreamInfoTask2.Listener listener = new StreamInfoTask2.Listener() {
                     public final void onStreamStatus(StreamStatus status) {
                        Radio261477.this.showTrackInfo(item, status);
                     }
                  };
                  StreamInfoTask2 task = new StreamInfoTask2(listener);
                  this.infoTask = task;
                  task.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfo(item, StreamStatus.empty());
               }
            } else {
               this.pendingItem = item;
               TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                  public final void onTrackInfo(String title, String album, String artist, String year) {
                     // A copy carries the tags, so the playlist item keeps its own title.
                     AudioItem tags = new AudioItem();
                     // The tag title replaces the item title only when it is non-empty.
                     tags.title = title != null && title.length() > 0 ? title : item.title;
                     tags.album = album;
                     tags.artist = artist;
                     tags.year = year;
                     tags.description = item.description;
                     Radio261477.this.showTrackInfo(tags, null);
                  }
               };
               // Asset paths are prefixed with the playlist folder when one is set; for example,
               // folder "music" and uri "a.mp3" open "music/a.mp3".
               if (item.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  this.infoTask = task;

                  try {
                     String item_path = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     if (folder != null && !"".equals(folder)) {
                        item_path = folder + "/" + item_path;
                     }

                     AssetFileDescriptor afd = this.getAssets().openFd(item_path);
                     task.execute(new AssetFileDescriptor[]{afd});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.infoTask = null;
                     this.pendingItem = null;
                     if (this.handler != null) {
                        this.handler.post(new Runnable() {
                           public final void run() {
                              Radio261477.this.removeDialog(3);
                              Radio261477.this.setTrackInfo(item, null);
                              Radio261477.this.trackInfoScrollY = 0;
                              Radio261477.this.showingTrackInfo = true;
                              Radio261477.this.showDialog(2);
                           }
                        });
                     }
                  }
               } else {
                  StreamInfoTask task = new StreamInfoTask(listener);
                  this.infoTask = task;
                  task.execute(new String[]{item.uri});
               }
            }
         } else if (this.handler != null) {
            this.handler.post(new Runnable() {
               public final void run() {
                  Radio261477.this.removeDialog(3);
               }
            });
         }
      }

   }

   /**
    * Saves what onCreate reads back; the dialog's scroll position is captured only while the
    * dialog is showing.
    */
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   public void onResume() {
      super.onResume();
   }

   /**
    * After a restart the manager's stored status decides the action: EXPANDED re-expands, and
    * SAVED reloads with the 24-hour age limit.
    */
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Radio261477_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

   }

   /**
    * Routes taps on the controls and mode indicators; play, pause and stop go through the
    * service's command actions.
    */
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            // Play hands the screen playlist to the service and starts at its current index, or at
            // 0 when there is no playlist.
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 3;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int track = 0;
               if (this.playlist != null) {
                  track = this.playlist.getCurrentIndex();
               }

               intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", track);
               intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
               Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
               Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if (this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            String prompt;
            Playlist.ShuffleMode shuffleMode;
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               prompt = this.getString(R.string.audio_shuffle_is_on);
            } else {
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               prompt = this.getString(R.string.audio_shuffle_is_off);
            }

            this.setShuffleMode(shuffleMode, prompt);
         } else if (id == R.id.indicator_repeat) {
            String prompt;
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
               case OFF:
                  repeatMode = Playlist.RepeatMode.ONE_TRACK;
                  prompt = this.getString(R.string.repeating_current_song);
                  this.setRepeatMode(repeatMode, prompt);
                  break;
               case ONE_TRACK:
                  repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                  prompt = this.getString(R.string.repeating_all_songs);
                  this.setRepeatMode(repeatMode, prompt);
                  break;
               case ALL_TRACKS:
                  repeatMode = Playlist.RepeatMode.OFF;
                  prompt = this.getString(R.string.repeat_is_off);
                  this.setRepeatMode(repeatMode, prompt);
                  break;
               default:
                  break;
            }
         }
      }

   }

   /**
    * -1 means no toolbar color; the text color is applied in either case.
    */
   protected void onToolbarSwatchReady(int navbar_color, int text_color) {
      if (navbar_color != -1) {
         this.toolbarColor = navbar_color;
         LinearLayout view = (LinearLayout)this.findViewById(R.id.music_controls);
         if (view != null) {
            view.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColor(text_color);
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.showRingtoneMenu && this.hasPhoneRadio()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.showNotificationMenu) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.showAlarmMenu) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.showShareMenu) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   public void onItemClick(int position) {
      if (position >= 0) {
         this.playTrack(position);
         getEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Returns "radio_event".
    */
   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * A text color of -1 is resolved from the toolbar theme; if the theme does not resolve, the
    * previous textColor stays. The accent color defaults to the text color.
    */
   private void applyToolbarColor(int text_color) {
      if (text_color == -1) {
         int theme_id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (theme_id != 0) {
            text_color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme_id));
            this.textColor = text_color;
         }
      } else {
         this.textColor = text_color;
      }

      this.accentColor = this.textColor;
      int theme_id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme_id != 0) {
         this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme_id), this.textColor);
      }

      // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the text
      // color.
      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.textColor);
      }

      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(this.textColor);
      }

      imageView = (ImageView)findViewById(R.id.stop);
      if (imageView != null) {
         imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == SETTINGS_REQUEST_CODE) {
         if (this.canWriteSettings()) {
            if (this.pendingType != -1 && this.pendingPosition != -1) {
               this.setSoundWithPermission(this.pendingType, this.pendingPosition);
            }
         } else {
            pendingType = -1;
            pendingPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Request codes are the menu types 1 to 3, given in setSoundWithPermission. They become sound
    * types 1, 2 and 4, so a granted alarm request (code 3) calls setSound with 4.
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
         case 1:
            // A grantResults value of 0 is PackageManager.PERMISSION_GRANTED.
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setSound(this.pendingPosition, 1);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setSound(this.pendingPosition, 2);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setSound(this.pendingPosition, 4);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // The pending request is cleared whatever the answer, including for codes passed to the base
      // class.
      this.pendingType = -1;
      this.pendingPosition = -1;
   }

   /**
    * Stores the request first, because the permission dialog answers asynchronously; storage
    * permission is checked, explained when the platform asks for a rationale, and the sound is set
    * at once when already granted.
    */
   private void setSoundWithPermission(int type, int position) {
      this.pendingType = type;
      this.pendingPosition = position;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                     // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE; both
                     // buttons share this listener.
                     case -2:
                        Radio261477.this.pendingType = -1;
                        Radio261477.this.pendingPosition = -1;
                        return;
                     case -1:
                        // The pending menu type doubles as the request code, which
                        // onRequestPermissionsResult maps back to a sound type.
                        ActivityCompat.requestPermissions(Radio261477.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                        return;
                     default:
                        Radio261477.this.pendingType = -1;
                        Radio261477.this.pendingPosition = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               public final void onCancel(DialogInterface dialog) {
                  Radio261477.this.pendingType = -1;
                  Radio261477.this.pendingPosition = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         }
      } else {
         // Menu type 3 becomes sound type 4, the value getSoundTypeName expects for alarms.
         switch(type) {
            case 1:
               this.setSound(position, 1);
               break;
            case 2:
               this.setSound(position, 2);
               break;
            case 3:
               this.setSound(position, 4);
         }

         this.pendingType = -1;
         this.pendingPosition = -1;
      }
   }

   /**
    * Checks storage, playlist, row, live stream and, for ringtones, a phone radio before handing
    * the item and folder to SetRingtoneService; each failure shows its own toast instead.
    */
   private void setSound(int position, int type) {
      if (isStorageMounted()) {
         if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(position)) {
               item = this.playlist.getItem(position);
            }

            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
               } else if (!this.hasPhoneRadio() && type == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Accepts sound types 1, 2 and 4 and throws for any other, so callers must pass the converted
    * type, not the menu type.
    */
   private String getSoundTypeName(int type) {
      int resId = 0;
      switch(type) {
         case 1:
            resId = R.string.ringtone;
            break;
         case 2:
            resId = R.string.notification_sound;
            break;
         case 4:
            resId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }

      return this.getString(resId);
   }

   /**
    * Shuffle and repeat choices are stored in this named preferences file, separate from the
    * per-activity preferences used for list position.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Takes shuffle from the playlist, then from the service, and falls back to SEQUENTIAL when
    * neither exists.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      if (shuffleMode == null) {
         if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Applies the mode to both the screen and the service playlist objects, then stores its name
    * under PLAYLIST_MODE with a synchronous commit.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
      }

      Playlist service_playlist;
      if (this.audioService != null) {
         service_playlist = this.audioService.getPlaylist();
      } else {
         service_playlist = null;
      }

      if (service_playlist != null) {
         service_playlist.shuffleMode = shuffleMode;
      }

      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (prompt != null && prompt.length() > 0) {
         this.showToast(prompt);
      }

   }

   /**
    * Repeat mode goes through the service setter, then onto the screen playlist, and is stored
    * under REPEAT_MODE.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (prompt != null && prompt.length() > 0) {
         this.showToast(prompt);
      }

   }

   /**
    * Reuses one Toast, so each new prompt replaces the text of the previous one.
    */
   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
         }
      }

   }

   /**
    * Before API 23 there is no write-settings permission to check, so writing counts as allowed.
    */
   private boolean canWriteSettings() {
      boolean canWrite;
      if (Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }

      return canWrite;
   }

   /**
    * Positive opens the system write-settings screen for this package, with the result coming back
    * in onActivityResult; negative or cancel drops the request.
    */
   private void requestWriteSettings(int type, int position) {
      this.pendingType = type;
      this.pendingPosition = position;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case -2:
                  Radio261477.this.pendingType = -1;
                  Radio261477.this.pendingPosition = -1;
                  return;
               case -1:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                  Radio261477.this.startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                  return;
               default:
                  Radio261477.this.pendingType = -1;
                  Radio261477.this.pendingPosition = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         public final void onCancel(DialogInterface dialog) {
            Radio261477.this.pendingType = -1;
            Radio261477.this.pendingPosition = -1;
         }
      });
   }

   /**
    * One listener serves both buttons and tells them apart by the which value.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Clears the fetch state at once, since it runs from task callbacks, and posts the dialog swap:
    * progress removed, fields filled, scroll reset, info shown.
    */
   private void showTrackInfo(final AudioItem item, final StreamStatus status) {
      this.infoTask = null;
      this.pendingItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            public final void run() {
               Radio261477.this.removeDialog(3);
               Radio261477.this.setTrackInfo(item, status);
               Radio261477.this.trackInfoScrollY = 0;
               Radio261477.this.showingTrackInfo = true;
               Radio261477.this.showDialog(2);
               Radio261477.this.isNewBadHtml(item.uri);
            }
         });
      }

   }

   // Fills the track info dialog fields from the item and, when available, the stream status.
   private void setTrackInfo(AudioItem item, StreamStatus status) {
      String shoutcast;
      // status is compared by reference to StreamStatus.empty(), so only a real status fetch adds
      // the stream details.
      if (status != null && status != StreamStatus.empty()) {
         String separator = System.getProperty("line.separator");
         // The song title goes two line breaks below the item title; for example, "Jazz FM" and
         // "Song" give "Jazz FM", an empty line, then "Song".
         this.trackInfoTitle = status.getSongTitle().length() > 0 ? item.title + separator + separator + status.getSongTitle() : item.title;
         // Builds five lines: online or offline, current and unique listeners, peak listeners,
         // maximum listeners, and bitrate.
         shoutcast = new StringBuilder()
               .append(this.getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(separator)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners))).append(separator)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners))).append(separator)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
               .toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcast = "";
      }

      this.trackInfoShoutcast = shoutcast;
      this.trackInfoArtist = item.artist;
      this.trackInfoAlbum = item.album;
      this.trackInfoYear = item.year;
      this.trackInfoDescription = item.description;
   }

   private boolean isNewBadHtml(String html) {
      // True for any non-null uri that differs from lastBadHtml.
      return html != null && !html.equals(this.lastBadHtml);
   }

   private boolean cachedFileExists(String fileName) {
      // Requires a bound cache service and a non-empty name, then checks for the file at the path
      // the service reports.
      return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
   }

   // Hands the given playlist to the audio service, keeping its current track where possible.
   private void syncServicePlaylist(Playlist new_playlist) {
      // With no service playlist, the new playlist is handed over as it is.
      if (this.audioService != null && new_playlist != null) {
         Playlist service_playlist = this.audioService.getPlaylist();
         if (service_playlist != null) {
            Playlist.ensureInitialized();
            // If the service playlist does not match the screen playlist, the current track is
            // located in the new one: first by the service's index, checked against its current
            // item, then by item, then by uri. For example, a current item found at index 4
            // becomes the new current index.
            if (!service_playlist.matches((Object)this.playlist)) {
               // A service playing an unrelated playlist is left alone, and nothing is handed
               // over.
               if (!service_playlist.isSameAs(new_playlist)) {
                  return;
               }

               int index = service_playlist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(service_playlist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem current = this.audioService.getCurrentItem();
                  if (current != null) {
                     index = new_playlist.indexOf(current);
                     if (index == -1) {
                        index = new_playlist.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if (new_playlist.isValidIndex(index)) {
                  new_playlist.setCurrentIndex(index);
               }
            }

            // The playlist takes the service's playback state before the handover, so rows can
            // show it right away.
            new_playlist.playbackState = this.audioService.getState();
         }

         this.audioService.setPlaylist(new_playlist);
         this.audioService.playerType = 3;
      }

   }

   /**
    * Builds the share text: title, then any of album, artist and year in brackets, then the uri
    * when shareable. For example, title "Blue" with artist "Trio" and year "1999" gives "Blue
    * (Trio, 1999)".
    */
   private String getListeningToText(AudioItem itemInfo) {
      String listening_to = "";
      if (itemInfo != null) {
         String title = itemInfo.title;
         if (title != null && title.length() > 0) {
            String album = itemInfo.album;
            String artist = itemInfo.artist;
            String year = itemInfo.year;
            boolean has_album = album != null && album.length() > 0;
            boolean has_artist = artist != null && artist.length() > 0;
            boolean has_year = year != null && year.length() > 0;
            if (has_album || has_artist || has_year) {
               title = title + " (";
               if (has_album) {
                  title = title + album;
                  if (has_artist) {
                     title = title + ", " + artist;
                  }

                  if (has_year) {
                     title = title + ", " + year;
                  }
               } else if (has_artist) {
                  title = title + artist;
                  if (has_year) {
                     title = title + ", " + year;
                  }
               } else if (has_year) {
                  title = title + year;
               }

               title = title + ")";
            }

            if (itemInfo.hasShareableUri()) {
               if (title.length() > 0) {
                  title = title + " ";
               }

               title = title + itemInfo.uri;
            }

            listening_to = title;
         } else {
            // Without a title the uri alone is used; with neither, an empty string is formatted
            // into listening_to.
            String uri = itemInfo.uri;
            if (uri != null && uri.length() > 0) {
               listening_to = itemInfo.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, new Object[]{listening_to});
   }

   /**
    * Stores the text first so it is saved even when the title view does not exist yet.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   private void updatePlayPauseButtons(boolean playing) {
      // The playing state counts only for this screen's playlist; play and pause are never shown
      // together.
      playing = playing && this.isPlayingThisPlaylist();
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (playing) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (playing) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   private void updatePlaybackUi() {
      // Syncs time, title and buttons with the service, but only while this playlist is the
      // service's.
      if (this.audioService != null && this.isPlayingThisPlaylist()) {
         if (this.audioService.hasTrack()) {
            // The title is set only when no title view is held yet, which is the case after onStop
            // or playTrack drop it.
            if (this.trackTitleView == null) {
               this.setTrackTitle(this.audioService.getNowPlayingText());
            }

            int current_position = this.audioService.getPosition();
            if (current_position != -1) {
               this.setTimeText(TimeFormatter.format(current_position));
            } else {
               this.setTimeText("0:00");
            }

            // Starts the once-per-second progress chain while playing.
            if (this.audioService.isPlaying() && this.currentTimeView != null) {
               this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
            }
         } else {
            this.setTimeText("0:00");
         }

         boolean playing = this.audioService.isPlaying();
         this.updatePlayPauseButtons(playing);
      }

   }

   private void startBlinking() {
      if (this.blinkTimer != null) {
         this.blinkTimer.start();
      }

   }

   private void stopBlinking() {
      // Stopping needs the time view, and leaves it visible so a pause does not freeze the display
      // hidden.
      if (this.blinkTimer != null && this.currentTimeView != null) {
         this.blinkTimer.stop();
         this.currentTimeView.setVisibility(0);
      }

   }

   private void resetProgress() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setTimeText("0:00");
   }

   /**
    * Expands the refresh item into its progress view now, or records the wish until
    * onCreateOptionsMenu has the item.
    */
   private void showRefreshAction() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.startProgressWhenActionReady = false;
      } else {
         this.startProgressWhenActionReady = true;
      }

   }

   private void hideRefreshAction() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenActionReady = false;
   }

   private void setTimeText(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   private boolean isPlayingThisPlaylist() {
      // False when either object is missing, so the callers' paths through it are null-safe.
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Moves the playlist cursor, looks up the row through the adapter, then asks the service to
    * play that row.
    */
   private void playTrack(int position) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = (AudioItem)adapter.getItem(position);
      }

      if (item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 3;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
         this.startService(intent);
         // Dropping the title view makes updatePlaybackUi fetch the new track's title.
         this.trackTitleView = null;
         // If the service is not bound yet, the play intent is also used to bind; the connection
         // callback then updates the controls.
         if (!this.audioServiceBound) {
            this.audioServiceBinding = true;
            this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
         } else {
            this.updatePlaybackUi();
         }
      }

   }

   /**
    * Asks the manager to load the stored playlist file, accepting it only within the given age;
    * the answer comes back as a broadcast.
    */
   private void loadPlaylist(long max_age_msecs) {
      Intent intent = new Intent("com.teldalio.musicradio.Radio261477.PlaylistManager.action.LOAD", null, this, Radio261477_PlaylistManager.class);
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261477_playlist.json");
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_msecs);
      this.startService(intent);
   }

   /**
    * Publishes an empty playlist carrying this screen's name and modes as the manager's current
    * playlist. The manager fills it from the resource arrays, saves it, and broadcasts
    * PLAYLIST_EXPANDED.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.teldalio.musicradio.Radio261477.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio261477_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Radio261477/radio_playlist_5";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = this.getClass().getName();
      Playlist playlist = builder.build();
      Radio261477_PlaylistManager.setCurrentPlaylist(playlist);
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261477_track_files);
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261477_track_titles);
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261477_track_descriptions);
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261477_track_types);
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261477_playlist.json");
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshAction();
   }

   /**
    * Creates the adapter once and afterwards only swaps its playlist, restores the scroll, then
    * runs any pending auto-play under the same rules as the service connection.
    */
   private void refreshPlaylistView() {
      if (this.recyclerView != null) {
         if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio261477));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         this.restoreListPosition();
         if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
               boolean is_active = this.playlist.isSameAs(this.audioService.getPlaylist());
               if (this.audioService.isStopped() || this.audioService.isPaused() && !is_active) {
                  this.playTrack(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
               this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
               boolean is_active = this.playlist.isSameAs(this.audioService.getPlaylist());
               if (this.audioService.isStopped() || this.audioService.isPaused() && !is_active) {
                  this.playTrack(0);
               }

               this.autoPlayPending = false;
            }
         }
      }

   }

   private void savePlayerState() {
      if (this.layoutManager != null) {
         // -1 means no row is fully visible, which is stored as row 0.
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1) {
            position = 0;
         }

         // Saved in the per-activity preferences, separate from the shared mode preferences.
         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", position);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }

      }
   }

   private void restoreListPosition() {
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

   }

   /**
    * Publishes the screen playlist as the manager's current one before asking it to save, since
    * the save intent carries no playlist.
    */
   private void savePlaylistFile() {
      Intent intent = new Intent("com.teldalio.musicradio.Radio261477.PlaylistManager.action.SAVE", null, this, Radio261477_PlaylistManager.class);
      intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261477_playlist.json");
      Radio261477_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private boolean hasPhoneRadio() {
      TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
      boolean hasRadio = true;
      // Only PHONE_TYPE_NONE (0) counts as having no radio; without a TelephonyManager a radio is
      // assumed.
      if (tm != null && tm.getPhoneType() == 0) {
         hasRadio = false;
      }

      return hasRadio;
   }

}
