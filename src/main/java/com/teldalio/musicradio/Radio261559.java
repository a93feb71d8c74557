/*
 * Runs a radio screen: it lists a playlist in a RecyclerView, binds to AudioService for playback,
 * and drives Radio261559_PlaylistManager and AudioCacheService through started-service intents and
 * local broadcasts. onCreate either builds the playlist straight from resource arrays or asks the
 * playlist manager to load or expand a stored one. PlaylistManagerReceiver later swaps the result
 * into the playlist field, the adapter and the service. The controls, the options menu and the
 * per-track context menu turn into service intents, while AudioServiceReceiver and progressUpdater
 * push playback state back into the title, time text and play/pause buttons. onStart binds and
 * registers receivers and onStop saves, unbinds and unregisters, so the two must stay paired.
 * Track-info and permission flows keep their pending state in fields and in the saved-instance
 * bundle so that they survive a restart.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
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

/**
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks;
 * updateList hands this activity to the adapter for all three roles.
 */
@SuppressWarnings("Convert2Diamond")
public class Radio261559 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * The request code (1, 2 or 3, the same numbers as the ringtone, notification and alarm
	 * context-menu groups) and the track index are held here while a permission prompt or the
	 * write-settings screen is open. The value -1 means nothing is pending, and every outcome path
	 * resets both fields to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	
	private static boolean ready = true;
	/**
	 * Being static, one ParentChecker serves every instance of this activity; isParentReachable
	 * asks it with the key "material".
	 */
	private static ParentChecker navigationHelper = new ParentChecker();

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static String getEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio261559_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally does not call the superclass method
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// ======================================================
	// Audio playback stuff
	// ======================================================

	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	
	/**
	 * This is the item whose details the progress dialog (id 3) is fetching. A non-null value is
	 * saved in the bundle, and in onCreate it marks track info as pending.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * This is the running info task. The progress dialog's cancel listener and onDestroy cancel
	 * it, and each task's callback sets it back to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the uri of the last live stream whose status lookup came back empty, so the same
	 * stream is not queried again. It is volatile so that a write made on one thread is seen on
	 * another.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * True while the track-info dialog (id 2) is meant to be visible. The dialog's OK and cancel
	 * listeners clear it, and onPrepareDialog fills dialog 2 only when it is set.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * This is the playlist the list shows. When the service connects and holds an isSameAs match,
	 * this field is replaced by the service's own instance, so both then share the current index
	 * and the playback state.
	 */
	private Playlist playlist;
	private TrackInfoLoader interstitialAd;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	/**
	 * Stays -1 until onCreate fills it from StationNames.getDefaultId. It is later passed back to
	 * StationNames.getName to build the fallback share text.
	 */
	int accentColor = -1;

	private int controlsBackgroundColor;
	private int toolbarColor = -536870913;
	private int toolbarTextColor = -536870913;
	/**
	 * This is the vertical scroll of the track-info dialog. onSaveInstanceState captures it and
	 * onPrepareDialog scrolls back to it; it is reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	private boolean alarmEnabled = false;
	private boolean notificationEnabled = false;
	private boolean ringtoneEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * A single Toast is reused so that quick repeated taps replace its text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	private MenuItem refreshMenuItem;
	/**
	 * Set only for expandable playlists. onCreateOptionsMenu keeps the refresh item only when this
	 * flag is true.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh spinner was requested before refreshMenuItem existed.
	 * onCreateOptionsMenu replays the request, and the flag is kept in the bundle across restarts.
	 */
	private boolean startProgressWhenReady;
	private boolean autoPlayFirst;
	private String statusText;
	private boolean blinkVisible = false;

	/**
	 * audioServiceBound becomes true in onServiceConnected. bindRequested is set as soon as
	 * bindService is called, so onStart and playTrack do not bind a second time before the
	 * callback arrives; onStop clears both.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private CacheSyncTask cacheTask;
	private boolean cacheServiceBound;
	private boolean configChanging;

	private final Handler handler = new Handler();
	/**
	 * Each run flips timeCurrentView between visible and invisible, so while BlinkTimer keeps
	 * calling it the time text flashes. It is started when playback pauses, and the Preparing,
	 * Playing and Stopped handlers stop it and force the view visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private int lastRotation = -1;
	/**
	 * This is a track index from the launching intent's "AutoPlayTrack" extra, and -1 means none.
	 * Whichever of onServiceConnected or updateList sees both playlist and service first consumes
	 * it and resets it to -1, so it acts at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Copies the service position into the time text (and into the seek bar when one is set), then
	 * reposts itself one second later while the service reports playing. When playback stops, the
	 * chain ends on its own. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekbarPosition = audioService.getPosition();

					if (seekbarPosition != -1)
					{
						seekBar.setProgress(seekbarPosition);
						setCurrentTimeText(TimeFormatter.format(seekbarPosition));
					}
					else
					{
						seekBar.setProgress(seekbarPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// The repost goes through timeCurrentView, which setCurrentTimeText has
						// just looked up if it was not cached yet.
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the controls and the list, restores the track-info and refresh state from the bundle,
	 * then gets a playlist either from resources right away or from the manager service later.
	 * Binding to AudioService waits until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio261559_activity_title);

		// The radio_controls layout is inflated into the music_controls stub. If inflation yields
		// nothing, the stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if it is not cached yet. updatePlayPauseButtons reuses the
		// same fields to swap between play and pause.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that content changes won't resize it. The adapter is
		// attached later by updateList, once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = StationNames.getDefaultId(this);
		}

		// Set when the track info dialog was showing or being prepared before a restart
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// The dialog flag comes back first. A non-null GettingTrackInfo item also counts as
			// pending, because its fetch was cut off by the restart.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
			{
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Puts the last title text back into the control bar. setTrackTitle also stores it
			// again in statusText.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// An "AutoPlayTrack" extra of 2 would start the third track once the service and the
			// playlist are both ready; without the extra it stays -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Unless the manager is loading or expanding, either a stored one is loaded or one is built
		// straight from the bundled resource arrays.
		if (!Radio261559_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The playlist is expandable when the resource arrays describe entries that the
			// manager must expand. In that case playlist stays null until a PLAYLIST_LOADED or
			// PLAYLIST_EXPANDED broadcast delivers it.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio261559_track_types, R.array.Radio261559_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86,400,000 ms is one day, the maximum age passed to the manager. When the info
				// dialog was showing or being fetched before the restart, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// For a non-expandable playlist, the list is built synchronously from the file,
				// title, description and type arrays, so updateList can attach the adapter at
				// once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio261559/radio_playlist_27";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio261559_track_files,
					R.array.Radio261559_track_titles, R.array.Radio261559_track_descriptions,
					R.array.Radio261559_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// In a fresh instance neither playlist nor audioService is set yet, so
				// getPlaylistMode resolves to SEQUENTIAL here.
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				updateList();
			}
		}
		else
		{
			// The manager is already busy, so its broadcast will deliver the playlist. The
			// expandable flags are recomputed only on a fresh start; after a restart the values
			// from the bundle are kept.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio261559_track_types,
					R.array.Radio261559_track_files);
			}
			// While an expansion runs, the refresh spinner is shown, or deferred through
			// startProgressWhenReady if the menu has not been created yet.
			if (Radio261559_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// The hardware volume keys adjust the given audio stream while this activity is in front.
		setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}

		// Passing -1 means no palette swatch, so the toolbar colour comes from the theme.
		// onToolbarSwatchReady applies a real swatch later.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called only when the activity is being rebuilt for a configuration change. onPause
		// resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean isNewBadHtml(String html)
	{
		// Returns true for a non-null uri that differs from the last empty-result stream. If
		// lastBadHtml is "u1", then "u1" gives false and "u2" gives true.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Builds the share line for an item. For example, title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)"; a shareable uri is then appended after a space. An item
	 * without a title falls back to its uri, and the result is always wrapped in the listening_to
	 * string.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The parentheses are added only when at least one of artist, album or year is
				// present. Inside them the present parts are joined with ", " in the order artist,
				// album, year.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							title += album;
							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								title += year;
							}
						}
					}
					title += ")";
				}

				if (item.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				description = title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					description = item.uri;
				}
			}
		}
		// The wrapping also happens for a null item or for empty text, so the returned string is
		// never empty.
		description = getString(R.string.listening_to, description);
		return description;
	}

	// ======================================================
	// Audio service stuff
	// ======================================================

	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Acts only when the service is playing this activity's playlist. The title is refreshed only
	 * while trackTitleView is null, which is why playTrack and onStop clear that field.
	 */
	private void syncWithService()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				// A position of -1 means no position is available, and it is shown as 0:00.
				int seekbarPosition = audioService.getPosition();
				String seekPos = "0:00";
				if (seekbarPosition != -1)
				{
					seekPos = TimeFormatter.format(seekbarPosition);
				}
				setCurrentTimeText(seekPos);

				// This starts the one-second progressUpdater chain, and only while playing. A
				// paused track shows a fixed time.
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; NOT_LOADED leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.teldalio.musicradio.Radio261559.PlaylistManager.action.LOAD", null, this,
			Radio261559_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261559_playlist.json");
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Passes only the playlist metadata (name, source, modes, owner) through the manager's static
	 * setCurrentPlaylist before the intent goes out. The intent names the resource arrays to
	 * expand and asks the manager to save afterwards. The result arrives as PLAYLIST_EXPANDED or
	 * ERROR, and both stop the spinner.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.teldalio.musicradio.Radio261559.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio261559_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio261559/radio_playlist_27";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio261559_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261559_track_files);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261559_track_titles);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261559_track_descriptions);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261559_track_types);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261559_playlist.json");
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise the request is
	 * remembered so that onCreateOptionsMenu can replay it.
	 */
	private void startRefreshProgress()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Collapses the spinner if shown and drops any deferred request, so a later menu rebuild won't
	 * restart it.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Writes the shuffle mode to both the activity's playlist and the service's playlist, which
	 * may be different objects, and stores its name under PLAYLIST_MODE in the shared
	 * AudioActivity preferences. An empty or null message means no toast, as used by the menu
	 * actions.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the value is on disk before the method returns.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, but the service is told through setRepeatMode, and the
	 * value is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast. The first call creates it with empty text, and each call replaces the text
	 * and shows it again.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Stores the pending action, then asks the user to open the system write-settings screen. A
	 * positive answer returns through onActivityResult with code 50, where handlePermissionRequest
	 * continues; a negative answer or a cancel drops the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				switch (i)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// ACTION_MANAGE_WRITE_SETTINGS needs a package: uri to open the page for
						// this app.
						intent.setData(Uri.parse("package:com.teldalio.musicradio"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Second step, after write-settings access: it checks storage permission. If permission is
	 * missing, it shows a rationale dialog when Android advises one, or asks directly.
	 * onRequestPermissionsResult finishes the work with the stored pendingTrackIndex.
	 */
	private void handlePermissionRequest(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio261559.this, new String[] {
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Request codes map to sound type codes for setTrackAsSound: 1 stays 1 (ringtone), 2
			// stays 2 (notification), and 3 becomes 4 (alarm), matching getSoundTypeName.
			switch (requestCode)
			{
				case 1:
					setTrackAsSound(trackIndex, 1);
					break;

				case 2:
					setTrackAsSound(trackIndex, 2);
					break;

				case 3:
					setTrackAsSound(trackIndex, 4);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Codes 1 to 3 come from handlePermissionRequest and use the same 1, 2, 4 mapping. Only a
	 * granted first result acts, and the pending state is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Code 50 is the return from the write-settings screen. The pending action resumes only if
	 * access is now granted and both pending values are still set.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						handlePermissionRequest(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// The service gets this playlist and starts at its current index, or at 0
					// without a playlist. The PLAYER_TYPE extra and the playerType field both
					// carry 3.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null)
					{
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
					intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise only the local index moves, and the list is redrawn to show the new
				// current row.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null)
						{
							recyclerAdapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null)
						{
							recyclerAdapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
				// reports. Any value other than SEQUENTIAL switches back to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
				// OFF, and shows a toast for each step. Without a playlist the cycle starts from
				// OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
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

	/**
	 * Returns true for handled items. Otherwise it falls back to the superclass, which also
	 * receives the repeat items when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		switch (menuItem.getItemId())
		{
			case R.id.share:
				// The share text prefers what the service is playing: the now-playing text (unless
				// it is the no_track placeholder) plus a shareable uri. Without a loaded track it
				// describes the playlist's current item, and if still empty it names the station.
				String shareBody = "";

				if (audioService != null && audioService.hasTrack())
				{
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
					{
						shareBody = getString(R.string.listening_to, currentTitle);
					}

					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasShareableUri())
					{
						if (shareBody.length() > 0)
						{
							shareBody += " ";
						}
						shareBody += item.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						shareBody = describeItem(playlist.getCurrentItem());
					}
				}
				if (shareBody.length() == 0)
				{
					shareBody = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(sharingIntent);
				return true;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;


			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;


			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The list position is saved first so restoreListPosition can return to it after the
			// expanded list replaces the adapter contents.
			case R.id.refresh:
				saveListState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
		}
		return (handled || super.onOptionsItemSelected(menuItem));
	}

	/**
	 * Starts SetRingtoneService to use the given track as a ringtone, notification or alarm sound.
	 *
	 * @param trackIndex the index of the track to be used
	 * @param typeCode the code representing the sound type that is being set
	 */
	private void setTrackAsSound(int trackIndex, int typeCode)
	{
		// Checks run in a fixed order: external storage mounted, playlist present, valid index,
		// not a live stream, and, for ringtones only, a phone radio. Each failure shows its own
		// toast and sends nothing to SetRingtoneService.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(typeCode)), Toast.LENGTH_LONG).show();
						return;
					}

					// Type code 1 is the ringtone, which needs a phone radio. Notification and
					// alarm sounds do not.
					if (!isCellularPhone() && typeCode == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", typeCode);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(typeCode)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only 1, 2 and 4. Any other code, such as a raw request code of 3, throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int typeCode)
	{
		int typeId;
		switch (typeCode)
		{
			case 4:
				typeId = R.string.alarm_sound;
				break;

			case 2:
				typeId = R.string.notification_sound;
				break;

			case 1:
				typeId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(typeCode)));
		}
		return getString(typeId);
	}

	private static boolean isExternalStorageMounted()
	{
		// Returns true only when the storage state is exactly MEDIA_MOUNTED; read-only media
		// counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Inflates the radio menu, pins or removes the share item, and keeps the refresh item only for
	 * expandable playlists. A spinner request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// refreshMenuItem is cached for startRefreshProgress and stopRefreshProgress. It is
			// set back to null when the item is removed, so those methods skip it.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// This three-argument superclass overload finishes the menu setup and supplies the return
		// value.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Looks up the time view on first use and caches it. If the layout has no time_current view,
	 * the text is silently dropped.
	 */
	private void setCurrentTimeText(String pos)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(pos);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text can be saved in the bundle
	 * and restored later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Pause is shown and play hidden only while playing and only for this activity's playlist. If
	 * the service plays another playlist, play stays visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean switchButtons = (playing && isPlayingThisPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (switchButtons)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (switchButtons)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Takes the cache service instance from the binder's serviceRef, then switches it to the
	 * audio_cache.dat file and preloads the Radio261559 cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio261559_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			interstitialAd = null;
		}
	};

	/**
	 * On connect, the service reference is stored and the UI synced. If the service is paused on
	 * this playlist, the time text starts blinking.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;

			syncWithService();

			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}

			// If the service has no playlist or an empty one, it is given this one with autoplay
			// off. If it already holds the same playlist, the activity adopts the service's
			// instance and points the adapter at it, so the index and state are shared.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// autoPlayTrack plays only when the service is stopped, or paused on another
				// playlist, so it won't cut into running playback. Both auto-play flags are
				// cleared after one try.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			audioServiceBound = false;
		}
	};

	private boolean isPlayingThisPlaylist()
	{
		// If the service is playing the same playlist as this activity is using.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Moves the playlist index, then takes the item from the adapter at the same index; without an
	 * adapter or an item nothing is played. The play intent is both started and, when the service
	 * is not bound yet, used to bind.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (recyclerAdapter != null)
		{
			item = (AudioItem) recyclerAdapter.getItem(index);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the cached view makes the next syncWithService refresh the title.
				trackTitleView = null;

				if (!audioServiceBound)
				{
					bindRequested = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
				else
				{
					syncWithService();
				}
			}
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service without losing the track being
	 * played. Callers pass the playlist field itself, so newPlaylist and playlist are the same
	 * object here.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						// A service playing some other playlist is left as it is and does not
						// receive the new list.
						return;
					}

					// Make sure the current track indexes refer to the same track
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service index is kept only if it still points at the playing item. For
					// example, if the service is at index 2 but the current item now sits at 5,
					// indexOf finds 5, or indexOfUri does when only the uri matches.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Have the track index match the track being played
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index of -1 (no current item, or not found) leaves the new playlist's
					// index unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state, so rows show playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Finishes a live-stream lookup. The task fields are cleared immediately, and the dialog
	 * switch is posted to the handler so it runs on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStatus status)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog opens, so the next
					// showDialog(3) builds and prepares a fresh one.
					removeDialog(3);

					// The empty status, whether a cached result or a failed lookup, shows just the
					// item title and no stream block.
					if (status != null && status != StreamStatus.empty())
					{
						String lineSeparator = System.getProperty("line.separator");

						if (status.getSongTitle().length() > 0)
						{
							// With a song title, the text becomes the item title, a blank line,
							// and then the song title.
							trackTitle = item.title + lineSeparator + lineSeparator + status.getSongTitle();
						}
						else
						{
							trackTitle = item.title;
						}

						StringBuilder builder = new StringBuilder();

						// A non-zero online value is shown as online.
						String status_text = getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						builder.append(status_text);
						builder.append(lineSeparator);

						// Each format string fills listener counts, peak, maximum and bitrate from
						// the status fields, one per line, and the last line has no separator
						// after it.
						status_text = getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
						builder.append(status_text);
						builder.append(lineSeparator);
						status_text = getString(R.string.metadata_peak_listeners, status.peakListeners);
						builder.append(status_text);
						builder.append(lineSeparator);
						status_text = getString(R.string.metadata_max_listeners, status.maxListeners);
						builder.append(status_text);
						builder.append(lineSeparator);
						status_text = getString(R.string.metadata_bitrate, status.bitrate);
						builder.append(status_text);
						trackShoutcast = builder.toString();
					}
					else
					{
						trackTitle = item.title;
						trackShoutcast = "";
					}

					// Live streams have no tag data, so artist, album and year are blanked to hide
					// those rows in dialog 2.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Dialog 2 shows track details and dialog 3 is an indeterminate "getting info" spinner.
	 * Cancelling dialog 3 cancels the running fetch and clears its state.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling dialog 3 with no task running leaves it to the default
						// dismissal.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Android calls onPrepareDialog on every showDialog, so each showDialog(3) starts a fresh
	 * fetch for gettingTrackInfoItem, and each showDialog(2) refills the info view from the track
	 * fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 3:
				// A final copy lets the callbacks below keep the item after the field is cleared.
				final AudioItem item = gettingTrackInfoItem;
				if (item != null)
				{
					// Files and assets are read for tag data. Live streams are queried for stream
					// status instead.
					if (!item.type.isLiveStream())
					{
						gettingTrackInfoItem = item;
						TrackInfoTask.Listener asyncLoadCallback = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(String title, String album, String artist, String year)
							{
								// The title falls back from the tag title to the item title to the
								// track_has_no_title string. The description is appended after a
								// blank line; for example, "Intro" with description "Live set"
								// becomes "Intro", a blank line, and "Live set".
								trackInfoTask = null;
								// The progress dialog 3 is removed before the info dialog 2 opens.
								removeDialog(3);

										String temp;

										String lineSeparator = System.getProperty("line.separator");

										temp = title;
										if (temp != null && temp.length() > 0)
										{
											trackTitle = temp;
										}
										else
										{
											if (item.title != null && item.title.length() > 0)
											{
												trackTitle = item.title;
											}
											else
											{
												trackTitle = getString(R.string.track_has_no_title);
											}
										}
										if (item.description != null && item.description.length() > 0)
										{
											trackTitle = trackTitle + lineSeparator + lineSeparator + item.description;
										}

										temp = album;
										if (temp != null && temp.length() > 0)
										{
											trackAlbum = temp;
										}
										else
										{
											trackAlbum = "";
										}

										temp = artist;
										if (temp != null && temp.length() > 0)
										{
											trackArtist = temp;
										}
										else
										{
											trackArtist = "";
										}

										temp = year;
										if (temp != null && temp.length() > 0)
										{
											trackYear = temp;
										}
										else
										{
											trackYear = "";
										}

										trackDescription = "";
										trackShoutcast = "";

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
							}
						};
						// Bundled assets are opened through the AssetManager, so the task reads
						// from a file descriptor. Other items go to StreamInfoTask by uri.
						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(asyncLoadCallback);
							trackInfoTask = assetInfoTask;
							try
							{
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed, so "a.mp3" in folder
								// "tracks" opens "tracks/a.mp3".
								if (folder != null && !"".equals(folder))
								{
									fileName = folder + "/" + fileName;
								}
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								assetInfoTask.execute(afd);
							}
							catch (IOException f)
							{
								// A missing asset clears the fetch state and posts the removal of
								// dialog 3 with an error toast naming the track.
								f.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											Toast.makeText(Radio261559.this, getString(R.string.error_could_not_get_track_information, item.title), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask streamInfoTask = new StreamInfoTask(asyncLoadCallback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						}
					}
					else
					{
						// A live stream whose last lookup came back empty is not queried again.
						// The dialog opens at once with an empty status.
						if (isNewBadHtml(item.uri))
						{
							gettingTrackInfoItem = item;
							StreamInfoTask2.Listener asyncLoadCallback = new StreamInfoTask2.Listener()
							{
								@Override
								public void onStreamStatus(StreamStatus status)
								{
									trackInfoTask = null;
									if (item != null)
									{
										gettingTrackInfoItem = null;
										// A real status clears lastBadHtml, while an empty one
										// records this uri, so a second request for the same
										// stream skips the network lookup.
										if (status != null && status != StreamStatus.empty())
										{
											lastBadHtml = null;
										}
										else
										{
											lastBadHtml = item.uri;
										}
										showTrackInfo(item, status);
									}
									else
									{
										if (handler != null)
										{
											handler.post(new Runnable()
											{
												@Override
												public void run()
												{
													removeDialog(3);
													Toast.makeText(Radio261559.this, getString(R.string.error_could_not_get_track_information, item.title), Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								}
							};
							StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(asyncLoadCallback);
							trackInfoTask = streamInfoTask2;
							streamInfoTask2.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, StreamStatus.empty());
						}
					}
				}
				else
				{
					// Neither a context-menu selection nor a restored bundle supplied an item, so
					// the spinner is removed with a generic error toast.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								Toast.makeText(Radio261559.this, getString(R.string.error_could_not_get_track_information, ""), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;

			case 2:
				// Each row group (heading, divider line, text) is shown only when its field is
				// non-empty and hidden with GONE otherwise, so empty rows take no space.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						String title = trackTitle;
						if (title == null || title.length() == 0)
						{
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout; a saved offset of 0
							// leaves the dialog at the top.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	/**
	 * The same listener handles both buttons, so callers tell them apart by BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE. A back-press cancel goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog alert = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, confirmListener)
			.setNegativeButton(android.R.string.cancel, confirmListener)
			.setOnCancelListener(cancelListener)
		.create();
		alert.show();
	}

	private boolean isCellularPhone()
	{
		// Devices without a phone radio report PHONE_TYPE_NONE.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone. Only a PHONE_TYPE_NONE report counts
		// as no phone radio.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// You can always write settings on a pre-M device, but starting with M, you have to ask
		// permission first. In M onward, the user must grant the android.Manifest.permission.WRITE_SETTINGS
		// permission in Settings.
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (android.provider.Settings.System.canWrite(this))
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Context items carry the playlist index as the item id and the action as the group id
		// (see onCreateContextMenu).
		int listIndex = menuItem.getItemId();
		if (listIndex != -1)
		{
			switch (menuItem.getGroupId())
			{
				// The ringtone, notification and alarm groups act only if their feature flag is
				// on. They need write-settings access first and then storage permission, so each
				// goes through either handlePermissionRequest or requestWriteSettingsPermission.
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							handlePermissionRequest(3, listIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, listIndex);
						}
					}
					break;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							handlePermissionRequest(2, listIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, listIndex);
						}
					}
					break;

				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							handlePermissionRequest(1, listIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, listIndex);
						}
					}
					break;

				// Stores the item and opens the progress dialog; the fetch itself starts in
				// onPrepareDialog.
				case 6:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(listIndex);
						if (item != null)
						{
							gettingTrackInfoItem = item;
							showDialog(3);
						}
					}
					break;

				// Cancels a running cache download for the item, but only when the cache service
				// is bound.
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(listIndex);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;

				// Deletes the cached copy, directly through the bound cache service or through a
				// DELETE intent when it is not bound.
				case 19:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(listIndex);
						if (item != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(item.uri);
							}
							else
							{
								Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;

				// Queues a plain download without autoplay. Live streams and items that can't be
				// downloaded are skipped silently.
				case 12:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(listIndex);
						if (item != null)
						{
							if (item.isDownloadable() && !item.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(item.uri);
								}
								else
								{
									Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item.uri);
									intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;

				// Downloads the item and then plays it. The play request is packed into a
				// PendingIntent that the cache service fires when the download ends, and it
				// carries a second PendingIntent for reloading the saved playlist.
				case 11:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(listIndex);
						if (item != null)
						{
							if (item.isDownloadable() && !item.type.isLiveStream())
							{
								int requestCode = RequestCodes.next();
								Playlist playlistRef = playlist;
								String title = item.title;

								Intent intent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", listIndex);
								intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);

								if (playlistRef != null)
								{
									intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", playlistRef.id);
								}
								intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261559_PlaylistManager.getActionPrefix());

								if (title != null && !title.isEmpty())
								{
									intent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
								}

								Intent repostIntent = Radio261559_PlaylistManager.createLoadIntent(this, "Radio261559_playlist.json");
								// With flags 0, getService returns an existing matching
								// PendingIntent as it is, so each PendingIntent here takes a fresh
								// request code from RequestCodes.next() and does not reuse an
								// earlier one's extras.
								PendingIntent repostPendingIntent = PendingIntent.getService(this, RequestCodes.next(), repostIntent, 0);

								intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", repostPendingIntent);

								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if (pendingIntent != null)
								{
									if (audioCacheService != null)
									{
										audioCacheService.downloadItem(item.uri, false, true, pendingIntent);
									}
									else
									{
										Intent cacheIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item.uri);
										cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(cacheIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;

				// Pause and stop affect only the row the service is currently playing in this
				// playlist. Other rows are ignored.
				case 16:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case 14:
				case 15:
					// Both groups simply play the chosen row.
					playTrack(listIndex);

					getEventName();
					getActivityTitleForAnalytics();

					break;

				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// Resets the item's saved progress to 0. For the playing row, playback is also
				// stopped first. Without a cache service, only the stop happens, and the list is
				// redrawn only when something changed.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean updated = false;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
							}
							updated = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
							updated = true;
						}

						if (updated)
						{
							RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
							if (recyclerAdapter != null)
							{
								recyclerAdapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Shares describeItem's text for the row, which always includes the listening_to
				// prefix.
				case 4:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(listIndex);
							if (item != null)
							{
								String description = describeItem(item);
								if (description.length() == 0)
								{
									description = getString(R.string.listening_to, StationNames.getName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		else
		{
			return super.onContextItemSelected(menuItem);
		}
		// Every handled group returns true, even when its guard skipped the action.
		return true;
	}

	@Override
	public void onItemClick(int position)
	{
		// A negative position, which the adapter can report for a detached row, is ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu items store the playlist index as their item id and the action as their group id, which
	 * onContextItemSelected decodes. An invalid index adds nothing, so no menu appears.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones can't be set for devices other than cell phones, so don't show the
			// option to set the ringtone.
			if (ringtoneEnabled && isCellularPhone())
			{
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// ======================================================
	// BroadcastReceivers
	// ======================================================

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts are ignored unless the service plays this activity's playlist, so another
		 * screen's playback does not change these controls. Any state change ends by redrawing the
		 * list so the row markers follow.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
				// Enum.valueOf throws on a name that is not a PlaybackState constant and on a
				// missing extra, so the service must send a valid STATE extra.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
				{
					case Preparing:
						// Preparing already shows the pause button and resets the time to 0:00
						// before audio starts.
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}

						updatePlayPauseButtons(true);
						if (blinker != null)
						{
							if (timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Paused:
						// Paused starts the blinking time text, and the Preparing, Playing and
						// Stopped states stop it.
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}
						break;

					case Playing:
						syncWithService();

						updatePlayPauseButtons(true);
						if (blinker != null)
						{
							if (timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// Stopped resets the position. It clears the title unless the title is already
					// the no_track placeholder.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							if (timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null)
				{
					recyclerAdapter.notifyDataSetChanged();
				}
			}

			else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					String posStr = TimeFormatter.format(seekPos);
					setCurrentTimeText(posStr);
				}
				else
				{
					int seekPos = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					String posStr = TimeFormatter.format(seekPos);
					setCurrentTimeText(posStr);
				}
			}

			else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no_track placeholder. While stopped, a real title is
				// replaced with an empty string unless the current title is the placeholder.
				String message = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
				if (message == null || message.length() == 0)
				{
					message = getString(R.string.no_track);
				}
				else
				{
					// Keep the text cleared while playback is stopped.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							message = "";
						}
					}
				}
				setTrackTitle(message);
			}

			else if (!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)
				&& "com.teldalio.musicradio.broadcast.ERROR".equals(action))
			{
				// Reached only for ERROR; a TRACK_CHANGED broadcast matches none of the branches
				// and changes nothing here. A null message leaves the title as it was.
				String message = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED install the new list,
	 * NOT_LOADED falls back to expanding from resources, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.teldalio.musicradio.Radio261559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean syncAfter = false;
				// Whether to push the list to the service afterwards is decided before playlist is
				// replaced: push when the service has no playlist or holds the old one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					syncAfter = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before playlist is reassigned, so the new list inherits the old playlist's
				// shuffle mode. Repeat always restarts at OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newList = Radio261559_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateList();

					// A freshly loaded list is written back through the manager. The EXPANDED
					// branch skips this, because expandPlaylist already asks the manager to save
					// afterwards.
					savePlaylist();

					if (syncAfter)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncWithService();

					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinker != null)
								{
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.teldalio.musicradio.Radio261559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable stored playlist, so it is rebuilt from the resource arrays; the
				// spinner starts inside expandPlaylist.
				expandPlaylist();
			}
			else if ("com.teldalio.musicradio.Radio261559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean syncAfter = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					syncAfter = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newList = Radio261559_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateList();

					if (syncAfter)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshProgress();
			}
			else if ("com.teldalio.musicradio.Radio261559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.teldalio.musicradio.Radio261559.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String currentStatus = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
				if (currentStatus != null)
				{
					// Enum.valueOf throws for an unknown status name, so the manager must send a
					// PlaylistStatus constant. Only ERROR_EXPANDING has a handler here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(currentStatus);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Scrolls back to the row saved by saveListState, or to row 0 if nothing was saved. These
	 * activity-private preferences are separate from the AudioActivity file that getPrefs returns.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible or the
			// list is empty, and that case is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// The playback state name and the current index are stored with the scroll
						// position, under playerState and currentTrack.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.teldalio.musicradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order of preference: the activity's playlist, then the service's mode, then SEQUENTIAL. The
	 * PLAYLIST_MODE preference is not read here.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the service's
	 * playback, off the main thread. doInBackground returns whether any entry changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio261559 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean updated = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean connected = NetworkState.isConnected();

				if (activity.audioService != null)
				{
					boolean sameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// currentItem comes from the service only while it plays this playlist.
					// Otherwise AudioItem.empty() is compared, and the sameAsService checks below
					// keep playback states from being written.
					AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();

					// The loop checks isCancelled on each pass, so onStop's cancel ends the scan
					// between items.
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean currentlyPlaying = item.isSameAs(currentItem);
							if (activity.audioCacheService.isItemPresent(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A permanent entry keeps its flag only if its file exists;
								// otherwise the flag is cleared.
								if (cacheItem.pinned)
								{
									boolean isDownloaded = false;
									if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
										if (file.exists())
										{
											isDownloaded = true;
										}
									}

									// A pinned entry whose file is gone loses its flag.
									if (!isDownloaded)
									{
										activity.audioCacheService.setItemFlag(url, false);
										updated = true;
									}
								}
								else
								{
									// A DOWNLOADED entry gets the flag when its file exists, or
									// drops back to NONE when the file is gone. Either way the
									// entry counts as updated.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean isDownloaded = false;
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
											if (file.exists())
											{
												isDownloaded = true;
											}
										}

										if (isDownloaded)
										{
											activity.audioCacheService.setItemFlag(url, true);
										}
										else
										{
											activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}

								// QUEUED downloads start only while the network is connected, and
								// only for downloadable, non-live items.
								CacheItem.CacheState state = cacheItem.state;
								if (connected && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAsService || !currentlyPlaying))
								{
									// A PLAYING or STREAMING mark left on an item that is no
									// longer current is reset to STOPPED.
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The current item is marked STREAMING or PLAYING to match the
							// service, or PAUSED. A stopped service leaves the entry as it is.
							if (sameAsService && currentlyPlaying)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the on-disk checks run; no playing, queued or
					// stopped states are touched.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.isItemPresent(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned)
								{
									boolean isDownloaded = false;
									if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
										if (file.exists())
										{
											isDownloaded = true;
										}
									}

									if (!isDownloaded)
									{
										activity.audioCacheService.setItemFlag(url, false);
										updated = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean isDownloaded = false;
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
											if (file.exists())
											{
												isDownloaded = true;
											}
										}

										if (isDownloaded)
										{
											activity.audioCacheService.setItemFlag(url, true);
										}
										else
										{
											activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return updated;
		}

		@Override
		protected void onPostExecute(Object obj)
		{
			// Results that arrive after cancellation are dropped. Only a changed cache redraws the
			// list.
			Boolean updated = (Boolean) obj;
			if (!isCancelled())
			{
				if (updated)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
						if (recyclerAdapter != null)
						{
							recyclerAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Binds once and registers the three local receivers if they are missing, then syncs the
	 * controls. onStop undoes each step and clears the fields, so the next onStart repeats them.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bind while the first connection callback is still pending.
		if (!audioServiceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261559.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.teldalio.musicradio.Radio261559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.teldalio.musicradio.Radio261559.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.teldalio.musicradio.Radio261559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.teldalio.musicradio.Radio261559.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// With the service not connected yet, this does nothing; onServiceConnected syncs again
		// once it is bound.
		syncWithService();
	}

	/**
	 * Returning to an expandable playlist refreshes it. An EXPANDED status re-expands from
	 * resources, and a SAVED status reloads the stored list if it is no older than one day.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio261559_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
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

		// Saving the list position here means a later refresh or restart can restore it.
		saveListState();
		configChanging = false;
	}

	/**
	 * Keys mirror the ones onCreate reads, including "LastBad7Html", so renaming one side breaks
	 * restoring. The dialog scroll offset is read from the live view only while the info dialog is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, stops the
	 * cache scan, unbinds, and unregisters every receiver. The cached title view and seek bar are
	 * cleared so they are looked up again after the restart.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio261559_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioServiceBound)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.teldalio.musicradio.Radio261559.PlaylistManager.action.SAVE", null, this, Radio261559_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261559_playlist.json");
		Radio261559_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onDestroy()
	{
		// Cancelling the fetch keeps its callback from opening dialogs after the activity is gone.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist. It then restores the scroll
	 * and tries auto-play, which runs at most once because both flags are reset.
	 */
	private void updateList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261559));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only while the service is stopped, or is paused on another
				// playlist. This keeps it from interrupting playback that is already running.
				if (audioService.isStopped() || (audioService.isPaused() && !playingServicePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst)
			{
				boolean playingServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingServicePlaylist))
				{
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * A swatch of -1 means no music colour, so the controls keep their background. The toolbar
	 * colour is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int musicSwatch, int toolbarSwatch)
	{
		if (musicSwatch != -1)
		{
			controlsBackgroundColor = musicSwatch;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyToolbarColor(toolbarSwatch);
	}

	/**
	 * For -1, the theme's toolbar text colour is used. The play, pause and stop icons, the title
	 * and the time text are all tinted with toolbarColor, while toolbarTextColor holds an accent
	 * derived from it.
	 */
	private void applyToolbarColor(int toolbarSwatch)
	{
		if (toolbarSwatch == -1)
		{
			int resource_id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resource_id != 0)
			{
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resource_id));
			}
		}
		else
		{
			toolbarColor = toolbarSwatch;
		}
		toolbarTextColor = toolbarColor;

		int resource_id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resource_id != 0)
		{
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resource_id), toolbarColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(toolbarColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(toolbarColor);
		}

		ImageView buttonStop = (ImageView) findViewById(R.id.stop);
		if (buttonStop != null)
		{
			buttonStop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

}
