/*
 * Drives a playlist-based radio screen. It either builds the track list straight from resource
 * arrays or has Radio261583_PlaylistManager load, expand and save it, and shows the result in a
 * RecyclerView. Play, pause, stop, skip and per-track menu actions go to a bound AudioService as
 * Intents. Playback state comes back through local broadcasts, and AudioServiceReceiver applies
 * them to the title, time text, seek bar and buttons only while the service holds this screen's
 * playlist. The service binding and the three receivers are created in onStart and released in
 * onStop, so service-driven updates reach the screen only between those calls.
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
import android.graphics.Color;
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

import com.teldalio.musicradio.AudioService.PlaybackState;
import com.teldalio.musicradio.CacheItem.CacheState;
import com.teldalio.musicradio.Playlist.PlaylistBuilder;
import com.teldalio.musicradio.Playlist.PlaylistSource;
import com.teldalio.musicradio.Playlist.RepeatMode;
import com.teldalio.musicradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity handles its own control buttons and the adapter's row clicks and long-press menus.
 * Binding and playlist loading both finish asynchronously, so the shared playlist, audioService
 * and audioCacheService fields can each be null at any time, and most handlers check them before
 * use.
 */
public class Radio261583 extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {

	/**
	 * Background pass that reconciles each playlist row's cache record with the files on disk and
	 * with the service's playback state. It returns true when any record was touched, so the list
	 * gets redrawn. Every piece of state comes through the activity field, which is read without a
	 * null check, so it must be set before execute is called.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
		Radio261583 activity;
		
		/**
		 * doInBackground performs in a background thread so don't touch UI in
		 * here or only via UI thread.
		 */
		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean dataChanged = false;

