/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView with play, pause and stop
 * controls, and sends play, pause, stop, previous and next commands as intents to AudioService,
 * which it binds in onStart and unbinds in onStop. The playlist is either built straight from
 * resource arrays or obtained from Radio261560_PlaylistManager through LOAD, EXPAND and SAVE
 * intents, whose local broadcast replies PlaylistManagerReceiver turns into the playlist field.
 * AudioServiceReceiver keeps the title, time, seek bar and buttons in step with the service, but
 * only while the service holds this playlist. Context menu entries lead to track info dialogs,
 * cache downloads and a permission chain ending in SetRingtoneService.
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and onCreateContextMenu
 * with row indexes.
 */
public class Radio261560 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	// Consts
	private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
	/**
	 * The three permission request codes equal GID_SET_RINGTONE, GID_SET_NOTIFICATION and
	 * GID_SET_ALARM (1, 2, 3), because setAsSoundWithPermission passes the menu group id as the
	 * request code and onRequestPermissionsResult switches on these values.
	 */
	private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
	private static final int REQUEST_ALARM_PERMISSIONS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending sound request when that screen returns.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Milliseconds between progress refreshes, used as the postDelayed delay while the service
	 * reports playing.
	 */
	private static final int REFRESH_INTERVAL = 1000;
	/**
	 * Context menu group ids: onCreateContextMenu adds items with one of these as the group and
	 * the row index as the item id, and onContextItemSelected switches on the group.
	 */
	private static final int GID_SET_RINGTONE = 1;
	private static final int GID_SET_NOTIFICATION = 2;
	private static final int GID_SET_ALARM = 3;
	private static final int GID_SHARE_TRACK = 4;
	private static final int GID_VIEW_TRACK_INFO = 6;
	private static final int GID_PLAY_TRACK = 14;
	private static final int GID_RESUME_TRACK = 15;
	private static final int GID_PAUSE_TRACK = 16;
	private static final int GID_STOP_TRACK = 17;
	private static final int GID_RESET_TRACK = 18;
	private static final int GID_CACHE_TRACK = 11;
	private static final int GID_DOWNLOAD_TRACK = 12;
	private static final int GID_CANCEL_DOWNLOAD_TRACK = 13;
	private static final int GID_DELETE_TRACK = 19;
	/**
	 * Intent extra key that carries the message text in the service ERROR broadcast.
	 */
	private static final String BROADCAST_ERROR_MESSAGE = "com.teldalio.musicradio.extra.ERROR_MESSAGE";
	/**
	 * Name given both to the playlist built from resources and to the seed playlist handed to the
	 * manager for expansion.
	 */
	private static final String PLAYLIST_ITEM_KEY = "Radio261560/radio_playlist_17";
	/**
	 * The playlist file name is passed to the manager for load, save and expand alike; the cache
	 * file name is preloaded into the cache service on connection.
	 */
	private static final String PLAYLIST_FILENAME = "Radio261560_playlist.json";
	private static final String CACHE_FILENAME = "Radio261560_cache.dat";
	/**
	 * Ids for showDialog: onCreateDialog builds each dialog once and onPrepareDialog refreshes it
	 * every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_RETRIEVING_INFO = 3;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private static ParentChecker parentChecker = new ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio261560_activity_title);
	}
	
	/**
	 * Last non-sentinel toolbar color from onToolbarSwatchReady, painted on the controls bar.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the title text; the Stopped and now-playing handlers compare it with the no_track
	 * string to decide whether to blank the title, and it survives recreation through the saved
	 * state.
	 */
	private String statusText;
	
	private static boolean defaultEnabled = true;
	
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	
	/**
	 * The empty body replaces the base class's handling of this hook, so leaving the screen
	 * triggers nothing here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
	private View trackInfoView;
	/**
	 * Track info dialog contents, filled by fillTrackInfo and written to and read back from the
	 * saved state so the dialog can be rebuilt after recreation; trackInfoScrollY restores the
	 * description scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * pendingTrack is the item whose info is being fetched and pendingTask the task fetching it;
	 * both are cleared when the result is shown, on cancel and in onDestroy, and pendingTrack is
	 * saved in onSaveInstanceState.
	 */
	AudioItem pendingTrack;
	TrackInfoTask pendingTask;
	
	/**
	 * Volatile so a write from any thread is visible on the main thread, where isNewTrackInfo
	 * compares URLs with it to skip the stream query.
	 */
	volatile String lastBadHtml;
	
	/**
	 * playlistExpandable tells whether the track list goes through the playlist manager;
	 * loadPending asks the next refreshPlaylistView or service connection to start row 0.
	 */
	private boolean playlistExpandable;
	private boolean loadPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem is the toolbar refresh entry once the menu exists; refreshing records that its
	 * progress view should be expanded, so a request made before the menu is built is kept;
	 * needRefreshAction decides whether the entry stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshing;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSyncTask syncTask;
	private TrackInfoLoader infoTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	int stationNameId = -1;
	/**
	 * -1 means no pending request; the sound type (a GID value) and row index are held here across
	 * the explanation dialog, the system settings screen and the permission callback.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the controls; keeps this default until applyToolbarTheme finds a color.
	 */
	private int themeColor = 0xdfffffff;
	private int themeSecondaryColor = 0xdfffffff;
	/**
	 * serviceBound is true from onServiceConnected until unbind; bindRequested stops onStart from
	 * binding again while a bind is still in flight.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * The three sound entries start disabled and sharing starts enabled; onCreateContextMenu and
	 * onContextItemSelected both check these flags.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share entry from the toolbar.
	 */
	private boolean shareShown = true;
	private boolean blinkVisible = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row to play once both the playlist and the service are ready, from the AutoPlayTrack launch
	 * extra; -1 means none, and it is reset after use.
	 */
	private int autoPlayIndex = -1;
	
	// A timer to make the play status blink
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick shows or hides the time text and flips blinkVisible, so the time flashes while
		// paused; stopping the timer can leave the text hidden, which is why every caller that
		// stops it also forces VISIBLE.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Set the current time text in the audio controls
	private void setCurrentTimeText(String text) {
		// Looked up on first use; a layout without the view makes the call a no-op.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	// Update the UI to represent the current state of the player
	private void updatePlaybackUi() {
		// Does nothing unless the service is bound and holds this screen's playlist, so another
		// screen's playback never shows up here.
		if (audioService == null || !isPlayingThisPlaylist())
			return;
		if (audioService.hasTrack()) {
			// A null title view means the title was invalidated (playTrack and onStop clear it),
			// so the service's now-playing text is fetched again; setTrackTitle then looks the
			// view up.
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			String text;
			int pos = audioService.getPosition();
			// A position of -1 from the service is shown as 0:00.
			if (pos != -1)
				text = TimeFormatter.format(pos);
			else
				text = "0:00";
			setCurrentTimeText(text);
			// Starts the refresh loop only while playing; progressRunnable then keeps reposting
			// itself under the same condition.
			if (audioService.isPlaying() && currentTimeView != null)
				currentTimeView.postDelayed(progressRunnable, REFRESH_INTERVAL);
		} else {
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	// Update progress in the audio controls
	private Runnable progressRunnable = new Runnable() {
		// Prefers the seek bar as the posting view and falls back to the time text; each run
		// reposts itself only while the service reports playing, so the loop ends by itself on
		// pause or stop. A position of -1 is passed to the seek bar as is and shown as 0:00.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, REFRESH_INTERVAL);
				} else {
					int pos = audioService.getPosition();
					if (pos != -1)
						setCurrentTimeText(TimeFormatter.format(pos));
					else
						setCurrentTimeText("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, REFRESH_INTERVAL);
				}
			}
		}
	};
	
	/**
	 * Receives the AudioService local broadcasts registered in onStart; every action is ignored
	 * unless the service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
				// Enum.valueOf throws if the STATE extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
						intent.getStringExtra("com.teldalio.musicradio.extra.STATE"));
				intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
				switch (state) {
					// Preparing: resets the progress and shows the pause button before audio
					// starts, and ends any pause blink.
					case Preparing: {
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						// Stop blinking
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused: the time blinks until a Playing, Preparing or Stopped state stops
					// the timer.
					case Paused: {
						updatePlayPauseButtons(false);
						// Start blinking
						if (blinker != null)
							blinker.start();
						break;
					}
					case Stopped: {
						// The seek bar may have been dropped by onStop, so it is looked up again
						// before being reset; the title is blanked unless it already shows
						// no_track.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
						    !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					default:
						break;
				}
				// Update the playlist
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Row states depend on the playback state, so every row is redrawn after any state
				// change.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
				// A position jump updates the seek bar when it is present and the time text in
				// both cases.
				if (seekBar != null) {
					int newPosition = intent.
							getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				} else {
					int newPosition = intent.
							getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			} else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title =
					intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
				String trackTitle;
				// Empty text shows no_track; while stopped, any title other than no_track is
				// blanked to match the Stopped branch; otherwise the service text is shown.
				if (title == null || title.length() == 0)
					trackTitle = getString(R.string.no_track);
				else if (audioService != null &&
						 audioService.getState() == AudioService.PlaybackState.Stopped &&
					     statusText != null &&
					     !statusText.equals(getString(R.string.no_track)))
					trackTitle = "";
				else
					trackTitle = title;
				setTrackTitle(trackTitle);
			} else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
				// Not used
			} else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
				String message =
					intent.getStringExtra(BROADCAST_ERROR_MESSAGE);
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
	
	/**
	 * Applies playlist manager results: LOADED and EXPANDED both replace the playlist with the
	 * manager's static loaded copy, NOT_LOADED falls back to expansion, and an expansion error
	 * only hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teldalio.musicradio.Radio261560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist: the new copy is handed to the service only if the service had
				// none or was on this one.
				boolean isActivePlaylist =
						(audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				// Read before the assignment, so the old playlist's shuffle mode carries over to
				// the new copy while repeat is reset to OFF.
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist p = Radio261560_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;
					// Syncs the service's playlist first, then the rows, then saves the playlist
					// through the manager.
					showTrackInfoPlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused session gets its blinking time back here, as it does on service
					// connection.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			} else if ("com.teldalio.musicradio.Radio261560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager had no playlist to give, so expansion from the resource arrays is
				// started instead.
				expandPlaylist();
			} else if ("com.teldalio.musicradio.Radio261560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isActivePlaylist =
						(audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist p = Radio261560_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;
					showTrackInfoPlaylist(playlist);
					refreshPlaylistView();
					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs whether or not a playlist arrived, so the spinner stops in both cases.
				hideRefreshAction();
			} else if ("com.teldalio.musicradio.Radio261560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Not needed
			} else if ("com.teldalio.musicradio.Radio261560.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorName = intent.getStringExtra(
						"com.teldalio.musicradio.PlaylistManager.extra.STATUS");
				if (errorName != null) {
					// valueOf throws if the STATUS extra names no PlaylistStatus.
					PlaylistStatus error = PlaylistStatus.valueOf(errorName);
					switch (error) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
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
	 * Reconciles cache records with the files on disk and with the service state, off the UI
	 * thread. The activity field must be set before execute, since doInBackground dereferences it;
	 * the Boolean result tells onPostExecute whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio261560 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean itemChanged = false;
			// Without both a playlist and a connected cache service nothing is checked and the
			// result is false.
			if (activity.playlist != null && activity.cacheService != null) {
				// A cached file only counts as present when it exists. Otherwise a
				// flagged item is unflagged and a downloaded one reset to NONE.
				boolean cacheAllowed = NetworkState.isConnected();
				// If audioService is null, just check cache items
				if (activity.audioService != null) {
					// Only when the service holds this playlist can any row be the active item.
					boolean isPlaylistPlaying = activity.playlist.
							isSameAs(activity.audioService.getPlaylist());
					AudioItem activeItem;
					// When another playlist is playing, an empty item is used so isSameAs
					// matches nothing here.
					if (isPlaylistPlaying)
						// The playlist we are processing is playing
						activeItem = activity.audioService.getCurrentItem();
					else
						// Another playlist is playing
						activeItem = AudioItem.empty();
					// Each iteration checks isCancelled, so the cancel in onStop ends the scan
					// between items.
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isActiveItem = item.isSameAs(activeItem);
							// Items without a cache record skip this block; only the active-item
							// update below can still touch them.
							if (activity.cacheService.isItemPresent(key)) {
								CacheItem cacheInfo =
										activity.cacheService.getItem(key);
								// pinned means the item was marked usable. The flag is cleared if
								// its file is gone.
								if (cacheInfo.pinned) {
									// A record counts as on disk only when it has a non-empty file
									// name whose path exists.
									boolean isCached = false;
									if (activity.cacheService != null &&
											cacheInfo.fileName != null &&
											cacheInfo.fileName.length() > 0) {
										File cacheFile = new File(activity.cacheService.
												getItemPath(cacheInfo.fileName));
										isCached = cacheFile.exists();
									}
									if (!isCached) {
										// Was set but not/no longer gettable
										activity.cacheService.setItemFlag(key, false);
										itemChanged = true;
									}
								} else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									// Was downloaded
									boolean isCached = false;
									if (activity.cacheService != null &&
											cacheInfo.fileName != null &&
											cacheInfo.fileName.length() > 0) {
										File cacheFile = new File(activity.
												cacheService.getItemPath(cacheInfo.fileName));
										isCached = cacheFile.exists();
									}
									// Example: a DOWNLOADED record whose file still exists gets
									// pinned, while one whose file is gone goes back to NONE; both
									// count as a change.
									if (isCached)
										// Was downloaded and still gettable
										activity.cacheService.setItemFlag(key, true);
									else
										// Was downloaded but not/no longer gettable
										activity.cacheService.
												setItemState(key, CacheItem.CacheState.NONE);
									itemChanged = true;
								}
								CacheItem.CacheState state = cacheInfo.state;
								// Queued items start downloading only while the network is
								// connected and only for downloadable, non-live tracks.
								if (cacheAllowed && state == CacheItem.CacheState.QUEUED) {
									// Queued and caching is allowed
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.download(item.uri);
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// Playing/streaming
									if (!isPlaylistPlaying || !isActiveItem) {
										// Stop this item if it is not the current item
										activity.cacheService.
												setItemState(key, CacheItem.CacheState.STOPPED);
										itemChanged = true;
									}
								}
							}
							// Runs for the active item even without a cache record, writing
							// STREAMING, PLAYING or PAUSED from the service; a stopped service
							// leaves the record untouched.
							if (isPlaylistPlaying && isActiveItem) {
								// This was/is the current item so reflect its state
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										// The current item is streaming
										activity.cacheService.
												setItemState(key, CacheItem.CacheState.STREAMING);
									else
										// The current item is playing
										activity.cacheService.
												setItemState(key, CacheItem.CacheState.PLAYING);
									itemChanged = true;
								} else if (activity.audioService.isPaused()) {
									// The current item is paused
									activity.cacheService.
											setItemState(key, CacheItem.CacheState.PAUSED);
									itemChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only file presence is checked, since no row can be active.
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.isItemPresent(key)) {
								CacheItem cacheInfo = activity.cacheService.getItem(key);
								if (cacheInfo.pinned) {
									boolean isCached = false;
									if (activity.cacheService != null &&
											cacheInfo.fileName != null &&
											cacheInfo.fileName.length() > 0) {
										File cacheFile = new File(activity.
												cacheService.getItemPath(cacheInfo.fileName));
										isCached = cacheFile.exists();
									}
									if (!isCached) {
										// Was set but not/no longer gettable
										activity.cacheService.setItemFlag(key, false);
										itemChanged = true;
									}
								} else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = false;
									if (activity.cacheService != null &&
											cacheInfo.fileName != null &&
											cacheInfo.fileName.length() > 0) {
										File cacheFile = new File(activity.
												cacheService.getItemPath(cacheInfo.fileName));
										isCached = cacheFile.exists();
									}
									if (isCached)
										// Was downloaded and still gettable
										activity.cacheService.setItemFlag(key, true);
									else
										// Was downloaded but not/no longer gettable
										activity.cacheService.
												setItemState(key, CacheItem.CacheState.NONE);
									itemChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return itemChanged;
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// Redraws every row only when at least one record changed.
			boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Bound in onStart and on demand in playTrack. On connection it gives the service this
	 * playlist if the service has none or an empty one, or adopts the service's instance when both
	 * are the same playlist, so later index and mode changes land on the object the service plays.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused session resumes blinking when the screen reconnects.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// A different non-empty playlist in the service is left alone; this screen
					// then ignores the service's broadcasts.
					if (playlist.isSameAs(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				// The autoplay row plays only if the service is stopped or paused on another
				// playlist, so running audio is not restarted; the loadPending case here starts
				// row 0 without that check. Both flags are cleared afterwards.
				if (autoPlayIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					loadPending = false;
				} else {
					if (loadPending) {
						playTrack(0);
						loadPending = false;
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only clears the flag; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The shared cache file is made current after binding, and this activity's own cache
			// file is merged into it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.changeCurrentFile("audio_cache.dat");
			cacheService.preloadFile(CACHE_FILENAME);
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			infoTask = null;
		}
	};
	
	/**
	 * Shows pause and hides play only when play is true and the service holds this playlist; every
	 * other case shows play. Both buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean play) {
		boolean both = play && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (both)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (both)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Records the request first, since the permission paths finish later. Without
	 * WRITE_EXTERNAL_STORAGE it asks for it, after an explanation dialog if the user declined
	 * before, using the GID value as request code; with the permission it acts at once and clears
	 * the pending state.
	 */
	private void setAsSoundWithPermission(int type, int itemPosition) {
		pendingRingtoneType = type;
		pendingItemIndex = itemPosition;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// If the user declined to provide this permission earlier then still show an
			// explanation before they are asked again 
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int result) {
						switch (result) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored GID, which
								// onRequestPermissionsResult maps back to a sound type.
								ActivityCompat.requestPermissions(Radio261560.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRingtoneType);
								break;
							default:
								// The Cancel button, like Back or an outside touch, drops the
								// pending request.
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				// We can ask for permissions without an explanation
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// If we have the required permissions then do as requested
			switch (type) {
				// GID values map to RingtoneManager types; any other value does nothing but still
				// clears the pending state.
				case Radio261560.GID_SET_RINGTONE:
					setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case Radio261560.GID_SET_NOTIFICATION:
					setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case Radio261560.GID_SET_ALARM:
					setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the button id; Back or an outside
	 * touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks in order: storage mounted, playlist present, index valid, not a live stream, and for
	 * ringtones only a phone radio. Each failure shows a toast and returns; success hands the
	 * item, the playlist folder and the RingtoneManager type to SetRingtoneService.
	 */
	private void setAsSound(int itemPosition, int type) {
		if (!isExternalStorageMounted()) {
			// getRingtoneTypeName throws for any type other than the three RingtoneManager ones.
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(itemPosition))
			item = playlist.getItem(itemPosition);
		if (item != null) {
			if (item.type.isLiveStream()) {
				String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				return;
			}
			if (!hasPhoneService()) {
				if (type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
			}
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
	}
	
	/**
	 * Moves the playlist cursor first, even when nothing gets played. Playing needs both the
	 * adapter's item at that index and a service; the service then gets this playlist and a play
	 * intent carrying the index.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Forces the next updatePlaybackUi to reread the service's now-playing text.
			trackTitleView = null;
			// Binding with the same intent lets onServiceConnected refresh the controls once the
			// connection exists.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * Keeps statusText in step with the shown title so the Stopped check and the saved state see
	 * the same text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	/**
	 * Asks the manager to load the saved playlist file, passing the max age through: onCreate
	 * sends a day, or 0 while track info state is being restored, and onRestart sends a day.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
	 */
	private void loadPlaylist(long maxAgeInMillisecs) {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261560.PlaylistManager.action.LOAD", null,
		                           this, Radio261560_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMillisecs);
		startService(intent);
	}
	
	/**
	 * The playlist reaches the manager through its static slot rather than the intent, so the slot
	 * is set before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261560.PlaylistManager.action.SAVE", null,
				this, Radio261560_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio261560_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Seeds the manager's static slot with a playlist built without tracks that carries the name,
	 * source, modes and owner, then passes the resource array ids for files, titles, descriptions
	 * and types. The manager is asked to save after expanding, and the spinner shows until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261560.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio261560_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_ITEM_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio261560_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio261560_track_files);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio261560_track_titles);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio261560_track_descriptions);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio261560_track_types);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then restores the
	 * saved scroll. With a service bound it also runs any pending autoplay; loadPending is cleared
	 * only on that path, so a call before binding leaves the start to onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio261560));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Start the requested track if there is one
			if (autoPlayIndex >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay proceeds only if the service is stopped, or paused on a different
				// playlist, so an already playing track is not restarted.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSame))
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
			} else {
				// Without an autoplay row or a pending load there is nothing to start.
				if (!loadPending)
					return;
				// Start the first track
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSame))
					playTrack(0);
			}
			loadPending = false;
		}
	}
	
	/**
	 * Yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * App-wide preference file for the shuffle and repeat modes, separate from getPreferences,
	 * which is private to this activity and holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.teldalio.musicradio.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns the playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else
			if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Writes the mode to this screen's playlist and to the service's playlist, which may be the
	 * same object, then stores its enum name under PLAYLIST_MODE with a synchronous commit. A null
	 * or empty toastText shows nothing, as the options menu passes.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist audioPlaylist;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		else
			audioPlaylist = null;
		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	/**
	 * The repeat mode reaches the service through setRepeatMode rather than through its playlist,
	 * and is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int textId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(textId);
	}
	
	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
			   playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Stores the first fully visible row (0 when there is none, as with an empty list) together
	 * with the playlist's playback state and current index in this activity's preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Only listIndex is read back; a missing value scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Below API 23 no special grant exists, so writing settings counts as allowed there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.System.canWrite(this);
	}
	
	// Brings the service's playlist in line with a newly loaded playlist
	private void showTrackInfoPlaylist(Playlist newPlaylist) {
		// When the service's playlist does not match this one but is the same playlist, the new
		// copy's cursor is aligned with the service: the service's own index is kept if it still
		// points at the item being played, otherwise that item is searched in the new copy by
		// identity and then by URI. A playlist from another screen makes the method return without
		// touching the service.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				if (!current.matches(playlist)) {
					if (!current.isSameAs(newPlaylist))
						return;
					int index = current.getCurrentIndex();
					// Example: the service's index is 3 but its current item differs, so the item
					// is searched; if neither search finds it the index stays -1 and the new
					// copy's cursor is left as it was.
					if (index == -1 ||
							!AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copied whether or not the playlists matched, as long as the service had a
				// playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index set in onCreateContextMenu; INVALID_POSITION is -1.
		int itemPosition = item.getItemId();
		if (itemPosition == AdapterView.INVALID_POSITION)
			return super.onContextItemSelected(item);
		final int itemGID = item.getGroupId();
		switch (itemGID) {
			// Each sound entry first needs the write-settings grant; when it is missing the system
			// screen is opened and onActivityResult resumes the request.
			case GID_SET_RINGTONE: {
				if (ringtoneAllowed) {
					if (canWriteSettings())
						setAsSoundWithPermission(GID_SET_RINGTONE, itemPosition);
					else
						requestWriteSettingsPermission(GID_SET_RINGTONE, itemPosition);
				}
				break;
			}
			case GID_SET_NOTIFICATION: {
				if (notificationAllowed) {
					if (canWriteSettings())
						setAsSoundWithPermission(GID_SET_NOTIFICATION, itemPosition);
					else
						requestWriteSettingsPermission(GID_SET_NOTIFICATION, itemPosition);
				}
				break;
			}
			case GID_SET_ALARM: {
				if (alarmAllowed) {
					if (canWriteSettings())
						setAsSoundWithPermission(GID_SET_ALARM, itemPosition);
					else
						requestWriteSettingsPermission(GID_SET_ALARM, itemPosition);
				}
				break;
			}
			case GID_SHARE_TRACK: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemPosition);
						if (selectedItem != null) {
							// buildNowPlayingText already wraps the text in the listening_to
							// string.
							String title = buildNowPlayingText(selectedItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
								show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			case GID_CACHE_TRACK: {
				if (playlist != null) {
					Intent intent = null;
					AudioItem selectedItem = playlist.getItem(itemPosition);
					if (selectedItem != null && selectedItem.isDownloadable() &&
						!selectedItem.type.isLiveStream()) {
						// Separate request codes keep the play and load PendingIntents from
						// matching, and so replacing, each other or earlier ones built from equal
						// intents.
						int requestId = RequestCodes.next();
						Playlist localCopy = playlist;
						String itemTitle = selectedItem.title;
						// The play intent, handed to the cache service with the download, targets
						// this row of this playlist and carries a second PendingIntent that starts
						// a load of the playlist file.
						Intent playerIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null,
								this, AudioService.class);
						playerIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", itemPosition);
						playerIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
						if (localCopy != null)
							playerIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", localCopy.id);
						playerIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio261560_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty())
							playerIntent.putExtra("com.teldalio.musicradio.extra.TITLE", itemTitle);
						Intent loadIntent = Radio261560_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						PendingIntent pendingLoadIntent = PendingIntent.getService(this,
								RequestCodes.next(), loadIntent, 0);
						playerIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
								pendingLoadIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestId, playerIntent, 0);
						if (pendingIntent != null) {
							// A connected cache service takes the request directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY set starts the service.
							if (cacheService != null) {
								cacheService.downloadItem(selectedItem.uri,
										false, true, pendingIntent);
							} else {
								intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
								intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case GID_RESET_TRACK: {
				boolean update = false;
				// Stopping applies only to the row the service is playing from this playlist; any
				// other row just has its download progress reset to 0, which needs the cache
				// service.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						// Remove the partial download if there is one
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getUri(itemPosition), 0);
						update = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemPosition), 0);
						update = true;
					}
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case GID_DOWNLOAD_TRACK: {
				if (playlist != null) {
					Intent intent = null;
					AudioItem selectedItem = playlist.getItem(itemPosition);
					if (selectedItem != null) {
						if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							// Downloads are requested only for downloadable, non-live items,
							// directly or through a DOWNLOAD intent when no cache service is
							// connected.
							if (cacheService == null) {
								intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.download(selectedItem.uri);
							}
						}
					}
				}
				break;
			}
			case GID_CANCEL_DOWNLOAD_TRACK: {
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem selectedItem = playlist.getItem(itemPosition);
						if (selectedItem != null)
							cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}
			case GID_DELETE_TRACK: {
				if (playlist != null) {
					Intent intent = null;
					AudioItem selectedItem = playlist.getItem(itemPosition);
					if (selectedItem != null) {
						// Without a connected cache service the delete goes through a DELETE
						// intent instead.
						if (cacheService == null) {
							intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						} else {
							cacheService.deleteItem(selectedItem.uri);
						}
					}
				}
				break;
			}
			case GID_PLAY_TRACK:
			case GID_RESUME_TRACK: {
				playTrack(itemPosition);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case GID_PAUSE_TRACK: {
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the row that is the current index of the playlist
					// the service holds; other rows are ignored.
					boolean isSame = playlist.isSameAs(audioService.getPlaylist());
					boolean isValidIndex = isSame && playlist.isCurrentIndex(itemPosition);
					if (isSame && isValidIndex) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent playIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(playIntent);
					}
				}
				break;
			}
			case GID_STOP_TRACK: {
				if (audioService != null && playlist != null) {
					boolean isSame = playlist.isSameAs(audioService.getPlaylist());
					boolean isValidIndex = isSame && playlist.isCurrentIndex(itemPosition);
					if (isSame && isValidIndex) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent playIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(playIntent);
					}
				}
				break;
			}
			case GID_VIEW_TRACK_INFO: {
				if (playlist != null) {
					AudioItem ai = playlist.getItem(itemPosition);
					if (ai != null) {
						// Showing the progress dialog runs onPrepareDialog, which starts the fetch
						// for pendingTrack.
						pendingTrack = ai;
						showDialog(DIALOG_RETRIEVING_INFO);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Inflated once; onPrepareDialog fills it each time the dialog shows. The OK
				// button and cancel both clear showingTrackInfo so the dialog is not restored
				// later.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_RETRIEVING_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling aborts the running fetch and discards the dialog so the next request
				// builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_RETRIEVING_INFO);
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
	protected void onPrepareDialog(int id, final Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Filled only while showingTrackInfo is set; each optional section (artist, album,
				// year, shoutcast, description) is shown with its heading and separator when its
				// text is non-empty and set to GONE otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					int visibility;
					TextView text;
					// Track title
					text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						String t = trackInfoTitle;
						// A missing or empty title shows the track_has_no_title text.
						if (t == null || t.length() == 0)
							t = getString(R.string.track_has_no_title);
						text.setText(t);
					}
					// Artist
					View artistHeading =
							trackInfoView.findViewById(R.id.artist_heading);
					View artistSep = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						visibility = View.VISIBLE;
						if (artistHeading != null)
							artistHeading.setVisibility(visibility);
						if (artistSep != null)
							artistSep.setVisibility(visibility);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(visibility);
						}
					} else {
						visibility = View.GONE;
						if (artistHeading != null)
							artistHeading.setVisibility(visibility);
						if (artistSep != null)
							artistSep.setVisibility(visibility);
						if (artistText != null)
							artistText.setVisibility(visibility);
					}
					// Album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumSep = trackInfoView.findViewById(R.id.album_line);
					TextView albumText =
							(TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						visibility = View.VISIBLE;
						if (albumHeading != null)
							albumHeading.setVisibility(visibility);
						if (albumSep != null)
							albumSep.setVisibility(visibility);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(visibility);
						}
					} else {
						visibility = View.GONE;
						if (albumHeading != null)
							albumHeading.setVisibility(visibility);
						if (albumSep != null)
							albumSep.setVisibility(visibility);
						if (albumText != null)
							albumText.setVisibility(visibility);
					}
					// Year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearSep = trackInfoView.findViewById(R.id.year_line);
					TextView yearText =
							(TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						visibility = View.VISIBLE;
						if (yearHeading != null)
							yearHeading.setVisibility(visibility);
						if (yearSep != null)
							yearSep.setVisibility(visibility);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(visibility);
						}
					} else {
						visibility = View.GONE;
						if (yearHeading != null)
							yearHeading.setVisibility(visibility);
						if (yearSep != null)
							yearSep.setVisibility(visibility);
						if (yearText != null)
							yearText.setVisibility(visibility);
					}
					// Shoutcast
					View shoutcastHeading =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastSep = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						visibility = View.VISIBLE;
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(visibility);
						if (shoutcastSep != null)
							shoutcastSep.setVisibility(visibility);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(visibility);
						}
					} else {
						visibility = View.GONE;
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(visibility);
						if (shoutcastSep != null)
							shoutcastSep.setVisibility(visibility);
						if (shoutcastText != null)
							shoutcastText.setVisibility(visibility);
					}
					// Description
					View descriptionHeading =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionSep = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						visibility = View.VISIBLE;
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(visibility);
						if (descriptionSep != null)
							descriptionSep.setVisibility(visibility);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(visibility);
							// The scroll is posted so it runs after the description has been laid
							// out, restoring the offset saved in onSaveInstanceState, or 0 for a
							// new dialog.
							final ScrollView scroller =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						visibility = View.GONE;
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(visibility);
						if (descriptionSep != null)
							descriptionSep.setVisibility(visibility);
						if (descriptionText != null)
							descriptionText.setVisibility(visibility);
					}
				}
				break;
			}
			case DIALOG_RETRIEVING_INFO: {
				if (pendingTrack != null) {
					// Live streams are queried for metadata unless the URL is the one in
					// lastBadHtml, in which case the dialog opens at once with an empty status.
					if (pendingTrack.type.isLiveStream()) {
						// Stream
						if (isNewTrackInfo(pendingTrack.uri)) {
							pendingTrack = pendingTrack;
							MetadataCallback task = new MetadataCallback(this, pendingTrack);
							StreamInfoTask2 streamTask = new StreamInfoTask2(task);
							pendingTask = streamTask;
							String[] url = new String[] { pendingTrack.uri };
							streamTask.execute(url);
						} else {
							// The URL previously returned bad html, so show no stream status
							showTrackInfo(pendingTrack, StreamStatus.empty());
						}
					} else {
						pendingTrack = pendingTrack;
						AssetCallback task = new AssetCallback(this, pendingTrack);
						// Asset tracks are opened under the playlist folder: folder "audio" and
						// uri "a.mp3" open "audio/a.mp3"; a null or empty folder uses the uri
						// alone.
						if (pendingTrack.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(task);
							pendingTask = assetTask;
							// Audio file
							try {
								String name = pendingTrack.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
									name = folder + "/" + name;
								AssetFileDescriptor afd;
								afd = getAssets().openFd(name);
								assetTask.execute(afd);
							} catch (IOException e) {
								// A missing asset clears the request and closes the progress
								// dialog on a later loop pass, so no info dialog appears.
								e.printStackTrace();
								// Could not find/open file
								pendingTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_RETRIEVING_INFO);
										}
									});
								}
							}
						} else {
							// Other non-stream items go through StreamInfoTask with the same
							// callback.
							StreamInfoTask streamTask = new StreamInfoTask(task);
							pendingTask = streamTask;
							String[] url = new String[] {pendingTrack.uri};
							streamTask.execute(url);
						}
					}
				} else {
					// Nothing to retrieve
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}
	
	// Shows the track info dialog for the given item and stream status
	void showTrackInfo(final AudioItem item, final StreamStatus status) {
		// Clears the request state, then works through the handler so the dialog calls run on the
		// main thread: the progress dialog is removed, the fields filled, and the info dialog
		// shown with its scroll reset to 0.
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_RETRIEVING_INFO);
					fillTrackInfo(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}
	
	/**
	 * With a non-empty status the title becomes the item title, a blank line and the song title,
	 * and the shoutcast section lists online state, listeners, peak, maximum and bitrate on
	 * separate lines. Artist, album and year are always cleared, so those sections stay hidden;
	 * the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, StreamStatus status) {
		String shoutcast;
		if (status != null && status != StreamStatus.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = status.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + status.getSongTitle()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString(status.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(status.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(status.maxListeners))).append(lineSeparator)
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
	 * Requests permissions for API 23 to change the write settings
	 * 
	 * @param whichSound 1 for ringtone, 2 for notification, 3 for alarm
	 * @param itemPosition The position of the item
	 */
	private void requestWriteSettingsPermission(int whichSound, int itemPosition) {
		// Stores the request so onActivityResult can continue it after the settings screen
		// returns.
		pendingRingtoneType = whichSound;
		pendingItemIndex = itemPosition;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int result) {
				switch (result) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data URI names this app's package so the settings screen opens on
						// its entry.
						Uri uri = Uri.parse("package:com.teldalio.musicradio");
						intent.setData(uri);
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}
	
	/**
	 * Shows a toast
	 * 
	 * @param toastText Toast text
	 */
	private void showToast(String toastText) {
		// Reuses one Toast so a new message replaces the text of the previous one instead of
		// queueing another toast.
		if (toastText != null && toastText.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	
	/**
	 * A null url never counts as new.
	 */
	private boolean isNewTrackInfo(String url) {
		// We consider it a new request if it is not the same as one that
		// previously returned bad html
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * 0xffffffff is the sentinel for no color given: the toolbar theme's text color is used
	 * instead, and if the theme names none themeColor keeps its earlier value. The secondary color
	 * falls back to themeColor. Play, pause and stop icons and the title and time text are tinted
	 * with themeColor.
	 */
	private void applyToolbarTheme(int styleColor) {
		// See if the theme specifies what the contrasting color is
		if (styleColor == 0xffffffff) {
			int colorThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (colorThemeId != 0) {
				// A toolbar theme is specified so get its contrast color
				styleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorThemeId));
				themeColor = styleColor;
			}
		} else {
			themeColor = styleColor;
		}
		themeSecondaryColor = themeColor;
		int colorThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (colorThemeId != 0) {
			themeSecondaryColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, colorThemeId),
					themeColor);
		}
		ImageView icon;
		icon = (ImageView) findViewById(R.id.play);
		if (icon != null)
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null)
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView text;
		text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(themeColor);
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(themeColor);
		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null)
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * If the menu item is not built yet, refreshing stays true so onCreateOptionsMenu expands it
	 * later; once expanded the flag is cleared.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// Show it once the menu item exists
			pending = true;
		}
		refreshing = pending;
	}
	
	private void hideRefreshAction() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		// Clears the pending flag as well, so a later menu build does not show the spinner.
		refreshing = false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int styleColor, int styleColorSecondary) {
		// The sentinel primary color leaves the controls background untouched; the secondary color
		// always goes to applyToolbarTheme.
		if (styleColor != 0xffffffff) {
			toolbarColor = styleColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(styleColorSecondary);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls, the list and the playlist. Saved state restores the track info
		// data, the title and the refresh flags. If the manager is idle, an expandable playlist is
		// requested from it and any other is built at once from resource arrays; if it is busy,
		// only the flags and the spinner are set and the playlist comes later by broadcast.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio261560_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// INVALID_POSITION equals View.NO_ID (-1), so the inflated layout keeps its own root
			// id.
			stub.setInflatedId(AdapterView.INVALID_POSITION);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Each button found is routed to onClick; a missing one is skipped.
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that changes to the rows do not change the list's own
		// size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks no station chosen, so the default station name id is used for the share text.
		if (stationNameId == -1)
			stationNameId = StationNames.getDefaultId(this);
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingTrack means a fetch was under way, which also counts as getting
			// track info.
			if (pendingTrack != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =
				savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshing =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// AutoPlayTrack names the row to play once ready; -1 when absent.
			autoPlayIndex = launchIntent.
					getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		loadPending = false;
		if (!Radio261560_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio261560_track_types,
					R.array.Radio261560_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to a day old is accepted on a normal start; while track info
				// is being restored the age passed is 0.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				// Tracks that need no expansion are built synchronously and shown without the
				// manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST_ITEM_KEY;
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio261560_track_files,
						R.array.Radio261560_track_titles, R.array.Radio261560_track_descriptions,
						R.array.Radio261560_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// With the manager already busy, expandability is recomputed only on a fresh start,
			// since the saved state restored it otherwise.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio261560_track_types,
						R.array.Radio261560_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio261560_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		// Make the device volume change apply to music streams
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load the ad
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
		Display display =
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
						getDefaultDisplay();
		// The initial rotation is recorded in displayRotation.
		if (display != null)
			displayRotation = display.getRotation();
		// Sentinel color: take the tint from the toolbar theme.
		applyToolbarTheme(0xffffffff);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a running info fetch and drops the service reference before the activity goes
		// away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Save last list view position
		saveListPosition();
		// Reset on every pause; onRetainCustomNonConfigurationInstance sets it when the activity
		// is being kept across a configuration change.
		retainingInstance = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from the background re-syncs an expandable playlist with the manager's last
		// status: EXPANDED triggers expansion again, SAVED reloads with a day's max age, and any
		// other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio261560_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreate. The scroll offset is captured only while the
		// info dialog shows; otherwise no TrackInfoScrollY entry is written.
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStop() {
		// Undoes onStart: saves an expandable playlist unless the manager is already saving,
		// cancels the cache sync, unbinds, and unregisters each receiver. The title view and seek
		// bar references are dropped so they are looked up again, and the spinner is collapsed.
		super.onStop();
		if (playlistExpandable && !Radio261560_PlaylistManager.isSaving(this))
			savePlaylist();
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

	@Override
	public void onStart() {
		// Binds with a START intent only when no bind is done or pending, registers each of the
		// three receivers once, and refreshes the controls, which does nothing until the service
		// is connected.
		super.onStart();
		// Update playing mode in case the preference was changed
		playerMode = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.START",
					null, this, AudioService.class);
			playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261560.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.teldalio.musicradio.Radio261560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.teldalio.musicradio.Radio261560.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.teldalio.musicradio.Radio261560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.teldalio.musicradio.Radio261560.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		updatePlaybackUi();
	}
	
	private boolean hasPhoneService() {
		// Without a TelephonyManager the device is treated as having a phone; PHONE_TYPE_NONE
		// means no voice radio.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
			return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		else
			return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v == null) return;
		switch (v.getId()) {
			case R.id.play: {
				if (audioService != null) {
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
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(playIntent);
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(playIntent);
				}
				break;
			}
			case R.id.prev: {
				if (isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(playIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
								 show();
					}
				}
				break;
			}
			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(playIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
								show();
					}
				}
				break;
			}
			case R.id.indicator_shuffle: {
				// Cycle between sequential and shuffle modes
				Playlist.ShuffleMode mode = getPlaylistMode();
				// Any mode other than SEQUENTIAL turns shuffle off.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				break;
			}
			case R.id.indicator_repeat: {
				// Cycle between repeat modes
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
				break;
			}
		}
	}
	
	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Creates the context menu
	 * 
	 * @param menu The context menu
	 * @param index The index of the item
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// Every entry's item id is the row index, which onContextItemSelected reads back, and its
		// group id picks the action; the ringtone entry also needs a phone radio.
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		AudioItem ai = playlist.getItem(index);
		if (ai != null) {
			menu.setHeaderTitle(ai.title);
			menu.add(GID_VIEW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasPhoneService())
			menu.add(GID_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(GID_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(GID_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(GID_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share entry is forced into the toolbar; the refresh entry is kept only when
		// needRefreshAction is set, and a spinner requested earlier is expanded now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareShown) {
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
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshing)
				showRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands the already inflated menu to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true means the item was handled here; false passes it on to the base class, as for the
		// shuffle entries and the repeat entries without a playlist.
		boolean custom = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).
						show();
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				custom = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				custom = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				} else {
					custom = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				} else {
					custom = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				} else {
					custom = false;
				}
				break;
			}
			case R.id.share: {
				// With a service track the text is listening_to around the now-playing text plus
				// the shareable URI; otherwise the playlist's current item is described; failing
				// both, the station name is used.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
					    !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					// Add the url if it is shown
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				} else {
					// A current index of -1 means no current track, so the station fallback below
					// applies.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem ai = playlist.getCurrentItem();
						text = buildNowPlayingText(ai);
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.refresh: {
				// The scroll is saved before expansion so the rebuilt list can restore it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(playIntent);
				}
				break;
			}
			default:
				custom = false;
		}
		return custom || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Title first, then whichever of album, artist and year are non-empty in parentheses, then the
	 * shareable URI; for example title "Song", album "A", artist "B" and no year give "Song (A,
	 * B)". A track without a title uses its URI alone, a null item gives an empty string, and the
	 * result is always wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem ai) {
		String title = "";
		if (ai != null) {
			String trackTitle = ai.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				// The first part is the title, if any
				String data = trackTitle;
				// Get the metadata
				String album = ai.album;
				String artist = ai.artist;
				String year = ai.year;
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showYear = (year != null && year.length() > 0);
				if (showAlbum || showArtist || showYear) {
					data += " (";
					if (showAlbum) {
						data += album;
						if (showArtist)
							data += ", " + artist;
						if (showYear)
							data += ", " + year;
					} else if (showArtist) {
						data += artist;
						if (showYear)
							data += ", " + year;
					} else if (showYear) {
						data += year;
					}
					data += ")";
				}
				title = data;
				if (ai.hasShareableUri()) {
					if (title.length() > 0)
						title += " ";
					title += ai.uri;
				}
			} else {
				// This has no title so the url is the first part
				if (ai.uri != null && ai.uri.length() > 0)
					title = ai.uri;
			}
		}
		return getString(R.string.listening_to, title);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					// If we have the required permissions then do as requested
					if (pendingRingtoneType != -1 &&
						pendingItemIndex != -1)
						setAsSoundWithPermission(pendingRingtoneType, pendingItemIndex);
				} else {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
			}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSIONS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_PERMISSIONS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_PERMISSIONS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}
}
