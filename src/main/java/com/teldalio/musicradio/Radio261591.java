/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService that can share the same Playlist object with this screen. A
 * playlist comes from one of two places: onCreate builds it straight from bundled resource arrays,
 * or it asks the Radio261591_PlaylistManager service to load a saved JSON file or expand the
 * arrays. The manager answers with local broadcasts, and PlaylistManagerReceiver then adopts the
 * manager's current playlist, hands it to the service and redraws the list. onStart binds the
 * service and registers three local receivers, and onStop unbinds, unregisters and saves an
 * expandable playlist. Long-pressing a row offers track info (fetched by background tasks behind a
 * progress dialog), sharing, setting the track as a ringtone, notification or alarm sound after
 * permission checks, and cache actions. The time text and buttons follow AudioService broadcasts
 * plus a one-second polling runnable.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons and also the item-click and
 * context-menu listener for the PlaylistAdapter rows; refreshPlaylistView passes this instance to
 * the adapter in all three roles.
 */
public class Radio261591 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstRun = true;
	/**
	 * A single static checker shared by every instance; isParentReachable asks it whether the
	 * parent screen can be reached for the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set as the playlist name both when onCreate builds the bundled playlist and when
	 * expandPlaylist builds the shell handed to the manager, so both sources carry the same name.
	 */
	private static final String PLAYLIST_KEY = "Radio261591/radio_playlist_59";
	/**
	 * Passed to the manager with the LOAD, SAVE and EXPAND commands and to createLoadIntent, so
	 * every path reads and writes the same saved playlist file.
	 */
	private static final String PLAYLIST_FILENAME = "Radio261591_playlist.json";
	/**
	 * Handed to the cache service's preloadFile as soon as the cache connection is made.
	 */
	private static final String CACHE_FILE_NAME = "Radio261591_cache.dat";

	/**
	 * Dialog ids for showDialog and removeDialog. The progress dialog is shown first; its
	 * onPrepareDialog starts the lookup, and the lookup's result replaces it with the track info
	 * dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// context menu groups
	private static final int CTX_MENU_GROUP_RINGTONE = 1;
	private static final int CTX_MENU_GROUP_NOTIFICATION = 2;
	private static final int CTX_MENU_GROUP_ALARM = 3;
	private static final int CTX_MENU_GROUP_SHARE = 4;
	private static final int CTX_MENU_GROUP_INFO = 6;

	// options menu
	private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Max-age values for the LOAD command: one day is 24 × 60 × 60 × 1000 = 86,400,000 ms, and
	 * zero is used when a track info dialog is being restored after re-creation.
	 */
	private static final int ONE_DAY_IN_MILLISECS = 86400000;
	private static final int ZERO_MILLISECS = 0;

	// last-seen list position and track index
	private static final String SAVED_LIST_INDEX = "listIndex";
	public static final String SAVED_PLAYLIST_STATE = "playerState";
	public static final String SAVED_PLAYLIST_TRACK_INDEX = "currentTrack";

	/**
	 * Stays -1 until onCreate fills it from StationNames.getDefaultId; it selects the station name
	 * that share text falls back to.
	 */
	int themeId = -1;

	// variables saved/restored across Activity re-creation

	AudioItem pendingItem;
	/**
	 * The running lookup task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Live-stream status is fetched only when an item's uri differs from this value; an equal uri
	 * gets StreamStatus.empty() instead. It is saved and restored across re-creation.
	 */
	volatile String lastBadHtml;
	/**
	 * Type code (1 to 3) and list position of a sound request waiting for a permission, or -1 for
	 * none. They survive the trip to the system settings screen or permission prompt and are reset
	 * to -1 on every outcome.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * True when the resource arrays describe a playlist the manager must expand. It decides
	 * whether onCreate loads from file, whether onStop saves, and whether onRestart reloads or
	 * re-expands.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is started once both the playlist and the service are available;
	 * onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Reloaded from PodcastPreferences every time the activity starts.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, which happens only while
	 * needRefreshAction is true. showRefreshAction and hideRefreshAction expand and collapse its
	 * action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was requested before the menu existed, so onCreateOptionsMenu
	 * can show it later. It is saved across re-creation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It becomes true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the info dialog is shown until OK or cancel. onPrepareDialog fills the
	 * dialog only while it is set, and onSaveInstanceState reads the scroll offset only while it
	 * is set.
	 */
	boolean showingTrackInfo;
	/**
	 * May be replaced by the service's copy in onServiceConnected or by the manager's loaded or
	 * expanded playlist. For an expandable playlist it stays null until the manager reports back.
	 */
	private Playlist playlist;

	private TrackInfoLoader cacheLoader;
	private CacheSyncTask cacheTask;

	// metadata when showing TrackInfo dialog
	private View trackInfoView;
	/**
	 * Set to 0 for each new lookup and re-applied through a posted scrollTo when the dialog is
	 * prepared again.
	 */
	int trackInfoScrollY;
	/**
	 * Dialog contents kept in fields so they survive rotation through the saved Bundle. A null or
	 * empty value hides that section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// non-persistent variables (not saved/restored when config changes occur)

	private TextView titleText;
	private TextView currentTimeText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Created during construction, so it posts to the main thread's looper. Task callbacks use it
	 * to dismiss and show dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Created and registered in onStart, then unregistered and set to null in onStop; null means
	 * not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Feature switches for the context menu. onCreateContextMenu adds only enabled entries, and
	 * onContextItemSelected checks the switch again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on every blinker tick, so two ticks make one full visible-then-hidden cycle of the
	 * time text.
	 */
	private boolean blinkOn = false;
	/**
	 * The last title passed to setTrackTitle, kept even when the view is missing. It is saved
	 * under "StatusText" and compared with the no_track string when the service stops.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * 0xDFFFFFFF is white with alpha 0xDF (223 of 255, about 87% opaque); applyToolbarColor
	 * replaces it from the theme when one is set.
	 */
	private int textColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	private int mLastRotation = -1;
	/**
	 * From the launching intent's "AutoPlayTrack" extra, -1 when absent. It is used up once by
	 * whichever of onServiceConnected and refreshPlaylistView first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * serviceBinding stops onStart from calling bindService again while a bind is still pending;
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	/**
	 * Read from the binder on connect. onDestroy sets it to null, which ends the progressRunnable
	 * loop.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * One Toast is reused, so a new message replaces the text of the visible one instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// use service object to update list when track state changes
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// A paused service on this playlist starts the blinker so the motionless time text
			// flashes.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (trackInfoBlinker != null) trackInfoBlinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already holds this same playlist, its copy is adopted so
					// the list and the service share the current index and playback state.
					// setAutoPlay(false) keeps the hand-over from starting audio by itself.
					if (playlist.isSameAs(servicePlaylist))
					{
						// AudioService is playing current playlist - use the service's copy
						playlist = servicePlaylist;
						// Every hand-over of a playlist to the service in this class sets the same
						// player type value and turns auto-play off.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// AudioService has no playlist - give it this one without starting playback
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Operator precedence reads this as isStopped() || (isPaused() && different
				// playlist), so a track that is playing, or paused on this same playlist, is never
				// replaced. The requested index is used up either way, and the return skips the
				// autoPlayPending start.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				// With no specific track requested, a pending auto-play starts from the first row.
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The service is switched to the shared "audio_cache.dat" file before this activity's
			// own cache file is preloaded.
			cacheService.changeCurrentFile("audio_cache.dat");
			cacheService.preloadFile(CACHE_FILE_NAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Clearing the loader with the connection means nothing keeps working from a service
			// that is gone.
			cacheLoader = null;
		}
	};

	// audio playback indicator blinker

	private BlinkTimer trackInfoBlinker = new BlinkTimer(new Runnable()
	{
		// blinks time text to indicate audio is paused, when position is not changing
		@Override
		public final void run()
		{
			// Each tick shows or hides the time text; ticks before the view has been found do
			// nothing.
			if (currentTimeText != null)
			{
				int visibility = blinkOn ? View.VISIBLE : View.INVISIBLE;
				currentTimeText.setVisibility(visibility);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service for the position once a second while it plays. Each run schedules the next
	 * on a view's queue, so the loop ends when the service stops playing or audioService becomes
	 * null.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			// don't start a new task if service was deleted due to Activity being destroyed
			if (audioService != null)
			{
				int position;

				// The two branches differ only in whether a seek bar is updated. A position of -1
				// means the service has no position yet, and the text falls back to "0:00".
				if (seekBar != null)
				{
					position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setTimeText(timeText);
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// queue runnable again if player is still running
					if (audioService.isPlaying())
					{
						// Re-posted on the seek bar itself, 1000 ms later, only while playback
						// continues.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					position = audioService.getPosition();
					if (position != -1)
					{
						String timeText = TimeFormatter.format(position);
						setTimeText(timeText);
					}
					else
					{
						setTimeText("0:00");
					}

					// queue runnable again if player is still running
					if (audioService.isPlaying())
					{
						// setTimeText above has already tried to look this view up.
						currentTimeText.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Worked example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
	 * 1999)", followed by a space and the uri when the item has a shareable uri. With no title,
	 * the text is just the uri. The result is always run through the listening_to format, even
	 * when the text is empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// builds string like this: "Listening to title (album, artist, year) url"

		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					text = title + " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist) text += ", " + artist;
						if (hasYear) text += ", " + year;
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear) text += ", " + year;
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}
				else
				{
					text = title;
				}

				if (item.hasShareableUri())
				{
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			}
			else
			{
				// title is not set (like when the track is being streamed)
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The type and index are stored first so that onRequestPermissionsResult or the dialog can
	 * resume or cancel the request. Types 1, 2 and 3 map to RingtoneManager's ringtone,
	 * notification and alarm; any other type does nothing once permission is held.
	 */
	private void applySoundAfterPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingTrackIndex = index;

		int permissionState = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

		if (permissionState != PackageManager.PERMISSION_GRANTED)
		{
			// permission not granted - if this is the second time, explain how to grant permission

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissionsToRequest = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
								// The type doubles as the request code, so
								// onRequestPermissionsResult can tell which kind of sound to set.
								ActivityCompat.requestPermissions(Radio261591.this, permissionsToRequest, pendingPermissionType);
								break;
							// showConfirmDialog routes Cancel through this same listener, so both
							// Cancel and any unexpected button drop the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Back or a tap outside the dialog also drops the pending request.
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// no explanation needed - this is the first time permission is needed
				String[] permissionsToRequest = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
				// The request code is the type, as in the dialog path.
				ActivityCompat.requestPermissions(this, permissionsToRequest, type);
			}
		}
		else
		{
			// permission already granted - continue adding sound to phone
			switch (type)
			{
				case 1:
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends LOAD to the manager service and returns at once. The outcome arrives later as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis)
	{
		Intent intent = new Intent("com.teldalio.musicradio.Radio261591.PlaylistManager.action.LOAD", null, this, Radio261591_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called from the stream task's listener. The pending fields are cleared first, so cancelling
	 * the progress dialog or saving state no longer treats the lookup as running. The dialog work
	 * itself is posted to the main thread.
	 */
	private void loadTrackInfo(final AudioItem item, final StreamStatus status)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// must always dismiss dialog or else UI will stop responding!
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					setStreamTrackInfo(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isDifferentBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Worked example: item.title "Station" and song title "Live Set" give "Station", two line
	 * separators, then "Live Set". The stream text is five separator-joined lines: status, current
	 * and unique listeners, peak, max and bitrate. The status is compared by identity with
	 * StreamStatus.empty(), and the empty status produces only the title. Artist, album and year
	 * are blanked so sections left over from an earlier file lookup are hidden.
	 */
	private void setStreamTrackInfo(AudioItem item, StreamStatus status)
	{
		String shoutcast;
		if (status != null && status != StreamStatus.empty())
		{
			String crlf = System.getProperty("line.separator");

			trackInfoTitle = status.getSongTitle().length() > 0 ? item.title + crlf + crlf + status.getSongTitle() : item.title;

			// create description from metadata returned by the stream server
			String statusMessage = getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String currentListenersMessage = getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
			String peakListenersMessage = getString(R.string.metadata_peak_listeners, status.peakListeners);
			String maxListenersMessage = getString(R.string.metadata_max_listeners, status.maxListeners);
			String bitRateMessage = getString(R.string.metadata_bitrate, status.bitrate);

			shoutcast = statusMessage + crlf + currentListenersMessage + crlf + peakListenersMessage + crlf + maxListenersMessage + crlf + bitRateMessage;
		}
		else
		{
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
	 * The mode is written to the local playlist, to the service's playlist (which may be the same
	 * object) and to preferences. Menu items pass a null message to change the mode without a
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// store the mode in local playlist
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		// store the mode in AudioService playlist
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
			servicePlaylist.shuffleMode = mode;
		}

		// remember last-selected value
		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) toast(message);
	}

	/**
	 * The service is updated through setRepeatMode rather than by writing a field, then the local
	 * copy and the preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		// store the mode in local playlist
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) toast(message);
	}

	/**
	 * OK and Cancel share one listener, so callers switch on the button argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void updatePlayPauseButtons(boolean playerActive)
	{
		// Example: playerActive is true but the service holds a different playlist, so the play
		// button stays visible. When both buttons are found, exactly one of them is shown.
		boolean playing = playerActive && isPlayingThisPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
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
	 * Maps the cached file name to a path through the cache service and checks that the file
	 * exists. A missing service or a null or empty name counts as no copy.
	 */
	private boolean hasLocalSdCopy(String path)
	{
		// true if the cache service has a file for this path on storage
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * A null url returns false. A url with lastBadHtml still null returns true, so the first
	 * lookup for a stream always fetches.
	 */
	private boolean isDifferentBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * OK opens the system write-settings screen for this app with request code 50.
	 * onActivityResult picks that up and resumes through applySoundAfterPermission.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingTrackIndex = index;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI opens this app's own entry on the settings screen.
						writeSettingsIntent.setData(Uri.parse("package:com.teldalio.musicradio"));
						startActivityForResult(writeSettingsIntent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * When the service already holds a playlist that does not match the old local one, the new
	 * playlist goes to the service only if it isSameAs the service's copy; otherwise the method
	 * returns without touching the service. In that adopted case the current index follows the
	 * service's track. Example: the service index is -1 while it plays item X, and X sits at
	 * position 6 in the new list, so index 6 is selected. The service's playback state is then
	 * copied over.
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
					// AudioService is playing some other playlist - don't change anything
					if (!servicePlaylist.isSameAs(newPlaylist)) return;

					// select the track the service is playing
					int playerIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only while it still points at the item the
					// service is playing; otherwise the item is searched for, first by identity
					// and then by uri.
					if (playerIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playerIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							playerIndex = newPlaylist.indexOf(currentItem);
							if (playerIndex == -1) playerIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							playerIndex = -1;
						}
					}
					// An index that was not found or is out of range leaves the new playlist's
					// index unchanged.
					if (newPlaylist.isValidIndex(playerIndex)) newPlaylist.setCurrentIndex(playerIndex);
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void toast(String message)
	{
		// Null and empty messages are dropped before a Toast is created.
		if (message == null || message.length() == 0) return;

		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private void applyToolbarColor(int textColor)
	{
		// -1 means take the text color from the toolbar theme. If the theme attribute is not set,
		// the previous textColor (the white default at first) stays. -1 is also the int value of
		// opaque white 0xFFFFFFFF, so a white passed in takes this theme branch.
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				int color = ThemeUtils.getTextColor(themeContext);
				this.textColor = color;
			}
		}
		else
		{
			this.textColor = textColor;
		}

		secondaryColor = this.textColor;
		// The secondary color is the theme's accent when the toolbar theme resolves, and otherwise
		// the same as the text color.
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			secondaryColor = ThemeUtils.getAccentColor(themeContext, this.textColor);
		}

		// set text and icon colors for controls

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			// SRC_IN keeps the icon's shape from its alpha and paints it entirely in the text
			// color.
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index with an item,
	 * not a live stream, and, for ringtones only, a device with telephony. The SetRingtoneService
	 * is then started with the item, playlist folder and type, and reports back by broadcast.
	 */
	private void setRingtoneFromItem(int index, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			// An invalid index gives a null item and the "could not get selected item" toast
			// rather than an exception.
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				if (!isPhoneCapable())
				{
					if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}

				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
				serviceIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				serviceIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

				startService(serviceIntent);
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
	}

	/**
	 * The view is looked up once and cached; if it still cannot be found, the text is dropped.
	 */
	private void setTimeText(String timeText)
	{
		if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(timeText);
	}

	/**
	 * The playlist index moves first, even if nothing then plays. The item comes from the adapter
	 * at the same position; without an adapter item or a service, only the index changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// set position of playlist on list item that was clicked
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// send play message to service
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
			// Sending the play command through startService keeps the service running beyond the
			// binding, with the index in TRACK_INDEX.
			startService(playIntent);

			// Nulling the title view makes updatePlaybackUi fetch the new now-playing title.
			titleText = null;

			// service has not been bound yet - bind to it
			if (!serviceBound)
			{
				serviceBinding = true;
				// Binding with the play intent means onServiceConnected refreshes the UI once the
				// connection exists.
				bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// already bound to service - bindService() would not call onServiceConnected()
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view cannot be found, so onSaveInstanceState still
		// has it.
		statusText = title;
		if (titleText == null) titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) titleText.setText(title);
	}

	/**
	 * Only RingtoneManager's ringtone, notification and alarm types are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	private static String getEventName()
	{
		// Returns "radio_event", built by lowercasing "Radio".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A builder-made shell with name, source, shuffle mode, repeat OFF and owner class becomes the
	 * manager's current playlist before EXPAND is sent with the resource array ids.
	 * PLAYLIST_EXPANDED later reads the current playlist back. SAVE_AFTER_EXPANDING with the
	 * filename makes the manager store the result.
	 */
	private void expandPlaylist()
	{
		// The application context is used for the command intent.
		Intent intent = new Intent("com.teldalio.musicradio.Radio261591.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261591_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio261591_PlaylistManager.setCurrentPlaylist(builder.build());

		// set up extras required from XML resources
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261591_track_files);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261591_track_titles);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261591_track_descriptions);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261591_track_types);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// save playlist to file when it is expanded
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// indicate playlist is expanding
		showRefreshAction();
	}

	/**
	 * The adapter is created once with the row layout and afterwards only given the new playlist,
	 * then the saved scroll position is restored. The auto-play rules match onServiceConnected,
	 * except that a pending first-track start is also skipped while something else plays or this
	 * playlist is paused.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261591));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistSelected = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistSelected)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With neither a requested track nor a pending start there is nothing to play, and
				// the flags stay as they are.
				if (!autoPlayPending) return;

				// start playing first track in list
				boolean playlistSelected = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistSelected)
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private SharedPreferences getAppPreferences()
	{
		// One preference file shared under this name, opened private to the app.
		return getSharedPreferences("com.teldalio.musicradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The shuffle mode comes from the local playlist first, then from the service, and falls back
	 * to SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private void restoreListPosition()
	{
		// getPreferences opens this activity's own preference file, separate from
		// getAppPreferences.
		SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
		if (savedValues != null)
		{
			int firstRow = savedValues.getInt(SAVED_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstRow);
			}
		}
	}

	/**
	 * Stores the first fully visible row, together with the playlist's playback state name and
	 * current index when a playlist exists. It runs in onPause and before a refresh.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// get first visible row
			int firstRow = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 comes back when no row is fully visible, for example on an empty list, and is
			// stored as row 0.
			if (firstRow == -1) firstRow = 0;

			// save first visible row, playback state and current track
			SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
			if (savedValues != null)
			{
				SharedPreferences.Editor editor = savedValues.edit();
				if (editor != null)
				{
					editor.putInt(SAVED_LIST_INDEX, firstRow);
					if (playlist != null)
					{
						editor.putString(SAVED_PLAYLIST_STATE, playlist.playbackState.name());
						editor.putInt(SAVED_PLAYLIST_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this playlist by isSameAs, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings;

		// From Android 6.0 (API 23) writing system settings needs a runtime grant checked with
		// canWrite; older versions have no runtime check here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * Only an explicit PHONE_TYPE_NONE makes this false; a missing TelephonyManager counts as
	 * phone-capable.
	 */
	private boolean isPhoneCapable()
	{
		// return false if this device has no phone radio

		boolean isPhoneCapable = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				isPhoneCapable = false;
			}
		}

		return isPhoneCapable;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED passes; a read-only mount counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * With the menu item present the spinner shows now and nothing is remembered; otherwise
	 * progressWhenReady makes onCreateOptionsMenu show it once the menu exists.
	 */
	private void showRefreshAction()
	{
		// remember to show progress later if the menu item is not available yet
		boolean playlistRefreshing = true;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			playlistRefreshing = false;
		}

		progressWhenReady = playlistRefreshing;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared even without a menu item, so a later menu build does not bring the spinner back.
		progressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is set only when the view
	 * reference was cleared. A position of -1 shows "0:00", and the one-second poll starts while
	 * the service plays.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// make sure title text is set
				if (titleText == null) setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(timeText);

				if (audioService.isPlaying() && currentTimeText != null)
				{
					// start progress timer to update times
					currentTimeText.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylistToFile()
	{
		// The reply is a PLAYLIST_SAVED broadcast, which PlaylistManagerReceiver lets pass without
		// doing anything.
		Intent intent = new Intent("com.teldalio.musicradio.Radio261591.PlaylistManager.action.SAVE", null, this, Radio261591_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// set static playlist before sending SAVE command to service
		Radio261591_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// start playing track when selected in list
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position so onContextItemSelected can find the track. The
	 * info entry is added only when the row has an item, and the ringtone entry also needs a
	 * device with telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// popup menu for long press on list item

		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CTX_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneCapable())
			{
				menu.add(CTX_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(CTX_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(CTX_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(CTX_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio261591_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent screen class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. The decision re-checks
	 * canWriteSettings rather than using resultCode; on success the pending sound request resumes
	 * and may still need the storage permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					{
						// continue previously refused sound operation
						applySoundAfterPermission(pendingPermissionType, pendingTrackIndex);
					}
					break;
				}
				else
				{
					// cancel pending request
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Pause and stop do nothing until the service is bound. Previous and next go to the service
	 * when it holds this playlist; otherwise they only move the local index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int viewId = view.getId();

		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// start playback
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio261591.this, audioService.getClass());
				// The service starts at the playlist's current index, or 0 when there is no
				// playlist, so a track picked with previous or next before playing is the one
				// heard.
				playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(previousIntent);
			}
			else if (playlist != null)
			{
				// Moves only the local index; the service is untouched until play is pressed.
				playlist.previous();	 // set new track index

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);	 // set new track index

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// set SHUFFLE mode for playlist - NOT audio service

			Playlist.ShuffleMode mode = getPlaylistMode();

			// Example: SEQUENTIAL becomes SHUFFLE; any other mode goes back to SEQUENTIAL.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
			}
			else
			{
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// cycle repeat mode (OFF -> 1 TRACK -> ALL TRACKS -> OFF...)

			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (mode)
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

	/**
	 * The item id is the list position assigned in onCreateContextMenu, and the group selects the
	 * action. An id of -1 is passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		// The item is stored in pendingItem before the progress dialog is shown, because
		// onPrepareDialog reads it there to start the lookup.
		if (groupId == CTX_MENU_GROUP_INFO)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(itemId);
				if (item != null)
				{
					pendingItem = item;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}

		switch (groupId)
		{
			// For each sound type, writable system settings go straight to the storage permission
			// step; otherwise the write-settings screen is requested first. Both paths end in
			// setRingtoneFromItem.
			case CTX_MENU_GROUP_RINGTONE:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						applySoundAfterPermission(1, itemId);
						break;
					}
					requestWriteSettingsPermission(1, itemId);
				}
				break;

			case CTX_MENU_GROUP_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						applySoundAfterPermission(2, itemId);
						break;
					}
					requestWriteSettingsPermission(2, itemId);
				}
				break;

			case CTX_MENU_GROUP_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						applySoundAfterPermission(3, itemId);
						break;
					}
					requestWriteSettingsPermission(3, itemId);
				}
				break;

			case CTX_MENU_GROUP_SHARE:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							String text = buildNowPlayingText(item);
							if (text.length() == 0)
							{
								// buildNowPlayingText always wraps its text in the listening_to
								// format; the station name is the fallback for an empty result.
								text = getString(R.string.listening_to, StationNames.getName(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			// Downloads the track through the cache and plays it when ready. The play command
			// waits as a PendingIntent with track index, player type, playlist id, manager prefix,
			// optional title, and a second PendingIntent that reloads the playlist file. The
			// download goes through the bound cache service when there is one, otherwise as a
			// DOWNLOAD command.
			case 11:
				// download through the cache and play when ready
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;

						Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261591_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
						}
						Intent loadIntent = Radio261591_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						// Each PendingIntent gets its own RequestCodes.next() code. PendingIntent
						// matching ignores extras, and with flags 0 an earlier matching one would
						// be returned with its old extras.
						playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.downloadItem(item.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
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
				break;

			// Same download path without auto-play; live streams and items that are not
			// downloadable are skipped.
			case 12:
				// download through the cache without playing
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							cacheService.download(item.uri);
						}
					}
				}
				break;

			// Cancelling works only through a bound cache service; there is no command fallback.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop from the menu act only when the service holds this playlist and the
			// chosen row is its current track.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// The current track of this playlist is stopped and its saved progress reset to 0. Any
			// other row only has its progress reset, and only when the cache service is bound. The
			// rows are redrawn only if something changed.
			case 18:
				// return the track to its beginning
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			// Removes the track from the cache, through the bound service or with a DELETE
			// command.
			case 19:
				// remove the track from the cache
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.deleteItem(item.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Steps run in this order: toolbar, control bar inflation, button listeners, RecyclerView,
	 * restore of saved state, the auto-play extra, then the choice of playlist source. The source
	 * choice is skipped while the manager is already loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio261591_activity_title);

		// initialize UI and controls
		ViewStub controlBarStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlBarStub != null)
		{
			controlBarStub.setLayoutResource(R.layout.radio_controls);
			// Passing NO_ID keeps the inflated layout's own id instead of giving it a new one.
			controlBarStub.setInflatedId(View.NO_ID);
			View inflatedView = controlBarStub.inflate();
			if (inflatedView == null)
			{
				controlBarStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) themeId = StationNames.getDefaultId(this);

		boolean showLastTrackInfo = false;

		if (savedInstanceState != null)
		{
			// restore track info, including dialogs, active when destroyed

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A lookup that was running when the activity was destroyed also counts as wanting the
			// info dialog, which keeps the reload below from refreshing the list.
			showLastTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				showLastTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// see if a specific track should be played when the activity is created (like from a notification)
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the launching intent asks for no specific track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While a load is in flight, starting another would race it, so only the flags are
		// recovered below.
		if (!Radio261591_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio261591_track_types, R.array.Radio261591_track_files);

			if (playlistExpandable)
			{
				// try to load saved playlist
				needRefreshAction = true;
				boolean shouldReload = !showingTrackInfo && !showLastTrackInfo;	// don't automatically refresh when viewing track info dialog after rotation
				// Example: a normal start passes 86,400,000 ms, while a start that is restoring a
				// track info dialog passes 0.
				loadPlaylistFromFile(shouldReload ? ONE_DAY_IN_MILLISECS : ZERO_MILLISECS);
			}
			else
			{
				// create Playlist with bundled audio tracks
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST_KEY;
				// addTracks returns the builder that the remaining settings are applied to.
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio261591_track_files, R.array.Radio261591_track_titles, R.array.Radio261591_track_descriptions, R.array.Radio261591_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// restore flags if Activity was destroyed before the playlist manager finished
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio261591_track_types, R.array.Radio261591_track_files);
			}

			// An expansion already in progress shows the refresh spinner again.
			if (Radio261591_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) mLastRotation = display.getRotation();

		// -1 asks for the text color of the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * The framework calls this once per id until removeDialog. The info dialog keeps its view in
	 * trackInfoView, and OK and cancel both clear showingTrackInfo. The progress dialog is
	 * indeterminate, and cancelling it cancels the running task.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// clear dialog flag when dialog is dismissed
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// clear dialog flag when dialog is cancelled
							showingTrackInfo = false;
						}
					}).create();

				return dialog;
			}

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// kill task in progress when dialog is cancelled

						if (pendingTask != null)
						{
							// cancel(true) may interrupt the task, and removeDialog discards the
							// cached dialog.
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is set to always show as an action and given its icon.
		if (showShareAction)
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

		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	/**
	 * Runs after onSaveInstanceState, so the pending item has already been saved. Nulling
	 * audioService ends the progress polling.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * A false result hands the item to the superclass. The shuffle items still return false after
	 * applying the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				saveListPosition();	// get current scroll position
				expandPlaylist();	// refresh may change list size
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					result = false;
				}
				break;
			case R.id.share:
				String text = "";

				// Share text comes from the service's now-playing text and shareable uri, then
				// from the playlist's current item, then from the station name. A now-playing text
				// equal to the no_track string is not used.
				if (audioService != null && audioService.hasTrack())
				{
					// add current track title from audio service
					String songTitle = audioService.getNowPlayingText();
					if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, songTitle);
					}

					// add current track URL
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// audio service is not available - get current track from playlist
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					// fall back to station name when track name cannot be found
					text = getString(R.string.listening_to, StationNames.getName(this, themeId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				result = false;
				break;
		}

		// A false result hands the item to the superclass.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// remember current list position and track for when app is re-created
		saveListPosition();

		// Cleared here and set again by onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills each section and hides any heading,
	 * divider and text with no value. For the progress dialog it starts one of three lookups:
	 * stream status for live streams, AssetInfoTask for assets, and StreamInfoTask for anything
	 * else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null) return;

			// get track title

			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null)
			{
				String text;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					text = trackInfoTitle;
				}
				else
				{
					text = getString(R.string.track_has_no_title);
				}

				titleTextView.setText(text);
			}

			// get artist (hide if not set)

			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
				if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);

				if (artistTextView != null)
				{
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
				if (artistLineView != null) artistLineView.setVisibility(View.GONE);
				if (artistTextView != null) artistTextView.setVisibility(View.GONE);
			}

			// get album (hide if not set)

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
				if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);

				if (albumTextView != null)
				{
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
				if (albumLineView != null) albumLineView.setVisibility(View.GONE);
				if (albumTextView != null) albumTextView.setVisibility(View.GONE);
			}

			// get year (hide if not set)

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
				if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);

				if (yearTextView != null)
				{
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
				if (yearLineView != null) yearLineView.setVisibility(View.GONE);
				if (yearTextView != null) yearTextView.setVisibility(View.GONE);
			}

			// get stream status (hide if not set)

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
				if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);

				if (shoutcastTextView != null)
				{
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
				if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
				if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
			}

			// get description (hide if not set)

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
				if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);

				if (descriptionTextView != null)
				{
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					// restore dialog scroll state after rotation

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posting waits for layout; before layout the content has no height and
						// the scroll position would not apply.
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
				if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
				if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// The pending item is copied into a final local so the listeners below can use it.
			final AudioItem item = pendingItem;
			if (item == null)
			{
				// Posting defers the removal until showDialog has returned. A progress dialog
				// shown with no pending item, such as after restore, closes at once.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							// must always dismiss dialog or else UI will stop responding!
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
				return;
			}

			if (item.type.isLiveStream())
			{
				// track is a live stream - get status from the stream server if it has changed

				if (isDifferentBadHtml(item.uri))
				{
					pendingItem = item;
					StreamInfoTask2.Listener listener = new StreamInfoTask2.Listener()
					{
						@Override
						public void onStreamStatus(StreamStatus status)
						{
							loadTrackInfo(item, status);
						}
					};
					StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
					pendingTask = streamTask;
					streamTask.execute(new String[] { item.uri });
					return;
				}

				// status page has not changed since previous track info was displayed successfully
				loadTrackInfo(item, StreamStatus.empty());
				return;
			}

			// audio is an on-device file - get description from its tags in a background thread

			pendingItem = item;
			// Shared by the asset and file tasks. A blank tag title falls back to item.title, and
			// the empty stream text hides that section.
			TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
			{
				@Override
				public void onTrackInfo(String title, String album, String artist, String year)
				{
					pendingTask = null;
					pendingItem = null;
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
					trackInfoAlbum = album;
					trackInfoArtist = artist;
					trackInfoYear = year;
					trackInfoShoutcast = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
				}
			};

			if (item.isAsset())
			{
				AssetInfoTask assetTask = new AssetInfoTask(listener);
				pendingTask = assetTask;
				try
				{
					String url = item.uri;

					String folder = playlist != null ? playlist.folder : null;
					// Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; an empty
					// folder leaves the uri unchanged.
					if (folder != null && !"".equals(folder)) url = folder + "/" + url;

					// openFd throws IOException for a missing asset or one stored compressed. The
					// catch then clears the pending state and dismisses the progress dialog.
					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
				}
				catch (IOException e)
				{
					e.printStackTrace();
					pendingTask = null;
					pendingItem = null;

					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								// must always dismiss dialog or else UI will stop responding!
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						});
					}
				}
				return;
			}

			StreamInfoTask fileTask = new StreamInfoTask(listener);
			pendingTask = fileTask;
			fileTask.execute(new String[] { item.uri });
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from applySoundAfterPermission. grantResults is empty when the
	 * request is interrupted, and the pending fields are cleared after every code, including ones
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// if request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists the banner ad refreshes. The list is expanded again when the
	 * manager status is EXPANDED, or reloaded with a one-day max age when it is SAVED; other
	 * statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// see if list should be expanded again or reloaded from file
			PlaylistStatus playlistStatus = Radio261591_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylistFromFile(ONE_DAY_IN_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * pendingItem is written only when set, so its absence restores as null. The scroll offset
	 * comes from the live view only while the dialog is showing; otherwise nothing is written and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}

		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// save current scroll position of the track info dialog
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// remember previously-retrieved dialog contents in case it is being rotated
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);	// text displayed next to Play button
	}

	/**
	 * The player type is refreshed, the service is bound unless bound or binding already, and the
	 * three receivers are registered, each only when not already registered. updatePlaybackUi at
	 * the end does nothing while audioService is null.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);

		// bind to audio service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent startBindingToAudioService = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
			startBindingToAudioService.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running; the START action carries
			// the player type.
			bindService(startBindingToAudioService, playlistConnection, Context.BIND_AUTO_CREATE);
		}

		// listen for AudioService events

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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// listen for SetRingtoneService events

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// listen for PlaylistManager events

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261591.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.teldalio.musicradio.Radio261591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.teldalio.musicradio.Radio261591.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.teldalio.musicradio.Radio261591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.teldalio.musicradio.Radio261591.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saving an expandable playlist is skipped when the manager is already saving. The cache sync
	 * is cancelled, the service unbound, the receivers unregistered and the view references
	 * cleared; audioService itself is kept.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio261591_PlaylistManager.isSaving(this))
		{
			savePlaylistToFile();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// clear references to UI elements
		titleText = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A toolbarColor of -1 leaves the control bar background as it is; the text color still goes
	 * through applyToolbarColor, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// set control bar background color
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(this.toolbarColor);
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives a message from {@link SetRingtoneService} indicating if a ringtone was set.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if (!"com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
				"com.teldalio.musicradio.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	/**
	 * Receives messages from {@link Radio261591_PlaylistManager} when the playlist is loaded, expanded or saved.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * LOADED and EXPANDED both adopt the manager's current playlist, reset repeat to OFF, keep
		 * the shuffle mode that was in effect, sync the service and redraw. LOADED also saves the
		 * playlist back and restores the playback UI and blinker. EXPANDED hides the spinner even
		 * when no playlist came back, and NOT_LOADED falls back to expanding.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if ("com.teldalio.musicradio.Radio261591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// Computed before the playlist is replaced, so it compares against the old one; a
				// service with no playlist also counts.
				boolean servicePlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the playlist is replaced, so the shuffle mode in use survives the
				// swap.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio261591_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					savePlaylistToFile();

					if (servicePlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (trackInfoBlinker != null) trackInfoBlinker.start();
					}
				}
				return;
			}

			if ("com.teldalio.musicradio.Radio261591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				// no saved playlist - create it from resources
				expandPlaylist();
				return;
			}

			if ("com.teldalio.musicradio.Radio261591.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				boolean servicePlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio261591_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (servicePlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
				return;
			}

			// Only ERROR broadcasts get here. The STATUS extra must name a PlaylistStatus
			// constant, and only ERROR_EXPANDING hides the spinner.
			if (!"com.teldalio.musicradio.Radio261591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
					&& "com.teldalio.musicradio.Radio261591.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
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
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives messages from {@link AudioService} indicating state or position changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts are ignored unless the service holds this playlist. Preparing and Playing
		 * show pause and stop the blinker. Stopped zeroes the time and clears the title unless it
		 * is no_track. Paused shows play and starts the blinker. Every state change redraws the
		 * rows.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if (!isPlayingThisPlaylist()) return;

			if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(intentAction))
			{
				String state = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
				intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						if (trackInfoBlinker != null && currentTimeText != null)
						{
							trackInfoBlinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}

					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (trackInfoBlinker != null && currentTimeText != null)
						{
							trackInfoBlinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}

						// clear temporary status text
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (trackInfoBlinker != null && currentTimeText != null)
						{
							trackInfoBlinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (trackInfoBlinker != null) trackInfoBlinker.start();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra counts as 0.
					int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setTimeText(timeText);
				}
				else
				{
					// seek bar is not visible
					int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(position);
					setTimeText(timeText);
				}
			}
			else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
				// Example: while the service is stopped and the title reads anything other than
				// no_track, a new non-empty text is replaced by "" so the cleared title stays
				// cleared. An empty or missing text shows no_track.
				String nowPlayingText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// ignore update if service is stopped and text has been cleared
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(intentAction))
			{
			}
			else if ("com.teldalio.musicradio.broadcast.ERROR".equals(intentAction))
			{
				String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
				// The service's error message takes the place of the track title.
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Runs off the UI thread and reconciles cache entries with the playlist and player. A locked
	 * entry stays locked only while its file exists. A DOWNLOADED entry
	 * becomes locked under the same condition and is reset to NONE otherwise. A PLAYING or
	 * STREAMING entry for any track other than the current one becomes STOPPED. The current track
	 * is marked STREAMING, PLAYING or PAUSED. Returns whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		// synchronizes displayed state of items with their state in the cache service

		Radio261591 activity;

		/**
		 * With the service running, a playlist other than this one makes the current item
		 * AudioItem.empty(), so no row counts as the chosen song. Queued downloads start when the
		 * network is up. Without the service only the pin and DOWNLOADED checks run. isCancelled
		 * is checked before each row, so cancel(true) from onStop ends the loop early.
		 */
		@Override
		protected final Object doInBackground(Object[] paramsArray)
		{
			boolean updatedList = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean onlineAvailable = NetworkState.isConnected();

				if (activity.audioService != null)
				{
					boolean playlistSelected = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistSelected ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String id = item.uri;	// use URL as key
						// Compares the row with the service's current item; the empty item matches
						// no row.
						boolean isChosenSong = item.isSameAs(currentItem);

						if (activity.cacheService.isItemPresent(id))
						{
							CacheItem cacheItem = activity.cacheService.getItem(id);
							if (cacheItem.pinned)
							{
								if (!activity.hasLocalSdCopy(cacheItem.fileName))
								{
									activity.cacheService.setItemFlag(id, false);
									updatedList = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (activity.hasLocalSdCopy(cacheItem.fileName))
								{
									activity.cacheService.setItemFlag(id, true);
								}
								else
								{
									activity.cacheService.setItemState(id, CacheItem.CacheState.NONE);
								}

								// A DOWNLOADED row counts as changed whether it becomes pinned or
								// is reset to NONE.
								updatedList = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Only queued items that can be downloaded and are not live streams
							// are started.
							if (onlineAvailable && state == CacheItem.CacheState.QUEUED)
							{
								// start queued downloads
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.download(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!playlistSelected || !isChosenSong))
							{
								activity.cacheService.setItemState(id, CacheItem.CacheState.STOPPED);
								updatedList = true;
							}
						}

						// The chosen row is marked STREAMING or PLAYING while the service plays
						// and PAUSED while it is paused; a stopped service leaves it alone.
						if (playlistSelected && isChosenSong)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.cacheService.setItemState(id, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setItemState(id, CacheItem.CacheState.PLAYING);
								updatedList = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemState(id, CacheItem.CacheState.PAUSED);
								updatedList = true;
							}
						}
					}
				}
				else // AudioService is not running
				{
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String id = item.uri;	// use URL as key

						if (activity.cacheService.isItemPresent(id))
						{
							CacheItem cacheItem = activity.cacheService.getItem(id);
							if (cacheItem.pinned)
							{
								// A pinned entry whose file still exists is skipped without
								// counting as a change.
								if (activity.hasLocalSdCopy(cacheItem.fileName)) continue;

								activity.cacheService.setItemFlag(id, false);
							}
							else
							{
								// Entries that are neither pinned nor DOWNLOADED are skipped.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

								if (activity.hasLocalSdCopy(cacheItem.fileName))
								{
									activity.cacheService.setItemFlag(id, true);
								}
								else
								{
									activity.cacheService.setItemState(id, CacheItem.CacheState.NONE);
								}
							}
							updatedList = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			return updatedList;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground returns a boolean that arrives here boxed as a Boolean.
			Boolean updatedList = (Boolean) result;

			// refresh UI if any items changed state
			if (!isCancelled() && updatedList && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