			// Nothing is reconciled until both the playlist and the cache service exist; otherwise
			// the pass returns false and the list is left alone.
			if (playlist != null && activity.audioCacheService != null) {
				// Queued downloads are started only while NetworkState reports Wi-Fi; the pinned
				// and downloaded flags are still reconciled on other networks.
				boolean downloadAllowed = NetworkState.isWifi();

				if (activity.audioService != null) {
					// currentCaches is true only when the service is playing from this same
					// playlist; without it, no row here can be the track being played.
					boolean currentCaches = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, rows are compared with an empty
					// item rather than the service's current track.
					AudioItem currentItem = currentCaches
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int n = activity.playlist.size();
					// The loop checks isCancelled on every row, so a cancel from onStop ends the
					// pass early and leaves the remaining rows for a later run.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;
						// apparentlyCaches marks the row that matches the service's current item.
						boolean apparentlyCaches = item.isSameAs(currentItem);

						if (activity.audioCacheService.isItemPresent(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService
									.getItem(fromUri);

							// A downloaded flag is kept only while the cached
							// file still exists; otherwise the flag is cleared so the row stops
							// showing as downloaded.
							if (cacheItem.pinned) {
								boolean isDownloaded = activity.isFileCached(cacheItem.fileName);

								if (!isDownloaded) {
									activity.audioCacheService.setItemFlag(fromUri,
											false);
									dataChanged = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean isDownloaded = activity.isFileCached(cacheItem.fileName);

								if (!isDownloaded) {
									activity.audioCacheService.setItemState(fromUri,
											CacheState.NONE);
								} else {
									activity.audioCacheService.setItemFlag(fromUri,
											true);
								}
								dataChanged = true;
							}

							CacheState cacheState = cacheItem.state;

							// Only queued rows that are downloadable files, not live streams, are
							// passed to the cache service for download.
							if (downloadAllowed && cacheState == CacheState.QUEUED) {
								if (item.isDownloadable()
										&& !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if (cacheState == CacheState.PLAYING
									|| cacheState == CacheState.STREAMING) {
								// A row still marked PLAYING or STREAMING is moved to STOPPED if
								// it is not the service's current track, or if the service is
								// using a different playlist.
								if (!currentCaches || !apparentlyCaches) {
									activity.audioCacheService.setItemState(
											fromUri, CacheState.STOPPED);
									dataChanged = true;
								}
							}
						}

						// The current row takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped service leaves the row's
						// state unchanged.
						if (currentCaches && apparentlyCaches) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(
											fromUri, CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemState(
											fromUri, CacheState.PLAYING);
								}

								dataChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(fromUri,
										CacheState.PAUSED);

								dataChanged = true;
							}
						}
					}
				} else {
					// Without a bound playback service, only the pinned and downloaded flags are
					// checked against the files on disk; playback states are left as they are.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;

						if (activity.audioCacheService.isItemPresent(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService
									.getItem(fromUri);

							// Example: a pinned row whose file exists is skipped with continue. If
							// the file is gone, the pin is removed and the row counts as changed.
							if (cacheItem.pinned) {
								if (activity.isFileCached(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(fromUri,
										false);
							} else {
								if (cacheItem.state != CacheState.DOWNLOADED) {
									continue;
								}
								if (activity.isFileCached(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(fromUri,
											true);
								} else {
									activity.audioCacheService.setItemState(
											fromUri, CacheState.NONE);
								}
							}
							dataChanged = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return dataChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * onPostExecute displays the results of the AsyncTask. onPostExecute
		 * runs in the UI thread, after doInBackground.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			// The adapter is redrawn on the UI thread only when the background pass changed
			// something and the task was not cancelled in the meantime.
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Lowercasing "Radio" and adding a suffix gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private static boolean streamMetadataEnabled = true;

	/**
	 * Set when playbackConnection connects and cleared in onDestroy; every use is guarded for
	 * null.
	 */
	private AudioService audioService;

	/**
	 * serviceBinding marks a bind that was requested but has not connected yet, which keeps
	 * onStart from binding twice. serviceBound is set on connect and cleared on unbind or
	 * disconnect.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set through cacheConnection. When it is null, the context-menu download and delete actions
	 * fall back to starting AudioCacheService with an Intent.
	 */
	private AudioCacheService audioCacheService;

	private boolean cacheBound;


	/**
	 * These flags decide which per-track context-menu entries are offered and acted on. As
	 * initialised, ringtone, notification and alarm are off and share is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * True when the track arrays describe a playlist that must be expanded through the playlist
	 * manager. It is saved across recreation under PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate. When true, refreshList or onServiceConnected plays track 0 once and
	 * then clears it.
	 */
	private boolean autoPlayOnLoad;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * startProgressWhenReady records that the refresh spinner should appear once the options menu
	 * exists. needRefreshAction decides whether the refresh item stays in the menu at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private MenuItem refreshMenuItem;


	/**
	 * Replaced as a whole when the manager reports a load or expansion, or when the bound service
	 * already holds an equal playlist, in which case both share one object.
	 */
	private Playlist playlist;
	
	private CacheRefreshTask refreshTask;


	private int toolbarAccentColor = -536870913;
	
	private TrackInfoLoader cacheLoader;

	private boolean shareActionVisible = true;

	private static ParentChecker parentChecker = new ParentChecker();


	/**
	 * Scroll offset of the track-info description, saved so a recreated dialog reopens at the same
	 * place.
	 */
	int trackInfoScrollY;
	
	/**
	 * Listener and status lines for a live stream, built in showTrackInfo; it is an empty string
	 * for ordinary files.
	 */
	String trackInfoShoutcast;
	
	/**
	 * Item whose info is being fetched while dialog 3 is up. It is saved in the bundle so a
	 * recreated activity starts the fetch again. trackInfoLoader holds the running task so it can
	 * be cancelled.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoLoader;
	/**
	 * URL compared by isNotLastBadHtml: a live stream with this URL skips the status fetch and
	 * shows empty status. Declared volatile so that writes become visible across threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Display rotation read in onCreate; it stays -1 if no display is available.
	 */
	private int displayRotation = -1;

	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	
	/**
	 * True while the track-info dialog (id 2) is open. It is restored from the bundle so
	 * onPrepareDialog refills the dialog after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 means no station has been chosen yet. onCreate replaces it with the default from
	 * StationNames, which the share text falls back to.
	 */
	int themeId = -1;
	
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set when the framework retains non-configuration state, and cleared by every onPause.
	 */
	private boolean configChanging;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
	 * outcome; -1 in either field means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Returns true when no telephony manager is available, so only a device reporting
	 * PHONE_TYPE_NONE counts as phoneless. setSoundFromTrack and onCreateContextMenu use this to
	 * withhold the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		}
		int phoneType = tm.getPhoneType();
		return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Below API 23, writing system settings needs no runtime grant, so the method returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Stores the pending request, then asks for confirmation before opening the system
	 * write-settings screen for this package with request code 50; onActivityResult handles that
	 * code. Declining or cancelling clears the pending pair so that a later result does nothing.
	 */
	private void requestWriteSettings(final int type,
			final int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		String request = getString(
				com.teldalio.musicradio.R.string.write_settings_permission_request);
		showConfirmDialog(request, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.teldalio.musicradio"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
		return;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Inflates the control bar, wires its buttons and restores dialog and refresh state from the
	 * bundle. It then either asks the playlist manager for the playlist or builds the playlist
	 * directly from resource arrays. If the manager is already loading or expanding, no new
	 * request is made, and its broadcast fills the playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.teldalio.musicradio.R.string.Radio261583_activity_title);

		// The controls layout replaces the stub. NO_ID keeps the id declared in the inflated
		// layout instead of overwriting it with the stub's inflated id.
		ViewStub stub = (ViewStub) findViewById(com.teldalio.musicradio.R.id.music_controls);
		if (stub != null) {
			int layoutId = com.teldalio.musicradio.R.layout.radio_controls;
			stub.setLayoutResource(layoutId);
			stub.setInflatedId(View.NO_ID);
			
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		
		// A button is looked up only if it is not already cached, and it is wired only if the
		// layout actually contains it.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.teldalio.musicradio.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.teldalio.musicradio.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(com.teldalio.musicradio.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(com.teldalio.musicradio.R.id.recycler);
		// With a fixed size, content changes do not make the RecyclerView re-measure itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		
		if (themeId==-1) {
			themeId = StationNames.getDefaultId(this);
		}

		boolean restoringTrackInfo;
		// Each key read here is written by onSaveInstanceState under the same name, so renaming
		// one side breaks restoration.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A pending info fetch also counts as restoring track info, which forces a fresh
			// playlist load below.
			if (gettingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState
					.getString("StatusText");
			// setTrackTitle shows the saved text and also stores it back into statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
					
			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested. Otherwise refreshList or onServiceConnected plays
			// that index once and resets it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnLoad = false;

		// When the manager is idle, the playlist source is decided here. Otherwise, on a fresh
		// start the expandable flag is computed here, and after recreation the bundle's value is
		// kept.
		if (!Radio261583_PlaylistManager.isLoadingOrExpanding(this)) {
			
			playlistExpandable = Playlist.isExpandable(this,
					com.teldalio.musicradio.R.array.Radio261583_track_types,
					com.teldalio.musicradio.R.array.Radio261583_track_files);

			if (playlistExpandable) {
				
				// The refresh item stays in the menu for expandable playlists. The load below
				// accepts a saved playlist up to 24*60*60*1000 = 86,400,000 ms old, or requests
				// maximum age 0 in the track-info case.
				needRefreshAction = true;

				// a restored track info dialog forces a fresh load
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo
						? 24 * 60 * 60 * 1000
						: 0);
			} else {
				
				// A non-expandable playlist is built synchronously from the four parallel track
				// arrays and shown at once.
				PlaylistBuilder builder = new PlaylistBuilder(
						this);
				// The name and id must match those in expandPlaylist so Playlist.isSameAs can
				// recognise the same playlist in both paths.
				builder.name = "Radio261583/radio_playlist_56";
				builder = builder.addTracks(this,
						com.teldalio.musicradio.R.array.Radio261583_track_files,
						com.teldalio.musicradio.R.array.Radio261583_track_titles,
						com.teldalio.musicradio.R.array.Radio261583_track_descriptions,
						com.teldalio.musicradio.R.array.Radio261583_track_types);
				
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = RepeatMode.OFF;
				// The class name records this screen as the playlist's owner.
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		} else {
			
			if (savedInstanceState == null) {
				 playlistExpandable = Playlist.isExpandable(this,
						com.teldalio.musicradio.R.array.Radio261583_track_types,
						com.teldalio.musicradio.R.array.Radio261583_track_files);
				needRefreshAction = playlistExpandable;
			}

			// For an expansion already in progress, the spinner is shown now, or queued until the
			// menu exists.
			if (Radio261583_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout) findViewById(com.teldalio.musicradio.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Color.WHITE tells applyToolbarColor to take the text color from the toolbar theme
		// instead.
		applyToolbarColor(Color.WHITE);
	}

	/**
	 * Builds share text inside the listening_to format. Example: title "Song", artist "A", no
	 * album, year "1999" gives "Song (A, 1999)", and a shareable URI is appended after a space.
	 * Without a title, the URI alone is used. A null item formats an empty argument.
	 */
	private String buildListeningText(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				
				if (hasArtist || hasAlbum || hasYear) {
					s = title + " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += (", " + album);
						}
						if (hasYear) {
							s += (", " + year);
						}
					} else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s += (", " + year);
						}
					} else if (hasYear) {
						s += year;
					}
					s += ")";
				} else {
					s = title;
				}
				
				if (item.hasShareableUri()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					s = item.uri;
				} else {
					s = "";
				}
			}
		}
		
		s = getString(com.teldalio.musicradio.R.string.listening_to, s);
		
		return s;
	}

	/**
	 * Dialog 2 shows track info in a view kept in trackInfoView so that onPrepareDialog can fill
	 * it. Dialog 3 is an indeterminate spinner shown while the info loads. Closing dialog 2 by OK
	 * or cancel clears showingTrackInfo so that it is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(
					com.teldalio.musicradio.R.layout.audio_track_info,
					null);

			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(
							com.teldalio.musicradio.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									showingTrackInfo = false;

								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		}

		case 3: {
			ProgressDialog dialog = new ProgressDialog(
					this);
			dialog.setMessage(getString(
					com.teldalio.musicradio.R.string.getting_track_info));
			dialog.setIndeterminate(true);

			// Cancelling the spinner stops the loader and removes dialog 3, so the next
			// showDialog(3) creates it again and runs onPrepareDialog, which starts a new fetch.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						gettingTrackItem = null;
						removeDialog(3);
					}
				}
			});

			return dialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	// called each time a managed dialog is about to be shown

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);

		// Dialog 2 is refilled from the trackInfo fields each time it is shown. Dialog 3 starts
		// the fetch for gettingTrackItem and picks a loader by item kind; the loader's callback
		// ends in showTrackInfo.
		switch (id) {
		case 2: {
			// Filling is skipped when the dialog is not meant to be showing or its view was never
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}

			TextView titleView = (TextView) trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.title_text);
			if (titleView != null) {
				String displayName = ((trackInfoTitle != null) && (trackInfoTitle
						.length() > 0)) ? trackInfoTitle
						: getString(com.teldalio.musicradio.R.string.track_has_no_title);
				titleView.setText(displayName);
			}



			View artistHeadingView = trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.artist_heading);
			View artistLineView = trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.artist_line);
			TextView artistView = (TextView) trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.artist_text);
			// Each optional field follows the same pattern: heading, divider line and text are
			// shown together when the value is non-empty and hidden together otherwise.
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}

			View albumHeadingView = trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.album_heading);
			View albumLineView = trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.album_line);
			TextView albumView = (TextView) trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}

			
			
			View yearHeadingView = trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.year_heading);
			View yearLineView = trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.year_line);
			TextView yearView = (TextView) trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			}


			View shoutcastHeadingView = trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.shoutcast_line);
			TextView shoutcastView = (TextView) trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.shoutcast_text);
			if ((trackInfoShoutcast != null)
					&& (trackInfoShoutcast.length() > 0)) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastView != null) {
					shoutcastView.setVisibility(View.GONE);
				}
			}


			View descriptionHeadingView = trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.description_heading);
			View descriptionLineView = trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.description_line);
			TextView descriptionView = (TextView) trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.description_text);
			if ((trackInfoDescription != null)
					&& (trackInfoDescription.length() > 0)) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(com.teldalio.musicradio.R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so that it runs after the view has laid out the new
						// description text.
						scrollView.post(new Runnable() {

							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
				}
			}

			break;
		}

		case 3: {

			final AudioItem item = gettingTrackItem;
			if (item != null) {
				// Live streams fetch server status through StreamInfoTask2, unless their URL
				// matches lastBadHtml, in which case empty status is shown at once.
				if (item.type.isLiveStream()) {
					if (isNotLastBadHtml(item.uri)) {
						gettingTrackItem = item;
						StreamInfoTask2.Listener loader = new StreamInfoTask2.Listener() {

							@Override
							public void onStreamStatus(StreamStatus status) {
								showTrackInfo(item, status);
							}
						};
						StreamInfoTask2 statusTask = new StreamInfoTask2(
								loader);
						trackInfoLoader = statusTask;
						statusTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamStatus.empty());
					}
				} else {
					gettingTrackItem = item;
					// Files report their tags through this listener. Assets are read by
					// AssetInfoTask from a file descriptor, and any other URI by StreamInfoTask.
					TrackInfoTask.Listener loader = new TrackInfoTask.Listener() {

						@Override
						public void onTrackInfo(String title, String album, String artist, String year) {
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

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(
								loader);
						trackInfoLoader = assetTask;
						try {
							String assetsName = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							// Example: folder "radio" and asset "a.mp3" open "radio/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String fileName = ((folderName == null) || ""
									.equals(folderName)) ? assetsName
									: (folderName + "/" + assetsName);
							assetTask.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(fileName) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							gettingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public void run() {
										showTrackInfo(item,
												StreamStatus.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask infoTask = new StreamInfoTask(
								loader);
						trackInfoLoader = infoTask;
						infoTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to fetch, removal of the spinner is posted to the UI handler so
				// that it runs after this prepare call returns.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
		}
	}

	// called when options menu is about to be shown

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it records the
	 * request, and onCreateOptionsMenu replays it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if there is one and drops any queued request, so a later menu
	 * creation will not show the spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// need options menu? Trigger with call to invalidateOptionsMenu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.teldalio.musicradio.R.menu.radio_list_options_menu,
				menu);
		// When share is visible it is forced onto the toolbar with a black share icon; otherwise
		// it is removed from the menu.
		if (shareActionVisible) {
			MenuItem item = menu.findItem(
					com.teldalio.musicradio.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(com.teldalio.musicradio.R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(com.teldalio.musicradio.R.id.share);
		}
		// refreshMenuItem is kept only while the refresh action is needed. Clearing it otherwise
		// makes showRefreshAction queue its request instead of touching a removed item.
		if (needRefreshAction) {
			refreshMenuItem = menu
					.findItem(com.teldalio.musicradio.R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.teldalio.musicradio.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The buttons follow the service only while it holds this screen's playlist. Example: a
	 * service playing another playlist leaves play visible and pause hidden here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.teldalio.musicradio.R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.teldalio.musicradio.R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read again on each start, before binding.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds to AudioService with player type 3 unless a bind is already done or in flight. The
		// three local receivers below are each registered once, and onStop unregisters them.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.teldalio.musicradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.teldalio.musicradio.Radio261583.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.teldalio.musicradio.Radio261583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.teldalio.musicradio.Radio261583.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.teldalio.musicradio.Radio261583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.teldalio.musicradio.Radio261583.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						intentFilter);
			}
		}

		// Draws the current playback state in case the service is already bound; a new bind
		// redraws again in onServiceConnected.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react here: status EXPANDED starts another expansion, and
		// SAVED reloads with a one-day maximum age. Any other status leaves the playlist as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio261583_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Publishes a playlist built with no tracks, carrying this screen's name and modes, and passes
	 * the resource ids of the four track arrays. The EXPAND action saves the result to
	 * Radio261583_playlist.json and reports by broadcast. The spinner stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.teldalio.musicradio.Radio261583.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio261583_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = "Radio261583/radio_playlist_56";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = RepeatMode.OFF; 
		builder.ownerClassName = getClass().getName();
		Radio261583_PlaylistManager.setCurrentPlaylist(builder
				.build());
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID",
				com.teldalio.musicradio.R.array.Radio261583_track_files);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID",
				com.teldalio.musicradio.R.array.Radio261583_track_titles);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.teldalio.musicradio.R.array.Radio261583_track_descriptions);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.teldalio.musicradio.R.array.Radio261583_track_types);
		intent.putExtra(
				"com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
				"Radio261583_playlist.json");
		intent.putExtra(
				"com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position. Autoplay runs only once both a playlist and the service exist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist,
					com.teldalio.musicradio.R.layout.audio_list_row_radio261583));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				// && binds before ||, so a stopped service always starts the requested track,
				// while a paused one does so only if it holds a different playlist. A playing
				// service is left alone. The request is cleared in every case.
				if (audioService.isStopped() || audioService.isPaused()
						&& !same) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a requested track, track 0 plays only if autoPlayOnLoad is set; the
				// early return leaves the flag for a later call.
				if (!autoPlayOnLoad) {
					return;
				}
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused()
						&& !same) {
					playTrack(0);
				}
			}
			autoPlayOnLoad = false;
		}
	}

	/**
	 * Stores the first fully visible row, saving -1 (no row fully visible) as 0, together with the
	 * playlist's playback state name and current index. These go into this activity's private
	 * preferences, and commit writes them synchronously.
	 */
	private void saveListState() {
		if (layoutManager == null) {
			return;
		}
		int n = layoutManager
				.findFirstCompletelyVisibleItemPosition();
		if (n == -1) {
			n = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", n);
		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * Scrolls back to the row saved by saveListState, or to row 0 if none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the framework is retaining state for a configuration change; the next onPause
		// clears the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio261583_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The cache pass is cancelled and dropped; a later run needs a new task, because an
		// AsyncTask instance can execute only once.
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Both binding flags are reset so that the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so that later lookups find them again; with seekBar null,
		// progressUpdater updates only the time text.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Publishes the playlist through the manager's static current-playlist slot before starting
	 * SAVE, which writes it to Radio261583_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261583.PlaylistManager.action.SAVE",
				null, this, Radio261583_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
				"Radio261583_playlist.json");
		Radio261583_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled, and the loader and item references are dropped,
		// before the activity is destroyed.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		gettingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returns true for handled items. Shuffle items, and repeat items when there is no playlist,
	 * report false, so the base class sees them as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = true;
		switch (item.getItemId()) {
		case com.teldalio.musicradio.R.id.refresh:
			saveListState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			break;
		case com.teldalio.musicradio.R.id.goto_current_track:

			Toast.makeText(this, com.teldalio.musicradio.R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		case com.teldalio.musicradio.R.id.shuffle_mode_on:
			isSelected = false;
			setShuffleMode(ShuffleMode.SHUFFLE, null);

			break;
		case com.teldalio.musicradio.R.id.shuffle_mode_off:
			isSelected = false;
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);

			break;
		case com.teldalio.musicradio.R.id.share:
			// Share text comes from the service's now-playing text when it has a track, skipping
			// the no_track placeholder, plus a shareable URI. Otherwise it comes from the
			// playlist's current item. If both give nothing, a generic line naming the station is
			// used.
			String listeningTo = "";

			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)) {
					if (!title.equals(getString(com.teldalio.musicradio.R.string.no_track))) {
						listeningTo = getString(
								com.teldalio.musicradio.R.string.listening_to, title);
					}
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasShareableUri()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += currentItem.uri;
					}
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				listeningTo = buildListeningText(playlist.getCurrentItem());
			}

			if (listeningTo.length() == 0) {
				listeningTo = getString(
						com.teldalio.musicradio.R.string.listening_to,
						StationNames.getName(this, themeId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);

			break;
		case com.teldalio.musicradio.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				isSelected = false;
			}

			break;
		case com.teldalio.musicradio.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				isSelected = false;
			}

			break;
		case com.teldalio.musicradio.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				isSelected = false;
			}

			break;
			
		case com.teldalio.musicradio.R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(i);
			}
			break;
		default:
			isSelected = false;
			break;
		}
		return isSelected || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the screen's playlist and to the service's, which can be the same
	 * object, then stores it under PLAYLIST_MODE. A non-empty message is shown as a toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes to the service through its setter, to the screen's playlist, and to
	 * REPEAT_MODE in the shared preferences file.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Preferences file shared by the shuffle and repeat settings; it is separate from the
	 * per-activity preferences that hold scroll state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.teldalio.musicradio.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * The playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A color of -1 means there is no swatch for the controls, so only the accent is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		if (color != -1) {
			controlsColor = color;
			LinearLayout layout = (LinearLayout) findViewById(com.teldalio.musicradio.R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsColor);
			}
		}

