/*
 * Runs a radio playlist screen. It gets its playlist either built directly from resource arrays or
 * loaded and expanded by Radio261558_PlaylistManager, lists it in a RecyclerView, and controls a
 * bound AudioService mostly by sending it action intents. Manager results arrive as local
 * broadcasts in PlaylistManagerReceiver, which swaps in the new playlist, syncs it into the
 * service and refreshes the adapter. AudioServiceReceiver, progressRunnable and the blink timer
 * keep the title, time, seek bar and play/pause buttons in step with the service. Binding and
 * receiver registration happen in onStart and are undone in onStop, and audioService stays null
 * until the connection callback runs.
 */
package com.teldalio.musicradio;

import android.Manifest;
import android.annotation.SuppressLint;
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

/**
 * Implements the adapter's click and context-menu callbacks, so a row tap reaches onItemClick and
 * a long press reaches onCreateContextMenu with the row's playlist index.
 */
public class Radio261558 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private static boolean enabled = true;
	private static final String EVENT_SUFFIX = "_event";
	/**
	 * File name handed to the playlist manager for load, save and expand, and used to build the
	 * pending reload intent attached to download-then-play requests.
	 */
	private static final String PLAYLIST_FILENAME = "Radio261558_playlist.json";
	/**
	 * Preloaded by the cache service in cacheConnection right after it switches its current file.
	 */
	private static final String CACHE_FILENAME = "Radio261558_cache.dat";

	/**
	 * Ids for the managed dialogs: showing WAITING_DIALOG starts the info lookup in
	 * onPrepareDialog, and the lookup's result is shown with SHOW_TRACK_INFO_DIALOG.
	 */
	public static final int SHOW_TRACK_INFO_DIALOG = 2;
	public static final int WAITING_DIALOG = 3;

	/**
	 * Bundle key for statusText, written in onSaveInstanceState and read back in onCreate so the
	 * title survives recreation.
	 */
	public static final String TRACK_TITLE_KEY = "StatusText";

	/**
	 * Replaced by the manager's playlist in PlaylistManagerReceiver, or by the service's own
	 * instance in onServiceConnected when the two are the same list; null until one of those paths
	 * or onCreate sets it.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Both set only by cacheConnection callbacks; audioCacheService stays null until the cache
	 * connection reports in.
	 */
	private boolean audioCacheServiceBound;
	private TrackInfoLoader cacheServiceClient;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so its background loop stops between items.
	 */
	private CacheSyncTask cacheSyncTask;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	protected LinearLayoutManager layoutManager;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a refresh request made before the menu item existed; onCreateOptionsMenu starts
	 * the progress view when this is set.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. When the permission is now granted
	 * and a sound request is pending, that request is retried; when it is still denied the pending
	 * pair is cleared so a later result cannot act on it.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS_MANAGE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				// -1 in either field means no request is waiting.
				if (pendingType != -1 && pendingIndex != -1) {
					setSoundWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
			break;
		}
		// Called for every request code so the base activity still sees results it started itself.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio261558_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The context menu group and track index waiting on a permission; -1 in both means nothing is
	 * pending. Set by requestWriteSettingsPermission and setSoundWithPermission, cleared after the
	 * grant is used or refused.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop are forwarded to the service as action intents. Previous and next go to
	 * the service only while it plays this playlist; otherwise they move the local playlist cursor
	 * and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
	 * back to OFF.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist before the play intent so that TRACK_INDEX
					// refers to it; with no playlist the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// isPlayingCurrentPlaylist is true only with a non-null audioService, so the
				// service is available inside this branch.
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					// The cursor moved without the service, so the rows must be redrawn to show
					// the new current track.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL is treated as on, so the next tap sets
				// SEQUENTIAL; only SEQUENTIAL switches to SHUFFLE.
				final Playlist.ShuffleMode oldMode = getShuffleMode();
				if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// With no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK
				// and setRepeatMode still pushes and stores it.
				final Playlist.RepeatMode oldMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (oldMode) {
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
	 * Last title shown; saved across recreation and compared against the no_track string when
	 * playback stops.
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	/**
	 * The item id carries the track index chosen in onCreateContextMenu and the group id picks the
	 * action; an index of -1 or an unknown group falls through to the base class. Every known
	 * group returns true, even when its checks lead to no action.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int index = item.getItemId();
		if (index != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
			case CONTEXT_MENU_RINGTONE_GROUP_ID:
				// Write-settings permission is checked first; setSoundWithPermission then checks
				// storage permission. Without write-settings the request is remembered and the
				// user is sent to the system screen, and onActivityResult resumes it.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(CONTEXT_MENU_RINGTONE_GROUP_ID, index);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_GROUP_ID, index);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, index);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, index);
					}
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND_GROUP_ID:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(CONTEXT_MENU_ALARM_SOUND_GROUP_ID, index);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND_GROUP_ID, index);
					}
				}
				break;
			case CONTEXT_MENU_SHOW_TRACK_INFO_GROUP_ID:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// onPrepareDialog for WAITING_DIALOG reads pendingItem and starts the
						// lookup for it.
						pendingItem = audioItem;
						showDialog(WAITING_DIALOG);
					}
				}
				break;
			case CONTEXT_MENU_SHARE_GROUP_ID:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = buildListeningText(audioItem);
							if (text.length() == 0) {
								// Falls back to the station name for stationId when the built text
								// is empty.
								text = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
			case CONTEXT_MENU_START_DOWNLOAD_BEFORE_PLAYING_GROUP_ID:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Download-then-play: the play intent for this track is wrapped in a
						// PendingIntent that the cache service fires when the download ends. Each
						// PendingIntent gets its own request code from RequestCodes.next(),
						// because with flags 0 Android treats intents differing only in extras as
						// the same PendingIntent and would keep the older extras.
						final int requestCode = RequestCodes.next();
						final Playlist pl = playlist;
						final String titleToUse = audioItem.title;

						final Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this,
								AudioService.class);

						playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio261558_PlaylistManager.getActionPrefix());

						if (titleToUse != null && !titleToUse.isEmpty()) {
							playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", titleToUse);
						}

						// The service also receives a pending reload intent so it can load the
						// playlist from PLAYLIST_FILENAME when it needs it.
						final Intent loadIntent = Radio261558_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
						final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
								loadIntent, 0);
						playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent,
								0);

						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent that starts the cache service.
							if (audioCacheService != null) {
								audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
							} else {
								final Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
								intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			// Plain download with autoplay off; like the case above it skips live streams and
			// items that are not downloadable.
			case CONTEXT_MENU_DOWNLOAD_NO_AUTP_GROUP_ID:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							final Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
				if (playlist != null) {
					// Cancelling needs a bound cache service; there is no intent fallback here.
					if (audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case CONTEXT_MENU_START_PLAYING_GROUP_ID:
			// Both groups start the chosen track through playTrack.
			case CONTEXT_MENU_GO_TO_LIST_GROUP_ID:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE_GROUP_ID:
				if (audioService != null && playlist != null) {
					// Pause and stop act only when this row is the current track of the playlist
					// the service holds; other rows are ignored.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_STOP_GROUP_ID:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						final Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Resets the saved progress of the row to 0. If it is the service's current track,
			// playback is stopped first. na records whether anything changed so the list is
			// redrawn only then.
			case CONTEXT_MENU_START_OVER_GROUP_ID:
				if (audioService != null && playlist != null) {
					boolean na = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						na = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						na = true;
					}

					if (na) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_DELETE_DOWNLOAD_GROUP_ID:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Delete goes straight to a bound cache service, or as a DELETE intent
							// that starts it.
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							final Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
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
		return super.onContextItemSelected(item);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the title is still saved and
	 * restored. The view lookup is cached until onStop or playTrack clears it.
	 */
	private void setTrackTitle(final String newTitle) {
		statusText = newTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	private void setCurrentTime(final String newCurrentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(newCurrentTime);
		}
	}

	/**
	 * Order matters: controls are inflated and wired, the list is set up, saved state is restored,
	 * and only then is the playlist source chosen, since that choice reads the restored flags.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio261558_activity_title);

		// The stub is replaced by radio_controls; NO_ID lets the inflated root keep the id given
		// in its own layout. If inflation yields nothing the stub is hidden.
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			final View musicControlsLayout = musicControls.inflate();
			if (musicControlsLayout == null) {
				musicControls.setVisibility(View.GONE);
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

		// stationId starts at -1 for each new instance, so onCreate takes the default station id.
		if (stationId == -1) {
			stationId = StationNames.getDefaultId(this);
		}

		// True when an info dialog was showing or a lookup was in progress before recreation; it
		// makes the playlist load below ask for a max age of 0 instead of one day.
		boolean hadTrackInfoTask = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
			hadTrackInfoTask = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			pendingItem = savedInstanceState.getParcelable(TRACK_INFO_TASK_KEY);
			if (pendingItem != null) {
				hadTrackInfoTask = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(TRACK_TITLE_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// Track index to play once playlist and service are ready; -1 means none.
			// updateAdapter or onServiceConnected consumes it.
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
		}
		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded through it and the refresh
		// action is offered; otherwise the playlist is built here from the resource arrays and
		// shown at once. When the manager is busy, only the flags are set and progress starts if
		// it is expanding.
		if (!Radio261558_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio261558_track_types,
					R.array.Radio261558_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAge;
				if (showingTrackInfo || hadTrackInfoTask) {
					maxAge = 0;
				} else {
					// 24 × 60 × 60 × 1000 = 86,400,000 ms.
					maxAge = 24 * 60 * 60 * 1000L; // One day
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
				plb.name = "Radio261558/radio_playlist_28";
				final Playlist.PlaylistBuilder resourceBuilder = plb.addTracks(this, R.array.Radio261558_track_files,
						R.array.Radio261558_track_titles, R.array.Radio261558_track_descriptions,
						R.array.Radio261558_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				updateAdapter();
			}
		} else {
			// On recreation the flags came from the bundle, so they are recomputed only on a fresh
			// start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio261558_track_types,
						R.array.Radio261558_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio261558_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 equals 0xFFFFFFFF, the value applyColors treats as no swatch color, so the theme's
		// toolbar text color is used until a swatch arrives.
		applyColors(-1);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
	 * before each showing. Both OK and cancel clear showingTrackInfo so the dialog is not reopened
	 * after recreation.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
		case SHOW_TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface iface, final int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface iface) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;

		case WAITING_DIALOG:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface iface) {
					// Cancelling the wait stops the lookup and discards the dialog and
					// pendingItem, so nothing is shown when the task would have finished.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(WAITING_DIALOG);
					}
				}
			});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share appears as an action icon when showShareAction is set and is removed from the menu
		// otherwise.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept so startRefreshing and stopRefreshing can expand and collapse its
		// action view; a refresh requested before the menu existed starts here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels the lookup so its callback does not post dialog work to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// This screen always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.refresh:
			// Saves the list position and playback state before asking the manager to rebuild the
			// playlist.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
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

		// The shuffle items leave handled false, so the base class also receives them after the
		// mode changes.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share:
			String text = "";
			// A service with a track supplies the now-playing text. Otherwise the playlist's current
			// item is used if one is selected (index not -1).
			if (audioService != null && audioService.hasTrack()) {
				final String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}

				final AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				final AudioItem audioItem = playlist.getCurrentItem();
				text = buildListeningText(audioItem);
			}

			// The station name is used when neither the service nor the playlist supplied text.
			if (text.length() == 0) {
				text = getString(R.string.listening_to, StationNames.getName(this, stationId));
			}

			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			handled = true;
			break;
		}
		if (handled) {
			return handled;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and playback state on every pause; restoreScrollPosition reads the
	 * position back in updateAdapter.
	 */
	@Override
	public void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * For SHOW_TRACK_INFO_DIALOG each section is filled from the trackInfo fields, hiding heading,
	 * divider and text together when a field is null or empty. For WAITING_DIALOG the lookup for
	 * pendingItem starts here, so showing that dialog is what starts the work.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == SHOW_TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String textToUse = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					textView.setText(textToUse);
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scrolling is posted so the saved offset is applied after the new text
						// has been laid out.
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == WAITING_DIALOG) {
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				// Live streams query stream status unless their uri equals lastBadHtml, in which
				// case the item is shown with the empty status and no query is made.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						final StreamInfoTask2.Listener callback = new StreamInfoTask2.Listener() {
							@Override
							public void onStreamStatus(final StreamStatus status) {
								// showTrackInfo posts its UI work through the handler, so it can
								// be called from the task's callback.
								showTrackInfo(audioItem, status);
							}
						};
						trackInfoTask = new StreamInfoTask2(callback);
						trackInfoTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, StreamStatus.empty());
					}
				} else {
					pendingItem = audioItem;

					final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(final String title, final String album, final String artist, final String year) {
							// A copy carries the tags, so the playlist item keeps its own title.
							final AudioItem tags = new AudioItem();
							tags.title = title.length() > 0 ? title : audioItem.title;
							tags.album = album;
							tags.artist = artist;
							tags.year = year;
							tags.description = audioItem.description;
							showTrackInfo(tags, null);
						}
					};
					// Asset tracks are read from the asset folder, prefixed by the playlist folder
					// when one is set: folder "music" and uri "a.mp3" open "music/a.mp3", an empty
					// folder opens "a.mp3".
					if (audioItem.isAsset()) {
						trackInfoTask = new AssetInfoTask(callback);
						try {
							final String url = audioItem.uri;
							final String folder = playlist != null ? playlist.folder : null;
							final String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
							((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(path));
						} catch (final IOException e) {
							// When the asset cannot be opened, the wait dialog is replaced by the
							// item's own fields, posted to run after this preparation returns.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(WAITING_DIALOG);
										fillTrackInfo(audioItem, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(SHOW_TRACK_INFO_DIALOG);
									}
								});
							}
						}
					} else {
						// Remaining non-live items are queried by uri through StreamInfoTask.
						trackInfoTask = new StreamInfoTask(callback);
						trackInfoTask.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the wait dialog is removed on
				// a later turn of the handler.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(WAITING_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * Clears the task state at once so a repeat request starts fresh, then on the UI thread swaps
	 * the wait dialog for the info dialog with scroll reset to the top.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamStatus status) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(WAITING_DIALOG);
					fillTrackInfo(audioItem, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * With no status, or the empty() status, the item's title, tags and description are shown. With
	 * a status, its song title is appended to the title after a blank line, and listener and
	 * bitrate lines fill the stream section.
	 */
	private void fillTrackInfo(final AudioItem audioItem, final StreamStatus status) {
		String shoutcast;
		// StreamStatus.empty() is compared by reference. Example: title "Morning Show" with song
		// "Song A" becomes "Morning Show", two line separators, then "Song A"; a non-zero online
		// value picks the online label.
		if (status != null && status != StreamStatus.empty()) {
			final String line = System.getProperty("line.separator");
			trackInfoTitle = status.getSongTitle().length() > 0
					? audioItem.title + line + line + status.getSongTitle()
					: audioItem.title;
			shoutcast = new StringBuilder()
					.append(getString(status.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(line)
					.append(getString(R.string.metadata_current_listeners, status.currentListeners,
							status.uniqueListeners)).append(line)
					.append(getString(R.string.metadata_peak_listeners, status.peakListeners)).append(line)
					.append(getString(R.string.metadata_max_listeners, status.maxListeners)).append(line)
					.append(getString(R.string.metadata_bitrate, status.bitrate))
					.toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = audioItem.artist;
		trackInfoAlbum = audioItem.album;
		trackInfoYear = audioItem.year;
		trackInfoDescription = audioItem.description;
	}

	/**
	 * The request codes are the group ids 1 to 3, because setSoundWithPermission passes the group
	 * id as the request code. The sound is set only when the first result is granted, and the
	 * pending pair is cleared for every result, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case ALARM_SOUND_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * On return from the stopped state an expandable playlist is refreshed from the manager's
	 * saved status: EXPANDED expands again, SAVED reloads with a one-day max age, and any other
	 * status leaves the list as is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Radio261558_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L); // One day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * pendingItem is saved as a Parcelable so onCreate can treat a lookup in progress as one to
	 * redo. The scroll offset is read from the dialog only while it is showing; otherwise the last
	 * stored value is written unchanged.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingItem != null) {
			bundle.putParcelable(TRACK_INFO_TASK_KEY, pendingItem);
		}
		bundle.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		bundle.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		bundle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		bundle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		bundle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		bundle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		bundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		bundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		bundle.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
		bundle.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		bundle.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		bundle.putString(TRACK_TITLE_KEY, statusText);
	}

	/**
	 * Binds to the audio service at most once, guarded by serviceBound and serviceBinding, and
	 * registers the three receivers only if onStop has cleared them. syncPlaybackUi does nothing
	 * while audioService is null.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
			// The start intent asks for player type 3, the same value the other play paths send.
			intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Status broadcasts from the audio service; AudioServiceReceiver ignores them unless
			// the service plays this playlist.
			final IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Results of load, expand and save requests from the playlist manager, plus its
			// errors.
			final IntentFilter filter = new IntentFilter(
					"com.teldalio.musicradio.Radio261558.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.teldalio.musicradio.Radio261558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.teldalio.musicradio.Radio261558.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.teldalio.musicradio.Radio261558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.teldalio.musicradio.Radio261558.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		syncPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds and unregisters everything registered in onStart, and collapses the
	 * refresh view. audioService itself is kept until onDestroy.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio261558_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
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

		// Clearing these makes the next syncPlaybackUi refresh the title, since it sets the title
		// only when trackTitleView is null, and makes the Stopped case look the seek bar up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int swatchBodyTextColor) {
		// 0xFFFFFFFF, which is also -1, means no usable swatch color; the control strip keeps its
		// background then.
		if (swatchColor != 0xFFFFFFFF) {
			toolbarColor = swatchColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(swatchBodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background color taken from the toolbar swatch for the control strip.
	 */
	private int toolbarColor;
	/**
	 * Default text and icon color; 0xDF alpha makes it slightly translucent white.
	 */
	private int textColor = 0xDFFFFFFF;

	/**
	 * Text color comes from the swatch unless it is the 0xFFFFFFFF sentinel, else from the toolbar
	 * theme; the accent is taken from the theme with the text color as its fallback. Play, pause
	 * and stop icons are tinted with SRC_IN so only their shapes take the color.
	 */
	private void applyColors(final int swatchBodyTextColor) {
		if (swatchBodyTextColor != 0xFFFFFFFF) {
			textColor = swatchBodyTextColor;
		} else {
			final int toolBarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolBarThemeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolBarThemeResId));
			}
		}
		accentColor = textColor;
		final int toolBarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolBarThemeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolBarThemeResId), textColor);
		}

		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(textColor);
		}

		final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(textColor);
		}

		final ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private int accentColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set only by the connection callback; serviceBinding is set when a bind
	 * starts. Together they keep onStart from binding twice before the callback arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	@Override
	public void onItemClick(final int index) {
		// Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item's id is the row index, which onContextItemSelected reads back. Only track
	 * info, ringtone, notification, alarm and share entries are added here; ringtone also needs
	 * telephony, and an invalid index gives an empty menu.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu contextMenu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_MENU_SHOW_TRACK_INFO_GROUP_ID, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				contextMenu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(CONTEXT_MENU_ALARM_SOUND_GROUP_ID, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(CONTEXT_MENU_SHARE_GROUP_ID, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Text for the info dialog, kept in fields so it survives recreation through the bundle;
	 * showingTrackInfo tells onPrepareDialog to fill the dialog.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info lookup is running or about to start; cleared when the result is shown or the
	 * wait is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile so a value written on one thread is seen by isNewHtml on another.
	 */
	volatile String lastBadHtml;

	/**
	 * Gates for context menu entries and their actions; only share and the share action start
	 * enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Station whose name is used in share text when nothing else is available.
	 */
	int stationId = -1;

	/**
	 * True only for a non-null string that differs from lastBadHtml; while lastBadHtml is null
	 * every non-null string counts as new.
	 */
	private boolean isNewHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * False without a bound cache service or with a null or empty file name; otherwise checks the
	 * file at the path the cache service reports.
	 */
	private boolean cachedFileExists(final String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist; maxAgeMillis is passed through unchanged.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("com.teldalio.musicradio.Radio261558.PlaylistManager.action.LOAD", null,
				Radio261558.this, Radio261558_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Stores the pending request, then asks the user; OK opens the system write-settings screen
	 * for this package with request code 50, handled in onActivityResult. Cancel, back or any
	 * other button clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int groupId, final int position) {
		pendingType = groupId;
		pendingIndex = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.teldalio.musicradio"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_MANAGE_WRITE_SETTINGS);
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
					public void onCancel(final DialogInterface iface) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Below API 23 writing settings is not a runtime permission, so true is returned.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			final boolean canWriteSettings = Settings.System
					.canWrite(Radio261558.this);
			return canWriteSettings;
		}
		return true;
	}

	private void showPermissionDialog(final String text, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which value.
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		dialog.create().show();
	}

	/**
	 * Pushes the mode to the service and the local playlist, then stores it under REPEAT_MODE.
	 * PlaylistManagerReceiver resets a newly received playlist to OFF.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newValue, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newValue);
		}
		if (playlist != null) {
			playlist.repeatMode = newValue;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newValue.name());
				// commit writes synchronously, so the value is stored before the message shows.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist, which may be the same
	 * object, and stores it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode newValue, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = newValue;
		}

		Playlist pl = null;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		}
		if (pl != null) {
			pl.shuffleMode = newValue;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newValue.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * Storage permission comes next after write-settings. Without it, a rationale dialog or a
	 * direct request follows, using the group id as request code, e.g. ringtone group 1 matches
	 * RINGTONE_PERMISSION_REQUEST_CODE and later maps to TYPE_RINGTONE. With it, the sound is set
	 * at once and the pending pair cleared.
	 */
	private void setSoundWithPermission(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio261558.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingIndex = -1;
									break;
								default:
									pendingType = -1;
									pendingIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface iface) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			switch (type) {
			case CONTEXT_MENU_RINGTONE_GROUP_ID:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_ALARM_SOUND_GROUP_ID:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)", then
	 * a space and the uri if the item has a shareable uri. An item with no title uses its uri
	 * alone; a null item gives an empty text. The result is always wrapped in the listening_to
	 * string.
	 */
	private String buildListeningText(final AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;

						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				text = title;

				if (audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				final String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * A single toast is reused, so quick mode changes replace its text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Null or empty messages show nothing; the toast is created on first use with empty text and
	 * then updated.
	 */
	private void showMessage(final String message) {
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
	 * Hands the manager, through its static current-playlist slot, a named playlist built without
	 * tracks that carries the current shuffle mode, then asks it to fill it from the resource
	 * arrays and save it to PLAYLIST_FILENAME. The result arrives as PLAYLIST_EXPANDED, which
	 * stops the progress view.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.teldalio.musicradio.Radio261558.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio261558_PlaylistManager.class);

		Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
		plb.name = "Radio261558/radio_playlist_28";
		plb.source = Playlist.PlaylistSource.AUTOMATIC;
		plb.shuffleMode = getShuffleMode();
		plb.repeatMode = Playlist.RepeatMode.OFF;
		plb.ownerClassName = getClass().getName();
		Radio261558_PlaylistManager.setCurrentPlaylist(plb.build());
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261558_track_files);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261558_track_titles);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio261558_track_descriptions);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio261558_track_types);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshing();
	}

	/**
	 * Expanding the refresh item's action view shows progress; if the menu is not built yet, the
	 * request waits in startProgressWhenReady.
	 */
	private void startRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Shared file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity-private
	 * preferences that store the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Creates the adapter the first time and swaps its playlist afterwards, then restores the list
	 * position and handles one-shot autoplay. Autoplay runs only when the service is stopped, or
	 * paused on another playlist, because && binds tighter than ||. Without playlist or service
	 * the autoplay request waits for onServiceConnected.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261558));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// The index is consumed even when playback was not started, so it fires at most
				// once.
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Gives the service the new playlist while keeping its current track. If the service's list
	 * does not match the activity's playlist but is the same list as newPlaylist, the index is
	 * carried over: the service list's index is kept if it still points at the playing item, else
	 * that item is looked up in the new list by identity, then by uri. Example: the playing item
	 * moved from 4 to 6, so index 6 is set. A service list that is not the same list returns
	 * early.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				if (!current.matches((Object) playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new list shows the same state as the one it
				// replaces.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index and a non-live item; ringtone type
	 * also needs telephony. SetRingtoneService does the work with the item, folder and type and
	 * broadcasts its outcome to SetRingtoneReceiver.
	 */
	private void setRingtone(final int index, final int ringtoneSoundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneSoundType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneSoundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneSoundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String name = getSoundName(ringtoneSoundType);
			final String msg = getString(R.string.unable_to_set_no_external_storage, name);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + EVENT_SUFFIX;
	}

	/**
	 * Throws IllegalArgumentException for any type other than alarm, notification or ringtone.
	 */
	private String getSoundName(final int ringtoneSoundType) {
		switch (ringtoneSoundType) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneSoundType);
		}
	}

	/**
	 * The first three codes double as context menu group ids, so a group id can be passed directly
	 * as a permission request code and read back in onRequestPermissionsResult.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS_MANAGE_WRITE_SETTINGS = 50;

	private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = RINGTONE_PERMISSION_REQUEST_CODE;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID = NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE;
	private static final int CONTEXT_MENU_ALARM_SOUND_GROUP_ID = ALARM_SOUND_PERMISSION_REQUEST_CODE;

	/**
	 * Group ids must stay distinct from each other, since onContextItemSelected switches on them.
	 */
	private static final int CONTEXT_MENU_SHOW_TRACK_INFO_GROUP_ID = 6;

	private static final int CONTEXT_MENU_START_PLAYING_GROUP_ID = 15;
	private static final int CONTEXT_MENU_GO_TO_LIST_GROUP_ID = 14;
	private static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16;
	private static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
	private static final int CONTEXT_MENU_START_OVER_GROUP_ID = 18;
	private static final int CONTEXT_MENU_START_DOWNLOAD_BEFORE_PLAYING_GROUP_ID = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_NO_AUTP_GROUP_ID = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD_GROUP_ID = 19;

	private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;

	/**
	 * Bundle keys for the info dialog text, written in onSaveInstanceState and read in onCreate.
	 */
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

	private static final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TASK_KEY = "GettingTrackInfo";

	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * Intent extras read from the launching intent, not bundle keys.
	 */
	private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION_KEY = "fromNotification";

	/**
	 * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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
	 * Reads the row stored by savePlaybackState; with no stored value the list starts at row 0.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
	 * playlist's state name and current index; nothing is stored without a layout manager.
	 */
	private void savePlaybackState() {
		int listIndex = 0;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * The local index moves even when the service is missing. Playback starts only if the adapter
	 * has an item at that index and a service exists; the title view is dropped so the next sync
	 * refreshes it. When not yet bound, the same intent is used to bind, and onServiceConnected
	 * syncs the UI.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);

			startService(intent);
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * The playlist goes through the manager's static slot, so it must be set before the SAVE
	 * intent runs; the PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.teldalio.musicradio.Radio261558.PlaylistManager.action.SAVE", null, this,
				Radio261558_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Radio261558_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Acts only while the service plays this playlist. The title is refreshed only when its view
	 * reference was cleared; a position of -1 shows "0:00". While playing, the one-second progress
	 * loop is started.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					final String nowPlaying = audioService.getNowPlayingText();
					setTrackTitle(nowPlaying);
				}
				final int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * True implies audioService is non-null, which callers rely on before using it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, reset repeat to OFF, keep the current
	 * shuffle mode, sync it into the service and refresh the adapter. LOADED also saves it, syncs
	 * the UI and restarts blinking when paused. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.teldalio.musicradio.Radio261558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: false without a service or when the
				// service holds a different non-null list, true when the service has no list.
				boolean samePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					samePlaylist = false;
				}
				final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				// Read before playlist is replaced, so the old list's shuffle mode carries over to
				// the new one.
				final Playlist.ShuffleMode newShuffleMode = getShuffleMode();
				final Playlist pl = Radio261558_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					syncServicePlaylist(playlist);

					updateAdapter();

					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.teldalio.musicradio.Radio261558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.teldalio.musicradio.Radio261558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					samePlaylist = false;
				}
				final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode newShuffleMode = getShuffleMode();
				final Playlist pl = Radio261558_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshing();
			} else if ("com.teldalio.musicradio.Radio261558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Saved playlist.
			} else if ("com.teldalio.musicradio.Radio261558.PlaylistManager.broadcast.ERROR".equals(action)) {
				// An error has occurred.
				final String statusName = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on a name that is not a PlaylistStatus; only ERROR_EXPANDING
					// needs action, stopping the progress view.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshing();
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
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * autoPlayFirst is set false in onCreate; playlistExpandable is restored from the bundle or
	 * recomputed there.
	 */
	private boolean autoPlayFirst;
	private boolean playlistExpandable;
	private MenuItem refreshItem;

	/**
	 * Track to autoplay from the launching intent; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Ignores every broadcast unless the service plays this playlist, which also ensures
	 * audioService is non-null below. State changes update the controls and redraw the list;
	 * position and text changes update the time and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
				intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

				// valueOf throws on a null or unknown state name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Paused:
					updatePlayPauseButtons(false);
					// While paused the blink timer flashes the time; the other states stop it and
					// leave the time visible.
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				case Playing:
					syncPlaybackUi();

					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// The title is cleared on stop unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}
				// Runs after every state change so rows can show the new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar may be null before the Stopped case or onStop looks it up; the time
				// text is updated in both branches.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					final int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying;
				final String query = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, new text is blanked when the title
				// already shows something other than no_track.
				if (query == null || query.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					nowPlaying = query;

					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Errors replace the title only when a message is supplied.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Toggles the current time view while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Flipped on each tick; starting false makes the first tick hide the time.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, the main thread, so posted runnables touch
	 * views safely from task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Takes the service from the binder's reference, syncs the UI and restarts blinking when
	 * paused. Then the playlists are reconciled: a service with no list or an empty one gets ours;
	 * a service holding the same list makes the activity adopt the service's instance, keeping its
	 * index and state, and the adapter is pointed at it. Finally any pending autoplay runs.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();

			serviceBound = true;

			syncPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist pl = audioService.getPlaylist();
				if (pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(pl)) {
					playlist = pl;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(pl);
					}
				}

				// Autoplay of a chosen track runs only when the service is stopped or paused on
				// another list; both autoplay flags are cleared afterwards.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Sets audioCacheService and switches the cache service's current file before preloading
	 * CACHE_FILENAME. A disconnect clears the bound flag and cacheServiceClient.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			audioCacheServiceBound = true;
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			audioCacheServiceBound = false;
			cacheServiceClient = null;
		}
	};

	/**
	 * Reschedules itself every 1000 ms while the service reports playing, so the loop ends by
	 * itself on pause or stop. It posts on the seek bar when present, otherwise on the time view;
	 * a position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					final int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Shows pause in place of play only when playing and the service plays this playlist;
	 * otherwise play is shown and pause hidden, so one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(final boolean isPlayingInForeground) {
		final boolean changePlayButton = isPlayingInForeground && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (changePlayButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (changePlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist. Pinned or downloaded entries count as present
	 * only with the file on disk. On cellular, queued items are downloaded. Playing or
	 * streaming states are stopped for items that are not playing, and the item the service plays
	 * gets its live state. The result is true when anything changed, so the list is redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the playlist and services through
		 * it.
		 */
		Radio261558 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(final Object[] arg) {
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Queued downloads start only when NetworkState.isConnected() returns true.
				final boolean isCellular = NetworkState.isConnected();
				if (owner.audioService != null) {
					final boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// With another list playing, each item is compared with AudioItem.empty()
					// instead of the service's current item.
					final AudioItem playingItem = isSamePlaylist ? owner.audioService.getCurrentItem()
							: AudioItem.empty();
					final int count = owner.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked per item so onStop's cancel(true) ends the loop early.
						if (isCancelled()) {
							break;
						}
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean isPlayingItem = item.isSameAs(playingItem);
							if (owner.audioCacheService.isItemPresent(url)) {
								final CacheItem cacheItem = owner.audioCacheService.getItem(url);
								// A pinned entry whose file has gone loses its flag; one with its
								// file keeps it unchanged.
								if (cacheItem.pinned) {
									final boolean fileExists = owner.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										owner.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean fileExists = owner.cachedFileExists(cacheItem.fileName);

									if (fileExists) {
										owner.audioCacheService.setItemFlag(url, true);
									} else {
										owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Read from the entry fetched before the updates above, so a reset
								// to NONE in this pass is not seen here.
								final CacheItem.CacheState cacheState = cacheItem.state;
								if (isCellular && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isPlayingItem)) {
									owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing item gets STREAMING, PLAYING or PAUSED from the service;
							// in any other service state the entry is left as is.
							if (isSamePlaylist && isPlayingItem) {
								final CacheItem.CacheState cacheState;
								if (owner.audioService.isPlaying()) {
									cacheState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else if (owner.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								owner.audioCacheService.setItemState(url, cacheState);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the file checks run; states and downloads are
					// left alone.
					final int count = owner.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (owner.audioCacheService.isItemPresent(url)) {
								final CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									final boolean fileExists = owner.cachedFileExists(cacheItem.fileName);

									if (!fileExists) {
										owner.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean fileExists = owner.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										owner.audioCacheService.setItemFlag(url, true);
									} else {
										owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}

					}
				}
			}
			// Boxed to Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onPostExecute(final Object booleanObject) {
			final Boolean result = (Boolean) booleanObject;
			// The list is redrawn only when the task was not cancelled and some entry changed.
			if (!isCancelled() && result && owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
