/*
 * Runs a radio playlist screen that plays tracks through a bound AudioService, reflects the
 * service's state in the playback controls and list, and shows a per-track info dialog. The
 * playlist is either built straight from resource arrays or loaded and expanded by the
 * Radio261568_PlaylistManager service, whose broadcasts swap the new playlist in and hand it to
 * the audio service. Service binding and the three local broadcast receivers are set up in onStart
 * and torn down in onStop, so any code that touches audioService has to allow for it being null.
 * Track info uses two dialogs in turn: the please-wait dialog's prepare step starts a background
 * lookup, and its result fills shared trackInfo fields that the info dialog displays and instance
 * state preserves. Setting a track as a ringtone, notification or alarm sound passes through
 * write-settings and storage permission steps, with the pending request held in two fields until
 * it finishes or is cancelled.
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
 * Receives clicks from the playback buttons through onClick, and row clicks and long-press menus
 * from PlaylistAdapter through onItemClick and onCreateContextMenu.
 */
public class Radio261568 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	//
	// Member constants, variables, and objects:
	//	

	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	
	private static boolean enabled = true;

	// Request code used when asking the user to allow writing system settings:
	private static final int PERMISSIONS_REQ_MANAGE_WRITE_SETTINGS = 50;

	// Dialog IDs:
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored; the receivers compare it with the no_track string before blanking the
	 * title.
	 */
	private String statusText;
	/**
	 * isNewHtml treats a stream URI as new only when it differs from this value, and a new URI is
	 * what starts a stream status query; when this is null, every non-null URI counts as new.
	 */
	volatile String lastBadHtml;
	/**
	 * Identifies the station for StationNames; its name is the fallback share text when no track
	 * text can be built.
	 */
	int streamId = -1; // set by onCreate()
	// Code to use when requesting permissions. Set before asking user
	// for permissions, and cleared once permissions are granted (and
	// any required action taken):
	private int permissionRequestCode = -1;
	// Track index waiting for the requested permission:
	private int pendingRingtoneType = -1;
	
	/**
	 * The activity's own playlist; it may be replaced by the service's instance when both are the
	 * same list, or by the playlist manager's result after a load or expansion.
	 */
	private Playlist playlist;

	/**
	 * Read from PodcastPreferences in onStart; the intents and service calls in this class pass
	 * the constant 3 as player type instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether the playlist is built by the playlist manager rather than directly; this flag and
	 * the next two are saved in instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when refresh progress is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the progress once the item has been created.
	 */
	private boolean startProgressWhenReady;
	
	// Service binding variables ///////////////////////////////////////////////
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * cacheBound and cacheService are set by cacheConnection; cacheService stays null while
	 * unbound, and every use of it below checks for that.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private TrackInfoLoader cacheSession;
	
	// Track info dialog (and track info download task) variables:
	private View trackInfoView;
	/**
	 * onPrepareDialog fills the info dialog only while this is true; the dialog's OK and cancel
	 * handlers set it back to false.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY; // for saving position of info dialog scroller
	AudioItem trackInfoItem; // != null -> getting track info for this item
	TrackInfoTask trackInfoTask;
	
	/**
	 * True between the framework retaining the non-configuration instance and the next onPause.
	 */
	private boolean retainingConfig;
	
	// UI widgets used by multiple methods
	private SeekBar seekBar;
	/**
	 * These widgets are looked up lazily with findViewById wherever they are first needed, and
	 * trackTitleView and seekBar are cleared in onStop so that they are looked up again.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Background color from the toolbar swatch, applied to the music controls strip.
	 */
	private int swatchColor;
	private int textColor = -536870913;
	private int accentColor = -536870913;
	
	// Is the audio service bound?
	private boolean serviceBound = false;
	// Service binding in progress
	private boolean serviceBinding = false;
	
	/**
	 * These flags decide which context menu entries appear and whether the matching handlers do
	 * anything.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShareTrack = true;
	private boolean showShareAction = true;
	
	/**
	 * One Toast is reused, so a quick second message replaces the text of the first instead of
	 * queuing another toast.
	 */
	private Toast toast = null;
	// Blinking of the track time while paused:
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity; background callbacks post dialog work
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra; -1 means none, and it is reset to -1 once
	 * it has been acted on.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayOnLoad;
	
	// Async task that updates local cache status in background so
	// that it doesn't take as long for the list to show up.
	private CacheSyncTask cacheTask;

	/**
	 * Completes the binding that onStart or playTrack starts: keeps the service reference, syncs
	 * the controls, reconciles playlists, then handles any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioService, cast the IBinder and get AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			// The binder carries the service through serviceRef; the result may be null, which the
			// checks below allow for.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused service gets the blinking time display right away, just as a Paused
			// broadcast would produce.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					blinker.start(); // start blinking track time display
				}
			}

			// Update the playlist and maybe autoplay:
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist simply takes ours; when the service holds a
				// different list, it is left alone.
				if (svcPlaylist == null || svcPlaylist.size() == 0) { // set service's playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// check if current playlist is same as service's playlist
					if (playlist.isSameAs(svcPlaylist)) {
						// Set to updated playlist: it may be newer or more complete
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Make sure adapter uses it
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// A requested track plays only when the service is stopped, or is paused on
				// another playlist, so a paused track from this same playlist is kept; the request
				// is consumed either way, and the return skips the load autoplay.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnLoad = false;
					return;
				}
				if (autoPlayOnLoad) {
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	// Audio cache service:
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			// Once bound, the service is pointed at the shared cache file and asked to preload
			// this screen's own cache file.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.changeCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Radio261568_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The cached session depends on the service, so it is dropped together with it.
			cacheSession = null;
		}
	};

	/**
	 * Each tick flips the time display between visible and invisible, which makes it blink while
	 * playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Skipped until the time view has been looked up by setCurrentTimeText.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Shows the service's position once and reschedules itself every 1000 ms only while the
	 * service is playing, so it stops on its own after a pause or stop; a position of -1 shows as
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying() == true) {
						// Posting through a view ties the next tick to that view's message queue.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else { // seekBar is null (controller is hidden or failed to init)
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying() == true) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	//
	// Abstract method overrides:
	//
	
	@Override
	protected boolean isToolbarEnabled() { 
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent screen can be reached, passing the "material"
		// key.
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activities come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio261568_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	//
	// Standard lifecycle methods:
	//
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio261568_activity_title);
		
		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		
		// Inflate the radio controls into the music controls stub:
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps the id of its own root view, which
			// applyThemeColors and onToolbarSwatchReady later find under R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Initialise UI bits:
		if (playButton == null)  {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)  {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null)  {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		// Set up the recycler view:
		//
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not alter the list's own size, so the recycler view can skip some layout
		// passes.
		recyclerView.setHasFixedSize(true);
	    // use a linear layout manager:
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
		
		// Only the default is used when nothing has set the station id.
		if (streamId == -1) {
			streamId = StationNames.getDefaultId(this);
		}
		
		// Restore state of track info dialog if necessary:
		boolean trackInfoPending;
		// trackInfoPending is true when the info dialog was open or a track info lookup was
		// running; it forces a fresh playlist load further down.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored status line back into the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		// Getting current track and player state: this is done in onServiceConnected
		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 when the extra is missing, meaning no autoplay.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnLoad = false;

		// When the playlist manager is idle, an expandable playlist is requested from it;
		// otherwise the playlist is built right here from the resource arrays.
		if (Radio261568_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.
				isExpandable(this,
						R.array.Radio261568_track_types, R.array.Radio261568_track_files);

			if (playlistExpandable == true) {
				// Accept a saved playlist up to a day old, unless track info is being restored:
				needRefreshAction = true;
				// 1000 * 60 * 60 * 12 * 2 is 86,400,000 ms, the same 24-hour limit onRestart uses;
				// 0 is passed while track info is being restored.
				loadPlaylistService(!showingTrackInfo && !trackInfoPending ? 1000 * 60 * 60 * 12 * 2 : 0);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio261568/radio_playlist_37";
				Playlist.PlaylistBuilder loadedBuilder =
					builder.
				   	addTracks(this,
				   			R.array.Radio261568_track_files,
				   			R.array.Radio261568_track_titles,
				   			R.array.Radio261568_track_descriptions,
				   			R.array.Radio261568_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// The activity was just created and is not bound yet, so playlist and audioService
				// are both null here and getCurrentPlaylistMode falls through to SEQUENTIAL.
				loadedBuilder.shuffleMode = getCurrentPlaylistMode();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				loadedBuilder.ownerClassName = getClass().getName();
				playlist = loadedBuilder.build();
				updatePlaylistView();
			}
		} else { // service is running
			// After recreation the restored flags are kept; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = 
					Playlist.isExpandable(this, R.array.Radio261568_track_types,
												R.array.Radio261568_track_files);
			}
			if (Radio261568_PlaylistManager.isExpanding(this)) {
				// The menu does not exist yet during onCreate, so this normally only sets
				// startProgressWhenReady for onCreateOptionsMenu to act on.
				startRefreshProgress();
			}
		}

		// Loads the banner into the content ad container.
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}
		
		// -1 selects the toolbar theme's colors:
		applyThemeColors(-1);
	} // onCreate()
	
	/**
	 * A colorSet of -1 means the text color is taken from the toolbar theme; when the theme
	 * attribute resolves to 0, textColor keeps its previous value. The accent color falls back to
	 * the text color, and the buttons are tinted with SRC_IN so only their shapes take the color.
	 */
	private void applyThemeColors(int colorSet) {
		if (colorSet == -1) {
			int appTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (appTheme != 0) {
				colorSet = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, appTheme));
				textColor = colorSet;
			}
		} else {
			textColor = colorSet;
		}
		accentColor = textColor;
		int appTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (appTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, appTheme), textColor);
		}
		
	    final ImageView play = (ImageView) this.findViewById(R.id.play);
	    if (play != null) {
	    		play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    final ImageView pause = (ImageView) this.findViewById(R.id.pause);
	    if (pause != null) {
	    		pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	    }
		
	    final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
	    if (trackTitle != null) {
	    		trackTitle.setTextColor(textColor);
	    }
	    
	    final TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
	    if (timeCurrent != null) {
	    		timeCurrent.setTextColor(textColor);
	    }
	    
	    final ImageView stop = (ImageView) this.findViewById(R.id.stop);
	    if (stop != null) {
	    		stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	    }
	}
	
	/**
	 * A background of -1 leaves the controls strip unchanged; the foreground goes to
	 * applyThemeColors, where -1 again means the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			swatchColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(foregroundColor);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Refreshed on every start so that preference changes made elsewhere are picked up.
		playerType = PodcastPreferences.getPlayerType(this);
			
		// Start the audio service: create and bind to it
		// Only do this if we don't already have a reference to the bound service
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.START", null,
					this, AudioService.class);
			playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Audio service broadcast receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.teldalio.musicradio.broadcast.STATE_CHANGED");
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
		
		// Set ringtone broadcast receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Playlist manager broadcast receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.teldalio.musicradio.Radio261568.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.teldalio.musicradio.Radio261568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.teldalio.musicradio.Radio261568.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.teldalio.musicradio.Radio261568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.teldalio.musicradio.Radio261568.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	
		// Brings the controls in line with the service when a reference from an earlier binding is
		// still held.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-built playlists are refreshed: an EXPANDED status triggers a fresh
		// expansion, and a SAVED status reloads the saved file when it is at most 86,400,000 ms,
		// or 24 hours, old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio261568_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position and current track before the activity can be stopped or
		// killed.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys written here have to match the ones onCreate reads back.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last stored value stays in the field.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				// Save scroller state there:
				View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null) {
					trackInfoScrollY = scroller.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	public void onStop() {
		super.onStop();
		
		// Saves the playlist only when the manager is not already saving or expanding it.
		if (playlistExpandable == true) {
			if (!Radio261568_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both flags are reset so the next onStart binds again.
		if (serviceBound == true) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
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
		
		// Forces these views to be looked up again, and lets refreshPlaybackUi set the title
		// afresh.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshProgress();
	}
	
	@Override
	public void onDestroy() {
		// The lookup listeners call back into this activity, so the running task is cancelled
		// before it is destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
			
		super.onDestroy();
	}

	@Override
	public void onClick(final View v) {
		if (v == null) return;
		
		int id = v.getId();
		
		if (id == R.id.stop) {
			// Playback commands reach the service as started-service intents that use the
			// service's own action strings.
			if (audioService != null) startService(new Intent(audioService.getStopAction(), null,
					this, audioService.getClass()));
		} else if (id == R.id.play) {
			if (audioService != null) {
				// The service gets our playlist first, so the track index in the intent refers to
				// it; without a playlist, index 0 is sent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent startIntent = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
				startIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
						(playlist != null) ?
								playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
				startService(startIntent);

				String event = getEventName();
				String category = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// Tell the service to pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// True only when audioService is non-null and plays our playlist, so the service is
			// asked to move; otherwise only the local current index changes and the list is
			// redrawn.
			if (isCurrentPlaylistPlaying() == true) {
				startService(new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass()));
			} else {
				// No playback: just change the track:
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).
						show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying() == true) {
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			} else {
				// No playback: just change the track:
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).
						show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
			if (getCurrentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				// Turn shuffle on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			} else {
				// Turn shuffle off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// A null playlist or repeat mode counts as OFF; each click moves OFF to ONE_TRACK,
			// ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode) {
			case ONE_TRACK:
				// From one song to all songs:
				setRepeatMode(repeatMode = Playlist.RepeatMode.ALL_TRACKS, 
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				// From all songs to none:
				setRepeatMode(repeatMode = Playlist.RepeatMode.OFF, 
						getString(R.string.repeat_is_off));
				break;
			case OFF:
				// From no repeat to repeat one song:
				setRepeatMode(repeatMode = Playlist.RepeatMode.ONE_TRACK, 
						getString(R.string.repeating_current_song));
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		
		switch(item.getItemId()) {
		case R.id.stop:
			if (audioService != null) startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
			success = true;
			break;
		case R.id.refresh:
			saveListPosition();
			requestPlaylistExpand();
			String event = getEventName();
			String category = getActivityTitleForAnalytics();
			success = true;
			break;
		case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).
					show();
				success = true;
				break;
			}
		case R.id.share:
			// Share text comes from the service's now-playing text unless it is empty or the
			// no_track string, followed by a space and the item's URI when that URI may be shared;
			// without a loaded track, the selected playlist item is used, and the station name is
			// the last fallback.
			String nowPlaying = "";
			// Use the Now Playing text if the audio service provides it:
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, nowPlayingText);
				}

				// Add the stream URL:
				AudioItem itemPlaying = audioService.getCurrentItem();
				if (itemPlaying != null && itemPlaying.hasShareableUri() == true) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += itemPlaying.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) { // playlist item selected
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, StationNames.getName(this, streamId));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			
			success = true;
			break;
		
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				success = true;
			}
			break;
		// The shuffle cases leave success false, so the item is also passed on to the superclass
		// handler.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		default:
			success = false;
			break;
		}
		
		// Short-circuit: the superclass sees the item only when no case here handled it.
		return success || super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is forced onto the toolbar with its own icon, or removed when sharing
		// is off.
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
		
		// The refresh item is kept so that the progress animation can be attached to it, and a
		// pending start of that animation runs now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch(requestCode) {
		
		case PERMISSIONS_REQ_MANAGE_WRITE_SETTINGS:
			// Whether the grant happened is read from canWriteSettings, not from resultCode; the
			// stored request resumes at the storage permission step, or is cleared on refusal.
			if (canWriteSettings() == true) {
				// Finish operation that could not be
				// performed until permission was granted:
				if (permissionRequestCode != -1 &&
						pendingRingtoneType != -1) {
					requestStorageAndSetSound(
							permissionRequestCode,
							pendingRingtoneType);
				}
			} else {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Request codes 1, 2 and 3 stand for ringtone, notification and alarm, matching
		// requestStorageAndSetSound; pendingRingtoneType holds the track index to use.
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whatever the outcome, including codes passed on to the
		// superclass.
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	//
	// Activity-specific methods and variables:
	//
	
	private static String getEventName() {
		// "Radio" lowercased plus the suffix gives "radio_event".
		String simpleName = "Radio";
		simpleName = simpleName.toLowerCase();
		return simpleName + "_event";
	}
	
	/*
	* Set new state for play and pause buttons:
	*/
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when the service plays our own playlist; in every other case
		// the play button shows, and exactly one of the two is visible.
		playing = playing && isCurrentPlaylistPlaying();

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
	 * Null counts as not new, so no stream status query starts without a URI.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Requires a bound cache service and a non-empty file name, then checks the service's path for
	 * that file on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}
	
	/**
	 * Builds "Title (Album, Artist, Year)" from whichever parts are present, for example title T,
	 * no album, artist A and year 1999 give "T (A, 1999)", then appends the URI when it may be
	 * shared; an item without a title gives its URI alone, and the text is wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title, album = item.album,
					artist = item.artist, year = item.year;
			if (title != null && title.length() > 0) {
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = title + " ("; // format: Title (Album, Artist, Year)
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) nowPlayingText += ", " + artist;
						if (hasYear) nowPlayingText +=  ", " + year;
					} else {
						if (hasArtist) {
							nowPlayingText += artist;
							if (hasYear) nowPlayingText +=  ", " + year;
						} else if  (hasYear) {
							nowPlayingText += year;
						}
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}
				// Streams get their URL appended:
				if (item.hasShareableUri() == true) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			} else {
				nowPlayingText = "";
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * May be called from a lookup task's callback, so the dialog work is posted to the handler;
	 * the task and item are cleared first so that a later prepare of the please-wait dialog does
	 * not start another lookup.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StreamStatus status) {
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the please wait dialog:
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String lineSeparator = System.getProperty("line.separator");
					// A status that is the same object as StreamStatus.empty() is handled like no
					// status at all.
					if (status != null && status != StreamStatus.empty()) {
						// Stream with status info:
						trackInfoTitle = item.title;
						// The song reported by the server goes below the item title, after a blank
						// line.
						if (status.getSongTitle().length() > 0) {
							trackInfoTitle += lineSeparator + lineSeparator +
									status.getSongTitle();
						}
						
						// One line each for online state, current and unique listeners, peak
						// listeners, maximum listeners and bitrate; the last line has no separator
						// after it.
						String cs = getString(status.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						cs += getString(R.string.metadata_current_listeners,
								status.currentListeners, status.uniqueListeners) + lineSeparator;
						cs += getString(R.string.metadata_peak_listeners, status.peakListeners) + lineSeparator;
						cs += getString(R.string.metadata_max_listeners, status.maxListeners) + lineSeparator;
						cs += getString(R.string.metadata_bitrate, status.bitrate);
						trackInfoShoutcast = cs;
						
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
					} else { // no status available
						trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
					}
					
					// A new dialog starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Both buttons share the same listener, so it has to check which button was pressed.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}
	
	// Asks for the storage permission if needed, then sets the track as the sound
	// belonging to the request code:
	private void requestStorageAndSetSound(int requestCode, int trackIndex) {
		// Recorded first so that onRequestPermissionsResult and the rationale dialog can finish or
		// cancel the request later.
		permissionRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, permission is requested only after the user
			// confirms; declining or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Radio261568.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									permissionRequestCode);
						} else {
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
				return;
			}
			// The sound type code doubles as the permission request code, which
			// onRequestPermissionsResult maps back to a sound type.
			ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// With permission already held, the sound is set at once; codes other than 1, 2 and 3 do
		// nothing.
		switch (requestCode) {
		case 1:
			setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	// Asks the user to allow this app to write system settings:
	private void requestWriteSettings(int requestCode, int trackIndex) {
		// The pending request is stored so that onActivityResult can resume it once the user comes
		// back from the system settings screen.
		permissionRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Opens the system screen where the user can let this package modify system
					// settings; the result comes back under PERMISSIONS_REQ_MANAGE_WRITE_SETTINGS.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.teldalio.musicradio"));
					startActivityForResult(intent, PERMISSIONS_REQ_MANAGE_WRITE_SETTINGS);
				} else {
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}
	
	private void restoreScrollPosition() {
		// Reads the first visible row saved by saveListPosition from the activity's private
		// preferences, defaulting to 0.
		SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, which comes back while the list is empty or not laid out, is stored as
			// 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Alongside the scroll row, the playlist's playback state name and current
						// index are written to the same preferences.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes further.
					editor.commit();
				}
			}
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and the device has telephony when the type is a ringtone; the
	 * work itself goes to SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setTrackAsSound(int trackIndex, int which) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(which)),
							Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackIndex) == true) ?
						playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream() == false) {
						if (hasTelephony() == true ||
								which != RingtoneManager.TYPE_RINGTONE) {
							Intent setRingtoneIntent = 
									new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM",
									item);
							setRingtoneIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							setRingtoneIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE",
									which);
							startService(setRingtoneIntent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, 
										getSoundTypeName(which)),
										Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws, and the callers
	 * here pass only those three.
	 */
	private String getSoundTypeName(int type) {
		int id;
		
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(id);
	}
	
	private boolean hasTelephony() {
		TelephonyManager tMgr =(TelephonyManager)
				  this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as having telephony; PHONE_TYPE_NONE marks
		// devices with no phone radio.
		return 	(tMgr == null) || 
				(tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		
		// Before Android 6.0 the write-settings permission is granted at install, so no runtime
		// check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = 
					Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		
		return canWriteSettings;
	}
	
	private static boolean isExternalStorageMounted() {
		// Compares the storage state string with MEDIA_MOUNTED.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Shows the refresh progress on the refresh action, or remembers to do
	 * so once the action exists.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Hides the refresh progress on the refresh action.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	// Background task that brings the cache state of the playlist items up to date.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The task reads and updates the activity's fields through this reference from the
		 * background thread, so it has to be set before execute.
		 */
		Radio261568 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			
			if (playlist != null && activity.cacheService != null) {
				// Queued downloads start only while the network is connected.
				boolean startQueued = NetworkState.isConnected();
				
				if (activity.audioService != null) {
					// Only do this for the playlist that's playing:
					boolean mine = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem iplaying = mine ? 
							activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
	
						String key = item.uri;
						boolean mine2 = item.isSameAs(iplaying);
						
						if (activity.cacheService.isItemPresent(key)) {
							CacheItem cachedItem = activity.cacheService.getItem(key);
							
							// A pinned entry whose file is gone has its flag cleared; an unpinned
							// DOWNLOADED entry gets its flag set when the file exists and drops
							// back to NONE when it does not.
							if (cachedItem.pinned == true) {
								if (!activity.isCachedFilePresent(cachedItem.fileName)) {
									activity.cacheService.setItemFlag(key, false);
									changed = true;
								}
							} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.isCachedFilePresent(cachedItem.fileName)) {
									activity.cacheService.setItemFlag(key, true);
								} else {
									activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// Now do our own background queue processing:
							CacheItem.CacheState state = cachedItem.state;
							// A queued entry starts downloading when it is downloadable and not a
							// live stream; a PLAYING or STREAMING entry that is no longer the
							// service's current track of this playlist becomes STOPPED.
							if (startQueued == true && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() == true && item.type.isLiveStream() == false) {
									activity.cacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (mine == false || mine2 == false)) {
								// Not the current track any more:
								activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// Keep the current track's state in line with the player:
						if (mine == true && mine2 == true) {
							// The current track's entry takes STREAMING, PLAYING or PAUSED from
							// the service; any other player state leaves it unchanged and does not
							// count as a change.
							if (activity.audioService.isPlaying() == true) {
								if (activity.audioService.isStreaming() == true) {
									activity.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
								}
							} else if (activity.audioService.isPaused() == true) {
								activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
							} else {
								continue;
							}
							changed = true;
						}
					} // for
				} else { // audioService == null
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
	
						String key = item.uri;
						if (activity.cacheService.isItemPresent(key)) {
							CacheItem cachedItem = activity.cacheService.getItem(key);
							
							if (cachedItem.pinned == true) {
								// Without a service, only the pinned and DOWNLOADED entries are
								// checked against the files on disk.
								if (activity.isCachedFilePresent(cachedItem.fileName)) {
									continue;
								}
								activity.cacheService.setItemFlag(key, false);
							} else {
								if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (activity.isCachedFilePresent(cachedItem.fileName)) {
									activity.cacheService.setItemFlag(key, true);
								} else {
									activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// True when any entry changed, which makes onPostExecute redraw the list.
			return changed;
		}
		
		@Override
		protected final void onPostExecute(final Object result) {
			boolean sizeChanged = (Boolean) result;
			// A cancelled task does not touch the list.
			if (isCancelled() == false && sizeChanged == true &&
					activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	// Asks the playlist manager to load the saved playlist if it is not older than maxAgeMillis.
	private void loadPlaylistService(long maxAgeMillis) {
		// The manager answers through PlaylistManagerReceiver: PLAYLIST_LOADED makes the activity
		// adopt the loaded list, and PLAYLIST_NOT_LOADED makes it request an expansion.
		Intent intent = new Intent("com.teldalio.musicradio.Radio261568.PlaylistManager.action.LOAD",
				null, this, Radio261568_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
				"Radio261568_playlist.json");
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}
	
	// Asks the playlist manager to expand the playlist from the track resources and save it.
	private void requestPlaylistExpand() {
		// The application context keeps the intent independent of this activity instance.
		Intent intent = new Intent(
				"com.teldalio.musicradio.Radio261568.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio261568_PlaylistManager.class);
		
		// The template playlist holds the name, source, modes and owner; it is handed over through
		// a static setter before the service starts, because the intent carries only resource ids
		// and the file name.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio261568/radio_playlist_37";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getCurrentPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio261568_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio261568_track_files);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio261568_track_titles);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio261568_track_descriptions);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio261568_track_types);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
				"Radio261568_playlist.json");
		// The manager is asked to save the expanded list, which is why the PLAYLIST_EXPANDED
		// handler does not save it again.
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		
		// Change the refresh request button to start its animation
		startRefreshProgress();
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261568.PlaylistManager.action.SAVE",
				null, this, Radio261568_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
				"Radio261568_playlist.json");
		// The intent carries only the file name, so the playlist itself is handed over through the
		// static setter before the service starts.
		Radio261568_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private SharedPreferences getAudioPrefs() {
		// Named preferences file in which the shuffle and repeat settings are stored.
		return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getCurrentPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		
		// Takes the playlist's mode first, then the service's, and falls back to SEQUENTIAL when
		// neither exists.
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return playlistMode;
	}
	
	private void updatePlaylistView() {
		if (recyclerView == null) return;
		
		// Set up recycler view
		//
		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as row click and context menu
			// listener; later calls only swap in the playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio261568));
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreScrollPosition();
		
		// Play requested track if the player is idle:
		if (playlist != null) {
			if (audioService != null) {
				// Applies the same autoplay rule as onServiceConnected: play only when the service
				// is stopped, or paused on another playlist; without a bound service, pending
				// requests wait for onServiceConnected.
				if (autoPlayTrackIndex >= 0) {
					boolean mine = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || 
							(audioService.isPaused() && mine == false)) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
				} else if (autoPlayOnLoad == true) {
					boolean mine = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || 
							(audioService.isPaused() && mine == false)) {
						playTrack(0);
					}
				} else {
					// With nothing pending, autoPlayOnLoad is left untouched.
					return;
				}
				autoPlayOnLoad = false;
			}
		}
	}
	
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The current index is set before the service is told, so the list highlights the
			// track right away.
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The track is taken from the adapter's list; without a matching item or a service
		// reference, nothing starts.
		AudioItem item = (adapter != null) ? 
				(AudioItem) adapter.getItem(trackIndex) : null;
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent startIntent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			startIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);

			// Clearing the cached view makes refreshPlaybackUi set the title from the service
			// again.
			trackTitleView = null; // refresh play title
			// When not bound, the same intent is used to bind, and onServiceConnected refreshes
			// the controls later.
			if (serviceBound == false) { // bind to the service if it's not already bound
				serviceBinding = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	
	private void refreshPlaybackUi() {
		// Acts only when the service's playlist is ours; the title is set only when the title view
		// has not been looked up yet, which playTrack and onStop arrange by clearing it.
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(audioService.getNowPlayingText());
				}
			
				int position = audioService.getPosition();
				if (position != -1) {
					this.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					this.setCurrentTimeText("0:00");
				}
				
				// Starts the once-a-second progress updates while playing.
				if (audioService.isPlaying() == true) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				this.setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * True when both exist and the service's playlist is the same as ours, whatever the playback
	 * state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean sameList;
		
		if (audioService == null || playlist == null) {
			sameList = false;
		} else {
			sameList = playlist.isSameAs(audioService.getPlaylist());
		}
		
		return sameList;
	}
	
	private void showToast(String text) {
		// Empty or null text shows nothing.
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
	
	// Update playlist mode if user selects shuffle mode, and store
	// the setting in preferences:
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText) {
		// Our playlist and the service's playlist get the new mode, even when both are the same
		// object; the mode name is stored under PLAYLIST_MODE, and menu selections pass null text
		// so no toast appears.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist plist = (audioService != null) ? 
				audioService.getPlaylist() : null;
		if (plist != null) {
			plist.shuffleMode = newMode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	// Update repeat mode if user selects it, and store the setting in preferences:
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
		// Goes through the service's setter rather than its playlist field, and is stored under
		// REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
			} else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action) == true) {
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	@Override
	public void onItemClick(final int trackIndex) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (trackIndex < 0) return;
		
		playTrack(trackIndex);
		
		String event = getEventName();
		String category = getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		// Menu item ids carry the track index and group ids carry the action, which
		// onContextItemSelected reads back.
		if (playlist == null || playlist.isValidIndex(trackIndex) == false) {
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry also needs telephony, the same condition setTrackAsSound checks for
		// ringtones.
		if (canSetRingtone == true && hasTelephony() == true) {
			menu.add(1, trackIndex, 0,
					R.string.audio_context_menu_ringtone);
		}
		
		if (canSetNotificationSound == true) {
			menu.add(2, trackIndex, 0,
					R.string.audio_context_menu_notification_sound);
		}
		
		if (canSetAlarmSound == true) {
			menu.add(3, trackIndex, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		
		if (canShareTrack == true) {
			menu.add(4, trackIndex, 0,
					R.string.audio_context_menu_share);
		}
	}
	
	// Handles context menu selections from the playlist; the group ID selects the action.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// Items with id -1 are not track entries and go to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
		// Only records the item and shows the please-wait dialog; its onPrepareDialog starts the
		// lookup.
		case 6: // track info
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					trackInfoItem = track;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		case 1: // ringtone
			if (canSetRingtone) {
				// When the app may not write system settings, it asks for that first; the storage
				// permission step follows in onActivityResult.
				if (canWriteSettings()) {
					requestStorageAndSetSound(1, index);
				} else {
					requestWriteSettings(1, index);
				}
			}
			return true;
		case 2: // notification sound
			if (canSetNotificationSound) {
				if (canWriteSettings()) {
					requestStorageAndSetSound(2, index);
				} else {
					requestWriteSettings(2, index);
				}
			}
			return true;
		case 3: // alarm sound
			if (canSetAlarmSound) {
				if (canWriteSettings()) {
					requestStorageAndSetSound(3, index);
				} else {
					requestWriteSettings(3, index);
				}
			}
			return true;
		case 4: // share
			if (canShareTrack) {
				// Uses the same text builder as the toolbar share action, falling back to the
				// station name when the text is empty.
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						String text = buildNowPlayingText(track);
						String shareText = text.length() == 0
								? getString(R.string.listening_to, StationNames.getName(this, streamId))
								: text;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
		case 11: // download and play
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null && track.isDownloadable() == true &&
					track.type.isLiveStream() == false) {
					// Each PendingIntent gets a fresh request code so that it is not merged with
					// an earlier one that has an equal intent.
					int tag = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = track.title;
					
					Intent playIntent = new Intent(
							"com.teldalio.musicradio.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio261568_PlaylistManager.getActionPrefix());
					if (title != null && title.isEmpty() == false) {
						playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
					}
					// The play intent carries a pending reload of the saved playlist file so the
					// service can restore the playlist when the download completes.
					Intent reloadPlaylist = Radio261568_PlaylistManager.createLoadIntent(this,
							"Radio261568_playlist.json");
					playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, RequestCodes.next(), reloadPlaylist, 0));
					
					PendingIntent onCompleteIntent = PendingIntent.getService(
							this, 
							tag, 
							playIntent, 
							0);
					if (onCompleteIntent != null) {
						// A bound cache service is called directly; otherwise the same download
						// and autoplay request goes out as a DOWNLOAD intent.
						if (cacheService != null) {
							cacheService.downloadItem(track.uri, false, true, onCompleteIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.teldalio.musicradio.AudioCache.action.DOWNLOAD", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
							downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", onCompleteIntent);
							startService(downloadIntent);
						}
						String event = getEventName();
						String category = getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		case 12: // download
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null && track.isDownloadable() == true && 
					track.type.isLiveStream() == false) {
					// Downloads without autoplay, directly through the bound service or through a
					// DOWNLOAD intent.
					if (cacheService == null) {
						Intent downloadIntent = new Intent(
								"com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
								null, 
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						cacheService.download(track.uri);
					}
				}
			}
			return true;
		case 13: // remove
			if (playlist != null && cacheService != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					cacheService.cancelDownload(item2.uri);
				}
			}
			return true;
		case 14:
		case 15: // play
			playTrack(index);
			String event = getEventName();
			String category = getActivityTitleForAnalytics();
			return true;
		case 16: // pause
			// Pause and stop act only when the chosen row is the service's current track of our
			// playlist.
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;
		case 17: // stop
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		case 18: // refresh
		{
			boolean refreshNeeded = false;
			
			if (audioService != null && playlist != null) {
				// Resets the track's saved progress to 0, stopping playback first when it is the
				// current track, and redraws the list when anything changed.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					// Stop the player before refreshing the current track:
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
					}
					refreshNeeded = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(index), 0);
					refreshNeeded = true;
				}
				if (refreshNeeded == true) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}
		case 19: // delete
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					// Deletes the cached copy, directly or through a DELETE intent when the cache
					// service is not bound.
					if (cacheService == null) {
						Intent deleteIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, 
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item2.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteItem(item2.uri);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dlg = null;
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = 
				LayoutInflater.from(this).
				inflate(R.layout.audio_track_info, null);
			
			dlg = new AlertDialog.Builder(this).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Clearing the flag stops later prepares from filling the dialog and
							// tells state saving that no dialog is open.
							showingTrackInfo = false;
						}
					}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						showingTrackInfo = false;
					}
				}).
				create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			dlg = new ProgressDialog(this);
			((ProgressDialog) dlg).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dlg).setIndeterminate(true);
			((ProgressDialog) dlg).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancelling also cancels the running lookup; removing the dialog makes the
					// next showDialog build a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						// Remove this dialog:
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		
		return dlg;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		View v;
		TextView tv;
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Runs on every showDialog call; each section's heading, divider and text are hidden
			// together when its field is empty.
			if (showingTrackInfo == false || trackInfoView == null) return;
			
			tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					tv.setText(trackInfoTitle);
				} else {
					tv.setText(getString(R.string.track_has_no_title));
				}
			}
			
			// Artist
			v = trackInfoView.findViewById(R.id.artist_heading);
			View v2 = trackInfoView.findViewById(R.id.artist_line);
			TextView tv2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (v != null) v.setVisibility(View.VISIBLE);
				if (v2 != null) v2.setVisibility(View.VISIBLE);
				if (tv2 != null) {
					tv2.setText(trackInfoArtist);
					tv2.setVisibility(View.VISIBLE);
				}
			} else {
				if (v != null) v.setVisibility(View.GONE);
				if (v2 != null) v2.setVisibility(View.GONE);
				if (tv2 != null) tv2.setVisibility(View.GONE);
			}
			
			// Album name
			v = trackInfoView.findViewById(R.id.album_heading);
			v2 = trackInfoView.findViewById(R.id.album_line);
			tv2 = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (v != null) v.setVisibility(View.VISIBLE);
				if (v2 != null) v2.setVisibility(View.VISIBLE);
				if (tv2 != null) {
					tv2.setText(trackInfoAlbum);
					tv2.setVisibility(View.VISIBLE);
				}
			} else {
				if (v != null) v.setVisibility(View.GONE);
				if (v2 != null) v2.setVisibility(View.GONE);
				if (tv2 != null) tv2.setVisibility(View.GONE);
			}
			
			// Year
			v = trackInfoView.findViewById(R.id.year_heading);
			v2 = trackInfoView.findViewById(R.id.year_line);
			tv2 = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (v != null) v.setVisibility(View.VISIBLE);
				if (v2 != null) v2.setVisibility(View.VISIBLE);
				if (tv2 != null) {
					tv2.setText(trackInfoYear);
					tv2.setVisibility(View.VISIBLE);
				}
			} else {
				if (v != null) v.setVisibility(View.GONE);
				if (v2 != null) v2.setVisibility(View.GONE);
				if (tv2 != null) tv2.setVisibility(View.GONE);
			}
			
			// Shoutcast information
			v = trackInfoView.findViewById(R.id.shoutcast_heading);
			v2 = trackInfoView.findViewById(R.id.shoutcast_line);
			tv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (v != null) v.setVisibility(View.VISIBLE);
				if (v2 != null) v2.setVisibility(View.VISIBLE);
				if (tv2 != null) {
					tv2.setText(trackInfoShoutcast);
					tv2.setVisibility(View.VISIBLE);
				}
			} else {
				if (v != null) v.setVisibility(View.GONE);
				if (v2 != null) v2.setVisibility(View.GONE);
				if (tv2 != null) tv2.setVisibility(View.GONE);
			}
			
			// Description
			v = trackInfoView.findViewById(R.id.description_heading);
			v2 = trackInfoView.findViewById(R.id.description_line);
			tv2 = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (v != null) v.setVisibility(View.VISIBLE);
				if (v2 != null) v2.setVisibility(View.VISIBLE);
				if (tv2 != null) {
					tv2.setText(trackInfoDescription);
					tv2.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) 
							trackInfoView.findViewById(R.id.scrollview);
					// Restore the scroll position once the layout is done:
					if (scrollView != null) {
						// Posted so that the scroll is applied after the dialog has been laid out.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, Radio261568.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (v != null) v.setVisibility(View.GONE);
				if (v2 != null) v2.setVisibility(View.GONE);
				if (tv2 != null) tv2.setVisibility(View.GONE);
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem ti = trackInfoItem;
			// With no item to look up, the dialog's removal is posted rather than done while it is
			// being prepared.
			if (ti == null) {
				// Nothing to look up: remove the please wait dialog
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				return;
			}

			// Live streams ask the stream server for status only when their URI differs from
			// lastBadHtml; otherwise the dialog opens straight away with an empty status.
			if (ti.type.isLiveStream() == true) { // get status from the stream server
				if (this.isNewHtml(ti.uri) == true) {
					trackInfoItem = ti;
					
					StreamInfoTask2.Listener completer = 
							new StreamInfoTask2.Listener() {
						@Override
						public void onStreamStatus(StreamStatus streamStatus) {
							showTrackInfoDialog(ti, streamStatus);
						}
					};
					StreamInfoTask2 infoTask = 
							new StreamInfoTask2(completer);
					trackInfoTask = infoTask;
					infoTask.execute(new String[] { ti.uri });
					return;
				}
				showTrackInfoDialog(ti, StreamStatus.empty());
				return;
			}

			trackInfoItem = ti;
			// Shows the metadata read from the clip:
			TrackInfoTask.Listener completer = 
					new TrackInfoTask.Listener() {
				@Override
				public void onTrackInfo(String title, String album, String artist, String year) {
					trackInfoTask = null;
					trackInfoItem = null;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// An empty title from the clip's metadata falls back to the playlist title.
					trackInfoTitle = title != null && title.length() > 0 ? title : ti.title;
					trackInfoAlbum = album;
					trackInfoArtist = artist;
					trackInfoYear = year;
					trackInfoShoutcast = "";
					trackInfoDescription = ti.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			};
			if (ti.isAsset()) {
				AssetInfoTask infoTask = new AssetInfoTask(completer);
				trackInfoTask = infoTask;
				
				try {
					String filename = ti.uri;
					String folder = playlist != null ? playlist.folder : null;
					// Asset paths are joined to the playlist folder, so folder "music" and uri
					// "a.mp3" give "music/a.mp3"; a null or empty folder leaves the uri alone.
					String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
					infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
				} catch (IOException e) {
					e.printStackTrace();
					// The asset could not be opened: show what is known about the track.
					trackInfoTask = null;
					trackInfoItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								showTrackInfoDialog(ti, null);
							}
						});
					}
				}
				return;
			}
			// Tracks that are neither live streams nor assets have their metadata read from the
			// URI.
			StreamInfoTask infoTask = 
					new StreamInfoTask(completer);
			trackInfoTask = infoTask;

			infoTask.execute(new String[] { ti.uri });
			break;
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		// Reconfigure the activity UI to the playback state of the service
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored, since the controls show only this
			// playlist's playback.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			
			if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
				int playerType = intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
				// The STATE extra has to name a PlaybackState constant; valueOf throws otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop(); // stop blinking track time display
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// On stop the title is blanked, unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// refreshPlaybackUi sets the time and starts the progress updates; the button
					// call repeats what it did.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop(); // stop blinking track time display
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start(); // start blinking track time display
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop(); // stop blinking track time display
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}

				// The list is redrawn after each state change so that the row icons follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Positions default to 0 when the extra is missing.
					int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; while the service is stopped and the
				// title shows something other than no_track, new text blanks the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == 
							AudioService.PlaybackState.Stopped &&
						statusText != null && 
							!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here.
			} else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
				// Error messages take the place of the track title.
				String message = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	private void setTrackTitle(String title) {
		statusText = title;
			
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            
		    if ("com.teldalio.musicradio.Radio261568.PlaylistManager.broadcast.PLAYLIST_LOADED".
		    		equals(action)) {
		    	// Worked out before the playlist is replaced: 1 when the service has no playlist
		    	// or the same one as ours, otherwise 0.
		    	int startPlayback = audioService == null ? 0 :
		    		audioService.getPlaylist() == null ||
		    				audioService.getPlaylist().isSameAs(playlist) == true ?
		    			1 : 0;
		    	Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
		    	// Read before the swap, so the old playlist's shuffle mode carries over to the
		    	// loaded list, while repeat is reset to OFF.
		    	Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();
		    	Playlist p = 
		    			Radio261568_PlaylistManager.getCurrentPlaylist();
		    	if (p != null) {
		    		playlist = p;
		    		playlist.repeatMode = mode;
		    		playlist.shuffleMode = shuffleMode;
		    		
		    		// Tell the service to use our playlist:
		    		setPlaylistInService(playlist);
		    		updatePlaylistView();
		    		savePlaylist();
		    		
		    		if (startPlayback != 0) {
			    		audioService.setPlaylist(playlist);
			    		audioService.playerType = 3;
		    		}
		    		
		    		refreshPlaybackUi();

					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == 
								AudioService.PlaybackState.Paused) {
							blinker.start(); // start blinking track time display
				    	}
					}
				}
		    } else if ("com.teldalio.musicradio.Radio261568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
				equals(action)) {
				// With no saved playlist to load, the list is rebuilt through an expansion.
				requestPlaylistExpand();
			} else if ("com.teldalio.musicradio.Radio261568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
		    		equals(action)) {
		    	// Follows the same steps as a load, except the list is not saved here because the
		    	// expansion request asked the manager to save it; the refresh animation is then
		    	// stopped.
		    	int startPlayback = audioService == null ? 0 :
		    		audioService.getPlaylist() == null ||
		    				audioService.getPlaylist().isSameAs(playlist) == true ?
		    			1 : 0;

		    	Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
		    	Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();
		    	Playlist p = 
		    			Radio261568_PlaylistManager.getCurrentPlaylist();
		    	
		    	if (p != null) {
		    		playlist = p;
		    		playlist.repeatMode = mode;
		    		playlist.shuffleMode = shuffleMode;
		    		
		    		// Tell the service to use our playlist:
		    		setPlaylistInService(playlist);
		    		updatePlaylistView();
		    		
		    		if (startPlayback != 0) {
			    		audioService.setPlaylist(playlist);
			    		audioService.playerType = 3;
		    		}
		    	}
		    	
				stopRefreshProgress();
			} else if ("com.teldalio.musicradio.Radio261568.PlaylistManager.broadcast.PLAYLIST_SAVED".
		    		equals(action)) {
				// Nothing to do after saving.
			} else if ("com.teldalio.musicradio.Radio261568.PlaylistManager.broadcast.ERROR".
		    		equals(action)) {
				String statusStr = intent.getStringExtra(
						"com.teldalio.musicradio.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = 
							PlaylistStatus.valueOf(statusStr);
					switch(status) {
					case ERROR_EXPANDING: // reset if error during refresh
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
		
		// Hands the new playlist to the service, keeping the service's current track if it plays the same playlist.
		private void setPlaylistInService(Playlist p) {
			// Both callers assign the new list to playlist before calling, so d.playlist and p are
			// the same list here.
			Radio261568 d = Radio261568.this;
			if (d.audioService == null || p == null) return;
			
			Playlist svcPlaylist = d.audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.ensureInitialized();
				// A service playlist that is a different list from p is kept and nothing is handed
				// over; for the same list, the index of the service's current track is carried
				// into p.
				if (svcPlaylist.matches(d.playlist) == false) {
					if (svcPlaylist.isSameAs(p) == false) {
						return;
					}
					int playIndex = svcPlaylist.getCurrentIndex();
					// When the service's own index does not point at its current item, that item
					// is searched in p, first as an item and then by URI; a track that is not
					// found leaves p's index unchanged.
					if (playIndex == -1 || 
							AudioItem.areSame(svcPlaylist.getItem(playIndex), 
									d.audioService.getCurrentItem()) == false) {
						AudioItem current = d.audioService.getCurrentItem();
						if (current != null) {
							playIndex = p.indexOf(current);
							if (playIndex == -1) {
								playIndex = p.indexOfUri(current.uri);
							}
						} else {
							playIndex = -1;
						}
					}
					if (p.isValidIndex(playIndex) == true) {
						p.setCurrentIndex(playIndex);
					}
				}
				// p takes the player's state so that the list shows the track as playing or
				// paused.
				p.playbackState = d.audioService.getState();
			}
			d.audioService.setPlaylist(p);
			d.audioService.playerType = 3;
		}
	}
}
