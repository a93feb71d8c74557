/*
 * Shows a list of radio stations or tracks and plays them through a bound AudioService. Buttons,
 * list taps and context menu entries either send action intents to the service or change the local
 * Playlist. State and text updates from the service arrive as local broadcasts and update the
 * control bar. When the playlist is expandable, Radio261589_PlaylistManager loads, expands and
 * saves it, and reports back through PlaylistManagerReceiver. Setting a ringtone is a chain of
 * permission steps that carries pendingRingtoneType and pendingTrackIndex between callbacks.
 * onCreate must create localBroadcastManager before onStart registers the receivers, and onStop
 * undoes what onStart set up.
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

/**
 * Listens for clicks on its own control buttons, and for row clicks and context menu requests
 * passed up by PlaylistAdapter.
 */
public class Radio261589 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by all instances and used only by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Primary swatch colour from the toolbar. When set, it becomes the background of the music
	 * controls bar.
	 */
	private int swatchColor;
	/**
	 * Last text handed to setTrackTitle. It is kept in the saved instance state, and the stop
	 * handlers compare it with the no_track string to decide whether to clear the title.
	 */
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared only in onDestroy, so it can outlive an
	 * unbind. Every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * When null, the cache actions in the context menu fall back to starting AudioCacheService
	 * with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background cache reconciliation task. It is cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of the track info dialog. It is inflated once in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It survives recreation through the saved
	 * state and is reset to 0 for each new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * The fields from here to trackDescription are the texts shown in the track info dialog.
	 * setTrackInfo fills them, and they are saved and restored with the instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched while the "getting track info" dialog (id 3) is up. It is
	 * cleared once the result is shown or the fetch fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch for pendingItem. The progress dialog's cancel listener and onDestroy cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri that isNewHtml compares against. A live stream whose uri equals it skips the network
	 * lookup and shows an empty status.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the playlist manager service instead of being built in
	 * place. It controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready. It is reset
	 * to false after use and in onCreate.
	 */
	private boolean autoPlayRequested;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that showRefreshAction ran before the refresh menu item existed, so
	 * onCreateOptionsMenu can show it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh entry. It is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) should be shown and filled. Both of the dialog's
	 * dismiss paths clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader cacheStatus;
	/**
	 * Looked up lazily by resetSeekBar. While it is null, progress updates only change the time
	 * label.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Station id for the fallback share text. It stays -1 until onCreate asks StationNames for the
	 * default.
	 */
	int audioSourceId = -1;
	/**
	 * Menu group 1, 2 or 3 awaiting permission, with pendingTrackIndex as the row. Both are -1
	 * when nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused so that a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Overwritten by applyToolbarColor, which runs at the end of onCreate and again when the
	 * toolbar swatch arrives.
	 */
	private int toolbarColor = -0x20000001;
	private int toolbarAccent = -0x20000001;
	/**
	 * serviceBound is true between connect and unbind. serviceStarting stops onStart from calling
	 * bindService a second time while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These flags gate the ringtone, notification and alarm context menu entries and their
	 * handlers. Nothing in this class sets them to true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Visibility that the next blink tick will give the time label. It flips on every tick.
	 */
	private boolean timeVisible = false;
	/**
	 * Created during construction on the main thread. Task callbacks use it to post dialog changes
	 * back onto the main thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Row index passed in the "AutoPlayTrack" intent extra, or -1. It is played once, when the
	 * service or the list becomes ready, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * On connect, syncs the controls and then reconciles playlists. If the service has no
	 * playlist, it gets this one. If it holds the same playlist, this activity adopts the
	 * service's instance so that both share the current index and state. Any pending autoplay
	 * request is handled last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance is taken from the binder's serviceRef. The steps below check it
			// for null before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			syncPlaybackUi();
			// A paused service playing this playlist makes the time label blink, matching the
			// Paused handling in AudioServiceReceiver.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					// && binds tighter than ||, so this reads: stopped, or paused on a different
					// playlist. A service paused on this same playlist is left alone instead of
					// being restarted.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayRequested = false;
				} else if (autoPlayRequested) {
					playTrack(0);
					autoPlayRequested = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * On connect, stores the cache service and points it at its current and preload files. A
	 * disconnect drops cacheStatus.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio261589_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheStatus = null;
		}
	};
	/**
	 * Each tick flips the time label between visible and invisible. startTimeBlink starts it on
	 * pause, and resetTimeBlink stops it and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Reads the service position and shows it on the seek bar and time label. A position of -1
	 * shows "0:00". It reposts itself every 1000 ms only while the service reports playing, so the
	 * loop ends on its own once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();

					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * True only for the MEDIA_MOUNTED state, so a read-only mount counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Negative positions, such as a row that is no longer in the adapter, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The group id encodes the action and the item id carries the row position.
	 * onContextItemSelected decodes both. The track info entry appears only when the row has an
	 * item, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio261589_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
		if (primary != -1) {
			swatchColor = primary;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(secondary);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Saves the list scroll position and rebuilds the playlist from the resource arrays
		// through the manager.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		// Text is chosen in order. First comes the service's now-playing text plus a shareable
		// uri. Next comes the playlist's current item. Last comes the station name. For example,
		// an empty now-playing text with no shareable uri leaves text empty, so the station
		// fallback is used.
		case R.id.share: {
			String text = "";

			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				// The no_track placeholder is not treated as something being listened to.
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = getListeningText(playlist.getCurrentItem());
			}
			String shareText = text.length() == 0
					? getString(R.string.listening_to, StationNames.getName(this, audioSourceId)) : text;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);

		int category = item.getGroupId();

		switch (category) {
		// Group 6 stores the item and opens the progress dialog. onPrepareDialog then starts the
		// actual fetch.
		case 6:
			if (playlist != null) {
				AudioItem i = playlist.getItem(position);

				if (i != null) {
					pendingItem = i;
					showDialog(3); // DIALOG_GETTING_TRACK_INFO
				}
			}
			return true;
		// Menu groups 1 to 3 double as permission request codes.
		case 1:
			// If writing system settings is already allowed, or the platform predates that
			// permission, this goes straight to the storage permission step. Otherwise the
			// settings screen comes first and onActivityResult resumes from there.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			return true;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			return true;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			return true;
		case 4:
			// Shares one row's text, falling back to the station name when getListeningText yields
			// an empty string. Error toasts cover a missing playlist or item.
			if (shareAllowed) {
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem i = playlist.getItem(position);

					if (i != null) {
						String text = getListeningText(i);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, StationNames.getName(this, audioSourceId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;
		case 11:
			// Downloads a non-live track and starts it when the download ends. A play intent for
			// AudioService is wrapped in a PendingIntent together with a second PendingIntent that
			// reloads the playlist file. Each PendingIntent gets its own request code from
			// RequestCodes.next(), so the two are not merged into one.
			if (playlist != null) {
				AudioItem i = playlist.getItem(position);

				if (i != null && i.isDownloadable() && !i.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist currentlyLoaded = playlist;
					String title = i.title;

					Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
					if (currentlyLoaded != null) {
						playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentlyLoaded.id);
					}
					playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio261589_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
					}
					Intent loadPlaylist = Radio261589_PlaylistManager.createLoadIntent(this,
							"Radio261589_playlist.json");
					playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));
					PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoPlay == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					} else {
						// A bound cache service is called directly. Otherwise the same uri and
						// autoplay PendingIntent go to AudioCacheService as a DOWNLOAD intent.
						if (audioCacheService != null) {
							audioCacheService.downloadItem(i.uri, false, true, autoPlay);
						} else {
							Intent cacheIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", i.uri);
							cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", autoPlay);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
			}
			return true;
		case 12:
			// Download without autoplay. It is skipped for live streams and items that are not
			// downloadable.
			if (playlist != null) {
				AudioItem i = playlist.getItem(position);

				if (i != null && i.isDownloadable() && !i.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent cacheIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);

						cacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", i.uri);
						cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
						startService(cacheIntent);
					} else {
						audioCacheService.download(i.uri);
					}
				}
			}
			return true;
		case 13:
			// Cancelling needs the bound cache service. There is no intent fallback here.
			if (playlist != null && audioCacheService != null) {
				AudioItem i = playlist.getItem(position);

				if (i != null) {
					audioCacheService.cancelDownload(i.uri);
				}
			}
			return true;
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause applies only when the row is the current track of the playlist the service is
			// playing. Other rows do nothing.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		case 18:
			// For the row now playing, playback stops and its cached progress is reset to 0. For
			// any other row, only the progress is reset, and only if the cache service is bound.
			// The list is redrawn only when something changed.
			if (audioService != null && playlist != null) {
				boolean statusChanged = false;

				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
					}
					statusChanged = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(position), 0);
					statusChanged = true;
				}
				if (statusChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case 19:
			// Deletes the cached copy, either directly or through a DELETE intent when the cache
			// service is not bound.
			if (playlist != null) {
				AudioItem i = playlist.getItem(position);

				if (i != null) {
					if (audioCacheService == null) {
						Intent cacheIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);

						cacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", i.uri);
						startService(cacheIntent);
					} else {
						audioCacheService.deleteItem(i.uri);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
		case 3: // DIALOG_GETTING_TRACK_INFO
			if (pendingItem != null) {
				AudioItem i = pendingItem;

				// Live streams are queried for stream status, unless their uri equals lastBadHtml,
				// in which case an empty status is shown at once.
				if (i.type.isLiveStream()) {
					if (isNewHtml(i.uri)) {
						pendingItem = i;
						StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.Listener() {
							@Override
							public void onStreamStatus(StreamStatus info) {
								showTrackInfo(i, info);
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{ i.uri });
					} else {
						showTrackInfo(i, StreamStatus.empty());
					}
				} else {
					pendingItem = i;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(String title, String album, String artist, String year) {
							// A copy carries the tags, so the playlist item keeps its own title.
							AudioItem tags = new AudioItem();
							// An empty tag title falls back to the playlist item's title.
							tags.title = title.length() > 0 ? title : i.title;
							tags.album = album;
							tags.artist = artist;
							tags.year = year;
							tags.description = i.description;
							tags.uri = i.uri;
							showTrackInfo(tags, null);
						}
					};
					// Asset paths get the playlist folder as a prefix. For example, folder "music"
					// and uri "a.mp3" open "music/a.mp3".
					if (i.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String id = i.uri;
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								id = folder + "/" + id;
							}
							task.execute(new AssetFileDescriptor[]{ getAssets().openFd(id) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(dialogId);
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{ i.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override public void run() {
							removeDialog(3); // DIALOG_GETTING_TRACK_INFO
						}
					});
				}
			}
			break;
		case 2: // DIALOG_TRACK_INFO
			// Each optional section shows its heading, separator and text together only when its
			// field is non-empty. Otherwise all three are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						titleText.setText(trackTitle);
					} else {
						titleText.setText(R.string.track_has_no_title);
					}
				}
				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View separatorView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackArtist != null && trackArtist.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (separatorView != null) separatorView.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				labelView = trackInfoView.findViewById(R.id.album_heading);
				separatorView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (separatorView != null) separatorView.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				labelView = trackInfoView.findViewById(R.id.year_heading);
				separatorView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackYear != null && trackYear.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (separatorView != null) separatorView.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (separatorView != null) separatorView.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				labelView = trackInfoView.findViewById(R.id.description_heading);
				separatorView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)
						trackInfoView.findViewById(R.id.description_text);

				if (trackDescription != null && trackDescription.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the saved offset is applied after the view has been laid
							// out with its text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (separatorView != null) separatorView.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");

			stateFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter managerFilter = new IntentFilter(
					"com.teldalio.musicradio.Radio261589.PlaylistManager.broadcast.PLAYLIST_LOADED");

			managerFilter.addAction("com.teldalio.musicradio.Radio261589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.teldalio.musicradio.Radio261589.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.teldalio.musicradio.Radio261589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.teldalio.musicradio.Radio261589.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
			}
		}
		// audioService is not cleared in onStop, so after a restart this uses the earlier
		// reference until the new connection arrives.
		syncPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio261589_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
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
		// A null trackTitleView also makes the next syncPlaybackUi rewrite the title from the
		// service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio261589_PlaylistManager.
					readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;

		switch (id) {
		case 3: // DIALOG_GETTING_TRACK_INFO
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
			// request creates a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3); // DIALOG_GETTING_TRACK_INFO
					}
				}
			});
			dialog = progressDialog;
			break;
		case 2: // DIALOG_TRACK_INFO
			LayoutInflater inflater = LayoutInflater.from(this);

			// The view reference is kept so that onPrepareDialog and onSaveInstanceState can reach
			// its child views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									showingTrackInfo = false;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio261589_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			// With NO_ID as the inflated id, the inflated controls keep the id from the
			// radio_controls layout.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (audioSourceId == -1) {
			audioSourceId = StationNames.getDefaultId(this);
		}

		boolean haveCurrentTrack = false;

		if (savedInstanceState != null) {
			// Restores what onSaveInstanceState wrote. A restored pending item counts as a track
			// in progress.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			haveCurrentTrack = (pendingItem != null);
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();

		if (intent != null) {
			// -1 when the launching intent has no "AutoPlayTrack" extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayRequested = false;

		// If the manager is not already loading, an expandable playlist is loaded from its file.
		// Otherwise the playlist is built in place and shown at once.
		if (!Radio261589_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio261589_track_types,
					R.array.Radio261589_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				long maximumAgeMillis;

				// With nothing restored, the file may be up to 24 hours old (1000*60*60*24 =
				// 86,400,000 ms). When a dialog or a pending item was restored, 0 is passed
				// instead.
				if (!showingTrackInfo && !haveCurrentTrack) {
					maximumAgeMillis = 1000 * 60 * 60 * 24;
				} else {
					maximumAgeMillis = 0;
				}
				loadPlaylist(maximumAgeMillis);
			} else {
				// For a playlist that is not prebuilt, it is built straight from the resource
				// arrays and shown at once. The name here must match the one used in
				// expandPlaylist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.name = "Radio261589/radio_playlist_57";
				builder = builder.addTracks(this, R.array.Radio261589_track_files,
						R.array.Radio261589_track_titles, R.array.Radio261589_track_descriptions,
						R.array.Radio261589_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, no second load is started. The flags are set only on a
			// fresh start, and the refresh progress is shown if an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio261589_track_types,
						R.array.Radio261589_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio261589_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks for the theme's toolbar text colour.
		applyToolbarColor(-1);
	}

	/**
	 * Compares playlists with isSameAs only. It does not check whether playback is active.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();

		if (viewId == R.id.play) {

			if (audioService != null) {
				// The playlist is handed over before the intent, so that the index refers to it.
				// With no playlist, index 0 is sent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());

				playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {

			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());

				startService(pauseIntent);
			}
		} else if (viewId == R.id.stop) {

			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				startService(stopIntent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());

				startService(prevIntent);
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
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());

				startService(nextIntent);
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
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or repeat
			// mode counts as OFF.
			Playlist.RepeatMode next = Playlist.RepeatMode.OFF,
					pre = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : next;

			switch (pre) {
			case OFF:
				next = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(next, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				next = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(next, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				next = Playlist.RepeatMode.OFF;
				setRepeatMode(next, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String htmlId) {
		return htmlId != null && !htmlId.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog swap to the main thread, since the
	 * callback may come from a task. The progress dialog is removed, the fields are filled and the
	 * info dialog is shown.
	 */
	private void showTrackInfo(AudioItem item, StreamStatus status) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3); // DIALOG_GETTING_TRACK_INFO
					setTrackInfo(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2); // DIALOG_TRACK_INFO
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null status, or one that is the same object as StreamStatus.empty(), gives the plain item
	 * title and no stream section. Otherwise the stream text lists online state, current and
	 * unique listeners, peak, maximum and bitrate on separate lines.
	 */
	private void setTrackInfo(AudioItem item, StreamStatus status) {
		String shoutcastText;

		if (status != null && status != StreamStatus.empty()) {
			String separator = System.getProperty("line.separator");

			// If a current song is present, it goes below the title after a blank line, for
			// example "Title", a blank line, then "Song".
			trackTitle = status.getSongTitle().length() > 0
					? item.title + separator + separator + status.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(status.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(status.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(status.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
					.toString();
		} else {
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		trackArtist = item.artist;
		trackAlbum = item.album;
		trackYear = item.year;
		trackDescription = item.description;
	}

	/**
	 * Collapses the refresh progress view if the menu item exists and cancels any deferred start.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Without a menu item yet, the request is remembered, and onCreateOptionsMenu starts the
	 * progress when the item exists.
	 */
	void showRefreshAction() {
		boolean startLater;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	/**
	 * Asks the manager to read the playlist file. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	void loadPlaylist(long maxAgeMillis) {
		Intent playlistIntent = new Intent("com.teldalio.musicradio.Radio261589.PlaylistManager.action.LOAD",
				null, this, Radio261589_PlaylistManager.class);

		playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
				"Radio261589_playlist.json");
		playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Hands the manager an empty playlist carrying this name and the current modes through its
	 * static setter. The manager fills it from the four resource arrays, saves it, and replies
	 * with PLAYLIST_EXPANDED. The intent uses the application context.
	 */
	void expandPlaylist() {
		Intent playlistIntent = new Intent("com.teldalio.musicradio.Radio261589.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio261589_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.name = "Radio261589/radio_playlist_57";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio261589_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio261589_track_files);
		playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio261589_track_titles);
		playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio261589_track_descriptions);
		playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio261589_track_types);
		playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
				"Radio261589_playlist.json");
		playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		showRefreshAction();
	}

	void savePlaylist() {
		Intent playlistIntent = new Intent("com.teldalio.musicradio.Radio261589.PlaylistManager.action.SAVE",
				null, this, Radio261589_PlaylistManager.class);

		playlistIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
				"Radio261589_playlist.json");
		// The static setter must run before startService, so that the service finds the playlist
		// to save.
		Radio261589_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Gives newPlaylist to the service while keeping the service's position. If the service
	 * playlist does not match the current one but isSameAs newPlaylist, the current item is looked
	 * up in newPlaylist, first by item and then by uri. If the service playlist matches neither,
	 * nothing is handed over. For example, a service on index 4 whose item sits at index 2 in
	 * newPlaylist makes index 2 current.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so that the row indicators
				// stay accurate.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Creates the adapter the first time, or swaps its playlist later, and restores the saved
	 * scroll position. Autoplay then follows the same stopped, or paused-elsewhere, rule as
	 * onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio261589));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Nothing more happens without an autoplay request.
				if (!autoPlayRequested) {
					return;
				}
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
					playTrack(0);
				}
			}
			autoPlayRequested = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Shared preferences file that stores the chosen shuffle and repeat modes.
		return getSharedPreferences("com.teldalio.musicradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Prefers the local playlist's mode, then the service's mode, then SEQUENTIAL when neither
	 * exists.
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
	 * Sets the mode on both the local and the service playlist objects, because they can be
	 * different instances. It then saves the mode name and shows a toast only when a message is
	 * given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its setter, and the local playlist gets it directly. The
	 * mode name is saved, and a toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads "listIndex" from the activity's private preferences. The default is 0, the top of the
	 * list.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first fully visible row. When no row is fully visible, -1 becomes 0. The
	 * playlist's playback state and current index are stored alongside it.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * With -1, the colour comes from the toolbar theme's text colour. If the theme attribute does
	 * not resolve, toolbarColor keeps its previous value. The accent is derived from the theme
	 * with toolbarColor as the fallback. The control icons are tinted and the title and time
	 * labels are coloured.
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
		toolbarAccent = toolbarColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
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
	 * Stops the blink timer and makes the time label visible, so the label does not stay hidden
	 * after a blink.
	 */
	private void resetTimeBlink() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Also looks up the seek bar on first use, and writes "0:00" to the time label.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * False when the cache service is not bound or the name is empty. Otherwise it checks the file
	 * at the path the cache service gives for that name.
	 */
	boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes update the
	 * title, buttons, blink and seek bar, and then redraw the list so that row indicators follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			} else if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
				intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTimeBlink();
					if (seekBar != null)
						seekBar.setProgress(0);

					setTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					resetTimeBlink();
					// Stopped clears the title unless it already shows the no_track text.
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					resetTimeBlink();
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
			} else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text that arrives while the service
				// is stopped clears the title instead, unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.
						getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);

			} else if (!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");

				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's playlist, reset repeat to OFF and keep the
		 * shuffle mode. isPlaying and shuffleMode are computed before the playlist field is
		 * replaced, so they describe the old playlist. LOADED also saves the playlist back and
		 * resyncs the controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.teldalio.musicradio.Radio261589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio261589_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.teldalio.musicradio.Radio261589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.teldalio.musicradio.Radio261589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio261589_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					// No save is needed here, because the expansion request already asked the
					// manager to save after expanding.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.teldalio.musicradio.Radio261589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.teldalio.musicradio.Radio261589.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the refresh progress. Other statuses are ignored.
				String statusString = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");

				if (statusString != null) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with the service's playback, off the main
	 * thread. It holds the activity, and after the work it redraws the list only if it was not
	 * cancelled and something changed.
	 */
	final class CacheSyncTask extends
			AsyncTask<Object, Object, Object> {
		Radio261589 activity;

		CacheSyncTask(Radio261589 activity) {
			this.activity = activity;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean online = NetworkState.isConnected();

				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared against an empty
					// item instead of a real current item.
					AudioItem currentItem = playingThis ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item == null) continue;

						String id = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (activity.audioCacheService.isItemPresent(id)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(id);
							// A pinned item stays flagged only while its cached file
							// exists. Otherwise the flag is cleared.
							if (cacheItem.pinned) {
								boolean cached = activity.cachedFileExists(cacheItem.fileName);
								if (!cached) {
									activity.audioCacheService.setItemFlag(id, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cached = activity.cachedFileExists(cacheItem.fileName);
								if (cached) {
									activity.audioCacheService.setItemFlag(id, true);
								} else {
									activity.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items are downloaded only when online and only if
							// downloadable and not live.
							if (online && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								// A playing or streaming state left on an item the service is not
								// playing becomes STOPPED.
								if (!playingThis || !isCurrentItem) {
									activity.audioCacheService.setItemState(id, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item's state mirrors the service: STREAMING or PLAYING while
						// playing, and PAUSED while paused.
						if (playingThis && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(id, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemState(id, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(id, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the service, only the file checks run.
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item == null) continue;

						String id = item.uri;

						if (activity.audioCacheService.isItemPresent(id)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(id);
							if (cacheItem.pinned) {
								boolean cached = activity.cachedFileExists(cacheItem.fileName);
								if (!cached) {
									activity.audioCacheService.setItemFlag(id, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cached = activity.cachedFileExists(cacheItem.fileName);
								if (cached) {
									activity.audioCacheService.setItemFlag(id, true);
								} else {
									activity.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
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
	}

	/**
	 * Acts only when the service holds this playlist. The title is rewritten only when
	 * trackTitleView is null, which happens on first use or after onStop or playTrack. While
	 * playing, the progress loop starts after 1000 ms.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();

				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Stores the request, then asks for the storage permission, showing a rationale dialog first
	 * when the platform suggests one. The request code is the menu group (1 to 3). If the
	 * permission is already granted, the group maps straight to ringtone types 1, 2 and 4, and the
	 * pending fields are cleared.
	 */
	private void requestRingtonePermission(int ringtoneType, int position) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;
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
								ActivityCompat.requestPermissions(Radio261589.this, new String[]{
									Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								// pendingRingtoneType and pendingTrackIndex will be cleared
								// by this.onRequestPermissionsResult().
								break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Radio261589.this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
				// pendingRingtoneType and pendingTrackIndex will be cleared
				// by this.onRequestPermissionsResult().
			}
		} else {
			switch (ringtoneType) {
			case 1:
				setAsRingtone(position, 1);
				break;
			case 2:
				setAsRingtone(position, 2);
				break;
			case 3:
				setAsRingtone(position, 4);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Accepts the setAsRingtone types 1, 2 and 4, not the menu group 3. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;

		switch (ringtoneType) {
		case 1:
			nameId = R.string.ringtone;
			break;
		case 2:
			nameId = R.string.notification_sound;
			break;
		case 4:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for a phone ringtone (type 1). Each failure shows its own toast. On success,
	 * the item, folder and type go to SetRingtoneService.
	 */
	private void setAsRingtone(int newIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(newIndex)) {
					item = playlist.getItem(newIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent setIntent = new Intent(this, SetRingtoneService.class);

						setIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so that the text survives in the saved
	 * state.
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
	 * Play and pause are never visible together. Pause shows only while playing and while the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingAndCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingAndCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingAndCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The item is read through the adapter, so nothing plays without one. The same play intent is
	 * used to bind when not yet bound. Otherwise the controls are synced at once, and the cleared
	 * trackTitleView makes that sync rewrite the title.
	 */
	private void playTrack(int newIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(newIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(newIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio261589.this,
					audioService.getClass());

			playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", newIndex);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. Back or
	 * outside taps go to cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();

		dialog.show();
	}

	/**
	 * Looks up the time label on first use. The text is dropped if the layout has no such view.
	 */
	private void setTimeText(String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * Empty messages are ignored. Otherwise the single reused Toast is updated and shown.
	 */
	private void showToast(String message) {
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
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the request, then on OK opens the system write-settings screen for this package with
	 * request code 50, which onActivityResult handles. Cancel, back or any other button clears the
	 * pending fields.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

					intent.setData(Uri.parse("package:com.teldalio.musicradio"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Builds a share text such as "Song (Artist, 1999)" when the title is "Song", the artist is
	 * "Artist", the album is empty and the year is "1999". The uri is appended when hasShareableUri is
	 * true. An item with no title uses its uri instead.
	 */
	private String getListeningText(AudioItem item) {
		String firstAndLast = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Without an artist, the parentheses start with the album or the year. For
				// example, album "Live" and year "2001" give "Song (Live, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					firstAndLast += item.title + " (";
					if (hasArtist) {
						firstAndLast += artist;
						if (hasAlbum) {
							firstAndLast += ", " + album;
						}
						if (hasYear) {
							firstAndLast += ", " + year;
						}
					} else if (hasAlbum) {
						firstAndLast += album;
						if (hasYear) {
							firstAndLast += ", " + year;
						}
					} else if (hasYear) {
						firstAndLast += year;
					}
					firstAndLast += ")";
				} else {
					firstAndLast += item.title;
				}
				if (item.hasShareableUri()) {
					if (firstAndLast.length() > 0) {
						firstAndLast += " ";
					}
					firstAndLast += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				firstAndLast = item.uri;
			}
		}
		// The result is always wrapped in the listening_to string. A null item, or one with
		// neither title nor uri, passes an empty string as the argument.
		return getString(R.string.listening_to, firstAndLast);
	}

}
