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

public class Radio261576 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Object that checks parent reachability.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	//
	// Theme colors
	//
	private int swatchColor;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * The status text shown as the track title.
	 */
	private String statusText;
	//
	// Playback
	//
	/**
	 * The list of items played by this radio.
	 */
	private Playlist playlist;
	/**
	 * ID of the radio station which we are playing.
	 */
	int stationId = -1;
	/**
	 * True if the audio service is connected.
	 */
	private boolean serviceConnected = false;
	private AudioService audioService;
	private boolean bindPending = false;
	/**
	 * Reference to the local broadcast manager.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Receiver for broadcasts from {@link AudioService}.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Receiver for broadcasts from {@link SetRingtoneService}.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * True when the cache service is bound.
	 */
	private boolean cacheBound;
	/**
	 * Receiver for broadcasts from the playlist manager.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The player type from the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	//
	// Actions, permissions, etc.
	//
	/**
	 * Task that synchronizes the cache service contents with the playlist.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Request code to identify which permission operation is being requested.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Index of item to be set as a ringtone, notification sound, or alarm sound.
	 */
	private int pendingItemIndex = -1;
	/**
	 * Toast we show when changing modes.
	 */
	private Toast toast = null;
	/**
	 * True if items can be set as the ringtone.
	 */
	private boolean canSetRingtone = false;
	/**
	 * True if items can be set as the notification sound.
	 */
	private boolean canSetNotificationSound = false;
	/**
	 * True if items can be set as the alarm sound.
	 */
	private boolean canSetAlarmSound = false;
	/**
	 * True if items can be shared.
	 */
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * True if we are currently showing the track info dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Bits for the track info dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * Task for getting the track info.
	 */
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	/**
	 * If true, the playlist can be expanded by the playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Once we have the playlist, start playing the first track.
	 */
	private boolean autoPlayFirst;
	/**
	 * If true, the activity is retaining itself.
	 */
	private boolean retainingInstance;
	//
	// Views
	//
	/**
	 * The recycler view.
	 */
	protected RecyclerView recyclerView;
	/**
	 * The layout manager for the recycler view.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Reference to menu progress action so it can be animated.
	 */
	private MenuItem refreshItem;
	/**
	 * If true, start the progress spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * If true, show the refresh action and spin the progress view.
	 */
	private boolean needRefreshAction;
	/**
	 * The inflated view for the info dialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll position for the description text.
	 */
	int trackInfoScrollY;
	//
	// Audio cache
	//
	/**
	 * Reference to the AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Track info loader; cleared when the cache service disconnects.
	 */
	private TrackInfoLoader trackInfoLoader;
	//
	// Buttons
	//
	/**
	 * ImageButton for playing current stream.
	 */
	private ImageButton playButton;
	/**
	 * ImageButton for pausing current stream.
	 */
	private ImageButton pauseButton;
	/**
	 * ImageButton for stopping current stream.
	 */
	private ImageButton stopButton;
	/**
	 * TextView showing the item being played.
	 */
	private TextView trackTitleView;
	/**
	 * SeekBar showing playback progress.
	 */
	private SeekBar seekBar;
	/**
	 * TextView showing current playback time.
	 */
	private TextView timeCurrentView;
	/**
	 * Index of item to auto play once the service starts.
	 */
	private int autoPlayTrack = -1;
	//
	// Misc
	//
	/**
	 * The current display rotation.
	 */
	private int lastRotation = -1;
	//
	// Blinking of the play time while paused
	//
	/**
	 * True if the play time text is currently visible.
	 */
	private boolean blinkOn = false;
	/**
	 * Handler used to post UI updates.
	 */
	private final Handler handler = new Handler();

	/**
	 * Service connection for the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The cache file names are set as soon as the service connects, before any download or
			// progress call made through it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio261576_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// trackInfoLoader is dropped on disconnect so it does not hold on to the old service.
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Each tick flips the visibility of the time text, making it blink while paused. Nothing
	 * happens until the view exists.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Builds "title (album, artist, year)" using only the parts that are present. For example,
	 * title "A", artist "B", year "1999" gives "A (B, 1999)". A playable item also gets its URI
	 * appended. With no title, only the URI is used.
	 */
	private String getListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotYear = year != null && year.length() > 0;
				listeningText = title;
				if (gotAlbum || gotArtist || gotYear) {
					listeningText = title + " (";
					if (gotAlbum) {
						listeningText += album;
						if (gotArtist)
							listeningText += ", " + artist;
						if (gotYear)
							listeningText += ", " + year;
					} else if (gotArtist) {
						listeningText += artist;
						if (gotYear)
							listeningText += ", " + year;
					} else if (gotYear) {
						listeningText += year;
					}
					listeningText += ")";
				}
				if (item.hasShareableUri()) {
					if (listeningText.length() > 0)
						listeningText += " ";
					listeningText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					listeningText = item.uri;
			}
		}
		// Even with no usable fields, the result is still the listening_to format with an empty
		// argument.
		return getString(R.string.listening_to, listeningText);
	}

	//--------------------------------------------------------------------------------------------
	//
	// Private Methods
	//
	//--------------------------------------------------------------------------------------------

	private void requestSetAs(int requestCode, int index) {
		// remember the requestCode so it can be retrieved once the operation finishes
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		// do we have permission to write to external storage?
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// should we show an explanation for needing this permission?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// yes -- show the reason
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored code is used here, not the parameter, so the result
								// reports the code that is still pending.
								ActivityCompat.requestPermissions(Radio261576.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Any button other than OK, including a dismiss, drops the pending
								// request, so a later result cannot act on a stale index.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// ask for permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// permission has been granted
			switch (requestCode) {
				// Request codes 1, 2 and 3 map to ringtone, notification sound and alarm sound.
				// The same numbers are used as menu group ids and in onRequestPermissionsResult.
				case 1:
					setItemAs(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAs(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The pending values are cleared only on the direct path. When a permission prompt is
			// shown, onRequestPermissionsResult or the dialog listeners clear them.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Checks if the current audio service is playing the current playlist.
	 *
	 * @return Returns true if the current audio service is playing the current playlist.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Loads the saved playlist by starting the playlist manager.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		// Load the playlist
		Intent intent = new Intent("com.teldalio.musicradio.Radio261576.PlaylistManager.action.LOAD", null, this,
				Radio261576_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261576_playlist.json");
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Shows track info in the track info dialog.
	 *
	 * @param item
	 * @param streamStatus
	 */
	private void showTrackInfo(AudioItem item, StreamStatus streamStatus) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			final AudioItem finalItem = item;
			final StreamStatus finalStatus = streamStatus;
			handler.post(new Runnable() {
				public void run() {
					// The progress dialog (id 3) is removed, not just dismissed, so onCreateDialog
					// builds a new one next time.
					removeDialog(3);

					String status = "";

					// See if we got a status.
					if (finalStatus != null && finalStatus != StreamStatus.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						// We got a status from the shoutcast server, so format the status.
						trackInfoTitle = finalStatus.getSongTitle().length() > 0 ?
								finalItem.title + lineSeparator + lineSeparator + finalStatus.getSongTitle() :
								finalItem.title;
						// Any non-zero online value is shown as online.
						status = getString((finalStatus.online != 0) ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + lineSeparator + getString(
								R.string.metadata_current_listeners,
								finalStatus.currentListeners,
								finalStatus.uniqueListeners) + lineSeparator + getString(
								R.string.metadata_peak_listeners,
								finalStatus.peakListeners) + lineSeparator + getString(
								R.string.metadata_max_listeners,
								finalStatus.maxListeners) + lineSeparator + getString(
								R.string.metadata_bitrate,
								finalStatus.bitrate);
					} else {
						// We didn't get a status from the shoutcast server.
						trackInfoTitle = finalItem.title;
					}

					trackInfoShoutcast = status;
					// Artist, album and year are blanked so that onPrepareDialog hides their rows
					// for streams, where only the status line is known.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalItem.description;

					// reset the scroll position
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog(2) reaches onPrepareDialog, which reads the trackInfo fields set
					// above. They have to be set first.
					showDialog(2);
					// compare the URI with the last bad HTML
					isNotLastBadHtml(finalItem.uri);
				}
			});
		}
	}

	/**
	 * Updates the current shuffle mode and notifies the user.
	 *
	 * @param mode The ShuffleMode to set.
	 * @param msg  The message to show when setting the mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		// set the playlist for the activity
		if (playlist != null)
			playlist.shuffleMode = mode;

		// get the playlist from the service if there is one
		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;

		// set the playlist into the service
		if (playlist != null)
			playlist.shuffleMode = mode;

		// save playlist prefs
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Updates repeat mode in the audio service and in the playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// set the new repeat mode in the audio service
		if (audioService != null)
			audioService.setRepeatMode(mode);

		// set the new repeat mode in the playlist
		if (playlist != null)
			playlist.repeatMode = mode;

		// save playlist prefs
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Shows an AlertDialog with an OK or a Cancel button.
	 *
	 * @param message        - message to be displayed
	 * @param listener       - listener to handle dialog actions
	 * @param cancelListener - listener to handle dialog cancel action
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	private void updatePlayButtons(boolean playing) {
		// The pause button shows only when the service is playing this activity's playlist.
		// Playback of another playlist shows play.
		playing = playing && isPlayingCurrent();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns true if the incoming HTML string is not null and is different than {@link #lastBadHtml}.
	 *
	 * @param html The HTML string to be checked.
	 * @return Returns true if the incoming string is not the same as the last bad HTML string.
	 */
	private boolean isNotLastBadHtml(String html) {
		// A null string always returns false.
		boolean retValue = html != null && !html.equals(lastBadHtml);
		return retValue;
	}

	/**
	 * Requests that the system show a permission set dialog for the app. The user will be able
	 * to update the SystemSettings.Management.WRITE_SETTINGS permission manually.
	 * Note that onActivityResult willl be called when the settings activity is dismissed.
	 */
	private void requestWriteSettings(int pendingRequestCode, int pendingItemIndex) {
		// remember the requestCode so it can be retrieved once the operation finishes
		this.pendingRequestCode = pendingRequestCode;
		this.pendingItemIndex = pendingItemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings screen for this app. The result
						// comes back with request code 50.
						intent.setData(Uri.parse("package:com.teldalio.musicradio"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Radio261576.this.pendingRequestCode = -1;
						Radio261576.this.pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Radio261576.this.pendingRequestCode = -1;
				Radio261576.this.pendingItemIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Shows a toast, reusing the same toast instance.
	 *
	 * @param message The message to show.
	 */
	private void showToast(String message) {
		// A single Toast is reused, so quick mode changes replace the text instead of stacking.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the given color, or the primary color of the toolbar theme when it is -1, to the
	 * player controls.
	 */
	private void applyTheme(int lightVibrant) {
		// -1 means no swatch color was given. The primary color then stays at its field default
		// unless the toolbar theme resolves.
		if (lightVibrant == -1) {
			// resolve the toolbar theme for this activity
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				// get the primary color for the theme
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			primaryColor = lightVibrant;
		}
		// default context menu title color to toolbar tint color
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}
		// theme the play button tint color
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// theme the pause button tint color
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// theme the track title text color
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		// theme the time current text color
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(primaryColor);
		}
		// theme the stop button tint color
		button = (ImageView) findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the selected item from the {@link #playlist} as a ringtone, notification sound, or alarm sound.
	 */
	private void setItemAs(int which, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// An out-of-range index gives null, and the user is shown an error instead of an
				// exception being thrown.
				AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
				if (item != null) {
					// only items that are not streams can be set as ringtones
					if (!item.type.isLiveStream()) {
						// on non-phone devices, ringtones cannot be set
						if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the text for the {@link #timeCurrentView}.
	 *
	 * @param timeText The text to set.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	/**
	 * Sets up the track to play then starts the audio service or uses an intent to communicate with
	 * the service if it is already running.
	 *
	 * @param which The index into the playlist.
	 */
	@Override
	public void onItemClick(int which) {
		// Negative indexes, such as a click with no position, are ignored.
		if (which < 0)
			return;

		playTrack(which);
		getEventName();

		// get this activity's title for analytics
		String title = getActivityTitleForAnalytics();
	}

	/**
	 * @param menu  The context menu that is being built.
	 * @param which The index of the item for which the context menu is shown.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int which) {
		// Items are added only for a valid index, and each action appears only when its capability
		// flag is set.
		if (playlist != null && playlist.isValidIndex(which)) {
			AudioItem item = playlist.getItem(which);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// group 6: track info
				menu.add(6, which, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// groups 1 to 4: ringtone, notification sound, alarm sound, share
			if (canSetRingtone && isPhoneDevice())
				menu.add(1, which, ContextMenu.NONE,
						R.string.audio_context_menu_ringtone);
			if (canSetNotificationSound)
				menu.add(2, which, ContextMenu.NONE,
						R.string.audio_context_menu_notification_sound);
			if (canSetAlarmSound)
				menu.add(3, which, ContextMenu.NONE,
						R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(4, which, ContextMenu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Returns the title for this activity to use for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio261576_activity_title);
	}

	/**
	 * Returns the type of this activity to use for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Overridden to disable processing in base class. Returns false.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returns the array of parent class names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns false.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * @return True if the parent of this activity is reachable. False if not.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * This activity has a toolbar.
	 *
	 * @return True.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called when the Write Settings Activity is dismissed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// 50 is the request code passed to startActivityForResult in requestWriteSettings.
			// When settings access is granted, the stored request runs again through the storage
			// permission check.
			case 50:
				if (canWriteSettings()) {
					// Both values must still be pending. The dialog's cancel path resets them to
					// -1, and then nothing is done.
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						requestSetAs(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		// call the base class method
		super.onActivityResult(requestCode, resultCode, data);
	}

	//--------------------------------------------------------------------------------------------
	//
	// Activity Overrides
	//
	//--------------------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		// call the base class method
		super.onBackPressed();
	}

	/**
	 * Called when a control button is clicked.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// 3 is the player type this activity always passes to the service, both in the
					// field and in the intent extra.
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, the play request asks for track 0.
					intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();

					// get this activity's title for analytics
					String title = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When this playlist is not the one playing, prev and next only move the current
				// index in the list, without starting playback.
				if (isPlayingCurrent()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrent()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id holds the playlist index set in onCreateContextMenu. The group id
		// selects the action.
		boolean consumed = false;
		int which = item.getItemId();
		// An id of -1 carries no playlist index, so the base class handles it.
		if (which != -1) {
			Intent intent;
			switch (item.getGroupId()) {
				case 6: // track info
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(which);
						if (selectedItem != null) {
							trackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					consumed = true;
					break;
				case 1: // ringtone
					if (canSetRingtone) {
						if (canWriteSettings()) {
							requestSetAs(1, which);
						} else {
							requestWriteSettings(1, which);
						}
					}
					consumed = true;
					break;
				case 2: // notification sound
					if (canSetNotificationSound) {
						if (canWriteSettings()) {
							requestSetAs(2, which);
						} else {
							requestWriteSettings(2, which);
						}
					}
					consumed = true;
					break;
				case 3: // alarm sound
					if (canSetAlarmSound) {
						if (canWriteSettings()) {
							requestSetAs(3, which);
						} else {
							requestWriteSettings(3, which);
						}
					}
					consumed = true;
					break;
				case 4: // share
					if (canShare) {
						intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(which);
							if (selectedItem != null) {
								String listeningText = getListeningText(selectedItem);
								// getListeningText never returns an empty string, because it
								// always wraps the text in the listening_to string. So this
								// fallback only runs if that resource formats to an empty string.
								if (listeningText.length() == 0) {
									listeningText =
											getString(R.string.listening_to, StationNames.getName(this, stationId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					consumed = true;
					break;
				// Groups 11 to 19 are not added by onCreateContextMenu here. They are handled
				// in case another menu supplies them.
				case 11: // download and play when done
					// download the item if it isn't already in the cache
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(which);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							PendingIntent autoplayPendingIntent = null;
							// One request code is drawn for the autoplay intent and a separate one
							// for the load intent. Sharing a code with flags 0 would let one
							// PendingIntent replace the other.
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String label = selectedItem.title;
							Context context = getApplicationContext();
							intent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", which);
							intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
							// save the playlist id
							if (playlist != null) {
								String playlistId = playlist.id;
								intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", playlistId);
							}
							// put in the prefix for the playlist manager class
							String prefix = Radio261576_PlaylistManager.getActionPrefix();
							intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", prefix);
							// save any label that was passed in
							if (label != null && !label.isEmpty()) {
								intent.putExtra("com.teldalio.musicradio.extra.TITLE", label);
							}
							// create an intent to load a playlist
							Intent loadPlaylist = Radio261576_PlaylistManager.createLoadIntent(this, "Radio261576_playlist.json");
							// save an intent to load the playlist in case it has been cleared from memory
							PendingIntent loadPlaylistIntent =
									PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0);
							// The load intent travels with the play intent so the service can
							// reload the playlist if it is no longer held in memory when the
							// download finishes.
							intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
							// create a pending intent to start the service
							autoplayPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							// we must have a pending intent to start the service
							if (autoplayPendingIntent != null) {
								// if the service is available, queue up the download
								if (audioCacheService != null) {
									// When the cache service is bound it is called directly.
									// Otherwise a DOWNLOAD intent starts it with the same URI and
									// autoplay intent.
									audioCacheService.downloadItem(selectedItem.uri, false, true,
											autoplayPendingIntent);
								} else {
									// tell the service to start
									intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, context,
											AudioCacheService.class);
									// save the info we need
									intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selectedItem.uri);
									// auto play when download is complete
									intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
									intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
									// start the service
									startService(intent);
								}
								getEventName();

								// get this activity's title for analytics
								String title = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					consumed = true;
					break;
				case 12: // download
					// download the item if it isn't already in the cache
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(which);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (audioCacheService != null)
								audioCacheService.download(selectedItem.uri);
							else {
								Context context = getApplicationContext();
								intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, context,
										AudioCacheService.class);
								intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selectedItem.uri);
								// do not start playing when download is complete
								intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					consumed = true;
					break;
				case 13: // cancel download
					// cancel the download if there is one
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(which);
						if (selectedItem != null)
							audioCacheService.cancelDownload(selectedItem.uri);
					}
					consumed = true;
					break;
				case 14: // play
				case 15: // play if available
					playTrack(which);
					getEventName();

					// get this activity's title for analytics
					String title = getActivityTitleForAnalytics();
					consumed = true;
					break;
				case 16: // pause
					// Pause and stop act only when the selected row belongs to the playlist the
					// service is playing and the playlist allows control.
					if (audioService != null && playlist != null && isPlayingCurrent() && playlist.isCurrentIndex(which)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					consumed = true;
					break;
				case 17: // stop
					if (audioService != null && playlist != null && isPlayingCurrent() && playlist.isCurrentIndex(which)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					consumed = true;
					break;
				case 18: // clear progress
					if (audioService != null && playlist != null) {
						boolean refreshView = false;
						// Only the track this activity is playing is stopped first. For any other
						// row only the stored progress is reset.
						if (isPlayingCurrent() && playlist.isCurrentIndex(which)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// clear the current track first so it stops posting status updates
							audioService.stopPlayback();
							// now zero out the position in the service
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(which), 0);
							refreshView = true;
						} else {
							// zero it out in the cache
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(which), 0);
								refreshView = true;
							}
						}
						if (refreshView) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					consumed = true;
					break;
				case 19: // remove download
					// remove the download if it is already in the cache
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(which);
						if (selectedItem != null) {
							if (audioCacheService != null)
								audioCacheService.deleteItem(selectedItem.uri);
							else {
								Context context = getApplicationContext();
								intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, context,
										AudioCacheService.class);
								intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					consumed = true;
					break;
				default:
					consumed = super.onContextItemSelected(item);
					break;
			}
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// call the base class method
		super.onCreate(savedInstanceState);

		// get a reference to the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// set the title for this activity
		setToolbarTitle(R.string.Radio261576_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// The inflated view keeps the stub's own id (R.id.music_controls), which
			// onToolbarSwatchReady later looks up as a LinearLayout.
			stub.setInflatedId(-1);
			View stubView = stub.inflate();
			if (stubView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// get a reference to the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// this is data is fixed size
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = StationNames.getDefaultId(this);

		boolean restoringDialog = false;
		// Dialog state has to be restored here, not in onRestoreInstanceState, because showDialog
		// and onPrepareDialog run off these fields as soon as the dialog is re-created.
		if( savedInstanceState != null ) {
			// restore dialog state -- has to be done in onCreate()
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// This key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved track-info item means the progress dialog was open when the activity was
			// destroyed. That state then sets the maximum age to 0 so the playlist loads fresh.
			restoringDialog = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// get the scroll position for the description text
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// get the intent we were called with to find out if we're coming back from a notification
		Intent intent = getIntent();
		if (intent != null) {
			// get the extras from the intent
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// is the playlist loaded for this radio?
		if (!Radio261576_PlaylistManager.isLoadingOrExpanding(this)) {
			// make sure this playlist is expandable. if it is not already, the saved playlist does not match
			// the resources or it is the first time the resources playlist has been used
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio261576_track_types, R.array.Radio261576_track_files);
			if (playlistExpandable) {
				// will need the refresh action in the actionbar
				needRefreshAction = true;
				// load the saved playlist
				loadPlaylist(!showingTrackInfo && !restoringDialog ? 86400000L : 0L);
			} else {
				// playlist has changed? build it from the xml resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This id must be the same as the one in expandPlaylist, because both produce the
				// playlist that the service and the cache compare against.
				builder.name = "Radio261576/radio_playlist_46";
				builder = builder.addTracks(this, R.array.Radio261576_track_files, R.array.Radio261576_track_titles,
						R.array.Radio261576_track_descriptions, R.array.Radio261576_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = this.getClass().getName();
				this.playlist = builder.build();
				updateList();
			}
		} else {
			// On re-creation, playlistExpandable and needRefreshAction were already restored from
			// the bundle, so they are recomputed only on a fresh start.
			if( savedInstanceState == null ) {
				// make sure this playlist is expandable. if it is not already, the saved playlist does not match
				// the resources or it is the first time the resources playlist has been used
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio261576_track_types,
								R.array.Radio261576_track_files);
			}
			// is the playlist being expanded?
			if (Radio261576_PlaylistManager.isExpanding(this)) {
				// show the refresh action
				showRefreshAction();
			}
		}

		// set the volume control stream type to keep the stream volume separate from the notification and ringtone volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load an ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// remember the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyTheme to take the color from the toolbar theme. onToolbarSwatchReady calls
		// it again with a real color later.
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: // track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				View dialogView = trackInfoView;
				final AlertDialog alertDialog =
						new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
								.setView(dialogView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				dialog = alertDialog;
				break;
			case 3: // getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// cancel the info task
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// remove the dialog for next time
							removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// add the base class items
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// add and initialize the share menu item
		if (showShareAction) {
			// The share action is pinned to the toolbar whenever it is shown.
			MenuItem shareItem = menu.findItem(R.id.share);
			// always show the share item as an action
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
		// remove the refresh action if not needed
		if (needRefreshAction) {
			// This replays a spinner request made before the menu existed, for example by
			// expandPlaylist called from onCreate.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			// When no refresh action is needed, refreshItem is set to null, so later show and hide
			// calls only record the flag.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// call the base class to add additional menu items
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onDelayedAdLoad() {
		// call the base class method
		super.onDelayedAdLoad();

		// reload the ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// cancel the info task
		if (trackInfoTask != null) {
			// The task is cancelled with interrupt allowed so a running fetch cannot post results
			// to this destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// call the base class method
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				// get this activity's title for analytics
				String title = getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					// set the new repeat mode
					setRepeatMode(mode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					// set the new repeat mode
					setRepeatMode(mode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					// set the new repeat mode
					setRepeatMode(mode, null);
					consumed = true;
				}
				break;
			case R.id.share:
				String shareText = "";
				// Sharing prefers the service's current track, then the activity's current item,
				// and finally the station name.
				if (audioService != null && audioService.hasTrack()) {
					String audioServiceTitle = audioService.getNowPlayingText();
					// The placeholder "no track" title is treated as no title, so it is never
					// shared.
					if ((!(audioServiceTitle == null || audioServiceTitle.length() <= 0 || audioServiceTitle.equals(getString(R.string.no_track)))))
						shareText = getString(R.string.listening_to, audioServiceTitle);
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null) {
						if (item1.hasShareableUri()) {
							if (shareText.length() > 0) shareText += " ";
							shareText += item1.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getListeningText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				consumed = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				consumed = true;
				break;
		}
		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onPause() {
		// call the base class method
		super.onPause();

		// save the listIndex
		saveListState();
		// onPause always resets retainingInstance. Only onRetainCustomNonConfigurationInstance
		// sets it again.
		retainingInstance = false;
	}

	/**
	 * Called before show() to make any changes to dialogs.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: // track info
				// if we're showing metadata put in the data
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
								getString(R.string.track_has_no_title));
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						// put the description in the dialog
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// scroll the description text to the previous position
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because the ScrollView has no laid-out
								// height until after the text is set. Scrolling right away would
								// be clamped to 0.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			case 3: // getting track info
				// The item is captured in a final local so the listeners below see this request's
				// item, even after trackInfoItem is cleared or replaced.
				final AudioItem finalItem = trackInfoItem;
				if (finalItem != null) {
					if (finalItem.type.isLiveStream()) {
						// Only run the task if the URI is not the last bad HTML.
						if (isNotLastBadHtml(finalItem.uri)) {
							trackInfoItem = finalItem;
							StreamInfoTask2.Listener listener =
									new StreamInfoTask2.Listener() {
										@Override
										public void onStreamStatus(StreamStatus status) {
											// show the info with whatever status was found
											showTrackInfo(finalItem, status);
										}
									};
							StreamInfoTask2 task = new StreamInfoTask2(listener);
							trackInfoTask = task;
							task.execute(finalItem.uri);
						} else {
							showTrackInfo(finalItem, StreamStatus.empty());
						}
					} else {
						trackInfoItem = finalItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(String title, String album, String artist, String year) {
								// A copy carries the tags, so the playlist item keeps its own title.
								final AudioItem mediaInfo = new AudioItem();
								mediaInfo.title = title != null && title.length() > 0 ? title : finalItem.title;
								mediaInfo.album = album;
								mediaInfo.artist = artist;
								mediaInfo.year = year;
								mediaInfo.description = finalItem.description;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(3);
											if (mediaInfo != null) {
												trackInfoTitle = mediaInfo.title;
												trackInfoArtist = mediaInfo.artist;
												trackInfoAlbum = mediaInfo.album;
												trackInfoYear = mediaInfo.year;
												trackInfoShoutcast = "";
												trackInfoDescription = mediaInfo.description;
												// reset the scroll position
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											} else {
												showTrackInfo(finalItem, StreamStatus.empty());
											}
										}
									});
								}
								// These are cleared on the calling thread right away, while the
								// dialog update runs later on the handler.
								trackInfoTask = null;
								trackInfoItem = null;
							}
						};
						if (finalItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String path = finalItem.uri;
								// Asset paths are relative to the playlist folder when it has one.
								// For example, folder "music" and uri "a.mp3" open "music/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								task.execute(getAssets().openFd(path));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(3);
											showTrackInfo(finalItem, StreamStatus.empty());
										}
									});
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(finalItem.uri);
						}
					}
				} else {
					// With no item, for example after the task was cancelled, the spinner is
					// removed on the next loop pass instead of during prepare.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// call the base class method
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty result array means the request was interrupted, and it is treated as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending state is cleared for every result, including unrelated request codes passed
		// to the base class.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		// call the base class method
		super.onRestart();

		// When the activity comes back, a playlist that the manager has left expanded is expanded
		// again, and a saved one is reloaded if it is younger than 24 hours.
		if (playlistExpandable) {
			AdManager.refresh();
			// what state is the playlist in?
			PlaylistStatus status = Radio261576_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// expand the playlist from the default resources
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// load the saved playlist
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		// call the base class method not really needed to restore the dialog -- it's done in onCreate
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume() {
		// call the base class method
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// call the base class method
		super.onSaveInstanceState(outState);

		// save dialog state -- restored in onCreate
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is saved only while the info view exists. Otherwise the restore
		// uses the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// call the base class method
		super.onStart();

		// The player type is read from preferences at each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to the audio service if not already bound
		if (!serviceConnected && !bindPending) {
			bindPending = true;
			Intent intent =
					new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// we want to be notified when changes occur in the UI
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// we want to be notified when setting rintones are done
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// we want to be notified when playlists load
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261576.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.teldalio.musicradio.Radio261576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.teldalio.musicradio.Radio261576.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.teldalio.musicradio.Radio261576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.teldalio.musicradio.Radio261576.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updateFromService();
	}

	@Override
	public void onStop() {
		// call the base class method
		super.onStop();

		// save the playlist to the cache
		if (playlistExpandable && !Radio261576_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// do we need to disconnect from the audio service?
		if (serviceConnected) {
			unbindService(playbackConnection);
			serviceConnected = false;
			bindPending = false;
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
		// These cached views are cleared so they are looked up again after the activity is
		// restarted.
		trackTitleView = null;
		seekBar = null;

		// stop animating the refresh action
		hideRefreshAction();
	}

	/**
	 * Called when the swatch is ready.
	 *
	 * @param swatchColor   The primary color of the swatch.
	 * @param lightVibrant
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int lightVibrant) {
		// change the background color of the control panel
		if (swatchColor != -1) {
			// save the color for later
			this.swatchColor = swatchColor;
			// change the color of the music controls
			LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
			if (llayout != null) {
				llayout.setBackgroundColor(this.swatchColor);
			}
		}

		// apply the color to the player controls
		applyTheme(lightVibrant);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				// Only the three RingtoneManager types are accepted. Any other value throws, so
				// callers must pass one of them.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	private void expandPlaylist() {
		Context context = getApplicationContext();
		Intent intent =
				new Intent("com.teldalio.musicradio.Radio261576.PlaylistManager.action.EXPAND", null, context,
						Radio261576_PlaylistManager.class);
		// build the playlist and give it to the manager to use in the load or expand operation
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio261576/radio_playlist_46";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Playlist playlist = builder.build();
		// The manager works on this empty playlist shell and fills it from the resource arrays
		// named in the extras below.
		Radio261576_PlaylistManager.setCurrentPlaylist(playlist);
		// create the extras so the playlist manager can build the playlist
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261576_track_files);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261576_track_titles);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio261576_track_descriptions);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio261576_track_types);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261576_playlist.json");
		// The manager is asked to save after expanding, so the next start can load the saved file
		// instead of expanding again.
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// expand using the default resources
		startService(intent);
		// show the refresh action and start the spinner
		showRefreshAction();
	}

	/**
	 * This is safe to call before onCreate has set up the recycler. The adapter is created once,
	 * and later calls only swap in the new playlist.
	 */
	private void updateList() {
		// make sure the recycler is initialized
		if (recyclerView == null)
			return;
		// has the adapter been created yet?
		if (recyclerView.getAdapter() == null) {
			// set the adapter
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio261576));
		} else {
			// give the existing adapter the new playlist
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// restore the last scroll position
		restoreListScroll();
		// check if we have been asked to autoplay a track
		if (playlist != null && audioService != null) {
			// The track index from the launching intent takes priority over autoPlayFirst. Either
			// one starts playback only when the service is stopped, or is paused on a different
			// playlist, so a track already playing is not restarted.
			if (autoPlayTrack >= 0) {
				boolean isPlayingCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent)) {
					playTrack(autoPlayTrack);
				}
				// This is cleared even if playback did not start, so the request is used only
				// once.
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isPlayingCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent)) {
					playTrack(0);
				}
			} else {
				// With no autoplay request there is nothing to reset, so the method returns before
				// autoPlayFirst is cleared.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Returns the app preferences.
	 *
	 * @return The SharedPreferences instance for this class.
	 */
	private SharedPreferences getPrefs() {
		// The shuffle and repeat preferences share this file with the other audio activities.
		return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Tells the list view to restore its scroll position.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// If no row is fully visible, the first row is saved, so restoreListScroll always gets
			// a valid position.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no runtime write-settings grant, so writing settings is
		// always allowed.
		boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
		return canWrite;
	}

	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone, so only a device that reports
		// PHONE_TYPE_NONE is blocked from setting ringtones.
		boolean retValue = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return retValue;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Show the refresh action and start the spinner.
	 */
	private void showRefreshAction() {
		// The menu item exists only after onCreateOptionsMenu. Until then, the request is stored
		// in startProgressWhenReady and replayed when the menu is built.
		if (refreshItem == null) {
			// refreshItem will not be initialized here if onCreateOptionsMenu(Menu menu) has not yet been called
			startProgressWhenReady = true;
		} else {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
	}

	/**
	 * Hide the refresh action.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		// The pending flag is cleared as well, so a menu built later does not start a spinner that
		// was already hidden.
		startProgressWhenReady = false;
	}

	/**
	 * Updates the UI from the audio service state.
	 */
	private void updateFromService() {
		// nothing to do unless the service is playing this playlist
		if (audioService == null || !isPlayingCurrent())
			return;

		// always get the position if the service has a track
		if (audioService.hasTrack()) {
			// if needed, get the track title
			if (trackTitleView == null)
				// the title has not been retrieved yet -- get it from the service
				setTrackTitle(audioService.getNowPlayingText());
			// get the current playback position and update the time text
			int seekPos = audioService.getPosition();
			// A position of -1 means the service has no position, and it is shown as 0:00.
			setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
			if (audioService.isPlaying() && timeCurrentView != null) {
				// This polls once a second only while the service is playing. progressUpdater
				// posts itself again and stops on its own once playback ends.
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}
		// update the ImageButtons to reflect the current playback state
		updatePlayButtons(audioService.isPlaying());
	}


	/**
	 * The Runnable that updates the UI.
	 */
	private Runnable progressUpdater = new Runnable() {
		// With a seek bar, the callback is posted again on the seek bar. Without one, it is posted
		// on the time view. Either way the loop runs only while the service reports that it is
		// playing.
		public void run() {
			// make sure the audio service is still running
			if (audioService != null) {
				// make sure the seek bar is still on the activity
				if (seekBar != null) {
					// get the current position from the audio service
					int trackPosition = audioService.getPosition();
					// is the audio service still playing?
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						setTimeText(TimeFormatter.format(trackPosition));
					} else {
						// With a position of -1 the seek bar also receives -1. The seek bar's
						// minimum is left to decide how that is shown.
						seekBar.setProgress(trackPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				} else {
					int trackPosition = audioService.getPosition();
					// is the audio service still playing?
					if (trackPosition != -1) {
						setTimeText(TimeFormatter.format(trackPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void savePlaylist() {
		Intent intent =
				new Intent("com.teldalio.musicradio.Radio261576.PlaylistManager.action.SAVE", null, this,
						Radio261576_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261576_playlist.json");
		// The manager saves whatever playlist is set here, so it has to be set before the service
		// starts.
		Radio261576_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Gives the audio service the given playlist, first matching its current track and player
	 * state to the service's own playlist.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		// Copies the service's current track and player state onto the given playlist, then always
		// hands that playlist to the service. Nothing happens when either the service or the
		// playlist is null.
		if (audioService != null && playlist != null) {
			// get the playlist from the service
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.ensureInitialized();
				// When the service already holds the activity's own playlist, the index lookup is
				// skipped and only the player state is copied over.
				if (!svcPlaylist.matches(this.playlist)) {
					// A service playlist with different contents leaves both sides untouched, so a
					// playlist that does not match never replaces what the service is playing.
					if (!svcPlaylist.isSameAs(playlist))
						return;
					// get the current track index from the playlist from the service
					int index = svcPlaylist.getCurrentIndex();
					// did we get a current track index?
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						// get the audio item playing in the service
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							// see if the activity playlist has the URI for the item playing in the service
							index = playlist.indexOf(audioItem);
							if (index == -1)
								index = playlist.indexOfUri(audioItem.uri);
						} else {
							index = -1;
						}
					}
					// do we have a current track we can set?
					if (playlist.isValidIndex(index))
						// set the current track in the activity playlist to match the current track in the service playlist
						playlist.setCurrentIndex(index);
				}
				// The player state is copied whenever the service has a playlist, even if the
				// track index could not be matched.
				playlist.playbackState = audioService.getState();
			}
			// This line is reached whenever the service is bound, including when the service has
			// no playlist, so the service always ends up holding the activity's playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The current index is set on the activity playlist before the service receives it, so the
	 * service and the adapter agree on which row is playing.
	 */
	private void playTrack(int which) {
		if (playlist!=null) playlist.setCurrentIndex(which);
		// get the item from the adapter
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, not the playlist. If no adapter has been set yet,
		// nothing is played.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(which) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// tell the service to play
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// save the track index
			intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", which);
			startService(intent);
			// the title view is looked up again when the title is next set
			trackTitleView = null;
			// If the service is not bound, the play intent is also used to bind, so the UI picks
			// up the state once onServiceConnected runs.
			if (!serviceConnected) {
				bindPending = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else
				updateFromService();
		}
	}

	//--------------------------------------------------------------------------------------------
	//
	// Other Methods
	//
	//--------------------------------------------------------------------------------------------

	/**
	 * Sets the title for the currently playing song.
	 *
	 * @param title
	 */
	private void setTrackTitle(String title) {
		// The status text is stored even if no title view exists, so it can be saved and restored
		// with the instance state.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		// got the status text?
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Service connection for audio service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		/**
		 * Initializes the activity UI when the service is connected.
		 *
		 * @param componentName The component name of the service that was connected.
		 * @param iBinder The IBinder instance for the service.
		 */
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// get the service instance
			ServiceBinder serviceBinder = (ServiceBinder) iBinder;
			// The binder holds the service in a field that may no longer refer to it, so
			// audioService can be null after this line. Each use below checks for that.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceConnected = true;
			// update the UI
			updateFromService();
			// if the service is paused, start the time text blinking
			if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}
			// the playlist may have changed while we were not connected. if so, update the
			// playback service playlist and the activity adapter with the new playlist
			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				// An empty or missing service playlist means the service has nothing to play yet.
				// The activity's list is pushed to it, so a later play intent has a track at the
				// requested index.
				if (playlist == null || playlist.size() == 0) {
					// service playlist is null or empty. update the playlist in the service from the activity
					audioService.setPlaylist(Radio261576.this.playlist);
					// set the player type in the service
					audioService.playerType = 3;
					// make sure autoplay is off in service
					audioService.setAutoPlay(false);
				} else if (Radio261576.this.playlist.isSameAs(playlist)) {
					// service and activity playlists match update the activity with the service playlist
					// in case anything changed
					Radio261576.this.playlist = playlist;
					// set the player type in the service
					audioService.playerType = 3;
					// make sure autoplay is off in service
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}
				// Autoplay requests that came in before the service was bound are handled here.
				// Each flag is cleared once it is acted on, so the track is not started again when
				// the service reconnects.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !Radio261576.this.playlist.isSameAs(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		/**
		 * Called when the connection to the service is lost.
		 *
		 * @param componentName The name of the service that was connected.
		 */
		public void onServiceDisconnected(ComponentName componentName) {
			serviceConnected = false;
		}
	};

	/**
	 * Task that synchronizes the cache service contents with the playlist.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio261576 radio;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean refresh = false;
			// make sure we have a playlist
			if (radio.playlist != null) {
				if (radio.audioCacheService != null) {
					boolean downloadAllowed = NetworkState.isWifi();
					// we need to synch states with the service
					if (radio.audioService != null) {
						// should we use the service playing item info?
						boolean usePlayingItem = radio.playlist.isSameAs(radio.audioService.getPlaylist());
						// get the currently playing item if there is one and we should use it
						AudioItem playingItem = usePlayingItem ? radio.audioService.getCurrentItem() :
								AudioItem.empty();
						// set cache states to match playlist items
						for (int i = 0, len = radio.playlist.size(); i < len && !isCancelled(); i++) {
							// Items without a cache entry are skipped. Only cached items have
							// their flag or state reconciled.
							AudioItem item = radio.playlist.getItem(i);
							if (item != null) {
								String uri = item.uri;
								boolean isItemSame = item.isSameAs(playingItem);
								// get cache item if it's there
								if (radio.audioCacheService.isItemPresent(uri)) {
									CacheItem cacheItem = radio.audioCacheService.getItem(uri);
									// A flagged item keeps its flag only while
									// its file still exists. Otherwise the flag is cleared and
									// the list is refreshed.
									if (cacheItem.pinned) {
										boolean isFileDownloaded =
												radio.audioCacheService != null &&
														cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
														new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists();
										if (!isFileDownloaded) {
											radio.audioCacheService.setItemFlag(uri, false);
											refresh = true;
										}
									} else {
										// A downloaded but unflagged item is flagged if its file
										// is found, and otherwise reset to NONE.
										if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
											boolean isFileDownloaded =
													radio.audioCacheService != null &&
															cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
															new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists();
											if (isFileDownloaded) {
												radio.audioCacheService.setItemFlag(uri, true);
											} else {
												radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
											}
											refresh = true;
										}
									}
									CacheItem.CacheState state = cacheItem.state;
									if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
										// download item if it is downloadable
										if (item.isDownloadable() && !item.type.isLiveStream())
											radio.audioCacheService.download(item.uri);
									} else if (state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING) {
										// change state to match service. even if the playlist matches, URIs might not match
										if (!usePlayingItem || !isItemSame) {
											radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
											refresh = true;
										}
									}
								}
								// The row the service is playing takes its state from the service.
								// This runs even when the item has no cache entry.
								if (usePlayingItem && isItemSame) {
									// set the state based on the service state
									if (radio.audioService.isPlaying()) {
										if (radio.audioService.isStreaming())
											radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
										else
											radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
										refresh = true;
									} else if (radio.audioService.isPaused()) {
										radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
										refresh = true;
									}
								}
							}
						}
					} else {
						// set cache states to match playlist items
						for (int i = 0, len = radio.playlist.size(); i < len && !isCancelled(); i++) {
							AudioItem item = radio.playlist.getItem(i);
							if (item != null) {
								String uri = item.uri;
								// get cache item if it's there
								if (radio.audioCacheService.isItemPresent(uri)) {
									CacheItem cacheItem = radio.audioCacheService.getItem(uri);
									if (cacheItem.pinned) {
										boolean isFileDownloaded =
												radio.audioCacheService != null &&
														cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
														new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists();
										if (!isFileDownloaded) {
											radio.audioCacheService.setItemFlag(uri, false);
											refresh = true;
										}
									} else {
										if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
											boolean isFileDownloaded =
													radio.audioCacheService != null &&
															cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
															new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists();
											if (isFileDownloaded) {
												radio.audioCacheService.setItemFlag(uri, true);
											} else {
												radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
											}
											refresh = true;
										}
									}
								}
							}
						}
					}
				} else {
					// download service not available
					AudioCacheService service = radio.audioCacheService;
				}
			}
			return refresh;
		}

		@Override
		protected void onPostExecute(Object o) {
			// get the adapter so it can be refreshed to show changing states
			Boolean refresh = (Boolean) o;
			// The result is ignored after cancellation, and the adapter is refreshed only when
			// some state changed.
			if (!isCancelled() && refresh && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	//
	// Audio Service Receivers
	//
	//--------------------------------------------------------------------------------------------

	/**
	 * Receives notifications from the {@link AudioService} and updates the activity UI accordingly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped unless the service is playing this activity's playlist.
			boolean isPlayingCurrent = isPlayingCurrent();
			// is the service playing this playlist?
			if (!isPlayingCurrent)
				// this is not the playlist playing -- bail out
				return;
			if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
				intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or unknown, so the service must
				// always send a valid PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// reset the seekbar and current seek text to initial values
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Playing:
						updateFromService();
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						// make sure the time view is blinking
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// When playback stops, a real title is cleared, but the "no track"
						// placeholder is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				// signal the recycler view to redraw its children
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// the playback position has changed, so update the seekbar to match
					int seekPosition =
							intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					// also update the elapsed time view
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition =
							intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					// When the service is stopped, new now-playing text is replaced with blank
					// unless the placeholder is showing.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Just receives results from setting ringtones for now.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	//--------------------------------------------------------------------------------------------
	//
	// Local Service Receivers
	//
	//--------------------------------------------------------------------------------------------

	/**
	 * Handles broadcast intents sent by {@link AudioCacheService}.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//--------------------------------------------------------------------------------------------
	//
	// Local Broadcast Receivers
	//
	//--------------------------------------------------------------------------------------------

	/**
	 * Receives events from the playlist manager to update the playlist and the progress action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teldalio.musicradio.Radio261576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// is the service playing from this playlist?
				boolean isPlayingFrom = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// get the repeat mode from the playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// get the most recent playlist from the playlist manager
				Playlist newPlaylist = Radio261576_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The newly loaded playlist replaces the activity's list and is synced to the
					// service before the adapter is updated, so the rows show the service's
					// current track.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// update the service with the new playlist
					syncServicePlaylist(playlist);
					updateList();
					// save the playlist in the cache
					savePlaylist();
					if (isPlayingFrom) {
						// this either updates the service playlist or gets it depending on the current track
						audioService.setPlaylist(playlist);
						// set the player type in the service
						audioService.playerType = 3;
					}
					updateFromService();
					// if the service is paused, start the time text blinking
					if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("com.teldalio.musicradio.Radio261576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// build the initial playlist
				expandPlaylist();
			} else if ("com.teldalio.musicradio.Radio261576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// is the service playing from this playlist?
				boolean isPlayingFrom = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// get the repeat mode from the playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// get the most recent playlist from the playlist manager
				Playlist newPlaylist = Radio261576_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// update the service with the new playlist
					syncServicePlaylist(playlist);
					updateList();
					// this either updates the service playlist or gets it depending on the current track
					if (isPlayingFrom) {
						audioService.setPlaylist(playlist);
						// set the player type in the service
						audioService.playerType = 3;
					}
				}
				// remove the spinner
				hideRefreshAction();
			} else if ("com.teldalio.musicradio.Radio261576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.teldalio.musicradio.Radio261576.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING hides the
					// spinner.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}
}
