/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives AudioService through start intents plus direct calls on the bound instance. The playlist
 * is either built at once from the track resource arrays or, when expandable, obtained from
 * Radio261486_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into playlist
 * swaps that are synced into the service. AudioServiceReceiver mirrors playback state, position
 * and now-playing text into the controls, but only while the service holds a playlist equal to
 * this one, the isPlayingThisStation test used across the class. Each row's context menu offers
 * track info fetched by a background task behind a progress dialog, sharing, caching actions, and
 * setting the track as ringtone, notification or alarm sound after a chain of permission checks.
 * Binding and receiver registration happen in onStart and are undone in onStop, so service calls
 * are wrapped in null checks.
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

import java.io.File;
import java.io.IOException;

/**
 * Row taps and long-press menus arrive through PlaylistAdapter's two listener interfaces, while
 * the control buttons arrive through View.OnClickListener and are told apart by view id in
 * onClick.
 */
public class Radio261486 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last swatch from onToolbarSwatchReady, used as the controls' background; stays 0 until a
	 * swatch other than -1 arrives.
	 */
	private int swatchColor;

	/**
	 * Cancelled and cleared in onStop, so a running sync does not continue after the activity
	 * stops.
	 */
	private CacheSyncTask cacheTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private ImageButton stopButton;
	private TextView trackTitleView;
	/**
	 * -1 means unset; onCreate replaces it with StationNames' default id, and the share actions
	 * fall back to that station's name when no track text can be built.
	 */
	int stationId = -1;

	private AudioService audioService;
	private String statusText;	// Kept so the status text survives while we're in the background.
	/**
	 * Contents of the track info dialog (id 2). showTrackInfoDialog fills them, onPrepareDialog
	 * copies them into the views, and onSaveInstanceState stores them so a recreated activity can
	 * show the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;

	/**
	 * Scroll offset of the dialog's text, read from the live view in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog; each new lookup resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private SeekBar seekBar;
	/**
	 * Compared with a live stream's uri by isNewHtml; when they are equal the server metadata is
	 * not fetched and the dialog opens with an empty server section. Restored from and written to
	 * the saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched; non-null while a lookup is pending. It is saved as a
	 * parcelable, so after recreation onPrepareDialog for dialog 3 still has an item to look up.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup; cancelled by the progress dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * True while dialog 2 is meant to be open; its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * bindRequested keeps onStart and playTrack from binding a second time while a bind is
	 * pending; onStop resets both flags together after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Each receiver field is non-null only while registered: created and registered in onStart,
	 * unregistered and set to null in onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private TrackInfoLoader cacheState;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only by onCreateOptionsMenu and only when the refresh action is kept; while it is null,
	 * showRefreshAction records the request in progressPending instead.
	 */
	private MenuItem refreshMenuItem;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen
	 * rather than queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index carried across the
	 * permission dialog and the settings screen round trip; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * All bits set except bit 29, which gives 0xDFFFFFFF; applyThemeColors replaces it when an
	 * opener color is given or the toolbar style resolves.
	 */
	private int themeColor = -1 & ~(1 << 29);
	private int tintColor = -1 & ~(1 << 29);
	/**
	 * These flags decide which context menu entries exist, and onContextItemSelected checks them
	 * again before acting on a selected entry.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Blink phase: each blinkHelper tick shows or hides the time view according to it and then
	 * flips it.
	 */
	private boolean titleVisible = false;
	/**
	 * True when a refresh action was requested before the menu existed; it survives recreation
	 * through the saved state and is acted on in onCreateOptionsMenu.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable and
	 * saved with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track arrays can be expanded by the playlist manager. It decides loading in
	 * onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * onServiceConnected or refreshList first has both a playlist and a service uses it and resets
	 * it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private int lastRotation = -1;
	private boolean retainingInstance;
	private final Handler uiHandler = new Handler();	// Posts work to the UI thread.

	// Makes the current time blink while playback is paused.
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// When BlinkTimer calls this is decided inside that class; this only alternates
				// the visibility, so two ticks make one on and off cycle.
				if (titleVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service while it plays: each run shows the current position and reposts itself one
	 * second later only if playback continues, so the loop ends by itself on pause or stop. A
	 * position of -1 means none is known and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				// With a seek bar the repost goes through its message queue; without one it goes
				// through timeCurrentView, which setTimeText has just looked up and cached.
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
	 * On connect it takes the service from the binder's weak serviceRef, refreshes the controls,
	 * restores the blink for a paused station, reconciles playlists and runs any pending autoplay
	 * request.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// serviceBound is set even if serviceRef yields null; the later blocks and
			// updatePlaybackUi then check audioService themselves.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// A service already paused on this station keeps the clock blinking after the activity
			// rebinds.
			if (audioService != null && isPlayingThisStation() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			// Pull the playlist from the service so that we match shuffle, order, etc.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this activity's playlist, with autoplay turned off so
				// handing it over does not start playback.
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

				// Example: launched with AutoPlayTrack 4 while the service is paused on another
				// station's list, track 4 starts; if the service is playing, nothing starts, but
				// the request is dropped either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it points the cache service at the shared cache file and preloads this station's
	 * own file; on disconnect the cached state reference is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			/*
			 * Set the cache file to our local one.
			 */
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio261486_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheState = null;
		}
	};

	/**
	 * Builds the share sentence for one item. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)", followed by a space and the uri when hasShareableUri is true.
	 * An item without a title uses its uri alone; a null item, or one with neither title nor uri,
	 * passes an empty string into the template.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				nowPlayingText = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				// Only a titled item appends its uri after the tags; an untitled item already uses
				// the uri as its whole text.
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}

		// listening_to wraps the assembled text in a localized sentence; even an empty string is
		// formatted into it.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Second step of the ringtone flow once system settings may be written: makes sure storage
	 * write permission is held, then sets the sound. With permission it acts at once and clears
	 * the pending pair; otherwise the pair stays set until a dialog answer or
	 * onRequestPermissionsResult clears it.
	 */
	private void requestSetRingtone(final int requestCode, final int index) {
		// Stored first, because the rationale dialog's callback and the permission result arrive
		// after this method returns and read these fields.
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, our own confirm dialog is shown first; only OK
			// leads to the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The answer comes back in onRequestPermissionsResult under this
								// same code, 1, 2 or 3.
								ActivityCompat.requestPermissions(Radio261486.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Request codes map to ringtone types: 1 ringtone, 2 notification, 3 alarm. Any other
			// code sets nothing but still clears the pending pair.
			switch (requestCode) {
				case 1: {
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read this station's saved playlist file, passing
	 * maxAgeMillis as the allowed age; PlaylistManagerReceiver handles the broadcasts that follow,
	 * and NOT_LOADED leads on to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261486.PlaylistManager.action.LOAD", null, this, Radio261486_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261486_playlist.json");
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Has the playlist manager rebuild the playlist from the track resource arrays: a playlist
	 * built without tracks, carrying the current shuffle mode and repeat off, is handed over
	 * through setLoadedPlaylist, and the intent names the four arrays and asks for a save
	 * afterwards. The refresh action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status collapses it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261486.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261486_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio261486/radio_playlist_20";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Playlist predefinedPlaylist = builder.build();

		Radio261486_PlaylistManager.setLoadedPlaylist(predefinedPlaylist);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261486_track_files);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261486_track_titles);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261486_track_descriptions);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261486_track_types);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261486_playlist.json");
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
		// Updates will come via the receiver
	}

	/**
	 * Called from task callbacks, so the dialog work is posted to the UI thread. It clears the
	 * pending lookup, closes the progress dialog (3) and opens the info dialog (2). Artist, album
	 * and year are the item's tags, if any.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StreamStatus status) {
		// Cleared before the dialog work is posted, so the lookup counts as finished as soon as
		// its result arrives.
		trackInfoTask = null;
		trackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String lineSeparator = System.getProperty("line.separator");

					// StreamStatus.empty() means no server metadata. Only the item title is
					// shown then, with an empty server section.
					if (status != null && status != StreamStatus.empty()) {
						// Example: item title "Station X" with server song "Tune" gives "Station
						// X", an empty line, then "Tune"; an empty song title leaves just "Station
						// X".
						if (status.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + status.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						StringBuilder builder = new StringBuilder();
						// online is treated as a flag: any non-zero value reads as online.
						if (status.online != 0) {
							builder.append(getString(R.string.metadata_status_online));
						} else {
							builder.append(getString(R.string.metadata_status_offline));
						}
						builder.append(lineSeparator);
						// The server section has five lines in fixed order: status, current and
						// unique listeners, peak, maximum, bitrate.
						builder.append(getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_peak_listeners, status.peakListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_max_listeners, status.maxListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_bitrate, status.bitrate));
						trackInfoShoutcast = builder.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year come from the item; for files, AssetCallback has
					// already copied the tags it read into a fresh item.
					trackInfoArtist = item.artist;
					trackInfoAlbum = item.album;
					trackInfoYear = item.year;
					trackInfoDescription = item.description;

					// A new lookup starts the text at the top; only a restored dialog keeps its
					// saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog reuses the managed dialog, and onPrepareDialog copies these
					// fields into its views on every show, so they must be set before this call.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/*
	 * Callback that fires when the stream metadata is done loading.
	 */
	class MetadataCallback implements StreamInfoTask2.Listener {
		/**
		 * The item is captured when the callback is built, not read from trackInfoItem later, so
		 * the dialog describes the item the lookup started with.
		 */
		private final AudioItem item;
		private final Radio261486 radio;

		MetadataCallback(Radio261486 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		public void onStreamStatus(final StreamStatus status) {
			radio.showTrackInfoDialog(item, status);
		}
	}

	/*
	 * Callback that fires when the track info of a file is done loading.
	 */
	class AssetCallback implements TrackInfoTask.Listener {
		private final AudioItem item;
		private final Radio261486 radio;

		AssetCallback(Radio261486 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		/**
		 * An empty or null title from the file falls back to the playlist title; artist, album and
		 * year are taken as read, and onPrepareDialog hides whichever are empty.
		 */
		public void onTrackInfo(String title, String album, String artist, String year) {
			// A copy carries the tags, so the playlist item keeps its own title.
			AudioItem tags = new AudioItem();
			tags.title = title != null && title.length() > 0 ? title : item.title;
			tags.album = album;
			tags.artist = artist;
			tags.year = year;
			tags.description = item.description;
			// StreamStatus.empty() makes showTrackInfoDialog leave the server section empty.
			radio.showTrackInfoDialog(tags, StreamStatus.empty());
		}
	}

	/*
	 * Resets the track info when there is no item to look up.
	 */
	class ClearTrackInfo implements Runnable {
		Radio261486 radio;

		ClearTrackInfo(Radio261486 radio) {
			this.radio = radio;
		}

		@Override
		public void run() {
			// The same reset as a finished lookup, but the progress dialog is followed by an error
			// toast instead of the info dialog.
			trackInfoTask = null;
			trackInfoItem = null;

			radio.removeDialog(3);

			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * Show an error when an asset couldn't be loaded
	 */
	class AssetLoadFailure implements Runnable {
		Radio261486 radio;
		private final AudioItem assetItem;

		AssetLoadFailure(Radio261486 radio, AudioItem item) {
			this.assetItem = item;
			this.radio = radio;
		}

		public void run() {
			// The caller has already cleared the lookup fields; this closes the progress dialog
			// and names the item's title in the error.
			radio.removeDialog(3);
			Toast.makeText(radio, radio.getString(R.string.error_file_load_failure, assetItem.title), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; back or an
	 * outside touch goes to cancelListener, so every way out of the dialog reaches one of the two.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service is playing this
	 * station's playlist, so playback of another station leaves the play button up. Each view is
	 * looked up once and cached in its field.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean displayPause = isPlaying && isPlayingThisStation();

		ImageButton button = playButton;
		if (button == null) {
			button = playButton = (ImageButton) findViewById(R.id.play);
		}
		if (button != null) {
			if (displayPause) {
				button.setVisibility(View.GONE);
			} else {
				button.setVisibility(View.VISIBLE);
			}
		}

		button = pauseButton;
		if (button == null) {
			button = pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (button != null) {
			if (displayPause) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise checks the
	 * disk at the path the cache service gives for that name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * True for a non-null url other than lastBadHtml; a null url never counts as new.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * First step when system settings may not be written: after the user confirms, the system
	 * settings screen for this package opens with request code 50, and onActivityResult checks the
	 * grant and resumes with requestSetRingtone. Declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettings(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.teldalio.musicradio"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	// Brings the service's playlist in line with a freshly loaded one.
	private void syncWithServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service already holds the activity's playlist no index repair is
				// needed. Otherwise the service's list must equal the loaded one, or the service
				// is left untouched because it belongs to another station.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// Works out which loaded track is playing: the service's own current index is
					// kept if its item is the one playing; else the playing item is looked up in
					// the loaded list by item, then by uri. Example: the service index 2 points at
					// another item while the playing one sits at 5 in the loaded list, so 5 is
					// used.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loadedPlaylist.indexOf(item);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// A -1 or out-of-range index leaves the loaded playlist's current index as it
					// was.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list takes the service's playback state, which saveListPosition later
				// writes to preferences.
				loadedPlaylist.playbackState = audioService.getState();
			}
			// Reached also when the service had no playlist, so the loaded list is installed
			// either way.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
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
	 * Looks the view up on first use and caches it; when the layout has no such view, the call
	 * does nothing.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * -1 for openerDominantColor means none was supplied, and the text color of the toolbar theme
	 * style is used when that style resolves. tintColor is derived from the style's accent with
	 * themeColor as fallback. SRC_IN keeps each icon's shape and replaces its colors, so play,
	 * pause and stop match the title and time texts.
	 */
	private void applyThemeColors(int openerDominantColor) {
		if (openerDominantColor == -1) {
			int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
			}
		} else {
			themeColor = openerDominantColor;
		}

		tintColor = themeColor;
		int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), themeColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(themeColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Last checks before SetRingtoneService does the work: external storage mounted, a playlist
	 * present, a valid index, and an item that is not a live stream. Each failure ends in a toast
	 * that names the reason.
	 */
	private void setRingtoneFromItem(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is kept even when no view is found, so onSaveInstanceState can store it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Moves the playlist's current index, installs the playlist in the service with autoplay off
	 * and sends a play intent carrying the index. Nothing is sent while the service is unknown or
	 * the adapter has no item there, though the index has already moved. Clearing trackTitleView
	 * makes updatePlaybackUi fetch the now-playing text afresh.
	 */
	private void playTrack(int listIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(listIndex);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The intent names the service's class and play action, so startService reaches it
			// whether or not it is running; the same intent is reused for bindService when not yet
			// bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", listIndex);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		int textId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				textId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				textId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				textId = R.string.notification_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(textId);
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int listIndex) {
		if (listIndex < 0) {
			return;
		}

		playTrack(listIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int listIndex) {
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				if (isCellular()) {
					menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationEnabled) {
				menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio261486_activity_title);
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

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 returns from the system settings screen. If writing is now allowed and a request is
	 * pending, the flow continues with the storage check; otherwise the pending pair is cleared.
	 * The result code is ignored because the grant is read directly.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						requestSetRingtone(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist, with player type 3; pause
	 * and stop only forward to the service. Prev and next go to the service when it plays this
	 * station, otherwise they just move this playlist's current index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (!(view == null)) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.prev: {
					// audioService is non-null here, since isPlayingThisStation checks it.
					if (isPlayingThisStation()) {
						startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if (isPlayingThisStation()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				// Toggles between the two modes: any mode other than SEQUENTIAL counts as on and
				// switches shuffle off.
				case R.id.indicator_shuffle: {
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
					// mode counts as OFF.
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	// This method is called when the user selects an item from the Context menu
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index set in onCreateContextMenu; -1 means no row and is left to
		// the superclass.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Ringtone, notification and alarm share one path: with permission to write
				// settings, go straight to the storage check, else ask for that permission first,
				// carrying the code and index along.
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSetRingtone(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSetRingtone(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSetRingtone(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					break;
				}
				case 4: {
					if (shareEnabled) {
						// Builds the text for the chosen row, falling back to the station name,
						// and sends it as plain text to any app that accepts ACTION_SEND.
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
				}
				// Only records the item and opens progress dialog 3; onPrepareDialog starts the
				// actual lookup.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				// Download and play: live streams and items that are not downloadable are skipped.
				// For the rest a PendingIntent that plays this row through AudioService is handed
				// to the cache service, directly when bound or inside a DOWNLOAD intent with
				// AUTOPLAY set.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

							// Try to start the audioService playing the file if we can get it.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent entryIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
							entryIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
							entryIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								entryIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							entryIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261486_PlaylistManager.getPrefsPrefix());
							if (title != null && !title.isEmpty()) {
								entryIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
							}
							Intent loadIntent = Radio261486_PlaylistManager.createLoadIntent(this, "Radio261486_playlist.json");
							// Each PendingIntent gets its own code from RequestCodes.next(), so
							// the system keeps them apart instead of treating one as an update of
							// the other. The nested one, for loading this station's playlist file,
							// travels inside the play request.
							entryIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent entry = PendingIntent.getService(this, requestCode, entryIntent, 0);
							if (entry != null) {
								boolean startDownload = true;
								if (audioCacheService != null) {
									audioCacheService.downloadItem(audioItem.uri, false, true, entry);
									startDownload = false;
								}
								if (startDownload) {
									Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
									intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", entry);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Download only: the same eligibility as the download-and-play entry, with no
				// autoplay.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling needs a bound cache service; there is no intent fallback here.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Both ids start the row right away, the same as a tap on it.
				case 14:
				case 15: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// Pause only when the service is on this playlist and the index is its current one, so
					// another station's playback is not touched.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// Same guard as pause: only the service's current item of this playlist is
				// stopped.
				case 17: {
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18: {
					if (audioService != null && playlist != null) {
						// The service is reset only when it is playing this playlist and the
						// position is its current one. The cached progress is zeroed either way when the
						// cache service is bound.
						boolean playlistMatchesService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean clear = false;
						if (playlistMatchesService) {
							/* If we're playing this item, stop it. */
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}
							clear = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
								clear = true;
							}
						}
						if (clear) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Removes the cached copy, directly or through a DELETE intent when the cache
				// service is not bound.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Every group handled above consumes the event, whether or not it acted.
		return true;
	}

	/**
	 * Inflates the controls stub, wires the buttons and restores dialog and status state, then
	 * obtains a playlist. If the manager service is already busy it will deliver one; otherwise an
	 * expandable list is loaded from its saved file and a fixed list is built from resources on
	 * the spot.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio261486_activity_title);
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, which leaves the inflated layout's own id in place.
			controls.setInflatedId(-1);
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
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
		// Marks the list's size as fixed, so item changes do not trigger a new layout pass of the
		// list as a whole.
		recyclerView.setHasFixedSize(true);        // Each item is same size so this is an optimization

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			// Only a still-unset id is replaced, so a value assigned earlier is kept.
			stationId = StationNames.getDefaultId(this);
		}

		boolean restoredTrackInfo = false;

		// Restored before the playlist load below, because a pending or visible track info dialog
		// changes the age passed to it.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore status
			statusText = savedInstanceState.getString("StatusText");
			// Shows the last status at once instead of waiting for the service's next broadcast.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent newIntent = getIntent();
		if (newIntent != null) {
			autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
			newIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the playlist manager is loading or expanding, it has our playlist.  Otherwise, we either have to
		// load one from an existing file or build it from the res values.
		if (!Radio261486_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is decided from the types and files arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio261486_track_types, R.array.Radio261486_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, passed as the allowed age of the saved file; 0 is
				// passed while track info is being restored or shown.
				startPlaylistLoad(restoredTrackInfo || showingTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio261486/radio_playlist_20";
				// The fixed list comes straight from the four track arrays and is shown at once;
				// no manager service is involved.
				builder = builder.addTracks(this,
								R.array.Radio261486_track_files, R.array.Radio261486_track_titles,
								R.array.Radio261486_track_descriptions, R.array.Radio261486_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;

				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {   // Check only at startup, after a possible expansion
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio261486_track_types, R.array.Radio261486_track_files);
			}
			// Marks the refresh action as expanded, or pending, while an expansion is already
			// running.
			if (Radio261486_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Let the hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// No opener color is known yet; onToolbarSwatchReady applies the colors again with the one
		// it gets.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info in an inflated layout kept in trackInfoView, so onPrepareDialog
	 * and onSaveInstanceState can reach its views. Dialog 3 is an indeterminate progress dialog
	 * whose cancel aborts the running lookup. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// removeDialog drops the managed instance, so the next showDialog(3)
							// builds and prepares a fresh one.
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * Removes share when sharing is off and keeps refresh only when needRefreshAction is set; a
	 * refresh action requested before the menu existed is expanded now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);    // We handle our own menu inflation
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the running lookup and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position and rebuilds the playlist from resources. The repeat and
	 * shuffle items set modes without a toast. Share uses the service's now-playing text plus a
	 * shareable uri, then the playlist's current item, then the station name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String nowPlayingText = "";
				// Service text equal to the no_track placeholder is not shared.
				if (audioService != null && audioService.hasTrack()) {
					String titleText = audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, titleText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Last fallback: the station's name for stationId.
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
		}

		// Unhandled items, including repeat items chosen while there is no playlist, go to the
		// superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving here keeps the scroll position and current track even if the process ends while the
	 * activity is in the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each section's heading, divider line and text are shown or hidden together
	 * depending on whether its text is empty, and an empty title shows a placeholder instead. For
	 * dialog 3, the lookup starts: live streams through StreamInfoTask2 unless their uri equals
	 * lastBadHtml, asset files by opening a descriptor, and other files through StreamInfoTask.
	 * With no item the progress dialog is closed and a toast shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View label = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				label = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				label = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				label = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				label = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted because the new text has no layout yet, and
							// scrollTo before layout would be limited by the old content size.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (trackInfoItem != null) {
				AudioItem item = trackInfoItem;
				if (item.type.isLiveStream()) {
					// A uri equal to lastBadHtml opens the dialog at once without server data.
					boolean isNewHtml = isNewHtml(item.uri);
					if (isNewHtml) {
						trackInfoItem = item;
						MetadataCallback callback = new MetadataCallback(this, item);
						StreamInfoTask2 task = new StreamInfoTask2(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfoDialog(item, StreamStatus.empty());
					}
				} else {
					trackInfoItem = item;
					final AssetCallback callback = new AssetCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String filePath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist's folder when one is set.
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new AssetLoadFailure(this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item there is nothing to fetch; the progress dialog is closed on the UI
				// thread's next turn and an error toast is shown.
				if (uiHandler != null) {
					uiHandler.post(new ClearTrackInfo(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean prepared = super.onPrepareOptionsMenu(menu);

		return prepared;
	}

	/**
	 * Codes 1 to 3 are the storage requests from requestSetRingtone, and a grant continues with
	 * the sound type for that code and the stored index. A denial ends the flow silently. The
	 * pending pair is cleared after every result, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Returning with an expandable list: a list in EXPANDED status is expanded again, a SAVED one
	 * is reloaded with the one-day limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio261486_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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

	/**
	 * Marks that the instance is kept across a configuration change; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the pending lookup item, the dialog contents and flags, the refresh state and the
	 * status text under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read and written only while the dialog is showing; otherwise no
		// TrackInfoScrollY entry is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status if we have it
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service with a START action unless bound or a bind is pending, registers
	 * the three local receivers that are not yet registered, then refreshes the controls from
	 * whatever service state is known.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261486.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.teldalio.musicradio.Radio261486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.teldalio.musicradio.Radio261486.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.teldalio.musicradio.Radio261486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.teldalio.musicradio.Radio261486.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, then
	 * cancels the cache sync, unbinds and unregisters what onStart set up, and collapses the
	 * refresh action.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio261486_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped so they are looked up again, and updatePlaybackUi refetches the title, on the
		// next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A swatch of -1 means none: the controls keep their background. The opener color goes to
	 * applyThemeColors either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int openerDominantColor) {
		if (swatch != -1) {
			swatchColor = swatch;

			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColors(openerDominantColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The mode is set on the activity's playlist and on the service's playlist object, which need
	 * not be the same one, and is stored under PLAYLIST_MODE. A null or empty status skips the
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously on the UI thread before returning.
				editor.commit();
			}
		}

		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
	 * playlist; the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * A preferences file named explicitly, so other code that uses the same name shares it, unlike
	 * getPreferences in saveListPosition, which is private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Prefers this playlist's mode, then the service's, else SEQUENTIAL; stored preferences are
	 * not read here.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Scrolls to the saved first fully visible row, or to 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible (NO_POSITION), plus the
	 * playlist's playback state and current index when a playlist exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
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
	 * Creates the adapter on the first call and later only swaps its playlist, then restores the
	 * scroll position and runs a pending autoplay request when both playlist and service are
	 * present.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261486));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Autoplay runs only when the service is stopped, or paused on a different playlist. A
		// track already playing this playlist is not restarted. The request is cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatchesService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatchesService) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean playlistMatchesService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatchesService) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before API 23 there is no separate grant for writing system settings, so it counts as held.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * True when the device has any phone radio; an unavailable telephony service also counts as
	 * true.
	 */
	private boolean isCellular() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Always clears the pending flag, so a later menu build does not expand the action again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * True when the service holds a playlist equal to this one by isSameAs, whatever its playback
	 * state; the button, clock and broadcast handling all use it as their gate.
	 */
	private boolean isPlayingThisStation() {
		return audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is fetched only when
	 * trackTitleView is null, as after onStop or playTrack. Without a track, or with position -1,
	 * the clock shows 0:00.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisStation()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String timeText = "0:00";
				if (position != -1) {
					timeText = TimeFormatter.format(position);
				}
				setTimeText(timeText);

				// Starting the loop here keeps the clock moving after a rebind; progressUpdater
				// reposts itself from then on while playback lasts.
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
	 * Hands the current playlist object to the manager through setLoadedPlaylist before asking it
	 * to write the JSON file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.teldalio.musicradio.Radio261486.PlaylistManager.action.SAVE", null, this, Radio261486_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261486_playlist.json");
		Radio261486_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, reset repeat to OFF, keep the current
	 * shuffle mode, sync the list into the service and redraw it; LOADED also saves it back and
	 * refreshes the controls, while EXPANDED collapses the refresh action. NOT_LOADED falls back
	 * to expanding from resources. Of the ERROR statuses only ERROR_EXPANDING has an effect.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teldalio.musicradio.Radio261486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the swap: a service with no playlist, or holding the current one,
				// counts as following this station and receives the new object too.
				boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				// Read before the playlist is replaced, so the shuffle mode survives the reload
				// while repeat is reset.
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio261486_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					if (playlistMatchesService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Same paused check as on connect, because the swap can make this station the
					// one the service is on.
					if (audioService != null && isPlayingThisStation() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.teldalio.musicradio.Radio261486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.teldalio.musicradio.Radio261486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio261486_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncWithServicePlaylist(playlist);
					// No save request follows here; expandPlaylist already asked the manager to
					// save after expanding.
					refreshList();

					if (playlistMatchesService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Collapsed even when the manager returned no playlist.
				hideRefreshAction();
			} else if (!"com.teldalio.musicradio.Radio261486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.teldalio.musicradio.Radio261486.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusKey = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
				if (statusKey != null) {
					// valueOf throws IllegalArgumentException for a name PlaylistStatus does not
					// define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service is on another station's playlist. STATE_CHANGED
	 * updates buttons, blink, seek bar and title and redraws the list; POSITION_CHANGED updates
	 * the clock; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows the error message as the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisStation()) {
				return;
			}
			if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
				intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
				// valueOf needs a non-null name that matches a PlaybackState constant, or it
				// throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					// A stop resets progress and buttons and blanks the title, unless the title
					// already reads no_track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Pause starts the clock blinking; Preparing, Stopped and Playing stop the
					// blink and force the view visible, since a blink can end with it hidden.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when missing, and TimeFormatter turns it into
				// the clock text.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; real text arriving while the service is stopped
				// becomes an empty title, unless the title already reads no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if (!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Brings cache entries in line with what is on disk and what is playing. Kept items lose their
	 * flag unless the file is present. Downloaded items gain the flag if it is, or
	 * reset to NONE. Queued items download only when data is allowed. Playing or streaming marks
	 * move to the item actually being played.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio261486 radio;

		@Override
		protected Object doInBackground(Object[] args) {
			boolean changed = false;

			Playlist playlist = radio.playlist;
			if (playlist != null && radio.audioCacheService != null) {
				// Queued downloads start only while NetworkState reports a connection.
				boolean allowData = NetworkState.isConnected();

				if (radio.audioService != null) {
					boolean playlistMatchesService = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() stands in as the
					// current item so that no row matches it.
					AudioItem currentItem = playlistMatchesService ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int size = radio.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean currentItemIsThis = item.isSameAs(currentItem);

							if (radio.audioCacheService.isItemPresent(url)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									if (!radio.isCachedFilePresent(cacheItem.fileName)) {
										radio.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (radio.isCachedFilePresent(cacheItem.fileName)) {
										radio.audioCacheService.setItemFlag(url, true);
									} else {
										radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (allowData && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on a row the service is not on
									// is turned into STOPPED.
									if (!playlistMatchesService || !currentItemIsThis) {
										radio.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The row the service is on is marked again on every pass, STREAMING
							// or PLAYING while it plays and PAUSED while paused; a stopped service
							// leaves its mark alone.
							if (playlistMatchesService && currentItemIsThis) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				} else { // radio.audioService == null
					// Without a service only file presence is reconciled; play marks and queued
					// downloads are not touched.
					int size = radio.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (radio.audioCacheService.isItemPresent(url)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									if (!radio.isCachedFilePresent(cacheItem.fileName)) {
										radio.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (radio.isCachedFilePresent(cacheItem.fileName)) {
										radio.audioCacheService.setItemFlag(url, true);
									} else {
										radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}

			} else if (radio.playlist != null) {
				AudioCacheService cacheService = radio.audioCacheService;
			}
			// The Boolean tells onPostExecute whether any entry changed.
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Redraws the list only for a pass that finished uncancelled and changed something.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
