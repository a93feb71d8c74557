/*
 * Shows one station's track list with play, pause and stop controls and drives playback through a
 * bound AudioService, whose local broadcasts update the title, time, seek bar and buttons. The
 * playlist is either built at once from resource arrays or loaded or expanded in the background by
 * Radio261488_PlaylistManager. The manager reports back through PlaylistManagerReceiver, which
 * replaces the playlist field and hands the new list to the service through syncServicePlaylist.
 * onStart binds the service and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters them. Most UI updates happen only when the service's playlist isSameAs this
 * activity's playlist. Each row's context menu offers track info, sharing, ringtone, notification
 * and alarm sounds with their permission steps, and cache actions.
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

public class Radio261488 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Station used for the fallback share text. -1 means not chosen yet, and onCreate then
	 * replaces it with StationNames.getDefaultId.
	 */
	int stationIndex = -1;

	private boolean cacheBound;
	/**
	 * serviceBound becomes true in onServiceConnected. onStop and onServiceDisconnected set it
	 * back to false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set just before bindService and cleared in onStop. onStart binds only when this and
	 * serviceBound are both false, so a connection still pending does not get a second bindService
	 * call.
	 */
	private boolean serviceBinding = false;
	/**
	 * Null until audioConnection connects and again after onDestroy, so nearly every caller checks
	 * it first.
	 */
	private AudioService audioService;
	/**
	 * Non-null exactly while the receiver is registered with localBroadcastManager. onStart
	 * creates and registers it, and onStop unregisters it and clears the field so the next onStart
	 * registers a fresh one.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and cleared in onStop so a background pass never outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The activity's own list. It is replaced as a whole when the playlist manager delivers a
	 * loaded or expanded list, or when the service already holds an equal list in
	 * onServiceConnected. The adapter is pointed at the same instance, so index changes made here
	 * show up in the rows after a notifyDataSetChanged.
	 */
	private Playlist playlist;

	/**
	 * Created with the activity, so posted runnables run on the main thread. Task callbacks use it
	 * to touch dialogs from outside the UI thread.
	 */
	private final Handler handler = new Handler();

	// Screen rotation at startup
	private int initialRotation = -1;

	// Set while the activity is being recreated for a configuration change
	private boolean configurationChanging;

	/* --------------------------- */
	/* Player UI                   */
	/* --------------------------- */

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * seekBar and trackTitleView are looked up lazily and set back to null in onStop. Code that
	 * uses them either looks them up again or checks for null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Set up in onCreate and used without a null check by the receivers, onContextItemSelected and
	 * playTrack, so these must not run before onCreate.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Also used by saveScroll and restoreScroll to keep the list position across visits.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * These flags decide which context-menu entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them. With the values set here, the menu offers share and
	 * track info but no ringtone, notification or alarm entries.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * True when the track resource arrays describe a list that the playlist manager must expand.
	 * It survives recreation through the saved state and controls re-expanding in onRestart and
	 * saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no autoPlayTrack is set, the next refreshList or service connection starts
	 * track 0. Both places reset it once handled, and onCreate resets it too.
	 */
	private boolean autoPlayPending;

	// Receive broadcasts from the playlist manager
	private PlaylistManagerReceiver playlistReceiver;

	// Receive broadcasts from the SetRingtoneService
	private SetRingtoneReceiver ringtoneReceiver;

	/* --------------------------- */
	/* Blinking while paused       */
	/* --------------------------- */

	private boolean blinkVisible = false;

	/* --------------------------- */
	/* Broadcasts and BroadcastReceiver */
	/* --------------------------- */

	private LocalBroadcastManager localBroadcastManager;

	// Receive UI broadcasts from the AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Don't modify any UI we don't actually own
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			// Sent by the AudioService when the playback state changes
			if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
				// The extra must be the exact name of a PlaybackState constant. A null or unknown
				// name makes valueOf throw inside onReceive.
				String stateString = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
				int playerType = intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// updatePlaybackUi also schedules progressRunnable. The blink timer is stopped
					// and the time forced visible because a blink tick may have left it hidden.
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// A new track is loading, so the seek bar and time return to zero before any
					// position arrives, and the title shows the service's now-playing text.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Only the play button is restored here. The blinking time is the paused
					// indicator, and it keeps running until a Playing, Preparing or Stopped
					// broadcast stops it.
					case Paused:
						updatePlayButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						// onStop clears seekBar, so a Stopped broadcast after a restart finds the
						// view again before resetting it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A title that already shows the no_track text is kept, and any other
						// title is blanked. For example, a stopped "Song A" becomes empty, while
						// "No track" stays.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					default:
						break;
				}

				// Refresh the list to redraw the play/pause/cached image/drawables
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				// Sent by the AudioService while playing
			} else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches put the formatted position in the time text, but only the first
				// moves the seek bar, for layouts without one.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);

					setCurrentTime(TimeFormatter.format(position));
				}

				// Sent by the AudioService when the Now Playing text changes
			} else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string. While the service is stopped,
				// real text is blanked unless the title already shows no_track, which matches the
				// rule of the Stopped case above.
				if (trackTitle != null && trackTitle.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				} else {
					trackTitle = getString(R.string.no_track);
				}

				setTrackTitle(trackTitle);

				// Sent by the AudioService when the track changes
			} else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {

				// Sent by the AudioService when an error occurs
			} else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
				String error_description = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
				// The error text takes the title slot. A broadcast without a message leaves the
				// title as it is.
				if (error_description != null) {
					setTrackTitle(error_description);
				}
			}
		}
	}

	// Receive UI broadcasts from the AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Receive UI broadcasts from the SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Sent by the SetRingtoneService when the ringtone was set
			if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

				// Sent by the SetRingtoneService when an error occurs setting a ringtone
			} else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Receive UI broadcasts from the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Sent by the playlist manager when the playlist was loaded from a file
			if ("com.teldalio.musicradio.Radio261488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, so it compares against the old list.
				// It is also true when the service holds no playlist yet.
				final boolean wasCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The loaded list gets repeat OFF whatever the old list had. Shuffle is carried
				// over, because getShuffleMode reads the old playlist before it is replaced below.
				final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				// The manager publishes its result through this static holder. A null result
				// leaves the current list and UI unchanged.
				final Playlist loadedPlaylist = Radio261488_PlaylistManager.getLoadedPlaylist();

				// Make the loadedPlaylist the this.playlist
				if (loadedPlaylist != null) {

					// Apply the current repeat and shuffle mode to the loaded playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// Runs before refreshList so the list's current index and playbackState
					// already match the service when the adapter redraws the rows.
					syncServicePlaylist(playlist);

					refreshList();
					// Writes the list back with the new modes applied. savePlaylistToFile also
					// makes this list the manager's loaded playlist again.
					savePlaylistToFile();
					if (wasCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused track on the reloaded list starts the blinking time again, the same
					// as onServiceConnected does.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}

			} else if ("com.teldalio.musicradio.Radio261488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, for example one older than the max age, so the list is
				// rebuilt from the resource arrays in the background.
				expandPlaylist();

			} else if ("com.teldalio.musicradio.Radio261488.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like PLAYLIST_LOADED, but without saving here, because expandPlaylist
				// already asked the manager to save after expanding.
				final boolean wasCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Radio261488_PlaylistManager.getLoadedPlaylist();

				// Make the loadedPlaylist the this.playlist
				if (loadedPlaylist != null) {

					// Apply the current repeat and shuffle mode to the expanded playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					if (wasCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when no list arrived, so the refresh spinner stops whatever the
				// outcome.
				hideRefreshAction();

				// Saved in the background by the playlist manager
			} else if ("com.teldalio.musicradio.Radio261488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.teldalio.musicradio.Radio261488.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra must be a PlaylistStatus name. Only ERROR_EXPANDING changes the UI, by
				// collapsing the refresh spinner, and other statuses are ignored.
				String playlistStatusString = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus) {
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

	// Hands the given playlist to the AudioService, keeping the service's current track and state
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Callers set this.playlist to loadedPlaylist first. With no service or no list, nothing
		// happens. With a service that holds no playlist, the list is handed over unchanged.
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Playlist.ensureInitialized() runs before the comparison below, and only when the service
				// already holds a playlist.
				Playlist.ensureInitialized();
				// Synchronize the context list with the service list if it changed elsewhere
				if (!serviceList.matches(playlist)) {
					// If the service holds a list that neither matches this one nor isSameAs the
					// loaded one, the service keeps its own list and is not touched.
					if (!serviceList.isSameAs(loadedPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item. Otherwise the item is searched in the loaded list, first as an
					// item and then by uri. For example, if the service plays item X at old index
					// 4 and X sits at index 2 in the loaded list, the loaded list's index becomes
					// 2.
					int position = serviceList.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							position = loadedPlaylist.indexOf(currentAudioItem);
							if (position == -1) {
								position = loadedPlaylist.indexOfUri(currentAudioItem.uri);
							}
						} else {
							position = -1;
						}
					}
					// -1 or an index outside the loaded list leaves the loaded list's own current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(position)) {
						loadedPlaylist.setCurrentIndex(position);
					}
				}
				// Sync the playback state or the drawables won't be correct when pausing/playing
				loadedPlaylist.playbackState = audioService.getState();
			}
			// Each hand-over also sets the service's playerType to this activity's value, 3, as
			// the other hand-overs in this class do.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/* --------------------------- */
	/* ServiceConnections          */
	/* --------------------------- */

	// Binds the AudioService to the activity
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, final IBinder serviceOnMainThread) {
			// The binder carries a reference to the service. If get() returns null, audioService
			// stays null and the null checks below skip the rest.
			audioService = (AudioService) ((ServiceBinder) serviceOnMainThread).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist hand-over. It changes the UI only if the service already
			// plays this activity's list.
			updatePlaybackUi();

			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist loadedPlaylist = audioService.getPlaylist();

				// A service with no list or an empty list takes this activity's list, with
				// auto-play off, so binding does not start playback.
				if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

				} else {
					// When the service already holds an equal list, the activity adopts the
					// service's instance so both share one object for current index and state, and
					// the adapter is pointed at it. A different list is left alone, and
					// isCurrentPlaylistPlaying then keeps this UI passive.
					if (playlist.isSameAs(loadedPlaylist)) {
						playlist = loadedPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(loadedPlaylist);
						}
					}
				}

				// The track requested by the launching intent plays only when the service is
				// stopped, or is paused on another playlist. It is reset either way, so a later
				// reconnect does not replay it. For example, with AutoPlayTrack 3 and the service
				// paused on this list, nothing plays and the value becomes -1.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;

				} else if (autoPlayPending == true) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes. audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	// Binds the AudioCacheService to the activity
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, final IBinder serviceOnMainThread) {
			// As with audioConnection, the binder carries a reference to the service. On connect,
			// the cache service is pointed at its current data file and the station's cache file
			// is preloaded.
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceOnMainThread).serviceRef.get();
			cacheBound = true;

			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio261488_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			// The track info loader depends on the cache connection, so it is dropped with it.
			trackInfoLoader = null;
		}
	};

	/* --------------------------- */
	/* Blink the current time when paused */
	/* --------------------------- */

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the current flag and then flips it. Starting from false, the first
			// tick hides the time and the next one shows it. Stopping the timer can leave the view
			// hidden, which is why callers set it visible after stop().
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/* --------------------------- */
	/* Scrubber Track Progress */
	/* --------------------------- */

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the main thread through postDelayed. It keeps rescheduling itself every 1000
			// ms only while the service reports isPlaying, so a pause or stop ends the chain after
			// one more run.
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means the service has none. The seek bar then gets -1 and the
				// text shows 0:00 instead of a formatted negative time.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}

			} else {
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/* --------------------------- */
	/* onPlaylistItemClick/Refresh     */
	/* --------------------------- */

	// Play the clicked track of the playlist
	@Override
	public final void onItemClick(int viewId) {
		// A negative id means the adapter has no position for the click, so it is ignored.
		if (viewId < 0) {
			return;
		}

		playTrack(viewId);

		trackEvent();
		getActivityTitleForAnalytics();
	}

	// Sets a ringtone type, asking for the storage permission first when needed
	private void handleRingtoneRequest(final int type, final int viewId) {
		// The type and row are stored so the permission result or the return from the settings
		// screen can finish the request later. Every exit path either finishes the request or
		// resets both to -1.
		pendingType = type;
		pendingIndex = viewId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// The request code is the pending type, 1, 2 or 3, which onRequestPermissionsResult
			// maps back to a ringtone type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio261488.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});

			} else {

				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}

		} else {

			// Menu types map to SetRingtoneService types: 1 to 1 (ringtone), 2 to 2 (notification)
			// and 3 to 4 (alarm, per getRingtoneTypeLabel). An unknown type sends nothing but
			// still clears the pending values.
			switch (type) {
				case 3:
					sendRingtoneIntent(viewId, 4);
					break;

				case 2:
					sendRingtoneIntent(viewId, 2);
					break;

				case 1:
					sendRingtoneIntent(viewId, 1);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	// Asks the user to allow modifying the system settings
	private void requestWriteSettings(final int type, final int viewId) {
		pendingType = type;
		pendingIndex = viewId;

		// The positive button opens the system write-settings screen for this package with request
		// code 50. onActivityResult matches that code and resumes handleRingtoneRequest if
		// permission was granted.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.teldalio.musicradio"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Below API 23 this check is not made, so it returns true.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * -1 means no request is waiting. It is always set and cleared together with pendingIndex.
	 */
	private int pendingType = -1;

	// Shows a confirmation dialog for a permission request
	private void showPermissionDialog(final String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the button constant. Dismissing
		// the dialog goes to the cancel listener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

		builder.create().show();
	}

	private String getRingtoneTypeLabel(final int type) {
		// Accepts the SetRingtoneService types 1, 2 and 4 and throws for any other value. Its
		// callers pass only those three.
		int stringResource;
		switch (type) {
			case 4:
				stringResource = R.string.alarm_sound;
				break;
			case 2:
				stringResource = R.string.notification_sound;
				break;
			case 1:
				stringResource = R.string.ringtone;
				break;
			default:
				{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(stringResource);
	}

	private void sendRingtoneIntent(final int viewId, final int type) {
		// The storage check runs first, so even an invalid row reports missing storage when
		// nothing is mounted.
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();

			return;
		}

		AudioItem audioItem = null;

		if (playlist != null) {

			if (playlist != null && playlist.isValidIndex(viewId)) {
				audioItem = playlist.getItem(viewId);
			}

			if (audioItem != null) {
				// A live stream has no file to use as a sound, and a ringtone (type 1) needs
				// telephony. Notification and alarm sounds do not.
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
							Toast.LENGTH_LONG).show();

					return;
				}

				if (!hasTelephony() && type == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					return;
				}

				// The item, the playlist's asset folder and the type go to SetRingtoneService. It
				// reports back with RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
				final android.content.Intent intent = new android.content.Intent(this, SetRingtoneService.class);
				intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);

			} else {

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}

		} else {

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isStorageMounted() {
		// Only MEDIA_MOUNTED counts. A read-only or removed card fails the check.
		final String state = Environment.getExternalStorageState();
		final boolean isMounted = Environment.MEDIA_MOUNTED.equals(state);

		return isMounted;
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int viewId) {
		// The item id of each entry is the row index, which lets onContextItemSelected find the
		// row. The group id names the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
		// share. An invalid row gets no entries.
		if (playlist != null && playlist.isValidIndex(viewId)) {
			AudioItem audioItem = playlist.getItem(viewId);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, viewId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row index set in onCreateContextMenu. -1 comes from entries this
		// class did not add.
		int viewId = menuItem.getItemId();
		if (viewId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		// Track info
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(viewId);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(GET_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					// Each sound type first needs the write-settings permission, and then the
					// storage permission inside handleRingtoneRequest. The two steps are chained
					// through pendingType and pendingIndex.
					if (canWriteSettings()) {
						handleRingtoneRequest(1, viewId);
					} else {
						requestWriteSettings(1, viewId);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(2, viewId);
					} else {
						requestWriteSettings(2, viewId);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(3, viewId);
					} else {
						requestWriteSettings(3, viewId);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(viewId);
						if (audioItem != null) {
							String listeningText = getListeningText(audioItem);
							// An empty listening text falls back to the station's name, the same
							// fallback the toolbar share action uses.
							String shareText = listeningText.length() == 0
									? getString(R.string.listening_to, StationNames.getName(this, stationIndex))
									: listeningText;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

			// Download and play
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(viewId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Two separate request codes keep the play and load PendingIntents
						// distinct, because PendingIntents that differ only in their extras
						// compare equal and would replace each other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", viewId);
						playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio261488_PlaylistManager.getPreferenceName());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
						}
						// Lets the service reload this station's saved playlist before playing
						// when the download completes.
						Intent loadIntent = Radio261488_PlaylistManager.createLoadIntent(this, "Radio261488_playlist.json");
						playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service is called directly. Otherwise the same
							// download, with its auto-play intent, is sent as a start command to
							// the service.
							if (audioCacheService != null) {
								audioCacheService.downloadItem(audioItem.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							trackEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(viewId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Same bound or unbound choice as above, without auto-play.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;

			// Cancel download
			case 13:
				// Cancelling needs the bound cache service. Without it the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(viewId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(viewId);
				trackEvent();
				getActivityTitleForAnalytics();
				break;

			// Pause
			case 16:
				// Pause and stop act only on the row the service is currently playing from this
				// list. Other rows are ignored.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(viewId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			// Stop
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(viewId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Stops the track if it is the current one, then resets the stored progress of the row
			// to 0 in the cache. The list redraws only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(viewId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(viewId), 0);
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

			// Delete from the cache
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(viewId);
					if (audioItem != null) {
						// Same bound or unbound choice as download, using the DELETE action.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE means none.
		final TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/* --------------------------- */
	/* Trackinfo                   */
	/* --------------------------- */

	String trackInfoTitle;
	/**
	 * These texts feed the track info dialog. They are saved in onSaveInstanceState and restored
	 * in onCreate, so an open dialog survives recreation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;

	AudioItem trackInfoItem;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * A uri equal to this value is not queried again for stream status. It is restored from the
	 * saved state under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * The running lookup. The progress dialog's cancel and onDestroy cancel it, and showTrackInfo
	 * clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while the track info dialog is open and cleared by its OK button or by cancelling.
	 * onPrepareDialog fills the views only while it is true.
	 */
	boolean showingTrackInfo;

	/**
	 * Ids for the deprecated showDialog and removeDialog API. They select the branch in
	 * onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Row to play once the playlist and service are ready. -1 means none. It is read from the
	 * launching intent's AutoPlayTrack extra.
	 */
	private int autoPlayTrack = -1;

	private int pendingIndex = -1;

	private String getListeningText(AudioItem audioItem) {
		// Builds "title (album, artist, year)" with only the parts present, then adds the uri when
		// it is shareable. For example, title Song, album A and year 1999 give "Song (A, 1999)".
		// Without a title, the uri alone is used. The result always goes through the listening_to
		// string, even when empty.
		String listeningText = "";

		if (audioItem != null ) {
			String trackTitle = audioItem.title;

			if (trackTitle != null && trackTitle.length() > 0) {

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					trackTitle = trackTitle + " (";
					if (hasAlbum) {
						trackTitle = trackTitle + album;
						if (hasArtist) {
							trackTitle = trackTitle + ", " + artist;
						}
						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else {
						if (hasArtist) {
							trackTitle = trackTitle + artist;
							if (hasYear) {
								trackTitle = trackTitle + ", " + year;
							}
						} else {
							if (hasYear) {
								trackTitle = trackTitle + year;
							}
						}
					}
					trackTitle = trackTitle + ")";
				}
				listeningText = trackTitle;
				if (audioItem.hasShareableUri()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += audioItem.uri;
				}

			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					listeningText = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, listeningText);
	}

	private boolean isNewHtml(String url) {
		// A null uri is never new, so live items without a uri skip the stream query.
		return url != null && !url.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem audioItem, final StreamStatus shoutcastStatus) {
		// May be called from a task's callback thread. The task and item are cleared at once, and
		// all dialog work is posted to the main thread.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);

					String separator = System.getProperty("line.separator");
					// Identity with the shared StreamStatus.empty() instance marks "no status". In
					// that case the title is shown alone and the stream section stays empty.
					if (shoutcastStatus != null && shoutcastStatus != StreamStatus.empty()) {
						trackInfoTitle = (shoutcastStatus.getSongTitle().length() > 0 ?
								audioItem.title + separator + separator + shoutcastStatus.getSongTitle() : audioItem.title);

						// Online when online is non-zero. Each line is joined by the platform line
						// separator: online state, current and unique listeners, peak, maximum and
						// bitrate.
						trackInfoShoutcast =
								(shoutcastStatus.online != 0 ? getString(R.string.metadata_status_online)
												: getString(R.string.metadata_status_offline)
								) + separator

								+ getString(R.string.metadata_current_listeners,
										shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners
								) + separator

								+ getString(R.string.metadata_peak_listeners,
										shoutcastStatus.peakListeners
								) + separator

								+ getString(R.string.metadata_max_listeners,
										shoutcastStatus.maxListeners
								) + separator

								+ getString(R.string.metadata_bitrate,
										shoutcastStatus.bitrate
								);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are the item's tags, if any.
					trackInfoArtist = audioItem.artist;
					trackInfoAlbum = audioItem.album;
					trackInfoYear = audioItem.year;
					trackInfoDescription = audioItem.description;
					// A newly shown dialog starts at the top. Only a recreated dialog gets its
					// saved scroll offset back.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// The first call creates the dialog in onCreateDialog. Every call then runs
					// onPrepareDialog, which copies the fields above into the views.
					showDialog(TRACK_INFO_DIALOG);

					boolean isNewHtml = isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/* --------------------------- */
	/* refreshQueue/refreshList    */
	/* --------------------------- */

	/// Trigger a background expansion of the playlist
	private void expandPlaylist() {
		// Starts from an empty playlist carrying the name and modes, set as the manager's loaded
		// playlist before the service starts. The manager gets the resource array ids and the file
		// to save to. Its PLAYLIST_EXPANDED or ERROR broadcast is handled by
		// PlaylistManagerReceiver.
		final Intent intent = new Intent("com.teldalio.musicradio.Radio261488.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio261488_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Radio261488/radio_playlist_24";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.ownerClassName = getClass().getName();

		Radio261488_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261488_track_files);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio261488_track_titles);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio261488_track_descriptions);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio261488_track_types);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261488_playlist.json");
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Spins the refresh action. If the menu does not exist yet, the spin is deferred until
		// onCreateOptionsMenu.
		this.showRefreshAction();
	}

	/// Called when the playlist was loaded or expanded
	private void refreshList() {
		// Called from onCreate and the playlist broadcasts. The adapter is created once and
		// afterwards only pointed at the new list.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio261488));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The saved scroll position is reapplied after each adapter change so a reload does not
		// jump to the top.
		restoreScroll();

		// Uses the same auto-play rule as onServiceConnected. If the service is not connected yet,
		// the request waits for the connection.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean wasCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();
				if (isStopped || audioService.isPaused() && !wasCurrentPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else if (autoPlayPending == true) {
				boolean wasCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();
				if (isStopped || audioService.isPaused() && !wasCurrentPlaylist) {
					playTrack(0);
				}
			} else {
				// Nothing to auto-play, so autoPlayPending is left as it is.
				return;
			}
			autoPlayPending = false;
		}
	}

	/* --------------------------- */
	/* Saving & loading            */
	/* --------------------------- */

	private SharedPreferences getPrefs() {
		// A preferences file shared by name, holding PLAYLIST_MODE and REPEAT_MODE. The scroll
		// keys live in the activity's own getPreferences file instead.
		return getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
	}

	private Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;

	private Playlist.ShuffleMode getShuffleMode() {
		// The mode comes from the current playlist, then from the service, then defaults to
		// SEQUENTIAL. The stored PLAYLIST_MODE preference is not read here.
		Playlist.ShuffleMode defaultShuffleMode = null;

		// Without a configured default, use the current playlist's or the service's mode
		if (defaultShuffleMode == null) {
			if (playlist != null) {
				defaultShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				defaultShuffleMode = audioService.getShuffleMode();
			} else {
				defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return defaultShuffleMode;
	}

	private void restoreScroll() {
		// A missing key restores position 0, the top of the list.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int index;
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScroll() {
		if (layoutManager != null) {
			// NO_POSITION (-1) when no row is fully visible, which is stored as 0. The playlist's
			// playback state and current track are saved along with it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences.Editor editor;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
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

	// The shuffle mode is stored in the shared preferences
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msgText) {
		// The activity's list and the service's list may be the same object or different ones, so
		// both are set. commit() writes the preference synchronously.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
		}

		SharedPreferences.Editor editor;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (msgText != null) {
			if (msgText.length() > 0) {
				showToast(msgText);
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msgText) {
		// The service takes the mode through its setter, and the activity's list directly. A null
		// or empty message shows no toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msgText != null) {
			if (msgText.length() > 0) {
				showToast(msgText);
			}
		}
	}

	/**
	 * A single Toast is reused, so quick repeated taps replace the visible text instead of queuing
	 * toasts.
	 */
	private Toast toast = null;

	private void showToast(final String toastText) {
		if (toastText != null) {
			if (toastText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/* --------------------------- */
	/* Colors                      */
	/* --------------------------- */

	private int foregroundColor = -536870913;
	private int highlightColor = -536870913;
	/**
	 * Set by onToolbarSwatchReady when the toolbar reports a colour other than -1, and used as the
	 * controls' background.
	 */
	private int swatchColor;

	// A text color of -1 means: take it from the toolbar theme
	private void applyColors(final int textColor) {
		// -1 asks for the toolbar theme's text colour. If the theme attribute is missing (0),
		// foregroundColor keeps its previous value.
		if (textColor == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				final Context iconContext = ThemeUtils.getThemedContext(this, theme);
				foregroundColor = ThemeUtils.getTextColor(iconContext);
			}
		} else {
			foregroundColor = textColor;
		}

		// Default highlightColor = foregroundColor
		highlightColor = foregroundColor;
		// The highlight starts as the foreground colour and is replaced by the theme's accent
		// colour when the toolbar theme resolves.
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			final Context iconContext = ThemeUtils.getThemedContext(this, theme);
			highlightColor = ThemeUtils.getAccentColor(iconContext, foregroundColor);
		}

		// Color the playback controls
		ImageView playButtonView = (ImageView) findViewById(R.id.play);
		if (playButtonView != null) {
			playButtonView.setColorFilter(foregroundColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(foregroundColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(foregroundColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(foregroundColor);
		}

		ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
		if (stopButtonView != null) {
			stopButtonView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/* --------------------------- */
	/* Lifecycle                   */
	/* --------------------------- */

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio261488_activity_title);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
		// -1 means no swatch, so the controls keep their layout background, but the text and icon
		// colours are still applied.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(this.swatchColor);
			}
		}

		applyColors(textColor);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system's write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					handleRingtoneRequest(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the pending types from handleRingtoneRequest, and code 3 maps to
		// SetRingtoneService type 4. A denied request sends nothing. The pending values are
		// cleared after every result, including codes handled by super.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					sendRingtoneIntent(pendingIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					sendRingtoneIntent(pendingIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					sendRingtoneIntent(pendingIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/* --------------------------- */
	/* Header/Footer buttons       */
	/* --------------------------- */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up broadcast manager for all broadcasts, register them all below in onStart()
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio261488_activity_title);

		// Puts the radio_controls layout in place of the stub. With NO_ID (-1), the inflated root
		// keeps the id it has in its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Setup controls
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

		// setHasFixedSize is valid because row changes never resize the RecyclerView itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Improve performance
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultId(this);
		}

		// Restore the track info state; a pending or shown track info forces a fresh playlist load
		boolean shouldLoadPlaylist = false;
		// A saved trackInfoItem means a lookup was under way, which forces the saved playlist to
		// be read regardless of its age (max age 0).
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				shouldLoadPlaylist = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored status text is shown at once, before the service connects and sends
			// fresh text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Read the Intent
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is still loading or expanding, no new request starts. Its broadcast
		// will deliver the list, and the spinner shows if it is expanding.
		if (!Radio261488_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable list is loaded from the saved file. A plain list is built here from
			// the resource arrays and shown at once.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261488_track_types,
					R.array.Radio261488_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Saved playlists stay valid for one day
				loadPlaylist(!showingTrackInfo && !shouldLoadPlaylist ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio261488/radio_playlist_24";
				builder = builder.addTracks(this, R.array.Radio261488_track_files, R.array.Radio261488_track_titles,
						R.array.Radio261488_track_descriptions, R.array.Radio261488_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// The expandable flag is recomputed only on a fresh start. A recreation restores
				// it from the saved state.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio261488_track_types, R.array.Radio261488_track_files);
			}
			if (Radio261488_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// Allow volume changes
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		// Remember the screen rotation
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Rotation at creation, from the default display.
			initialRotation = display.getRotation();
		}

		// -1 takes the text colour from the toolbar theme until onToolbarSwatchReady may supply
		// another.
		applyColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read the preferred playback source
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind the AudioService if it's not already bound
		if (serviceBound == false && serviceBinding == false) {
			// The START action carries playerType 3. BIND_AUTO_CREATE creates the service if it is
			// not running.
			serviceBinding = true;
			Intent bindIntent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);

			bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Setup the receivers for the AudioService broadcasts
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.teldalio.musicradio.broadcast.STATE_CHANGED");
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

		// Setup the receivers for the SetRingtoneService broadcasts
		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Setup the receivers for the playlist manager broadcasts
		if (playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.teldalio.musicradio.Radio261488.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.teldalio.musicradio.Radio261488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.teldalio.musicradio.Radio261488.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.teldalio.musicradio.Radio261488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.teldalio.musicradio.Radio261488.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Does nothing until the service connects, because isCurrentPlaylistPlaying needs
		// audioService.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to a visible activity refreshes an expandable list: an EXPANDED status
		// expands again, and a SAVED status reloads the file if it is still fresh.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio261488_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				// Saved playlists stay valid for one day
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved here rather than in onStop so the position is kept even when the activity is only
		// partly hidden.
		saveScroll();
		configurationChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is retained across a configuration change, and reset in the next
		// onPause.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is stored only while a lookup is pending. onCreate takes its presence as the
		// signal to force a fresh playlist load.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is read from the live dialog view, so the restored dialog opens at
			// the same place.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its callback does not post to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is created once per id, until removeDialog. Cancelling the progress dialog
		// cancels a running lookup and removes the dialog so the next request creates it again.
		Dialog dialog = null;

		switch (id) {
			case GET_TRACK_INFO_DIALOG: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			case TRACK_INFO_DIALOG: {
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(this);
				AlertDialog alertDialog = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(
								android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										showingTrackInfo = false;
									}
								}
						).setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						).create();
				dialog = alertDialog;
			}
			break;
		}

		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog. For the progress dialog it starts the lookup, and for the info
		// dialog it copies the fields into the views.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case GET_TRACK_INFO_DIALOG:
				final AudioItem selectedItem = this.trackInfoItem;
				if (selectedItem != null) {

					// Live streams: ask the stream for its status
					if (selectedItem.type.isLiveStream()) {
						if (isNewHtml(selectedItem.uri)) {
							this.trackInfoItem = selectedItem;
							StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new StreamInfoTask2.Listener() {
								@Override
								public void onStreamStatus(StreamStatus streamStatus) {
									showTrackInfo(selectedItem, streamStatus);
								}
							});
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { selectedItem.uri });
							return;
						}
						showTrackInfo(selectedItem, StreamStatus.empty());
						return;
					}
					this.trackInfoItem = selectedItem;

					// The task's tags go into a new AudioItem, so the playlist's item is not
					// changed. An empty title falls back to the row's title.
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(String title, String album, String artist, String year) {
							// A copy carries the tags, so the playlist item keeps its own title.
							AudioItem tags = new AudioItem();
							tags.title = title.length() > 0 ? title : selectedItem.title;
							tags.album = album;
							tags.artist = artist;
							tags.year = year;
							tags.description = selectedItem.description;
							showTrackInfo(tags, null);
						}
					};

					// Assets are opened by path, with the playlist folder as prefix when set:
					// folder "a" and uri "b.mp3" give "a/b.mp3". If opening fails, the state is
					// cleared and the progress dialog is removed.
					if (selectedItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String trackTitle = selectedItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								trackTitle = audioFolder + '/' + trackTitle;
							}
							AssetFileDescriptor afd = getAssets().openFd(trackTitle);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(GET_TRACK_INFO_DIALOG);
									}
								});
							}
							return;
						}
						return;
					}

					// Any other item is read remotely by its uri.
					StreamInfoTask remoteFileInfoTask = new StreamInfoTask(listener);
					trackInfoTask = remoteFileInfoTask;
					remoteFileInfoTask.execute(new String[] { selectedItem.uri });

				} else {
					// With no item there is nothing to fetch. The dialog is removed by a posted
					// runnable, not directly from inside its own preparation.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(GET_TRACK_INFO_DIALOG);
							}
						});
					}
				}
				break;

			case TRACK_INFO_DIALOG:
				// Each section's heading, line and text are shown only when the value is
				// non-empty, and hidden with GONE otherwise, so empty sections take no space.
				if (this.showingTrackInfo) {
					if (this.trackInfoView != null) {
						TextView trackInfoTitleView;

						// Track Title
						trackInfoTitleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
						if (trackInfoTitleView != null) {
							trackInfoTitleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
									this.trackInfoTitle : getString(R.string.track_has_no_title));
						}

						// Artist
						View artistView = this.trackInfoView.findViewById(R.id.artist_heading);
						View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
						trackInfoTitleView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistView != null) {
								artistView.setVisibility(View.VISIBLE);
							}
							if (artistLineView != null) {
								artistLineView.setVisibility(View.VISIBLE);
							}
							if (trackInfoTitleView != null) {
								trackInfoTitleView.setText(this.trackInfoArtist);
								trackInfoTitleView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistView != null) {
								artistView.setVisibility(View.GONE);
							}
							if (artistLineView != null) {
								artistLineView.setVisibility(View.GONE);
							}
							if (trackInfoTitleView != null) {
								trackInfoTitleView.setVisibility(View.GONE);
							}
						}

						// Album
						View albumView = this.trackInfoView.findViewById(R.id.album_heading);
						View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
						trackInfoTitleView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumView != null) {
								albumView.setVisibility(View.VISIBLE);
							}
							if (albumLineView != null) {
								albumLineView.setVisibility(View.VISIBLE);
							}
							if (trackInfoTitleView != null) {
								trackInfoTitleView.setText(this.trackInfoAlbum);
								trackInfoTitleView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumView != null) {
								albumView.setVisibility(View.GONE);
							}
							if (albumLineView != null) {
								albumLineView.setVisibility(View.GONE);
							}
							if (trackInfoTitleView != null) {
								trackInfoTitleView.setVisibility(View.GONE);
							}
						}

						// Year
						View yearView = this.trackInfoView.findViewById(R.id.year_heading);
						View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
						trackInfoTitleView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearView != null) {
								yearView.setVisibility(View.VISIBLE);
							}
							if (yearLineView != null) {
								yearLineView.setVisibility(View.VISIBLE);
							}
							if (trackInfoTitleView != null) {
								trackInfoTitleView.setText(this.trackInfoYear);
								trackInfoTitleView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearView != null) {
								yearView.setVisibility(View.GONE);
							}
							if (yearLineView != null) {
								yearLineView.setVisibility(View.GONE);
							}
							if (trackInfoTitleView != null) {
								trackInfoTitleView.setVisibility(View.GONE);
							}
						}

						// Shoutcast Metadata
						View shoutcastView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
						trackInfoTitleView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.VISIBLE);
							}
							if (shoutcastLineView != null) {
								shoutcastLineView.setVisibility(View.VISIBLE);
							}
							if (trackInfoTitleView != null) {
								trackInfoTitleView.setText(this.trackInfoShoutcast);
								trackInfoTitleView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
							}
							if (shoutcastLineView != null) {
								shoutcastLineView.setVisibility(View.GONE);
							}
							if (trackInfoTitleView != null) {
								trackInfoTitleView.setVisibility(View.GONE);
							}
						}

						// Description
						View descriptionView = this.trackInfoView.findViewById(R.id.description_heading);
						View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
						trackInfoTitleView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionView != null) {
								descriptionView.setVisibility(View.VISIBLE);
							}
							if (descriptionLineView != null) {
								descriptionLineView.setVisibility(View.VISIBLE);
							}
							if (trackInfoTitleView != null) {
								trackInfoTitleView.setText(this.trackInfoDescription);
								trackInfoTitleView.setVisibility(View.VISIBLE);

								final ScrollView scrollView =
										(ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the scroll happens after the views are laid out.
									// An earlier scrollTo would be clamped to the unmeasured
									// height.
									scrollView.post(new Runnable() {
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}

							}
						} else {
							if (descriptionView != null) {
								descriptionView.setVisibility(View.GONE);
							}
							if (descriptionLineView != null) {
								descriptionLineView.setVisibility(View.GONE);
							}
							if (trackInfoTitleView != null) {
								trackInfoTitleView.setVisibility(View.GONE);
							}
						}

						return;
					}
				}
				break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist to a file
		if (playlistExpandable && !Radio261488_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		// Stop any async tasks
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbind the AudioService
		if (serviceBound) {
			// Only a completed binding is undone. Clearing both flags lets the next onStart bind
			// again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister the receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Look the views up again when the activity is shown again
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Non-null only when the refresh action is needed and the menu exists.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu existed. onCreateOptionsMenu honours it, and
	 * it is kept across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * With no menu item yet, the request is only recorded in startProgressWhenReady.
	 */
	private void showRefreshAction() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Only expandable lists keep the refresh action. Otherwise it is removed and refreshItem
		// cleared, so show and hide calls become no-ops.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		int itemId = menuItem.getItemId();

		switch (itemId) {
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track: {

				// This entry shows the no_current_track message whatever is playing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
				saveScroll();
				expandPlaylist();
				trackEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share: {
				// The service's now-playing text is used first, plus its shareable uri. Otherwise
				// the playlist's current item is used, and then the station name. For example, a
				// service playing "Song A" from a shareable uri shares the listening_to text
				// followed by a space and the uri.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null) {
						if (trackTitle.length() > 0) {
							if (!trackTitle.equals(getString(R.string.no_track))) {
								shareText = getString(R.string.listening_to, trackTitle);
							}
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = getListeningText(audioItem);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}

	/* --------------------------- */
	/* Audio Controls              */
	/* --------------------------- */

	private void updatePlayButtons(boolean isPlaying) {
		// The service's state counts only when it plays this activity's playlist. Exactly one of
		// play and pause is visible, with play shown whenever this list is not playing.
		boolean playing = isPlaying && isCurrentPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// True when the service holds this same playlist, paused or stopped included, not only
		// while audio is playing.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void updatePlaybackUi() {
		// Only when the service plays this activity's playlist
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}

			} else {
				setCurrentTime("0:00");
			}
			this.updatePlayButtons(audioService.isPlaying());
		}
	}

	/* --------------------------- */
	/* Preferences                 */
	/* --------------------------- */

	// Preferred playback source
	private PlayerType playerType = PlayerType.STREAM;

	/* --------------------------- */
	/* Seekbar                     */
	/* --------------------------- */

	private void setCurrentTime(String msg) {
		// The time view is looked up once and then reused.
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(msg);
		}
	}

	/* --------------------------- */
	/* Button Handlers             */
	/* --------------------------- */

	private String statusText;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void playTrack(final int index) {
		// The index is set before the adapter is read. The adapter shares this playlist, so
		// getItem sees the same list. A row the adapter has no item for ends the call with the
		// index already moved.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}

		if (audioItem == null) {
			return;
		}

		// Hands the list to the service and starts the PLAY action with the index. If the service
		// is not bound yet, the same intent is used to bind, and onServiceConnected refreshes the
		// UI.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			// Specify the index to immediately play.
			intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);

			startService(intent);

			trackTitleView = null;
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);

			} else {
				this.updatePlaybackUi();
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText keeps the last title for the saved state and for the no_track comparisons in
		// the receivers.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private static String trackEvent() {
		// Builds the event name from the activity type: "Radio" gives "radio_event".
		String type = "Radio".toLowerCase();
		String eventName = type + "_event";

		return eventName;
	}

	@Override
	public void onClick(final View targetView) {
		if (targetView == null) {
			return;
		}

		int viewId = targetView.getId();

		/**
		 * Play
		 */

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes the list's current index, or 0 without a list, and hands the
				// activity's list to the service first.
				intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
				startService(intent);

				trackEvent();
				getActivityTitleForAnalytics();
			}
		}

		/**
		 * Pause
		 */

		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction());
				startService(new Intent(intent.getAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction());
				startService(new Intent(intent.getAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {

			// When the service owns this list, prev and next go through the service. Otherwise
			// only the local index moves and the rows redraw, with no playback started.
			if (isCurrentPlaylistPlaying()) {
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
		} else if (viewId == R.id.next) {

			if (isCurrentPlaylistPlaying()) {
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
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
			// Toggles between SEQUENTIAL and SHUFFLE and shows the matching message.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
			// there is no list or no mode.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/* --------------------------- */
	/* Start the playlist manager  */
	/* --------------------------- */

	// Asks the playlist manager to save the current playlist
	private void savePlaylistToFile() {
		final Intent intent = new Intent("com.teldalio.musicradio.Radio261488.PlaylistManager.action.SAVE", null, this,
				Radio261488_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261488_playlist.json");

		// The playlist manager saves the playlist that is set as the loaded one
		Radio261488_PlaylistManager.setLoadedPlaylist(this.playlist);

		startService(intent);
	}

	private void loadPlaylist(long maxAge) {
		// The manager reads the saved file if it is younger than maxAge milliseconds. It answers
		// with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
		final Intent intent = new Intent("com.teldalio.musicradio.Radio261488.PlaylistManager.action.LOAD", null, this,
				Radio261488_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261488_playlist.json");
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	// True if the cached file with the given name exists
	private boolean isCacheFilePresent(String fileName) {
		// Needs the bound cache service to turn the name into a path. A null or empty name counts
		// as absent.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/* --------------------------- */
	/* Cache state synchronization */
	/* --------------------------- */

	// Brings the cache states of the playlist's items up to date
	final class CacheSyncTask extends AsyncTask {
		Radio261488 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean needsUpdate = false;

			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean networkEnabled = NetworkState.isConnected();

				if (owner.audioService != null) {
					boolean currentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// For another playlist, the empty item never matches a row, so no row counts
					// as current.
					AudioItem currentItem = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = owner.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null) {
							String cacheKey = audioItem.uri;
							boolean trackIsCurrent = audioItem.isSameAs(currentItem);

							if (owner.audioCacheService.isItemPresent(cacheKey)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(cacheKey);
								// A complete (pinned) entry whose file is gone loses its flag. A
								// DOWNLOADED entry gains the flag if its file exists and drops
								// back to NONE if it does not.
								if (cacheItem.pinned) {
									// A complete entry stays complete only while its
									// file still exists. Otherwise it is marked incomplete.
									boolean canStream = owner.isCacheFilePresent(cacheItem.fileName);
									if (!canStream) {
										owner.audioCacheService.setItemFlag(cacheKey, false);
										needsUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean canStream = owner.isCacheFilePresent(cacheItem.fileName);
									if (canStream) {
										owner.audioCacheService.setItemFlag(cacheKey, true);
									} else {
										owner.audioCacheService.setItemState(cacheKey, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}

								// Resume queued caching
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// Queued downloads resume only while the network is up and only
								// for downloadable items that are not live streams.
								if (networkEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										owner.audioCacheService.download(audioItem.uri);
									}
								} else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
										cacheItemState == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylist || !trackIsCurrent)) {
									owner.audioCacheService.setItemState(cacheKey, CacheItem.CacheState.STOPPED);
									needsUpdate = true;
								}
							}

							// The service's current row gets STREAMING, PLAYING or PAUSED from the
							// service. In any other state, continue skips it without setting
							// needsUpdate.
							if (currentPlaylist && trackIsCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemState(cacheKey, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemState(cacheKey, CacheItem.CacheState.PLAYING);
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemState(cacheKey, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								needsUpdate = true;
							}
						}
					}
				} else {
					// Without a service there is no current track, so only the file checks run.
					int trackCount = owner.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null) {
							String cacheKey = audioItem.uri;
							if (owner.audioCacheService.isItemPresent(cacheKey)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(cacheKey);
								if (cacheItem.pinned) {
									boolean canNotStream = !owner.isCacheFilePresent(cacheItem.fileName);

									if (canNotStream) {
										owner.audioCacheService.setItemFlag(cacheKey, false);
										needsUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean canStream = owner.isCacheFilePresent(cacheItem.fileName);

									if (canStream) {
										owner.audioCacheService.setItemFlag(cacheKey, true);
									} else {
										owner.audioCacheService.setItemState(cacheKey, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}
							}
						}
					}
				}
			}

			return needsUpdate;
		}

		@Override
		protected final void onPostExecute(final Object needsUpdate) {
			// The rows redraw only when the pass finished uncancelled, changed something and the
			// list still exists.
			if (!isCancelled() && ((Boolean) needsUpdate) && owner.recyclerView != null) {
				// Make sure the drawables are up to date
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
