/*
 * Shows one radio station's playlist as a list with play, pause and stop controls, and drives
 * playback through a bound AudioService. The playlist is built directly from resource arrays, or,
 * when Playlist.isExpandable says so for those arrays, loaded, expanded and saved as JSON by
 * Radio261590_PlaylistManager, whose results come back as local broadcasts. Playback state,
 * position and now-playing text also come back as local broadcasts, and they are applied only
 * while the service plays this activity's playlist; the activity and the service can end up
 * holding one and the same Playlist instance. A long press on a row opens a context menu for track
 * info, ringtone, notification or alarm sound, and sharing, and track info is fetched by
 * background tasks behind managed dialogs. Binding and receiver registration happen in onStart and
 * are undone in onStop.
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
 * Serves as the click listener for the control buttons and as both item-click and context-menu
 * listener for the list adapter, which refreshTrackList constructs with this activity passed three
 * times.
 */
public class Radio261590 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it stays
	 * apart from the 1 to 3 runtime permission codes so the two result paths never collide.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS_CHECK = 50;

	/**
	 * Ringtone kinds passed to SetRingtoneService and named by getRingtoneTypeName, which throws
	 * for any value other than these three.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

	/**
	 * Runtime permission request codes; each is remembered in permissionRequestCode while a
	 * request is pending and is mapped back to its ringtone kind in checkStoragePermission and
	 * onRequestPermissionsResult.
	 */
	private static final int AUDIO_RINGTONE_PERMISSIONS_REQUEST = 1;
	private static final int AUDIO_NOTIFICATION_PERMISSIONS_REQUEST = 2;
	private static final int AUDIO_ALARM_PERMISSIONS_REQUEST = 3;

	/**
	 * Context-menu group ids; onContextItemSelected picks the action by group while the menu item
	 * id carries the track position.
	 */
	private static final int AUDIO_GROUP_RINGTONE = 1;
	private static final int AUDIO_GROUP_NOTIFICATION_SOUND = 2;
	private static final int AUDIO_GROUP_ALARM_SOUND = 3;
	private static final int AUDIO_GROUP_SHARE = 4;
	private static final int AUDIO_GROUP_TRACK_INFO = 6;
	/**
	 * Further groups for cache and playback actions, each handled by its own case in
	 * onContextItemSelected.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REMOVE = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Managed dialog ids, built in onCreateDialog and filled or started in onPrepareDialog every
	 * time showDialog is called.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Local broadcast actions from the audio service, all registered for AudioServiceReceiver in
	 * onStart.
	 */
	private static final String BROADCAST_PLAYBACK_NOW_PLAYING_TEXT_CHANGED = "com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_PLAYBACK_STATE_CHANGED = "com.teldalio.musicradio.broadcast.STATE_CHANGED";
	private static final String BROADCAST_PLAYBACK_POSITION_CHANGED = "com.teldalio.musicradio.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_PLAYBACK_TRACK_CHANGED = "com.teldalio.musicradio.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_PLAYBACK_ERROR = "com.teldalio.musicradio.broadcast.ERROR";
	/**
	 * Error broadcast from the playlist manager; it carries a PlaylistStatus constant name as its
	 * STATUS extra.
	 */
	private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.teldalio.musicradio.Radio261590.PlaylistManager.broadcast.ERROR";

	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance of this activity through isParentReachable.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	private int controlsBackgroundColor;
	/**
	 * Last text written to the track title; saved in the instance state and compared with the
	 * no_track string when deciding whether to blank the title.
	 */
	private String statusText;
	/**
	 * Set when the binding connects and cleared only in onDestroy; binding is asynchronous, so
	 * nearly every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated anew each time onCreateDialog builds the track info dialog; read by onPrepareDialog
	 * and by onSaveInstanceState for the scroll offset.
	 */
	private View trackInfoView;

	/**
	 * The track info fields survive recreation through the instance state bundle, so a rotated
	 * activity can show the same dialog content again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is up, and saved under
	 * GettingTrackInfo so a recreated activity knows a fetch was running.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri by isNewHtml; a stream whose uri equals it gets an empty
	 * status instead of a StreamInfoTask2 run.
	 */
	volatile String lastBad7Html;

	/**
	 * True when the resource arrays must go through the playlist manager instead of a direct
	 * build; it decides between loadPlaylist and the in-place build in onCreate, and whether
	 * onStop and onRestart talk to the manager.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When set, the first chance after the service connects or the list refreshes plays track 0;
	 * autoPlayTrack is checked first.
	 */
	private boolean autoPlayWhenReady;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a request to expand the refresh action view made before the menu item existed;
	 * onCreateOptionsMenu carries it out.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps the refresh item at all; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is on screen; its OK button and cancel listener both clear
	 * it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means no station chosen; onCreate then takes the default from StationNames.
	 */
	int stationId = -1;
	/**
	 * Pending ringtone request and track; both are -1 when nothing is pending and are always set
	 * and reset together.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType podcastMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Kept until applyThemeColor resolves a color from the toolbar theme or the swatch.
	 */
	private int controlColor = -536870913;
	private int secondaryControlColor = -536870913;
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean allowSetRingtone = false;
	private boolean allowSetNotificationSound = false;
	private boolean allowSetAlarmSound = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * Visibility to apply on the next blink tick; flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the UI thread, so posts from task callbacks run there and may
	 * touch dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra; -1 means none, and it is reset to -1 once
	 * acted on.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Handles the asynchronous result of bindService from onStart or playTrack.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds only a reference to the service, which may be empty, so the code
			// below checks audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;

			// Done first so the controls reflect the service even when there is no local playlist
			// yet.
			updatePlaybackUi();

			// A paused service restarts the blinking time display, since blinking is not kept
			// across recreation.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that is the same as ours replaces our instance, so
				// the activity and service share one current index and state; a null or empty one
				// is given ours; a different non-empty one is left alone.
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// autoPlayTrack wins over autoPlayWhenReady and clears both. It plays only when
				// the service is stopped, or paused on some other playlist; for example
				// autoPlayTrack 2 with the service playing anything just clears the request.
				if(autoPlayTrack >= 0)
				{
					if(audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayWhenReady = false;
					return;
				}

				if(autoPlayWhenReady)
				{
					playTrack(0);
					autoPlayWhenReady = false;
				}
			}
		}

		// Only the flag changes; the old service reference stays in audioService.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
		}
	};

	/**
	 * Once the cache service connects it switches to the shared cache file and preloads this
	 * activity's own cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheServiceBound = true;

			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio261590_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The track info loader is dropped whenever the cache service goes away.
			trackInfoLoader = null;
		}
	};

	// Toggles the current time text on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(timeCurrentView != null)
			{
				// Each tick shows or hides the time text and flips the flag, so two ticks make one
				// full blink.
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position every 1000 ms and reposts itself only while the service reports
	 * playing, so pausing or stopping ends the loop.
	 */
	private Runnable updatePositionRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					// -1 means the service has no position; the text then reads 0:00.
					int seekPosition = audioService.getPosition();

					if(seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					// Reposting on the seek bar ties the loop to a live view; onStop clears
					// seekBar, which routes later runs to the time view below.
					if(audioService.isPlaying())
						seekBar.postDelayed(updatePositionRunnable, 1000L);

					return;
				}

				// Without a seek bar only the time text is updated.
				int seekPosition = audioService.getPosition();

				if(seekPosition != -1)
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				else
					setCurrentTimeText("0:00");

				if(audioService.isPlaying())
					timeCurrentView.postDelayed(updatePositionRunnable, 1000L);
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the material theme name.
		return themeChecker.isReachable(this, "material");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio261590_activity_title);

		// The controls stub is swapped for the radio controls layout; if inflation returns null
		// the stub is hidden instead.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if(stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);

			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons are looked up only if not already found, the same lazy lookup
		// updatePlayPauseButtons uses.
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		if(stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);

		if(stopButton != null)
			stopButton.setOnClickListener(this);

		// The layout must contain this RecyclerView; later code calls it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only an unset station is replaced with the default.
		if(stationId == -1)
			stationId = StationNames.getDefaultId(this);

		boolean gettingTrackInfo = false;

		// Keys read here mirror those written in onSaveInstanceState.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved item means the progress dialog was open; when the managed dialog is
			// restored, onPrepareDialog starts the fetch again.
			if(trackInfoItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if(statusText != null)
				setTrackTitle(statusText);

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if(intent != null)
		{
			// Picked up on service connect or in refreshTrackList and then reset.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayWhenReady = false;

		// When the manager is idle the playlist is set up now; when it is busy, its broadcast
		// delivers the playlist later.
		if(!Radio261590_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio261590_track_types, R.array.Radio261590_track_files);

			if(playlistIsExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours; the age limit is 0 when a track info dialog is showing
				// or being fetched.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// On a fresh create both playlist and audioService are still null here, so
				// getPlaylistMode returns SEQUENTIAL.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio261590/radio_playlist_47";

				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio261590_track_files, R.array.Radio261590_track_titles, R.array.Radio261590_track_descriptions, R.array.Radio261590_track_types);

				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = this.getClass().getName();

				playlist = resourceBuilder.build();

				refreshTrackList();
			}
		}
		else
		{
			// A restored state keeps its saved flags; a fresh start computes them, and an
			// expansion in progress shows the spinner.
			if(savedInstanceState == null)
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio261590_track_types, R.array.Radio261590_track_files);

			if(Radio261590_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation time is kept in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if(display != null)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColor take its colors from the toolbar theme until the swatch is
		// ready.
		applyThemeColor(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor)
	{
		// -1 means the swatch has no title color, and the controls background is then left as it
		// is.
		if(titleTextColor != -1)
		{
			controlsBackgroundColor = titleTextColor;

			LinearLayout playbackControls = (LinearLayout) findViewById(R.id.music_controls);
			if(playbackControls != null)
				playbackControls.setBackgroundColor(controlsBackgroundColor);
		}

		applyThemeColor(bodyTextColor);
	}

	/**
	 * Resolves the control color from the argument or the toolbar theme, derives a secondary
	 * accent color, then tints every control view that exists in the layout.
	 */
	private void applyThemeColor(int bodyTextColor)
	{
		// -1 means: take the color from the toolbar theme
		if(bodyTextColor == -1)
		{
			int palette = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if(palette != 0)
			{
				bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, palette));
				controlColor = bodyTextColor;
			}
		}
		else
			controlColor = bodyTextColor;

		// Without a toolbar theme the secondary color equals the control color.
		secondaryControlColor = controlColor;

		int palette = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if(palette != 0)
			secondaryControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, palette), controlColor);

		// SRC_IN recolors the icon shapes while keeping their transparency.
		ImageView playImage = (ImageView) findViewById(R.id.play);

		if(playImage != null)
			playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);

		if(pauseImage != null)
			pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if(trackTitle != null)
			trackTitle.setTextColor(controlColor);

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);

		if(timeCurrent != null)
			timeCurrent.setTextColor(controlColor);

		ImageView stopImage = (ImageView) findViewById(R.id.stop);

		if(stopImage != null)
			stopImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		podcastMode = PodcastPreferences.getPlayerType(this);

		// The two flags stop a second bind while one is already pending; onStop resets both.
		if(!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;

			Intent serviceIntent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
			// The player type extra lets the service know which player this binding is for.
			serviceIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);

			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when null; onStop unregisters and nulls all three,
		// giving one registration per start and stop cycle.
		if(audioServiceReceiver == null)
		{
			IntentFilter f = new IntentFilter(BROADCAST_PLAYBACK_STATE_CHANGED);
			f.addAction(BROADCAST_PLAYBACK_NOW_PLAYING_TEXT_CHANGED);
			f.addAction(BROADCAST_PLAYBACK_POSITION_CHANGED);
			f.addAction(BROADCAST_PLAYBACK_TRACK_CHANGED);
			f.addAction(BROADCAST_PLAYBACK_ERROR);
			f.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, f);
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if(setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, f);
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.teldalio.musicradio.Radio261590.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.teldalio.musicradio.Radio261590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.teldalio.musicradio.Radio261590.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.teldalio.musicradio.Radio261590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
			f.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if(playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, f);
		}

		// With no service reference this does nothing; after a restart it uses the reference kept
		// from the previous binding.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if(playlistIsExpandable && !Radio261590_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding happens only when bound; both flags reset so the next onStart binds again.
		if(audioServiceBound)
		{
			unbindService(audioServiceConnection);

			audioServiceBound = false;
			audioServiceBinding = false;
		}

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped so they are looked up again; a null trackTitleView also makes
		// updatePlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears any pending request for it.
		hideRefreshAction();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// After the activity comes back, the manager's status picks the next step: an EXPANDED
		// status runs expandPlaylist and a SAVED status reloads with a 24-hour age limit.
		if(playlistIsExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio261590_PlaylistManager.readStatus(this);

			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The list position is written on every pause, so restoreListScroll finds it even if the
		// activity is later recreated.
		saveListState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back in onCreate to restart the track info fetch.
		if(trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is stored only while the info dialog is open; otherwise onCreate reads
		// the default 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if(scrollView != null)
			{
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

		// These flags restore the refresh spinner and playlist mode after recreation.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void showRefreshAction()
	{
		boolean pending;

		// Expands the action view now if the menu exists; otherwise the request waits in
		// startProgressWhenActionReady for onCreateOptionsMenu.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
			pending = true;

		// Reset after a direct expand so the menu does not expand it a second time.
		startProgressWhenActionReady = pending;
	}

	private void hideRefreshAction()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenActionReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon, or removed when sharing is off.
		if(showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);

			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable playlists, and a pending spinner request is
		// carried out here.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(startProgressWhenActionReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument super overload finishes menu creation with this inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that leave handled false are also passed on to the superclass.
		boolean handled = false;

		switch(item.getItemId())
		{
			// The stop request goes through startService with the service's own stop action and
			// class.
			case R.id.stop:
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				handled = true;
				break;

			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;

			// Shuffle changes leave handled false, so the superclass also sees these items.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the list position, then rebuilds the playlist through the manager, which shows
			// the refresh spinner.
			case R.id.refresh:
				saveListState();
				expandPlaylist();

				buildEventName();
				this.getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.share:
			{
				// The share text is built from the service's now-playing text and current uri,
				// then from the local current item, then from the station name.
				String nowPlayingText = "";

				// For example, now-playing text "Song A" and a shareable uri U give
				// listening_to("Song A") followed by a space and U; the no_track text itself is
				// never shared.
				if(audioService != null && audioService.hasTrack())
				{
					String playingText = audioService.getNowPlayingText();

					if(playingText != null && playingText.length() > 0)
						if(!playingText.equals(getString(R.string.no_track)))
							nowPlayingText = getString(R.string.listening_to, playingText);

					AudioItem a = audioService.getCurrentItem();

					if(a != null && a.hasShareableUri())
					{
						if(nowPlayingText.length() > 0)
							nowPlayingText += " ";

						nowPlayingText += a.uri;
					}
				}
				else
				{
					// Without a service track, the local current item is used when the playlist
					// has one selected.
					if(playlist != null && playlist.getCurrentIndex() != -1)
						nowPlayingText = buildShareText(playlist.getCurrentItem());
				}

				// An empty result falls back to the station name.
				if(nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			default:
				break;
		}

		if(handled)
			return true;

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		Intent intent = null;

		AudioItem audioItem;

		// The item id holds the track position, because onCreateContextMenu adds each item with
		// the position as its id; -1 goes straight to the superclass.
		int position = menuItem.getItemId();

		if(position != -1)
		{
			int groupId = menuItem.getGroupId();

			switch(groupId)
			{
				// Stores the item and opens the progress dialog; onPrepareDialog then picks and
				// starts the fetch task.
				case AUDIO_GROUP_TRACK_INFO:
					if(playlist != null)
					{
						audioItem = playlist.getItem(position);

						if(audioItem != null)
						{
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;

				// The ringtone flow asks for write-settings access first, then storage permission,
				// and ends in setAsRingtone.
				case AUDIO_GROUP_RINGTONE:
					if(allowSetRingtone)
					{
						if(canWriteSettings())
							checkStoragePermission(AUDIO_RINGTONE_PERMISSIONS_REQUEST, position);
						else
							requestWriteSettings(AUDIO_RINGTONE_PERMISSIONS_REQUEST, position);
					}

					break;

				case AUDIO_GROUP_NOTIFICATION_SOUND:
					if(allowSetNotificationSound)
					{
						if(canWriteSettings())
							checkStoragePermission(AUDIO_NOTIFICATION_PERMISSIONS_REQUEST, position);
						else
							requestWriteSettings(AUDIO_NOTIFICATION_PERMISSIONS_REQUEST, position);
					}

					break;

				case AUDIO_GROUP_ALARM_SOUND:
					if(allowSetAlarmSound)
					{
						if(canWriteSettings())
							checkStoragePermission(AUDIO_ALARM_PERMISSIONS_REQUEST, position);
						else
							requestWriteSettings(AUDIO_ALARM_PERMISSIONS_REQUEST, position);
					}

					break;

				case AUDIO_GROUP_SHARE:
					if(allowShare)
					{
						if(playlist != null)
						{
							audioItem = playlist.getItem(position);

							if(audioItem != null)
							{
								String audioInfoString = buildShareText(audioItem);

								if(audioInfoString.length() == 0)
									audioInfoString = getString(R.string.listening_to, StationNames.getName(this, stationId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, audioInfoString);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if(intent != null)
							startActivity(intent);
					}

					break;

				// Queues a download whose completion starts playback of this track through a
				// PendingIntent to the audio service; live streams and non-downloadable items are
				// ignored.
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if(playlist != null)
					{
						audioItem = playlist.getItem(position);

						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// A fresh request code per PendingIntent keeps intents for different
							// tracks apart, since extras alone do not make PendingIntents
							// distinct.
							int requestCode = RequestCodes.next();

							Playlist currentPlaylist = playlist;
							String trackTitle = audioItem.title;

							Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);

							if(currentPlaylist != null)
								playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);

							// The manager prefix and pending load intent let the service reload
							// this playlist from its JSON file when the download finishes.
							playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261590_PlaylistManager.getPrefsName());

							if(trackTitle != null && !trackTitle.isEmpty())
								playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", trackTitle);

							Intent loadIntent = Radio261590_PlaylistManager.createLoadIntent(this, "Radio261590_playlist.json");
							playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if(pendingIntent != null)
							{
								// A bound cache service is called directly; otherwise the same
								// download is requested with an AUTOPLAY intent to the cache
								// service.
								if(audioCacheService != null)
									audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
								else
								{
									intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
									intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", pendingIntent);

									startService(intent);
								}

								buildEventName();
								this.getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}

					break;

				case MENU_GROUP_DOWNLOAD:
					if(playlist != null)
					{
						audioItem = playlist.getItem(position);

						// Same filter as download-and-play, but the download starts without
						// autoplay.
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if(audioCacheService == null)
							{
								intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);

								startService(intent);
							}
							else
								audioCacheService.download(audioItem.uri);
						}
					}

					break;

				case MENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; without it nothing happens.
					if(playlist != null && audioCacheService != null)
					{
						audioItem = playlist.getItem(position);

						if(audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}

					break;

				// Play and resume both start the track at this position.
				case MENU_GROUP_PLAY:
				case MENU_GROUP_RESUME:
					this.playTrack(position);

					buildEventName();
					this.getActivityTitleForAnalytics();

					break;

				case MENU_GROUP_PAUSE:
					// Pause and stop act only when the service plays this playlist and this row is
					// its current track.
					if(audioService != null && playlist != null)
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}

					break;

				case MENU_GROUP_STOP:
					if(audioService != null && playlist != null)
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}

					break;

				case MENU_GROUP_REMOVE:
					if(audioService != null && playlist != null)
					{
						boolean changed = false;

						// If the removed item is the one playing, playback stops before its saved
						// progress is reset to 0. Any other item only has its progress reset, and only
						// when the cache service is bound.
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if(audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(position), 0);

							changed = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							changed = true;
						}

						if(changed)
						{
							// The list refreshes only when a progress was actually reset.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					break;

				// Deletes the cached copy of the item, directly when bound, otherwise through a
				// DELETE service request.
				case MENU_GROUP_DELETE:
					if(playlist != null)
					{
						audioItem = playlist.getItem(position);

						if(audioItem != null)
						{
							if(audioCacheService == null)
							{
								intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);

								startService(intent);
							}
							else
								audioCacheService.deleteItem(audioItem.uri);
						}
					}

					break;

				// Unknown groups go to the superclass, while every known group reports the item as
				// handled.
				default:
					return super.onContextItemSelected(menuItem);
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		AudioItem audioItem;

		// Only valid positions get a menu; the item id of each entry is the position, which
		// onContextItemSelected reads back.
		if(playlist != null && playlist.isValidIndex(position))
		{
			audioItem = playlist.getItem(position);

			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(AUDIO_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry appears only on devices with a phone radio.
			if(allowSetRingtone && hasPhoneService())
				menu.add(AUDIO_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

			if(allowSetNotificationSound)
				menu.add(AUDIO_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

			if(allowSetAlarmSound)
				menu.add(AUDIO_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

			if(allowShare)
				menu.add(AUDIO_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@SuppressWarnings("deprecation")
	private void checkStoragePermission(int requestCode, final int trackIndex)
	{
		// The pending request is stored first so the dialog listeners and
		// onRequestPermissionsResult can finish it later.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due the user sees an explanation first, and OK sends the stored
			// request code to the system prompt.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio261590.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing drops the pending request.
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

			return;
		}

		// With storage permission already granted the request is carried out at once, and the
		// pending fields are then cleared.
		switch(requestCode)
		{
			case AUDIO_RINGTONE_PERMISSIONS_REQUEST:
				setAsRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
				break;

			case AUDIO_NOTIFICATION_PERMISSIONS_REQUEST:
				setAsRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
				break;

			case AUDIO_ALARM_PERMISSIONS_REQUEST:
				setAsRingtone(trackIndex, RINGTONE_TYPE_ALARM_SOUND);
				break;

			default:
				break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the first grant result counts; the pending fields are cleared for every request
		// code, including ones passed to the superclass.
		switch(requestCode)
		{
			case AUDIO_RINGTONE_PERMISSIONS_REQUEST:
				if(grantResults.length > 0)
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setAsRingtone(permissionTrackIndex, RINGTONE_TYPE_RINGTONE);

				break;

			case AUDIO_NOTIFICATION_PERMISSIONS_REQUEST:
				if(grantResults.length > 0)
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setAsRingtone(permissionTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);

				break;

			case AUDIO_ALARM_PERMISSIONS_REQUEST:
				if(grantResults.length > 0)
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setAsRingtone(permissionTrackIndex, RINGTONE_TYPE_ALARM_SOUND);

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system write-settings screen: if access is now allowed and a request is
		// pending, the storage permission check continues it; if not, the request is dropped.
		switch(requestCode)
		{
			case PERMISSIONS_REQUEST_WRITE_SETTINGS_CHECK:
				if(canWriteSettings())
				{
					if(permissionRequestCode != -1 && permissionTrackIndex != -1)
						checkStoragePermission(permissionRequestCode, permissionTrackIndex);
				}
				else
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}

				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestWriteSettings(int requestCode, final int trackIndex)
	{
		// The request is remembered across the trip to the settings screen, which returns through
		// onActivityResult.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface di, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system page where the user grants this package the right to
						// change system settings.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.teldalio.musicradio"));

						startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS_CHECK);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);

		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);

		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private boolean canWriteSettings()
	{
		// Before Android M the right to write system settings comes with the install, so true is
		// returned.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		// Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
		// and a phone radio for ringtones; each failure shows its own toast.
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem audioItem = null;

				if(playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);

				if(audioItem != null)
				{
					if(audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if(!hasPhoneService() && ringtoneType == RINGTONE_TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The service receives the item, the playlist folder and the ringtone kind;
					// SetRingtoneReceiver listens for its result broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);

					return;
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private boolean hasPhoneService()
	{
		// Only a reported PHONE_TYPE_NONE returns false; a missing telephony manager counts as
		// having a phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if(telephonyManager != null)
			if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				return false;

		return true;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		// For example RINGTONE_TYPE_ALARM_SOUND, 4, maps to the alarm_sound string; any other
		// value throws IllegalArgumentException.
		int actionId = 0;

		switch(ringtoneType)
		{
			case RINGTONE_TYPE_RINGTONE:
				actionId = R.string.ringtone;
				break;

			case RINGTONE_TYPE_NOTIFICATION_SOUND:
				actionId = R.string.notification_sound;
				break;

			case RINGTONE_TYPE_ALARM_SOUND:
				actionId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(actionId);
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();

			if(id == R.id.play)
			{
				if(audioService != null)
				{
					// Play hands our playlist to the service and starts at its current index, or
					// index 0 when there is no playlist.
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;
					Intent startAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startAudioIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startAudioIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
					startService(startAudioIntent);

					buildEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if(id == R.id.prev)
			{
				// Prev and next go to the service when it plays this playlist; otherwise only the
				// local current index moves and the list is redrawn.
				if(isPlayingThisPlaylist())
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				else
				{
					if(playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else
				{
					if(playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// The shuffle indicator toggles between the two modes and shows a toast saying
				// which one is now on.
				if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)
			{
				// The current mode comes from the playlist, with OFF when there is none.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch(repeatMode)
				{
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

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Both the local playlist and the service playlist get the mode, since they may be
		// different objects.
		if(playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if(servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		// The mode is stored by its constant name; commit writes synchronously.
		SharedPreferences prefs = getPrefs();

		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if(edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				// A null or empty message shows no toast.
				edit.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service is told first, then the local playlist, then preferences under REPEAT_MODE.
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);

		if(playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getPrefs();

		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if(edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Called on every showDialog, so the info view is refilled each time from the trackInfo
		// fields.
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// Nothing is filled unless the dialog is meant to be showing and its view exists.
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView;
					View headingView;
					View lineView;
					TextView valueTextView;

					// An empty or missing title shows the track_has_no_title string.
					titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if(titleTextView != null)
					{
						String title;
						if(trackInfoTitle != null && trackInfoTitle.length() > 0)
							title = trackInfoTitle;
						else
							title = getString(R.string.track_has_no_title);

						titleTextView.setText(title);
					}

					// Each section shows its heading, divider and value only when the value is
					// non-empty, and hides all three otherwise; the same pattern repeats for
					// album, year, shoutcast and description.
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					valueTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(headingView != null)
							headingView.setVisibility(View.VISIBLE);

						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if(valueTextView != null)
						{
							valueTextView.setText(trackInfoArtist);
							valueTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
							headingView.setVisibility(View.GONE);

						if(lineView != null)
							lineView.setVisibility(View.GONE);

						if(valueTextView != null)
							valueTextView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					valueTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(headingView != null)
							headingView.setVisibility(View.VISIBLE);

						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if(valueTextView != null)
						{
							valueTextView.setText(trackInfoAlbum);
							valueTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
							headingView.setVisibility(View.GONE);

						if(lineView != null)
							lineView.setVisibility(View.GONE);

						if(valueTextView != null)
							valueTextView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					valueTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(headingView != null)
							headingView.setVisibility(View.VISIBLE);

						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if(valueTextView != null)
						{
							valueTextView.setText(trackInfoYear);
							valueTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
							headingView.setVisibility(View.GONE);

						if(lineView != null)
							lineView.setVisibility(View.GONE);

						if(valueTextView != null)
							valueTextView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					valueTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(headingView != null)
							headingView.setVisibility(View.VISIBLE);

						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if(valueTextView != null)
						{
							valueTextView.setText(trackInfoShoutcast);
							valueTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
							headingView.setVisibility(View.GONE);

						if(lineView != null)
							lineView.setVisibility(View.GONE);

						if(valueTextView != null)
							valueTextView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					valueTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(headingView != null)
							headingView.setVisibility(View.VISIBLE);

						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if(valueTextView != null)
						{
							valueTextView.setText(trackInfoDescription);
							valueTextView.setVisibility(View.VISIBLE);

							// The saved scroll offset is reapplied only when a description is
							// shown.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if(scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										// Posted so the scroll happens after the dialog has laid
										// out its content.
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if(headingView != null)
							headingView.setVisibility(View.GONE);

						if(lineView != null)
							lineView.setVisibility(View.GONE);

						if(valueTextView != null)
							valueTextView.setVisibility(View.GONE);
					}
				}
			break;

			case DIALOG_GETTING_TRACK_INFO:
			{
				// Picks a fetch task by item kind: live streams, bundled assets, or anything else
				// read as a stream.
				final AudioItem item = trackInfoItem;

				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						// A live stream whose uri equals lastBad7Html skips the fetch and shows an
						// empty status.
						if(isNewHtml(item.uri))
						{
							trackInfoItem = item;

							// The task is kept in trackInfoTask so cancelling the progress dialog
							// can cancel it.
							StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.Listener()
							{
								@Override
								public void onStreamStatus(StreamStatus streamStatus)
								{
									showTrackInfo(item, streamStatus);
								}
							});

							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
						else
							showTrackInfo(item, StreamStatus.empty());

						return;
					}

					trackInfoItem = item;

					// Asset and stream tasks report tags through this one callback.
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(String title, String album, String artist, String year)
						{
							// A copy carries the tags, so the playlist item keeps its own title.
							AudioItem tags = new AudioItem();
							tags.title = title != null && title.length() > 0 ? title : item.title;
							tags.album = album;
							tags.artist = artist;
							tags.year = year;
							tags.description = item.description;
							showTrackInfo(tags, null);
						}
					};

					if(item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);

						trackInfoTask = task;

						try
						{
							String trackUri = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							// A playlist folder prefixes the asset path; for example folder
							// "music" and uri "a.mp3" open "music/a.mp3".
							if(folder != null && !"".equals(folder))
								trackUri = folder + "/" + trackUri;

							task.execute(new AssetFileDescriptor[] { getAssets().openFd(trackUri) });
						}
						catch(IOException e)
						{
							// If the asset cannot be opened, the fetch state is cleared and the
							// info dialog opens with an empty status.
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if(handler != null)
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(item, StreamStatus.empty());
									}
								});
						}

						return;
					}

					// Anything that is neither a live stream nor an asset is read as a stream from
					// its uri.
					StreamInfoTask task = new StreamInfoTask(callback);

					trackInfoTask = task;

					task.execute(new String[] { item.uri });

					return;
				}

				// With no item the progress dialog removes itself on a later loop pass instead of
				// inside this callback.
				if(handler != null)
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});

				break;
			}
		}
	}

	private boolean isNewHtml(String html)
	{
		// A null uri never counts as new.
		return html != null && !html.equals(lastBad7Html);
	}

	private void showTrackInfo(final AudioItem item, final StreamStatus status)
	{
		// Pending fetch state is cleared at once, before the UI work is posted to the handler.
		trackInfoTask = null;
		trackInfoItem = null;

		// Dialog work is posted to the UI thread, since the task callbacks may not run there.
		if(handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(item, status);
					// The scroll offset is reset so a new info dialog opens at the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
	}

	private void applyTrackInfo(AudioItem item, StreamStatus status)
	{
		String shoutcast;

		// A status that is the StreamStatus.empty() instance counts as no status, leaving the
		// title plain and the shoutcast text empty.
		if(status != null && status != StreamStatus.empty())
		{
			final String separator = System.getProperty("line.separator");

			// The song title follows the item title after a blank line; for example "Station X"
			// and "Tune" give "Station X", an empty line, then "Tune".
			if(status.getSongTitle().length() > 0)
				trackInfoTitle = item.title + separator + separator + status.getSongTitle();
			else
				trackInfoTitle = item.title;

			// Any non-zero online value reads as online.
			int statusStringId = status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

			// The shoutcast block is five lines: status, current and unique listeners, peak,
			// maximum, and bitrate.
			shoutcast = getString(statusStringId) + separator;
			shoutcast += getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + separator;
			shoutcast += getString(R.string.metadata_peak_listeners, status.peakListeners) + separator;
			shoutcast += getString(R.string.metadata_max_listeners, status.maxListeners) + separator;
			shoutcast += getString(R.string.metadata_bitrate, status.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are the item's tags, if any.
		trackInfoArtist = item.artist;
		trackInfoAlbum = item.album;
		trackInfoYear = item.year;
		trackInfoDescription = item.description;
	}

	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			// One Toast is reused, so a new message replaces the old one instead of queueing
			// behind it.
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// False whenever either side is missing; this guards most service-driven UI updates.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean cachedFileExists(String filename)
	{
		// The file path comes from the cache service, so false is returned while that service is
		// not bound.
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getItemPath(filename)).exists();
	}

	private void stopBlinking()
	{
		// Stopping always leaves the time text visible, whichever phase the blink was in.
		if(blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if(blinkTimer != null)
			blinkTimer.start();
	}

	private void resetProgress()
	{
		// The seek bar is looked up again because onStop clears the field.
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if(seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of play and pause is visible, and pause only while the service plays this
		// playlist.
		boolean showPause = playing && isPlayingThisPlaylist();

		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if(playButton != null)
		{
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if(pauseButton != null)
		{
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio261590_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// A new view is inflated for each created dialog, replacing the one
				// onPrepareDialog and onSaveInstanceState read.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				// An indeterminate progress dialog whose cancel ends the fetch.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling stops the task and clears the pending item, so
						// onSaveInstanceState will not restart the fetch.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	private String buildShareText(AudioItem item)
	{
		// The result takes the form title (artist, album, year) followed by the uri, always
		// wrapped in the listening_to string.
		final String none = "";
		String stationInfo = none;

		if(item != null)
		{
			String title = item.title;

			if(title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				// Only the non-empty fields go inside the parentheses; for example title "Tune",
				// artist "Band" and year "1999" give "Tune (Band, 1999)".
				if(hasArtist || hasAlbum || hasYear)
				{
					stationInfo = title + " (";

					if(hasArtist)
					{
						stationInfo += artist;

						if(hasAlbum)
							stationInfo += ", " + album;

						if(hasYear)
							stationInfo += ", " + year;
					}
					else
						if(hasAlbum)
						{
							stationInfo += album;

							if(hasYear)
								stationInfo += ", " + year;
						}
						else
							if(hasYear)
								stationInfo += year;

					stationInfo += ")";
				}
				else
					stationInfo += title;

				// The uri is appended only when the item reports a shareable uri.
				if(item.hasShareableUri())
				{
					if(stationInfo.length() > 0)
						stationInfo += " ";

					stationInfo += item.uri;
				}
			}
			else
			{
				// Without a title, the uri alone is used when it is non-empty.
				String url = item.uri;

				if(url != null && url.length() > 0)
					stationInfo = item.uri;
			}
		}

		return getString(R.string.listening_to, stationInfo);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Nothing to do when the user leaves.
	}

	@Override
	public void onDestroy()
	{
		// A running info task is cancelled so its callback cannot post dialogs to a destroyed
		// activity.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions from the adapter are ignored.
		if(position < 0)
			return;

		playTrack(position);

		buildEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private static String buildEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private void playTrack(int index)
	{
		// The local current index moves even when nothing can be played yet.
		if(playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		// Playback starts only if the adapter has an item at this index and the service reference
		// exists.
		if((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent startAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startAudioIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
			startService(startAudioIntent);

			// Clearing this makes updatePlaybackUi write the service's now-playing text into the
			// title.
			trackTitleView = null;

			// If not bound, the play intent doubles as the bind intent and the connection callback
			// updates the UI.
			if(!audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(startAudioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	private void refreshTrackList()
	{
		if(recyclerView == null)
			return;

		// The first call creates the adapter with this activity as all three listeners; later
		// calls only swap its playlist.
		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261590));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Jumps back to the list position stored by saveListState.
		restoreListScroll();

		// The auto-play checks from onServiceConnected repeat here for when the playlist arrives
		// after the service has connected.
		if(playlist != null && audioService != null)
		{
			boolean playlistMatch;

			if(autoPlayTrack >= 0)
			{
				playlistMatch = playlist.isSameAs(audioService.getPlaylist());

				// For example autoPlayTrack 3 with the service stopped plays track 3; either way
				// the request is used up.
				if(audioService.isStopped() || audioService.isPaused() && !playlistMatch)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if(autoPlayWhenReady)
			{
				playlistMatch = playlist.isSameAs(audioService.getPlaylist());

				if(audioService.isStopped() || audioService.isPaused() && !playlistMatch)
					playTrack(0);
			}
			else
				return;

			// Reached after either request has been checked, so auto-play happens at most once.
			autoPlayWhenReady = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A preferences file of its own, separate from the activity-private one used for the list
		// position.
		return getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// The playlist or service mode is used, then SEQUENTIAL.
		if(shuffleMode == null)
		{
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void restoreListScroll()
	{
		// The index defaults to 0, the top of the list.
		SharedPreferences preferences = getPreferences(0);

		if(preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);

			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListState()
	{
		if(layoutManager != null)
		{
			// -1, meaning no row is fully visible, is stored as 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if(firstVisiblePosition == -1)
				firstVisiblePosition = 0;

			SharedPreferences preferences = getPreferences(0);

			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if(editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);

					if(playlist != null)
					{
						// Playback state and current track are stored with the list position only
						// when there is a playlist.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// The manager service reads the JSON playlist file using the age limit passed in, and
		// answers with a LOADED or NOT_LOADED broadcast.
		Intent managerIntent = new Intent("com.teldalio.musicradio.Radio261590.PlaylistManager.action.LOAD", null, this, Radio261590_PlaylistManager.class);
		managerIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261590_playlist.json");
		managerIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(managerIntent);
	}

	private void expandPlaylist()
	{
		// The application context is used for the intent so the request does not hold on to this
		// activity.
		Intent managerIntent = new Intent("com.teldalio.musicradio.Radio261590.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261590_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio261590/radio_playlist_47";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();

		// The empty template playlist is handed to the manager through its static slot before the
		// service starts, so it is there when the service runs.
		Radio261590_PlaylistManager.setCurrentPlaylist(builder.build());

		managerIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261590_track_files);
		managerIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261590_track_titles);
		managerIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261590_track_descriptions);
		managerIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261590_track_types);

		managerIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261590_playlist.json");
		// The manager saves the expanded playlist to the same JSON file, and the spinner stays up
		// until its EXPANDED or error broadcast arrives.
		managerIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(managerIntent);

		showRefreshAction();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.teldalio.musicradio.Radio261590.PlaylistManager.action.SAVE", null, this, Radio261590_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261590_playlist.json");

		// The playlist goes into the manager's static slot first, since the intent carries only
		// the file name.
		Radio261590_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing happens; a service with no playlist simply
		// receives the new one.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null)
			{
				// Playlist statics are set up before the comparisons below.
				Playlist.ensureInitialized();

				// When the service playlist matches ours, the new playlist keeps its own index;
				// otherwise it must be the same as the new one or the hand-over is skipped.
				if(!servicePlaylist.matches(playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
						return;

					int currentTrack = servicePlaylist.getCurrentIndex();

					// The service index is kept if it still points at the playing item; otherwise
					// the playing item is looked up in the new list, by item and then by uri.
					if(currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if(currentItem != null)
						{
							currentTrack = newPlaylist.indexOf(currentItem);

							if(currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentTrack = -1;
					}

					// An index that is not valid, such as -1, leaves the new playlist's current
					// index unchanged.
					if(newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}

				// The playback state is copied whenever the service had a playlist.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void updatePlaybackUi()
	{
		// Nothing changes unless the service plays this playlist.
		if(audioService != null && isPlayingThisPlaylist())
		{
			if(audioService.hasTrack())
			{
				// The title is written only when its view is not cached, which playTrack and
				// onStop force by clearing it.
				if(trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int seekPosition = audioService.getPosition();

				// An unknown position, -1, reads as 0:00.
				setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

				// Starts the 1000 ms position loop while playing.
				if(audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(updatePositionRunnable, 1000L);
			}
			else
				setCurrentTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText tracks what the title shows, for saving and for the no_track comparisons.
		statusText = text;

		if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if(trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if(timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if(timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies the playlist manager's results; for LOADED and EXPANDED the manager's static current
	 * playlist becomes ours.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.teldalio.musicradio.Radio261590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or is playing the old one.
				boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio261590_PlaylistManager.getCurrentPlaylist();

				if(loadedPlaylist != null)
				{
					// The loaded playlist always gets repeat OFF and the current shuffle mode.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synced before the list is redrawn, then the playlist is saved
					// again through the manager.
					syncServicePlaylist(playlist);

					refreshTrackList();

					savePlaylist();

					// A service that had no playlist, or ours, is handed the new one directly.
					if(playlistMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if("com.teldalio.musicradio.Radio261590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is rebuilt by expansion.
				Radio261590.this.expandPlaylist();
			}
			else if("com.teldalio.musicradio.Radio261590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as LOADED but without saving, since the expand request already asked
				// the manager to save; the spinner is hidden afterwards.
				boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio261590_PlaylistManager.getCurrentPlaylist();

				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					if(playlistMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if("com.teldalio.musicradio.Radio261590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if(BROADCAST_PLAYLIST_MANAGER_ERROR.equals(action))
			{
				String statusString = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");

				// A missing status is ignored.
				if(statusString == null)
					return;

				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);

				switch(status)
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies playback broadcasts to the controls and list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this playlist.
			if(!isPlayingThisPlaylist())
				return;

			if(BROADCAST_PLAYBACK_STATE_CHANGED.equals(action))
			{
				final String state = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
				intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState constant name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch(playbackState)
				{
					// Preparing shows the pause button, stops blinking and zeroes the progress.
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinking();

						if(seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// A stop blanks the title unless it already shows the no_track text.
						if(statusText != null)
							if(!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");

						break;

					// Playing refreshes the title and restarts the position loop through
					// updatePlaybackUi.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows play and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so they show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if(BROADCAST_PLAYBACK_POSITION_CHANGED.equals(action))
			{
				// A missing SEEK_POSITION extra reads as 0.
				if(seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if(BROADCAST_PLAYBACK_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; while stopped, a title not already showing
				// no_track is blanked instead.
				if(nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null)
					if(!statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";

				setTrackTitle(nowPlayingText);
			}
			else if(BROADCAST_PLAYBACK_TRACK_CHANGED.equals(action))
			{
			}
			else if(BROADCAST_PLAYBACK_ERROR.equals(action))
			{
				// A playback error message replaces the track title.
				String message = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");

				if(message != null)
					setTrackTitle(message);
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on disk and the playback state
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio261590 activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			// Works only with a playlist and a bound cache service, and returns whether any cache
			// entry changed.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			// Without a cache service nothing is checked and false is returned.
			if(currentPlaylist != null && activity.audioCacheService != null)
			{
				// Network state is read once per run.
				boolean wifi = NetworkState.isWifi();

				if(activity.audioService != null)
				{
					// When the service plays a different playlist, playingItem is
					// AudioItem.empty() instead of the service's item, and the playlistMatch &&
					// trackMatch test below is false regardless.
					boolean playlistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					// The loop stops early once the task is cancelled.
					for(int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);

						if(audioItem == null)
							continue;

						String uri = audioItem.uri;
						boolean trackMatch = audioItem.isSameAs(playingItem);

						// Only items with a cache entry have their flags and states repaired.
						if(activity.audioCacheService.isItemPresent(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							if(cacheItem.pinned)
							{
								// A cached entry is unmarked when its file is
								// missing.
								if(!activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// An unflagged DOWNLOADED entry gets the flag if its file exists,
								// or falls back to NONE if it does not.
								if(activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(uri, true);
								else
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// On Wi-Fi a queued item starts downloading, unless it is a live
							// stream or not downloadable.
							if(wifi && state == CacheItem.CacheState.QUEUED)
							{
								if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									activity.audioCacheService.download(audioItem.uri);
							}
							else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistMatch || !trackMatch))
							{
								// A PLAYING or STREAMING entry that is not the service's current
								// track of this playlist is set to STOPPED.
								activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The playing item is marked STREAMING or PLAYING by how the service plays
						// it, or PAUSED when paused.
						if(playlistMatch && trackMatch)
						{
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);

								changed = true;
							}
							else if(activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the flag and file checks run, with no playback
					// states touched.
					int count = activity.playlist.size();

					for(int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);

						if(audioItem == null)
							continue;

						String uri = audioItem.uri;

						if(activity.audioCacheService.isItemPresent(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							// A flagged entry whose file still exists needs no change.
							if(cacheItem.pinned)
							{
								if(activity.cachedFileExists(cacheItem.fileName))
									continue;

								activity.audioCacheService.setItemFlag(uri, false);
							}
							else
							{
								// Unflagged entries other than DOWNLOADED are skipped.
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if(activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(uri, true);
								else
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// Autoboxed to Boolean, which onPostExecute unboxes.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * The list is redrawn only if the run changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
