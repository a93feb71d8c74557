/*
 * Drives a radio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and passes play, pause, stop, skip, shuffle, repeat, share, ringtone and cache commands to
 * background services. Playback runs in AudioService: the activity binds to it in onStart, hands
 * it the playlist, and mirrors its state through local broadcasts caught by AudioServiceReceiver,
 * while a posted Runnable polls the position once a second. Loading, expanding and saving the
 * playlist go through Radio261493_PlaylistManager, whose results arrive as broadcasts that replace
 * the playlist field and merge it with the service's copy. Callbacks share the playlist field, the
 * audioService reference and the cached views, and many of them update the UI only while
 * isPlayingThisPlaylist is true.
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

import com.teldalio.musicradio.Playlist.PlaylistBuilder;
import com.teldalio.musicradio.Playlist.PlaylistSource;
import com.teldalio.musicradio.Playlist.RepeatMode;
import com.teldalio.musicradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter it creates, so button and row input arrives in the methods of
 * this class.
 */
public class Radio261493 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Obtained in onCreate. All three receivers are registered with it in onStart and unregistered
	 * in onStop, so they only hear in-process local broadcasts while the activity is started.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Reconciles the cache service's per-track records with the files on disk and with the
	 * player's state on a background thread, then redraws the list on the UI thread if any record
	 * changed. It reads the host activity's playlist, audioService and audioCacheService fields,
	 * so host must be set before execute. onStop cancels whatever task is stored in cacheSyncTask.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Void,Void,Boolean> {
		Radio261493 host;
		
		@Override
		protected final void onCancelled() { }
		
		@Override
		protected final Boolean doInBackground(Void... params) {
			// Set whenever a record's flag or state is written. It is the only signal
			// onPostExecute uses to decide whether to redraw.
			boolean changed = false;
			AudioItem item;
			String uri;
			
			if (host.playlist != null && host.audioCacheService != null) {
				// Sampled once per run from NetworkState.isWifi. Queued downloads are started only
				// when it is true.
				final boolean downloadAllowed = NetworkState.isWifi();
				
				if (host.audioService != null) {
					// The service counts as active for this screen only when its playlist is the
					// same as the host's. Otherwise the player's state is never written to any
					// row, because each use of currentTrack below is paired with
					// audioServiceIsActive.
					final boolean audioServiceIsActive = host.playlist.isSameAs(host.audioService.getPlaylist());
					final AudioItem currentItem = audioServiceIsActive ? host.audioService.getCurrentItem() : AudioItem.empty();
					CacheItem cacheItem;
					boolean currentTrack;
					
					final int trackCount = host.playlist.size();
					for (int i=0; i < trackCount; i++) {
						// Checked once per track, so cancel(true) from onStop ends the loop
						// between items while keeping the changes already made.
						if (isCancelled()) break;
						
						item = host.playlist.getItem(i);
						// A null slot is skipped; it does not end the pass.
						if (item == null) continue;
						
						uri = item.uri;
						currentTrack = item.isSameAs(currentItem);
						
						// Only tracks that already have a cache record are reconciled here. A
						// track without a record can still have its playback state written further
						// down.
						if (host.audioCacheService.isItemPresent(uri)) {
							cacheItem = host.audioCacheService.getItem(uri);
							// A pinned record whose file is gone loses its flag.
							if (cacheItem.pinned) {
								boolean exists = false;
								// A null or empty file name counts as a missing file, so that
								// record is unpinned too.
								if (host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									exists = new File(host.audioCacheService.getItemPath(cacheItem.fileName)).exists();
								}
								if (!exists) {
									host.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// For an unpinned DOWNLOADED record the file decides: if it is
								// present the record is pinned, and if it is gone the state drops
								// to NONE. Either way changed is set, so every such record causes
								// a redraw.
								boolean exists = false;
								if (host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									exists = new File(host.audioCacheService.getItemPath(cacheItem.fileName)).exists();
								}
								if (exists) {
									host.audioCacheService.setItemFlag(uri, true);
								} else {
									host.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							
							// Example: a QUEUED, downloadable, non-live track is passed to
							// download when Wi-Fi is available. A PLAYING or STREAMING row that is
							// not the player's current item of this playlist is set to STOPPED.
							final CacheItem.CacheState state = cacheItem.state;
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									host.audioCacheService.download(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!audioServiceIsActive || !currentTrack) {
									host.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						
						// Runs for the player's current track whether or not it has a cache
						// record, so that row shows STREAMING, PLAYING or PAUSED. A player that is
						// neither playing nor paused leaves the record unchanged here.
						if (audioServiceIsActive && currentTrack) {
							if (host.audioService.isPlaying()) {
								host.audioCacheService.setItemState(uri, host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (host.audioService.isPaused()) {
								host.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// With no bound player only the file checks run. No downloads are started and
					// no playback states are written.
					final int trackCount = host.playlist.size();
					for (int i=0; i < trackCount; i++) {
						if (isCancelled()) break;
						
						item = host.playlist.getItem(i);
						if (item == null) continue;
						
						uri = item.uri;
						if (host.audioCacheService.isItemPresent(uri)) {
							CacheItem cacheItem = host.audioCacheService.getItem(uri);
							if (cacheItem.pinned) {
								boolean exists = false;
								if (host.audioCacheService != null 
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									exists = new File(host.audioCacheService.getItemPath(cacheItem.fileName)).exists();
								}
								if (!exists) {
									host.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = false;
								if (host.audioCacheService != null 
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									exists = new File(host.audioCacheService.getItemPath(cacheItem.fileName)).exists();
								}
								if (exists) {
									host.audioCacheService.setItemFlag(uri, true);
								} else {
									host.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (host.playlist != null) {
				AudioCacheService service = host.audioCacheService;
			}
			
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Runs on the UI thread. A cancelled task or a pass with no changes skips the full
			// notifyDataSetChanged redraw.
			if (!isCancelled() && changed && host.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = host.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the playlist
	 * field, a failed load falls back to expanding from resources, and an expansion error ends the
	 * refresh animation. PLAYLIST_SAVED needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		public PlaylistManagerReceiver() { }

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teldalio.musicradio.Radio261493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced. The service is re-pointed only if
				// it has no playlist or is still on the one this screen showed, so a different
				// playlist the service is playing is left alone.
				boolean syncAudioService = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						syncAudioService = true;
					}
				}
				
				// Repeat is reset to OFF on every load. getPlaylistMode still reads the old
				// playlist (or else the service, or else SEQUENTIAL) because playlist has not been
				// reassigned yet, so the shuffle choice carries over.
				Playlist.RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio261493_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// Writes the adopted playlist back to the same JSON file through the manager.
					// The expanded branch below has no save call because expansion is requested
					// with SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (syncAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// A paused player gets the blinking time display back, since
					// updateNowPlayingUi only sets the text and buttons.
					if (audioService != null && isPlayingThisPlaylist() 
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			} else if ("com.teldalio.musicradio.Radio261493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the list is rebuilt from the resource
				// arrays; the result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.teldalio.musicradio.Radio261493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncAudioService = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						syncAudioService = true;
					}
				}
				
				Playlist.RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio261493_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (syncAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Called whether or not a playlist came back, so the refresh indicator is
				// collapsed after every expansion broadcast.
				stopRefreshAnimation();
			} else if (!"com.teldalio.musicradio.Radio261493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.teldalio.musicradio.Radio261493.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusString = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
					if (statusString != null) {
						// valueOf throws IllegalArgumentException for a name that is not a
						// PlaylistStatus constant. Only ERROR_EXPANDING changes the UI.
						PlaylistStatus status = PlaylistStatus.valueOf(statusString);
						switch (status) {
							case ERROR_EXPANDING:
								stopRefreshAnimation();
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() { }

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Mirrors the player's broadcasts onto the control bar and the list. Every action is ignored
	 * unless the service is playing this screen's playlist, so playback from another screen never
	 * changes these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() { }

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			
			if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
				// The STATE extra must hold a PlaybackState name; Enum.valueOf throws for a null
				// or unknown one.
				intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Stopped: progress and time go to zero and the play button returns. Blinking
					// stops with the time left visible, and the title is blanked unless it already
					// reads the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing: the title is taken from the service at once and the pause button
					// shows, so the pending track is named before any audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Playing: updateNowPlayingUi also schedules progressUpdater, which keeps the
					// time ticking once a second.
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused: the time display blinks until a later state change stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					default:
						break;
				}
				// Every state change redraws the list so the row indicators follow the player.
				// recyclerView is assigned in onCreate before any receiver is registered.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is used both as SeekBar progress and as the value formatted for
					// the time text, the same unit progressUpdater reads from getPosition.
					int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string. Non-empty text is blanked while the player
				// is stopped and the current title is something other than the no-track string, so
				// an old title does not come back after a stop.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped 
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title in place.
				String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() { }

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Each receiver reference is null while unregistered. onStart creates and registers a receiver
	 * only when its reference is null, and onStop unregisters it and sets the reference back to
	 * null, so each is registered at most once at a time.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Holds the value from StationNames.getDefaultId, loaded in onCreate while it is still -1.
	 * Share text falls back to StationNames.getName with this value.
	 */
	int defaultColor = -1;
	
	/**
	 * The list this screen shows. It can be replaced by a loaded or expanded playlist, or by the
	 * service's own instance when the two are the same, in which case both sides share one object.
	 */
	private Playlist playlist;
	
	private MenuItem refreshMenuItem;

	/**
	 * pendingRequestCode keeps the request code (1 ringtone, 2 notification, 3 alarm) and
	 * pendingRingtoneType keeps the track index while the write-settings screen and permission
	 * dialogs are open. -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * serviceBinding marks a bind request in flight so onStart does not bind a second time. Both
	 * flags are cleared together in onStop after unbinding.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private PlaylistCacheSyncTask cacheSyncTask;
	/**
	 * On connection it stores the service, refreshes the control bar, and reconciles the
	 * playlists. A non-empty service playlist that is the same as ours replaces our field, an
	 * empty or missing one receives ours, and any other is left alone. A pending auto-play request
	 * is then carried out or dropped.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binderService) {
			ServiceBinder binder = (ServiceBinder)binderService;
			// Every use below checks audioService for null before touching the service.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Server connection established, update player state
			updateNowPlayingUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				// Merge current playlist with AudioService's playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// After this assignment, index and mode changes on playlist act directly
						// on the service's list.
						playlist = servicePlaylist;
						// Playlists are the same, keep current playback state
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
						}
					}
				} else {
					// AudioService doesn't yet have this playlist; send it
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				// autoPlayTrackIndex comes from the AutoPlayTrack intent extra. The track plays
				// only when the service is stopped, or paused on another playlist, so an ongoing
				// session is not interrupted; the request is cleared either way. Example: opening
				// the screen with AutoPlayTrack 2 while the service is stopped plays row 2.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private TrackInfoTask pendingInfoDialogTask;
	/**
	 * Stores the cache service when it connects. The sync task and the context-menu cache actions
	 * use it, and the menu actions fall back to service intents when it is null. On disconnect the
	 * pending info dialog task is dropped along with the bound flag.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binderService) {
			ServiceBinder binder = (ServiceBinder)binderService;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			// Set the default cache file and preload this playlist's cache file
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio261493_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			pendingInfoDialogTask = null;
		}
	};

	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Toast toast = null;
	
	/**
	 * Each run flips the time view between visible and invisible, so two runs make one blink;
	 * blinkVisible is flipped after it is applied. Every stop of the blinker in this class is
	 * followed by making the view visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Shows the player position on the seek bar and time text and reposts itself every 1000 ms
	 * while the service is playing, so the chain ends by itself once playback stops. A position of
	 * -1 means none is known and shows 0:00. It reposts through seekBar when there is one,
	 * otherwise through currentTimeView.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seconds = audioService.getPosition();
					if (seconds != -1) {
						seekBar.setProgress(seconds);
						setCurrentTimeText(TimeFormatter.format(seconds));
					} else {
						seekBar.setProgress(seconds);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Run again in a second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seconds = audioService.getPosition();
					if (seconds != -1) {
						setCurrentTimeText(TimeFormatter.format(seconds));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Run again in a second
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * autoPlayPending asks for row 0 to play once the playlist and service are both ready, and
	 * autoPlayTrackIndex asks for a specific row and takes priority. onCreate resets
	 * autoPlayPending to false.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrackIndex = -1;
	
	private static boolean firstRun = true;
	
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * showingTrackInfo is true while the info dialog is shown. pendingTrackItem and
	 * pendingInfoTask describe a lookup started by dialog 3. lastBadHtml is volatile so a write
	 * from another thread is visible to the main thread's comparisons.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackItem;
	TrackInfoTask pendingInfoTask;
	volatile String lastBadHtml;
	
	// For restoring track metadata dialog contents
	private View trackInfoView;
	/**
	 * The info dialog's scroll offset. It is saved in onSaveInstanceState and reapplied in
	 * onPrepareDialog after the description is set.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist,trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The last text passed to setTrackTitle, kept even when no title view exists. It is saved
	 * across recreation and compared with the no-track string to decide whether to blank the
	 * title.
	 */
	private String statusText;

	private int swatchColor,primaryColor = -536870913,secondaryColor = -536870913;
	
	/**
	 * refreshInProgress means a refresh animation is owed but could not be shown yet because the
	 * menu item did not exist; onCreateOptionsMenu replays it. needRefreshAction decides whether
	 * the refresh item stays in the menu at all.
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;

	/**
	 * True when the resource track list can be expanded through the playlist manager. It selects
	 * load-and-expand over a direct build, and it enables saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Flags for the ringtone, notification, alarm and share context-menu entries. They are checked
	 * both when the menu is built and when an entry is chosen.
	 */
	private boolean allowRingtone;
	private boolean allowNotificationSound;
	private boolean allowAlarmSound;
	private boolean allowShareItem = true;
	
	private boolean showShareButton = true;
	
	private boolean blinkVisible = false;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread.
	 */
	private final Handler handler = new Handler();
	
	private int lastRotation = -1;
	
	/**
	 * Refreshed from PodcastPreferences.getPlayerType in every onStart.
	 */
	private PlayerType playerSource = PlayerType.STREAM;
	
	/**
	 * Builds the share sentence for one track: the title, then the non-empty artist, album and
	 * year in brackets, then the URI if it is shareable, all wrapped in the listening_to string.
	 * Example: title Song, artist Ann, no album, year 1999 and a shareable URI u give Song (Ann,
	 * 1999) u. A track without a title uses its URI alone.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				boolean displayArtist = false;
				String trackArtist = item.artist;
				if (trackArtist != null && trackArtist.length() > 0) {
					displayArtist = true;
				}
				boolean displayAlbum = false;
				String trackAlbum = item.album;
				if (trackAlbum != null && trackAlbum.length() > 0) {
					displayAlbum = true;
				}
				boolean displayYear = false;
				String trackYear = item.year;
				if (trackYear != null && trackYear.length() > 0) {
					displayYear = true;
				}
				if (displayArtist || displayAlbum ||displayYear) {
					trackDescription = trackTitle + " (";
					if (displayArtist) {
						trackDescription = trackDescription + trackArtist;
						if (displayAlbum) {
							trackDescription = trackDescription + ", " + trackAlbum;
						}
						if (displayYear) {
							trackDescription = trackDescription + ", " + trackYear;
						}
					} else if (displayAlbum) {
						trackDescription = trackDescription + trackAlbum;
						if (displayYear) {
							trackDescription = trackDescription + ", " + trackYear;
						}
					} else if (displayYear) {
						trackDescription = trackDescription + trackYear;
					}
					trackDescription = trackDescription + ")";
				} else {
					trackDescription = trackTitle;
				}
				if (item.hasShareableUri()) {
					if (trackDescription.length() > 0) {
						trackDescription = trackDescription + " ";
					}
					trackDescription = trackDescription + item.uri;
				}
			} else {
				String trackUrl = item.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Called when a metadata lookup finishes. It clears the pending lookup, then, in a runnable
	 * posted to the handler, closes progress dialog 3 and opens info dialog 2 scrolled to the top.
	 * onPrepareDialog fills that dialog from the fields set by fillTrackInfo.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus status) {
		pendingInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With a non-empty stream status the title gains the current song after a blank line. The
	 * stream section then lists online state, current and unique listeners, peak, maximum and
	 * bitrate, one per line. Artist, album and year are always cleared here, so onPrepareDialog
	 * hides those sections; the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, StreamStatus status) {
		String shoutcastText;
		if (status != null && status != StreamStatus.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = status.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + status.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(status.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							status.currentListeners, status.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, status.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, status.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, status.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Hands newPlaylist to the service while keeping what the service is doing. If the service's
	 * playlist neither matches the screen's playlist nor is the same as newPlaylist, the method
	 * returns and the service keeps its own list. Otherwise, when the lists do not match,
	 * newPlaylist's current index is moved to the service's current track. newPlaylist then takes
	 * the service's playback state before it is set on the service.
	 */
	private void mergeWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only if the item at that index is the
					// service's current item. Otherwise the current item is looked up in
					// newPlaylist, first as the same item and then by URI. Example: the service is
					// on a track at index 4 but the reloaded list holds it at index 2, so indexOf
					// gives 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Keep current playback state
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Starts the manager's EXPAND action. The manager's current playlist is first set to an empty
	 * shell with this screen's name, shuffle mode, OFF repeat and owner class. The intent names
	 * the resource arrays for files, titles, descriptions and types, and asks for the result to be
	 * saved to Radio261493_playlist.json. Completion arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261493.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261493_PlaylistManager.class);
		
		PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
		playlistBuilder.name = "Radio261493/radio_playlist_23";
		playlistBuilder.source = PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = RepeatMode.OFF;
		playlistBuilder.ownerClassName = getClass().getName();
		Radio261493_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261493_track_files);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261493_track_titles);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261493_track_descriptions);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261493_track_types);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261493_playlist.json");
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
		// collapses it.
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMilliseconds.
	 * Success arrives as PLAYLIST_LOADED, and failure as PLAYLIST_NOT_LOADED, which starts an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261493.PlaylistManager.action.LOAD", null, this, Radio261493_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261493_playlist.json");
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Preference file for the shuffle and repeat modes, separate from the per-activity file used
	 * for the list position.
	 */
	private SharedPreferences getPreferences4() {
		return getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
	}
	
	/**
	 * True only when the service exists, this screen has a playlist, and the two playlists are the
	 * same. It gates the service receiver, the pause button and the service-side skip.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * True when the URI is non-null and differs from lastBadHtml. A null URI always counts as not
	 * different, so it takes the no-lookup path in onPrepareDialog.
	 */
	private boolean isDifferentFromLastBadHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			// Not the same as lastBadHtml
			return true;
		}
		return false;
	}

	/**
	 * Puts the current playlist into the list, creating the adapter on first use with this
	 * activity as its click and context-menu listener, then scrolls to the saved position. Once
	 * both the playlist and the service exist, any pending auto-play request is carried out or
	 * dropped by the same rule as in onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_radio261493));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only while the service is stopped, or is paused on a
				// different playlist. Either way the request is used up.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayPending = false;
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playback state
	 * name and current index, in this activity's private preferences. commit writes synchronously.
	 * Nothing is saved while layoutManager is null.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (viewIndex == RecyclerView.NO_POSITION) viewIndex = 0;
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", viewIndex);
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
	 * Only the list index is read back here. A missing value scrolls to the top.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * The playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		ShuffleMode shuffle = null;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * The playlist is passed through Radio261493_PlaylistManager.setCurrentPlaylist, not the
	 * intent, so it is set before the SAVE service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261493.PlaylistManager.action.SAVE", null, this, Radio261493_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261493_playlist.json");
		Radio261493_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Selects a row, then asks AudioService to play it. The index is set on the playlist first and
	 * the item is read from the adapter; with no adapter or no item at that index the method
	 * returns after moving the selection. With no bound service nothing is started.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(index) : null;
		if (item == null) return;
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Dropping the cached title view makes the next updateNowPlayingUi call go through
			// setTrackTitle, which looks the view up again and refreshes the title.
			trackTitleView = null;
			
			// When the service is not yet bound, the play intent is also used as the bind intent,
			// and onServiceConnected updates the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}
	
	/**
	 * Collapses the refresh action view and clears the owed-animation flag.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		refreshInProgress = false;
	}
	
	/**
	 * The flag stays true only when no menu item exists yet. Once the item is expanded the flag is
	 * cleared, so onCreateOptionsMenu replays only animations that never showed; it is saved as
	 * StartProgressWhenActionReady.
	 */
	private void startRefreshAnimation() {
		refreshInProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so later comparisons with the
	 * no-track string see the latest title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looks the time view up lazily. Unlike the title view and seek bar, onStop does not clear it.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The pause button shows only when isPlaying is true and this screen's playlist is the
	 * service's; in every other case the play button shows. Example: with another screen's
	 * playlist playing, play stays visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean match = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (match) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (match) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Refreshes the title, time and buttons from the service, and only while it is playing this
	 * playlist. The title is set only when the title view is not cached, which is the case after
	 * onStop or playTrack cleared it. While playing it posts progressUpdater, which then keeps
	 * itself going.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// Update the title text (in case it has changed)
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// Update the current time (in case it has changed)
				int seconds = audioService.getPosition();
				if (seconds != -1) {
					setCurrentTimeText(TimeFormatter.format(seconds));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Run again in a second
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			// Update buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Checks, in order, external storage, a playlist, a valid track, a non-live track, and, for
	 * TYPE_RINGTONE only, a phone radio. It stops at the first failure with a long toast.
	 * Otherwise it starts SetRingtoneService with the item, the playlist folder and the type.
	 * Example: a live-stream row chosen as an alarm fails at the fourth check.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
		Toast errorToast;
		
		if (!isExternalStorageMounted()) {
			errorToast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
			errorToast.show();
			return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			errorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
			errorToast.show();
			return;
		}
		
		if (item.type.isLiveStream()) {
			errorToast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
			errorToast.show();
			return;
		}
		
		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			errorToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
			errorToast.show();
			return;
		}
		
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * -1 means use the text colour of the toolbar theme; any other value is used as given. The
	 * secondary colour is the theme's accent for that primary, or the primary when no toolbar
	 * theme resolves. Only primaryColor is applied: as an SRC_IN tint on play, pause and stop, and
	 * as the text colour of the title and time.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			primaryColor = toolbarColor;
		}
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(primaryColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(primaryColor);
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio261493_activity_title);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Before API 23 no user grant is needed to write system settings, so it returns true; from API
	 * 23 Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * A missing TelephonyManager is treated as having phone service. PHONE_TYPE_NONE means no
	 * voice radio, which blocks the ringtone option.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			return true;
		}
		int radioType = manager.getPhoneType();
		return (radioType != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Maps the three RingtoneManager types to display names for the error toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}
	
	/**
	 * Reuses one Toast so repeated mode changes replace the text instead of queueing new toasts.
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Applies the mode to our playlist and to the service's playlist, which may be different
	 * objects, and stores its name under PLAYLIST_MODE in getPreferences4.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastText) {
		if (playlist != null) playlist.shuffleMode = mode;
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		// Save preference
		SharedPreferences prefs = getPreferences4();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets repeat through the service's setter and on our playlist, then stores its name under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) playlist.repeatMode = mode;
		
		// Save preference
		SharedPreferences prefs = getPreferences4();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Dismissing
	 * with back or an outside touch calls onCancel instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}
	
	/**
	 * Request code 50 is the return from the write-settings screen opened by
	 * requestWriteSettingsPermission. If access is now granted and a request is pending, the
	 * ringtone flow moves on to the storage permission step; otherwise the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						handleRingtonePermission(pendingRequestCode, pendingRingtoneType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step of the ringtone flow, after write-settings access. Without
	 * WRITE_EXTERNAL_STORAGE it asks for it under the same request code, after a rationale dialog
	 * when the platform advises one, and the answer comes back to onRequestPermissionsResult. With
	 * the permission already granted it sets the sound at once: code 1 ringtone, 2 notification, 3
	 * alarm.
	 */
	private void handleRingtonePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio261493.this, 
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						}, 
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else { 
				ActivityCompat.requestPermissions(this, 
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	
	/**
	 * Remembers the request, then offers to open the system screen where write-settings access is
	 * granted for this package; the outcome returns to onActivityResult as code 50. Declining or
	 * cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
				                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				                intent.setData(Uri.parse("package:com.teldalio.musicradio"));
				                startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override
	protected void onUserLeaveHint() { }

	@Override
	public void onClick(View view) {
		if (view == null) return;

		Intent intent;
		
		int id = view.getId();
		// Play hands our playlist to the service and starts at its current index, or at 0 with no
		// playlist. Nothing happens before the service is bound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// With this playlist playing, the service does the skip. Otherwise only the selection
			// moves and the list is redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getPlaylistMode
			// reports.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				// Turn shuffle on
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				// Turn shuffle off
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle starts
			// from OFF.
			RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (repeatMode) {
				case ALL_TRACKS:
					// Change to disabled
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					// Change to repeat current song
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Change to repeat all songs
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
			}
		}
	}
	
	private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio261493_activity_title);
		
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			// The control bar is inflated into the music_controls stub. NO_ID leaves the inflated
			// root's own id unchanged.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				// Failed to inflate
				viewStub.setVisibility(View.GONE);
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

		// The list view is used below without a null check, so the layout must contain it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (defaultColor == -1) {
			defaultColor = StationNames.getDefaultId(this);
		}
		boolean isLoadingPlaylist = false;
		
		// Determine whether we have saved instance state and if so need to populate list
		if (savedInstanceState != null) {
			// Update the item if we were getting its actual description
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// True when track info was showing or a lookup was pending, in which case the saved
			// playlist is loaded with an age limit of 0 instead of a day.
			isLoadingPlaylist = showingTrackInfo;
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				isLoadingPlaylist = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack selects a row to start once the playlist and service are ready; -1
			// means none.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded from its saved file and a fixed
		// one is built directly from the resource arrays. A load's result arrives later by
		// broadcast.
		if (!Radio261493_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio261493_track_types, R.array.Radio261493_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to one day old is reused, unless track info was being shown
				loadPlaylist((showingTrackInfo || isLoadingPlaylist) ? 0 : 86400000L);
			} else {
				PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
				playlistBuilder.name = "Radio261493/radio_playlist_23";
				playlistBuilder = playlistBuilder.addTracks(this, 
						R.array.Radio261493_track_files, 
						R.array.Radio261493_track_titles, 
						R.array.Radio261493_track_descriptions, 
						R.array.Radio261493_track_types);
				playlistBuilder.source = PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getPlaylistMode();
				playlistBuilder.repeatMode = RepeatMode.OFF;
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();
				
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is still busy, no playlist is set here; it arrives by broadcast
			// after onStart registers the receiver. Expandability is recomputed only on a fresh
			// start, because saved state already holds it otherwise.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio261493_track_types, R.array.Radio261493_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio261493_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Handle action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// When enabled, the share item is pinned to the toolbar with its icon; otherwise it is
		// removed.
		if (showShareButton) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove share option
			menu.removeItem(R.id.share);
		}
	
		// Set up Refresh button as an action view
		if (needRefreshAction) {
			// The refresh item is kept only when needRefreshAction is set, and an animation owed
			// from before the menu existed is started now.
			refreshMenuItem = menu.findItem(R.id.refresh);
        	if (refreshInProgress) {
        		startRefreshAnimation();
        	}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			// Repeat choices count as handled only with a playlist. Shuffle choices always apply
			// but leave handled false, so the base class also receives them.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.refresh:
				// The scroll position is saved first so restoreListPosition can return to it when
				// the expanded list is shown.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share: {
					// Build text to share
	            	String trackDescription = "";
					// Share prefers the service's now-playing text, skipping the no-track string,
					// plus the current item's shareable URI. Without a current service track it
					// describes the playlist's selected item, and as a last resort it names the
					// station.
					if (audioService != null && audioService.hasTrack()) {
						String trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
							trackDescription = getString(R.string.listening_to, trackTitle);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.hasShareableUri()) {
							if (trackDescription.length() > 0) {
								trackDescription = trackDescription + " ";
							}
							trackDescription = trackDescription + currentItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						trackDescription = describeTrack(currentItem);
					}
					if (trackDescription.length() == 0) {
						trackDescription = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
					}
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
					startActivity(sendIntent);
	            	
	            	handled = true;
	        	}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch colour: the control bar keeps its background, but the theme colours
		// are still applied with textColor.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.swatchColor);
			}
		}
		
		applyThemeColors(textColor);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		playerSource = PodcastPreferences.getPlayerType(this);
		
		// Binds once per start with the START action; serviceBinding stops a second bind while the
		// first is pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Dynamic broadcast receiver only for updating UI while running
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
			IntentFilter setRingtoneFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		// Playlist results sent while the activity is stopped are not received. onRestart reads
		// the manager's stored status to pick them up.
		if (playlistManagerReceiver == null) {
			IntentFilter playlistNotificationFilter = new IntentFilter("com.teldalio.musicradio.Radio261493.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistNotificationFilter.addAction("com.teldalio.musicradio.Radio261493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistNotificationFilter.addAction("com.teldalio.musicradio.Radio261493.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistNotificationFilter.addAction("com.teldalio.musicradio.Radio261493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistNotificationFilter.addAction("com.teldalio.musicradio.Radio261493.PlaylistManager.broadcast.ERROR");
			playlistNotificationFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistNotificationFilter);
			}
		}
		// Brings the control bar up to date at once when the service is already bound; otherwise
		// onServiceConnected does it.
		updateNowPlayingUi();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance(); 
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saved on every pause, so coming back restores the scroll.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState); 
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The info dialog's scroll is read from its view only while it is showing; otherwise
		// TrackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onStop() { 
		super.onStop();

		// An expandable playlist is written back only when the manager is not already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Radio261493_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		// Cancelling with interruption stops the sync task, whose loop also checks isCancelled
		// between tracks.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Both binding flags are cleared after unbinding so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		
		// The cached title view and seek bar are dropped so they are looked up again after a
		// restart; the time view and buttons stay cached.
		this.trackTitleView =  null;
		this.seekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 match the ringtone, notification and alarm requests, and an empty grant
		// array means the request was cancelled. The pending request is cleared after every
		// result, including codes passed to the base class.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Granted, do the task
					setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
		case 2: {
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Granted, do the task
				setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Granted, do the task
				setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			// The manager's stored status decides what follows: EXPANDED triggers a new expansion,
			// and SAVED reloads the saved file if it is less than a day old. Other statuses change
			// nothing.
			PlaylistStatus expandResult = Radio261493_PlaylistManager.readStatus(this);

			if (expandResult == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (expandResult == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView text; View view;
		// Dialog 2 shows the stored info fields. Artist, album, year, stream status and
		// description each have a heading, a divider and a text, all hidden together when the
		// field is empty; an empty title shows the no-title string.
		if (id == 2) {
			if (this.showingTrackInfo && trackInfoView != null) {
				text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					String title = getString(R.string.track_has_no_title);
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					}
					text.setText(title);
				}

				view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
					
						final ScrollView scrollView2 = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView2 != null) {
							// Posted so the scroll runs after the new text has been laid out,
							// restoring the offset saved across recreation.
							scrollView2.post(new Runnable() {
								@Override
								public void run() {
									scrollView2.scrollTo(0, trackInfoScrollY);
								}
							}); 
						}
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
			}
		} else if (id == 3) {
			// Dialog 3 is the progress dialog, and preparing it starts the metadata lookup for
			// pendingTrackItem. Live streams get a stream status lookup, packaged assets the asset
			// reader, and other tracks the stream reader.
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (!isDifferentFromLastBadHtml(item.uri)) {
						// Radio metadata lookup has already failed once, don't try again
						showTrackInfo(item, StreamStatus.empty());
						return;
					}
					this.pendingTrackItem = item;
					TrackDownloadListener callback = new TrackDownloadListener(this, item);
					StreamInfoTask2 task = new StreamInfoTask2(callback);
					this.pendingInfoTask = task;
					task.execute(item.uri);
				} else {
					this.pendingTrackItem = item;
					TrackResultCallback callback = new TrackResultCallback(this, item);
					if (item.isAsset()) {
						// Use FileDescriptor interface
						AssetInfoTask task = new AssetInfoTask(callback);
						this.pendingInfoTask = task;
						try {
							String uri = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// A non-empty playlist folder prefixes the asset path. Example: folder
							// audio and URI a.mp3 open audio/a.mp3.
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(uri);
							task.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							this.pendingInfoTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new AssetErrorRunnable(this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						this.pendingInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item, an error toast runnable is posted instead.
				if (this.handler != null) {
					this.handler.post(new TrackInfoErrorToastRunnable(this));
				}
			}
		}
	}
		
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the dialog's
		// views. Closing the dialog with OK or by cancelling clears showingTrackInfo.
		if (id == 2) {
	        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
					});
			dialog = builder.create();
		} else if (id == 3) {
			
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			
			// Cancelling the progress dialog cancels the lookup and discards the dialog, so a
			// later request builds it again.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingInfoTask != null) {
						pendingInfoTask.cancel(true);
						pendingInfoTask = null;
						pendingTrackItem = null;
						
						removeDialog(3);
					}
				}
			});
		} else {
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled, and the pending item and service reference are cleared,
		// before the base class tears the activity down.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position and the group id the action, matching how
		// onCreateContextMenu adds entries. An id of -1 goes to the base class.
		int currentIndex = item.getItemId();
		if (currentIndex == -1) {
			return super.onContextItemSelected(item);
		}
		
		Intent intent = null;
		switch (item.getGroupId()) {
			// Track info
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentIndex);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 1:
				// Ringtone, notification and alarm first need write-settings access. With it the
				// flow goes straight to the storage permission step; without it the user is
				// offered the settings screen.
				if (allowRingtone) {
					if (canWriteSettings()) {
						handleRingtonePermission(1, currentIndex);
					} else {
						requestWriteSettingsPermission(1, currentIndex);
					}
				}
				break;
			case 2:
				if (allowNotificationSound) {
					if (canWriteSettings()) {
						handleRingtonePermission(2, currentIndex);
					} else {
						requestWriteSettingsPermission(2, currentIndex);
					}
				}
				break;
			case 3:
				if (allowAlarmSound) {
					if (canWriteSettings()) {
						handleRingtonePermission(3, currentIndex);
					} else {
						requestWriteSettingsPermission(3, currentIndex);
					}
				}
				break;
			// Share
			case 4:
				// Builds the describeTrack sentence for the row and sends it as plain text with
				// ACTION_SEND.
				if (allowShareItem) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(currentIndex);
						if (audioItem != null) {
							String trackDescription = describeTrack(audioItem);
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
					    } else {
						    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					    }
				    } else {
					    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    }
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
                switch (item.getGroupId()) {
                	// Cache
		            case 11:	// Download item (for immediate playback)
		            	if (playlist != null) {
							AudioItem audioItem = playlist.getItem(currentIndex);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// RequestCodes.next gives the play and load PendingIntents
								// separate codes, so the system does not reuse one PendingIntent
								// for both.
								int requestCode = RequestCodes.next();
					        	Playlist demoPlaylist = playlist;
					        	String trackTitle = audioItem.title;
					        	Intent playlistIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", 
					        			null, this, AudioService.class);
								playlistIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", currentIndex);
								playlistIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
								if (demoPlaylist != null) {
					        	    playlistIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", demoPlaylist.id);
								} 
								playlistIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", 
										Radio261493_PlaylistManager.getPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									playlistIntent.putExtra("com.teldalio.musicradio.extra.TITLE", trackTitle);
								}
								// Lets the audio service reload the playlist when needed
								Intent expandIntent = Radio261493_PlaylistManager.createLoadIntent(this, 
					            		"Radio261493_playlist.json");
								playlistIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", 
										PendingIntent.getService(this, RequestCodes.next(), expandIntent, 0));
								// With a bound cache service the download is requested directly
								// with the play PendingIntent; otherwise the same request goes
								// through a DOWNLOAD intent.
								PendingIntent playIntent = PendingIntent.getService(this, requestCode, playlistIntent, 0);
								if (playIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.downloadItem(audioItem.uri, false, true, playIntent);
									} else {
										// Start the service intent to download and autoplay the item upon completion
										Intent cacheIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", 
												null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", playIntent);
										startService(cacheIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
								    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
	            		break;
		            case 12:	// Download only
		            	if (playlist != null) {
							AudioItem audioItem = playlist.getItem(currentIndex);
							// Download-only accepts the same items as case 11: downloadable and
							// not a live stream.
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri);
								} else {
									// Start the service intent to download the item without autoplay
									Intent cacheIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", 
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
	            		break;
		            case 13:	// Cancel download
		            	if (playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(currentIndex);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
	            		break;
		            case 14:	// Switch to playlist and play item
		            case 15:	// Play
		            	// Switching and plain play both go through playTrack, which hands this
		            	// playlist to the service.
		            	playTrack(currentIndex);
		            	getEventName();
		            	getActivityTitleForAnalytics();
		            	break;
		            case 16:	// Pause
		            	// Pause and stop act only when the row is the current track of the
		            	// playlist the service is playing; other rows are ignored.
		            	if (audioService != null && playlist != null) {
		            		if (playlist.isSameAs(audioService.getPlaylist()) 
		            				&& playlist.isCurrentIndex(currentIndex)) {
		            			audioService.playerType = 3;
		            			audioService.setAutoPlay(false);
								intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
		            		}
		            	}
		            	break;
		            case 17:	// Stop
		            	if (audioService != null && playlist != null) {
		            		if (playlist.isSameAs(audioService.getPlaylist()) 
		            				&& playlist.isCurrentIndex(currentIndex)) {
		            			audioService.playerType = 3;
		            			audioService.setAutoPlay(false);
								intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
		            		}
		            	}
		            	break;
	            	case 18:	// Reset playback position
	            		if (audioService != null && playlist != null) {
	            			boolean changed = false;
	            			// For the playing row, playback stops and its saved progress returns
	            			// to 0 when the cache service is bound. For any other row only the
	            			// progress is reset, and only when the cache service is bound.
	            			if (playlist.isSameAs(audioService.getPlaylist()) 
		            				&& playlist.isCurrentIndex(currentIndex)) {
	            				audioService.playerType = 3;
		            			audioService.setAutoPlay(false);
	            				audioService.stopPlayback();
	            				if (audioCacheService != null) {
	            					audioCacheService.setItemProgress(playlist.getUri(currentIndex), 0);
	            				}
	            				changed = true;
	            			} else if (audioCacheService != null) {
            					audioCacheService.setItemProgress(playlist.getUri(currentIndex), 0);
	            				changed = true;
	            			}
	            			if (changed) {
								RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
								if (adapter != null) adapter.notifyDataSetChanged();
	            			}
	            		}
	            		break;
	            	case 19:	// Delete cached item
	            		if (playlist != null) {
							AudioItem audioItem = playlist.getItem(currentIndex);
							if (audioItem != null) {
								// Deletion goes to the bound cache service, or through a DELETE
								// intent when it is not bound.
								if (audioCacheService != null) {
									audioCacheService.deleteItem(audioItem.uri);
								} else {
									Intent filterIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", 
											null, getApplicationContext(), AudioCacheService.class);
									filterIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
									startService(filterIntent);
								}
						    }
		            	}
	            		break;
	            	default: return super.onContextItemSelected(item); 
                }
		}
		return true;
	}
	
	/**
	 * For a valid row, adds track info when the item exists, then ringtone (only with a phone
	 * radio), notification, alarm and share as their flags allow. Every entry uses the row
	 * position as its item id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
		        menu.setHeaderTitle(audioItem.title);
		        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	        if (allowRingtone && hasPhoneService()) {
	            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (allowNotificationSound) {
	        	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (allowAlarmSound) {
	        	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (allowShareItem) {
	        	menu.add(4, position, 0, R.string.audio_context_menu_share);
	        }
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

}
