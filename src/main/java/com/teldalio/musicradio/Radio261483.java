/*
 * Shows a radio station playlist in a RecyclerView and controls playback through a bound
 * AudioService, which it drives with service intents for play, pause, stop, previous and next. The
 * playlist is either built at once from four parallel resource arrays or, when it is expandable,
 * loaded, expanded and saved by Radio261483_PlaylistManager. Those results come back as local
 * broadcasts, which PlaylistManagerReceiver handles by replacing the playlist field and resyncing
 * the service. Playback state, position and now-playing text come back through
 * AudioServiceReceiver and a one-second progress runnable, which update the title, the time text
 * and the play/pause buttons. Binding and receiver registration happen in onStart and are undone
 * in onStop, so the service references and cached views may be null at almost any point, and
 * nearly every handler checks for that.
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
import android.support.v4.view.MenuItemCompat;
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

import com.teldalio.musicradio.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's row-click and context-menu callbacks and the click listener for the
 * control buttons, so every user action on the list or the controls ends up in this activity.
 */
public class Radio261483 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	/**
	 * Set only when onToolbarSwatchReady receives a real swatch (not -1), and then used as the
	 * background of the controls bar.
	 */
	private int swatchColor;
	/**
	 * Holds the last text given to setTrackTitle, even when no title view exists yet, so it can be
	 * saved and restored; the Stopped and now-playing handlers compare it with the no_track
	 * string.
	 */
	private String statusText;
	/**
	 * Null until onServiceConnected fills it, and cleared only in onDestroy, so it can outlive the
	 * binding that onStop ends.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the connection reports a disconnect;
	 * playTrack binds again when this is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before every bindService call and cleared in onStop, so onStart does not issue a second
	 * bind while one is already pending.
	 */
	private boolean bindRequested = false;
	/**
	 * Filled by cacheServiceConnection; while it is null, the download and delete actions fall
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Each receiver field is non-null only while that receiver is registered, from onStart until
	 * onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * True when the track arrays describe a playlist that the manager must expand; this controls
	 * loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Holds the context-menu group id (1 ringtone, 2 notification, 3 alarm) while a permission
	 * step is pending, and is also used as the permission request code; -1 means nothing is
	 * pending.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * Holds the adapter position of the row that waits for a permission grant; -1 means nothing is
	 * pending.
	 */
	private int pendingPermissionType = -1;

	/**
	 * When true, track 0 starts once both a playlist and the service are available; onCreate
	 * resets it to false.
	 */
	private boolean pendingAutoPlay;

	/**
	 * These flags decide which context-menu entries onCreateContextMenu adds, and they are checked
	 * again when an entry is chosen.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * The refresh item found in the options menu; it is null before the menu exists and when the
	 * refresh action is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that came before the menu existed;
	 * onCreateOptionsMenu acts on it once the item can be found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;

	/* Begin track info */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The background task fetching track details; it is cancelled when the progress dialog is
	 * cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * The item whose details are being fetched; onPrepareDialog for dialog 3 reads it, and it is
	 * cleared when a result or an error arrives.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Compared with a live stream's URI in hasNewHtml: while they are equal, no new status fetch
	 * is started and the dialog shows without stream statistics.
	 */
	volatile String lastBadHtml;
	/**
	 * The track-info fields are the content dialog 2 displays; they are written by the fetch
	 * callbacks and kept in instance state.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's scroll view, captured on save and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/* End track info */

	private Playlist playlist;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private CacheSyncTask cacheSyncTask;

	/**
	 * -1 means unset; onCreate then fills it from StationNames, and it is passed to
	 * StationNames.getName for share text.
	 */
	int accentColor = -1;
	/**
	 * A single Toast is reused, so a new status message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Row index from the AutoPlayTrack launch extra, -1 when there is none; whichever of
	 * refreshPlaylistAdapter and onServiceConnected sees it first uses it once and resets it.
	 */
	private int autoPlayTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private static boolean enabledFlag = true;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Default tint for the control icons and texts until applyThemeColor replaces it with a color
	 * from the theme or the swatch.
	 */
	private int themeColor = 0xdfffffff;
	private int toolbarTint = 0xdfffffff;

	/**
	 * Toggled on each blinkTimer tick to alternate the time text between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from task callbacks
	 * run on the UI thread, where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	private TrackInfoLoader dialogTask;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent classes come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Binds nothing itself: it sets up views, restores state and either builds the playlist or
	 * starts the manager, leaving binding and receivers to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio261483_activity_title);

		// Inflates the radio controls into the stub; with View.NO_ID the inflated root keeps the
		// id from its own layout, which onToolbarSwatchReady later looks up as music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only when not already cached and are wired only when found, so
		// a layout without one of them does not crash.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1) {
			accentColor = StationNames.getDefaultId(this);
		}

		// Records whether a track-info fetch was running when state was saved; together with
		// showingTrackInfo it lowers the playlist's allowed age to 0 instead of 24 hours.
		boolean haveTrackInfo = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key spelling must stay the same as in onSaveInstanceState or the value is lost.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) {
				haveTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the status text goes through setTrackTitle, so it reaches the controls bar
			// that was just inflated.
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if(intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of track 0 is never requested at start; only an explicit AutoPlayTrack extra
		// plays something on launch.
		pendingAutoPlay = false;

		// When the manager is idle, expandability is checked again and the playlist is either
		// requested from it (expandable) or built locally; when it is busy, its pending result
		// will arrive by broadcast instead.
		if(!Radio261483_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio261483_track_types, R.array.Radio261483_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours: a fresh start accepts a saved playlist up to a day old,
				// while a start restoring an open or pending track-info dialog passes 0.
				loadPlaylist(!showingTrackInfo && !haveTrackInfo
						? 86400000L : 0L);
			} else {
				// The local playlist is built from four parallel arrays (files, titles,
				// descriptions, types) that must match in length and order.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio261483/radio_playlist_16";
				builder = builder.addTracks(this, R.array.Radio261483_track_files,
						R.array.Radio261483_track_titles,
						R.array.Radio261483_track_descriptions,
						R.array.Radio261483_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// In onCreate both playlist and audioService are still null here, so this yields
				// SEQUENTIAL.
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				// Creates the adapter and restores the scroll position; the service is not
				// connected yet, so no auto-play happens at this point.
				refreshPlaylistAdapter();
			}
		} else {
			// With saved state the restored flags are kept; only a fresh start recomputes them
			// while the manager is busy.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio261483_track_types, R.array.Radio261483_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Radio261483_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColor to take the tint from the toolbar theme's text color.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 2: {
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its children later.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both dismissing and cancelling clear the flag, so a later save does
							// not rebuild the dialog.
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
				break;
			}
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner stops the fetch and removes the cached dialog, so
						// the next showDialog(3) creates a fresh one and onPrepareDialog starts a
						// new task.
						if(trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With showShareAction the share item is forced into the toolbar with its icon; otherwise
		// it is removed from the menu.
		if(showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a progress request made before
		// the menu existed is carried out here.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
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
		// The shuffle cases leave this false, so those items are also passed to the superclass.
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				// The scroll position is saved before expanding, so restoreListScroll can return
				// to the same row once the expanded playlist arrives.
				saveListState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				// Share text comes from the service's now-playing text plus a shareable URI, else
				// from the playlist's current item, else from the station name; for example, the
				// now-playing text "Evening Show" with a shareable URI gives listening_to("Evening
				// Show") followed by a space and the URI.
				String listeningToString = "";
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not worth sharing, so it counts as no title.
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningToString = getString(R.string.listening_to, title);
					}

					AudioItem nowPlayingStream = audioService.getCurrentItem();
					if(nowPlayingStream != null && nowPlayingStream.hasShareableUri()) {
						if(listeningToString.length() > 0) {
							listeningToString += " ";
						}
						listeningToString += nowPlayingStream.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					listeningToString = buildListeningText(playlist.getCurrentItem());
				}

				if(listeningToString.length() == 0) {
					listeningToString = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToString);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if(audioService != null) {
					// Stop goes to the service as an intent naming the service's own class and
					// stop action.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		// -1 means no swatch was found; the controls then keep their background, but the title
		// color is still applied.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
		}

		applyThemeColor(titleTextColor);
	}

	/**
	 * -1 takes the color from the toolbar theme's text color; any other value is
	 * used as given. The control icons and texts are tinted with it.
	 */
	private void applyThemeColor(int color) {
		int toolbarTheme;
		// With -1 and no toolbar theme attribute, themeColor keeps its previous value.
		if(color == -1) {
			toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			themeColor = color;
		}

		// toolbarTint starts from themeColor and is replaced by the theme's accent when a toolbar
		// theme exists.
		toolbarTint = themeColor;
		toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			toolbarTint = ThemeUtils.getAccentColor(toolbarContext, themeColor);
		}

		final ImageView play = (ImageView) findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = ((TextView)findViewById(R.id.track_title));
		if(trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}

		TextView timeCurrent = ((TextView)findViewById(R.id.time_current));
		if(timeCurrent != null) {
			timeCurrent.setTextColor(themeColor);
		}

		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if(stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as an adapter's "no position", are ignored.
		if(position < 0) {
			return;
		}

		// The two getter calls after playTrack only compute analytics names; they have no side
		// effects in this class.
		playTrack(position);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int curTrack) {
		// The menu item id carries the row position and the group id carries the action, and
		// onContextItemSelected decodes them: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
		// share.
		if(playlist == null || !playlist.isValidIndex(curTrack)) {
			return;
		}

		AudioItem item = playlist.getItem(curTrack);

		if(item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, curTrack, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone needs a device with telephony as well as the flag.
		if(ringtoneAllowed && isPhoneCapable()) {
			menu.add(1, curTrack, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationAllowed) {
			menu.add(2, curTrack, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmAllowed) {
			menu.add(3, curTrack, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareAllowed) {
			menu.add(4, curTrack, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// The item id is the row position set in onCreateContextMenu; -1 marks an item not built
		// there, so the superclass handles it.
		int adapterPosition = item.getItemId();
		if (adapterPosition == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		switch(groupId) {
			// Track info
			case 6: {
				// Setting pendingTrackItem before showDialog(3) matters, because onPrepareDialog
				// for the spinner reads it to start the fetch.
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(adapterPosition);
					if (playlistItem != null) {
						pendingTrackItem = playlistItem;
						showDialog(3);
					}
				}
				break;
			}

			// Ringtone
			case 1: {
					// Setting a sound takes two steps: when the system settings are not writable,
					// the write-settings screen is shown first and onActivityResult continues with
					// the storage permission.
					if(ringtoneAllowed) {
						if(canWriteSettings()) {
							requestStoragePermission(1, adapterPosition);
						} else {
							requestWriteSettingsPermission(1, adapterPosition);
						}
					}
					break;
			}
			// Notification sound
			case 2: {
				if(notificationAllowed) {
					if(canWriteSettings()) {
						requestStoragePermission(2, adapterPosition);
					} else {
						requestWriteSettingsPermission(2, adapterPosition);
					}
				}
				break;
			}
			// Alarm sound
			case 3: {
				if(alarmAllowed) {
					if(canWriteSettings()) {
						requestStoragePermission(3, adapterPosition);
					} else {
						requestWriteSettingsPermission(3, adapterPosition);
					}
				}
				break;
			}
			// Share
			case 4: {
				if(shareAllowed) {
					intent = null;

					if(playlist != null) {
						AudioItem shareItem = playlist.getItem(adapterPosition);
						if(shareItem != null) {
							String listeningToString = buildListeningText(shareItem);
							if(listeningToString.length() == 0) {
								listeningToString = getString(R.string.listening_to,
										StationNames.getName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningToString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if(intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			// Download once and play
			case 11: {
				// Download-then-play: a PLAY intent for this row is wrapped in a PendingIntent
				// that the cache service fires when the download finishes, together with a
				// PendingIntent that reloads the saved playlist file.
				if (playlist != null) {
					AudioItem itemToDownload = playlist.getItem(adapterPosition);
					// Only downloadable items that are not live streams can be downloaded.
					if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream()) {
						// Fresh request codes keep these PendingIntents apart from earlier ones,
						// since with flags 0 a matching existing PendingIntent would be reused
						// with its old extras.
						int startIntentId = RequestCodes.next();
						boolean fromSwipe = false;

						Playlist sourcePlaylist = playlist;
						String uri = itemToDownload.uri;

						String title = itemToDownload.title;

						Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", adapterPosition);
						playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);

						if (sourcePlaylist != null) {
							playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", sourcePlaylist.id);
						}

						playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261483_PlaylistManager.getActionPrefix());

						if(title != null && !title.isEmpty()) {
							playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
						}

						intent = Radio261483_PlaylistManager.createLoadIntent(this, "Radio261483_playlist.json");
						playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));

						PendingIntent readyIntent = PendingIntent.getService(this, startIntentId, playIntent, 0);
						if(readyIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent with the autoplay extras.
							if (audioCacheService != null) {
								audioCacheService.downloadItem(uri, fromSwipe, true, readyIntent);
							} else {
								intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", uri);
								intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
								intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", readyIntent);

								startService(intent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Download
			case 12: {
				// Plain download: the same checks as above, but with autoplay off and no
				// PendingIntent.
				if (playlist != null) {
					AudioItem itemToDownload = playlist.getItem(adapterPosition);
					if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(itemToDownload.uri);
						} else {
							intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", itemToDownload.uri);
							intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}
				break;
			}

			// Cancel download
			case 13: {
				if (playlist != null) {
					// Cancelling needs the bound cache service; there is no intent fallback for
					// it.
					if (audioCacheService != null) {
						AudioItem itemToForce = playlist.getItem(adapterPosition);
						if(itemToForce != null) {
							audioCacheService.cancelDownload(itemToForce.uri);
						}
					}
				}
				break;
			}

			// Delete
			case 19: {
				if (playlist != null) {
					AudioItem itemToDelete = playlist.getItem(adapterPosition);
					if (itemToDelete != null) {
						// Delete uses the bound service when present, else a DELETE intent naming
						// the item's URI.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(itemToDelete.uri);
						} else {
							intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", itemToDelete.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			// Play
			case 14:
			// Groups 14 and 15 both start playback of the chosen row.
			case 15: {
				playTrack(adapterPosition);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause
			case 16: {
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds; for any other row they do nothing.
				if(audioService != null) {
					boolean isPlayingCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
					isPlayingCurrentPlaylist = isPlayingCurrentPlaylist && playlist.isCurrentIndex(adapterPosition);
					if(isPlayingCurrentPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			// Stop
			case 17: {
				if(audioService != null) {
					boolean isPlayingCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
					isPlayingCurrentPlaylist = isPlayingCurrentPlaylist && playlist.isCurrentIndex(adapterPosition);
					if(isPlayingCurrentPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			// Restart
			case 18: {
				if(audioService != null && playlist != null) {
					// Records whether a cache entry was touched, so the list is redrawn only then.
					boolean cacheChanged = false;
					boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					isPlayingCurrentPlaylist = isPlayingCurrentPlaylist && playlist.isCurrentIndex(adapterPosition);
					if(isPlayingCurrentPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// The current track is stopped before its cached progress is reset to 0. The
						// list is redrawn only when something changed.
						audioService.stopPlayback();
						if(audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(adapterPosition), 0);
						}

						cacheChanged = true;
					} else if(audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(adapterPosition), 0);
						cacheChanged = true;
					}

					if(cacheChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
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
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared checker under the "material"
		// key.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio261483_activity_title);
	}

	private String getEventKey() {
		// Yields "radio_event" for this activity's "Radio" type.
		return (getActivityTypeForAnalytics()).toLowerCase() + "_event";
	}

	private String getSoundTypeName(int soundType) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException, and every caller in this class passes one of the three.
		int resourceId;
		switch(soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
			}
		}

		return getString(resourceId);
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing the allowed age in
	 * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * leads to expandPlaylist.
	 */
	private void loadPlaylist(long expiryInterval) {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261483.PlaylistManager.action.LOAD", null, this,
				Radio261483_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261483_playlist.json");
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryInterval);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261483.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio261483_PlaylistManager.class);

		// An empty playlist carrying the name, modes and owner is handed to the manager before the
		// EXPAND intent, so the expanded result keeps those settings.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio261483/radio_playlist_16";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio261483_PlaylistManager.setCurrentPlaylist(builder.build());

		// The manager receives resource ids rather than the arrays, and is told to save the file
		// once expansion ends.
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261483_track_files);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261483_track_titles);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261483_track_descriptions);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261483_track_types);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261483_playlist.json");
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
		// hideRefreshAction.
		showRefreshAction();
	}

	private void showRefreshAction() {
		// Without the menu item the request is only remembered, and onCreateOptionsMenu shows the
		// progress once the menu exists.
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			return;
		}
		startProgressWhenReady = true;
	}

	private void hideRefreshAction() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Writes the first fully visible row to the activity's private preferences, plus the playback
	 * state and current index when a playlist exists.
	 */
	private void saveListState() {
		if(layoutManager == null) {
			return;
		}

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 (no row fully visible, or an empty list) is stored as 0.
		if(listIndex == -1) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt("listIndex", listIndex);
				if(playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs == null) {
			return;
		}

		int listIndex = prefs.getInt("listIndex", 0);
		if(layoutManager != null) {
			layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * The adapter is created once; later calls only swap its playlist. Afterwards the scroll
	 * position is restored and any pending auto-play runs.
	 */
	private void refreshPlaylistAdapter() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(Radio261483.this, Radio261483.this,
					Radio261483.this, playlist, R.layout.audio_list_row_radio261483);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if(playlist != null && audioService != null) {
			// An explicit AutoPlayTrack takes precedence over pendingAutoPlay, and it plays only
			// when the service is stopped, or paused on a different playlist, so current playback
			// is not interrupted.
			if(autoPlayTrack >= 0) {
				boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if(!pendingAutoPlay) {
				// With nothing to auto-play, nothing more is done.
				return;
			} else {
				boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	private void savePlaylist() {
		// The playlist is handed to the manager before the SAVE intent, because the manager saves
		// its current playlist.
		Intent intent = new Intent("com.teldalio.musicradio.Radio261483.PlaylistManager.action.SAVE", null, this,
				Radio261483_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261483_playlist.json");
		Radio261483_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void playTrack(int clickedItemIndex) {
		if(playlist != null) {
			// The index is set before the service receives the playlist, so the service sees the
			// clicked track as current.
			playlist.setCurrentIndex(clickedItemIndex);
		}

		AudioItem clickedItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			clickedItem = (AudioItem)adapter.getItem(clickedItemIndex);
		}
		// Nothing is sent unless the row resolves to an item and the service is connected.
		if(clickedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", clickedItemIndex);
			startService(playIntent);

			// Clearing the cached title view makes updateNowPlayingUi fetch the new now-playing
			// text; that method sets the title only when the view is not cached.
			trackTitleView = null;

			// If the binding has ended, a new bind is requested and onServiceConnected refreshes
			// the UI; otherwise the UI is refreshed now.
			if(!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Pushes the given playlist to the audio service, carrying over the current track and
	 * playback state when the service is already playing a matching playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service playlist does not match the activity's playlist field, the new
				// playlist must be the same as the service's one or nothing is pushed; its current
				// index is then taken from the service.
				if(!servicePlaylist.matches((Object) playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// If the service's own index does not point at the item it is playing, that
					// item is looked up in the new playlist, first by item and then by URI; for
					// example, an item found only by URI at row 4 makes 4 the index.
					if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if(trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index not found (-1) leaves the new playlist's current index as it was.
					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied so the list shows the same state the service is in.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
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
	protected void onUserLeaveHint() {}

	@Override
	public void onDestroy() {
		// The fetch task is cancelled so its callback does not touch the destroyed activity.
		if(trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to the screen re-reads the manager's status: an EXPANDED playlist is expanded
		// again, while a SAVED one is reloaded with the 24-hour age limit.
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio261483_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file keeps PLAYLIST_MODE and REPEAT_MODE, apart from the
		// activity-private file that saveListState uses.
		return getSharedPreferences("com.teldalio.musicradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the playlist's mode, else the service's, else SEQUENTIAL; the PLAYLIST_MODE
	 * preference is not read here.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
		// The mode is set on both the activity's playlist and the service's; after
		// onServiceConnected these can be the same object.
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Menu items pass null text and show no toast; only the indicator toggles announce the
		// change.
		if(statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
		// Repeat mode goes to the service through its setter, then to the local playlist, then to
		// preferences, in the same way as shuffle.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		/* Save playing track info */
		if(pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is open; otherwise the last stored
		// value is saved.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
	public void onPause() {
		super.onPause();

		// Saving on pause preserves the scroll position even when the activity is destroyed
		// without a later callback.
		saveListState();

		retainingInstance = false;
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
	public void onStop() {
		super.onStop();

		// The playlist is saved only for expandable playlists and only when the manager is not
		// already saving or expanding.
		if(playlistExpandable && !Radio261483_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Only the binding ends here; audioService keeps its reference until onDestroy.
		if(serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
	 */
	private boolean hasNewHtml(String urlString) {
		return (!(urlString == null || urlString.equals(lastBadHtml)));
	}

	private void showTrackInfo(final AudioItem item, final StreamStatus status) {
		// Called from the status task's callback; the fields are cleared at once and the UI work
		// is posted to the handler, which runs it on the UI thread.
		trackInfoLoader = null;
		pendingTrackItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String cr = System.getProperty("line.separator");

					String statusHtml = "";
					// The empty status is compared by reference, so only the StreamStatus.empty()
					// instance counts as "no data".
					if(status != null && status != StreamStatus.empty()) {
						// With a song title, the title becomes the item title, a blank line, and
						// the song; for example "Station A", two line breaks, "Song B".
						trackInfoTitle = status.getSongTitle().length() > 0
								? item.title + cr + cr + status.getSongTitle() : item.title;

						String status_online = getString(R.string.metadata_status_offline);
						// Any nonzero online value counts as online.
						if(status.online != 0) {
							status_online = getString(R.string.metadata_status_online);
						}

						String status_listeners = getString(R.string.metadata_current_listeners,
								status.currentListeners, status.uniqueListeners);

						String status_peak = getString(R.string.metadata_peak_listeners, status.peakListeners);
						String status_max = getString(R.string.metadata_max_listeners, status.maxListeners);
						String status_bitrate = getString(R.string.metadata_bitrate, status.bitrate);

						// The status block has five lines, each from its own format string: online
						// state, current and unique listeners, peak, maximum and bitrate.
						statusHtml = status_online + cr +
								status_listeners + cr +
								status_peak + cr +
								status_max + cr +
								status_bitrate;
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = statusHtml;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void showToast(String statusText) {
		if(statusText != null && statusText.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(statusText);
				toast.show();
			}
		}
	}

	private void requestStoragePermission(final int menuGroupId, final int adapterPosition) {
		// The pending fields are set first, because the permission callbacks and dialog listeners
		// read them later.
		pendingPermissionCode = menuGroupId;
		pendingPermissionType = adapterPosition;

		// Without the storage permission, a rationale dialog or a direct request is shown and the
		// sound is set later in onRequestPermissionsResult; the menu group id serves as the
		// request code.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio261483.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionCode = -1;
										pendingPermissionType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingPermissionType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Radio261483.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						menuGroupId
				);
			}

			return;
		}

		// With the permission already granted, the sound is set at once and the pending fields are
		// cleared.
		switch(menuGroupId) {
			case 1: {
				setItemAsSound(adapterPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setItemAsSound(adapterPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setItemAsSound(adapterPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		pendingPermissionCode = -1;
		pendingPermissionType = -1;
	}

	private void requestWriteSettingsPermission(final int menuGroupId, final int adapterPosition) {
		pendingPermissionCode = menuGroupId;
		pendingPermissionType = adapterPosition;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the system screen where the user allows this package to
								// write settings; request code 50 leads back to onActivityResult.
								intent.setData(Uri.parse("package:com.teldalio.musicradio"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingPermissionType = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			// On return from that screen the settings permission is checked again; if granted and
			// a request is still pending, the flow continues to the storage permission.
			if(canWriteSettings()) {
				if(pendingPermissionCode != -1 && pendingPermissionType != -1) {
					requestStoragePermission(pendingPermissionCode, pendingPermissionType);
				}
			} else {
				pendingPermissionCode = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		// The request code is the menu group id, and pendingPermissionType supplies the row; a
		// denied or empty result sets nothing.
		switch(requestCode) {
			case 1: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending fields are cleared after every result, granted or not.
		pendingPermissionCode = -1;
		pendingPermissionType = -1;
	}

	private void showPermissionDialog(String permissionRequest, DialogInterface.OnClickListener
			onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the whichButton argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(permissionRequest)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private boolean canWriteSettings() {
		// Before API 23 writing settings needs no runtime grant, so this returns true.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) : true;
	}

	private void setItemAsSound(int adapterPosition, int soundType) {
		// The checks run in order, and each failure shows a toast and returns: storage mounted,
		// playlist present, valid row, not a live stream, then telephony for ringtones.
		if(!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if(playlist.isValidIndex(adapterPosition)) {
			item = playlist.getItem(adapterPosition);
		}
		if(item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		boolean isLiveStream = item.type.isLiveStream();
		if(isLiveStream) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if(!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService receives the item, the playlist folder and the RingtoneManager type;
		// its outcome comes back as a RINGTONE_SET or ERROR broadcast.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	private boolean isPhoneCapable() {
		TelephonyManager phoneManager;
		phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as phone capable; only PHONE_TYPE_NONE counts as not
		// capable.
		return (phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		Intent bindIntent;
		// Binding with START and player type 3 creates the service if needed; the connection
		// callback then fills audioService.
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			bindIntent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, so a second onStart without
		// onStop does not register it twice.
		if(audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.teldalio.musicradio.Radio261483.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.teldalio.musicradio.Radio261483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.teldalio.musicradio.Radio261483.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.teldalio.musicradio.Radio261483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.teldalio.musicradio.Radio261483.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Before the service connects, audioService is null and this call does nothing.
		updateNowPlayingUi();
	}

	/**
	 * Output form: "title (artist, album, year) uri". Missing parts are left out. With no
	 * title the URI alone is used, and with no item the name is empty.
	 */
	private String buildListeningText(final AudioItem item) {
		String trackName = "";
		if(item == null) {
			// With no item the track name is empty, and the text still goes through the
			// listening_to format.
			return getString(R.string.listening_to, trackName);
		}

		String title = item.title;
		if(title == null || title.length() <= 0) {
			if(item.uri != null && item.uri.length() > 0) {
				trackName = item.uri;
			}
			return getString(R.string.listening_to, trackName);
		}

		String artistName = item.artist;
		String composerName = item.album;
		String conductorName = item.year;
		boolean hasArtist = (artistName != null && artistName.length() > 0);
		boolean hasComposer = (composerName != null && composerName.length() > 0);
		boolean hasConductor = (conductorName != null && conductorName.length() > 0);

		trackName = title;
		// For example, title "Night Drive" with artist "Band" and year "1999" but no album gives
		// "Night Drive (Band, 1999)", followed by a space and the URI when it is shareable.
		if(hasArtist || hasComposer || hasConductor) {
			trackName = title + " (";
			if(hasArtist) {
                trackName += artistName;
				if(hasComposer) {
					trackName += ", " + composerName;
				}
				if(hasConductor) {
					trackName += ", " + conductorName;
				}
			} else if(hasComposer) {
				trackName += composerName;
				if(hasConductor) {
					trackName += ", " + conductorName;
				}
			} else if(hasConductor) {
				trackName += conductorName;
			}
			trackName += ")";
		}

		if(item.hasShareableUri()) {
			if(trackName.length() > 0) {
				trackName += " ";
			}
			trackName += item.uri;
		}
		return getString(R.string.listening_to, trackName);
	}

	private void setTrackTitle(String newText) {
		// The text is stored even when no view exists yet, so it can be saved and restored later.
		statusText = newText;

		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(newText);
		}
	}

	private void setTimeText(String newText) {
		// The view is looked up once and then reused, until onStop clears the cache.
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(newText);
		}
	}

	private void updateNowPlayingUi() {
		String timeText, trackText;

		// Acts only when the service holds this activity's playlist; otherwise the controls keep
		// their current state.
		if(audioService != null && isPlayingCurrentPlaylist()) {
			if(audioService.hasTrack()) {
				if(trackTitleView == null) {
					trackText = audioService.getNowPlayingText();
					setTrackTitle(trackText);
				}

				int currentPosition = audioService.getPosition();
				// A position of -1 means none is known and is shown as "0:00".
				if(currentPosition != -1) {
					timeText = TimeFormatter.format(currentPosition);
				} else {
					timeText = "0:00";
				}

				setTimeText(timeText);

				// Starts the one-second progress loop; progressRunnable keeps rescheduling itself
				// while the service is playing.
				if(audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				timeText = "0:00";
				setTimeText(timeText);
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing this playlist; in every other case the play
		// button shows.
		boolean show = playing && isPlayingCurrentPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds the same playlist, whether or not it is playing.
		return (audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public void onClick(View v) {
		if(v == null) {
			return;
		}
		int id = v.getId();
		Intent intent;
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play sends the playlist's current index, or 0 when there is no playlist.
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);

				intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);

				startService(intent);

				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.prev) {
			// When the service holds this playlist, previous and next go to the service; otherwise
			// only the local current index moves and the list is redrawn.
			if(isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next) {
			if(isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle) {
			handleShuffleMode();
		} else if(id == R.id.indicator_repeat){
			handleRepeatMode();
		}
	}

	/**
	 * Toggles shuffle between on and off.
	 */
	private void handleShuffleMode() {
		if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
		} else {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
		}
	}

	/**
	 * Advances the playlist's repeat mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	private void handleRepeatMode() {
		Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		switch(repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView titleText;

		// For dialog 2, each section (heading, line, text) is shown only when its field is
		// non-empty and hidden otherwise.
		if(id == 2) {
			if(showingTrackInfo && trackInfoView != null) {
				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll restore is posted so it runs after the dialog has laid
							// out its content; scrolling before layout would have nothing to
							// scroll.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// For dialog 3 a fetch starts for pendingTrackItem; with no pending item the spinner
			// is removed in a posted runnable.
			if(pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;
				if(item.type.isLiveStream()) {
					// A live stream's statistics are fetched only when its URI differs from
					// lastBadHtml; otherwise the dialog shows just the title and description.
					if(hasNewHtml(item.uri)) {
						// Start new web search
						pendingTrackItem = item;
						StreamInfoTask2 task;
						task = new StreamInfoTask2(new StreamInfoTask2.Listener() {
							public void onStreamStatus(StreamStatus status) {
								showTrackInfo(item, status);
							}
						});
						trackInfoLoader = task;
						task.execute(item.uri);
					} else {
						// Just show dialog with last data
						showTrackInfo(item, StreamStatus.empty());
					}
				} else {
					pendingTrackItem = item;
					final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						public void onTrackInfo(final String title, final String album, final String artist, final String year) {
							// The callback may run off the UI thread, so it only clears the fields
							// and posts the dialog work to the handler.
							trackInfoLoader = null;
							pendingTrackItem = null;

							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										String cr = System.getProperty("line.separator");
										trackInfoTitle = title;
										// An empty title from the file falls back to the item's
										// title.
										if(title.length() == 0) {
											trackInfoTitle = item.title;
										}

										trackInfoAlbum = album;
										trackInfoArtist = artist;
										/* Filter out periods from year string */
										trackInfoYear = year;
										int size;
										// Periods inside the year are removed; for example "2.003"
										// becomes "2003". Values of length 0 or 1 are left as they
										// are.
										if(trackInfoYear.length() > 1) {
											int periodIndex = trackInfoYear.indexOf(".");
											while(periodIndex > -1) {
												size = trackInfoYear.length();
												if(periodIndex < (size - 1)) {
													trackInfoYear = trackInfoYear.substring(0, periodIndex) +
															trackInfoYear.substring((periodIndex + 1));
												} else {
													if(periodIndex > 0) {
														trackInfoYear = trackInfoYear
																.substring(0, (periodIndex - 1));
													} else {
														trackInfoYear = "";
													}
													break;
												}
												periodIndex = trackInfoYear.indexOf(".");
											}
										}
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;

										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
										hasNewHtml(item.uri);

									}
								});
							}
						}

					};
					// For asset items, the asset is opened under the playlist folder, e.g. folder
					// "music" and uri "a.mp3" open "music/a.mp3"; other items are probed by URI
					// with StreamInfoTask.
					if(item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoLoader = task;

						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if(folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						} catch(IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;

							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										String cr = System.getProperty("line.separator");
										trackInfoTitle = item.title + cr + getString(R.string.error_getting_audio_file_details);
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						StreamInfoTask task;
						task = new StreamInfoTask(callback);
						trackInfoLoader = task;
						task.execute(item.uri);
					}
				}
			} else {
				if(handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
						}

					});
				}
			}
		}
	}

	/**
	 * Runs in the background to reconcile the cache records of each playlist row with the files on
	 * disk and the service's playback state, and returns a Boolean telling whether anything
	 * changed; it reads everything through its activity field.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Radio261483 activity;

		@Override
		protected Object doInBackground(Object... params) {
			boolean cachedFlag = false;

			// Without a playlist or a cache service there is nothing to check, and the result is
			// false.
			if(activity.playlist == null || activity.audioCacheService == null) {
				return cachedFlag;
			}

			// Queued downloads are started only while on Wi-Fi.
			boolean offlineEnabled = NetworkState.isWifi();

			// Without the service only file checks run: a pinned entry whose file is gone loses
			// its flag, and a DOWNLOADED entry gets its flag set if the file exists, or its state
			// reset to NONE if it does not.
			if(activity.audioService == null) {
				int numTracks = activity.playlist.size();
				for(int i = 0; i < numTracks; i++) {
					if(isCancelled()) {
						break;
					}

					AudioItem item = activity.playlist.getItem(i);
					if(item == null) {
						continue;
					}

					String uriString = item.uri;
					if(activity.audioCacheService.isItemPresent(uriString)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

						if(cacheItem.pinned) {
							boolean cachedFileExists = false;

							// On any network, a missing file clears the saved flag.
							if(activity.audioCacheService != null) {
								if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File itemPath = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
									cachedFileExists = itemPath.exists();
								}
							}

							if(!cachedFileExists) {
								activity.audioCacheService.setItemFlag(uriString, false);
								cachedFlag = true;
							}
						} else if(cacheItem.state == CacheState.DOWNLOADED) {
							boolean cachedFileExists = false;
							if(activity.audioCacheService != null) {
								if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File itemPath = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
									cachedFileExists = itemPath.exists();
								}
							}

							if(cachedFileExists) {
								activity.audioCacheService.setItemFlag(uriString, true);
							} else {
								activity.audioCacheService.setItemState(uriString, CacheState.NONE);
							}
							cachedFlag = true;
						}
					}
				}
			} else {
				// Tracks of a playlist the service is not playing compare against an empty item,
				// so none of them match.
				boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem = (isCurrentPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty());

				int numTracks = activity.playlist.size();
				for(int i = 0; i < numTracks; i++) {
					if(isCancelled()) {
						break;
					}

					AudioItem item = activity.playlist.getItem(i);
					if(item == null) {
						continue;
					}

					String uriString = item.uri;
					boolean matchingTracks = item.isSameAs(currentItem);
					if(activity.audioCacheService.isItemPresent(uriString)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

						CacheState cacheState = cacheItem.state;
						if(cacheItem.pinned) {
							boolean cachedFileExists = false;

							if(activity.audioCacheService != null) {
								if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File itemPath = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
									cachedFileExists = itemPath.exists();
								}
							}

							if(!cachedFileExists) {
								activity.audioCacheService.setItemFlag(uriString, false);
								cachedFlag = true;
							}
						} else if(cacheState == CacheState.DOWNLOADED) {
							boolean cachedFileExists = false;
							if(activity.audioCacheService != null) {
								if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File itemPath = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
									cachedFileExists = itemPath.exists();
								}
							}

							if(cachedFileExists) {
								activity.audioCacheService.setItemFlag(uriString, true);
							} else {
								activity.audioCacheService.setItemState(uriString, CacheState.NONE);
							}
							cachedFlag = true;
						}

						cacheState = cacheItem.state;
						if(offlineEnabled && cacheState == CacheState.QUEUED) {
							if(item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.download(item.uri);
							}
						} else if((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
								&& (!isCurrentPlaylist || !matchingTracks)) {
							activity.audioCacheService.setItemState(uriString, CacheState.STOPPED);
							cachedFlag = true;
						}
					}

					// The track the service is on gets its live state
					if(isCurrentPlaylist && matchingTracks) {
						// A stopped service leaves the row's state unchanged; only playing
						// (streaming or local) and paused states are written.
						if(activity.audioService.isPlaying()) {
							if(activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemState(uriString, CacheState.STREAMING);
							} else {
								activity.audioCacheService.setItemState(uriString, CacheState.PLAYING);
							}
							cachedFlag = true;
						} else if(activity.audioService.isPaused()) {
							activity.audioCacheService.setItemState(uriString, CacheState.PAUSED);
							cachedFlag = true;
						}
					}
				}
			}

			return cachedFlag;
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled run's result is ignored; otherwise a true result redraws the list.
			if(!isCancelled()) {
				boolean changed = (Boolean)result;
				if(changed) {
					if(activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Do nothing
		}
	}

	/**
	 * Takes the manager's results: a loaded or expanded playlist replaces the field and is synced
	 * to the service, a missing one triggers expansion, and an expansion error hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist loadedPlaylist;

			String action = intent.getAction();

			if("com.teldalio.musicradio.Radio261483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced: true when the service has no playlist or
				// still holds the old one, so the new playlist is pushed to it.
				boolean push = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
				// Read before the field changes, so the loaded playlist inherits the previous
				// playlist's shuffle mode (else the service's, else SEQUENTIAL).
				Playlist.ShuffleMode defaultShuffleMode = getPlaylistMode();
				loadedPlaylist = Radio261483_PlaylistManager.getCurrentPlaylist();

				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					// Saving right after loading writes the playlist back with the modes just
					// applied.
					savePlaylist();

					if(push) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// A paused track of this playlist starts the time text blinking, as the Paused
					// broadcast would.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if("com.teldalio.musicradio.Radio261483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file: the playlist is rebuilt by expansion.
				expandPlaylist();
			} else if("com.teldalio.musicradio.Radio261483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean push = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode defaultShuffleMode = getPlaylistMode();

				Playlist refreshedPlaylist = Radio261483_PlaylistManager.getCurrentPlaylist();
				if(refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if(push) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The progress is hidden even when no expanded playlist came back.
				hideRefreshAction();
			} else if("com.teldalio.musicradio.Radio261483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.teldalio.musicradio.Radio261483.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// The status extra must be the name of a PlaylistStatus constant; only
					// ERROR_EXPANDING causes a UI change.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch(playlistStatus) {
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

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this activity's playlist.
			if(!isPlayingCurrentPlaylist()) {
				return;
			}

			if("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
				intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
				// The state extra must name an AudioService.PlaybackState constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

				switch(playbackState) {
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing already shows the pause button and resets the time, so the
						// controls react before audio starts.
						updatePlayPauseButtons(true);
						if(blinkTimer != null) {
							if(timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updateNowPlayingUi();

						updatePlayPauseButtons(true);

						if(blinkTimer != null) {
							if(timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if(blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						// The seek bar is looked up only here and is dropped in onStop; the other
						// handlers use it only while it is cached.
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if(blinkTimer != null) {
							if(timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						// The title is cleared on stop unless it already shows the no_track
						// placeholder.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Every state change redraws the list so rows show their new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The seek position extra feeds both the bar and the time text, formatted by
					// TimeFormatter.
					int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String seekText = TimeFormatter.format(seekPosition);
					setTimeText(seekText);
				} else {
					int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					String seekText = TimeFormatter.format(seekPosition);
					setTimeText(seekText);
				}
			} else if("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; while the service is stopped,
				// non-empty text is replaced by an empty title unless the title already shows
				// no_track.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Updates the time every second while playing; it reschedules itself on the seek bar when
	 * cached, else on the time view, and stops once the service is no longer playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				int position;
				if(seekBar != null) {
					position = audioService.getPosition();

					// A position of -1 still goes to the seek bar but shows "0:00" as the time.
					if(position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					position = audioService.getPosition();
					if(position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder, and the service instance comes from its
			// serviceRef.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updateNowPlayingUi();

			if(audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if(playlist == null || audioService == null) {
				return;
			}

			Playlist servicePlaylist = audioService.getPlaylist();
			// A service with no playlist, or an empty one, receives the activity's playlist; a
			// service with the same playlist has its instance adopted here, so both share one
			// object.
			if(servicePlaylist == null || servicePlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			} else {
				if(playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;

					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
					}
				}
			}

			// Any pending auto-play runs here when the service connects after the playlist was
			// ready; autoPlayTrack takes precedence and plays only if the service is stopped or
			// paused on another playlist.
			if(autoPlayTrack >= 0) {
				if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if(pendingAutoPlay) {
				playTrack(0);
				pendingAutoPlay = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Once connected, the cache service is pointed at the shared cache file and preloads
			// this station's file.
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio261483_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			dialogTask = null;
		}

	};

	/**
	 * Each tick flips the time text between visible and invisible; the timer runs while playback
	 * is paused and is stopped, with the view forced visible, on Preparing, Playing and Stopped.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if(timeCurrentView != null) {
				if(titleBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
}