		applyToolbarColor(accentColor);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50: { // write settings permission request
			// Back from system settings: if the grant now holds and a request was pending, the
			// sound flow resumes; otherwise the pending pair is cleared.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionType,
							pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Play hands the screen's playlist to the service and starts from its current index, or from 0
	 * without a playlist. Prev and next go to the service only while it holds this playlist;
	 * otherwise they move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == com.teldalio.musicradio.R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex()
						: 0;
				intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
						trackIndex);		
				intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE",
						3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			return;
		} else if (id == com.teldalio.musicradio.R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(i);
			}
		} else if (id == com.teldalio.musicradio.R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(i);
			}
		} else if (id == com.teldalio.musicradio.R.id.prev) {
			if (isPlaylistPlaying()) {
				Intent i = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.teldalio.musicradio.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == com.teldalio.musicradio.R.id.next) {
			if (isPlaylistPlaying()) {
				Intent i = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.teldalio.musicradio.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == com.teldalio.musicradio.R.id.indicator_shuffle) {

			// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode getPlaylistMode
			// reports.
			ShuffleMode mode = getPlaylistMode();
			if (mode == ShuffleMode.SEQUENTIAL) {

				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(com.teldalio.musicradio.R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(com.teldalio.musicradio.R.string.audio_shuffle_is_off));
			}
		} else if (id == com.teldalio.musicradio.R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
			// there is no playlist.
			RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (mode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(com.teldalio.musicradio.R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(com.teldalio.musicradio.R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(com.teldalio.musicradio.R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as the -1 a RecyclerView reports for no position, are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// ask permission flow:
	// context menu item -> setSound (asks permission) -> setSoundWithPermission
	// -> setSoundFromTrack (starts SetRingtoneService)

	private void setSound(int type, int trackIndex) {
		if (canWriteSettings()) {
			setSoundWithPermission(type, trackIndex);
		} else {
			requestWriteSettings(type, trackIndex);
		}
	}

	/**
	 * Stores the request first so that the rationale dialog and onRequestPermissionsResult can see
	 * it. Without storage permission it either explains first or asks directly. With permission it
	 * sets the sound at once and clears the pending pair.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		String request = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, request) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					request)) {
				request = getString(
						com.teldalio.musicradio.R.string.file_save_permission_request);
				showConfirmDialog(request,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Radio261583.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// The sound type (1, 2 or 3) serves as the request code, which
				// onRequestPermissionsResult maps back to ringtone, notification or alarm.
				int requestCode = type;
				ActivityCompat.requestPermissions(this,
						new String[] { request }, requestCode);
			}
			return;
		}

		switch (type) {
		case 1:
			setSoundFromTrack(trackIndex,
					RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setSoundFromTrack(trackIndex,
					RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setSoundFromTrack(trackIndex,
					RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and for ringtones a device with telephony. Each failure shows a toast and stops. On
	 * success, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setSoundFromTrack(final int index, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this,
					getString(com.teldalio.musicradio.R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index) ? playlist
					.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(com.teldalio.musicradio.R.string.unable_to_set_live_stream,
									getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony()) {
					if (type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								com.teldalio.musicradio.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE",
						type);
				startService(intent);
			} else {
				Toast.makeText(this,
						com.teldalio.musicradio.R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, com.teldalio.musicradio.R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track index; onCreateContextMenu adds items with the index as id
		// and the action as group.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 4 and 6 are the ones onCreateContextMenu adds. The other group numbers
		// handled below cover download, playback and cache actions.
		switch (item.getGroupId()) {
		case 6:
			// track info
			if (playlist != null) {
				// Setting gettingTrackItem before showDialog(3) is what lets onPrepareDialog start
				// the fetch for this row.
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					gettingTrackItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 1:
			// ringtone
			if (ringtoneEnabled) {
				setSound(1, trackIndex);
			}
			break;
		case 2:
			// notification
			if (notificationEnabled) {
				setSound(2, trackIndex);
			}
			break;
		case 3:
			// alarm
			if (alarmEnabled) {
				setSound(3, trackIndex);
			}
			break;
		case 4:
			// share
			Intent intent = null;
			if (shareEnabled) {
				
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(trackIndex);
					if (audioItem != null) {
						String listeningText = buildListeningText(audioItem);
						if (listeningText.length() == 0) {
							listeningText = getString(
									com.teldalio.musicradio.R.string.listening_to,
									StationNames.getName(this, themeId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningText);
					} else {
						Toast.makeText(
								this,
								com.teldalio.musicradio.R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							com.teldalio.musicradio.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}

			if (intent != null) {
				startActivity(intent);
			}
			break;
		case 11:
			// download and play
			AudioItem audioItem = null;
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
			}
			if ((audioItem != null) && (audioItem.isDownloadable())
					&& !audioItem.type.isLiveStream()) {
				// Each PendingIntent gets its own code from RequestCodes.next. Android shares a
				// PendingIntent whose code and intent match an existing one, so distinct codes
				// keep requests apart.
				int requestCode = RequestCodes.next();

				Playlist playlist = this.playlist;

				String requestTitle = audioItem.title;

				Intent playIntent = new Intent(
						"com.teldalio.musicradio.audio.action.PLAY",
						null, this, AudioService.class);

				playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
						trackIndex);
				playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE",
						3);
				if (playlist != null) {
					playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID",
							playlist.id);
				}
				playIntent
						.putExtra(
								"com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio261583_PlaylistManager.getActionPrefix());
				if (requestTitle != null && !requestTitle.isEmpty()) {
					playIntent.putExtra("com.teldalio.musicradio.extra.TITLE",
							requestTitle);
				}
				
				// The play intent also carries a PendingIntent that starts a manager load of
				// Radio261583_playlist.json.
				Intent loadIntent = Radio261583_PlaylistManager
						.newLoadIntent(this,
								"Radio261583_playlist.json");
				playIntent.putExtra(
						"com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this,
								RequestCodes.next(), loadIntent, 0));

				PendingIntent pendingIntent = PendingIntent
						.getService(this, requestCode, playIntent, 0);
				if (pendingIntent != null) {
					// A bound cache service receives the play PendingIntent directly. Otherwise
					// the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
					if (audioCacheService != null) {
						audioCacheService.downloadItem(audioItem.uri,
								false, true, pendingIntent);
					} else {					
						Intent intent2 = new Intent(
								"com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent2.putExtra("com.teldalio.musicradio.extra.FROM_URI",
								audioItem.uri);
						intent2.putExtra("com.teldalio.musicradio.extra.AUTOPLAY",
								true);
						intent2.putExtra(
								"com.teldalio.musicradio.extra.AUTOPLAY_INTENT",
								pendingIntent);
						startService(intent2);
					}

					getEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(
							this,
							com.teldalio.musicradio.R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 12:
			// download
			audioItem = null;
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
			}
			if ((audioItem != null) && (audioItem.isDownloadable())
					&& !audioItem.type.isLiveStream()) {
				if (audioCacheService == null) {
					Intent intent2 = new Intent(
							"com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent2.putExtra("com.teldalio.musicradio.extra.FROM_URI",
							audioItem.uri);
					intent2.putExtra("com.teldalio.musicradio.extra.AUTOPLAY",
							false);
					startService(intent2);
				} else {
					audioCacheService.download(audioItem.uri);
				}
			}
			break;
		case 19:
			// delete
			audioItem = null;
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
			}
			if ((audioItem != null)) {
				if (audioCacheService == null) {
					Intent intent2 = new Intent(
							"com.teldalio.musicradio.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent2.putExtra("com.teldalio.musicradio.extra.FROM_URI",
							audioItem.uri);
					startService(intent2);
				} else {
					audioCacheService
							.deleteItem(audioItem.uri);
				}
			}
			break;
		// Pause and stop act only when the chosen row is the current track of the playlist the
		// service holds; other rows are ignored.
		case 16:
			// pause playback
			if ((audioService != null) && (playlist != null)) {
				boolean isPlaying = playlist
						.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex);

				if (isPlaying) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent2 = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent2);
				}
			}
			break;
		case 17:
			// stop playback
			if ((audioService != null) && (playlist != null)) {
				boolean isPlaying = playlist
						.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex);

				if (isPlaying) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent2 = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent2);
				}
			}
			break;
		case 18:
			// forget playback position
			if ((audioService != null) && (playlist != null)) {
				boolean isPlaying = playlist
						.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex);

				// Resets the row's saved progress to 0, stopping playback first if the row is the
				// current track. The list is redrawn only if something changed, which for other
				// rows requires a bound cache service.
				boolean listUpdated = false;

				if (isPlaying) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();

					if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getUri(trackIndex),
								0);
					}
					listUpdated = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getUri(trackIndex),
								0);
						listUpdated = true;
					}
				}

				if (listUpdated) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 13:
			// cancel download
			if ((playlist != null) && (audioCacheService != null)) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			// play
			playTrack(trackIndex);
			
			getEventName();
			getActivityTitleForAnalytics();
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Each entry uses the action as its group and the row index as its item id, the encoding
	 * onContextItemSelected decodes. An invalid index or a missing playlist produces no entries.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, trackIndex, 0,
					com.teldalio.musicradio.R.string.audio_context_menu_track_info);
			
		} else {
			menu.setHeaderTitle(com.teldalio.musicradio.R.string.audio_context_menu_title);
		}


		// The ringtone entry also requires telephony, matching the check in setSoundFromTrack.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, trackIndex, 0,
					com.teldalio.musicradio.R.string.audio_context_menu_ringtone);
		}
		
		
		if (notificationEnabled) {
			menu.add(2, trackIndex, 0,
					com.teldalio.musicradio.R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, trackIndex, 0,
					com.teldalio.musicradio.R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, trackIndex, 0,
					com.teldalio.musicradio.R.string.audio_context_menu_share);
		}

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
	protected String getActivityTitleForAnalytics() {
		return getString(com.teldalio.musicradio.R.string.Radio261583_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(com.teldalio.musicradio.R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(com.teldalio.musicradio.R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Writes every key that onCreate reads. The description scroll is captured only while the info
	 * dialog is showing; otherwise it is not written and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView
					.findViewById(com.teldalio.musicradio.R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Background color of the control bar, taken from the toolbar swatch.
	 */
	private int controlsColor;
	private int toolbarColor = -536870913;
	private boolean blinkOn = false;
	/**
	 * Created during construction on the main thread, so work posted from loader callbacks runs on
	 * the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * A single Toast reused by showToast, so each message replaces the one on screen.
	 */
	private Toast toast = null;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ImageButton playButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private View trackInfoView;
	private String statusText;

	/**
	 * WHITE means the tint is the toolbar theme's text color, left unchanged if no theme attribute
	 * resolves; any other value is used as given. The accent comes from the same theme. Play,
	 * pause, stop and both text views are then tinted, with SRC_IN keeping icon shapes and
	 * replacing their colors.
	 */
	private void applyToolbarColor(int accentColor) {
		if (accentColor == Color.WHITE) {
			int inheritedThemeResId = ThemeUtils.resolveAttr(this,
					com.teldalio.musicradio.R.attr.toolbar_theme);
			if (inheritedThemeResId != 0) {
				accentColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, inheritedThemeResId));
				toolbarColor = accentColor;
			}
		} else {
			toolbarColor = accentColor;
		}

		toolbarAccentColor = toolbarColor;
		int inheritedThemeResId = ThemeUtils.resolveAttr(this,
				com.teldalio.musicradio.R.attr.toolbar_theme);
		if (inheritedThemeResId != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, inheritedThemeResId),
					toolbarColor);
		}

		ImageView iv = (ImageView) findViewById(com.teldalio.musicradio.R.id.play);
		if (iv != null) {
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(com.teldalio.musicradio.R.id.pause);
		if (iv != null) {
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(com.teldalio.musicradio.R.id.track_title);
		if (tv!=null) {
			tv.setTextColor(toolbarColor);
		}
		tv = (TextView) findViewById(com.teldalio.musicradio.R.id.time_current);
		if (tv!=null) {
			tv.setTextColor(toolbarColor);
		}
		iv = (ImageView) findViewById(com.teldalio.musicradio.R.id.stop);
		if (iv!=null) {
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String msg) {
		if (msg == null || msg.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * Called from loader callbacks. It clears the loader state at once and posts the dialog work
	 * to the UI handler, which stores the fields onPrepareDialog reads and then swaps spinner 3
	 * for info dialog 2.
	 */
	private void showTrackInfo(final AudioItem item,
			final StreamStatus status) {
		trackInfoLoader = null;
		gettingTrackItem = null;

		if (uiHandler == null) {
			return;
		}

		uiHandler.post(new Runnable() {
			public void run() {
				removeDialog(3);

				String displayTitle = "";
				String listeners = "";

				// For live streams, the current song goes below the station title after two line
				// separators. The status block lists online state, current and unique listeners,
				// peak, maximum, and bitrate, one per line.
				if ((status != null) && (status != StreamStatus.empty())) {
					String newLine = System.getProperty("line.separator");

					if (status.getSongTitle().length() > 0) {
						displayTitle = item.title + newLine + newLine
								+ status.getSongTitle();
					} else {
						displayTitle = item.title;
					}

					listeners += getString(status.online != 0
							? com.teldalio.musicradio.R.string.metadata_status_online
							: com.teldalio.musicradio.R.string.metadata_status_offline)
							+ newLine;
					listeners += getString(
							com.teldalio.musicradio.R.string.metadata_current_listeners,
							status.currentListeners, status.uniqueListeners)
							+ newLine;
					listeners += getString(
							com.teldalio.musicradio.R.string.metadata_peak_listeners,
							status.peakListeners)
							+ newLine;
					listeners += getString(
							com.teldalio.musicradio.R.string.metadata_max_listeners,
							status.maxListeners)
							+ newLine;
					listeners += getString(
							com.teldalio.musicradio.R.string.metadata_bitrate,
							status.bitrate);
				} else {
					displayTitle = item.title;
				}

				trackInfoTitle = displayTitle;
				trackInfoShoutcast = listeners;

				trackInfoArtist = item.artist;
				trackInfoAlbum = item.album;
				trackInfoYear = item.year;
				trackInfoDescription = item.description;
				// A newly shown item opens at the top of its description.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);

				isNotLastBadHtml(item.uri);
			}
		});
	}


	String trackInfoTitle;
	/**
	 * True only for a non-null URL that differs from lastBadHtml, so a null URL is handled the
	 * same way as the bad one.
	 */
	private boolean isNotLastBadHtml(String url) {
		boolean isDifferent = (url != null) && !url.equals(lastBadHtml);
		return isDifferent;
	}

	/**
	 * False without a cache service or with a null or empty name; otherwise it checks that a file
	 * exists at the path the service gives for this name.
	 */
	private boolean isFileCached(String fileName) {
		return audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Codes 1, 2 and 3 come from setSoundWithPermission. A granted first result sets the matching
	 * sound for pendingTrackIndex, and other codes go to the base class. The pending pair is
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * One listener serves both OK and Cancel and tells them apart by the button constant it
	 * receives; back or an outside tap calls cancelListener instead.
	 */
	private void showConfirmDialog(String request,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(request)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * statusText is saved across recreation, so the title text survives rotation even before the
	 * view is found.
	 */
	private void setTrackTitle(String msg) {
		statusText = msg;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.teldalio.musicradio.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(msg);
		}
	}
	
	private void setTimeText(String msg) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(com.teldalio.musicradio.R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(msg);
		}
	}

	/**
	 * Redraws only while the service holds this playlist. The title is set only when the cached
	 * title view is null, which playTrack and onStop arrange. Position -1 shows "0:00", and while
	 * playing progressUpdater is scheduled one second ahead.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int msec = audioService.getPosition();
				String timeText = msec != -1 ? TimeFormatter.format(msec) : "0:00";
				setTimeText(timeText);
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	/**
	 * Throws IllegalArgumentException for any value other than the three RingtoneManager types
	 * used here.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = com.teldalio.musicradio.R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = com.teldalio.musicradio.R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = com.teldalio.musicradio.R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Track requested by the launching intent; -1 when none was requested or the request has been
	 * handled.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Moves the playlist cursor, then asks the service to play that index if the adapter has an
	 * item there. trackTitleView is cleared so that refreshPlaybackUi reloads the title. If the
	 * service is not bound yet, the same intent is used to bind, and onServiceConnected does the
	 * redraw.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = adapter != null
				? (AudioItem) adapter.getItem(trackIndex)
				: null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
						trackIndex);
				startService(intent);
				trackTitleView = null;

				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Passes a freshly loaded playlist to the service while keeping its place. When the service's
	 * playlist is not the screen's but is the same list as the loaded one, the cursor follows the
	 * service's current track: by the service's index if it still matches, else by item, else by
	 * URI. A different list entirely returns early; with no service playlist the loaded one is
	 * simply handed over.
	 */
	private void setLoadedPlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						// locate the service's current track in the loaded list
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded copy takes the service's playback state so that its rows reflect it.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * On connect, stores the service, redraws, and restarts the blink if paused. If the service
	 * already holds a non-empty playlist equal to this one, the screen adopts the service's object
	 * so both share one cursor; if it holds nothing, it receives this playlist. Any pending
	 * autoplay then runs once.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			
			if (audioService != null) {
				if (isPlaylistPlaying()) {
					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {

					Playlist loadedPlaylist = audioService.getPlaylist();
					if (loadedPlaylist != null
							&& loadedPlaylist.size() != 0) {
						boolean same = playlist.isSameAs(loadedPlaylist);
						if (same) {
							playlist = loadedPlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(loadedPlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}

					if (autoPlayTrack >= 0) {
						// Same rule as in refreshList: stopped always plays, paused only for a
						// different playlist, because && binds before ||.
						if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayOnLoad = false;
					} else if (autoPlayOnLoad) {
						playTrack(0);
						autoPlayOnLoad = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only serviceBound is cleared here.
			serviceBound = false;
		}
	};

	/**
	 * True only when the service is bound, a playlist exists and both refer to the same list; most
	 * playback UI updates are gated on it.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	
	
	/**
	 * On connect, stores the cache service, switches it to audio_cache.dat and preloads
	 * Radio261583_cache.dat. Disconnect clears the bound flag and cacheLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef
					.get();
			cacheBound = true;
			audioCacheService.changeCurrentFile(
					"audio_cache.dat");
			audioCacheService
					.preloadFile("Radio261583_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible. The places that stop the timer
	 * set the text back to VISIBLE, because the timer may stop on either phase.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE
						: View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Shows the service position as text, and on the seek bar when one is cached, with -1 shown as
	 * "0:00". It reposts itself every 1000 ms only while playing, so a pause ends the loop after
	 * at most one more tick.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					String displayPosition;
					if (currentPosition != -1) {
						int progress = currentPosition;
						seekBar.setProgress(progress);
						displayPosition = TimeFormatter.format(currentPosition);
						setTimeText(displayPosition);
					} else {
						int progress = currentPosition;
						seekBar.setProgress(progress);
						displayPosition = "0:00";
						setTimeText(displayPosition);
					}

					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int currentPosition = audioService.getPosition();
					String displayPosition;
					if (currentPosition != -1) {
						displayPosition = TimeFormatter.format(currentPosition);
						setTimeText(displayPosition);
					} else {

						displayPosition = "0:00";
						setTimeText(displayPosition);
					}

					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Acts only while the service holds this playlist. The STATE_CHANGED extra must name a
	 * PlaybackState constant, because valueOf throws for any other value.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.teldalio.musicradio.extra.STATE");
				intent.getIntExtra(
						"com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

				switch (PlaybackState.valueOf(stateName)) {
				// Stopped resets the seek bar and time, shows play, ends blinking, and blanks the
				// title unless it already reads no_track.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(com.teldalio.musicradio.R.id.seekbar);
					}

					if (seekBar != null) {
						int progress = 0;
						seekBar.setProgress(progress);
					}

					setTimeText("0:00");
					updatePlayPauseButtons(false);

					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (statusText != null
							&& !statusText.equals(
									getString(com.teldalio.musicradio.R.string.no_track))) {
						setTrackTitle("");
					}

					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Playing:
					refreshPlaybackUi();

					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					break;
				// Paused starts the blink timer. After every state change the list is redrawn so
				// that row states follow.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra(
							"com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);

					String timeText = TimeFormatter.format(progress);
					setTimeText(timeText);
				} else {
					int progress = intent.getIntExtra(
							"com.teldalio.musicradio.extra.SEEK_POSITION", 0);

					String timeText = TimeFormatter.format(progress);
					setTimeText(timeText);
				}
			} else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String msg = intent
						.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string. While stopped, non-empty text is blanked
				// unless the shown title already reads no_track.
				if (msg == null || msg.length() == 0) {
					msg = getString(com.teldalio.musicradio.R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == PlaybackState.Stopped) {

							if ((statusText != null)
									&& !statusText
											.equals(getString(
													com.teldalio.musicradio.R.string.no_track))) {
								msg = "";
							}
						}
					}
				}

				setTrackTitle(msg);

			} else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED"
					.equals(action)) {

			} else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
				String msg = intent
						.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.teldalio.musicradio.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}


	/**
	 * Starts the manager's LOAD of Radio261583_playlist.json with maxAge in milliseconds. The
	 * outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.teldalio.musicradio.Radio261583.PlaylistManager.action.LOAD", null,
				Radio261583.this, Radio261583_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
				"Radio261583_playlist.json");
		
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);	
		startService(intent);
	}

	
	
	
	/**
	 * Adopts the manager's current playlist after a load or expansion, resetting repeat to OFF.
	 * When nothing could be loaded it expands instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.teldalio.musicradio.Radio261583.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// playerActive and shuffleMode are computed before the playlist is replaced, so
				// they describe the previous one. The service counts as active if it holds nothing
				// or that previous list, and the shuffle mode carries over from it.
				final boolean playerActive;
				playerActive = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));

				boolean playAfterLoading = playerActive;

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio261583_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					
					setLoadedPlaylist(playlist);
					refreshList();
					// A loaded list is saved back at once; the expansion request already asks the
					// manager to save afterwards.
					savePlaylist();

					if (playAfterLoading) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					
					
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							PlaybackState state = audioService.getState();
							if (state == PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
					
					
				}
			} else if ("com.teldalio.musicradio.Radio261583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.teldalio.musicradio.Radio261583.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// ignore
			} else if ("com.teldalio.musicradio.Radio261583.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				final boolean playerActive;
				playerActive = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));

				boolean playAfterLoading = playerActive;

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio261583_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setLoadedPlaylist(playlist);
					refreshList();

					if (playAfterLoading) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				hideRefreshAction();
			} else if ("com.teldalio.musicradio.Radio261583.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String stateString = intent
						.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
				if (stateString != null) {
					// The status extra must name a PlaylistStatus constant, since valueOf throws
					// otherwise; only ERROR_EXPANDING has an effect, hiding the spinner.
					PlaylistStatus state = PlaylistStatus
							.valueOf(stateString);
					switch (state) {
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
	 * Loads the banner again, into the same layout as onCreate, when the base class signals a
	 * delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(com.teldalio.musicradio.R.id.contentAdLayout));
	}

}
